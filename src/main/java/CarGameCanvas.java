/*
 * Runs a ball-and-paddle game on a MIDP canvas. A background thread steps the game, sleeps 50 ms
 * and asks for a repaint. Key events and paint read and change the same fields, with no locking,
 * and all of them branch on the byte in state. The title scene hands over to the option menu
 * through enterMenu. Once state is STATE_INIT, images and lookup tables load one step per frame.
 * STATE_GAMING then moves up to three balls against the walls, the paddle and a grid of cars read
 * from /data/car<n>, and drops items that switch paddle modes. Level progress is saved in a record
 * store and read back by the constructor.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class CarGameCanvas extends Canvas implements Runnable {

	/**
	 * Fixed at 240 by the constructor. The walls sit 18 px in from each side, and every clamp and
	 * bounce measures from these.
	 */
	public int screenWidth;

	/**
	 * Starts at baseHeight and takes getHeight() while the title scene paints.
	 */
	public int screenHeight;

	/**
	 * Selects what run, paint, keyPressed and keyReleased do. The game thread, key events and
	 * paint all write it, and paint does so through resetToMenu.
	 */
	public byte state;

	/**
	 * State restored when star is pressed on the pause screen. hideNotify leaves it unchanged
	 * while already paused, so a second hide cannot store STATE_GAME_PAUSE here.
	 */
	private byte prevState;

	/**
	 * State the game was in when the option menu was opened from play.
	 */
	public byte savedState;

	/**
	 * Scales the paddle's distance from the bottom: resetBall puts the paddle 23 * baseHeight /
	 * 320 px above the screen bottom, which is 23 px at 320.
	 */
	public static int baseHeight = 320;

	private MenuScene menuScene;

	private MenuCanvas optionScene;

	public static final byte STATE_INIT = 1;

	public static final byte STATE_GAME_START = 9; // 起始动画

	public static final byte STATE_GAMING = 2;

	public static final byte STATE_GAME_OVER = 4;

	public static final byte STATE_GAME_PASS = 5;

	public static final byte STATE_GAME_OVER_TO_MENU = 7;

	public static final byte STATE_GAME_STORY = 11;

	public static final byte STATE_GAME_PAUSE = 10;

	public static final byte STATE_GAME_OPTION = 8;

	/**
	 * Set once a record is found or a save is attempted. resetToMenu reads it to choose the menu's
	 * first selected entry.
	 */
	public static boolean hasSave = false;

	public String recordStoreName = "GameRecord";

	public boolean musicEnabled = true;

	/**
	 * Created lazily by playMusic and kept between plays. stopMusic drops it only when stopping
	 * throws, which makes the next playMusic build a new one.
	 */
	private Player player = null;

	Image splashImage;

	/**
	 * Both this and musicId are only ever 0 in this class, so playMusic rebuilds the player only
	 * when it is null.
	 */
	private int lastPlayerId = 0;

	private int musicId = 0;

	private String[] musicNames = { "Music" };

	/**
	 * playMusic returns at once when this is zero or below.
	 */
	private int musicCount = musicNames.length;

	private GameMIDlet midlet;

	private boolean initialized = false;

	private Random random = new Random();

	Font font = null;

	private Thread gameThread = null;

	/**
	 * While false, playMusic does nothing. It starts true.
	 */
	private boolean playable = true;

	/**
	 * Loading-frame counter. It runs from 0 to 20, steps 1 to 6 do the loading work, and reaching
	 * 21 starts play and resets it to 0. paint uses it to size the progress bar.
	 */
	private int stepCounter = 0;

	private Image backImage = null;

	private int backHalfWidth = 0;

	private int backHeight = 0;

	private Image loadImage = null;

	private int[] scratch = new int[5];

	/**
	 * After the last level, run counts it up to 120, and paint returns to the menu once it reaches
	 * 50.
	 */
	private short idleCount = 0;// 通关成功帧数计时

	/**
	 * Set when carsDestroyed reaches the level's car count. While set, physics stops, cars are
	 * hidden and the pass image shows until passTimer runs out.
	 */
	private boolean levelPassed = false;

	/**
	 * Flipped on every loading step and every played frame. It chooses which of comboA and comboB
	 * is cleared.
	 */
	private boolean blink = false;

	/**
	 * Set by resetBall. While true, the physics block is skipped and ball 0 rides the paddle until
	 * FIRE launches it.
	 */
	private boolean awaitingLaunch = false;

	int frameTimer = 0;

	private int elapsedFrames = 0;

	/**
	 * Current level, from 1 to 10. It is read from the record store, picks the map in loadLevel
	 * and the row of levelInfo, and chooses the banner digit and the background.
	 */
	byte level = 1;

	/**
	 * Starts at 3. A lost ball costs one life while lives is above 0, so a game allows four balls
	 * before STATE_GAME_OVER.
	 */
	private byte lives = 3;

	private Image borderImage = null;

	private Image levelBackImage = null;

	private Image springImage = null;

	private boolean moveRight = false;

	private boolean moveLeft = false;

	/**
	 * Paddle mode. 0 comes from resetBall; 1 and 2 set paddleHalfW to paddleHalfFull and
	 * paddleHalfMin; 3 makes the width swing; 4 adds a second paddle; 6 holds balls on the paddle;
	 * 7 swaps left and right. Only setMode and resetBall change it.
	 */
	private byte mode;

	/**
	 * Distance in px between the two paddle centres in mode 4.
	 */
	private byte paddleGap = 95;

	/**
	 * Set only in mode 7. keyPressed and keyReleased then map LEFT to moveRight and RIGHT to
	 * moveLeft.
	 */
	private boolean controlsSwapped = false;

	/**
	 * In mode 3, swingActive is the growing phase and swingReturn is the shrinking phase.
	 * resetBall starts the growing phase.
	 */
	private boolean swingActive = false;

	private boolean swingReturn = false;

	/**
	 * Reset to 0 on each direction press. moveBar adds 5 while it is below 6, giving 5 px on the
	 * first frame and 10 px after that.
	 */
	private byte moveSpeed = 1;

	private int[] spawnX;

	// 磁力
	private Image magnetImage = null;

	private byte magnetFrameW = 0;

	private byte magnetOffset = 0;

	private byte magnetFrame = 2;

	private Image ballImage = null;

	private byte ballW = 0;

	private byte ballH = 0;

	/**
	 * Top-left corner of each of the three balls. The ball's centre is x + ballRadius.
	 */
	private int[] ballX;

	private int[] ballY;

	/**
	 * Multiplies the table entries when a velocity is built, so it acts as the ball's speed. It is
	 * 10 after resetBall and is copied from ballSpeedBase at each paddle bounce.
	 */
	private byte[] ballDirX;

	/**
	 * Items 1 and 2 set it to 12 or 8 for every ball. The change takes effect at that ball's next
	 * paddle bounce.
	 */
	private byte[] ballSpeedBase;

	/**
	 * 0 means the ball is gone, 1 means it is held on the paddle (mode 6), and 2 means it is
	 * flying. Values above 3 count down one per frame, and 3 becomes 0. A total of zero across all
	 * three balls costs a life.
	 */
	private byte[] ballState;

	/**
	 * While positive, the ball takes one diagonal pixel step per frame instead of normal motion.
	 */
	private byte[] ballTimer;

	private byte ballRadius;

	private int[] velX;

	/**
	 * Pixels per frame. Each value is a table entry times ballDirX, shifted right by 8.
	 */
	private int[] velY;

	/**
	 * Index 0..29 into speedTable and angleTable. It is chosen from where the ball meets the
	 * paddle.
	 */
	private int[] angleIndex;

	private byte paddleWidthBase = 30;

	/**
	 * Per paddle. It is set to 1 when that paddle catches an item and selects the second spring
	 * frame for one paint.
	 */
	private byte[] ballHit;

	/**
	 * Half the paddle width in px. Collisions and wall clamps use paddleX ± paddleHalfW.
	 */
	private byte paddleHalfW = 0;

	private byte paddleHalfFull = 0;

	private byte paddleHalfSmall = 0;

	/**
	 * paddleHalfMin equals 2 * paddleWidthBase - paddleHalfFull, so Min and Full sit equally far
	 * from the base. If Full is 40, Small is 10 and Min is 20.
	 */
	private byte paddleHalfMin = 0;

	private byte springH = 0;

	private byte springW = 0;

	/**
	 * For i in 0..29, with r = floor(sqrt(900 + 4i²)), speedTable[i] = 7680 / r and angleTable[i]
	 * = 512i / r. The pair is a 256-scaled unit vector along (2i, 30): i = 0 gives (0, 256) and i
	 * = 29 gives (228, 118).
	 */
	private int[] speedTable;

	private int[] angleTable;

	/**
	 * Centre x and top y of each paddle. Index 1 is used only in mode 4.
	 */
	private int[] paddleX;

	private int[] paddleY;

	private int[] lastHitIdx;

	/**
	 * The last car a ball toggled between codes 7 and 8. It stops the same ball toggling that car
	 * again on the next frame, and any wall or paddle bounce clears it.
	 */
	private int[] lastHitCar;

	/**
	 * One slot per map cell: [0] is the code, [1] is x and [2] is y. Code 0 is empty and codes 1
	 * to 4 are blast frames counted down by paint. Codes 6, 7 and 8 come from map digits, and
	 * codes 11 to 18 and 31 to 45 come from letters. Hits move 31–39 to 19–27, and 43–45 to 40–42
	 * and then to 28–30.
	 */
	private int[][] cars;

	private int[][] particles;

	private int[] particleTimer;

	private byte comboA;

	private int[] particleLife;

	private byte comboB;

	/**
	 * The 5 by 9 grid sets the size of cars at 45 slots.
	 */
	private byte gridCols = 5;

	private byte gridRows = 9;

	private Image blastImage;

	private byte blastFrameW;

	private byte blastH;

	Image toolsImage;

	/**
	 * Fifteen slots. An id of 0 or below marks the slot as free. spawnEffect gives ids 1..12, and
	 * those fall 5 px per frame.
	 */
	private int[][] effects; // 0-道具id; 1-x; 2-y

	private byte toolFrames = 9;

	byte toolWidth;

	byte toolHeight;

	/**
	 * Counts destroyed cars toward the next item drop. It goes back to 0 at each drop and in
	 * resetBall.
	 */
	private byte itemCounter;

	/**
	 * Compared each frame with levelInfo[level - 1][0]. It is reset when a level starts.
	 */
	private byte carsDestroyed;

	/**
	 * Number of filled slots, counting '0' cells. Every loop over cars stops here.
	 */
	private int carCount = 0;

	// 每关的汽车图表
	private int[][] levelInfo;

	private Image lifeImage = null;

	private byte lifeW;

	private byte lifeH;

	private Image scoreImage = null;

	private byte scoreDigitW;

	private byte scoreDigitH;

	private byte hudY = 4;

	private Image levelImage;

	private byte levelDigitW;

	private byte levelDigitH;

	private Image failImage, passImage, overallPassImage;

	private int passW;

	private byte passH;

	/**
	 * Repaints left to show the level banner. It is set to 10, paint lowers it, and launching
	 * clears it.
	 */
	private byte levelBannerTimer = 20;

	/**
	 * Set to 30 on game over. run counts it down, and paint shows the fail image until it reaches
	 * 0, then returns to the menu.
	 */
	private byte failTimer = 20;

	/**
	 * Set to 40 frames when a level is cleared. FIRE sets it to 0 to skip the wait.
	 */
	private byte passTimer = 20;

	private Image carImageA, carImageB, carImageC, carImageD, carImageE,
			carImageF, carImageG, carImageH, carImageI, carImageJ, carImageK,
			carImageL, carImageM, carImageN, carImageO, carImageP, carImageQ,
			carImageR, carImageS, carImageT;

	/**
	 * Sizes every array for 3 balls, 2 paddles, 15 items, 20 particles and 45 cars. It reads the
	 * saved level, then starts the game thread last, because run begins reading these fields at
	 * once.
	 */
	public CarGameCanvas(GameMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		screenWidth = 240;
		screenHeight = baseHeight;
		cars = new int[gridRows * gridCols][3];
		particles = new int[20][3];
		particleTimer = new int[20];
		particleLife = new int[20];
		ballX = new int[3];
		ballY = new int[3];
		lastHitIdx = new int[3];
		lastHitCar = new int[3];
		ballState = new byte[3];
		ballTimer = new byte[3];
		ballDirX = new byte[3];
		ballSpeedBase = new byte[3];
		effects = new int[15][3];
		velX = new int[3];
		velY = new int[3];
		angleIndex = new int[3];
		speedTable = new int[30];
		angleTable = new int[30];
		spawnX = new int[3];
		paddleX = new int[2];
		paddleY = new int[2];
		ballHit = new byte[2];
		levelInfo = new int[18][2];
		menuScene = new MenuScene(this);
		// Sets level from the record store before any loading step uses it.
		loadRecord();

		// 初始化字体
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		splashImage = ImageLoader.loadImage("/last.png");
		// Must be set before the thread starts, so the first pass of run drives the title scene.
		state = STATE_GAME_START;

		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	private void resetToMenu() {
		clearResultImages();
		releaseImages();
		if (optionScene == null) {
			optionScene = new MenuCanvas(midlet, this);
		}
		if (hasSave) {
			optionScene.selectedIndex = 0;
		} else {
			optionScene.selectedIndex = 1;
		}
		state = STATE_GAME_OVER_TO_MENU;
		stopMusic();
		System.gc();
	}

	// 暂停切出
	protected final void hideNotify() {
		if (state != STATE_GAME_PAUSE) {
			prevState = state;
		}
		stopMusic();
		state = STATE_GAME_PAUSE;
		System.gc();
	}

	public final void run() {
		// Never ends. Each pass does one step for the current state, sleeps 50 ms and requests a
		// repaint. States without a case, such as menu, option, pause and story, only repaint.
		while (true) {
			switch (state) {
			case STATE_GAME_START:
				// 游戏开始画面
				if (menuScene != null) {
					menuScene.update();
				} else {
					// A pause that read this state before enterMenu dropped the scene brings it
					// back on resume; the title is over, so the menu is entered again.
					enterMenu();
				}
				break;
			case STATE_INIT: {
				try {

					// The loading work is spread over frames. Step k runs on the (k+1)th frame of
					// STATE_INIT, and steps 7 to 20 only advance the progress bar.
					switch (stepCounter) {

					case 1:// 载入三个图片
						this.paddleHalfW = this.paddleWidthBase;
						borderImage = Image.createImage("/border.png");
						springImage = Image.createImage("/spring.png");
						springW = (byte) (springImage.getWidth() / 2); // 弹簧的宽
						// paddleHalfFull is a quarter of the two-frame spring strip plus 1.
						// paddleHalfSmall and paddleHalfMin follow from it and from
						// paddleWidthBase, 30.
						this.paddleHalfFull = (byte) (springImage.getWidth() / 4 + 1); // 完全版的弹板长度
						this.paddleHalfSmall = (byte) (this.paddleHalfFull - this.paddleHalfW);
						this.paddleHalfMin = (byte) (this.paddleHalfW - this.paddleHalfSmall);
						this.springH = (byte) springImage.getHeight(); // 弹簧高度
						this.blastImage = Image.createImage("/blast.png"); // 爆炸效果，宽跟高
						this.blastFrameW = (byte) (this.blastImage.getWidth() / 4);// 爆炸的宽
						this.blastH = (byte) this.blastImage.getHeight();// 爆炸的高
						break;

					case 2:// 载入生命和数字图片
						this.lifeImage = Image.createImage("/life.png");
						this.lifeW = (byte) this.lifeImage.getWidth();
						this.lifeH = (byte) this.lifeImage.getHeight();
						// 数字
						this.scoreImage = Image.createImage("/score.png");
						this.scoreDigitW = (byte) (this.scoreImage.getWidth() / 10);
						this.scoreDigitH = (byte) this.scoreImage.getHeight();
						// 逐位开平方，计算速度表和角度表
						for (int i = 0; i < this.speedTable.length; ++i) {
							// value is (2i)² + 30². It is padded to an even digit count and split
							// into two-digit pairs for a digit-by-digit square root. For i = 0,
							// "900" becomes "0900", giving pairs 9 and 0.
							int value = i * 4 * i + 900;
							String string = Integer.toString(value);
							if (string.length() % 2 != 0) {
								string = "0" + string;
							}
							int[] pairs = new int[string.length() / 2];
							String[] pairTexts = new String[pairs.length];
							int[] rootDigits = new int[pairs.length];
							for (int p = 0; p < pairs.length; ++p) {
								pairTexts[p] = string.substring(
										p << 1,
										(p << 1) + 2);
								pairs[p] = Integer.parseInt(pairTexts[p]);
							}
							int remainder = 0;
							for (int d = 0; d < pairs.length; ++d) {
								// Values stay at or below 4264, so there are at most two pairs.
								// For the second pair, base is 20 times the first root digit, as
								// the long-hand method needs. For i = 0 the first digit is 3 (9 -
								// 9 leaves 0), base becomes 60, the second digit is 0, and the
								// root is 30.
								int current = remainder * 100 + pairs[d];
								int base = 0;
								for (int j = 0; j < d; ++j) {
									base = base * 10 + rootDigits[j];
								}
								if (d > 0) {
									base = (base + rootDigits[d - 1]) * 10;
								}
								// Takes the largest digit whose (base + digit) * digit still fits
								// in current. The first digit that overshoots is stepped back by
								// one.
								for (int digit = 0; digit <= 10; ++digit) {
									int product = (base + digit) * digit;
									if (product > current) {
										rootDigits[d] = digit - 1;
										break;
									}
								}
								remainder = current - (base + rootDigits[d]) * rootDigits[d];
							}
							int root = 0;
							for (int j = 0; j < rootDigits.length; ++j) {
								root = root * 10 + rootDigits[j];
							}
							// With root 30 at i = 0, speedTable is 7680 / 30 = 256 and angleTable
							// is 0. At i = 14, root 41 gives 187 and 174.
							this.speedTable[i] = 1536 * 5 / root;
							this.angleTable[i] = i * 2 * 256 / root;
						}
						break;

					case 3:// 装入背景
						this.backImage = Image.createImage("/back.png");
						this.backHalfWidth = this.backImage.getWidth() / 2;
						this.backHeight = this.backImage.getHeight();
						break;

					case 4:// 装入球和磁片
						this.ballImage = Image.createImage("/ball.png");
						this.ballW = (byte) this.ballImage.getWidth();
						this.ballH = (byte) this.ballImage.getHeight();
						this.magnetImage = Image.createImage("/magnetic.png");
						this.magnetFrameW = (byte) (this.magnetImage.getWidth() / 3);
						// Horizontal inset of the magnet strip from the paddle's left end. It is
						// derived from paddleHalfFull, so step 1 must run first.
						this.magnetOffset = (byte) (this.paddleHalfFull - this.magnetFrameW / 2);
						break;

					case 5:// 装入道具
						if (this.toolsImage == null) {
							this.toolsImage = Image.createImage("/tools.png");
						}
						// tools.png is a strip of toolFrames (9) equal frames.
						this.toolWidth = (byte) (this.toolsImage.getWidth() / this.toolFrames);
						this.toolHeight = (byte) this.toolsImage.getHeight();
						break;

					case 6:// 初始化数据
						// Resets the per-game counters, then loads the map for level and places
						// the ball. resetBall relies on ballW from step 4.
						this.lives = 3;
						this.elapsedFrames = 0;
						this.levelBannerTimer = 10;
						this.idleCount = 0;
						this.frameTimer = 0;
						this.carsDestroyed = 0;
						this.loadLevel(this.level);
						this.resetBall();
						break;

					}

				} catch (Exception exception) {
					System.out.println(exception + "  step=" + stepCounter);
				}
				this.blink = !this.blink;
				// The 21st frame ends loading and starts the looping music if enabled. It drops
				// the option scene, so the next menu visit builds a new one.
				if (++stepCounter == 21) {
					this.state = STATE_GAMING;
					if (musicEnabled)
						this.playMusic(0, -1);
					this.optionScene = null;
					this.blink = false;
					stepCounter = 0;
				}

				break;
			}
			case STATE_GAMING: {

				// While the ball waits on the paddle, nothing below runs except the paddle drag at
				// the end of this case.
				if (!this.awaitingLaunch) {
					if (this.levelPassed) {
						if (this.passTimer > 0) {
							--this.passTimer;
						} else if (this.level < 10) {
							++this.level;
							this.elapsedFrames = 0;
							this.levelBannerTimer = 10;
							this.carsDestroyed = 0;
							this.saveRecord(this.recordStoreName);
							this.resetBall();
						} else {
							this.state = STATE_GAME_PASS;
						}
					} else {
						// blink alternates each frame, so each combo counter is cleared every
						// other frame.
						if (this.blink) {
							this.comboB = 0;
						} else {
							this.comboA = 0;
						}

						for (int ball = 0; ball < 3; ball++) {
							if (this.ballTimer[ball] > 0) {
								int nx = 0;
								int ny = 0;
								// Four consecutive timer values trace a small square and end where
								// they began. For 4, 3, 2 and 1 the steps are (-1,-1), (1,-1),
								// (1,1) and (-1,1).
								switch (this.ballTimer[ball] % 4) {
								case 0:
									nx = -1;
									ny = -1;
									break;
								case 1:
									nx = -1;
									ny = 1;
									break;
								case 2:
									nx = 1;
									ny = 1;
									break;
								case 3:
									nx = 1;
									ny = -1;
									break;
								}
								this.ballX[ball] += nx;
								this.ballY[ball] += ny;
								this.ballTimer[ball] = (byte) (this.ballTimer[ball] - 1);
							} else if (this.ballState[ball] == 2) {
								this.ballX[ball] += this.velX[ball];
								this.ballY[ball] += this.velY[ball];
								// Bounces before the paddle and car tests. It handles one wall per
								// call, so it is called again after the car test.
								this.bounceOffWall(ball);
								int count = 1;
								if (this.mode == 4) {
									count = 2;
								}
								for (int b = 0; b < count; b++) {
									// The ball's y must lie between paddleY - ballRadius and
									// paddleY + ballW, its x must be within the paddle span with a
									// small radius-based margin, and it must be moving down.
									if (this.ballY[ball] > this.paddleY[b]
											- this.ballRadius
											&& this.ballY[ball] < this.paddleY[b]
													+ this.ballW
											&& this.ballX[ball] > this.paddleX[b]
													- this.paddleHalfW
													- this.ballRadius
													- this.ballRadius
													/ 2
											&& this.ballX[ball] < this.paddleX[b]
													+ this.paddleHalfW
													- this.ballRadius
													/ 2
											&& this.velY[ball] > 0) {
										// depth is how far the ball passed the contact line, and
										// ratio is that depth as a fraction of one frame in 8.8
										// fixed point. With velY 8 and depth 4, ratio is 128, so
										// the ball moves back by half its velX.
										int depth = this.ballY[ball]
												- this.paddleY[b]
												+ this.ballRadius;
										int ratio = (depth << 8) / this.velY[ball];
										int backX = ratio * this.velX[ball] >> 8;
										this.ballX[ball] -= backX;
										this.ballY[ball] = this.paddleY[b]
												- this.ballRadius;
										this.ballDirX[ball] = this.ballSpeedBase[ball];
										// The ball's centre offset from the paddle centre is
										// scaled to ±29, plus a random -2..2. With paddleHalfW 30
										// and the centre 15 px right, the offset is about 14.
										int offset = (this.ballX[ball]
												+ this.ballRadius - this.paddleX[b])
												* 29 / this.paddleHalfW
												+ this.random.nextInt() % 3;
										this.angleIndex[ball] = Math.abs(offset);
										if (this.angleIndex[ball] > 29) {
											this.angleIndex[ball] = 29;
										}
										if (offset < 0) {
											this.velX[ball] = -1
													* this.ballDirX[ball]
													* this.angleTable[this.angleIndex[ball]];
										} else {
											this.velX[ball] = this.ballDirX[ball]
													* this.angleTable[this.angleIndex[ball]];
										}
										// The arithmetic shift rounds negatives down. Adding 1
										// makes the magnitude match the positive side: -340 >> 8
										// is -2 and becomes -1, the same size as 340 >> 8 = 1.
										this.velX[ball] >>= 8;
										if (this.velX[ball] < 0) {
											this.velX[ball]++;
										}
										if (this.angleIndex[ball] == 2) {
											if (offset < 0) {
												this.velX[ball] = -1;
											} else {
												this.velX[ball] = 1;
											}
										}
										// Always upward after a paddle bounce. At angleIndex 14
										// with ballDirX 10, velY is -1870 >> 8 = -8.
										this.velY[ball] = -1
												* this.ballDirX[ball]
												* this.speedTable[this.angleIndex[ball]];
										this.velY[ball] >>= 8;
										this.lastHitIdx[ball] = -1;
										this.lastHitCar[ball] = -1;
										// In magnet mode the ball sticks: it gets state 1, sits
										// just above the paddle and is clamped inside the paddle
										// span. shiftPaddle then carries it until FIRE.
										if (this.mode == 6) {
											this.ballState[ball] = 1;
											this.ballY[ball] = this.paddleY[b]
													- this.ballRadius - this.ballRadius / 2;
											if (this.ballX[ball] > this.paddleX[b]
													+ this.paddleHalfW
													- this.ballW) {
												this.ballX[ball] = this.paddleX[b]
														+ this.paddleHalfW
														- this.ballW;
											}
											if (this.ballX[ball] < this.paddleX[b]
													- this.paddleHalfW) {
												this.ballX[ball] = this.paddleX[b]
														- this.paddleHalfW;
											}
										} else {
											// Otherwise the part of the frame that was undone is
											// replayed along the new velocity, using the same
											// ratio.
											this.ballX[ball] += this.velX[ball]
													* ratio >> 8;
											this.ballY[ball] += this.velY[ball]
													* ratio >> 8;
										}
									}
								}
								// A ball moving down scans from slot 0, the top map rows. A ball
								// moving up scans from the last slot, the bottom rows. At most one
								// car reacts per frame.
								if (this.velY[ball] > 0) {
									for (int car = 0; car < this.carCount; ++car) {
										if (!this.hitCar(this.ballX[ball],
												this.ballY[ball], car, ball,
												true))
											continue;
										// This box matches the one hitCar tests: a car covers 36
										// by 17 px, widened by the ball's width on the left and
										// top, with the top 4 px trimmed.
										this.reflectBall(
												ball,
												this.cars[car][1]
														- this.ballW,
												this.cars[car][1] + 36,
												this.cars[car][2]
														- this.ballW + 4,
												this.cars[car][2] + 17);
										this.lastHitCar[ball] = car;
										this.lastHitIdx[ball] = -1;
										break;
									}
								} else {
									for (int car = this.carCount - 1; car >= 0; car--) {
										if (!this.hitCar(this.ballX[ball],
												this.ballY[ball], car, ball,
												true))
											continue;
										this.reflectBall(
												ball,
												this.cars[car][1]
														- this.ballW,
												this.cars[car][1] + 36,
												this.cars[car][2]
														- this.ballW + 4,
												this.cars[car][2] + 17);
										this.lastHitCar[ball] = car;
										this.lastHitIdx[ball] = -1;
										break;
									}
								}
								this.bounceOffWall(ball);
								// Once past the bottom edge the ball is gone. If all three are
								// gone, a life is lost below.
								if (this.ballY[ball] > this.screenHeight) {
									this.ballState[ball] = 0;
								}
							} else if (this.ballState[ball] == 3) {
								this.ballState[ball] = 0;
							} else if (this.ballState[ball] > 3) {
								this.ballState[ball] = (byte) (this.ballState[ball] - 1);
							}
						}

						if (this.mode == 3) {
							// Growth pauses while either end is within 18 px of a wall. Shrinking
							// back to paddleHalfMin has no such check.
							if (this.swingActive
									&& this.paddleX[0] - this.paddleHalfW > 18
									&& this.paddleX[0] + this.paddleHalfW < screenWidth - 18) {
								if (this.paddleHalfW < this.paddleHalfFull) {
									this.paddleHalfW = (byte) (this.paddleHalfW + 1);
								} else {
									this.swingActive = false;
									this.swingReturn = true;
								}
							}
							if (this.swingReturn) {
								if (this.paddleHalfW > this.paddleHalfMin) {
									this.paddleHalfW = (byte) (this.paddleHalfW - 1);
								} else {
									this.swingActive = true;
									this.swingReturn = false;
								}
							}
						}
						this.moveBar();
						int paddles = 1;
						if (this.mode == 4) {
							paddles = 2;
						}

						// Moves falling items, applies any item a paddle overlaps, and frees items
						// that fall past the bottom.
						for (int i3 = 0; i3 < 15; ++i3) {
							if (this.effects[i3][0] <= 0) {
								continue;
							}
							if (this.effects[i3][0] < 14) {
								this.effects[i3][2] = this.effects[i3][2]
										+ 5;
							}
							byte b = 0;
							byte b2 = 0;
							if (this.effects[i3][0] < 14) {
								b = this.toolWidth;
								b2 = this.toolHeight;
							}
							// An item is caught when it overlaps the paddle span and its y lies
							// between half an item height above the paddle top and springH below
							// it.
							for (int i4 = 0; i4 < paddles; ++i4) {
								// 如果挂板获得工具
								if (this.effects[i3][2] <= this.paddleY[i4]
										- b2
										/ 2
										|| this.effects[i3][2] >= this.paddleY[i4]
												+ this.springH
										|| this.effects[i3][1] <= this.paddleX[i4]
												- this.paddleHalfW
												- b
										|| this.effects[i3][1] >= this.paddleX[i4]
												+ this.paddleHalfW) {
									continue;
								}
								if (this.effects[i3][0] < 14) {
									// 1 and 2 set every ball's speed to 12 or 8. 3, 4, 5, 7, 8 and
									// 9 switch to modes 1, 2, 7, 6, 4 and 3. 6 splits the ball.
									// Ids 10 to 12 only flash the spring.
									switch (this.effects[i3][0]) {
									case 1:
										for (int i5 = 0; i5 < 3; ++i5) {
											this.ballSpeedBase[i5] = 12;
										}
										break;
									case 2:
										for (int i6 = 0; i6 < 3; ++i6) {
											this.ballSpeedBase[i6] = 8;
										}
										break;
									case 3:
										this.setMode((byte) 1, i4);
										break;
									case 4:
										this.setMode((byte) 2, i4);
										break;
									case 5:
										this.setMode((byte) 7, i4);
										break;
									case 6:
										// Uses the first live ball as the source and fills the
										// empty slots. If balls 0 and 1 are both gone, slots 0 and
										// 1 are copied from ball 2.
										if (this.ballState[0] > 0) {
											if (this.ballState[1] == 0) {
												this.copyBall(1, 0);
											}
											if (this.ballState[2] != 0)
												break;
											this.copyBall(2, 0);
											break;
										}
										if (this.ballState[1] > 0) {
											this.copyBall(0, 1);
											if (this.ballState[2] != 0)
												break;
											this.copyBall(2, 1);
											break;
										}
										this.copyBall(0, 2);
										this.copyBall(1, 2);
										break;
									case 7:
										this.setMode((byte) 6, i4);
										break;
									case 8:
										this.setMode((byte) 4, i4);
										break;
									case 9:
										this.setMode((byte) 3, i4);
										break;
									}
								}
								this.ballHit[i4] = 1;
								this.effects[i3][0] = 0;
							}
							// An item that reaches toolHeight above the bottom without being
							// caught is freed.
							if (this.effects[i3][2] <= this.screenHeight
									- this.toolHeight)
								continue;
							this.effects[i3][0] = 0;
						}
						// Runs once per level, because levelPassed then stops this branch. The
						// next map is loaded at once, which is why paint hides the cars while
						// levelPassed is set.
						if (this.carsDestroyed == this.levelInfo[this.level - 1][0]) {
							this.loadResultImages();
							if (this.level < 10) {
								this.loadLevel(this.level + 1);
							}
							this.levelPassed = true;
							this.passTimer = 40;
						}
						// With lives at 3, three losses bring it to 0, and the fourth loss ends
						// the game.
						if (this.ballState[0] + this.ballState[1] + this.ballState[2] == 0) {
							if (this.lives > 0) {
								this.lives = (byte) (this.lives - 1);
								this.resetBall();
							} else {
								this.state = STATE_GAME_OVER;
								this.failTimer = 30;
								this.loadResultImages();
							}
						}
						this.blink = !this.blink;
						this.elapsedFrames++;
					}
				}
				// moveBar slides the paddle under the waiting ball. The ball is pushed only when
				// it is within 6 px of the trailing end, so its place on the paddle sets the
				// launch angle.
				if (this.awaitingLaunch) {
					int motion = this.moveBar();
					if (this.moveLeft) {
						if (this.ballX[0] > this.paddleX[0]
								+ this.paddleHalfW
								- this.ballW - 6) {
							this.ballX[0] = this.ballX[0] - motion;
						}
					}
					if (this.moveRight) {
						if (this.ballX[0] < this.paddleX[0]
								- this.paddleHalfW + 6) {
							this.ballX[0] = this.ballX[0]
									+ motion;
						}
					}
				}

				break;
			}
			case STATE_GAME_OVER:
				// 游戏失败
				if (failTimer > 0) {
					failTimer--;
				}
				break;
			case STATE_GAME_PASS:
				// 游戏胜利
				if (this.idleCount < 120) {
					this.idleCount += 1;
				}
				break;
			}
			try {
				// The 50 ms sleep sets the pace; work done in a frame adds to it.
				Thread.sleep(50L);
			} catch (InterruptedException interruptedException) {
				System.out.println(interruptedException);
			}
			this.repaint();
		}
	}

	protected final void keyPressed(int keyCode) {
		switch (state) {
		case STATE_GAMING:
			// A key code of ±6 opens the option menu over the game. The same key then still goes
			// through the game-action switch below.
			if (Math.abs(keyCode) == 6) {
				if (this.optionScene == null) {
					this.optionScene = new MenuCanvas(this.midlet, this);
				}
				this.optionScene.selectedIndex = 0;
				this.savedState = this.state;
				this.state = STATE_GAME_OPTION;
				this.stopMusic();
			}
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
			case Canvas.DOWN:
				break;
			case Canvas.LEFT:
				// In mode 7 controlsSwapped is set, and left and right swap. moveSpeed restarts at 0
				// so the paddle accelerates again.
				if (!this.controlsSwapped) {
					this.moveLeft = true;
					this.moveRight = false;
				} else {
					this.moveLeft = false;
					this.moveRight = true;
				}
				// Restarting at 0 lets moveBar accelerate the paddle again from 5 px.
				this.moveSpeed = 0;
				break;
			case Canvas.RIGHT:
				if (!this.controlsSwapped) {
					this.moveLeft = false;
					this.moveRight = true;
				} else {
					this.moveLeft = true;
					this.moveRight = false;
				}
				this.moveSpeed = 0;
				break;
			// FIRE has three uses: launching the waiting ball, skipping the wait after a cleared
			// level, and releasing balls held in magnet mode.
			case Canvas.FIRE:
				if (this.awaitingLaunch) {
					this.levelBannerTimer = 0;
					this.ballState[0] = 2;
					// Same angle rule as a paddle bounce, without the random jitter and without
					// the negative-rounding step.
					int offset = (this.ballX[0] + this.ballRadius - this.paddleX[0]) * 29
							/ this.paddleHalfW;
					this.angleIndex[0] = Math.abs(offset);
					if (this.angleIndex[0] > 29) {
						this.angleIndex[0] = 29;
					}
					if (offset < 0) {
						this.velX[0] = -1 * this.ballDirX[0]
								* this.angleTable[this.angleIndex[0]];
					} else {
						this.velX[0] = this.ballDirX[0]
								* this.angleTable[this.angleIndex[0]];
					}
					this.velX[0] >>= 8;
					this.velY[0] = -1 * this.ballDirX[0]
							* this.speedTable[this.angleIndex[0]];
					this.velY[0] >>= 8;
					this.awaitingLaunch = false;
					this.levelImage = null;
					break;
				}
				if (this.levelPassed) {
					this.passTimer = 0;
					break;
				}
				if (this.mode == 6) {
					for (int i = 0; i < 3; i++) {
						if (this.ballState[i] == 1) {
							this.ballState[i] = 2;
						}
					}
				}
				break;
			}
			break;
		case STATE_GAME_OVER:
			break;
		case STATE_GAME_PASS:
			resetToMenu();
			stopMusic();
			break;
		case STATE_GAME_OVER_TO_MENU:
		case STATE_GAME_OPTION:
			optionScene.handleKey(keyCode);
			break;
		case STATE_GAME_START:
			menuScene.keyPressed(keyCode);
			break;
		case STATE_GAME_PAUSE:
			// Only star ends the pause. Music restarts only when returning to play.
			if (keyCode == Canvas.KEY_STAR) {
				state = prevState;
				if (musicEnabled && state == STATE_GAMING) {
					playMusic(0, -1);
				}
			}
			break;
		}
	}

	protected final void keyReleased(int keyCode) {
		switch (state) {
		case STATE_GAMING:
			// Releasing a key clears the flag that key set. With controlsSwapped, LEFT clears
			// moveRight and RIGHT clears moveLeft.
			switch (this.getGameAction(keyCode)) {
			case Canvas.LEFT:
				if (!this.controlsSwapped) {
					this.moveLeft = false;
					break;
				}
				moveRight = false;
				break;
			case Canvas.RIGHT:
				if (this.controlsSwapped) {
					this.moveLeft = false;
					break;
				}
				moveRight = false;
				break;
			}
			break;
		default:
		}
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		switch (state) {

		case STATE_INIT: {
			g.setColor(0x000000);// 背景填充为黑色
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// 显示加载中文字
			g.setFont(Font.getDefaultFont());
			g.setColor(0xffffff);
			g.drawString("载入中...", (screenWidth - 100) / 2, screenHeight - 100,
					Graphics.TOP | Graphics.LEFT);
			// 绘制加载进度框
			g.setColor(0xff00c7);
			g.drawImage(this.loadImage, (screenWidth - loadImage.getWidth())
					/ 2, screenHeight - 70, Graphics.TOP | Graphics.LEFT);
			// At step 20 the bar is 101 px wide, starting at x = 70.
			int i = stepCounter * 101 / 20;// 绘制加载进度条
			g.fillRect(70, screenHeight - 62, i, 7);
			break;
		}

		case STATE_GAMING: {
			int mx = 0;
			int my = 0;
			g.setColor(0xffffff);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(this.levelBackImage, 0, 0, 0);
			// Cars are hidden once the level is cleared, because cars already holds the next
			// level's map.
			if (!this.levelPassed) {
				for (int i = 0; i < this.carCount; i++) {
					mx = this.cars[i][1];
					my = this.cars[i][2];
					// Car images are strips of 35 px frames. This clip shows one frame, and codes
					// for damaged cars shift the image 35 or 70 px left to reach the next frame.
					g.setClip(mx, my, 35, 22);
					switch (this.cars[i][0]) {
					// Blast codes count down in paint. Code 4 shows frame 0, and code 1 shows
					// frame 3 before the slot becomes 0, so a blast lasts four repaints.
					case 1:
						g.setClip(mx - 2, my - 4, this.blastFrameW, this.blastH);
						g.drawImage(this.blastImage, mx - 2 - 3
								* this.blastFrameW, my - 4, 20);
						this.cars[i][0]--;
						break;
					case 2:
						g.setClip(mx - 2, my - 4, this.blastFrameW, this.blastH);
						g.drawImage(this.blastImage, mx - 2 - 2
								* this.blastFrameW, my - 4, 20);
						this.cars[i][0]--;
						break;
					case 3:
						g.setClip(mx - 2, my - 4, this.blastFrameW, this.blastH);
						g.drawImage(this.blastImage, mx - 2
								- this.blastFrameW, my - 4, 20);
						this.cars[i][0]--;
						break;
					case 4:
						g.setClip(mx - 2, my - 4, this.blastFrameW, this.blastH);
						g.drawImage(this.blastImage, mx - 2, my - 4, 20);
						this.cars[i][0]--;
						break;

					case 12:
						g.drawImage(carImageA, mx, my, 20);
						break;
					case 13:
						g.drawImage(carImageB, mx, my, 20);
						break;
					case 14:
						g.drawImage(carImageC, mx, my, 20);
						break;
					case 15:
						g.drawImage(carImageD, mx, my, 20);
						break;
					case 16:
						g.drawImage(carImageE, mx, my, 20);
						break;
					case 17:
						g.drawImage(carImageF, mx, my, 20);
						break;
					case 18:
						g.drawImage(carImageG, mx, my, 20);
						break;
					case 31:
						g.drawImage(carImageH, mx, my, 20);
						break;
					case 32:
						g.drawImage(carImageI, mx, my, 20);
						break;
					case 33:
						g.drawImage(carImageJ, mx, my, 20);
						break;
					case 34:
						g.drawImage(carImageK, mx, my, 20);
						break;
					case 35:
						g.drawImage(carImageL, mx, my, 20);
						break;
					case 36:
						g.drawImage(carImageM, mx, my, 20);
						break;
					case 37:
						g.drawImage(carImageN, mx, my, 20);
						break;
					case 38:
						g.drawImage(carImageO, mx, my, 20);
						break;
					case 39:
						g.drawImage(carImageP, mx, my, 20);
						break;
					case 43:
						g.drawImage(carImageQ, mx, my, 20);
						break;
					case 44:
						g.drawImage(carImageR, mx, my, 20);
						break;
					case 45:
						g.drawImage(carImageS, mx, my, 20);
						break;
					case 11:
						g.drawImage(carImageT, mx, my, 20);
						break;
					// Codes 40–42 and 19–27 are one hit in, so they show the second frame. Codes
					// 28–30 show the third frame.
					case 40:
						g.drawImage(carImageQ, mx - 35, my, 20);
						break;
					case 41:
						g.drawImage(carImageR, mx - 35, my, 20);
						break;
					case 42:
						g.drawImage(carImageS, mx - 35, my, 20);
						break;
					case 19:
						g.drawImage(carImageH, mx - 35, my, 20);
						break;
					case 20:
						g.drawImage(carImageI, mx - 35, my, 20);
						break;
					case 21:
						g.drawImage(carImageJ, mx - 35, my, 20);
						break;
					case 22:
						g.drawImage(carImageK, mx - 35, my, 20);
						break;
					case 23:
						g.drawImage(carImageL, mx - 35, my, 20);
						break;
					case 24:
						g.drawImage(carImageM, mx - 35, my, 20);
						break;
					case 25:
						g.drawImage(carImageN, mx - 35, my, 20);
						break;
					case 27:
						g.drawImage(carImageP, mx - 35, my, 20);
						break;
					case 26:
						g.drawImage(carImageO, mx - 35, my, 20);
						break;
					case 28:
						g.drawImage(carImageQ, mx - 70, my, 20);
						break;
					case 29:
						g.drawImage(carImageR, mx - 70, my, 20);
						break;
					case 30:
						g.drawImage(carImageS, mx - 70, my, 20);
						break;
					}
				}
			}

			for (int i = 0; i < 15; ++i) {
				if (this.effects[i][0] <= 0 || this.effects[i][0] >= 14)
					continue;
				g.setClip(this.effects[i][1], this.effects[i][2],
						this.toolWidth, this.toolHeight);
				// Item id k shows frame k - 1 of the tools strip.
				g.drawImage(this.toolsImage, this.effects[i][1]
						- (this.effects[i][0] - 1) * this.toolWidth,
						this.effects[i][2], 20);
			}

			for (int ball = 0; ball < 3; ball++) {
				// Only states 1 and 2 are visible. Counting-down states and gone balls are
				// skipped.
				if (this.ballState[ball] >= 3) {
					continue;
				}
				if (this.ballState[ball] < 3 && this.ballState[ball] > 0) {
					g.setClip(this.ballX[ball], this.ballY[ball], this.ballW, this.ballH);
					g.drawImage(this.ballImage, this.ballX[ball], this.ballY[ball], 20);
				}
			}
			drawPaddle(g, 0);
			if (this.mode == 4) {
				drawPaddle(g, 1);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			int ni = 0;
			// 生命
			g.setClip(20, this.hudY, this.lifeW, this.lifeH);
			g.drawImage(this.lifeImage, 20, this.hudY - 3, 20);
			// score.png holds 10 digit frames. Shifting the image left by lives frame widths shows
			// that digit in the clip.
			if (lives < 10) {
				g.setClip(20 + this.lifeW, this.hudY, this.scoreDigitW,
						this.scoreDigitH);
				g.drawImage(this.scoreImage, 20 + this.lifeW
						- (this.lives) * this.scoreDigitW, this.hudY, 20);
			} else {
				ni = (lives / 10) % 10;
				int aa = (lives) % 10;
				g.setClip(20 + this.lifeW, this.hudY, this.scoreDigitW,
						this.scoreDigitH);
				g.drawImage(this.scoreImage, 20 + this.lifeW
						- (ni) * this.scoreDigitW, this.hudY, 20);
				g.setClip(20 + this.lifeW + this.scoreDigitW, this.hudY,
						this.scoreDigitW, this.scoreDigitH);
				g.drawImage(this.scoreImage, 20 + this.lifeW
						+ this.scoreDigitW - (aa) * this.scoreDigitW,
						this.hudY, 20);
			}
			g.setColor(0);
			g.fillRect(169, 6, ni, 9);
			// level.png holds 12 frames. Frames 0 and 1 flank the number, and a digit uses frame
			// digit + 2: level 3 uses frame 5, and level 10 uses frames 3 and 2.
			if (this.levelBannerTimer > 0) {
				if (this.level < 10) {
					g.setClip(this.screenWidth / 2 - 16
							- this.levelDigitW, this.screenHeight / 2
								- 15, this.levelDigitW,
								this.levelDigitH);
					g.drawImage(this.levelImage, this.screenWidth / 2 - 16
							- this.levelDigitW, this.screenHeight / 2 - 15,
							20);
					g.setClip(this.screenWidth / 2 + 16, this.screenHeight / 2
							- 15, this.levelDigitW, this.levelDigitH);
					g.drawImage(this.levelImage, this.screenWidth / 2 + 16
							- this.levelDigitW, this.screenHeight / 2 - 15,
							20);
					g.setClip(this.screenWidth / 2 - 17, this.screenHeight / 2
							- 15, this.levelDigitW, this.levelDigitH);
					g.drawImage(this.levelImage, this.screenWidth / 2 - 17
							- (this.level + 2) * this.levelDigitW,
							this.screenHeight / 2 - 15, 20);
				} else {
					g.setClip(this.screenWidth / 2 - 36 - this.levelDigitW,
							this.screenHeight / 2 - 15, this.levelDigitW,
							this.levelDigitH);
					g.drawImage(this.levelImage, this.screenWidth / 2 - 36
							- this.levelDigitW, this.screenHeight / 2 - 15,
							20);
					g.setClip(this.screenWidth / 2 + 36, this.screenHeight / 2
							- 15, this.levelDigitW, this.levelDigitH);
					g.drawImage(this.levelImage, this.screenWidth / 2 + 36
							- this.levelDigitW, this.screenHeight / 2 - 15,
							20);
					g.setClip(this.screenWidth / 2 - this.levelDigitW,
							this.screenHeight / 2 - 15, this.levelDigitW,
							this.levelDigitH);
					g.drawImage(this.levelImage, this.screenWidth / 2 - 4
							* this.levelDigitW, this.screenHeight / 2 - 15, 20);
					g.setClip(this.screenWidth / 2, this.screenHeight / 2 - 15,
							this.levelDigitW, this.levelDigitH);
					g.drawImage(this.levelImage, this.screenWidth / 2
							- (this.level - 8) * this.levelDigitW,
							this.screenHeight / 2 - 15, 20);
				}
				// The banner timer is lowered here in paint, so its length depends on how often
				// the screen repaints.
				if (this.levelBannerTimer > 0) {
					--this.levelBannerTimer;
				}
			}
			if (this.levelPassed) {
				g.setClip((this.screenWidth - this.passW) / 2,
						(this.screenHeight - this.passH) / 2, this.passW,
						this.passH);
				// Shown for the whole passTimer wait. The final level uses the overall-pass image.
				if (this.level < 10) {
					g.drawImage(this.passImage, (this.screenWidth - this.passW)
							/ 2, (this.screenHeight - this.passH) / 2, 20);
				} else {
					g
							.drawImage(this.overallPassImage,
									(this.screenWidth - this.passW) / 2,
									(this.screenHeight - this.passH) / 2, 20);
				}
			}
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		}
		case STATE_GAME_OVER:
			try {
				// Loaded here if loadResultImages did not supply it. When failTimer reaches 0,
				// paint itself returns to the menu.
				if (this.failImage == null) {
					this.failImage = Image.createImage("/fail.png");// 加载游戏失败图片
				}
				if (failTimer > 0) {
					g.setClip((screenWidth - passW) / 2,
							(screenHeight - passH) / 2, passW, passH);
					g.drawImage(failImage,
							(screenWidth - passW) / 2,
							(screenHeight - passH) / 2, 20);
				} else {
					resetToMenu();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			break;
		case STATE_GAME_PASS:
			// Reaching 50 frames returns to the menu, as does any key press.
			if (idleCount >= 50) {
				releaseImages();
				resetToMenu();
			}
			break;
		case STATE_GAME_START:
			// The only place screenHeight follows the real canvas height.
			if (getHeight() != screenHeight) {
				screenHeight = getHeight();
			}
			// The game thread may drop the scene in enterMenu after state was read here.
			MenuScene scene = menuScene;
			if (scene != null) {
				scene.paint(g);
			}
			break;
		case STATE_GAME_OVER_TO_MENU:
		case STATE_GAME_OPTION:
			optionScene.paintScreen(g);
			break;
		case STATE_GAME_STORY:
			// 游戏故事
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x424242);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x3fc1ee);
			g.setFont(font);
			// The text is clipped 20 px above the bottom edge. The back image shows only its left
			// half.
			g.setClip(0, 0, screenWidth, screenHeight - 20);
			g.drawString("饥肠辘辘的宾狗在野外", 40, 25, 20);
			g.drawString("游荡时，从天上砸下一", 10, 50, 20);
			g.drawString("堆堆的狗饼干。为了填", 10, 75, 20);
			g.drawString("饱肚皮，宾狗奋不顾身", 10, 100, 20);
			g.drawString("扑向食物，它是否能填", 10, 125, 20);
			g.drawString("饱肚皮？请拿出你的反", 10, 150, 20);
			g.drawString("应与判断来喂饱这可怜", 10, 175, 20);
			g.drawString("的小狗吧！", 10, 200, 20);
			g.setClip(22, 285, backHalfWidth, backHeight);
			g.drawImage(this.backImage, 22, 285, 20);
			break;
		case STATE_GAME_PAUSE:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Black fill first, then the splash image and the pause text centred on top.
			g.drawImage(splashImage, 0, 0, 0);
			g.setColor(0xd0208f);
			g.setFont(font);
			g.drawString("中断状态", screenWidth / 2, screenHeight / 2 - 20,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("按*键返回", screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			break;

		}

	}

	/**
	 * Both parameters are ignored. It always plays musicNames[0] as "/Music.mid" and loops it
	 * forever, reusing the existing player when there is one.
	 */
	public final void playMusic(int num, int loops) {
		if (!playable) {
			return;
		}
		if (musicCount <= 0) {
			return;
		}
		// 播放第一首音乐
		musicId = 0;
		try {
			stopMusic();
			if (lastPlayerId != musicId || player == null) {
				player = null;
				player = Manager.createPlayer(getClass().getResourceAsStream(
						"/" + musicNames[0] + ".mid"), "audio/midi");
				player.realize();
				player.setLoopCount(-1);
			}
			player.prefetch();
			player.start();
			lastPlayerId = musicId;
		} catch (Exception e) {
			System.out.println("create player_MID  error" + e);
		}
	}

	/**
	 * Any exception while stopping discards the player, so the next playMusic creates a new one.
	 */
	private void stopMusic() {
		try {
			if (player == null) {
				return;
			}
			player.stop();
		} catch (Exception e) {
			player = null;
		}
	}

	/**
	 * Drops the play images so they can be collected. loadLevel reloads car images as a map needs
	 * them, and resetBall and the loading steps reload the rest.
	 */
	private void releaseImages() {
		this.borderImage = (null);
		this.ballImage = (null);
		this.blastImage = (null);
		this.springImage = (null);
		this.magnetImage = (null);
		this.scoreImage = (null);
		this.lifeImage = (null);
		this.failImage = (null);
		this.passImage = (null);
		this.overallPassImage = (null);
		this.carImageA = (null);
		this.carImageB = (null);
		this.carImageC = (null);
		this.carImageD = (null);
		this.carImageE = null;
		this.carImageF = null;
		this.carImageG = null;
		this.carImageH = null;
		this.carImageI = null;
		this.carImageJ = null;
		this.carImageK = null;
		this.carImageL = null;
		this.carImageM = null;
		this.carImageN = null;
		this.carImageO = null;
		this.carImageP = null;
		this.carImageQ = null;
		this.carImageR = null;
		this.carImageS = null;
		this.carImageT = null;
		System.gc();
	}

	// 加载通关状态下的图片
	private void loadResultImages() {
		// Loads all result images in one try block, so a failure skips the ones after it. passW
		// and passH are taken from the pass image.
		try {
			this.failImage = Image.createImage("/fail.png");
			this.passImage = Image.createImage("/pass.png");
			this.overallPassImage = Image.createImage("/overallpass.png");
			this.passW = this.passImage.getWidth();
			this.passH = (byte) this.passImage.getHeight();
			this.levelImage = Image.createImage("/level.png");
		} catch (Exception exception) {
			System.out.println("load car image error" + exception);
		}
	}

	private void clearResultImages() {
		this.failImage = null;
		this.passImage = null;
		this.overallPassImage = null;
	}

	/**
	 * Picking up the current mode again does nothing, so a second twin item does not rebuild the
	 * pair.
	 */
	private void setMode(byte newMode, int srcIdx) {
		if (this.mode == newMode) {
			return;
		}
		// Leaving twin mode keeps the paddle that caught the item by moving its position and flash
		// state into slot 0.
		if (this.mode == 4) {
			this.paddleX[0] = this.paddleX[srcIdx];
			this.paddleY[0] = this.paddleY[srcIdx];
			this.ballHit[0] = this.ballHit[srcIdx];
		}
		this.paddleHalfW = this.paddleWidthBase;
		this.controlsSwapped = false;
		// Any mode change releases balls held by the magnet.
		for (int i = 0; i < 3; i++) {
			if (this.ballState[i] == 1) {
				this.ballState[i] = 2;
			}
		}
		this.mode = newMode;
		switch (newMode) {
		case 1:
			this.paddleHalfW = this.paddleHalfFull;
			break;
		case 2:
			this.paddleHalfW = this.paddleHalfMin;
			break;
		case 3:
			break;
		case 4:
			// The second paddle goes paddleGap to the right if it fits inside the right wall. If
			// there is no room on the left either, paddle 0 is pushed to the left limit first.
			// Otherwise the pair is built to the left and swapped, so index 0 stays the left
			// paddle.
			if (this.paddleX[0] < screenWidth - 18 - this.paddleGap
					- this.paddleHalfW) {
				this.paddleX[1] = this.paddleX[0] + this.paddleGap;
			} else if (this.paddleX[0] < this.paddleGap + 18 + this.paddleHalfW) {
				this.paddleX[0] = 18 + this.paddleHalfW;
				this.paddleX[1] = this.paddleX[0] + this.paddleGap;
			} else {
				this.paddleX[1] = this.paddleX[0] - this.paddleGap;
				int i = this.paddleX[1];
				this.paddleX[1] = this.paddleX[0];
				this.paddleX[0] = i;
			}
			this.paddleY[1] = this.paddleY[0];
			this.ballHit[1] = this.ballHit[0];
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			this.controlsSwapped = true;
			this.moveLeft = false;
			this.moveRight = false;
			break;
		default:
			this.paddleHalfW = this.paddleWidthBase;
			break;
		}
	}

	/**
	 * The copy starts at the source's place and speed with a random angle. It keeps the source's
	 * horizontal sign and always heads up.
	 */
	private void copyBall(int destIdx, int srcIdx) {
		this.ballState[destIdx] = this.ballState[srcIdx];
		this.ballX[destIdx] = this.ballX[srcIdx];
		this.ballY[destIdx] = this.ballY[srcIdx];
		this.ballDirX[destIdx] = this.ballDirX[srcIdx];
		this.ballSpeedBase[destIdx] = this.ballSpeedBase[srcIdx];
		this.angleIndex[destIdx] = Math.abs(this.random.nextInt() % 30);
		if (this.velX[srcIdx] > 0) {
			this.velX[destIdx] = this.ballDirX[destIdx]
					* this.angleTable[this.angleIndex[destIdx]];
		} else {
			this.velX[destIdx] = -1 * this.ballDirX[destIdx]
					* this.angleTable[this.angleIndex[destIdx]];
		}
		this.velX[destIdx] >>= 8;
		this.velY[destIdx] = -1 * this.ballDirX[destIdx]
				* this.speedTable[this.angleIndex[destIdx]];
		this.velY[destIdx] >>= 8;
		this.lastHitIdx[destIdx] = this.lastHitIdx[srcIdx];
		this.lastHitCar[destIdx] = this.lastHitCar[srcIdx];
	}

	/**
	 * Reads the map one character per cell: '0', '2', '3' and 'a'–'t' fill slots, '\n' starts a
	 * row, and other characters are ignored. Reading stops at end of stream or after 9 rows.
	 */
	private void loadLevel(int n) {
		InputStream textStream = null;
		int read = 0;
		int row = 0;
		int col = 0;
		carCount = 0;
		int d = 0;
		try {

			textStream = getClass().getResourceAsStream("/data/car" + n);
			do {
				read = textStream.read();
				if (read == -1 || row >= gridRows)
					break;
				switch (read) {
				case '2':
					cars[carCount][0] = 6;
					// Column c and row r give x = 36c + 30 and y = 17r + 28, so the second cell of
					// row 2 is at (66, 62).
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					col++;
					carCount++;
					break;
				case '3':
					cars[carCount][0] = 7;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					carCount++;
					col++;
					break;
				case 'a':
					cars[carCount][0] = 12;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageA == null) {
						carImageA = Image.createImage("/cara.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'b':
					cars[carCount][0] = 13;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageB == null) {
						carImageB = Image.createImage("/carb.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'c':
					cars[carCount][0] = 14;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageC == null) {
						carImageC = Image.createImage("/carc.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'd':
					cars[carCount][0] = 15;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageD == null) {
						carImageD = Image.createImage("/card.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'e':
					cars[carCount][0] = 16;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageE == null) {
						carImageE = Image.createImage("/care.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'f':
					cars[carCount][0] = 17;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageF == null) {
						carImageF = Image.createImage("/carf.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'g':
					cars[carCount][0] = 18;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageG == null) {
						carImageG = Image.createImage("/carg.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'h':
					cars[carCount][0] = 31;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageH == null) {
						carImageH = Image.createImage("/carh.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'i':
					cars[carCount][0] = 32;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageI == null) {
						carImageI = Image.createImage("/cari.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'j':
					cars[carCount][0] = 33;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageJ == null) {
						carImageJ = Image.createImage("/carj.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'k':
					cars[carCount][0] = 34;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageK == null) {
						carImageK = Image.createImage("/cark.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'l':
					cars[carCount][0] = 35;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageL == null) {
						carImageL = Image.createImage("/carl.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'm':
					cars[carCount][0] = 36;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageM == null) {
						carImageM = Image.createImage("/carm.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'n':
					cars[carCount][0] = 37;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageN == null) {
						carImageN = Image.createImage("/carn.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'o':
					cars[carCount][0] = 38;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageO == null) {
						carImageO = Image.createImage("/caro.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'p':
					cars[carCount][0] = 39;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageP == null) {
						carImageP = Image.createImage("/carp.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'q':
					cars[carCount][0] = 43;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageQ == null) {
						carImageQ = Image.createImage("/carq.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 'r':
					cars[carCount][0] = 44;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageR == null) {
						carImageR = Image.createImage("/carr.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 's':
					cars[carCount][0] = 45;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageS == null) {
						carImageS = Image.createImage("/cars.png");
					}
					col++;
					carCount++;
					d++;
					break;
				case 't':
					cars[carCount][0] = 11;
					cars[carCount][1] = col * 36 + 30;
					cars[carCount][2] = row * 17 + 18 + 10;
					if (carImageT == null) {
						carImageT = Image.createImage("/cart.png");
					}
					col++;
					carCount++;
					d++;
					break;
				// Keeps the slot so positions stay in step with columns. Code 0 is neither drawn
				// nor hit.
				case '0':
					cars[carCount][0] = 0;
					carCount++;
					col++;
					break;
				case '\n':
					row++;
					col = 0;
					break;

				}
			} while (true);
			textStream.close();

		} catch (Exception exception) {
			System.out.println("create carmap error E = " + exception);
		}
		// d counts only the letter cells, the cars that can end in a blast.
		this.levelInfo[n - 1][0] = d;
		this.levelInfo[n - 1][1] = 2000 + n / 5 * 1000;
	}

	/**
	 * Mirrors the ball back across the first wall it has crossed, checking left, right, then top.
	 * ballX 15 becomes 21 with velX negated.
	 */
	private void bounceOffWall(int ball) {
		if (this.ballX[ball] < 18) {
			this.velX[ball] = -1 * this.velX[ball];
			this.ballX[ball] = 2 * 18 - this.ballX[ball];
			this.lastHitIdx[ball] = -1;
			this.lastHitCar[ball] = -1;
		} else if (this.ballX[ball] > screenWidth - 18
				- this.ballW) {
			this.velX[ball] = -1 * this.velX[ball];
			this.ballX[ball] = 2
					* (screenWidth - 18 - this.ballW)
					- this.ballX[ball];
			this.lastHitIdx[ball] = -1;
			this.lastHitCar[ball] = -1;
		} else if (this.ballY[ball] < 23) {
			this.velY[ball] = -1 * this.velY[ball];
			this.ballY[ball] = 23 + (23 - this.ballY[ball]);
			this.lastHitIdx[ball] = -1;
			this.lastHitCar[ball] = -1;
		}
	}

	/**
	 * Chooses the face struck by comparing |dx * vy| with |dy * vx|, a cross-multiplied comparison
	 * of the x and y crossing distances. velX 4, velY -6, one px past the left face and 6 px below
	 * the bottom face gives 6 < 24, so this is a side hit: velX becomes -4 and the ball moves to 1
	 * px left of the face. Equal values flip both axes.
	 */
	private void reflectBall(int ball, int x1, int x2, int y1, int y2) {
		if (this.velX[ball] == 0) {
			this.velY[ball] = -1 * this.velY[ball];
			return;
		}
		int farX = this.velX[ball] > 0 ? x1 : x2;
		int farY = this.velY[ball] > 0 ? y1 : y2;
		int xProj = Math.abs((this.ballX[ball] - farX) * this.velY[ball]);
		int yProj = Math.abs((this.ballY[ball] - farY) * this.velX[ball]);
		if (xProj == yProj) {
			this.velY[ball] = -1 * this.velY[ball];
			this.velX[ball] = -1 * this.velX[ball];
		} else if (xProj < yProj) {
			this.velX[ball] = -1 * this.velX[ball];
			this.ballX[ball] = this.ballX[ball] - 2
					* (this.ballX[ball] - farX);
		} else {
			this.velY[ball] = -1 * this.velY[ball];
			this.ballY[ball] = this.ballY[ball] - 2
					* (this.ballY[ball] - farY);
		}
	}

	/**
	 * Returns true only when the ball should bounce off this car. The return value also advances
	 * the car's damage or starts its blast.
	 */
	private boolean hitCar(int BallX, int BallY, int carIdx, int ball,
			boolean markHit) {
		boolean destroyed = false;
		int carPixel = 0;
		int adjust = 0;
		if (this.cars[carIdx][0] == 6) {
			adjust = 2;
		}
		// Codes 6 to 8: code 6 never reacts. Codes 7 and 8 swap with each other and return false,
		// so the ball passes through them.
		if (this.cars[carIdx][0] > 5 && this.cars[carIdx][0] < 9) {
			if (BallX > this.cars[carIdx][1] + adjust - this.ballW
					&& BallX < this.cars[carIdx][1] - adjust + 36
					&& BallY > this.cars[carIdx][2] - this.ballW + 4
					&& BallY < this.cars[carIdx][2] + 17
					&& this.cars[carIdx][0] != 6) {
				if (this.cars[carIdx][0] == 7 && this.lastHitCar[ball] != carIdx) {
					this.lastHitCar[ball] = carIdx;
					this.cars[carIdx][0] = 8;
					destroyed = false;
				} else if (this.cars[carIdx][0] == 8
						&& this.lastHitCar[ball] != carIdx) {
					this.lastHitCar[ball] = carIdx;
					this.cars[carIdx][0] = 7;
					destroyed = false;
				}
			}
		} else if (this.cars[carIdx][0] > 9) {
			if (BallX > this.cars[carIdx][1] - this.ballW
					&& BallX < this.cars[carIdx][1] + 36
					&& BallY > this.cars[carIdx][2] - this.ballW + 4
					&& BallY < this.cars[carIdx][2] + 17) {
				// Codes 11 to 30 become blast code 4, and these cars are the only ones counted
				// toward carsDestroyed.
				if (this.cars[carIdx][0] <= 30) {
					// Only cars that reach the blast add to carsDestroyed, so each map letter
					// counts once however many hits it takes. The level ends when carsDestroyed
					// equals d from loadLevel. itemCounter starts counting at the fifth destroyed
					// car, and every third counted car drops an item, so the first item falls on
					// the seventh.
					if (carsDestroyed > 3) {
						this.itemCounter = (byte) (this.itemCounter + 1);
					}
					this.carsDestroyed = (byte) (this.carsDestroyed + 1);
					if (this.itemCounter == 3) {
						this.spawnEffect(this.cars[carIdx][1],
								this.cars[carIdx][2]);
						this.itemCounter = 0;
					}
					this.cars[carIdx][0] = 4;
					destroyed = true;
				} else if (this.cars[carIdx][0] <= 42) {
					this.cars[carIdx][0] = this.cars[carIdx][0] - 12;
					destroyed = true;
				} else if (this.cars[carIdx][0] <= 45) {
					this.cars[carIdx][0] = this.cars[carIdx][0] - 3;
					destroyed = true;
				} else if (this.cars[carIdx][0] <= 46) {
					destroyed = true;
				}
			}
		}
		return destroyed;
	}

	/**
	 * Places a random item 1..12 in the first free slot. With all fifteen slots in use, no item is
	 * dropped.
	 */
	private void spawnEffect(int BallX, int BallY) {
		for (int i = 0; i < 15; i++) {
			if (this.effects[i][0] <= 0) {
				this.effects[i][0] = 1 + Math.abs(this.random
						.nextInt() % 12);
				this.effects[i][1] = BallX + 4;
				this.effects[i][2] = BallY + 5;
				break;
			}
		}
	}

	/**
	 * moveSpeed is set to 0 on each key press and grows by 5 per frame while below 6: 5 on the
	 * first frame, then 10. Movement stops 18 px from each side, and the shortened step is
	 * returned. In twin mode the left limit is checked on paddle 0 and the right limit on paddle
	 * 1, and paddle 1 is then pinned paddleGap to the right.
	 */
	private int moveBar() {
		if (this.moveLeft || this.moveRight) {
			if (this.moveSpeed < 6) {
				this.moveSpeed = (byte) (this.moveSpeed + 5);
			}
		}
		int motion = this.moveSpeed;
		// In twin mode shiftPaddle moves only paddle 0, and paddle 1 is then pinned paddleGap to
		// its right.
		if (this.mode != 4) {
			if (this.moveLeft) {
				if (this.paddleX[0] - this.paddleHalfW > motion + 18) {
					this.shiftPaddle(-1 * motion);
				} else {
					motion = this.paddleX[0] - this.paddleHalfW - 18;
					this.shiftPaddle(-1 * motion);
				}
			}
			if (this.moveRight) {
				if (this.paddleX[0] + this.paddleHalfW < screenWidth - 18
						- motion) {
					this.shiftPaddle(this.moveSpeed);
				} else {
					motion = screenWidth - 18 - this.paddleX[0]
							- this.paddleHalfW;
					this.shiftPaddle(motion);
				}
			}
		} else {
			if (this.moveLeft) {
				if (this.paddleX[0] - this.paddleHalfW > motion + 18) {
					this.shiftPaddle(-1 * motion);
				} else {
					motion = this.paddleX[0] - this.paddleHalfW - 18;
					this.shiftPaddle(-1 * motion);
				}
			}
			if (this.moveRight) {
				if (this.paddleX[1] + this.paddleHalfW < screenWidth - 18
						- motion) {
					this.shiftPaddle(motion);
				} else {
					motion = screenWidth - 18 - this.paddleX[1]
							- this.paddleHalfW;
					this.shiftPaddle(motion);
				}
			}
			this.paddleX[1] = this.paddleX[0] + this.paddleGap;
		}
		return motion;
	}

	/**
	 * Balls held by the magnet (state 1) move with the paddle.
	 */
	private void shiftPaddle(int offset) {
		this.paddleX[0] = this.paddleX[0] + offset;
		for (int i = 0; i < 3; i++) {
			if (this.ballState[i] != 1)
				continue;
			this.ballX[i] = this.ballX[i] + offset;
		}
	}

	/**
	 * Puts the paddle in the middle in mode 0 with the ball resting on it, then clears items and
	 * timers. It reloads the banner and the background, choosing the background by level parity.
	 */
	private void resetBall() {
		this.lastHitIdx[0] = -1;
		this.lastHitCar[0] = -1;
		this.paddleX[0] = screenWidth / 2;
		// 23 px above the bottom at baseHeight 320.
		this.paddleY[0] = screenHeight - 23 * CarGameCanvas.baseHeight / 320;
		this.paddleHalfW = this.paddleWidthBase;
		this.mode = 0;
		this.passTimer = 0;
		this.controlsSwapped = false;
		this.swingActive = true;
		this.swingReturn = false;
		this.moveLeft = false;
		this.moveRight = false;
		this.levelPassed = false;
		this.awaitingLaunch = true;
		this.ballHit[0] = 0;
		this.ballHit[1] = 0;
		// ballW must be known here, so step 4 has to run before step 6 calls this.
		this.ballRadius = (byte) (this.ballW / 2);
		this.ballX[0] = this.paddleX[0] - this.ballRadius;
		this.ballY[0] = this.paddleY[0] - this.ballRadius;
		this.ballTimer[0] = 0;
		this.ballTimer[1] = 0;
		this.ballTimer[2] = 0;
		// State 2 with zero velocity. The physics block skips it until FIRE because awaitingLaunch
		// is set.
		this.ballState[0] = 2;
		this.ballState[1] = 0;
		this.ballState[2] = 0;
		this.spawnX[0] = 285 + this.random.nextInt() % 70;
		this.spawnX[1] = screenWidth - 18 + 1;
		this.spawnX[2] = 183;
		this.ballDirX[0] = 10;
		this.ballSpeedBase[0] = 10;
		this.itemCounter = 0;
		for (int i = 0; i < 20; i++) {
			this.particles[i][0] = 0;
		}
		for (int i1 = 0; i1 < 15; i1++) {
			this.effects[i1][0] = 0;
		}
		this.comboA = 0;
		this.comboB = 0;
		try {
			if (this.levelImage == null) {
				this.levelImage = Image.createImage("/level.png");
			}// 加载关卡文字图片

			// Odd levels load levelBack2 and even levels load levelBack1.
			this.levelBackImage = Image.createImage("/levelBack"
					+ (this.level % 2 + 1) + ".png");
			this.levelDigitW = (byte) (this.levelImage.getWidth() / 12);
			this.levelDigitH = (byte) this.levelImage.getHeight();
		} catch (Exception exception) {
			System.out.println("load car image error" + exception);
		}
		this.clearResultImages();
		System.gc();
	}

	/**
	 * Draws the spring in two clipped halves so one image can show any paddle width. ballHit picks
	 * the flash frame.
	 */
	private void drawPaddle(Graphics g, int index) {
		g.setClip(this.paddleX[index] - this.paddleHalfW + 2,
				this.paddleY[index], this.paddleHalfW, this.springH);
		g.drawImage(this.springImage, this.paddleX[index] - this.paddleHalfW
				- this.ballHit[index] * this.springW + 1, this.paddleY[index],
				20);
		// The right half clips from the centre and shifts the image so its right end lines up with
		// the paddle's right end.
		g.setClip(this.paddleX[index], this.paddleY[index], this.paddleHalfW - 5,
				this.springH);
		g.drawImage(this.springImage, this.paddleX[index]
				- (2 * this.paddleHalfFull - this.paddleHalfW)
				- this.ballHit[index] * this.springW - 4, this.paddleY[index],
				20);
		if (this.mode == 6) {
			// Cycles the magnet frames 0, 1, 2 once per paint. Starting at 2, the first paint
			// shows frame 0.
			if (this.magnetFrame > 1) {
				this.magnetFrame = 0;
			} else {
				this.magnetFrame = (byte) (this.magnetFrame + 1);
			}
			g.setClip(this.paddleX[index] - this.paddleHalfW + this.magnetOffset,
					this.paddleY[index] - 1, 2 * (this.paddleHalfW - this.magnetOffset),
					this.springH);
			g.drawImage(this.magnetImage, this.paddleX[index] - this.paddleHalfW
					+ this.magnetOffset - this.magnetFrame
					* this.magnetFrameW, this.paddleY[index] - 1, 20);
		}
		// The flash lasts one paint.
		if (this.ballHit[index] > 0) {
			this.ballHit[index] = 0;
		}
	}

	/**
	 * Prepares the option scene and the loading images, then leaves the title. state changes
	 * before menuScene is dropped; run and paint both cope with a null scene.
	 */
	public final void enterMenu() {
		if (optionScene == null) {
			optionScene = new MenuCanvas(midlet, this);
		}
		try {
			if (loadImage == null) {
				loadImage = Image.createImage("/load.png");
			}
			if (this.toolsImage == null) {
				this.toolsImage = Image.createImage("/tools.png");
			}
			this.toolWidth = (byte) (this.toolsImage.getWidth() / this.toolFrames);
			this.toolHeight = (byte) this.toolsImage.getHeight();
		} catch (Exception e) {

		}
		state = STATE_GAME_OVER_TO_MENU;
		menuScene = null;
	}

	/**
	 * Opens the store, creating it when absent. It reads records from 1 up to the next free id,
	 * and the last record's first byte becomes level. Any exception ends the scan with level as
	 * read so far.
	 */
	public final void loadRecord() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			if (rs.getNumRecords() > 0) {
				hasSave = true;
				byte[] data = null;

				for (int i = 1; i < rs.getNextRecordID(); i++) {
					data = rs.getRecord(i);
					this.level = data[0];
				}
			} else {
				this.level = 1;
			}
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 存档：保存当前关卡
	 */
	private void saveRecord(String storeName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);

			// Five bytes, of which only the first, the level, is set.
			byte[] scoreData = {
					(byte) level, 0, 0, 0, 0
			};

			// Overwrites record 1 when any record exists, otherwise adds one.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, scoreData, 0, scoreData.length);
			} else {
				rs.addRecord(scoreData, 0, scoreData.length);
			}
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
			// Set in finally, so it becomes true even when the write throws.
			hasSave = true;
		}
	}
}
