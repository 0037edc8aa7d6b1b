/*
 * In a race, '*' opens the pause menu; up from its first entry selects menuPtr 3, and FIRE there
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuExitTest extends MidletHarness {

    @Test
    public void exitOnThePauseMenuLeavesTheGame() throws Exception {
        toMainMenu();
        startRace();
        key('*');
        key('2');
        assertEquals(3, get(canvas, "menuPtr"));
        press('5');
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != GMIDlet.instance);
    }
}
