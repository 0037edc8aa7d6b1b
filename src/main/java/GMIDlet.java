/*
 * Entry point that builds the objects shared through static fields: the display, the main canvas,
 * the score canvas and the bitmap font. instance and gameData are set before the canvas is built,
 * so code reached through GMIDlet.instance during that construction finds them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    static GMIDlet instance;
    public static Display display;
    public static GameCanvas mainCanvas;
    public static BitmapFont font;
    GameData gameData;
    public static ScoreCanvas scoreboard;
    public static String playerName;
    public static String playerEmail;
    public static String defaultTitle;
    int screenWidth = 240;
    int screenHeight = 300;

    public GMIDlet() {
        GMIDlet.instance = this;
        this.gameData = new GameData();
        GMIDlet.scoreboard = new ScoreCanvas();
        GMIDlet.display = Display.getDisplay(this);
        GMIDlet.mainCanvas = new GameCanvas(this);
        try {
            // create ignores the height argument; if loading fails, font stays null.
            GMIDlet.font = BitmapFont.create("/17y_Fugu.fnt",17);
        } catch (Exception ex) {
            System.out.println("create is error");
        }
    }
    
    public void startApp(){
        GMIDlet.display.setCurrent(GMIDlet.mainCanvas);
    }
    
    public void pauseApp(){
    }
    
    public void destroyApp(boolean unconditional){
        GameCanvas.stopMusic();
    }

}
