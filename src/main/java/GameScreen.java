/*
 * Intro screen that GameLoop runs in state 0. Its timer is never started, so the loop's update()
 * on it only yields, while isFinished() is already true from begin(). On the loop's next pass it
 * is stopped and the race screen takes over. restore() loads the saved record bytes into the
 * buffer shared through BaseScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Intro screen that marks itself finished as soon as it begins,
 * after which the game loop switches over to the race screen.
 */
public final class GameScreen extends BaseScreen  {
    
    private boolean firstPaint;
    private boolean firstUpdate;
    private boolean finished;
    private int phase;
    private int distance;
    private Image background;
    private int lapCount;
    private int tickCounter;
    
    public GameScreen(){
        this.firstPaint = true;
        this.firstUpdate = true;
        this.distance = 0;
    }
    
    /**
     * Must run after the loop has set session; phase is 1 only while the request flag is computed,
     * so the loop always gets true.
     */
    public final void begin() {
        this.phase = 1;
        this.finished = true;
        this.loop.setResumeRequested(this.phase == 1);
        this.phase = 0;
        // prepareAssets() runs after setResumeRequested, so the race is ready before run() first
        // switches over.
        this.loop.session.prepareAssets();
    }
    
    public final void restore(final Object o) {
        super.loadRecords();
    }
    
    public final void start() {
        this.phase = 0;
        this.finished = false;
        this.firstPaint = true;
        super.start();
    }
    
    /**
     * Counts one lap each time the summed frame times pass 20 ms: with 15 ms ticks the sum goes
     * 15, then 30, which resets it and adds a lap. In phase 0 each tick also sleeps 10 ms.
     */
    public final void onTick(final int frameTime, final int time) {
        try {
            this.tickCounter += frameTime;
            if (this.tickCounter > 20) {
                this.tickCounter = 0;
                ++this.lapCount;
            }
            this.distance += frameTime;
            if (this.firstUpdate) {
                this.firstUpdate = false;
            }
            switch (this.phase) {
                case 1:
                case 2: {
                    break;
                }
                default: {
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void onPaint(final Graphics graphics) {
        if (this.firstPaint) {
            this.firstPaint = false;
        }
    }
    
    public final void onKeyPressed(final int keyCode, final int gameAction) {
    }
    
    public final void stop() {
        // Also drops the background image reference.
        super.stop();
        this.distance = 100000;
        this.background = null;
    }
    
    public final boolean isFinished() {
        return this.finished;
    }
}
