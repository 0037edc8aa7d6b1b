import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts GMIDlet once per JVM as MicroEmulator does (headless, system class loader, so the game's
 * statics are this JVM's) and hands it keys on its event thread.
 */
public abstract class MidletHarness {

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        // Only the first test class in a JVM starts the game. Later classes reuse it with whatever
        // state earlier tests left, which is why each test first goes back to the main menu.
        if (GMIDlet.mainCanvas == null) {
            // The system class loader shares the game's statics with the tests. The 240x300 screen
            // fixes the coordinates pixel() is asked for.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "300", "GMIDlet"});
            waitFor(() -> GMIDlet.mainCanvas != null);
        }
        canvas = GMIDlet.mainCanvas;
    }

    /** Runs the action on MicroEmulator's event thread, waits until it has run and passes on what it threw. */
    static void onEventThread(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Only RuntimeExceptions are passed on. An Error thrown by the action stays on the event
        // thread, though finally still releases the wait.
        RuntimeException[] thrown = new RuntimeException[1];
        GMIDlet.display.callSerially(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            } finally {
                done.countDown();
            }
        });
        // A bound of 10 seconds turns a blocked event thread into a failure rather than a hang.
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    static void press(int keyCode) throws InterruptedException {
        onEventThread(() -> canvas.keyPressed(keyCode));
    }

    static void release(int keyCode) throws InterruptedException {
        onEventThread(() -> canvas.keyReleased(keyCode));
    }

    static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled on the test thread every 20 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitForFrame(int frame) throws InterruptedException {
        waitFor(() -> canvas.frameInt == frame);
    }

    /** Reads a field the game keeps private, to see what a key did. */
    static Object get(Object target, String name) {
        try {
            // getDeclaredField searches only the target's own class, not its superclasses.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The colour on the phone's screen at x, y. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so callers compare plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    static RaceScreen race() {
        // This is the loop's current session; a new game replaces it with another object.
        return ((GameLoop) get(canvas, "gameLoop")).session;
    }

    /** From the main menu's first entry: Start Game, FIRE on the selected level; the lights are on. */
    static RaceScreen startRace() throws Exception {
        key('5');
        key('5');
        waitFor(() -> canvas.inGame);
        return race();
    }

    /** startRace, then waits until the lights are out. */
    static RaceScreen raceAfterLights() throws Exception {
        RaceScreen race = startRace();
        waitFor(() -> race.speedLevel == 6);
        return race;
    }

    /** From a race: the pause menu's Main Menu. */
    static void leaveRace() throws InterruptedException {
        // '*' opens the pause menu (frame 116), and two downs move from Continue to Main Menu.
        key('*');
        key('8');
        key('8');
        key('5');
        waitForFrame(0);
    }

    /** From the sound prompt (a fresh start) or any main menu entry to the main menu's first entry. */
    static void toMainMenu() throws InterruptedException {
        // 122 is the sound prompt and 99 the intro; frames below 7 are main menu entries, and up
        // moves until entry 0.
        waitFor(() -> canvas.frameInt < 7 || canvas.frameInt == 122 || canvas.frameInt == 99);
        if (canvas.frameInt == 122) {
            key('*');
            waitForFrame(99);
            key('5');
        }
        while (canvas.frameInt != 0) {
            key('2');
        }
    }
}
