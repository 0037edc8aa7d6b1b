/**
 * Fixed texts drawn with the bitmap font: menu entries, soft-key labels, the scorecard title and
 * the lines of the instruction and notice pages. Each array element is drawn as one line, so line
 * breaks are set by hand here and not computed. The key in each label's brackets matches the
 * code's handling: '#' is the back key in ScoreCanvas and the pause key in GameLoop, and '*' opens
 * the menu. The texts are plain ASCII, which the font's glyph lookup needs; it maps only four
 * typographic characters above 0xff and skips any others.
 */
public final class UiStrings {
    public static String[] mainMenu =  {
            "Start Game",
            "Instructions",
            "Sound On",
            "Top Score",
            "Global Scorecard",
            "About Nadir Games",
            "Exit"
    };
    
    public static String[] pauseMenu =  {
            "Continue",
            "New Game",
            "Main  Menu",
            "Exit",
    };
    
    public static String backLabel = "Back(#)";
    public static String continueLabel = "Continue(*)";
    public static String submitLabel = "Submit(#)";
    public static String menuLabel = "Menu(*)";
    public static String yesLabel = "YES(*)";
    public static String noLabel = "NO(#)";
    
    public static String[] instructionLines =  {
            "Press 4 & 6 on your  mobile",
            "keypad to control your race ",
            "car and keep 2 pressed to",
            "accelerate. If you are an",
            "expert driver, press 1 & 3",
            "to auto accelerate while",
            "turning. You have 3 laps to",
            "set the best time and grab",
            "a place on the podium. Good",
            "luck and keep the adrenaline",
            "pumping."
    };
    
    public static String[] didYouKnowLines =  {
            "Did you know that Fugu",
            "is a fatal delicacy? Now",
            "experience the same heart",
            "pounding but yet deliciously",
            "prepared menu of games @",
            "www.nadirgames.example.",
            "What r u waiting for?",
            "Get Hooked!"
    };

    public static String[] scorecardLines =  {
            "Retrieval of Global ",
            "Scorecard depends on",
            "carrier network and",
            "handset compatibility"
    };
    public static String[] submitLines =  {
            "Submit your score to",
            "compete with gamers all",
            "around the globe.(This ",
            "feature will depend on",
            "carrier networks and ",
            "handset compatibility)"
    };

    public static String scorecardTitle = "SCORECARD";

    public static String raceTimeLabel = "RACE TIME:";
    
    public static String scoreLabel = "SCORE:";
    
    public static String raceQuestion = "Where do you want to race?";
    
}
