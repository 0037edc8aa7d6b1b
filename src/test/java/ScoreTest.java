/*
 * Runs the global scorecard and score submission against a local ScoreServer reached through the
 * JVM proxy properties; tests move the proxy port to fail or redirect a fetch and restore it
 * afterwards. The scoreboard's private rowCount and rows are read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoreTest extends MidletHarness {

    private static HttpServer server;

    @BeforeClass
    public static void startScoreServer() throws Exception {
        File rows = File.createTempFile("scores", ".txt");
        rows.deleteOnExit();
        Files.write(rows.toPath(), Arrays.asList("Kit,86", "Speedy,142", "Dusty,127"), StandardCharsets.UTF_8);
        // Port 0 takes a free port, read back from the server's address.
        server = ScoreServer.start(0, rows);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopScoreServer() {
        server.stop(0);
    }

    @Before
    public void atMainMenu() throws Exception {
        toMainMenu();
    }

    private static void fetchGlobalScorecard() throws Exception {
        while (canvas.frameInt != 4) {
            key('8');
        }
        key('5');
        assertEquals(202, canvas.frameInt);
        key('*');
    }

    /** A race lost on time, its game over OK'd: the summary. */
    private static void toSummary() throws Exception {
        // Arming the checkpoint during the lights loses the race on time.
        startRace().checkpointArmed = 1;
        waitForFrame(14);
        key('5');
        assertEquals(15, canvas.frameInt);
    }

    private static void awaitMainMenu() throws Exception {
        // The scoreboard is its own screen, so both the display and frame 0 are checked.
        waitFor(() -> GMIDlet.display.getCurrent() == canvas && canvas.frameInt == 0);
    }

    @Test
    public void globalScorecardShowsTheServersRowsAndPoundGoesBack() throws Exception {
        set(GMIDlet.scoreboard, "rowCount", 0);
        fetchGlobalScorecard();
        waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.scoreboard && (Integer) get(GMIDlet.scoreboard, "rowCount") == 3);
        // The server ranks the file's rows 142, 127, 86, each as name, comma, place, dash, score.
        assertArrayEquals(new String[] {"Speedy,1-142", "Dusty,2-127", "Kit,3-86"}, (String[]) get(GMIDlet.scoreboard, "rows"));
        onEventThread(() -> GMIDlet.scoreboard.keyPressed('#'));
        awaitMainMenu();
    }

    @Test
    public void withTheServerDownTheFetchFailsBackToTheMainMenu() throws Exception {
        int port = server.getAddress().getPort();
        // Port 1 makes the proxy connection fail, and the game must fall back to the main menu.
        System.setProperty("http.proxyPort", "1");
        try {
            fetchGlobalScorecard();
            awaitMainMenu();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }

    @Test
    public void rowsWithoutACommaShowTheirNameUpToTheDash() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // The first row has no comma; the body ends with '{' and the row count.
            byte[] body = "Kit-86~~Al,2-50~~{2".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        try {
            set(GMIDlet.scoreboard, "rowCount", 0);
            fetchGlobalScorecard();
            waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.scoreboard && (Integer) get(GMIDlet.scoreboard, "rowCount") == 2);
            // Painting off-screen draws the commaless row; the test fails only if that throws or
            // the return to the menu stalls.
            GMIDlet.scoreboard.paint(Image.createImage(240, 300).getGraphics());
            onEventThread(() -> GMIDlet.scoreboard.keyPressed('#'));
            awaitMainMenu();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            other.stop(0);
        }
    }

    @Test
    public void submitStoresNameAndEmailAndFetchesTheScorecardWithThem() throws Exception {
        toSummary();
        // '#' on the summary opens the submit prompt at frame 200; a second '#' shows the form.
        key('#');
        assertEquals(200, canvas.frameInt);
        key('#');
        GameData form = GMIDlet.instance.gameData;
        waitFor(() -> GMIDlet.display.getCurrent() == form);
        // Cleared so the wait below sees this submit's request.
        ScoreServer.lastQuery = null;
        onEventThread(() -> {
            ((TextField) form.get(0)).setString("Al B");
            ((TextField) form.get(1)).setString("al+b@example.org");
            form.commandAction((Command) get(form, "submitCommand"), form);
        });
        assertEquals("Al B", GMIDlet.playerName);
        assertEquals("al+b@example.org", GMIDlet.playerEmail);
        assertEquals(true, GameData.gameData.contains("%Al B&al+b@example.org$"));
        waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.scoreboard && ScoreServer.lastQuery != null);
        // URLDecoder turns '+' into a space, so "al+b" arriving intact means the plus was sent
        // percent-encoded.
        assertEquals("name=Al B&email=al+b@example.org", ScoreServer.lastQuery);
        onEventThread(() -> GMIDlet.scoreboard.keyPressed('#'));
        awaitMainMenu();
    }

    @Test
    public void starOnTheSubmitPromptAndBackOnTheFormGoToTheMainMenu() throws Exception {
        toSummary();
        key('#');
        // '*' on the submit prompt, and later Back on the form, must each lead to the main menu.
        key('*');
        awaitMainMenu();
        toSummary();
        key('#');
        key('#');
        GameData form = GMIDlet.instance.gameData;
        onEventThread(() -> form.commandAction((Command) get(form, "backCommand"), form));
        awaitMainMenu();
    }
}
