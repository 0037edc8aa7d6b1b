import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The game's saved record (top scores, player details, stage unlocks) and the form where the
 * player enters a name and email before the score goes to the global scorecard.
 */
public final class GameData extends Form implements CommandListener {

    /**
     * The saved record as text, in the form the GameCanvas constructor parses; empty when nothing
     * is saved.
     */
    static String gameData = "";
    static int score;
    int stage1Done;
    int stage2Done;
    private TextField nameField = new TextField("Name", "", 20, TextField.ANY);
    private TextField emailField = new TextField("Email", "", 40, TextField.EMAILADDR);
    private Command submitCommand = new Command("Submit", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public GameData() {
        super("Submit Score");
        append(nameField);
        append(emailField);
        addCommand(submitCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Reads record 1 of the "GameData" store, creating the store if it does not exist. An empty
     * store leaves gameData as it was. Any failure is only printed, so gameData also keeps its old
     * value then.
     */
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameData", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                // A record stored with no data reads as empty text.
                gameData = record == null ? "" : new String(record, "UTF-8");
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts score among the five top scores when it beats one, then writes the whole record. Only
     * the save from the game-over screen (frame 14) places the score: the submit prompt saves the
     * same race again.
     */
    public void save() {
        GameCanvas c = GMIDlet.mainCanvas;
        if (c.frameInt == 14) {
            // The score takes the first slot it beats strictly, so a tie is not placed. The lower
            // entries shift down and the fifth drops off: 35 into {50, 40, 30, 0, 0} gives {50,
            // 40, 35, 30, 0}.
            for (int i = 0; i < 5; i++) {
                if (score > c.topScores[i]) {
                    for (int j = 4; j > i; j--) {
                        c.topScores[j] = c.topScores[j - 1];
                        c.topNames[j] = c.topNames[j - 1];
                    }
                    c.topScores[i] = score;
                    c.topNames[i] = text(GMIDlet.playerName);
                    break;
                }
            }
        }
        // Each value is followed by its own separator in this fixed order, which is the layout the
        // GameCanvas constructor parses, so both must change together. Unset details are written
        // empty, as in "A@90/B*80~C^70(D)60!E#50%&$+0?0-".
        gameData = c.topNames[0] + "@" + c.topScores[0] + "/" + c.topNames[1] + "*" + c.topScores[1] + "~" + c.topNames[2] + "^" + c.topScores[2]
                + "(" + c.topNames[3] + ")" + c.topScores[3] + "!" + c.topNames[4] + "#" + c.topScores[4] + "%" + text(GMIDlet.playerName)
                + "&" + text(GMIDlet.playerEmail) + "$" + text(GMIDlet.defaultTitle) + "+" + stage1Done + "?" + stage2Done + "-";
        try {
            RecordStore store = RecordStore.openRecordStore("GameData", true);
            byte[] record = gameData.getBytes("UTF-8");
            // The store only ever holds record 1: the first save adds it and later saves overwrite
            // it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == submitCommand) {
            GMIDlet.playerName = nameField.getString();
            GMIDlet.playerEmail = emailField.getString();
            // The form is not on frame 14, so this save writes the details without placing the
            // score again.
            save();
            // The scoreboard is set to request state 1 before it is shown; ScoreTest sees its
            // request carry the name and email just entered.
            GMIDlet.scoreboard.requestState = 1;
            GMIDlet.display.setCurrent(GMIDlet.scoreboard);
        } else {
            // Back returns to the main menu's first entry.
            GMIDlet.mainCanvas.frameInt = 0;
            GMIDlet.display.setCurrent(GMIDlet.mainCanvas);
        }
    }
}
