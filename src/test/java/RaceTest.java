/*
 * Runs races on the shared canvas and reads RaceScreen's private fields by reflection to check
 * driving keys, slowing behind a car, pausing, the pause menu, lap clocks and winning every stage.
 * Each test starts at the main menu's first entry and returns there, so the next test finds it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RaceTest extends MidletHarness {

    @Before
    public void atMainMenu() throws Exception {
        toMainMenu();
    }

    private static int speed(RaceScreen race) {
        return (Integer) get(race, "speed");
    }

    private static int progress(RaceScreen race) {
        return (Integer) get(race, "progress");
    }

    /** Puts the race at the end of a lap: the next tick passes the start line. */
    private static void endLap(RaceScreen race, int lapsDone) throws Exception {
        // With lapsDone 1 the tests then wait for lapIndex 2.
        race.checkpointIndex = lapsDone;
        race.lapIndex = lapsDone;
        set(race, "dataIndex", 76);
        set(race, "distanceAcc", 800);
    }

    @Test
    public void keysAccelerateSteerAndSlowAndTheClockRuns() throws Exception {
        RaceScreen race = raceAfterLights();
        // key, then the sign of the change in speed and in steering it brings
        int[][] keys = {{'2', 1, 0}, {'1', 1, -1}, {'3', 1, 1}, {'4', 0, -1}, {'6', 0, 1}, {'8', -1, 0}, {'7', -1, -1}, {'9', -1, 1}};
        for (int[] k : keys) {
            // from a speed of 15 or 16, below the 24 where a car ahead would slow the car
            press('8');
            waitFor(() -> speed(race) <= 16);
            release('8');
            press('2');
            waitFor(() -> speed(race) >= 15);
            release('2');
            // The key is held for 600 ms and only the signs are compared; for '4' and '6' speed is
            // not checked.
            int before = speed(race);
            press(k[0]);
            Thread.sleep(600);
            int change = Integer.signum(speed(race) - before);
            int steer = Integer.signum((Integer) get(race, "steer"));
            release(k[0]);
            if (k[1] != 0) {
                assertEquals("speed after " + (char) k[0], k[1], change);
            }
            assertEquals("steering after " + (char) k[0], k[2], steer);
        }
        // A clock still at 00:00 would mean the timer never ran.
        assertNotEquals("00:00", get(race, "timeText"));
        leaveRace();
    }

    @Test
    public void aCarHitAheadSlowsTheCar() throws Exception {
        RaceScreen race = raceAfterLights();
        press('2');
        set(race, "speed", 35);
        Thread.sleep(300);
        // Speed 35 holds while accelerating, so the later drop to 31 or less comes from the car
        // placed ahead.
        assertEquals(35, speed(race));
        int[] carX = (int[]) get(race, "obstacleX");
        int[] carOffset = (int[]) get(race, "obstacleOffset");
        // Obstacle 0 goes on the player's lateral position, 25 past progress >> 2: with progress
        // 400, carX is 125.
        carOffset[0] = (Integer) get(race, "lateralPos");
        carX[0] = (progress(race) >> 2) + 25;
        waitFor(() -> speed(race) <= 31);
        release('2');
        leaveRace();
    }

    @Test
    public void poundPausesTheRaceWithItsBandAndGoesOn() throws Exception {
        RaceScreen race = raceAfterLights();
        press('2');
        Thread.sleep(300);
        key('#');
        assertTrue(canvas.pause);
        // The band turns pixel (5, 150) black; equal progress 300 ms apart shows the race stopped.
        waitFor(() -> pixel(5, 150) == 0);
        int stopped = progress(race);
        Thread.sleep(300);
        assertEquals(stopped, progress(race));
        key('#');
        assertFalse(canvas.pause);
        waitFor(() -> progress(race) > stopped && pixel(5, 150) != 0);
        release('2');
        leaveRace();
    }

    @Test
    public void pauseMenuContinuesStartsANewGameOrGoesToTheMainMenu() throws Exception {
        // Down then up keeps the first menu entry selected for the race start.
        key('8');
        key('2');
        RaceScreen race = raceAfterLights();
        key('*');
        assertEquals(116, canvas.frameInt);
        key('5');
        assertEquals(10, canvas.frameInt);
        press('2');
        int before = progress(race);
        waitFor(() -> progress(race) > before);
        release('2');
        // The pause menu's second entry opens level select at frame 21, and FIRE starts a new
        // RaceScreen.
        key('*');
        key('8');
        key('5');
        assertEquals(21, canvas.frameInt);
        key('5');
        waitFor(() -> canvas.inGame);
        assertNotEquals(race, race());
        leaveRace();
    }

    @Test
    public void aLapOutOfTimeEndsTheRaceAndOkShowsTheSummary() throws Exception {
        RaceScreen race = startRace();
        // Arming the checkpoint during the lights runs the lap out of time: game over at frame 14,
        // not won.
        race.checkpointArmed = 1;
        waitForFrame(14);
        assertFalse(canvas.stageWon);
        key('5');
        assertEquals(15, canvas.frameInt);
        // OK saves a record ending in '-' and shows score "0"; '*' returns to the main menu, and a
        // new race must move.
        assertTrue(GameData.gameData.endsWith("-"));
        assertEquals("0", canvas.score);
        key('*');
        assertEquals(0, canvas.frameInt);
        RaceScreen next = raceAfterLights();
        press('2');
        waitFor(() -> progress(next) > 0);
        release('2');
        leaveRace();
    }

    @Test
    public void aLapDoneInTimeGoesOnToTheNextLapsClock() throws Exception {
        RaceScreen race = startRace();
        // On lapIndex 1 the armed checkpoint is met in time: checkpointStage becomes 1 and the
        // race stays at frame 10.
        race.lapIndex = 1;
        race.checkpointArmed = 1;
        waitFor(() -> race.checkpointStage == 1);
        assertEquals(10, canvas.frameInt);
        leaveRace();
    }

    @Test
    public void theThirdLapWinsEachStageUpToTheWinPictureAndANewGameRuns() throws Exception {
        GameData gameData = GMIDlet.instance.gameData;
        RaceScreen race = raceAfterLights();
        endLap(race, 1);
        waitFor(() -> race.lapIndex == 2);
        Thread.sleep(300);
        assertEquals(10, canvas.frameInt);
        for (int level = 1; level <= 2; level++) {
            // Each stage's third lap reaches frame 204; FIRE starts the next level, marking its
            // stage done, and trackType must equal that level.
            endLap(race, 2);
            waitForFrame(204);
            if (level == 1) {
                int laps = (Integer) get(race, "phaseSec0") + (Integer) get(race, "phaseSec1") + (Integer) get(race, "phaseSec2");
                assertEquals("the score counts the third lap's seconds", String.valueOf(laps), canvas.score);
            }
            key('5');
            int next = level;
            waitFor(() -> canvas.inGame && canvas.level == next && race.speedLevel == 6);
            assertEquals(1, level == 1 ? gameData.stage1Done : gameData.stage2Done);
            assertEquals("the next stage runs at its own level's difficulty", level, get(race, "trackType"));
        }
        // After the last stage, game over comes with stageWon true and the win picture's 0x806010
        // at (120, 100) before OK shows the summary.
        endLap(race, 2);
        waitForFrame(14);
        assertTrue(canvas.stageWon);
        waitFor(() -> pixel(120, 100) == 0x806010);
        key('5');
        assertEquals(15, canvas.frameInt);
        key('*');
        RaceScreen next = raceAfterLights();
        press('2');
        waitFor(() -> progress(next) > 0);
        release('2');
        leaveRace();
    }
}
