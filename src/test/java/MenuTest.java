/*
 * Drives the main menu through its seven entries, where frameInt equals the selected index:
 * wrapping, the sound toggle and volume, the three info screens, and level select up to a race
 * start.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends MidletHarness {

    @Before
    public void atMainMenu() throws Exception {
        toMainMenu();
    }

    @Test
    public void upAndDownMoveThroughTheSevenEntriesAndWrap() throws Exception {
        // Up from entry 0 wraps to 6, and down from 6 goes back to 0.
        key('2');
        assertEquals(6, canvas.frameInt);
        key('8');
        assertEquals(0, canvas.frameInt);
        key('8');
        key('8');
        assertEquals(2, canvas.frameInt);
    }

    @Test
    public void fireOnSoundTogglesItAndLeftRightMoveTheVolume() throws Exception {
        key('8');
        key('8');
        key('5');
        waitFor(() -> "Sound Off".equals(UiStrings.mainMenu[2]));
        // With sound off, left leaves vol at 5; once sound is on, each left or right moves it by
        // one and right stops at 5, so two rights from 4 give 5.
        key('4');
        assertEquals(5, get(canvas, "vol"));
        key('5');
        waitFor(() -> "Sound On".equals(UiStrings.mainMenu[2]));
        key('4');
        key('4');
        assertEquals(3, get(canvas, "vol"));
        key('6');
        assertEquals(4, get(canvas, "vol"));
        key('6');
        key('6');
        assertEquals(5, get(canvas, "vol"));
        // a phone whose player has no volume control: the keys still move the bar
        Object control = get(canvas, "control");
        set(canvas, "control", null);
        // From 5, left, right, left give 4; the finally puts the control back for later tests.
        try {
            key('4');
            key('6');
            key('4');
            assertEquals(4, get(canvas, "vol"));
        } finally {
            set(canvas, "control", control);
        }
    }

    @Test
    public void instructionsTopScoreAndAboutOpenWithFireAndCloseWithPound() throws Exception {
        // Each pair is a menu entry and the frame FIRE opens from it; '#' must return to that
        // entry.
        int[][] entries = {{1, 23}, {3, 22}, {5, 201}};
        for (int[] entry : entries) {
            while (canvas.frameInt != entry[0]) {
                key('8');
            }
            key('5');
            assertEquals(entry[1], canvas.frameInt);
            if (entry[1] == 23) {
                waitFor(() -> Arrays.asList((String[]) get(canvas, "msg")).contains(UiStrings.instructionLines[1]));
            }
            key('#');
            assertEquals(entry[0], canvas.frameInt);
        }
    }

    @Test
    public void levelSelectCyclesLevelsKeepsLockedOnesAndStartsEasy() throws Exception {
        key('5');
        assertEquals(21, canvas.frameInt);
        assertEquals(0, canvas.level);
        key('6');
        assertEquals(1, canvas.level);
        // Levels 1 and 2 are locked: FIRE leaves frame 21. Right wraps from 2 to 0, and left from
        // 0 to 2.
        key('5');
        assertEquals(21, canvas.frameInt);
        key('6');
        assertEquals(2, canvas.level);
        key('5');
        assertEquals(21, canvas.frameInt);
        key('6');
        assertEquals(0, canvas.level);
        key('4');
        assertEquals(2, canvas.level);
        key('#');
        assertEquals(0, canvas.frameInt);
        key('5');
        while (canvas.level != 0) {
            key('6');
        }
        key('5');
        // speedLevel 6 marks the lights out; the race is then at frame 10 on lapIndex 0.
        waitFor(() -> canvas.inGame);
        RaceScreen race = race();
        waitFor(() -> race.speedLevel == 6);
        assertEquals(10, canvas.frameInt);
        assertEquals(0, race.lapIndex);
        leaveRace();
    }
}
