/*
 * Needs a fresh start: the sound prompt at frame 122, then '#' gives frame 99 with sound off, and
 * '8' reaches the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends MidletHarness {

    @Test
    public void loadingBarSoundPromptAndIntroLeadToTheMainMenu() throws Exception {
        waitFor(() -> GMIDlet.display.getCurrent() == canvas && canvas.frameInt == 122);
        key('#');
        assertEquals(99, canvas.frameInt);
        assertEquals("Sound Off", UiStrings.mainMenu[2]);
        key('8');
        assertEquals(0, canvas.frameInt);
    }
}
