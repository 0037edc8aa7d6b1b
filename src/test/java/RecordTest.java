/*
 * Checks that GameData.save places a score among the canvas's top five and that a new GameCanvas
 * reads the written record back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordTest extends MidletHarness {

    private GameCanvas restart() throws Exception {
        // Emptying the in-memory text makes the new canvas's values come from the record store.
        GameData.gameData = "";
        GameCanvas[] started = new GameCanvas[1];
        onEventThread(() -> started[0] = new GameCanvas(GMIDlet.instance));
        return started[0];
    }

    @Test
    public void gameOverSavePlacesTheScoreOnceAndANewStartReadsTheRecordBack() throws Exception {
        GameData gameData = GMIDlet.instance.gameData;
        canvas.topScores = new int[] {50, 40, 30, 0, 0};
        canvas.topNames = new String[] {"A", "B", "C", "", ""};
        GMIDlet.playerName = "Ann";
        GMIDlet.playerEmail = "ann@example.org";
        gameData.stage1Done = 1;
        canvas.frameInt = 14;
        GameData.score = 35;
        gameData.save();
        // 35 beats 30 at index 2, so C's 30 moves to index 3 and index 4's 0 drops.
        assertArrayEquals(new int[] {50, 40, 35, 30, 0}, canvas.topScores);
        assertEquals("A@50/B*40~Ann^35(C)30!#0%Ann&ann@example.org$+1?0-", GameData.gameData);

        // Frame 200 writes again without placing; at frame 14 this 35 would go in a second time.
        canvas.frameInt = 200;
        gameData.save();
        assertArrayEquals(new int[] {50, 40, 35, 30, 0}, canvas.topScores);

        // Both are changed first, so the restored values show they came from the record.
        gameData.stage1Done = 0;
        GMIDlet.playerName = null;
        GameCanvas next = restart();
        assertArrayEquals(new int[] {50, 40, 35, 30, 0}, next.topScores);
        assertArrayEquals(new String[] {"A", "B", "Ann", "C", ""}, next.topNames);
        assertEquals("Ann", GMIDlet.playerName);
        assertEquals("ann@example.org", GMIDlet.playerEmail);
        assertEquals(1, gameData.stage1Done);
    }

    @Test
    public void aScoreBeatingNoneIsNotPlacedAndUnsetDetailsAreWrittenEmpty() throws Exception {
        canvas.topScores = new int[] {90, 80, 70, 60, 50};
        canvas.topNames = new String[] {"A", "B", "C", "D", "E"};
        GMIDlet.playerName = null;
        GMIDlet.playerEmail = null;
        GMIDlet.instance.gameData.stage1Done = 0;
        canvas.frameInt = 14;
        // 50 only ties the lowest and a score must be greater, so it is not placed; null details
        // are written empty.
        GameData.score = 50;
        GMIDlet.instance.gameData.save();
        assertEquals("A@90/B*80~C^70(D)60!E#50%&$+0?0-", GameData.gameData);
        restart();
        assertEquals("", GMIDlet.playerName);
    }
}
