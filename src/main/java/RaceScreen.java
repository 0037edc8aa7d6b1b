/*
 * Runs one race on a pseudo-3D road and draws every frame into an off-screen image, which onPaint
 * then copies to the screen. onTick is the core: it throttles updates, moves through the race
 * states (warm-up, start lights, driving, coasting, wait, finished), updates speed, steering and
 * lateral position, and then renders the sky, ground, scrolling backgrounds, road, roadside
 * objects, obstacle cars, player car and HUD. The calls must come in order. loadImages, reached
 * through prepareAssets, must create the images and the off-screen buffer, setupRace must build
 * the depth lookup tables, and start must reset the race before ticks arrive. drawSeconds and
 * drawClock share startTime, lapIndex and the checkpoint fields, and they report the result
 * through submitScore. releaseImages drops the images and resets the checkpoint state for the next
 * race.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current level index, read from canvas and GMIDlet.mainCanvas, picks the ground colours,
 * image sets and vertical sprite offsets all through the class. Most per-frame state is kept in
 * fields, so the methods depend on each other through these fields.
 */
public final class RaceScreen extends BaseScreen {
	// 树
	private Image[] treeImages;
	/**
	 * Holds 5 frames on level 0 and 3 on levels 1 and 2. smokeFrame and smokeIndex wrap by
	 * comparing against this length, so an index left over from a longer array resets to 0 before
	 * it is used.
	 */
	private Image[] smokeImages;
	private int smokeFrame = 0;
	private int smokeIndex = 0;
	/**
	 * Created on first use in drawSeconds. An image that fails to load stays null.
	 */
	private Image[] checkpointImages;
	/**
	 * Counts frames in which speedLevel is 6. Values 1-4 show startImage1, 5-9 startImage2 and
	 * 10-14 startImage1 again in place of the player car.
	 */
	public int signCounter = 0;
	/**
	 * Counts the laps (0 to 3) whose displayed second has been copied into phaseSec0, phaseSec1
	 * and phaseSec2. drawRoad declares the stage won once it reaches 3 while lapIndex is 3.
	 */
	public int checkpointIndex = 0;
	/**
	 * Bounces between 0 and 450 in steps of skyStep. Larger values darken every channel of the sky
	 * gradient.
	 */
	private int skyOffset = 0;
	private int skyStep = 1;
	/**
	 * Raised on every second paint and wrapped after 2800. The sky moves only on even counts whose
	 * remainder modulo 1800 is above 900.
	 */
	private int frameCount = 0;
	/**
	 * Sum of the three phase seconds for each level, written by submitScore. The three sums are
	 * added together for the reported total.
	 */
	private int phaseTime0 = 0;
	private int phaseTime1 = 0;
	private int phaseTime2 = 0;
	boolean paused;
	/**
	 * Paint counter that wraps after 2000. Its parity gates frameCount.
	 */
	private int tick = 0;

	/**
	 * Set to 1 when the displayed countdown passes a given value in the current checkpoint stage.
	 * submitScore is called at the end of that stage only if this flag is set.
	 */
	int checkpointArmed = 0;
	/**
	 * Checkpoint stage, 0 to 3. It selects how drawSeconds maps the clock second to the displayed
	 * value. Stage 3 submits the score on every call.
	 */
	int checkpointStage = 0;

	private int totalTime = 0;

	// 屏幕尺寸
	private int screenWidth = 240;
	/**
	 * These fixed 240 by 300 sizes lay out the sky, ground and HUD. They are separate from
	 * canvasWidth and canvasHeight, which come from the canvas.
	 */
	private int screenHeight = 300;

	private Image[] digitImages; // 用于绘制时间和速度的数字图片
	private Image colonImage; // 冒号
	private Image panelImage; // 底部信息面板
	private Image hudImage; // 顶部HUD
	private Image[] treeImagesAlt;

	private Image[] speedIndicatorImages;
	private Image needleImage;
	/**
	 * Recomputed on each drawStartLights call. They hold no state between frames.
	 */
	private int lightX;
	private int lightY;
	private int lightStep;

	private Image barLeft;
	private Image barRight;
	private Image barMid;
	private Image startImage1;
	private Image startImage2;
	private Image[] startLights;
	/**
	 * Copied into trackType when the race leaves state 1. It then chooses the score divisor and
	 * the obstacle step used on curves.
	 */
	private int difficulty = 0;
	/**
	 * Reset to the current time on every frame while the start lights show. Both clocks therefore
	 * count from the moment speedLevel reaches 6.
	 */
	private long startTime = 0;
	/**
	 * The last "mm:ss" string built by drawClock. It stops changing once raceOver is set, and
	 * submitScore sends its last five characters.
	 */
	private String timeText = "00:00";
	/**
	 * Milliseconds since startTime, stored in the slot for the current level. drawClock adds the
	 * three slots to get totalTime.
	 */
	private int segTime0;
	private int segTime1;
	private int segTime2;
	/**
	 * Displayed countdown value copied at the first frame of laps 1, 2 and 3. submitScore adds
	 * them into the current level's phaseTime.
	 */
	private int phaseSec0 = 0;
	private int phaseSec1 = 0;
	private int phaseSec2 = 0;
	/**
	 * When set, key presses are ignored, the speed readout is hidden and timeText stops updating.
	 */
	private boolean raceOver = false;

	private int stepDelay; // 到达检查点时增加的倒计时

	/**
	 * Farthest depth in the lookup tables. Depth samples span trackLength - roadOffset = 14000
	 * units.
	 */
	private int trackLength; // 道路可视范围的最远距离
	private int curveDivA; // 距离分级除数
	private int curveDivB; // 距离分级除数
	private int visibleSegments; // 每帧绘制的道路段数
	private int laneCount; // 每段的细分数
	private int spawnDivisor; // 检查点与横幅间隔的除数

	private int roadHalfWidth; // 路面半宽
	private int maxOffset; // 障碍车横向偏移上限

	/**
	 * Equals 500 << 8 = 128000. A row's screen y is 128000 / z + 250, so z = 1000 gives 378 and z
	 * = 15000 gives 258.
	 */
	private int projectionScale; // 路面投影系数

	private int resetDelay; // 检查点提示持续时间
	private int eventTime;

	private int stateDelayA; // 状态切换延迟
	private int stateDelayB; // 状态切换延迟
	private int stateStart;

	// 起跑灯依次亮起的时间点
	private int speedThresholdA;
	private int speedThresholdB;
	private int speedThresholdC;
	private int speedThresholdD;
	private int speedThresholdE;
	private int speedThresholdF;

	/**
	 * Fixed-point shift used for all x projections: world x is shifted left 8 bits before it is
	 * divided by depth.
	 */
	private static int shiftBits = 8;

	/**
	 * Added to every sampled distance, so the depth z is at least 1000 and divisions by z never
	 * see zero.
	 */
	private int roadOffset;

	private int curveDivC; // 距离分级除数
	private int depthScale; // 弯道深度缩放
	private int minInputInterval; // 两次更新的最小时间间隔
	private int lastInputTime;
	private int menuOffset;
	private int lapCount;
	/**
	 * Vertical anchors for the two background layers: horizonY and skyBottom on level 0,
	 * groundBottom on levels 1 and 2.
	 */
	private int horizonY;
	/**
	 * Distance travelled inside the current trackData segment, scaled by 4. drawRoad subtracts the
	 * segment length << 2 when it moves to the next pair.
	 */
	private int distanceAcc;
	private int score;
	private int animStep;
	/**
	 * onPaint copies the off-screen image only while this is true. It is cleared when the race is
	 * over, and onTick sets it again at the end of each full tick.
	 */
	private boolean needsRedraw;
	private boolean keyUpLeftHeld;
	private boolean keyUpHeld;
	private boolean keyUpRightHeld;
	private boolean keyLeftHeld;
	private boolean keyRightHeld;
	private boolean keyDownLeftHeld;
	private boolean keyDownRightHeld;
	private boolean keyDownHeld;
	private boolean rendering;
	private boolean eventPending;
	/**
	 * Incremented each time the track wraps to distance 0 during driving. Reaching 3 switches to
	 * the coasting state 5.
	 */
	public int lapIndex;
	/**
	 * Number of lit start lights (0 to 5) during state 2. It becomes 6 half a second into state 3.
	 * While it is below 6, drawRoad draws the lights and keeps resetting startTime.
	 */
	public int speedLevel;
	/**
	 * Copy of difficulty, 0 to 2. It picks the score divisor and the obstacle advance used on
	 * sharp curves.
	 */
	private int trackType;
	private int canvasWidth;
	private int canvasHeight;
	private int groundBottom;
	private int skyBottom;
	private int centerX;
	/**
	 * Player sprite index: steer / 2 + 3, in the range 0 to 6. Truncation gives steer -1 frame 3
	 * and steer -6 frame 0.
	 */
	private int carFrame;
	/**
	 * 1 set by start, 0 initialising, 2 start lights, 3 driving, 4 driving without throttle input,
	 * 5 coasting after lap 3, 6 stopped and waiting, 7 timed wait, 8 finished.
	 */
	private int raceState;
	/**
	 * Always the negative of lateralPos, so the road and obstacles shift opposite to the car.
	 */
	private int roadOffsetX;
	/**
	 * Car's lateral position, clamped to plus or minus canvasWidth << 3, which is 1920 at a width
	 * of 240.
	 */
	private int lateralPos;
	/**
	 * Steering amount from -6 to 6. It moves one step per tick toward the held direction and back
	 * to 0 when no steering key is held.
	 */
	private int steer;
	/**
	 * Even index into trackData that points at the current (distance, curve) pair.
	 */
	private int dataIndex;
	/**
	 * Total distance driven. progress >> 2 gives road samples, and dividing that by laneCount
	 * gives the row number.
	 */
	private int progress;
	private int speed;
	/**
	 * Current bend, linearly interpolated between two trackData curves. It drives road bending,
	 * drift, background scrolling and the obstacle step.
	 */
	private int curve;
	/**
	 * Accumulates curve * speed / 25. The far layer scrolls by bgScroll / 50 and the near layer by
	 * bgScroll / 30, each masked to 0-255.
	 */
	private int bgScroll;
	/**
	 * Last row whose ring-buffer slot was filled, so each new row is filled only once.
	 */
	private int lastRow;
	/**
	 * Starts at stepDelay + 130, falls by one per driving tick and gains stepDelay at each
	 * checkpoint.
	 */
	private int countdown;
	private int accelTicks;
	private int decelTicks;
	private int animTicks;
	private int startRef;
	/**
	 * Position in eventTable, moving in steps of 3, one triple per consumed roadside object.
	 */
	private int eventIndex;
	private int bottomY;
	private int roadBaseY;
	/**
	 * The first three accepted ticks after start only advance this phase, and the third records
	 * startRef, which all elapsed times are measured from.
	 */
	private int inputPhase;
	private Random random;
	/**
	 * Ring buffer of 32 rows with 4 ints each: object type, lateral offset, curve flag (0 or 666)
	 * and the curve. Slot = (row & 31) << 2, so only indices 0-127 are reached by row slots.
	 */
	private int[] roadEvents;
	/**
	 * Pairs of (distance, curve), interpolated by drawRoad as distanceAcc advances.
	 */
	private int[] trackData;
	/**
	 * Triples of (row, object type, lateral offset), read in order and repeated every 500 rows
	 * through eventCycle.
	 */
	private int[] eventTable;
	/**
	 * Steering gain indexed by speed 0 to 35. It rises to 46 around speed 20 and drops back to 24
	 * at speed 35.
	 */
	private int[] steerTable;
	private int[] roadLookupA;
	private int[] roadLookupB;
	private int[] noiseTable;
	/**
	 * Per-obstacle distance along the track in road samples. It is compared with progress >> 2 to
	 * find the distance ahead.
	 */
	private int[] obstacleX;
	private int[] obstacleVx;
	private int[] obstacleOffset;
	private int[] obstacleType;
	/**
	 * Offset added to carFrame when drawing the player. At 0 the player uses carImages 0 to 6.
	 */
	private int baseTileIndex;
	/**
	 * Base carImages indices for the three obstacle kinds. A lod of 0 to 4 is added to pick the
	 * sized sprite.
	 */
	private int obstacleTypeA;
	private int obstacleTypeB;
	private int obstacleTypeC;
	private int bgBaseIndex;
	private int bgImageIndex;
	/**
	 * Static, so the car and background images are shared by every instance until releaseImages
	 * clears them.
	 */
	private static Image[] carImages;
	private static Image[] backgroundImages;
	/**
	 * Frame buffer the size of the canvas. Every layer is drawn here first and onPaint copies it
	 * out.
	 */
	private Image offscreen;
	private Display gameView;
	/**
	 * The start banner is drawn while this is true. It is cleared for good the first time the
	 * banner row is reached with its right edge at 270 or beyond.
	 */
	boolean showBanner;
	/**
	 * Outputs of splitColor. makeRoad reads them as the base road colour.
	 */
	private int red;
	private int green;
	private int blue;
	private Random randomSource;
	private Image[] roadImages;
	private int roadFrame;
	/**
	 * Number of full passes through eventTable. Row thresholds are raised by eventCycle * 500 so
	 * the objects repeat.
	 */
	int eventCycle;
	private int stripeToggle;
	/**
	 * Climbs 0 to 5 in one branch of the player drawing, then 5 to 10 in the other once speedLevel
	 * is 6, and then resets to 0.
	 */
	public int flashCounter;

	/**
	 * Builds the track, roadside and steering tables and sets the tuning constants. The arrays are
	 * null in a new instance, so the null checks always allocate them here.
	 */
	public RaceScreen() {
		// 赛道弯道表：距离与弯度成对
		int[] track = new int[102];
		// The 51 pairs run from distance 0 to 10000 in steps of 200, with curves 0 unless set.
		// drawRoad wraps dataIndex at trackData.length - 24 = 78, so a lap covers distances 0 to
		// 7800.
		track[2] = 200;
		track[4] = 400;
		track[6] = 600;
		track[8] = 800;
		track[10] = 1000;
		track[12] = 1200;
		track[13] = 60;
		track[14] = 1400;
		track[15] = -60;
		track[16] = 1600;
		track[18] = 1800;
		track[20] = 2000;
		track[21] = 70;
		track[22] = 2200;
		track[23] = 70;
		track[24] = 2400;
		track[26] = 2600;
		track[28] = 2800;
		track[30] = 3000;
		track[31] = 90;
		track[32] = 3200;
		track[33] = 90;
		track[34] = 3400;
		track[35] = 40;
		track[36] = 3600;
		track[38] = 3800;
		track[40] = 4000;
		track[41] = 110;
		track[42] = 4200;
		track[43] = 110;
		track[44] = 4400;
		track[46] = 4600;
		track[48] = 4800;
		track[49] = 70;
		track[50] = 5000;
		track[51] = 70;
		track[52] = 5200;
		track[54] = 5400;
		track[56] = 5600;
		track[57] = -40;
		track[58] = 5800;
		track[59] = -40;
		track[60] = 6000;
		track[62] = 6200;
		track[64] = 6400;
		track[66] = 6600;
		track[68] = 6800;
		track[70] = 7000;
		track[72] = 7200;
		track[73] = -60;
		track[74] = 7400;
		track[75] = 60;
		track[76] = 7600;
		track[78] = 7800;
		track[80] = 8000;
		track[82] = 8200;
		track[84] = 8400;
		track[86] = 8600;
		track[88] = 8800;
		track[90] = 9000;
		track[91] = 90;
		track[92] = 9200;
		track[93] = 80;
		track[94] = 9400;
		track[95] = 70;
		track[96] = 9600;
		track[97] = 60;
		track[98] = 9800;
		track[100] = 10000;
		trackData = track;
		// 路边物体表：行号、类型、横向偏移
		eventTable = new int[]{1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 6, -1500, 4, 1, 1500, 4, 2, 2000, 4, 6, -1500, 5, 2,
				-2000, 10, 2, 2000, 9, 6, -1500, 11, 2, -2000, 14, 1, 1500, 15, 2, 2000, 15, 2, -2000, 16, 3, -1500, 25,
				1, 1500, 26, 2, 2000, 26, 4, -1500, 28, 2, -2000, 35, 2, 2000, 36, 3, -1500, 38, 2, -2000, 45, 2, 2000,
				46, 1, 1500, 50, 2, -2000, 51, 2, 2000, 54, 2, -2000, 54, 2, 2000, 60, 3, -1500, 63, 4, -1500, 64, 2,
				2000, 67, 3, -1500, 70, 2, -2000, 75, 2, 2000, 77, 2, -2000, 80, 2, -2000, 80, 2, 2000, 84, 2, -2000,
				88, 2, 2000, 88, 2, -2000, 95, 2, -2000, 95, 2, 2000, 99, 2, -2000, 100, 2, 2000, 110, 2, 2000, 110, 3,
				-1500, 115, 3, -1500, 120, 3, -1500, 125, 3, -1500, 130, 3, -1500, 135, 4, -1500, 135, 2, 2000, 136, 2,
				-2000, 140, 2, -2000, 140, 2, 2000, 150, 2, 2000, 152, 2, 2000, 155, 3, -1500, 157, 3, -1500, 160, 4,
				1500, 162, 4, -1500, 165, 2, 2000, 167, 2, -2000, 170, 3, -1500, 175, 1, 1500, 178, 2, 2000, 185, 2,
				-2000, 190, 2, 2000, 193, 4, -1500, 193, 1, 1500, 196, 6, -1500, 197, 2, 2000, 200, 2, 2000, 200, 2,
				-2000, 206, 6, -1500, 210, 2, -2000, 210, 2, 2000, 215, 2, -2000, 215, 2, 2000, 220, 2, -2000, 220, 2,
				2000, 225, 3, -1500, 225, 1, 1500, 230, 2, -2000, 230, 2, 2000, 236, 3, -1500, 240, 2, -2000, 240, 2,
				2000, 245, 2, -2000, 250, 2, 2000, 250, 2, -2000, 255, 2, 2000, 255, 2, 2000, 260, 2, -2000, 270, 2,
				-2000, 270, 2, 2000, 275, 2, -2000, 275, 2, 2000, 280, 2, -2000, 285, 2, -2000, 285, 2, 2000, 290, 2,
				-2000, 290, 2, 2000, 295, 2, 2000, 295, 2, -2000, 300, 2, -2000, 300, 2, 2000, 305, 2, -2000, 305, 2,
				2000, 310, 2, -2000, 310, 2, 2000, 315, 2, -2000, 315, 2, 2000, 320, 3, -1500, 320, 1, 1500, 325, 2,
				-2000, 325, 2, 2000, 330, 4, -1500, 330, 1, 1500, 335, 2, -2000, 335, 2, 2000, 340, 3, -1500, 340, 1,
				1500, 345, 2, -2000, 345, 2, 2000, 350, 3, -1500, 350, 1, 1500, 355, 2, -2000, 355, 2, 2000, 360, 4,
				-1500, 360, 1, 1500, 365, 2, -2000, 365, 2, 2000, 380, 3, -1500, 380, 1, 1500, 385, 2, -2000, 385, 2,
				2000, 390, 3, -1500, 390, 1, 1500, 395, 2, -2000, 395, 2, 2000, 400, 4, -1500, 400, 1, 1500, 405, 2,
				-2000, 405, 2, 2000, 410, 3, -1500, 410, 1, 1500, 415, 6, -1500, 415, 2, 2000, 420, 6, -1500, 420, 1,
				1500, 425, 6, -1500, 425, 2, 2000, 430, 4, -1500, 430, 1, 1500, 435, 4, -1500, 435, 2, 2000, 440, 3,
				-1500, 440, 1, 1500, 445, 4, -1500, 445, 2, 2000, 450, 3, -1500, 450, 1, 1500, 455, 4, -1500, 455, 2,
				2000, 460, 4, -1500, 460, 1, 1500, 465, 4, -1500, 465, 2, 2000, 470, 3, -1500, 470, 1, 1500, 475, 2,
				-2000, 475, 2, 2000, 480, 2, -2000, 480, 2, 2000, 485, 2, 2000, 485, 2, -2000, 490, 2, -2000, 490, 2,
				2000, 495, 2, -2000, 495, 2, 2000, 500, 2, -2000, 500, 2, 2000};
		// 不同速度下的转向幅度
		int[] steering = new int[36];
		// Index 0 stays 0, so at speed 0 steering has no effect on lateral position.
		steering[1] = 4;
		steering[2] = 8;
		steering[3] = 12;
		steering[4] = 16;
		steering[5] = 20;
		steering[6] = 24;
		steering[7] = 28;
		steering[8] = 32;
		steering[9] = 32;
		steering[10] = 34;
		steering[11] = 36;
		steering[12] = 38;
		steering[13] = 38;
		steering[14] = 40;
		steering[15] = 40;
		steering[16] = 42;
		steering[17] = 42;
		steering[18] = 44;
		steering[19] = 44;
		steering[20] = 46;
		steering[21] = 46;
		steering[22] = 44;
		steering[23] = 44;
		steering[24] = 42;
		steering[25] = 40;
		steering[26] = 40;
		steering[27] = 40;
		steering[28] = 38;
		steering[29] = 36;
		steering[30] = 34;
		steering[31] = 32;
		steering[32] = 30;
		steering[33] = 28;
		steering[34] = 26;
		steering[35] = 24;
		steerTable = steering;
		// The banner is shown from the start of a new race until drawRoad clears it.
		showBanner = true;
		randomSource = new Random();
		roadImages = null;
		roadFrame = 0;
		eventCycle = 0;
		stripeToggle = 0;
		flashCounter = 0;
		if (smokeImages == null) {
			smokeImages = new Image[5];
		}
		stepDelay = 230;
		roadOffset = 1000;
		trackLength = 15000;
		curveDivA = 600;
		curveDivB = 2000;
		curveDivC = 2000;
		visibleSegments = 20;
		laneCount = 10;
		spawnDivisor = 5;
		roadHalfWidth = 1300;
		maxOffset = 900;
		// shiftBits is 8 here, so this is 500 * 256 = 128000. It is the numerator of every screen
		// y projection.
		projectionScale = 500 << shiftBits;
		depthScale = 10000;
		minInputInterval = 40;
		resetDelay = 2000;
		stateDelayA = 2000;
		stateDelayB = 5000;
		speedThresholdA = 500;
		speedThresholdB = 1000;
		speedThresholdC = 1500;
		speedThresholdD = 2000;
		speedThresholdE = 2500;
		speedThresholdF = 3500;
		// 200 ints, though the row ring buffer addresses only the first 128.
		if (roadEvents == null) {
			roadEvents = new int[200];
		}
		if (obstacleX == null) {
			obstacleX = new int[8];
		}
		if (obstacleVx == null) {
			obstacleVx = new int[8];
		}
		if (obstacleOffset == null) {
			obstacleOffset = new int[8];
		}
		if (obstacleType == null) {
			obstacleType = new int[8];
		}
		// Obstacle kinds use carImages bases 7, 72 and 77, and the background layers use indices 0
		// (far) and 1 (near).
		baseTileIndex = 0;
		obstacleTypeA = 7;
		obstacleTypeB = 72;
		obstacleTypeC = 77;
		bgBaseIndex = 0;
		bgImageIndex = 1;
	}

	/**
	 * Holds DOWN while the images load. start clears every key flag again. loadImages reads
	 * canvas.level, so the level must be chosen before this call.
	 */
	public final void prepareAssets() {
		keyDownHeld = true;
		loadImages();
	}

	/**
	 * Reads the canvas size, fixes the vertical layout and builds the two depth lookup tables that
	 * drawRoad and the obstacle code index. It must run before the first rendering tick.
	 */
	public final void setupRace(Display display) {
		super.loadRecords();
		gameView = display;
		menuOffset = 75;
		lapCount = 7;
		canvasWidth = GMIDlet.mainCanvas.getScreenWidth();
		canvasHeight = GMIDlet.mainCanvas.getScreenHeight();
		centerX = GMIDlet.mainCanvas.getScreenWidth() / 2;
		roadBaseY = 250;
		horizonY = 204;
		skyBottom = 228;
		groundBottom = 256;
		bottomY = GMIDlet.mainCanvas.getScreenHeight() - 5;
		visibleSegments = 20;
		laneCount = 10;
		random = new Random();
		noiseTable = new int[128];
		for (int i = 0; i < 64; i++) {
			noiseTable[i] = (random.nextInt() & 0x3F) + 20;
			noiseTable[i + 64] = noiseTable[i];
		}
		// span = 14000 and count = 10 * 20 = 200 samples.
		int span = trackLength - roadOffset;
		int count = laneCount * visibleSegments;
		roadLookupA = new int[count << 2];
		int pos = 0;
		// roadLookupA holds 4 ints per sample, ordered far to near: depth, curve factor, stripe
		// level and tree lod.
		for (int i = 0; i < count; ++i) {
			// i = 0 gives dist 199 * 14000 / 200 = 13930 (z 14930), and i = 199 gives dist 0 (z
			// 1000).
			int dist = (count - 1 - i) * span / count;
			int z = dist + roadOffset;
			int lodA = dist / curveDivA;
			int lodB = dist / curveDivB;
			if (lodA < 0) {
				lodA = 0;
			}
			if (lodA > 12) {
				lodA = 12;
			}
			if (lodB < 0) {
				lodB = 0;
			}
			if (lodB > 4) {
				lodB = 4;
			}
			// At i = 0, lodA is 23, clamped to 12, so the stripe is 0. lodB is 6, clamped to 4, so
			// treeLod is 0. At i = 199 the stripe is 12 and treeLod is 4.
			roadLookupA[pos++] = z;
			// The curve factor grows with the square of distance, so far rows bend more. For
			// 13930: 194044900 / 10000 = 19404, which is later multiplied by curve and shifted
			// right 8.
			roadLookupA[pos++] = dist * dist / depthScale;
			roadLookupA[pos++] = 12 - lodA;
			roadLookupA[pos++] = 4 - lodB;
		}
		roadLookupB = new int[count * 3];
		int pos2 = 0;
		// roadLookupB holds 3 ints per sample, ordered near to far, so an obstacle's distance
		// ahead times 3 indexes it directly.
		for (int j = 0; j < count; ++j) {
			int dist = j * span / count;
			int z = dist + roadOffset;
			int lod;
			if ((lod = dist / curveDivC) < 0) {
				lod = 0;
			}
			if (lod > 4) {
				lod = 4;
			}
			// lod is 4 at the near end and falls to 0 from dist 8000 onward (8000 / 2000 = 4). It
			// is added to an obstacle's base image index.
			roadLookupB[pos2++] = z;
			roadLookupB[pos2++] = dist * dist / depthScale;
			roadLookupB[pos2++] = 4 - lod;
		}
	}

	public final void onKeyPressed(int keyCode, int gameAction) {
		if (raceOver) {
			return;
		}
		// The first matching key wins. Number keys and game actions set the same flags, and keys
		// 1, 3, 7 and 9 combine throttle or brake with steering.
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			keyUpHeld = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			keyDownHeld = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			keyLeftHeld = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			keyRightHeld = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			keyUpLeftHeld = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM3) {
			keyUpRightHeld = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM7) {
			keyDownLeftHeld = true;
			return;
		}
		if (keyCode == Canvas.KEY_NUM9) {
			keyDownRightHeld = true;
			return;
		}
	}

	public final void onKeyReleased(int keyCode, int gameAction) {
		// Release is not gated by raceOver, so flags held when the race ends can still clear.
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			keyUpHeld = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			keyDownHeld = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			keyLeftHeld = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			keyRightHeld = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			keyUpLeftHeld = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM3) {
			keyUpRightHeld = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM7) {
			keyDownLeftHeld = false;
			return;
		}
		if (keyCode == Canvas.KEY_NUM9) {
			keyDownRightHeld = false;
			return;
		}
	}

	public final void start() {
		// Resets all race progress, input and obstacle state. raceState 1 makes the next full tick
		// place the obstacles and start the light sequence.
		inputPhase = 0;
		progress = 0;
		distanceAcc = 0;
		dataIndex = 0;
		speed = 0;
		trackType = 0;
		keyUpLeftHeld = false;
		keyUpHeld = false;
		keyUpRightHeld = false;
		keyLeftHeld = false;
		keyRightHeld = false;
		keyDownLeftHeld = false;
		keyDownHeld = false;
		keyDownRightHeld = false;
		animStep = 0;
		lastRow = 0;
		animTicks = 0;
		eventIndex = 0;
		eventCycle = 0;
		decelTicks = 0;
		score = 0;
		carFrame = 3;
		steer = 0;

		// Starting lateral offsets. They are clamped to plus or minus maxOffset (900) once the car
		// moves.
		obstacleOffset[0] = -700;
		obstacleOffset[1] = 500;
		obstacleOffset[2] = 300;
		obstacleOffset[3] = -200;
		obstacleOffset[4] = -900;
		obstacleOffset[5] = -700;
		obstacleOffset[6] = 500;
		obstacleOffset[7] = 300;

		// Lateral speeds in offset units per tick. The sign flips when an obstacle hits plus or
		// minus maxOffset.
		obstacleVx[0] = -20;
		obstacleVx[1] = -24;
		obstacleVx[2] = 25;
		obstacleVx[3] = -23;
		obstacleVx[4] = -26;
		obstacleVx[5] = 24;
		obstacleVx[6] = -20;
		obstacleVx[7] = 25;

		obstacleType[0] = obstacleTypeA;
		obstacleType[1] = obstacleTypeC;
		obstacleType[2] = obstacleTypeB;
		obstacleType[3] = obstacleTypeB;
		obstacleType[4] = obstacleTypeC;
		obstacleType[5] = obstacleTypeB;
		obstacleType[6] = obstacleTypeA;
		obstacleType[7] = obstacleTypeB;

		// State 1 is consumed by onTick after the three warm-up phases.
		raceState = 1;
		lastInputTime = 0;
		stateStart = 0;
		eventTime = 0;
		eventPending = false;
		lapIndex = 0;
		lateralPos = 0;
		roadOffsetX = 0;
		accelTicks = 0;
		// Seeds ring slot 14 (index 56 = 14 << 2) with type 5 and offset 500 before any row is
		// filled.
		roadEvents[56] = 5;
		roadEvents[57] = 500;
		rendering = true;
		// The base class start runs after all fields are reset.
		super.start();
	}

	public final void stop() {
		super.stop();
	}

	public final void resume() {
		super.resume();
	}

	public final void setDifficulty(int value) {
		difficulty = value;
	}

	public final void onTick(int frameTime, int time) {
		if (raceOver) {
			// The frame is still updated below, but onPaint is blocked until the end of this tick
			// sets needsRedraw again.
			needsRedraw = false;
		}
		// Ticks closer than 40 ms to the last accepted one are dropped, so speed and distance
		// change at most once per 40 ms.
		if (time - lastInputTime < minInputInterval) {
			return;
		}
		lastInputTime = time;
		// The first three accepted ticks only advance inputPhase. startRef is taken on the third,
		// so elapsed times start from that tick.
		if (inputPhase == 0) {
			inputPhase = 1;
			return;
		} else if (inputPhase == 1) {
			inputPhase = 2;
			return;
		} else if (inputPhase == 2) {
			startRef = time;
			inputPhase = 3;
			return;
		}
		// All state timers below compare elapsed against stateStart, which is itself an elapsed
		// value.
		int elapsed = time - startRef;
		// One-time initialisation: obstacles are placed 0 to 2800 samples ahead, countdown starts
		// at 235 + 130 = 365, and the canvas is flagged as in game.
		if (raceState == 1) {
			trackType = difficulty;
			raceState = 0;
			obstacleX[0] = 2800;
			obstacleX[1] = 2300;
			obstacleX[2] = 2250;
			obstacleX[3] = 1760;
			obstacleX[4] = 1650;
			obstacleX[5] = 850;
			obstacleX[6] = 750;
			obstacleX[7] = 0;
			stepDelay = 235;
			countdown = stepDelay + 130;
			GMIDlet.mainCanvas.inGame = true;
		}
		// State 0 falls straight into state 2 in the same tick, with the light timer starting now.
		if (raceState == 0) {
			speedLevel = 0;
			raceState = 2;
			stateStart = elapsed;
		}
		// 起跑倒计时阶段
		if (raceState == 2) {
			// Thresholds are checked from highest down. For example, 1200 ms after stateStart is
			// past 1000 but not 1500, so two lights are lit. After 3500 ms, driving starts and
			// speedLevel drops to 0 until state 3 sets it to 6.
			if (elapsed - stateStart > speedThresholdF) {
				speedLevel = 0;
				raceState = 3;
				stateStart = elapsed;
			} else if (elapsed - stateStart > speedThresholdE) {
				speedLevel = 5;
			} else if (elapsed - stateStart > speedThresholdD) {
				speedLevel = 4;
			} else if (elapsed - stateStart > speedThresholdC) {
				speedLevel = 3;
			} else if (elapsed - stateStart > speedThresholdB) {
				speedLevel = 2;
			} else if (elapsed - stateStart > speedThresholdA) {
				speedLevel = 1;
			}
		} else if (raceState == 3 || raceState == 4 || raceState == 5) {
			// Score grows by speed / 5 on track type 0 and speed / 4 otherwise. At speed 35 that
			// is 7 or 8 per tick.
			if (trackType == 0) {
				score += speed / 5;
			} else {
				score += speed / 4;
			}
			// Only state 3 reads throttle and brake. States 4 and 5 lose one speed unit per tick
			// and switch to state 6 once stopped.
			if (raceState == 3) {
				if (elapsed - stateStart > speedThresholdA) {
					speedLevel = 6;
				}
				if (countdown-- < 0) {
					countdown = 0;
				}
				// Trims speed that went above 35, which keeps the steerTable index in range.
				if (speed > 35) {
					--speed;
				}
				boolean accelerate = keyUpLeftHeld | keyUpHeld | keyUpRightHeld;
				boolean decelerate = keyDownLeftHeld | keyDownHeld | keyDownRightHeld;
				// Below speed 10, throttle adds 1 per tick. From 10 to 34 it adds 1 only every
				// fourth tick, when the post-incremented accelTicks was already 3. Brake removes 1
				// per tick.
				if (accelerate) {
					if (speed < 10) {
						++speed;
					} else if (speed < 35 && accelTicks++ > 2) {
						accelTicks = 0;
						++speed;
					}
				} else if (decelerate) {
					if (speed > 0) {
						--speed;
					}
				// 松开按键时缓慢减速
				} else if (decelTicks++ > 6) {
					// With no throttle or brake held, speed drops by 1 every eighth tick.
					decelTicks = 0;
					if (speed > 0) {
						--speed;
					}
				}
			} else if (speed > 0) {
				--speed;
			} else {
				stateStart = elapsed;
				raceState = 6;
			}
			// Left wins over right when both are held. With neither held, steer moves one step
			// back toward 0.
			boolean steerLeft = keyUpLeftHeld | keyLeftHeld | keyDownLeftHeld;
			boolean steerRight = keyUpRightHeld | keyRightHeld | keyDownRightHeld;
			if (steerLeft) {
				if (steer > -6) {
					--steer;
				}
			} else if (steerRight) {
				if (steer < 6) {
					++steer;
				}
			} else if (steer > 0) {
				--steer;
			} else if (steer < 0) {
				++steer;
			}
			// eventPending stays set for resetDelay (2000 ms) after a checkpoint.
			if (elapsed - eventTime > resetDelay) {
				eventPending = false;
			}
			carFrame = steer / 2 + 3;
			// Curves push the car outward: curve 90 at speed 30 gives drift 45. With steer 6, turn
			// = steerTable[30] * 6 / 4 = 34 * 6 / 4 = 51, so the net move is +6.
			int drift = curve * speed / 60;
			int turn = steerTable[speed] * steer / 4;
			int newPos = lateralPos + turn - drift;
			// Hitting either edge pins the car there and costs 2 speed units while speed is above
			// 5.
			int limit = canvasWidth << 3;
			if (newPos < -limit) {
				if (speed > 5) {
					speed -= 2;
				}
				newPos = -limit;
			} else if (newPos > limit) {
				if (speed > 5) {
					speed -= 2;
				}
				newPos = limit;
			}
			lateralPos = newPos;
			roadOffsetX = -newPos;
		} else if (raceState == 6) {
			// State 6 waits stateDelayA (2000 ms) and then finishes in state 8, which isFinished
			// reports.
			if (elapsed - stateStart > stateDelayA) {
				stateStart = elapsed;
				Graphics fade = offscreen.getGraphics();
				fade.setClip(0, 0, canvasWidth, canvasHeight);
				fade.setColor(0, 0, 0);
				raceState = 8;
				rendering = false;
			}
		} else if (raceState == 7 && elapsed - stateStart > stateDelayB) {
			raceState = 8;
			rendering = false;
		}
		// Distance keeps accumulating in every state, including the start lights, because speed
		// only changes while driving or coasting.
		progress += speed;
		distanceAcc += speed;
		bgScroll += curve * speed / 25;
		// Nothing is drawn in states 1 and below, 7 and above, or after the stage is won.
		// needsRedraw is still set, but onPaint skips the copy once stageWon is true.
		if (raceState <= 1 || raceState >= 7 || GMIDlet.mainCanvas.stageWon) {
			needsRedraw = true;
			return;
		}
		Graphics g = offscreen.getGraphics();
		try {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// The sky offset changes by one every second tick, and only in the upper half of each
			// 1800-frame cycle.
			if ((frameCount % 2) == 0 && (frameCount % (60 * 30)) > 900) {
				skyOffset += skyStep;
				if (skyOffset >= 450) {
					skyStep = -1;
				} else if (skyOffset <= 0) {
					skyStep = 1;
				}
			}
			// Each line's colour starts from (y + 100, 170 + y / 3, 225 + y / 5) and darkens with
			// skyOffset. At y 0 and offset 0 this is (100, 170, 225). If any channel falls outside
			// 1-254, the previous colour is reused.
			for (int y = 0; y < screenHeight; y++) {
				int skyR = (y + 100) - skyOffset / 6;
				int skyG = 170 + (y / 3) - skyOffset / 3;
				int skyB = 225 + (y / 5) - skyOffset / 2;
				if (skyR > 0 && skyR < 255 && skyG > 0 && skyG < 255 && skyB > 0 && skyB < 255) {
					g.setColor(skyR, skyG, skyB);
				}
				g.drawLine(0, y, screenWidth, y);
			}

			// Ground colour depends on level. The band covers y 220 to 320, then lighter one-pixel
			// lines every 4 rows are drawn over it.
			if (canvas.level == 0) {
				g.setColor(86, 58, 28);
			} else if (canvas.level == 1) {
				g.setColor(113, 152, 35);
			} else if (canvas.level == 2) {
				g.setColor(235, 240, 244);
			}
			g.fillRect(0, 220, screenWidth, 100);

			if (canvas.level == 0) {
				g.setColor(111, 85, 50);
			} else if (canvas.level == 1) {
				g.setColor(156, 183, 28);
			} else if (canvas.level == 2) {
				g.setColor(203, 212, 219);
			}
			for (int y = 220; y < screenHeight; y += 4) {
				g.fillRect(0, y, screenWidth, 1);
			}
			if (canvas.level == 0) {
				// Masking to 0xFF keeps the shift in 0-255. A second copy 256 pixels to the right
				// fills the gap as the first scrolls left. The near layer uses /30 and so moves
				// faster than the far layer.
				int farX = -((bgScroll / 50) & 0xFF);
				g.drawImage(backgroundImages[bgBaseIndex], farX, (horizonY - 29) + 19, Graphics.TOP | Graphics.LEFT);
				g.drawImage(backgroundImages[bgBaseIndex], farX + 256, (horizonY - 29) + 19, Graphics.TOP | Graphics.LEFT);
				int nearX = -((bgScroll / 30) & 0xFF);
				g.drawImage(backgroundImages[bgImageIndex], nearX, (skyBottom - 54) + 19, Graphics.TOP | Graphics.LEFT);
				g.drawImage(backgroundImages[bgImageIndex], nearX + 256, (skyBottom - 54) + 19, Graphics.TOP | Graphics.LEFT);
			} else if (canvas.level == 1) {
				int farX = -((bgScroll / 50) & 0xFF);
				g.drawImage(backgroundImages[bgBaseIndex], farX, (groundBottom - backgroundImages[bgBaseIndex].getHeight() - 49) + 19, Graphics.TOP | Graphics.LEFT);
				g.drawImage(backgroundImages[bgBaseIndex], farX + 256, (groundBottom - backgroundImages[bgBaseIndex].getHeight() - 49) + 19, Graphics.TOP | Graphics.LEFT);
				int nearX = -((bgScroll / 30) & 0xFF);
				g.drawImage(backgroundImages[bgImageIndex], nearX, (groundBottom - backgroundImages[bgImageIndex].getHeight() - 54)
										+ 19, Graphics.TOP | Graphics.LEFT);
				g.drawImage(backgroundImages[bgImageIndex], nearX + 256, (groundBottom - backgroundImages[bgImageIndex].getHeight()
										- 54) + 19, Graphics.TOP | Graphics.LEFT);
			} else if (canvas.level == 2) {
				int farX = -((bgScroll / 50) & 0xFF);
				g.drawImage(backgroundImages[bgBaseIndex], farX, (groundBottom - backgroundImages[bgBaseIndex].getHeight() - 49) + 19, Graphics.TOP | Graphics.LEFT);
				g.drawImage(backgroundImages[bgBaseIndex], farX + 256, (groundBottom - backgroundImages[bgBaseIndex].getHeight() - 49) + 19, Graphics.TOP | Graphics.LEFT);
				int nearX = -((bgScroll / 30) & 0xFF);
				g.drawImage(backgroundImages[bgImageIndex], nearX, (groundBottom - backgroundImages[bgImageIndex].getHeight() - 54)
										+ 19, Graphics.TOP | Graphics.LEFT);
				g.drawImage(backgroundImages[bgImageIndex], nearX + 256, (groundBottom - backgroundImages[bgImageIndex].getHeight()
										- 54) + 19, Graphics.TOP | Graphics.LEFT);
			}
			// The road and roadside objects are drawn before the obstacles and the player car, so
			// those sprites overlap the road.
			drawRoad(g, elapsed);

			// 障碍车
			int obstacleCount = obstacleX.length;
			// Obstacles are tracked in road samples. base converts progress to the same unit, and
			// nearRange and hitRange are 20 and 30 samples.
			int base = progress >> 2;
			int visibleRange = visibleSegments * laneCount;
			int nearRange = 2 * laneCount;
			int hitRange = 3 * laneCount;
			int playerStep;
			// Step used by obstacles right beside the player: (speed / 6) * 2, minimum 1. Speed 35
			// gives 10 and speed 5 gives 1.
			if ((playerStep = (speed / 6) << 1) == 0) {
				playerStep++;
			}
			// Obstacles move and draw only in states 3 and 4, so they disappear during coasting.
			if (raceState == 3 || raceState == 4) {
				// animStep rises by one every fourth tick up to 8 and becomes the obstacles'
				// normal advance per tick.
				if (animTicks++ > 2) {
					animTicks = 0;
					if (animStep < 8) {
						animStep++;
					}
				}
				int step = animStep;
				// On sharp curves the obstacle step is replaced by a fixed value per track type.
				// For example, on track type 1 a curve past ±90 gives 8 and past ±50 gives 9.
				if (trackType == 0) {
					if (curve > 90 || curve < -90) {
						step = 6;
					} else if (curve > 50 || curve < -50) {
						step = 7;
					}
				} else if (trackType == 1) {
					if (curve > 90 || curve < -90) {
						step = 8;
					} else if (curve > 50 || curve < -50) {
						step = 9;
					}
				} else if (trackType == 2) {
					if (curve > 90 || curve < -90) {
						step = 9;
					} else if (curve > 50 || curve < -50) {
						step = 10;
					}
				}
				for (int n = 0; n < obstacleCount; n++) {
					int dist = obstacleX[n] - base;
					int advance = step;
					// Only obstacles 0 to 199 samples ahead are handled and drawn. The others
					// still advance by the unchanged step.
					if (dist >= 0 && dist < visibleRange) {
						int offset = obstacleOffset[n];
						int dx = offset - lateralPos;
						// Within 20 samples, an obstacle laterally near the car matches the
						// player's step. One 200 to 400 units to the side is also pushed 70 units
						// further away.
						if (dist < nearRange) {
							if (dx > -200 && dx < 200) {
								advance = playerStep;
							} else if (dx > -400 && dx <= -200) {
								offset -= 70;
								advance = playerStep;
							} else if (dx >= 200 && dx < 400) {
								offset += 70;
								advance = playerStep;
							}
						} else if (dist >= nearRange && dist < hitRange) {
							// From 20 to 29 samples ahead, a lateral overlap slows the player by 4
							// above speed 32 or by 2 above 24. A near miss also pushes the player
							// 70 units away.
							if (dx > -200 && dx < 200) {
								if (speed > 32) {
									speed -= 4;
								} else if (speed > 24) {
									speed -= 2;
								}
							} else if (dx > -400 && dx <= -200) {
								lateralPos += 70;
								if (speed > 32) {
									speed -= 4;
								} else if (speed > 24) {
									speed -= 2;
								}
							} else if (dx >= 200 && dx < 400) {
								lateralPos -= 70;
								if (speed > 32) {
									speed -= 4;
								} else if (speed > 24) {
									speed -= 2;
								}
							}
						}
						// Offsets are clamped to plus or minus 900, and the lateral speed is
						// turned to point back inward before it is applied.
						int vx = obstacleVx[n];
						if (offset < -maxOffset) {
							offset = -maxOffset;
							if (vx < 0) {
								vx = -vx;
							}
							obstacleVx[n] = vx;
						}
						if (offset > maxOffset) {
							offset = maxOffset;
							if (vx > 0) {
								vx = -vx;
							}
							obstacleVx[n] = vx;
						}
						int newOffset = offset + vx;
						obstacleOffset[n] = newOffset;
						// dist * 3 indexes roadLookupB, whose depth grows with distance. The
						// obstacle bends with the curve and follows roadOffsetX like the road.
						int idx = dist * 3;
						int z = roadLookupB[idx++];
						int x = ((roadLookupB[idx++] * curve) >> 8) + roadOffsetX + newOffset - 20;
						int lod = roadLookupB[idx];
						// Same projection as the road rows, so an obstacle at a given distance
						// sits on the matching road row.
						int screenY = projectionScale / z + roadBaseY;
						int screenX = (x << shiftBits) / z + centerX;
						int type = obstacleType[n];
						// type + lod picks the sized sprite. The types 7, 72 and 77 plus a lod of
						// 0..4 must fall on loaded carImages slots, namely 0..11 and 72..81.
						g.drawImage(carImages[type + lod], screenX, (screenY - 65) + 15, Graphics.HCENTER | Graphics.VCENTER);
						// The smoke frame advances once per drawn obstacle, not per tick. Level 0
						// draws no obstacle smoke.
						if (smokeIndex < smokeImages.length - 1) {
							smokeIndex++;
						} else {
							smokeIndex = 0;
						}
						if (canvas.level == 1) {
							g.drawImage(smokeImages[smokeIndex], screenX, screenY - 15, Graphics.BOTTOM | Graphics.HCENTER);
						} else if (canvas.level == 2) {
							g.drawImage(smokeImages[smokeIndex], screenX, screenY - -5, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
					// The step is applied to every obstacle, visible or not, so they keep moving
					// along the track.
					obstacleX[n] += advance;
				}
			}
			// 玩家赛车
			if (flashCounter >= 5 && flashCounter <= 10 && speedLevel >= 6) {
				// This branch runs only after flashCounter has climbed to 5 and the lights are
				// out. It counts 5 to 10 and then falls back to 0, so the two branches alternate.
				if (flashCounter == 10) {
					flashCounter = 0;
				} else {
					flashCounter++;
				}
				// Once signCounter reaches 15, the car is drawn one pixel lower. Below 15, the
				// counter picks the car or one of the start images.
				if (signCounter < 15) {
					if (signCounter < 1) {
						g.drawImage(carImages[baseTileIndex + carFrame], centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (signCounter < 5 && signCounter >= 1) {
						g.drawImage(startImage1, centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (signCounter < 10 && signCounter >= 5) {
						g.drawImage(startImage2, centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (signCounter < 15 && signCounter >= 10) {
						g.drawImage(startImage1, centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						g.drawImage(carImages[baseTileIndex + carFrame], centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
					}
				} else {
					g.drawImage(carImages[baseTileIndex + carFrame], centerX, (bottomY + 1 - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
				}
				// On level 0, smoke shows only while steering or while signCounter is between 1
				// and 19. Levels 1 and 2 show it on every frame of this branch.
				if (smokeFrame < smokeImages.length - 1) {
					smokeFrame++;
				} else {
					smokeFrame = 0;
				}
				if (canvas.level == 0) {
					if (keyRightHeld || keyLeftHeld || keyUpLeftHeld || keyUpRightHeld || signCounter < 20
							&& signCounter > 0) {
						g.drawImage(smokeImages[smokeFrame], centerX, bottomY - 30, Graphics.BOTTOM | Graphics.HCENTER);
					}
				} else if (canvas.level == 1) {
					g.drawImage(smokeImages[smokeFrame], centerX, bottomY - 40, Graphics.BOTTOM | Graphics.HCENTER);
				} else if (canvas.level == 2) {
					g.drawImage(smokeImages[smokeFrame], centerX, bottomY - 27, Graphics.BOTTOM | Graphics.HCENTER);
				}
			} else if (flashCounter >= 0 && flashCounter <= 5) {
				// flashCounter climbs to 5 here and then holds, which lets the branch above take
				// over once speedLevel reaches 6.
				if (flashCounter < 5) {
					flashCounter++;
				} else {
					flashCounter = 5;
				}
				// True only for speedLevel 0 or 6 and above. While lights 1 to 5 are lit, the
				// plain car is drawn.
				if ((speedLevel >= 4 || speedLevel <= 0) && (speedLevel < 4 || speedLevel >= 6)) {
					if (speedLevel == 6) {
						signCounter++;
					}
					if (signCounter >= 1) {
						if (signCounter < 5 && signCounter >= 1) {
							g.drawImage(startImage1, centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
						} else if (signCounter < 10 && signCounter >= 5) {
							g.drawImage(startImage2, centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
						} else if (signCounter < 15 && signCounter >= 10) {
							g.drawImage(startImage1, centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							g.drawImage(carImages[baseTileIndex + carFrame], centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
						}
					} else {
						g.drawImage(carImages[baseTileIndex + carFrame], centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
					}
				} else {
					g.drawImage(carImages[baseTileIndex + carFrame], centerX, (bottomY - 60) + 20, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			// The top HUD is drawn first, then the checkpoint countdown drawn over it.
			g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawSeconds(g);
			// 速度表
			int displaySpeed = speed * 31 / 35;
			if (!raceOver) {
				int digitY = screenHeight - 4;
				int speedValue;
				// Capped at 999 so the three digit images always cover the value.
				if (displaySpeed * 10 < 1000) {
					speedValue = displaySpeed * 10;
				} else {
					speedValue = 999;
				}
				int hundreds = speedValue / 100;
				int rest = speedValue % 100;
				g.drawImage(panelImage, 0, screenHeight - panelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				int indicatorY = (screenHeight - panelImage.getHeight() / 2) - 4;
				// speedValue / 10 picks one of 16 dial images in steps of 2. For example, 31 falls
				// under 32 and picks image 15.
				if ((speedValue / 10) == 0) {
					g.drawImage(speedIndicatorImages[0], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 2) {
					g.drawImage(speedIndicatorImages[1], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 4) {
					g.drawImage(speedIndicatorImages[2], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 8) {
					g.drawImage(speedIndicatorImages[3], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 10) {
					g.drawImage(speedIndicatorImages[4], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 12) {
					g.drawImage(speedIndicatorImages[5], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 14) {
					g.drawImage(speedIndicatorImages[6], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 16) {
					g.drawImage(speedIndicatorImages[7], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 18) {
					g.drawImage(speedIndicatorImages[8], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 20) {
					g.drawImage(speedIndicatorImages[9], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 22) {
					g.drawImage(speedIndicatorImages[10], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 24) {
					g.drawImage(speedIndicatorImages[11], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 26) {
					g.drawImage(speedIndicatorImages[12], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 28) {
					g.drawImage(speedIndicatorImages[13], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 30) {
					g.drawImage(speedIndicatorImages[14], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				} else if ((speedValue / 10) < 32) {
					g.drawImage(speedIndicatorImages[15], 108, indicatorY, Graphics.TOP | Graphics.LEFT);
				}
				// The three digits sit 16 pixels apart at x 172, 188 and 204, aligned on the
				// bottom line.
				g.drawImage(digitImages[hundreds], 172, digitY, Graphics.BOTTOM | Graphics.LEFT);
				int tens = rest / 10;
				int ones = rest % 10;
				g.drawImage(digitImages[tens], 188, digitY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(digitImages[ones], 204, digitY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(needleImage, screenWidth / 2 - needleImage.getWidth() / 2, screenHeight - panelImage.getHeight()
										/ 2 + 1, Graphics.TOP | Graphics.LEFT);
			}
			// The elapsed clock is drawn last, so it stays on top of the panel.
			drawClock(g);
		} catch (Exception e) {
			// A failed draw is only logged. The frame is still marked for redraw with whatever was
			// drawn before the failure.
			System.out.println("=============Exception ==========" + e);
		}
		// Reached only after a full render attempt. The early return above has already set the
		// flag in its own branch.
		needsRedraw = true;
	}

	// 提交成绩（时间与各阶段秒数）
	private void submitScore() {
		System.out.println("----------------drawRank--------------------");
		if (!GMIDlet.mainCanvas.stageWon) {
			raceOver = true;
		}
		String text = timeText;
		if (GMIDlet.mainCanvas.level == 0) {
			phaseTime0 = phaseSec0 + phaseSec1 + phaseSec2;
		} else if (GMIDlet.mainCanvas.level == 1) {
			phaseTime1 = phaseSec0 + phaseSec1 + phaseSec2;
		} else {
			phaseTime2 = phaseSec0 + phaseSec1 + phaseSec2;
		}
		// timeText always holds at least "mm:ss", so its last five characters are the minutes and
		// seconds.
		String timePart = text.substring(text.length() - 5, text.length());
		String totalPart = String.valueOf(phaseTime0 + phaseTime1 + phaseTime2);
		canvas.setResult(timePart, totalPart);
	}

	// 处理分段倒计时，绘制剩余秒数和检查点提示
	private void drawSeconds(Graphics g) {
		if (checkpointImages == null) {
			checkpointImages = new Image[5];
			for (int i = 0; i < 5; ++i) {
				try {
					checkpointImages[i] = Image.createImage("/checkpoints_" + (i + 1) + ".png");
				} catch (Exception e) {
				}
			}
		}
		int elapsed = (int) (System.currentTimeMillis() - startTime);
		int inHour = elapsed % 3600000;
		int inMinute = inHour % 60000;
		int second = inMinute / 1000;
		// Stage 0 shows |second - 60|: raw 0 shows 60, raw 1 shows 59 and raw 59 shows 1. Showing
		// 1 arms the checkpoint. The next 60 submits if still on lap 0, or otherwise moves to
		// stage 1.
		if (checkpointStage == 0) {
			second -= 60;
			second = Math.abs(second);
			System.out.println("------------------second--------------" + second);
			if (second == 1) {
				checkpointArmed = 1;
			}
			if (second == 60) {
				if (lapIndex == 0) {
					if (checkpointArmed == 1) {
						submitScore();
					}
				} else {
					checkpointStage = 1;
					checkpointArmed = 0;
				}
			}
		} else if (checkpointStage == 1) {
			// Raw 58 and 59 show 0. Any other raw second shows |second - 55|, so raw 0 shows 55,
			// raw 5 shows 50 and raw 57 shows 2. Showing 50 arms the checkpoint, and 0 submits on
			// lap 1 or moves to stage 2.
			if (second == 58) {
				second -= 58;
				second = Math.abs(second);
			} else if (second == 59) {
				second -= 59;
				second = Math.abs(second);
			} else {
				second -= 55;
				second = Math.abs(second);
			}
			if (second == 50) {
				checkpointArmed = 1;
			}
			if (second == 0) {
				if (lapIndex == 1) {
					if (checkpointArmed == 1) {
						submitScore();
					}
				} else {
					checkpointStage = 2;
					checkpointArmed = 0;
				}
			}
		} else if (checkpointStage == 2) {
			// Raw 55 to 59 show |second - 105|, that is 50 down to 46. Other raw values show
			// |second - 45|, so raw 0 shows 45 and raw 44 shows 1. Showing 1 arms the checkpoint,
			// and 45 submits on lap 2 or moves to stage 3.
			if (second == 55) {
				second -= 105;
				second = Math.abs(second);
			} else if (second == 56) {
				second -= 105;
				second = Math.abs(second);
			} else if (second == 57) {
				second -= 105;
				second = Math.abs(second);
			} else if (second == 58) {
				second -= 105;
				second = Math.abs(second);
			} else if (second == 59) {
				second -= 105;
				second = Math.abs(second);
			} else {
				second -= 45;
				second = Math.abs(second);
			}
			if (second == 1) {
				checkpointArmed = 1;
			}
			if (second == 45) {
				if (lapIndex == 2) {
					if (checkpointArmed == 1) {
						submitScore();
					}
				} else {
					checkpointStage = 3;
					checkpointArmed = 0;
				}
			}
		} else if (checkpointStage == 3) {
			submitScore();
		}
		System.out.println("-----------second----------" + second);
		// On the first frame of laps 1, 2 and 3, the shown countdown value is stored once.
		// checkpointIndex keeps later frames of the same lap from overwriting it.
		if (lapIndex == 1) {
			if (checkpointIndex == 0) {
				phaseSec0 = second;
				checkpointIndex = 1;
			}
		} else if (lapIndex == 2) {
			if (checkpointIndex == 1) {
				phaseSec1 = second;
				checkpointIndex = 2;
			}
		} else if (lapIndex == 3 && checkpointIndex == 2) {
			phaseSec2 = second;
			checkpointIndex = 3;
		}
		// Two digits at x 200 and 214. For example, 7 shows as 0 and 7, and 60 as 6 and 0.
		if (second < 10) {
			g.drawImage(digitImages[0], 200, 10, Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[second], 214, 10, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(digitImages[second / 10], 200, 10, Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[second - (second / 10) * 10], 214, 10, Graphics.TOP | Graphics.LEFT);
		}
		// For displayed values 1 to 5, checkpointImages[value - 1] is drawn centred near the top.
		if (second > 0 && second <= 5) {
			g.drawImage(checkpointImages[second - 1], BaseScreen.getScreenWidth() / 2, 48, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// 绘制总用时
	private void drawClock(Graphics g) {
		int elapsed = (int) (System.currentTimeMillis() - startTime);
		if (GMIDlet.mainCanvas.level == 0) {
			segTime0 = elapsed;
		} else if (GMIDlet.mainCanvas.level == 1) {
			segTime1 = elapsed;
		} else if (GMIDlet.mainCanvas.level == 2) {
			segTime2 = elapsed;
		}
		totalTime = segTime0 + segTime1 + segTime2;
		String text = "";
		// For example, 125000 ms gives 2 minutes and 5 seconds, formatted as "02:05". Minutes wrap
		// every hour.
		int inHour = totalTime % 3600000;
		int minutes = inHour / 60000;
		int inMinute = inHour % 60000;
		if (minutes < 10) {
			text = text + "0" + minutes;
		} else {
			text = text + minutes;
		}
		text = text + ":";
		int seconds;
		if ((seconds = inMinute / 1000) < 10) {
			text = text + "0" + seconds;
		} else {
			text = text + seconds;
		}
		if (!raceOver) {
			timeText = text;
		}
		// x starts at -2 and moves 15 per digit. The colon is always drawn at x 43 and adds 6.
		// "02:05" puts digits at 13 and 28, the colon at 43, then digits at 49 and 64.
		int x = -2;
		for (int i = 0; i < timeText.length(); i++) {
			if (timeText.charAt(i) == ':') {
				g.drawImage(colonImage, 43, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
				x += 6;
			} else {
				try {
					int digit = Integer.parseInt(String.valueOf(timeText.charAt(i)));
					x += 15;
					g.drawImage(digitImages[digit], x, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Draws with the top-left corner at (x, y - 65). Any exception from drawImage is swallowed, so
	 * one failed sprite does not abort drawRoad.
	 */
	private static void drawSprite(Graphics graphics, Image image, int x, int y, int anchor) {
		try {
			graphics.drawImage(image, x, y - 65, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
	}

	/**
	 * Splits 0xRRGGBB by shifting and subtracting. For example, 0x102030 gives red 0x10, green
	 * 0x20 and blue 0x30. Each channel must be in 0-255 for the split to round-trip.
	 */
	private void splitColor(int rgb) {
		red = rgb >> 8 >> 8;
		rgb -= red << 8 << 8;
		green = rgb >> 8;
		rgb -= green << 8;
		blue = rgb;
	}

	/**
	 * Scales |nextInt()| into 0 to bound. Negation is done on a long, so Integer.MIN_VALUE becomes
	 * 2^31 and yields bound itself. For example, bound 16 with a value of about half the maximum
	 * gives 7.
	 */
	private int randomInt(int bound) {
		try {
			long max = Integer.MAX_VALUE;
			long value;
			if ((value = randomSource.nextInt()) < 0L) {
				value = -value;
			}
			return (int) (bound * value / max);
		} catch (Exception e) {
			System.out.println("~~~~~~~~~Rand(int Bound)~~~~~~~~~" + e);
			return 0;
		}
	}

	/**
	 * Inverse of splitColor: blue in the low byte, green next, red above.
	 */
	private static int packColor(int r, int g, int b) {
		return b + (g << 8) + (r << 8 << 8);
	}

	/**
	 * Paints a 500 by 80 road tile into roadImages[index]: level ground colour with random thin
	 * lines, a shaded road fan narrow at the top and wide at the bottom, and two edge lines.
	 */
	private void makeRoad(int index, int r1, int g1, int b1, int r2, int g2, int b2,
			int r3, int g3, int b3, int borderR, int borderG, int borderB) {
		try {
			roadImages[index] = null;
			roadImages[index] = Image.createImage(500, 80);
			Graphics g = roadImages[index].getGraphics();
			System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~1");
			// 500 >> 2 + 500 >> 4 + 500 >> 5 = 125 + 31 + 15 = 171, the half-width of the road at
			// the bottom of the tile.
			int halfWidth = (roadImages[index].getWidth() >> 2) + (roadImages[index].getWidth() >> 4)
					+ (roadImages[index].getWidth() >> 5);
			int groundColor = packColor(r1 + 10, g1 + 10, b1 + 10);
			int roadColor = packColor(r2, g2, b2);
			int lineColor = packColor(r3, g3, b3);
			int height = roadImages[index].getHeight();
			int width = roadImages[index].getWidth();
			if (canvas.level == 0) {
				g.setColor(86, 58, 28);
			} else if (canvas.level == 1) {
				g.setColor(113, 152, 35);
			} else if (canvas.level == 2) {
				g.setColor(235, 240, 244);
			}
			g.fillRect(0, 0, width, height);
			splitColor(groundColor);
			// The gap between ground lines is 2 plus 0 to 3, so lines are 2 to 5 rows apart.
			for (int y = 0; y <= height; y += 2 + randomInt(3)) {
				// 消耗随机数
				randomInt(32);
				randomInt(32);
				randomInt(32);
				if (canvas.level == 0) {
					g.setColor(111, 85, 50);
				} else if (canvas.level == 1) {
					g.setColor(156, 183, 28);
				} else if (canvas.level == 2) {
					g.setColor(203, 212, 219);
				}
				g.fillRect(0, y, width, 1);
			}
			int from = -halfWidth;
			int to = halfWidth;
			splitColor(roadColor);
			int baseR = this.red;
			int baseG = this.green;
			int baseB = this.blue;
			// Each column x from -171 to 171 draws a line from x / 16 around the centre at the top
			// to x at the bottom. shade is +50 at the centre and 50 - 85 = -35 at the edges, plus
			// up to ±8 random noise, clamped to 0-255.
			for (int x = from; x <= to; x++) {
				int shade = 50 - ((x > 0 ? x : -x) >> 1);
				int cr = baseR + (randomInt(16) - 8) + shade;
				int cg = baseG + (randomInt(16) - 8) + shade;
				int cb = baseB + (randomInt(16) - 8) + shade;
				if (cr > 255) {
					cr = 255;
				}
				if (cg > 255) {
					cg = 255;
				}
				if (cb > 255) {
					cb = 255;
				}
				if (cr < 0) {
					cr = 0;
				}
				if (cg < 0) {
					cg = 0;
				}
				if (cb < 0) {
					cb = 0;
				}
				g.setColor(cr, cg, cb);
				g.drawLine((x >> 4) + (roadImages[index].getWidth() >> 1), 0,
						x + (roadImages[index].getWidth() >> 1), height);
			}
			g.setColor(lineColor);
			// Nine lines per side fan from ±10 (171 >> 4) at the top to ±(171 + i) at the bottom,
			// giving 9-pixel edge stripes.
			for (int i = 0; i < 9; i++) {
				g.drawLine((width >> 1) - (halfWidth >> 4), 0, (width >> 1) - halfWidth - i, height);
				g.drawLine((width >> 1) + (halfWidth >> 4), 0, (width >> 1) + halfWidth + i, height);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * stage records how far the new-row bookkeeping got. It is printed with any exception.
	 */
	private void drawRoad(Graphics g, int time) {
		String stage = "";
		try {
			int segmentOffset = (progress >> 2) % laneCount;
			int row = (progress >> 2) / laneCount;
			int index = dataIndex;
			int startDist = trackData[index++];
			int startCurve = trackData[index++];
			int endDist = trackData[index++];
			int endCurve = trackData[index];
			int distSpan = endDist - startDist;
			int curveSpan = endCurve - startCurve;
			int travelled = distanceAcc >> 2;
			// Linear interpolation inside the segment. Between (1200, 60) and (1400, -60) with
			// travelled 50: 60 + (-120) * 50 / 200 = 30.
			curve = startCurve + curveSpan * travelled / distSpan;
			// The leftover distance is kept. distanceAcc loses span << 2, so 200 units of track
			// take 800 of distanceAcc.
			if (travelled >= distSpan) {
				dataIndex += 2;
				distanceAcc -= distSpan << 2;
				if (dataIndex == trackData.length - 24) {
					dataIndex = 0;
				}
				int nextDist;
				// 7800 / 5 = 1560, and every trackData distance is a multiple of 200, so only
				// distance 0, reached after the wrap, passes this test. That adds countdown time,
				// marks an event and counts a lap, but only while driving.
				if ((nextDist = trackData[dataIndex]) % (7800 / spawnDivisor) == 0
						&& (raceState == 3 || raceState == 4)) {
					countdown += stepDelay;
					eventTime = time;
					eventPending = true;
					raceState = 3;
					if (nextDist == 0) {
						++lapIndex;
						if (lapIndex == 3) {
							raceState = 5;
							countdown = 0;
						}
					}
				}
			}
			int prevY = 0;
			int prevLeft = 0;
			int prevRight = 0;
			// 10000 / (10 * 5) = 200, so the banner row index repeats every 200 rows. It can only
			// match a drawn strip when it is below 20.
			int bannerRow = (row + 17) % (10000 / (laneCount * spawnDivisor));
			// Each strip reads 4 values. Three of the four reads advance lookup, so adding 37
			// moves it exactly laneCount * 4 = 40 ints, one row, further on.
			int lookupSkip = (laneCount << 2) - 3;
			int lookup = segmentOffset << 2;
			int currentRow = row;
			int eventType = 0;
			stage = "0";
			// On entering a new row, the ring slot of the next row is filled. At most one
			// eventTable triple is consumed per row. If none is due, the type is 0 and the old
			// offset is left in the slot.
			if (currentRow != lastRow) {
				stage = "2";
				int slot = (currentRow + 1 & 0x1f) << 2;
				// After a full pass the table restarts and eventCycle raises every row threshold
				// by 500.
				if (eventIndex > 0 && eventIndex % eventTable.length == 0) {
					eventCycle++;
					eventIndex = 0;
				}
				if (currentRow > eventTable[eventIndex] + eventCycle * 500) {
					stage = "3";
					roadEvents[slot + 1] = eventTable[eventIndex + 2];
					stage = "4";
					eventType = eventTable[eventIndex + 1];
					stage = "5";
					eventIndex += 3;
				}
				roadEvents[slot] = eventType;
				// Flags the slot 666 when |curve| is above 20.
				if (curve <= 20 && curve >= -20) {
					roadEvents[slot + 2] = 0;
				} else {
					roadEvents[slot + 2] = 666;
				}
				roadEvents[slot + 3] = curve;
				lastRow = currentRow;
			}
			// Strips are drawn from far to near. n = 0 takes the sample at segmentOffset, and each
			// later n moves one row nearer while currentRow counts down.
			for (int n = 0; n < visibleSegments; n++) {
				int slot = (currentRow-- & 0x1f) << 2;
				int type = roadEvents[slot++];
				int offsetX = roadEvents[slot++];
				slot++;
				int rowCurve = roadEvents[slot];
				int z = roadLookupA[lookup++];
				int x = ((roadLookupA[lookup++] * rowCurve) >> 8) + roadOffsetX;
				int stripe = roadLookupA[lookup++];
				int treeLod = roadLookupA[lookup];
				lookup += lookupSkip;
				// For example, with centerX 120 at z 1000 and x 0: left = (-1300 << 8) / 1000 +
				// 120 = -212 and right = 452.
				int screenY = projectionScale / z + roadBaseY;
				int left = ((x - roadHalfWidth) << shiftBits) / z + centerX;
				int right = ((x + roadHalfWidth) << shiftBits) / z + centerX;
				// A strip is drawn only when this row is lower on screen than the previous one.
				// The stripe parity chooses roadImages[1] or [0].
				if (n > 0 && screenY > prevY) {
					g.setColor(50, 50, 50);
					Image roadImage = roadImages[stripe % 2];
					int roadCenter = prevLeft + (prevRight - prevLeft) / 2;
					int width = roadImages[0].getWidth();
					int shift = prevY - 248;
					g.setClip(0, prevY - 40, width, screenY - prevY);
					if (stripeToggle == 0) {
						stripeToggle = 1;
					} else {
						stripeToggle = 0;
					}
					// shift = prevY - 248, so the tile's top always lands at y 208. Only the clip
					// band from prevY - 40 and the horizontal centre change per strip, so each
					// band shows a different slice of one fixed tile.
					g.drawImage(roadImage, roadCenter, prevY - shift - 40, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
					if (n == bannerRow) {
						// 路边的树
						if (showBanner || lastRow < 10) {
							// Trees at the banner row move 30 pixels further left on level 1 only.
							int levelShift;
							if (GMIDlet.mainCanvas.level != 0 && GMIDlet.mainCanvas.level == 1) {
								levelShift = 30;
							} else {
								levelShift = 0;
							}
							int baseY = prevY - 30;
							g.setClip(0, 0, canvas.getWidth(), canvas.getScreenHeight());
							int treeY = baseY + barLeft.getWidth();
							int leftX = prevLeft + (barLeft.getWidth() - 5);
							int rightX = prevRight - (barLeft.getWidth() + 10);
							drawSprite(g, treeImages[1], leftX + 10 - levelShift, (treeY - 12)
									- treeImages[1].getHeight() + 40, Graphics.TOP | Graphics.LEFT);
							drawSprite(g, treeImages[3], leftX - treeImages[3].getWidth()
									/ 2 - 3 - levelShift, treeY - treeImages[3].getHeight() + 40, Graphics.TOP | Graphics.LEFT);
							drawSprite(g, treeImages[0], rightX - 10, (treeY - 13)
									- treeImages[0].getHeight() + 40, Graphics.TOP | Graphics.LEFT);
							drawSprite(g, treeImages[1], rightX + 15, (treeY - 5)
									- treeImages[1].getHeight() + 40, Graphics.TOP | Graphics.LEFT);
						}
						// 起点横幅
						if (showBanner && prevRight < 270) {
							// The banner is built inward from both poles one bar height at a time,
							// with poles seven segments tall. Once its right edge reaches 270, the
							// banner is switched off for the rest of the race.
							int baseY = prevY - 30;
							g.setClip(0, 0, canvas.getWidth(), canvas.getScreenHeight());
							int barHeight = barLeft.getHeight();
							int leftX = prevLeft + (barLeft.getWidth() - 6);
							int rightX = prevRight - (barLeft.getWidth() + 6);
							int poleLeft = leftX;
							int poleRight = rightX;
							int topY = baseY - barHeight * 7;
							for (; leftX <= rightX; leftX += barHeight, rightX -= barHeight) {
								drawSprite(g, barMid, rightX, topY + 40, Graphics.TOP | Graphics.LEFT);
								drawSprite(g, barMid, leftX, topY + 40, Graphics.TOP | Graphics.LEFT);
							}
							for (int i = 0; i < 7; i++) {
								drawSprite(g, barLeft, poleLeft, baseY + 40, Graphics.TOP | Graphics.LEFT);
								drawSprite(g, barRight, poleRight, baseY + 40, Graphics.TOP | Graphics.LEFT);
								baseY -= barHeight;
							}
						} else {
							showBanner = false;
						}
					}
				}
				// Becomes the upper edge of the next strip, which is nearer and lower.
				prevY = screenY;
				prevLeft = left;
				prevRight = right;
				// Roadside object types 1, 2, 3, 4 and 6 draw a sized image chosen by treeLod (0
				// far to 4 near). Any other type draws nothing.
				if (type == 1) {
					int treeX = ((x += offsetX) << shiftBits) / z + centerX;
					if (GMIDlet.mainCanvas.level == 0) {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45 + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (GMIDlet.mainCanvas.level == 1) {
						g.drawImage(treeImagesAlt[treeLod], treeX, prevY - 45 + 10, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				if (type == 2) {
					int treeX = ((x += offsetX) << shiftBits) / z + centerX;
					if (GMIDlet.mainCanvas.level == 0) {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45 + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (GMIDlet.mainCanvas.level == 1) {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45 + 10, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				if (type == 3) {
					int treeX = ((x += offsetX) << shiftBits) / z + centerX;
					if (GMIDlet.mainCanvas.level == 0) {
						g.drawImage(treeImagesAlt[treeLod], treeX, prevY - 45 + 10, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (GMIDlet.mainCanvas.level == 1) {
						g.drawImage(treeImagesAlt[treeLod], treeX, prevY - 45 + 10, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				if (type == 4) {
					int treeX = ((x += offsetX) << shiftBits) / z + centerX;
					if (GMIDlet.mainCanvas.level == 0) {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45 + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (GMIDlet.mainCanvas.level == 1) {
						g.drawImage(treeImagesAlt[treeLod], treeX, prevY - 45 + 10, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				// Same placement as types 2 and 4 but computed without changing x.
				if (type == 6) {
					int shifted = x + offsetX;
					int treeX = (shifted << shiftBits) / z + centerX;
					if (GMIDlet.mainCanvas.level == 0) {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45 + 20, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (GMIDlet.mainCanvas.level == 1) {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45 + 10, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						g.drawImage(treeImages[treeLod], treeX, prevY - 45, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
			// The stage is won on the frame after the third lap ends, once drawSeconds has recorded
			// that lap's seconds (checkpointIndex 3) for the score.
			if (lapIndex == 3 && checkpointIndex == 3) {
				System.out.println("-----------------------------bc============" + lapIndex);
				GMIDlet.mainCanvas.stageWon = true;
				submitScore();
			}
			// Until the lights go out, the lights are drawn and startTime is kept at now, so both
			// clocks start at 0 when driving begins.
			if (speedLevel < 6) {
				drawStartLights(g);
				startTime = System.currentTimeMillis();
				return;
			}
			// The light images are dropped once the race is running. A later race needs loadImages
			// to run again before drawStartLights can use them.
			if (startLights != null) {
				startLights[0] = null;
				startLights[1] = null;
				startLights = null;
			}
		} catch (Exception e) {
			System.out.println(stage + "!!!!!makeRoadSide Exception !!!!!!" + e);
		}
	}

	/**
	 * Five lights in a row centred horizontally at y 130, the first speedLevel of them using
	 * startLights[0]. With a light width w, the row starts at 120 - 2.5w.
	 */
	private void drawStartLights(Graphics g) {
		lightX = screenWidth / 2 - ((startLights[1].getWidth() << 1) + startLights[1].getWidth() / 2);
		lightY = screenHeight / 2 - 49 + 29;
		lightStep = startLights[1].getWidth();
		for (int i = 0; i < 5; i++) {
			if (i >= speedLevel) {
				g.drawImage(startLights[1], lightX, lightY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(startLights[0], lightX, lightY, Graphics.TOP | Graphics.LEFT);
			}
			lightX = lightX + lightStep;
		}
	}

	/**
	 * Advances the sky timers, then clears the screen and copies the off-screen frame centred
	 * horizontally and aligned to the bottom, only when a frame is ready and the stage is not won.
	 */
	public final void onPaint(Graphics g) {
		if (tick > 2000) {
			tick = 0;
		} else {
			tick++;
		}
		if (frameCount > 2800) {
			frameCount = 0;
		} else if (tick % 2 == 0) {
			frameCount++;
		}
		if (needsRedraw && !GMIDlet.mainCanvas.stageWon) {
			g.setColor(50, 150, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int x = (screenWidth - offscreen.getWidth()) / 2;
			int y = screenHeight - offscreen.getHeight();
			g.drawImage(offscreen, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// 用于判断是否结束
	public final boolean isFinished() {
		// State 8 is reached only through the timed states 6 or 7.
		if (raceState == 8) {
			return true;
		}
		return false;
	}

	/**
	 * Most images load only if still null. The off-screen buffer and the indicator images are
	 * recreated on every call, and the level-specific trees, smoke, backgrounds and road tiles are
	 * rebuilt for the current level. A failure in the outer block skips all later loads.
	 */
	public final void loadImages() {
		try {
			if (startLights == null) {
				startLights = new Image[2];
				startLights[0] = Image.createImage("/fft40.png");
				startLights[1] = Image.createImage("/fft41.png");
			}
			if (barLeft == null) {
				barLeft = Image.createImage("/bar_l.png");
			}
			if (barMid == null) {
				barMid = Image.createImage("/bar_mid.png");
			}
			if (barRight == null) {
				barRight = Image.createImage("/bar_r.png");
			}
			if (startImage1 == null) {
				startImage1 = Image.createImage("/r_start_1.png");
			}
			if (startImage2 == null) {
				startImage2 = Image.createImage("/r_start_2.png");
			}
			if (colonImage == null) {
				colonImage = Image.createImage("/btm_panel/t_10.png");
			}
			if (panelImage == null) {
				panelImage = Image.createImage("/btm_panel/panel_btm.png");
			}
			if (smokeImages == null) {
				smokeImages = new Image[5];
			}
			if (randomSource == null) {
				randomSource = new Random();
			}

			// Sized to the canvas. onPaint centres it in the 240 by 300 layout.
			offscreen = Image.createImage(GMIDlet.mainCanvas.getScreenWidth(),
					GMIDlet.mainCanvas.getScreenHeight());

			if (speedIndicatorImages == null) {
				speedIndicatorImages = new Image[19];
			}
			for (int i = 0; i < 19; ++i) {
				speedIndicatorImages[i] = Image.createImage("/indicator/" + (i + 1) + ".png");
			}
			if (needleImage == null) {
				needleImage = Image.createImage("/indicator/circle.png");
			}

			if (digitImages == null) {
				digitImages = new Image[10];
				for (int i = 0; i < digitImages.length; i += 1) {
					try {
						digitImages[i] = Image.createImage("/btm_panel/t_" + i + ".png");
					} catch (Exception e) {
					}
				}
			}

			// carImages is static, so after one successful load the sprites are reused until
			// releaseImages clears them. A missing file ends the loop and leaves later slots null.
			if (carImages == null) {
				carImages = new Image[82];
				int i = 0;
				try {
					// Only carImages 0..11 and 72..81 are filled. The player sprite uses 0..6, and
					// obstacles add lod to 7, 72 or 77.
					while (i < 12) {
						carImages[i] = Image.createImage("/fft" + i + ".png");
						i += 1;
					}
					for (int i2 = 72; i2 < 82; i2 += 1) {
						carImages[i2] = Image.createImage("/fft" + i2 + ".png");
					}
				} catch (Exception e) {
				}
			}

			// 树
			try {
				if (treeImages == null) {
					treeImages = new Image[5];
				}
				if (treeImagesAlt == null) {
					treeImagesAlt = new Image[5];
				}
				// Level 0 uses 5 smoke frames and levels 1 and 2 use 3. The array is reallocated
				// when its length does not match. Level 2 does not fill treeImagesAlt.
				if (canvas.level == 0) {
					for (int i = 0; i < 5; i += 1) {
						treeImagesAlt[i] = Image.createImage("/L_1/atree" + (i + 1) + ".png");
					}
					if (smokeImages.length != 5) {
						smokeImages = new Image[5];
					}
					for (int i = 0; i < 5; i += 1) {
						smokeImages[i] = Image.createImage("/L_1/smoke_" + i + ".png");
						treeImages[i] = Image.createImage("/L_1/tree" + (i + 1) + ".png");
					}
				} else if (canvas.level == 1) {
					for (int i = 0; i < 5; i += 1) {
						treeImagesAlt[i] = Image.createImage("/L_1/atree" + (i + 1) + ".png");
					}
					if (smokeImages.length != 3) {
						smokeImages = new Image[3];
					}
					for (int i = 0; i < 3; i += 1) {
						smokeImages[i] = Image.createImage("/L_2/smoke" + (i + 1) + ".png");
					}
					for (int i = 0; i < 5; i += 1) {
						treeImages[i] = Image.createImage("/L_2/tree" + (i + 1) + ".png");
					}
				} else if (canvas.level == 2) {
					if (smokeImages.length != 3) {
						smokeImages = new Image[3];
					}
					for (int i = 0; i < 3; i += 1) {
						smokeImages[i] = Image.createImage("/L_3/smoke" + (i + 1) + ".png");
					}
					for (int i = 0; i < 5; i += 1) {
						treeImages[i] = Image.createImage("/L_3/tree" + (i + 1) + ".png");
					}
				}
			} catch (Exception e) {
				System.out.println("=================initImage Eroor=========333============");
			}

			// 背景
			try {
				// backgroundImages is static as well. Index 0 is the far layer and 1 the near
				// layer for each level.
				if (backgroundImages == null) {
					backgroundImages = new Image[2];
				}
				if (canvas.level == 0) {
					for (int i = 0; i < 2; i += 1) {
						backgroundImages[i] = Image.createImage("/ff" + (i + 1) + ".png");
					}
				} else if (canvas.level == 1) {
					backgroundImages[0] = Image.createImage("/day_bg1.png");
					backgroundImages[1] = Image.createImage("/day_bg2.png");
				} else if (canvas.level == 2) {
					backgroundImages[0] = Image.createImage("/night_bldg.png");
					backgroundImages[1] = Image.createImage("/L_3tree.png");
				}
			} catch (Exception e) {
				System.out.println("=================initImage Eroor=========444============");
			}

			// 路面贴图
			try {
				if (hudImage == null) {
					hudImage = Image.createImage("/panel.png");
				}
				if (roadImages == null) {
					roadImages = new Image[2];
				}
				// Tile 1 is built before tile 0 with its own level colours. drawRoad alternates
				// between them by stripe parity.
				if (canvas.level == 0) {
					makeRoad(1, 110, 121, 93, 107, 89, 56, 111, 83, 50, 116, 54, 9);
				} else if (canvas.level == 1) {
					makeRoad(1, 110, 121, 93, 124, 164, 6, 171, 176, 34, 134, 145, 14);
				} else if (canvas.level == 2) {
					makeRoad(1, 110, 121, 93, 231, 246, 250, 179, 205, 232, 218, 233, 249);
				}
				if (canvas.level == 0) {
					makeRoad(0, 152, 121, 77, 105, 77, 45, 111, 83, 50, 116, 54, 9);
				} else if (canvas.level == 1) {
					makeRoad(0, 124, 164, 6, 107, 149, 5, 171, 176, 34, 134, 145, 14);
				} else if (canvas.level == 2) {
					makeRoad(0, 231, 246, 250, 204, 218, 227, 179, 205, 232, 218, 233, 249);
				}
			} catch (Exception e) {
				System.out.println("IO Eroor==" + e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("=================initImage Eroor=======================");
		}
	}

	// 卸载图像
	public final void releaseImages() {
		// Clears the static car and background sprites too, so another race needs loadImages
		// first. The checkpoint and lap state is reset here, not in start.
		if (startImage1 != null) {
			startImage1 = null;
		}
		if (startImage2 != null) {
			startImage2 = null;
		}
		if (barLeft != null) {
			barLeft = null;
		}
		if (barMid != null) {
			barMid = null;
		}
		if (barRight != null) {
			barRight = null;
		}
		if (carImages != null) {
			carImages = null;
		}
		if (colonImage != null) {
			colonImage = null;
		}
		if (treeImages != null) {
			treeImages = null;
		}
		if (treeImagesAlt != null) {
			treeImagesAlt = null;
		}
		if (backgroundImages != null) {
			backgroundImages = null;
		}
		if (smokeImages != null) {
			smokeImages = null;
		}
		if (digitImages != null) {
			digitImages = null;
		}
		if (hudImage != null) {
			hudImage = null;
		}
		if (panelImage != null) {
			panelImage = null;
		}
		if (checkpointImages != null) {
			checkpointImages = null;
		}
		// Stage, lap, lap-seconds index and race end are reset so the next race starts its
		// checkpoint countdown from stage 0, records its lap seconds and takes keys.
		checkpointStage = 0;
		lapIndex = 0;
		checkpointIndex = 0;
		checkpointArmed = 0;
		raceOver = false;
		System.gc();
	}
}
