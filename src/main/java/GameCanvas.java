/*
 * Runs the game's screens on one full-screen canvas. The int frameInt selects what paint draws and
 * how keyPressed reacts, so most key presses just rewrite frameInt and call repaint. The
 * constructor starts looping MIDI music, parses saved high scores and player details from a
 * delimited string, and opens on a loading bar. Animated screens call repaint at the end of paint,
 * so they keep redrawing and use paint counters as clocks. During a race, keys go to a GameLoop
 * whose session draws the game. setResult hands control back when a race ends, and releaseGame or
 * resetGame drops the loop and sets level back to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor stores itself in the static instance field, and paint reads the width and height
 * back through that reference.
 */
public final class GameCanvas extends Canvas {

	/**
	 * High scores, matched by index with topNames and filled from saved data. A score of 0 is
	 * drawn as a dashed placeholder on the score screen.
	 */
	public int[] topScores = new int[5];
	/**
	 * Defaults that stay in place for any entry the saved record does not supply before parsing
	 * stops.
	 */
	public String[] topNames =  { "A", "B", "C", "D", "E" };
	private Image buttonImage;
	private Image buttonSelectedImage;
	private Image arrowLeftImage;
	private Image arrowRightImage;
	private Image gameOverImage;
	public Image menuImage;
	private Image loadingImage;
	private Image introImage;
	private Image soundImage;
	private Image volumeOffImage;
	private Image volumeOnImage;
	/**
	 * Score of the last finished race. setResult parses it, or it is read from the game loop, and
	 * it is copied into GameData.score just before each save.
	 */
	private int lastScore;
	/**
	 * Advanced once per paint of the help screen. scrollMessages uses it modulo 20 both to decide
	 * when to shift lines and as a sub-line pixel offset.
	 */
	private int scrollTick;
	private boolean spareFlag = false;
	private Image nextStageImage;
	/**
	 * This class only clears it. setResult reads it to choose between the next-stage screen and
	 * game over, and game over reads it to pick the win image on level 2.
	 */
	public boolean stageWon;
	/**
	 * Set by FIRE on the next-stage screen (204). While it is true, paint fills the loading bar
	 * and then starts the next stage.
	 */
	private boolean nextStageRequested;
	private GameLoop gameLoop = null;
	/**
	 * Stops repeated FIRE presses on the next-stage screen from raising level more than once. It
	 * is cleared when the new stage starts.
	 */
	private boolean levelPassing;
	/**
	 * Sky clock, advanced on every second paint and wrapped after 2700. drawSky moves the gradient
	 * only while skyTick modulo 1800 is above 900.
	 */
	private int skyTick;
	/**
	 * Preview animation phase, cycling 0 to 20. It slides the background images and chooses which
	 * tree layout is drawn.
	 */
	private int sceneryFrame = 0;
	/**
	 * Cycles 0, 1, 2 on each preview paint and shifts the road drawing left by that many pixels,
	 * so the road appears to shake.
	 */
	private int roadJitter = 0;
	/**
	 * Gradient offset that bounces between 0 and 450. skyStep starts at 0, so the first update
	 * adds nothing and then turns the step to +1.
	 */
	private int skyShift;
	private int skyStep;
	/**
	 * Current screen. 0 to 6 are main-menu items (the value is the highlighted row), 10 is the
	 * race, and the other values are the screens handled in paint and keyPressed.
	 */
	public int frameInt = 10;
	/**
	 * Paint counter, wrapped at 2000, whose parity paces skyTick and the next-stage bar.
	 */
	private int paintCount = 0;
	/**
	 * Progress-bar step from 0 to 20. Each step adds 5 px, so 20 steps fill 100 px inside the 106
	 * px frame.
	 */
	private int loadProgress = 0;
	/**
	 * Index of the next instruction line that scrollMessages appends. It runs past the end by
	 * three to add blank lines.
	 */
	private int msgPtr = 0;
	/**
	 * Highlighted pause-menu row, 0 to 3. It wraps at both ends and is reset to 0 after each
	 * selection.
	 */
	private int menuPtr = 0;
	/**
	 * Chosen difficulty, 0 to 2, shown as EASY, MEDIUM and DIFFICULT on the preview. Levels 1 and
	 * 2 need their stage flag set before they can start.
	 */
	public int level = 0;
	/**
	 * While true and a game loop exists, all key events go to the loop instead of the menu logic.
	 */
	public boolean inGame = false;
	private int mY = 0;
	/**
	 * Half of the screen height and width, recomputed by shifting right once. For example, a
	 * height of 320 gives cH 160.
	 */
	private int cH, cW;
	/**
	 * Preview and menu images, created on first use in paint and set to null by releaseImages to
	 * free memory.
	 */
	private Image easyBg1, mediumBg1, hardBg1, easyBg2, mediumBg2, hardBg2, easyTree1, mediumTree1, hardTree1, easyTree2, mediumTree2, hardTree2, previewImage;
	private int sH;
	private int sW;

	/**
	 * Set by the constructor. paint reads sizes through it.
	 */
	private static GameCanvas instance = null;

	private GMIDlet midlet = null;
	/**
	 * Nine visible rows of the help scroller, all starting empty. scrollMessages shifts them up
	 * and appends at the end.
	 */
	private String[] msg;
	/**
	 * Music on or off. It is set by the sound question at start-up and toggled from main-menu item
	 * 2.
	 */
	private boolean soundON = true;
	/**
	 * Volatile, so other threads see writes made here at once. It is set by openMenu and
	 * showNotify and cleared on resume and release.
	 */
	public volatile boolean pause = false;
	/**
	 * Static and shared. It may stay null if creating the MIDI player failed in the constructor.
	 */
	private static Player player;
	private static VolumeControl control;
	/**
	 * Volume step from 0 to 5, applied as a VolumeControl level of vol * 20, so 0 to 100.
	 */
	private int vol = 5;
	/**
	 * Records that the canvas was hidden during a race, so showNotify can send the player to the
	 * main menu.
	 */
	private boolean wasInGame = false;

	/**
	 * Text shown on the summary screen. setResult replaces both fields at the end of each race.
	 */
	private String raceTime = "12.2";
	String score = "323";

	public GameCanvas(GMIDlet m) {

		// Music failures are swallowed, so the game runs silently with player or control left
		// null. setLoopCount(-1) makes the MIDI loop indefinitely.
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/bg.mid"), "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
			control = (VolumeControl) player.getControl("VolumeControl");
			// The starting vol of 5 gives the full level of 100.
			control.setLevel(vol * 20);

		} catch (Exception e) {
		}

		this.setFullScreenMode(true);
		// GameData.load fills the static GameData.gameData string that is parsed below.
		GameData.load();

		// A null or empty record leaves the default names and zero scores.
		if (GameData.gameData != null && !GameData.gameData.equals("")) {

			try {
				// saved record: five name/score pairs followed by player details and stage unlocks
				topNames[0] = GameData.gameData.substring(0, GameData.gameData.indexOf('@'));
				// Each field lies between two different delimiter characters located with indexOf.
				// For example, a record that starts "X@120/" gives name "X" and score 120. A parse
				// or index failure ends parsing at that field but keeps the values already set.
				topScores[0] = Integer.parseInt(GameData.gameData.substring(GameData.gameData.indexOf('@') + 1, GameData.gameData.indexOf('/')));
				topNames[1] = GameData.gameData.substring(GameData.gameData.indexOf('/') + 1, GameData.gameData.indexOf('*'));
				topScores[1] = Integer.parseInt(GameData.gameData.substring(GameData.gameData.indexOf('*') + 1, GameData.gameData.indexOf('~')));
				topNames[2] = GameData.gameData.substring(GameData.gameData.indexOf('~') + 1, GameData.gameData.indexOf('^'));
				topScores[2] = Integer.parseInt(GameData.gameData.substring(GameData.gameData.indexOf('^') + 1, GameData.gameData.indexOf('(')));
				topNames[3] = GameData.gameData.substring(GameData.gameData.indexOf('(') + 1, GameData.gameData.indexOf(')'));
				topScores[3] = Integer.parseInt(GameData.gameData.substring(GameData.gameData.indexOf(')') + 1, GameData.gameData.indexOf('!')));
				topNames[4] = GameData.gameData.substring(GameData.gameData.indexOf('!') + 1, GameData.gameData.indexOf('#'));
				topScores[4] = Integer.parseInt(GameData.gameData.substring(GameData.gameData.indexOf('#') + 1, GameData.gameData.indexOf('%')));
				GMIDlet.playerName = GameData.gameData.substring(GameData.gameData.indexOf('%') + 1, GameData.gameData.indexOf('&'));
				GMIDlet.playerEmail = GameData.gameData.substring(GameData.gameData.indexOf('&') + 1, GameData.gameData.indexOf('$'));
				GMIDlet.defaultTitle = GameData.gameData.substring(GameData.gameData.indexOf('$') + 1, GameData.gameData.indexOf('+'));
				// A value of 1 marks the stage as unlocked. Case 20 of paint and the FIRE handling
				// on the preview screen both test these flags.
				GMIDlet.instance.gameData.stage1Done = Integer.parseInt(GameData.gameData.substring(GameData.gameData.indexOf('+') + 1, GameData.gameData.indexOf('?')));
				GMIDlet.instance.gameData.stage2Done = Integer.parseInt(GameData.gameData.substring(GameData.gameData.indexOf('?') + 1, GameData.gameData.indexOf('-')));
				System.out.println("gameData:" + GameData.gameData);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		msg = new String[] {"", "", "", "", "", "", "", "", "" };
		this.midlet = m;
		Display.getDisplay(m);

		try {
			// Only the constructor creates loadingImage and introImage. releaseImages sets them to
			// null.
			loadingImage = Image.createImage("/loading.png");
			introImage = Image.createImage("/intro.png");
			volumeOffImage = Image.createImage("/vol0.png");
			volumeOnImage = Image.createImage("/vol1.png");

		} catch (Exception e) {
		}
		// The first paint therefore draws the loading bar, which leads to the sound question and
		// then the intro.
		this.frameInt = 111;
		instance = this;
		// getHeight and getWidth are overridden to return the midlet's screen size, so these
		// values come from the midlet and not from the canvas.
		sH = instance.getHeight();
		sW = instance.getWidth();
		cH = sH >> 1;
		cW = sW >> 1;
	}

	/**
	 * Starts or resumes the shared music player. Failures are ignored. This assumes player is
	 * non-null, unlike stopMusic, which checks for that.
	 */
	private static void startMusic() {
		try {
			player.start();
		} catch (Exception e1) {
		}
	}

	/**
	 * Checks for null because the constructor may have left player unset when the MIDI resource
	 * could not be opened.
	 */
	public static void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Paints a vertical gradient of 300 one-pixel rows. The clip set by the caller confines it to
	 * the preview window.
	 */
	private void drawSky(Graphics g) {
		g.fillRect(0, 0, 240, 320);

		// The shift changes only on even skyTick values while skyTick modulo 1800 is between 901
		// and 1799, so the sky drifts for part of each cycle.
		if ((this.skyTick % 2 == 0) && (this.skyTick % 1800 > 900)) {
			skyShift += skyStep;
			if (skyShift >= 450) {
				skyStep = -1;
			} else if (skyShift <= 0) {
				skyStep = 1;
			}
		}

		for (int i = 0; i < 300; i++) {

			// Each row's colour falls as skyShift grows. With skyShift 0, row 0 is (100,170,225).
			// With skyShift 450, blue reaches 0, so setColor is skipped and the row reuses the
			// previous colour.
			int r = i + 100 - skyShift / 6;
			int gr = 170 + i / 3 - skyShift / 3;
			int b = 225 + i / 5 - skyShift / 2;
			if (r > 0 && r < 255 && gr > 0 && gr < 255 && b > 0 && b < 255) {
				g.setColor(r, gr, b);
			}

			g.drawLine(0, i, 240, i);
		}
	}

	/**
	 * Resets translation and clip, refreshes the cached sizes, then draws the screen chosen by
	 * frameInt.
	 */
	public final void paint(Graphics g) {
		// paintCount wraps at 2000 and is used only for its parity. skyTick advances on every
		// second paint and wraps after 2700.
		if (paintCount < 2000) {
			paintCount++;
		} else {
			paintCount = 0;
		}
		if (skyTick < 2700) {
			if (paintCount % 2 == 0) {
				skyTick++;
			}
		} else {
			skyTick = 0;
		}
		// Refreshed on every paint so that size changes reported by the midlet take effect.
		sH = instance.getHeight();
		sW = instance.getWidth();
		cH = sH >> 1;
		cW = sW >> 1;
		// Cancels any translation on the Graphics, so every coordinate below is screen-absolute.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
		System.out.println("frameInt=" + this.frameInt);

		switch (this.frameInt) {
			// Main menu. frameInt itself is the highlighted row, so UP and DOWN simply change it.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				try {
					// Images are loaded on the first paint that needs them because releaseImages
					// may have cleared them. A failed load leaves the field null.
					if (this.menuImage == null) {
						this.menuImage = Image.createImage("/menu.png");
					}
					if (buttonImage == null) {
						buttonImage = Image.createImage("/menu_btn0.png");
					}
					if (buttonSelectedImage == null) {
						buttonSelectedImage = Image.createImage("/menu_btn1.png");
					}
				} catch (Exception e) {
				}

				g.drawImage(this.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				this.mY = 100;
				// getCenterOffsetY evaluates to 0, so mY stays at its base value.
				mY += getCenterOffsetY();

				// Rows are 28 px apart starting at y 100, and each label sits 2 px above its
				// button's centre.
				for (int i = 0; i < UiStrings.mainMenu.length; i++) {
					// The sound label is refreshed only while that row is highlighted, and it
					// always reflects soundON.
					if (this.frameInt == 2) {
						if (!this.soundON) {
							UiStrings.mainMenu[2] = "Sound Off";
						} else {
							UiStrings.mainMenu[2] = "Sound On";
						}
					}
					if (this.frameInt == i) {
						g.drawImage(buttonSelectedImage, midlet.screenWidth / 2, 100 + i * 28, Graphics.HCENTER | Graphics.VCENTER);
						drawText(g, UiStrings.mainMenu[i], midlet.screenWidth / 2, 98 + i * 28, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						g.drawImage(buttonImage, midlet.screenWidth / 2, 100 + i * 28, Graphics.HCENTER | Graphics.VCENTER);
						drawText(g, UiStrings.mainMenu[i], midlet.screenWidth / 2, 98 + i * 28, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				if (this.soundON) {
					if (this.frameInt == 2) {
						g.drawImage(volumeOffImage, midlet.screenWidth / 2 + 47, 147, Graphics.LEFT | Graphics.TOP);
						// Clipping to a width of 5 * vol shows only that part of the "on" image
						// over the "off" one. For example, vol 3 reveals 15 px. The full clip is
						// restored afterwards.
						g.setClip(midlet.screenWidth / 2 + 47 + 9, 148, 5 * vol, 15);
						g.drawImage(volumeOnImage, midlet.screenWidth / 2 + 47 + 9, 148, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
					}
				}
				break;
			// Race screen. Each paint at level 1 or 2 sets that level's done flag, and the session
			// draws only while a loop exists and inGame is true.
			case 10:
				if (this.level == 1) {
					GMIDlet.instance.gameData.stage1Done = 1;
				}
				if (this.level == 2) {
					GMIDlet.instance.gameData.stage2Done = 1;
				}
				if (this.gameLoop != null && inGame) {
					gameLoop.session.render(g);
				}
				break;
			case 99:
				if (this.soundON) {
					// Music is started on each paint of the intro when sound is on.
					startMusic();
				}
				g.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawText(g, "Press OK", midlet.screenWidth / 2, midlet.screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
				break;
			// Loading screen. Each paint adds one 5 px step. On the 21st paint, frameInt moves to
			// the sound question and the counter resets. repaint keeps the bar advancing.
			case 111:
				g.drawImage(loadingImage, midlet.screenWidth / 2, midlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				loadProgress++;
				if (loadProgress <= 20) {
					g.setColor(0, 0, 0);
					g.drawRect(66, 240, 106, 8);
					g.setColor(255, 0, 0);
					g.fillRect(67, 241, loadProgress * 5, 7);
				} else {
					this.frameInt = 122;
					loadProgress = 0;
				}

				repaint();
				break;
			// Sound question. The left soft key (yes) turns music on and the right soft key (no)
			// turns it off, and both lead to the intro.
			case 122:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
				if (this.soundImage == null) {
					try {
						soundImage = Image.createImage("/sound.png");
					} catch (Exception e) {
					}
				}
				g.drawImage(soundImage, midlet.screenWidth / 2, midlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0x000000);
				// A black strip as tall as the font sits behind the two soft-key labels.
				g.fillRect(0, midlet.screenHeight - GMIDlet.font.getHeight(), midlet.screenWidth, GMIDlet.font.getHeight());
				drawText(g, UiStrings.yesLabel, 18, midlet.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				drawText(g, UiStrings.noLabel, midlet.screenWidth - 18, midlet.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			// High-score screen. Only the five scores are drawn, 28 px apart from y 125.
			case 22:
				System.out.println("------------------Constants.SCOREFRAME------------------------");
				clearScreen(g);
				try {
					if (this.menuImage == null) {
						this.menuImage = Image.createImage("/menu.png");
					}
				} catch (Exception e) {
				}

				g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x00CC66);
				g.drawRect(50, 77, 140, 190);
				g.fillRect(50, 108, 140, 1);
				drawText(g, "TOP SCORE", midlet.screenWidth / 2, 93, Graphics.HCENTER | Graphics.VCENTER);

				for (int i = 0; i < 5; i++) {
					String s;
					if (topScores[i] == 0) {
						s = "-----";
					} else {
						s = String.valueOf(topScores[i]);
					}
					drawText(g, s, midlet.screenWidth / 2, 125 + i * 28, Graphics.HCENTER | Graphics.VCENTER);
				}

				drawText(g, UiStrings.backLabel, midlet.screenWidth - 21, midlet.screenHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
				repaint();
				break;
			// Pause menu. menuPtr chooses the highlighted row, and rows are 30 px apart.
			case 116:
				clearScreen(g);
				try {
					if (this.menuImage == null) {
						this.menuImage = Image.createImage("/menu.png");
					}
					if (buttonImage == null) {
						buttonImage = Image.createImage("/menu_btn0.png");
					}
					if (buttonSelectedImage == null) {
						buttonSelectedImage = Image.createImage("/menu_btn1.png");
					}
				} catch (Exception e) {
				}

				g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				mY = 110;
				mY += getCenterOffsetY();

				for (int i = 0; i < UiStrings.pauseMenu.length; i++) {

					if (menuPtr == i) {
						g.drawImage(buttonSelectedImage, midlet.screenWidth / 2, 102 + i * 30, Graphics.HCENTER | Graphics.VCENTER);
						drawText(g, UiStrings.pauseMenu[i], midlet.screenWidth / 2, 100 + i * 30, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						g.drawImage(buttonImage, midlet.screenWidth / 2, 102 + i * 30, Graphics.HCENTER | Graphics.VCENTER);
						drawText(g, UiStrings.pauseMenu[i], midlet.screenWidth / 2, 100 + i * 30, Graphics.HCENTER | Graphics.VCENTER);
					}
				}

				break;
			case 14:
				System.out.println("------------------gameover----------------");

				// The image is chosen once and cached. Case 15 clears it, so the next game over
				// chooses again. The win image appears only when level 2 was won.
				if (gameOverImage == null) {

					try {

						if (level == 2 && stageWon) {
							this.gameOverImage = Image.createImage("/go_win.png");
						}

						else {
							this.gameOverImage = Image.createImage("/gameover.png");
						}
					} catch (Exception e) {
					}

				}
				g.setClip(0, 0, this.sW, this.sH);
				g.drawImage(this.gameOverImage, this.cW, this.cH, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0x000000);
				g.fillRect(0, midlet.screenHeight - 20, midlet.screenWidth, 20);
				drawText(g, "press OK", midlet.screenWidth / 2, midlet.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);

				break;
			// Race summary. A GameLoop is created if releaseGame dropped it, so that its session
			// images can be released before the menu art is drawn.
			case 15:
				System.out.println("------------Constants.GAMESAMARY-----------------");
				if (this.gameOverImage != null) {
					this.gameOverImage = null;
				}

				if (this.gameLoop == null) {
					gameLoop = new GameLoop(midlet, this);
				}
				gameLoop.session.releaseImages();

				clearScreen(g);

				try {
					if (this.menuImage == null)
						this.menuImage = Image.createImage("/menu.png");

				} catch (Exception e) {
				}

				g.drawImage(menuImage, this.sW >> 1, this.sH >> 1, Graphics.VCENTER | Graphics.HCENTER);

				drawText(g, UiStrings.scorecardTitle, midlet.screenWidth / 2, 93, Graphics.HCENTER | Graphics.VCENTER);

				g.setColor(72, 72, 72);
				g.fillRect(20, 123, 200, 92);
				drawText(g, UiStrings.raceTimeLabel, 20 + 10, 123, Graphics.TOP | Graphics.LEFT);
				drawText(g, raceTime, 160, 123, Graphics.TOP | Graphics.LEFT);

				drawText(g, UiStrings.scoreLabel, 20 + 10, 183, Graphics.TOP | Graphics.LEFT);
				drawText(g, score, 160, 183, Graphics.TOP | Graphics.LEFT);
				drawText(g, UiStrings.menuLabel, 12, midlet.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
				drawText(g, UiStrings.submitLabel, midlet.screenWidth - 21, midlet.screenHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);

				repaint();
				break;
			// Starts the race only if the chosen level is unlocked. Otherwise frameInt stays 20
			// and the screen keeps repainting. startGame moves frameInt to 10.
			case 20:

				if (this.level == 0 || (this.level == 1 && GMIDlet.instance.gameData.stage1Done == 1 || this.level == 2 && GMIDlet.instance.gameData.stage2Done == 1)) {
					startGame();
					gameLoop.session.signCounter = 0;
					this.loadProgress = 0;
				}
				repaint();
				break;
			// Level preview. The animation inside the 133x144 window at (53,105) comes from
			// roadJitter and sceneryFrame, with repaint at the end driving it.
			case 21:

				if (this.roadJitter < 2) {
					this.roadJitter++;
				} else {
					this.roadJitter = 0;
				}
				clearScreen(g);
				try {
					if (this.previewImage == null) {
						previewImage = Image.createImage("/fft2.png");
					}

				} catch (Exception e) {
				}
				g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawText(g, UiStrings.raceQuestion, midlet.screenWidth / 2, 80, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(buttonSelectedImage, midlet.screenWidth / 2, 282, Graphics.HCENTER | Graphics.VCENTER);

				// The clip keeps the sky gradient inside the preview window.
				g.setClip(53, 105, 133, 144);
				drawSky(g);

				g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);

				if (this.sceneryFrame < 20) {
					this.sceneryFrame++;
				} else {
					this.sceneryFrame = 0;
				}

				if (this.level == 0) {

					try {
						if (this.easyBg1 == null) {
							easyBg1 = Image.createImage("/ff1.png");
						}
						if (this.easyBg2 == null) {
							easyBg2 = Image.createImage("/ff2.png");
						}

						if (this.easyTree1 == null) {
							easyTree1 = Image.createImage("/L_1/tree1.png");
						}

						if (this.easyTree2 == null) {
							easyTree2 = Image.createImage("/L_1/tree2.png");
						}

					} catch (Exception e) {
					}

					g.setClip(53, 105, 133, 144);
					// The backgrounds slide left one pixel per frame. For example, frame 20 draws
					// the first easy image at x 16 instead of 36.
					g.drawImage(this.easyBg1, 36 - this.sceneryFrame, 141, Graphics.LEFT | Graphics.TOP);
					g.drawImage(this.easyBg2, 89 - this.sceneryFrame, 150, Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
					drawText(g, "LEVEL: EASY", midlet.screenWidth / 2, 280, Graphics.HCENTER | Graphics.VCENTER);

				}

				else if (this.level == 1) {
					try {
						if (this.mediumBg1 == null) {
							mediumBg1 = Image.createImage("/day_bg1.png");
						}
						if (this.mediumBg2 == null) {
							mediumBg2 = Image.createImage("/day_bg2.png");
						}

						if (this.mediumTree1 == null) {
							mediumTree1 = Image.createImage("/L_2/tree1.png");
						}
						if (this.mediumTree2 == null) {
							mediumTree2 = Image.createImage("/L_2/tree2.png");
						}

					} catch (Exception e) {
					}

					g.setClip(53, 105, 133, 144);
					g.drawImage(this.mediumBg1, 36 - this.sceneryFrame, 141, Graphics.LEFT | Graphics.TOP);
					g.drawImage(this.mediumBg2, 35 - this.sceneryFrame, 120, Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
					drawText(g, "LEVEL: MEDIUM", midlet.screenWidth / 2, 280, Graphics.HCENTER | Graphics.VCENTER);

				}

				else {
					try {
						if (this.hardBg1 == null) {
							hardBg1 = Image.createImage("/night_bldg.png");
						}
						if (this.hardBg2 == null) {
							hardBg2 = Image.createImage("/L_3tree.png");
						}

						if (this.hardTree1 == null) {
							hardTree1 = Image.createImage("/L_3/tree1.png");
						}
						if (this.hardTree2 == null) {
							hardTree2 = Image.createImage("/L_3/tree2.png");
						}

					} catch (Exception e) {
					}

					g.setClip(53, 105, 133, 144);
					g.drawImage(this.hardBg1, 36 - this.sceneryFrame, 141, Graphics.LEFT | Graphics.TOP);
					g.drawImage(this.hardBg2, 89 - this.sceneryFrame, 121, Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
					drawText(g, "LEVEL: DIFFICULT", midlet.screenWidth / 2, 280, Graphics.HCENTER | Graphics.VCENTER);
				}

				g.setClip(53, 105, 133, 144);

				if (this.level == 0) {
					g.setColor(86, 58, 28);
				} else if (this.level == 1) {
					g.setColor(113, 152, 35);
				} else if (this.level == 2) {
					g.setColor(235, 240, 244);
				}
				// Ground block in the level colour, shifted left by roadJitter.
				g.fillRect(53 - this.roadJitter, 177, 138, 74);

				if (this.level == 0) {
					g.setColor(111, 85, 50);
				} else if (this.level == 1) {
					g.setColor(156, 183, 28);
				} else if (this.level == 2) {
					g.setColor(203, 212, 219);
				}
				// Seventeen one-pixel stripes, every 4 px from y 183 to 247.
				for (int i = 183; i < 250; i += 4) {
					g.fillRect(53 - this.roadJitter, i, 133, 1);
				}

				if (this.level == 0) {
					g.setColor(105, 77, 45);
				} else if (this.level == 1) {
					g.setColor(107, 149, 5);
				} else if (this.level == 2) {
					g.setColor(204, 218, 227);
				}

				// A trapezoid road of 70 rows from y 186. Row 0 spans x 84 to 151 and row 69 spans
				// 15 to 220, since each row widens by one pixel on each side.
				for (int i = 0; i < 70; i++) {

					g.drawLine(84 - i - this.roadJitter, i + 186, 151 + i - this.roadJitter, i + 186);
				}

				if (this.level == 0) {
					g.setColor(107, 89, 56);
				} else if (this.level == 1) {
					g.setColor(124, 164, 6);
				} else if (this.level == 2) {
					g.setColor(231, 246, 250);
				}

				// Seven bands, each 5 rows thick, at y 185, 195 and so on up to 245. Each band
				// starts 10 px further out on both sides than the one above it.
				for (int i = 0; i < 5; i++) {

					g.drawLine(84 - i - this.roadJitter, i + 185, 151 + i - this.roadJitter, i + 185);
				}

				for (int i = 0; i < 5; i++) {

					g.drawLine(74 - i - this.roadJitter, i + 195, 161 + i - this.roadJitter, i + 195);
				}

				for (int i = 0; i < 5; i++) {

					g.drawLine(64 - i - this.roadJitter, i + 205, 171 + i - this.roadJitter, i + 205);
				}

				for (int i = 0; i < 5; i++) {

					g.drawLine(54 - i - this.roadJitter, i + 215, 181 + i - this.roadJitter, i + 215);
				}

				for (int i = 0; i < 5; i++) {

					g.drawLine(44 - i - this.roadJitter, i + 225, 191 + i - this.roadJitter, i + 225);
				}

				for (int i = 0; i < 5; i++) {

					g.drawLine(34 - i - this.roadJitter, i + 235, 201 + i - this.roadJitter, i + 235);
				}

				for (int i = 0; i < 5; i++) {

					g.drawLine(24 - i - this.roadJitter, i + 245, 211 + i - this.roadJitter, i + 245);
				}

				if (this.level == 0) {
					g.setColor(111, 83, 50);
				} else if (this.level == 1) {
					g.setColor(171, 176, 34);
				} else if (this.level == 2) {
					g.setColor(179, 205, 232);
				}

				for (int i = 0; i < 2; i++) { // left edge

					g.drawLine(20 + i - this.roadJitter, 249, 84 + i - this.roadJitter, 186);
				}

				for (int i = 0; i < 2; i++) { // right edge

					g.drawLine(151 - i - this.roadJitter, 185, 211 - i - this.roadJitter, 245);
				}

				// Trees are chosen by sceneryFrame phase: below 5, below 10, then below 20 on
				// easy, below 15 on medium or below 17 on difficult. Later frames draw no trees,
				// for example medium frame 17.
				if (this.level == 0) {

					if (this.sceneryFrame < 5) {

						g.drawImage(this.easyTree1, 70, 151, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.easyTree2, 46, 151, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.easyTree1, 60, 159, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 10) {

						g.drawImage(this.easyTree1, 57, 163, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.easyTree2, 44, 156, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 20) {
						g.drawImage(this.easyTree2, 42, 158, Graphics.LEFT | Graphics.TOP);
					}

					if (this.sceneryFrame < 5) {

						g.drawImage(this.easyTree1, 147, 143, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.easyTree2, 158, 144, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 10) {

						g.drawImage(this.easyTree1, 153, 156, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.easyTree2, 175, 160, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 20) {
						g.drawImage(this.easyTree2, 180, 167, Graphics.LEFT | Graphics.TOP);
					}
				}

				else if (this.level == 1) {

					if (this.sceneryFrame < 5) {

						g.drawImage(this.mediumTree1, 50, 151, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.mediumTree2, 11, 151, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.mediumTree1, 40, 159, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 10) {

						g.drawImage(this.mediumTree1, 37, 163, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.mediumTree2, 9, 156, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 15) {
						g.drawImage(this.mediumTree2, 7, 158, Graphics.LEFT | Graphics.TOP);
					}

					if (this.sceneryFrame < 5) {

						g.drawImage(this.mediumTree1, 147, 143, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.mediumTree2, 158, 144, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 10) {

						g.drawImage(this.mediumTree1, 153, 156, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.mediumTree2, 175, 160, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 15) {
						g.drawImage(this.mediumTree2, 180, 167, Graphics.LEFT | Graphics.TOP);
					}

				}

				else if (this.level == 2) {

					if (this.sceneryFrame < 5) {

						g.drawImage(this.hardTree1, 60, 151, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.hardTree2, 36, 151, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.hardTree1, 50, 159, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 10) {

						g.drawImage(this.hardTree1, 47, 163, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.hardTree2, 34, 156, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 17) {
						g.drawImage(this.hardTree2, 32, 158, Graphics.LEFT | Graphics.TOP);
					}

					if (this.sceneryFrame < 5) {

						g.drawImage(this.hardTree1, 147, 143, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.hardTree2, 158, 144, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 10) {

						g.drawImage(this.hardTree1, 153, 156, Graphics.LEFT | Graphics.TOP);
						g.drawImage(this.hardTree2, 175, 160, Graphics.LEFT | Graphics.TOP);

					} else if (this.sceneryFrame < 17) {
						g.drawImage(this.hardTree2, 180, 167, Graphics.LEFT | Graphics.TOP);
					}

				}

				// The preview image is drawn over the road, still inside the preview clip.
				g.drawImage(this.previewImage, 101, 170, Graphics.LEFT | Graphics.TOP);

				g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);

				try {
					if (this.arrowLeftImage == null) {
						arrowLeftImage = Image.createImage("/arrL.png");
					}

					if (this.arrowRightImage == null) {
						arrowRightImage = Image.createImage("/arrR.png");
					}

				} catch (Exception e) {
				}

				g.drawImage(arrowLeftImage, 32, 157, Graphics.LEFT | Graphics.TOP);
				g.drawImage(arrowRightImage, 192, 157, Graphics.LEFT | Graphics.TOP);

				g.setClip((getScreenWidth() - midlet.screenWidth) / 2, getCenterOffsetY(), midlet.screenWidth, midlet.screenHeight);

				repaint();
				break;
			// Submit prompt. The left key returns to the menu, and the right key saves the score
			// and shows the GMIDlet.instance.gameData screen.
			case 200:
				clearScreen(g);
				try {
					if (this.menuImage == null) {
						this.menuImage = Image.createImage("/menu.png");
					}
				} catch (Exception e) {
				}

				g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				for (int i = 0; i < UiStrings.submitLines.length; i++) {
					drawText(g, UiStrings.submitLines[i], midlet.screenWidth / 2, 100 + i * 25, Graphics.HCENTER | Graphics.VCENTER);
				}

				drawText(g, UiStrings.noLabel, 12, midlet.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
				drawText(g, UiStrings.yesLabel, midlet.screenWidth - 18, midlet.screenHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
				repaint();
				break;
			// Static text screen with no repaint, so it redraws only when a key handler asks.
			case 201:

				try {
					if (this.menuImage == null) {
						this.menuImage = Image.createImage("/menu.png");
					}
				} catch (Exception e) {
				}

				g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				for (int i = 0; i < UiStrings.didYouKnowLines.length; i++) {
					drawText(g, UiStrings.didYouKnowLines[i], midlet.screenWidth / 2, 100 + i * 22, Graphics.HCENTER | Graphics.VCENTER);
				}

				drawText(g, UiStrings.backLabel, midlet.screenWidth - 21, midlet.screenHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
				break;

			// The left key opens the scoreboard with requestState 1, and the right key returns to
			// menu item 4.
			case 202:
				try {
					if (this.menuImage == null) {
						this.menuImage = Image.createImage("/menu.png");
					}
				} catch (Exception e) {
				}

				g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				for (int i = 0; i < UiStrings.scorecardLines.length; i++) {
					drawText(g, UiStrings.scorecardLines[i], midlet.screenWidth / 2, 130 + i * 22, Graphics.HCENTER | Graphics.VCENTER);
				}

				drawText(g, UiStrings.continueLabel, 12, midlet.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
				drawText(g, UiStrings.backLabel, midlet.screenWidth - 21, midlet.screenHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
				break;

			// Next-stage screen. The session's lap, sign and checkpoint counters are zeroed on
			// every paint while it shows.
			case 204:

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);

				if (this.nextStageImage == null) {
					try {
						nextStageImage = Image.createImage("/nextstage.png");
					} catch (Exception e) {
					}
				}
				g.setColor(0, 0, 0);
				g.drawImage(nextStageImage, midlet.screenWidth / 2, midlet.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				gameLoop.session.lapIndex = 0;
				gameLoop.session.signCounter = 0;
				gameLoop.session.checkpointStage = 0;

				// nextStageRequested is set when FIRE is pressed here. After that the bar fills one
				// step every other paint. At step 21 the scene is reset, its images reloaded, and
				// the next stage starts.
				if (nextStageRequested) {
					if (this.paintCount % 2 == 0) {
						// The bar advances only on even paintCount values, so 21 steps take about
						// 42 paints.
						loadProgress++;
					}
					if (loadProgress <= 20) {
						g.setColor(255, 241, 0);
						g.drawRect(66, 240, 106, 8);
						g.setColor(255, 199, 0);
						g.fillRect(67, 241, loadProgress * 5, 7);
						gameLoop.session.checkpointArmed = 0;
					} else {
						// The session is started and its images reloaded before its fields are
						// reset. setDifficulty then receives the level already raised by
						// keyPressed, and startGame switches to the race.
						gameLoop.session.start();
						gameLoop.session.loadImages();
						loadProgress = 0;
						levelPassing = false;
						gameLoop.session.flashCounter = 0;
						gameLoop.session.speedLevel = 0;
						gameLoop.session.signCounter = 0;
						gameLoop.session.checkpointIndex = 0;
						gameLoop.session.showBanner = true;
						gameLoop.session.paused = false;
						gameLoop.session.setDifficulty(level);
						GMIDlet.mainCanvas.stageWon = false;
						nextStageImage = null;
						nextStageRequested = false;
						startGame();

					}
				}

				repaint();
				break;

			// Help screen, scrolled by scrollMessages. scrollTick advances once per paint, and
			// repaint keeps it moving.
			case 23:
				System.out.println("---------------Constants.HELPFRAME------------------------");
				clearScreen(g);
				this.scrollTick++;
				try {
					if (this.menuImage == null) {
						this.menuImage = Image.createImage("/menu.png");
					}
				} catch (Exception e) {
				}

				g.drawImage(menuImage, this.cW, this.cH, Graphics.VCENTER | Graphics.HCENTER);
				scrollMessages(g, UiStrings.instructionLines, 105, 20);
				drawText(g, UiStrings.backLabel, midlet.screenWidth - 21, midlet.screenHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
				repaint();
				break;
			default:
				break;
		}
	}

	/**
	 * Handles keys in a fixed order: any key leaves the intro, then the game loop takes keys
	 * during a race, and only after that are direction, FIRE and soft keys matched against
	 * frameInt.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.frameInt == 99) {
			this.frameInt = 0;
			System.gc();

			repaint();
			return;
		}
		// The early return means none of the menu handling below runs during a race.
		if (inGame && gameLoop != null) {

			gameLoop.handleKey(keyCode);
			return;
		}

		if (keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP) {

			if (!inGame) {
				// Main-menu UP decrements frameInt and wraps from 0 to the last item.
				if ((this.frameInt >= 0) && (this.frameInt < 7)) {
					if (this.frameInt > 0) {
						this.frameInt--;
					} else if (this.frameInt == 0) {
						this.frameInt = UiStrings.mainMenu.length - 1;
					}
				} else if (this.frameInt == 116) {
					// Decrementing from 0 reaches -1, which wraps to 3, the last pause row.
					if ((this.menuPtr >= 0) && (this.menuPtr <= 3)) {
						if (this.menuPtr != -1) {
							this.menuPtr--;
						}
						if (this.menuPtr == -1) {
							this.menuPtr = 3;
						}
					}
				}
			}
			repaint();
			return;
		} else if (keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT) {
			if (!inGame) {
				if (this.frameInt == 2) {
					if (this.soundON) {
						// Volume changes only while sound is on, clamped to 0 to 5. For example,
						// vol 1 becomes 0 and sets level 0.
						if (vol > 0) {
							vol--;
							if (control != null) {
								control.setLevel(vol * 20);
							}
						}
					}
				}
				if (this.frameInt == 21) {

					// Level cycles downward: 0 becomes -1, which wraps to 2.
					if (this.level != -1) {
						this.level--;
					}
					if (this.level == -1) {
						this.level = 2;
					}
				}

			}

			repaint();
			return;
		} else if (keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT) {
			if (!inGame) {
				if (this.frameInt == 2) {
					if (this.soundON) {
						if (vol < 5) {
							vol++;
							if (control != null) {
								control.setLevel(vol * 20);
							}
						}
					}
				}

				if (this.frameInt == 21) {

					// Level cycles upward: 2 becomes 3, which wraps to 0.
					if (this.level != 3) {
						this.level++;
					}
					if (this.level == 3) {
						this.level = 0;
					}
				}

			}

			repaint();
			return;
		} else if (keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN) {
			if (!inGame) {
				if ((this.frameInt >= 0) && (this.frameInt < 7)) {
					// DOWN on the last main-menu row wraps to row 0.
					if (this.frameInt < UiStrings.mainMenu.length - 1) {
						this.frameInt++;
					} else {
						this.frameInt = 0;
					}
				} else if (this.frameInt == 116) {
					if ((this.menuPtr >= 0) && (this.menuPtr <= 3)) {
						if (this.menuPtr != -4) {
							this.menuPtr++;
						}
						// Incrementing from 3 reaches 4, which wraps to 0.
						if (this.menuPtr == 4) {
							this.menuPtr = 0;
						}
					}
				}
			}

			repaint();
			return;
		} else if (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE) {
			if (this.frameInt == 0) {
				// A new game drops the finished one, also a win on the last level that kept it.
				releaseGame();
				this.stageWon = false;
				this.frameInt = 21;
				repaint();
			} else if (this.frameInt == 1) {

				this.frameInt = 23;
				repaint();
			} else if (this.frameInt == 2) {
				// Toggles music and the flag together, and the menu label follows on the next
				// paint.
				if (this.soundON) {
					this.soundON = false;
					stopMusic();

				} else {
					this.soundON = true;
					startMusic();
				}

				repaint();

			} else if (this.frameInt == 3) {
				this.frameInt = 22;
				repaint();
			} else if (this.frameInt == 4) {
				this.frameInt = 202;
				repaint();
			} else if (this.frameInt == 5) {
				this.frameInt = 201;
				repaint();
			} else if (this.frameInt == 6) {

				this.midlet.destroyApp(true);
				this.midlet.notifyDestroyed();
			} else if (this.frameInt == 14) {
				// The score is copied before saving, so the save includes the last race.
				GameData.score = this.lastScore;

				GMIDlet.instance.gameData.save();

				this.frameInt = 15;
				repaint();
			} else if (this.frameInt == 25) {

				this.midlet.destroyApp(true);
				this.midlet.notifyDestroyed();
			}

			else if (this.frameInt == 21) {

				// A locked level keeps the preview on screen. For example, level 1 with stage1Done
				// 0 does nothing.
				if ((this.level == 1 && GMIDlet.instance.gameData.stage1Done == 0 || this.level == 2 && GMIDlet.instance.gameData.stage2Done == 0)) {
					this.frameInt = 21;
				}

				else {
					// Frees the preview and menu images before the race loads. Paint reloads them
					// later when needed.
					this.releaseImages();
					this.frameInt = 20;
				}
				repaint();

			}

			else if (this.frameInt == 12) {

				// The score must be read before resetGame drops the loop.
				this.lastScore = gameLoop.getScore();
				resetGame();
				this.inGame = false;
				repaint();
			}

			else if (this.frameInt == 204) {

				nextStageRequested = true;

				// The first FIRE here advances the level only once, guarded by levelPassing. The
				// stage then loads on later paints, because nextStageRequested is now set.
				if (((level < 2)) && !levelPassing) {
					this.level = level + 1;
					levelPassing = true;
					return;

				}

			}

			else if (this.frameInt == 116) {

				// Resume frees the canvas images, restarts music if enabled and hands keys back to
				// the loop. The other rows release the game and go to the preview, the main menu,
				// or exit.
				if (this.menuPtr == 0) {
					releaseImages();
					if (this.soundON) {
						startMusic();
					}
					pause = false;
					inGame = true;
					this.frameInt = 10;
				} else if (this.menuPtr == 1) {
					gameLoop.session.releaseImages();
					releaseGame();
					if (soundON) {
						startMusic();
					}

					this.frameInt = 21;
				} else if (this.menuPtr == 2) {
					gameLoop.session.releaseImages();
					releaseGame();

					if (soundON) {
						startMusic();
					}
					this.frameInt = 0;
				} else if (this.menuPtr == 3) {
					releaseGame();

					this.midlet.destroyApp(true);
					this.midlet.notifyDestroyed();
				}

				// Each selection starts the next pause menu on its first row.
				menuPtr = 0;
				repaint();
			}

			return;

		} else if (keyCode == Canvas.KEY_STAR || keyCode == -21 || keyCode == 21) {
			if (this.frameInt == 202) {
				GMIDlet.scoreboard.requestState = 1;
				GMIDlet.display.setCurrent(GMIDlet.scoreboard);
			}

			else if (this.frameInt == 122) {

				soundON = true;
				UiStrings.mainMenu[2] = "Sound On";
				this.frameInt = 99;
				repaint();
			}

			else if (this.frameInt == 15) {
				this.frameInt = 0;
				repaint();
			} else if (this.frameInt == 200) {

				this.frameInt = 0;
				this.inGame = false;
				repaint();
			}

			return;
		} else if ((keyCode == Canvas.KEY_POUND) || (keyCode == -22) || (keyCode == 22)) {

			if ((frameInt == 10)) {
				openMenu();
			}

			else if (this.frameInt == 122) {

				soundON = false;
				UiStrings.mainMenu[2] = "Sound Off";
				this.frameInt = 99;
				repaint();
			} else if (this.frameInt == 200) {
				GameData.score = this.lastScore;
				GMIDlet.instance.gameData.save();
				GMIDlet.display.setCurrent(GMIDlet.instance.gameData);
				repaint();
			}

			else if (this.frameInt == 12) {
				this.frameInt = 0;
				repaint();
			} else if (this.frameInt == 22) {
				this.frameInt = 3;
				repaint();
			} else if (this.frameInt == 201) {
				this.frameInt = 5;
				repaint();
			} else if (this.frameInt == 23) {
				this.frameInt = 1;
				repaint();
			} else if (this.frameInt == 21) {
				this.frameInt = 0;
				repaint();
			} else if (this.frameInt == 15) {
				this.frameInt = 200;
				repaint();
			} else if (this.frameInt == 25) {
				this.frameInt = 6;
				repaint();
			} else if (this.frameInt == 202) {
				this.frameInt = 4;
				repaint();

			}

			return;
		}

	}

	/**
	 * Key releases matter only during a race and go straight to the loop.
	 */
	protected final void keyReleased(int keyCode) {
		if (inGame && gameLoop != null) {
			gameLoop.keyReleased(keyCode);
			return;
		}

	}

	/**
	 * Key repeats during a race are passed to the loop as held keys.
	 */
	protected final void keyRepeated(int keyCode) {
		if (inGame && gameLoop != null) {
			gameLoop.keyHeld(keyCode);
			return;
		}
	}

	/**
	 * Music stops whenever the canvas is hidden with sound on. A hidden race is remembered for
	 * showNotify.
	 */
	public final void hideNotify() {
		if (soundON) {
			stopMusic();
		}
		if (this.frameInt == 10) {
			this.wasInGame = true;
		}
	}

	/**
	 * An interrupted race resumes on the main menu with pause set. The game loop is kept, not
	 * released.
	 */
	public final void showNotify() {
		if (wasInGame) {
			pause = true;
			wasInGame = false;
			this.inGame = false;
			this.frameInt = 0;

		}
		repaint();
	}

	/**
	 * Quits the loop, drops the reference and puts level back to 0, so the next game starts on
	 * easy. Exceptions from quit are swallowed.
	 */
	private void resetGame() {

		try {
			this.pause = false;
			inGame = false;
			if (gameLoop != null) {
				gameLoop.quit();
			}
			gameLoop = null;
			level = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Reuses the current loop or creates one, starts it, matches the music to soundON and switches
	 * paint to the race screen.
	 */
	private void startGame() {
		if (gameLoop == null) {
			gameLoop = new GameLoop(midlet, this);
		}
		gameLoop.start();
		if (!soundON) {
			stopMusic();
		} else {
			startMusic();
		}
		this.frameInt = 10;
	}

	/**
	 * All text goes through GMIDlet.font, not the Graphics font.
	 */
	private static void drawText(final Graphics g, final String message, final int x, final int y, final int anchor) {
		GMIDlet.font.drawString(g, message, x, y, anchor);
	}

	/**
	 * Resets the clip to the full screen first, so the black fill covers everything.
	 */
	private void clearScreen(Graphics g) {
		g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);

	}

	/**
	 * Pauses the race and shows the pause menu. Clearing inGame sends later keys to the menu
	 * logic.
	 */
	public final void openMenu() {
		if (soundON) {
			stopMusic();
		}
		this.frameInt = 116;
		this.inGame = false;
		this.pause = true;
		repaint();
	}

	/**
	 * Called with the race's time and score text. A won stage below level 2 leads to the
	 * next-stage screen and keeps the loop. A win on level 2 shows game over and keeps the loop. A
	 * loss stops and releases the loop.
	 */
	public final void setResult(final String timeText, final String scoreText) {

		System.out.println("-------------------gameover ---FUN----------------------");
		if (player != null) {
			stopMusic();
		}
		this.raceTime = timeText;
		this.score = scoreText;
		try {
			// For example, "323" gives 323. Text that does not parse leaves the previous
			// lastScore.
			lastScore = Integer.parseInt(score);
		} catch (Exception ex) {
		}

		if (stageWon) {
			if (level != 2) {
				this.frameInt = 204;
				this.loadProgress = 0;
				this.gameLoop.session.eventCycle = 0;
				this.gameLoop.session.signCounter = 0;
				this.inGame = false;

			} else {

				this.frameInt = 14;
				this.loadProgress = 0;
				this.gameLoop.session.eventCycle = 0;
				this.inGame = false;
				this.pause = false;
				this.gameLoop.session.lapIndex = 0;
				this.gameLoop.session.signCounter = 0;

			}

		} else {
			// The loop is marked stopped before releaseGame quits it and resets level to 0.
			this.gameLoop.stopped = true;
			this.frameInt = 14;
			this.loadProgress = 0;
			this.inGame = false;
			releaseGame();

		}

		repaint();
	}

	/**
	 * Performs the same steps as resetGame: clears pause and inGame, quits and drops the loop, and
	 * resets level to 0. Failures are swallowed.
	 */
	private void releaseGame() {
		try {
			pause = false;
			inGame = false;
			if (gameLoop != null) {
				gameLoop.quit();
			}
			gameLoop = null;
			level = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Overrides Canvas sizing with the midlet's screen size. paint and the constructor read sizes
	 * through these methods.
	 */
	public final int getWidth() {
		return midlet.screenWidth;
	}

	public final int getHeight() {
		return midlet.screenHeight;
	}

	public final int getScreenWidth() {
		return midlet.screenWidth;

	}

	public final int getScreenHeight() {
		return midlet.screenHeight;
	}

	/**
	 * getScreenHeight returns midlet.screenHeight, so this is (h - h) / 2, which is always 0.
	 */
	private int getCenterOffsetY() {
		return (getScreenHeight() - midlet.screenHeight) / 2;
	}

	// scrolls the given lines upwards by one line every 20 ticks
	private void scrollMessages(Graphics g, String[] messageSet, int top, int spacing) {
		System.out.println("m==" + scrollTick);
		// On every 20th tick, the rows shift up one slot and the next line is appended. After the
		// last line, three blanks follow before msgPtr returns to 0. For example, with 10 lines,
		// msgPtr values 10 to 12 append "".
		if ((scrollTick) % 20 == 0) {
			for (int i2 = 0; i2 < msg.length - 1; i2++) {
				msg[i2] = msg[i2 + 1];
			}

			if (msgPtr < messageSet.length) {
				msg[msg.length - 1] = messageSet[msgPtr];
			} else {
				msg[msg.length - 1] = "";
			}
			msgPtr++;
			if (msgPtr == messageSet.length + 3) {
				msgPtr = 0;
			}
		}

		for (int i2 = 0; i2 < msg.length; i2++) {
			// The rows move up one pixel per tick between shifts. For example, at tick 5 the first
			// row is drawn at y 100 instead of 105.
			GMIDlet.font.drawString(g, msg[i2], sW / 2, 105 - (scrollTick % 20) + i2 * 20, Graphics.HCENTER | Graphics.VCENTER);

		}
	}

	/**
	 * Sets every canvas image to null and asks for garbage collection. paint lazily reloads each
	 * image except loadingImage and introImage, which only the constructor creates.
	 */
	private void releaseImages() {

		if (this.loadingImage != null) {
			loadingImage = null;
		}
		if (introImage != null) {
			introImage = null;
		}
		if (this.menuImage != null) {
			menuImage = null;
		}
		if (this.arrowLeftImage != null) {
			arrowLeftImage = null;
		}
		if (this.arrowRightImage != null) {
			arrowRightImage = null;
		}
		if (this.buttonImage != null) {
			buttonImage = null;
		}
		if (this.buttonSelectedImage != null) {
			buttonSelectedImage = null;
		}
		if (this.easyBg1 != null) {
			easyBg1 = null;
		}
		if (this.mediumBg1 != null) {
			mediumBg1 = null;
		}
		if (this.hardBg1 != null) {
			hardBg1 = null;
		}
		if (this.easyBg2 != null) {
			easyBg2 = null;
		}
		if (this.mediumBg2 != null) {
			mediumBg2 = null;
		}
		if (this.hardBg2 != null) {
			hardBg2 = null;
		}
		if (this.easyTree1 != null) {
			easyTree1 = null;
		}
		if (this.mediumTree1 != null) {
			mediumTree1 = null;
		}
		if (this.hardTree1 != null) {
			hardTree1 = null;
		}
		if (this.easyTree2 != null) {
			easyTree2 = null;
		}
		if (this.mediumTree2 != null) {
			mediumTree2 = null;
		}
		if (this.hardTree2 != null) {
			hardTree2 = null;
		}
		if (this.nextStageImage != null) {
			nextStageImage = null;
		}
		if (this.previewImage != null) {
			previewImage = null;
		}
		System.gc();
	}
}
