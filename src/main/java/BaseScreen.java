/*
 * Base class for game screens, run by GameLoop calling update() on its own thread. update()
 * measures real time since the last call, smooths it through a five-slot ring, passes it to onTick
 * and then repaints. render() calls the subclass's onPaint (through an off-screen image when the
 * canvas is not double buffered) and draws a pause band on top. start() or resume() must run
 * first, since update() does nothing while the timer is stopped. loadRecords() shares one static
 * save buffer among all screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BaseScreen {
    
    private int frameCounter;
    /**
     * True from construction until start() or resume(); while true, update() only yields.
     */
    private boolean timerStopped;
    private Image backBuffer;
    protected GameLoop loop;
    private boolean active;
    /**
     * Five running sums of frame times; each slot is read and cleared once every five updates.
     */
    private int[] frameTimes;
    private int averageFrameTime;
    private int frameIndex;
    private int frameTime;
    private int maxFrameTime;
    private int elapsedTotal;
    /**
     * Default save bytes, stored as the first record when the record store is empty; otherwise
     * replaced by the stored record.
     */
    private static byte[] saveData = new byte[] { 1, 1, 1 };
    private long lastFrameMillis;
    /**
     * Read from the static field when the screen is constructed, so it holds whatever canvas is
     * set at that moment.
     */
    public GameCanvas canvas = GMIDlet.mainCanvas;
    
    public BaseScreen() {
        this.timerStopped = true;
        this.active = false;
        this.frameTimes = new int[5];
        this.averageFrameTime = 20;
        this.maxFrameTime = 500;
        this.frameTime = 20;
        // With no platform double buffering, frames are painted into this screen-sized image and
        // copied in one drawImage call, so partial frames are not shown.
        if(!canvas.isDoubleBuffered()){
            this.backBuffer = Image.createImage(canvas.getScreenWidth(), canvas.getScreenHeight());
        }
    }
    
    public static int getScreenWidth(){
        return GMIDlet.mainCanvas.getScreenWidth();
    }
    private int getGameAction(int keyCode){
        return this.canvas.getGameAction(keyCode);
    }
    public final void repaint(){
        this.canvas.repaint();
    }
    public final void loadRecords() {
        try {
            RecordStore temp;
            // The store is created if missing; a new store has no records, so the defaults become
            // record 1, the ID read back on later runs.
            if ((temp = RecordStore.openRecordStore("AppData", true)).getNumRecords() == 0) {
                temp.addRecord(BaseScreen.saveData, 0, BaseScreen.saveData.length);
            }
            else {
                BaseScreen.saveData = temp.getRecord(1);
            }
            temp.closeRecordStore();
        }
        catch (Exception r) {
            r.printStackTrace();
        }
    }
    public void onPaint(final Graphics graphics) {
    }
    
    public void onKeyPressed(final int keyCode, final int gameAction) {
    }
    
    public void onKeyReleased(final int keyCode, final int gameAction) {
    }
    
    public void start() {
        this.active = true;
        this.timerStopped = false;
        this.elapsedTotal = 0;
        this.frameIndex = 0;
        // Clears the five-slot ring left by an earlier run, then fills it so slot j holds (5-j)
        // frame times: with 20 ms they are 100, 80, 60, 40, 20.
        this.frameTimes = new int[this.frameTimes.length];
        for (int i = this.frameTimes.length - 1; i >= 0; --i) {
            for (int j = i; j >= 0; --j) {
                this.frameTimes[j] += this.frameTime;
            }
        }
        this.averageFrameTime = this.frameTime;
        this.lastFrameMillis = System.currentTimeMillis();
    }
    
    /**
     * Resets lastFrameMillis so the time spent stopped is not counted as one long frame.
     */
    public void resume() {
        if (this.timerStopped) {
            this.timerStopped = false;
            this.lastFrameMillis = System.currentTimeMillis();
        }
    }
    
    public void stop() {
        // render() stops calling onPaint after this.
        this.active = false;
        this.timerStopped = false;
    }
    
    public void onTick(final int frameTime, final int time) {
    }
    
    public final void render(final Graphics graphics) {
        if(this.frameCounter < 2000){
            this.frameCounter++;
        }else{
            this.frameCounter = 0;
        }
        if (this.active) {
            if (this.backBuffer != null) {
                this.onPaint(this.backBuffer.getGraphics());
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            else {
                this.onPaint(graphics);
            }
        }
        // The band is drawn even when the screen is inactive; with a 300 px screen it covers y 142
        // to 162, and the word is centred at y 150.
        if(this.canvas.pause){
            graphics.setColor(0);
            graphics.fillRect(0, GMIDlet.mainCanvas.getScreenHeight()/2 - 8, GMIDlet.mainCanvas.getScreenWidth(), 20);
            GMIDlet.font.drawString(graphics, "pause", GMIDlet.mainCanvas.getScreenWidth()/2, GMIDlet.mainCanvas.getScreenHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    protected final void keyPressed(final int keyCode) {
            this.onKeyPressed(keyCode, getGameAction(keyCode));
    }
    
    protected final void keyReleased(final int keyCode) {
            this.onKeyReleased(keyCode, getGameAction(keyCode));
    }
    
    protected final void keyHeld(final int keyCode) {
            getGameAction(keyCode);
    }
    
    public final void update() {
        try {
            if (!this.timerStopped) {
                final long now = System.currentTimeMillis();
                int val = (int)(now - this.lastFrameMillis);
                // A stall is counted as at most 500 ms; a 2 s gap adds 500 to elapsedTotal.
                if (val > this.maxFrameTime) {
                    val = this.maxFrameTime;
                }
                this.elapsedTotal += val;
                for (int i = 0; i < this.frameTimes.length; ++i) {
                    this.frameTimes[i] += val;
                }
                // Average frame time over the last frames.
                val = this.frameTimes[this.frameIndex] / this.frameTimes.length;
                // Clearing the slot after reading it means it next holds the five frames that
                // follow; the first update after start() with 30 ms reads (100 + 30) / 5 = 26.
                this.frameTimes[this.frameIndex] = 0;
                this.frameIndex = (this.frameIndex + 1) % this.frameTimes.length;
                this.averageFrameTime = val;
                this.lastFrameMillis = now;
                // Once the stage is won, ticks stop but the screen still repaints.
                if(!GMIDlet.mainCanvas.stageWon){
                    this.onTick(this.averageFrameTime, this.elapsedTotal);
                }
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            Thread.yield();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
