import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that fetches the global high score list from the server on a
 * background thread and shows it.
 */
final class ScoreCanvas extends Canvas implements Runnable {

    /**
     * The HttpConnection that will be used to communicate with the
     * server.
     */
    private HttpConnection connection;
    /**
     * A String that will contain the response from the server.
     */
    private String responseBody;
    private int rowHeight = 25;
    volatile int requestState = 0;
    private int rowCount;
    private String[] rows;
    private Thread worker;

    ScoreCanvas() {
        // Full screen is set before the thread starts, so paint always works on the full canvas
        // size.
        setFullScreenMode(true);
        // create the networking background thread
        this.worker = new Thread(this);
        worker.start();
    }

    /**
     * Splits the response into rows separated by "~~"; the row count follows the '{'. An answer
     * without the count or with fewer rows than it throws, and run() goes back to the main canvas.
     */
    private void parseRows() throws Exception {
        // The row count is the number after the last '{'-delimited start to the end of the
        // text, e.g. "...{3" gives 3.
        int count = Integer.parseInt(this.responseBody.substring(this.responseBody.indexOf('{') + 1, this.responseBody.length()));
        String[] parsed = new String[count];
        int index = 0;
        // Each "~~" ends one row. The index stops at count - 1, so any extra rows overwrite
        // the last slot instead of going past the array.
        while (this.responseBody.indexOf("~~") != -1) {
            parsed[index] = this.responseBody.substring(0, this.responseBody.indexOf("~~"));
            this.responseBody = this.responseBody.substring(this.responseBody.indexOf("~~") + 2);
            if (index < count - 1) {
                index++;
            }
        }
        // Fewer rows than the count leave the last slot empty.
        if (count > 0 && parsed[count - 1] == null) {
            throw new Exception("only " + index + " of " + count + " rows");
        }
        // paint reads both under the same lock, so it never sees a count without its rows.
        synchronized (this) {
            this.rows = parsed;
            this.rowCount = count;
        }

        this.repaint();
    }

    // Percent-encodes a query parameter value as UTF-8.
    private static String encodeParam(String value) {
        byte[] bytes;
        try {
            // UTF-8 bytes are tried first; if the encoding is not supported, the platform default
            // is used.
            bytes = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            bytes = String.valueOf(value).getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask makes bytes 0 to 255 unsigned, so the high nibble for the hex lookup is 0
            // to 15; a space gives "%20".
            int ch = bytes[i] & 0xff;
            // Only letters, digits and "-_.~" stay as they are; every other byte is
            // percent-encoded.
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                out.append((char) ch);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 0xf));
            }
        }
        return out.toString();
    }

    public void run() {
        for (;;) {

            // One fetch is made when requestState is 1; the count then goes past 1, so no second
            // fetch happens until it is set back to 1.
            if (this.requestState == 1) {
                InputStream in = null;
                try {
                    responseBody = "";
                    String url = "http://scores.nadirgames.example/backend/globalhighscore1.asp?game=EnduroChamp&series=N240_320&name=" + encodeParam(GMIDlet.playerName) + "&email=" + encodeParam(GMIDlet.playerEmail);

                    System.out.println(url);

                    connection = (HttpConnection) Connector.open(url);
                    in = connection.openInputStream();
                    int read;
                    while ((read = in.read()) != -1) {
                        // Builds the text one byte at a time, so each byte becomes one char and
                        // multi-byte UTF-8 is not decoded.
                        this.responseBody = this.responseBody + (char) read;
                    }

                    this.parseRows();

                } catch (Exception e) {
                    // On any network or parse failure, control goes back to the main canvas.
                    GMIDlet.mainCanvas.frameInt = 0;
                    GMIDlet.display.setCurrent(GMIDlet.mainCanvas);
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (this.connection != null) {
                        try {
                            this.connection.close();

                        } catch (Exception e) {
                        }
                    }
                }

            }
            // Counts up every 60 ms pass once a request has been made; it stays 0 while idle.
            if (this.requestState > 0) {
                this.requestState++;
            }
            try {
                Thread.sleep(60);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

        } // runs forever

    } //end run

    /**
     * paint method of ScoreCanvas to draw graphics based on response from 
     * the server
     */
    public synchronized void paint(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // Loads the shared menu image on first use; if that fails it stays null.
        if (GMIDlet.mainCanvas.menuImage == null) {
            try {
                GMIDlet.mainCanvas.menuImage = Image.createImage("/menu.png");
            } catch (Exception e) {
            }
        }
        g.drawImage(GMIDlet.mainCanvas.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GMIDlet.font.drawString(g, "Name", 51, 85, Graphics.TOP | Graphics.LEFT);
        GMIDlet.font.drawString(g, "Score", 160, 85, Graphics.TOP | Graphics.LEFT);

        //display names and scores
        for (int i = 0; i < rowCount; i++) {
            // At most six rows are shown, one every 25 pixels starting at y=110.
            if (i < 6) {
                // A row is "name-score", with the name cut at the row's first comma when it has
                // one, else at the '-'.
                if (rows[i].indexOf(",") != -1) {
                    GMIDlet.font.drawString(g, rows[i].substring(0, rows[i].indexOf(",")), 34, 110 + (i * rowHeight), Graphics.TOP | Graphics.LEFT);
                } else {
                    GMIDlet.font.drawString(g, rows[i].substring(0, rows[i].indexOf("-")), 34, 110 + (i * rowHeight), Graphics.TOP | Graphics.LEFT);
                }
                GMIDlet.font.drawString(g, rows[i].substring(rows[i].indexOf("-") + 1), 163, 110 + (i * rowHeight), Graphics.TOP | Graphics.LEFT);
            }
        }

        //for back/main menu label
        GMIDlet.font.drawString(g, UiStrings.backLabel, this.getWidth() - 21, this.getHeight() - 13, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyPressed(int keyCode) {
        // Back closes the connection and returns to the main canvas. If nothing has connected yet,
        // the error is swallowed and the screen stays put.
        if (keyCode == '#' || keyCode == -22 || keyCode == 22) {

            // close connection so that we dont listen anymore
            try {
                connection.close();
                System.gc();
                GMIDlet.mainCanvas.frameInt = 0;
                GMIDlet.display.setCurrent(GMIDlet.mainCanvas);
            } catch (Exception e) {
            }
        }

    }

}
