/*
 * Runs the intro screen and then the race screen on its own thread.
 */
public final class GameLoop implements Runnable {

    private GameCanvas canvas = null;
    public RaceScreen session;
    private GameScreen screen;
    private boolean started;
    private int state;
    private boolean pausedFlag;
    public volatile boolean stopped;
    private boolean resumeRequested;
    private Thread thread;
    
    /**
     * Reads the canvas's score text; null or non-numeric text gives 0.
     */
    public final int getScore(){
        int c = 0;
        try{
            c = Integer.parseInt(this.canvas.score);
        }catch(Exception e){
            c = 0;
        }
        return c;
    }
    
    /**
     * Sets the stop flag so run() ends after its current pass, then restarts the race screen.
     */
    public final void quit() {
        System.out.println("===============quit==========");
        this.stopped = true;
        this.thread = null;
        this.session.start();
    }
    
    /**
     * '#' and key codes 22 or -22 toggle pause; '*' and 21 or -21 open the menu; every other key
     * goes to the race screen.
     */
    public final void handleKey(final int keyCode) {
        if(keyCode == '#' || keyCode == -22 || keyCode == 22){
            if(this.canvas.pause){
                this.canvas.pause = false;
            }else{
                this.canvas.pause = true;
            }
            // run() stops updating while paused, so the paused frame and its band are painted here.
            this.canvas.repaint();
            return;
        }
        if(keyCode == '*' || keyCode == -21 || keyCode == 21){
            this.canvas.openMenu();
            return;
        }
        this.session.keyPressed(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        this.session.keyReleased(keyCode);
    }
    protected final void keyHeld(final int keyCode) {
        this.session.keyHeld(keyCode);
    }
    
    public GameLoop(final GMIDlet midlet, GameCanvas canvas){
        this.canvas = canvas;
        this.started = true;
        // With state -1, run() updates neither screen until setResumeRequested sets it to 0.
        this.state = -1;
        this.pausedFlag = false;
        this.stopped = false;
        
        try {
            this.screen = new GameScreen();
            // Loads the saved record bytes into BaseScreen's shared buffer.
            this.screen.restore(GMIDlet.instance.gameData);
            this.screen.loop = this;
            this.session = new RaceScreen();
            this.session.loop = this;
            this.session.setupRace(GMIDlet.display);
            this.session.setDifficulty(this.canvas.level);
        }
        catch (Exception ex) {
            System.out.println("====GameMIDlet===exception==" + ex);
            ex.printStackTrace();
        }
    }
    
    public final void start() {
        try {
            // begin() calls setResumeRequested, so state is 0 before the thread's first pass.
            this.screen.begin();
            this.session.resume();
            (this.thread = new Thread(this)).start();
        }
        catch (Exception ex) {
            System.out.println("====startApp1===exception==" + ex);
            ex.printStackTrace();
        }
    }
    
    public final void setResumeRequested(boolean b) {
        resumeRequested = b;
        // Puts the loop back on the intro screen, which run() hands over on its next finished
        // check.
        state = 0;
    }
    
    /**
     * Each pass sleeps 10 ms and updates only the screen for the current state.
     */
    public final void run() {
        boolean finished = false;
        while(!this.stopped){ 
            try {
                // While paused the loop only sleeps.
                if(this.canvas.pause){
                    Thread.sleep(10L);
                    continue;
                }
                Thread.sleep(10L);
                finished = false;
                if (this.state == 0) {
                    this.screen.update();
                    finished = this.screen.isFinished();
                }
                else if (this.state == 1) {
                    this.session.update();
                    finished = this.session.isFinished();
                }
                if (finished) {
                    // Only state 0 has a case: a finished race screen causes no switch here.
                    switch (state) {
                        case 0:{
                            if (this.state == 1) {
                                break;
                            }
                            this.screen.stop();
                            this.state = 1;
                            // When a fresh start was requested, the race is started again rather
                            // than resumed; the stop() before it applies only after the first
                            // switch, because started is true until then.
                            if (this.resumeRequested) {
                                if (!this.session.isFinished() && !this.started) {
                                    this.session.stop();
                                }
                                this.session.repaint();
                                this.session.start();
                            }
                            else if (this.session.isFinished()) {
                                this.session.start();
                            }
                            else {
                                this.session.resume();
                            }
                            this.started = false;
                            break;
                        }
                    }
                }
            }
            catch(Exception e){
                System.out.println("=======run()=========" + e + "==" + state);
            }
        }
        System.out.println("=======run()====End=====" + stopped);
    }
}
