/*
 * Checks that FIRE on the main menu's last entry, reached by wrapping up from the first, ends the
 * game's MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletHarness {

    @Test
    public void exitLeavesTheGame() throws Exception {
        toMainMenu();
        key('2');
        assertEquals(6, canvas.frameInt);
        press('5');
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != GMIDlet.instance);
    }
}
