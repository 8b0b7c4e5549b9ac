/*
 * Runs one level of a diamond-grid tile game on a full-screen canvas. A background thread ticks
 * about every 60 ms: it applies input saved by the key callbacks, moves the bomb, camera and
 * sprites, counts down timers and repaints. The map is a flat byte array: getTileIndex and
 * setCursorFromTile convert between world pixels and cell numbers using the row strides diagStepX
 * and diagStepY. The game area lives in a wrap-around back buffer, so drawMap only redraws the
 * strips that scroll into view, and paint joins the four quadrants back together. screenState
 * selects the mode: 0 play, 1 map overview, 2 switch animation, 3 sign text, 5 end banner, 6
 * terminal menu, 10 shutdown. When the loop stops, the thread drops the level's static tables,
 * updates level progress and hands control back to the midlet.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas {

	/**
	 * Sprite indices currently shown (flag 0x4); only the first activeCount entries are valid.
	 * rebuildSpriteVisibility refills the list and updateSprites re-sorts it by depth every tick.
	 */
	public static int[] activeIndices;

	public static int activeCount;

	/**
	 * Cell geometry in pixels: 16 wide, 8 per half-row step, 4 per quarter. getTileIndex and
	 * drawMap also hard-code 16 and 8 through masks and divisions, so these values must stay in
	 * step with them.
	 */
	public static int tileWidth;

	public static int halfTileWidth;

	public static int halfTileHeight;

	public static int quarterTileHeight;

	/**
	 * Screen height minus hudHeight; this is also the height of the back buffer.
	 */
	int gameAreaHeight;

	int viewWidth;

	public static int spriteHalfWidth;

	public static int spriteHalfHeight;

	/**
	 * String indices into strings for the terminal menu. The last entry closes the menu. Entry 0
	 * is replaced per level and by terminal progress.
	 */
	public byte[] terminalMenuItems;

	/**
	 * Pairs {cell, sprite index}: entering a cell holding tile 66 calls update() on every sprite
	 * linked to that cell.
	 */
	public static int[][] triggerLinks;

	/**
	 * Stride between cells in the flat map. One map row holds diagStepX + diagStepY cells, and
	 * adding that sum moves exactly one row (8 px) down at the same x.
	 */
	public static int diagStepY;

	public byte[] pauseMenuItems;

	/**
	 * Rows 2*facingDir and 2*facingDir+1 hold the x and y offsets used to place the nine blast
	 * sprites when a thrown item lands.
	 */
	public static byte[][] spawnOffsets;

	public static int diagStepX;

	public int hudHeight;

	/**
	 * One entry per decoration kind, as read by paint: [0] image, [1] frame width, [2] height, [3]
	 * frame count, [6] and [7] x and y anchor offsets.
	 */
	public static byte[][] effectSpecs;

	int selectedSpriteIndex;

	/**
	 * Counters read and changed by the play code: [0] bombs for throwBomb, [1] items for the
	 * thrown blast, [2] health capped at 99, [3] spent to open locked doors. Pickups cap [0] and
	 * [1] at 6.
	 */
	public static byte[] playerStats;

	/**
	 * Number of cells in tileMap and tileOwner; callers of the scan loops bound their indices by
	 * it.
	 */
	public static int mapSize;

	/**
	 * Output of setCursorFromTile, shared by every caller, so it must be read right after the call
	 * and before the next one.
	 */
	public static int cursorWorldX;

	public static int cursorWorldY;

	/**
	 * Per-row widths of the black corner fill that paint draws while a switch animation runs
	 * (state 2).
	 */
	public static final byte[] vignetteInsets;

	/**
	 * World extent in pixels. The camera is clamped to this minus the view size, and the player to
	 * the extent itself.
	 */
	public static int maxScrollX;

	/**
	 * Screen offset where the camera wants the player. Movement keys set it to a threshold on the
	 * side opposite the motion, so more of the map ahead stays in view.
	 */
	public int focusX;

	/**
	 * Dead-zone bounds measured from the rendered view's corner: while the player stays inside
	 * them, updateCamera keeps the current view.
	 */
	public int leftThreshold;

	public int rightThreshold;

	public int focusY;

	public int topThreshold;

	public int bottomThreshold;

	public static int maxScrollY;

	/**
	 * All level sprites. Slots 0 to 8 are reused as blast markers, and the blasts only destroy
	 * active sprites with an index above 9.
	 */
	public static Entity[] sprites;

	/**
	 * Per player frame: [0],[1] source offsets inside images[1], [2] width, [3] height, [4]
	 * horizontal anchor.
	 */
	public static int[][] playerFrames;

	/**
	 * Event bits collected during a tick and cleared by playFeedback. Bits 0x1, 0x2, 0x4 and 0x8
	 * make it play a beep; the other bits are set but only cleared.
	 */
	int pendingFlags;

	Sound beep;

	boolean suspended;

	/**
	 * Actual bombs and items gained from the last pickup after the cap of 6; the pickup message
	 * draws this many icons.
	 */
	int gainedBombs;

	int gainedItems;

	/**
	 * Paints left for the pickup message; in play, the next key press clears it and does nothing
	 * else.
	 */
	int messageTimer;

	/**
	 * Wrap-around copy of the game area. scrollPixelX and scrollPixelY mark where the view's
	 * top-left pixel sits inside it.
	 */
	public Image backBuffer;

	Graphics backGraphics;

	/**
	 * Nearest sprite roughly in the facing direction, recomputed by each updateSprites call; -1
	 * when there is none.
	 */
	int targetIndex;

	/**
	 * Counts presses of key 10 while the pause menu is open; the eleventh press completes the
	 * level.
	 */
	int exitPressCount;

	boolean blinkPhase;

	/**
	 * Set by keyPressed on the event thread and handled on the game thread, so the pause menu
	 * state is only changed by the loop. -1 means no request.
	 */
	int pendingAction;

	Font font;

	/**
	 * Text line spacing: 110% of the small system font height.
	 */
	int lineHeight;

	/**
	 * Thrown-object state. [0] is the phase: -1 idle, 0 to 10 in flight, -100 bomb bursts, -101
	 * item lands, and -64 to -2 a cooldown counting up to -1. [1],[2] current position, [3],[4]
	 * start, [5],[6] target, [7] height above ground, [8] starting height.
	 */
	public int[] bombState;

	int screenHeight;

	/**
	 * Twenty rows of twelve player frame numbers. The row is a base (0 idle, 4 walking, 8 attack,
	 * 12 bomb, 16 item) plus facingDir, and the column is animTick.
	 */
	byte[][] playerAnimFrames;

	public static int playerWidth;

	public static int playerHeight;

	/**
	 * 0 up, 1 right, 2 down, 3 left, as set by keys 2, 6, 8 and 4.
	 */
	public static int facingDir;

	/**
	 * Set from the tile under the player: 1 on tile 44, 2 on tile 43, else 0. It lifts the drawn
	 * player by 5 or 11 px and changes which tiles block.
	 */
	public static int climbState;

	/**
	 * Player world position in pixels. While a sprite is steered (controlMode 2) these track that
	 * sprite, and the walker's spot waits in savedPlayerX and savedPlayerY.
	 */
	public static int playerX;

	public static int playerY;

	/**
	 * Index into signTexts of the sign being read in state 3.
	 */
	int signLine;

	/**
	 * Last switch sprite used; the overview circles the cells it changes.
	 */
	int lastSpriteIndex;

	/**
	 * Sprite that levels 1 and 5 let the player steer from the terminal; it is copied into
	 * controlledSprite when the screen is built.
	 */
	public static int steerableSprite = -1;

	public static Image[] images;

	/**
	 * Ticks from 0 to 79 and wraps; it is reset on each updateSprites call.
	 */
	int frameCounter;

	/**
	 * Column into playerAnimFrames, 0 to 11. paint advances it and every key press resets it to 0.
	 * Throws fire only at 8 and contact damage applies only at 1.
	 */
	int animTick;

	int lastKey;

	boolean actionHeld;

	boolean keyReleasedFlag;

	boolean keyDown;

	/**
	 * Last row in the depth-sorted activeIndices that lies above the player's depth. paint draws
	 * the player right after that row, and -1 means before every sprite.
	 */
	public static int nearestSpriteRow;

	public int terminalSelection;

	/**
	 * Level-6 terminal bits 1, 2 and 4; the value 7 (all three set) stops the timer and allows the
	 * exit.
	 */
	public int terminalsDone;

	/**
	 * Cell of the terminal last opened; activateMenuItem chooses its effect from it.
	 */
	public int terminalCell;

	public static String[] signTexts;

	/**
	 * Cell the player stood on at the last check. Tile triggers fire only when this changes, so
	 * standing still does not repeat them.
	 */
	int lastTileIdx;

	/**
	 * Cell under the player at the previous updateCamera; a change of tile kind away from it can
	 * start the walls lowering.
	 */
	int lastGroundTile;

	private static Random random;

	/**
	 * Horizontal pixel offset of banner text. Each drawTextBanner call advances it, and it wraps
	 * to -screenWidth once past the text width.
	 */
	int textScroll;

	/**
	 * Sign page count, kept between 1 and 5 by the sign keys.
	 */
	public int signPage;

	/**
	 * Centre of the overview map in overview units: x in cells along a half-row, y in half-rows.
	 */
	public int overviewX;

	public int overviewY;

	/**
	 * Pause choice: 0 closes the menu, 1 and 2 stop the loop, and 2 also destroys the application
	 * after cleanup.
	 */
	public int pauseSelection;

	/**
	 * Indexed by tileSubLookup results 0 to 4: 0 moves a row back (-diagStepX), 1 moves
	 * -diagStepY, 2 keeps the cell, 3 moves +diagStepY, 4 moves a row on (+diagStepX).
	 */
	static byte[] dirColOffsets;

	static byte[] dirRowOffsets;

	/**
	 * True while wall tiles near the player have been swapped by lowerWallsAlong; toggleWalls
	 * swaps every kind-7 tile back and clears it.
	 */
	boolean wallsLowered;

	/**
	 * [subY 0..7][subX 0..15] gives a direction index that moves the base cell of getTileIndex to
	 * the neighbouring cell the pixel falls in.
	 */
	public static byte[][] tileSubLookup;

	/**
	 * Wrap offsets inside backBuffer, each in the range 0 to the buffer size minus 1.
	 */
	int scrollPixelX;

	int scrollPixelY;

	/**
	 * Animated decorations: [0],[1] world position, [2] base cell, [3] visible flag set by
	 * updateDecorations, [4] index into effectSpecs, [5] frame counter.
	 */
	public static int[][] decorations;

	boolean pauseMenuOpen;

	boolean firstFrame;

	/**
	 * Tile id per cell, used as the index into tileProps. Ids 0, 43 and 44 draw no tile image, and
	 * their cells show the sprite that owns them instead.
	 */
	public static byte[] tileMap;

	/**
	 * tileOwner value plus 125 is the index of the sprite that owns the cell. -126 and -127 mean
	 * no owner; -127 becomes -126 once the cell scrolls into view or unlockTiles runs.
	 */
	public static byte[] tileOwner;

	/**
	 * Where the camera wants to be. renderedLeft and renderedTop hold the world corner the back
	 * buffer shows now, and the main loop closes the gap by drawing strips.
	 */
	int cameraLeft;

	int renderedLeft;

	int cameraTop;

	int renderedTop;

	/**
	 * Background image tiled under the whole map before any cells are drawn.
	 */
	public static Image tileSheet;

	/**
	 * Makes the loop call handleKey with repeat set even when no key is held, so tile triggers and
	 * collisions are checked again at the current position.
	 */
	public boolean redrawNeeded;

	/**
	 * Requests a full back-buffer redraw on the next tick instead of strip scrolling; also
	 * disables the camera dead zone for that tick.
	 */
	public static boolean mapDirty;

	/**
	 * On a full redraw, true moves the view to the camera target. False keeps the view where it is
	 * and pulls the target back, so a map change redraws without a jump.
	 */
	boolean snapCamera;

	public boolean hudDirty = true;

	/**
	 * Walker position saved while another sprite is steered, restored by updateCamera when control
	 * ends.
	 */
	int savedPlayerX;

	int savedPlayerY;

	/**
	 * controlMode 0 is normal play, 1 asks to start steering, 2 is steering and 3 asks to stop.
	 * updateCamera makes the 1-to-2 and 3-to-0 moves.
	 */
	int controlledSprite;

	byte controlMode;

	/**
	 * True until recalcLayout has built the back buffer; the thread calls recalcLayout while it
	 * stays set.
	 */
	boolean loading;

	/**
	 * Mode that selects both paint and key handling; see the values listed for the class.
	 */
	private int screenState;

	/**
	 * Countdown for state 2 (starts at 20) and state 3 (starts at 2000); the state ends when it
	 * drops below 0.
	 */
	private int stateTimer;

	/**
	 * Menu animation. Opening counts 0 to 90 in steps of 5; negating it starts the close, which
	 * then climbs 15 per tick until 0 or above shuts the menu. For example, -90 reaches 0 after
	 * six ticks.
	 */
	private int transitionOffset;

	public static String[] strings;

	/**
	 * Pairs {cell, destination cell}; stepping onto tile 45 at the first cell moves the player to
	 * the centre of the second.
	 */
	public static int[][] teleports;

	public static int spareCounter;

	Thread gameThread;

	/**
	 * Per tile id: [0] image (below 0 none), [1],[2] source offsets, [3] height above the cell,
	 * [4] overlay image, [5],[6] its offsets, [7],[8] its size, [9],[10] its position, [11] kind
	 * (5 and 7 are wall kinds), [12] replacement tile, [13] floor value (above 0 walkable, -1
	 * locked door).
	 */
	public static byte[][] tileProps;

	/**
	 * Byte tick counter, reset to 0 when it overflows to a negative value; it drives the heart and
	 * target-marker animation.
	 */
	byte frameTick;

	/**
	 * Level-6 countdown in ticks from 10000; the HUD bar is scaled against 10000.
	 */
	public int timeLeft;

	/**
	 * Ticks of horizontal screen shake left after an explosion.
	 */
	int shakeTimer;

	/**
	 * 0 direct hit, 1 thrown item, 2 bomb; the pound key cycles it.
	 */
	int selectedItem;

	/**
	 * Asks the play loop to rebuild sprite visibility and decorations once, because walls or
	 * sprites changed.
	 */
	boolean needsRebuild;

	/**
	 * Palette set loaded into images[5]; loadImage copies the chosen palette into the image bytes.
	 */
	int paletteVariant;

	boolean running;

	int screenWidth;

	boolean levelComplete;

	/**
	 * Manhattan distance in pixels within which the target can be hit and its health bar is shown.
	 */
	int aimRange;

	/**
	 * Ticks of red border after damage; the vibration fires when it reaches 1.
	 */
	int hurtFlashTimer;

	static {
		spriteHalfWidth = 0;
		spriteHalfHeight = 0;
		strings = null;
		signTexts = null;
		// Width of the corner fill for each of the 12 rows from the edge, widest at the edge.
		vignetteInsets = new byte[] { 12, 9, 7, 6, 5, 3, 3, 2, 1, 0, 0, 0 };
		random = new Random();
		maxScrollX = 0;
		maxScrollY = 0;
		// Cell size: getTileIndex divides by 16 and 8, so changing these alone would not move the
		// grid.
		tileWidth = 16;
		halfTileHeight = 8;
		halfTileWidth = 8;
		quarterTileHeight = 4;
		playerX = 0;
		playerWidth = 4;
		playerHeight = 1;
		playerY = 0;
		facingDir = 0;
		playerStats = new byte[8];
		tileProps = null;
		mapDirty = false;
		// Direction tables for getTileIndex: entry 2 is the no-move case, and the others step one
		// row or one diagonal either way.
		dirRowOffsets = new byte[] { -1, 0, 0, 0, 1 };
		dirColOffsets = new byte[] { 0, -1, 0, 1, 0 };
		tileSubLookup = null;
		climbState = 0;
		// Four decoration kinds, read through decorations[i][4].
		effectSpecs = new byte[][] { { 5, 8, 10, 3, 9, -15, 16, 45 },
				{ 5, 8, 19, 2, 8, -19, 44, 24 },
				{ 5, 8, 10, 3, 1, -15, 0, 55 },
				{ 5, 8, 19, 2, 0, -19, 40, 43 } };
	}

	/**
	 * Sets per-level defaults, loads the palette-adjusted image into slot 5 and starts the game
	 * thread. images must already be allocated, because loadImage writes into it and swallows any
	 * failure.
	 */
	public GameScreen(final midlet app) {
		this.hudHeight = 22;
		this.signPage = 2;
		this.timeLeft = 10000;
		this.messageTimer = 0;
		this.lastSpriteIndex = -1;
		this.frameTick = 0;
		this.blinkPhase = true;
		this.savedPlayerX = 0;
		this.savedPlayerY = 0;
		this.controlledSprite = steerableSprite;
		this.shakeTimer = 0;
		this.controlMode = 0;
		this.terminalMenuItems = new byte[] { 8, 10 };
		this.terminalSelection = 0;
		this.terminalCell = -1;
		this.terminalsDone = 0;
		this.pauseMenuItems = new byte[] { 5, 11, 4 };
		this.pauseSelection = 0;
		this.bombState = new int[10];
		this.selectedItem = 0;
		this.exitPressCount = 0;
		this.snapCamera = true;
		this.firstFrame = true;
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.levelComplete = false;
		this.pauseMenuOpen = false;
		this.suspended = false;
		this.signLine = 0;
		this.screenState = 0;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Integer math keeps 110%: a 14 px font gives 154 / 10 = 15.
		this.lineHeight = this.font.getHeight() * 11 / 10;
		this.targetIndex = -1;
		this.frameCounter = 0;
		this.keyDown = false;
		this.keyReleasedFlag = false;
		this.actionHeld = false;
		this.lastKey = 0;
		this.cameraLeft = 0;
		this.cameraTop = 0;
		this.redrawNeeded = true;
		this.lastTileIdx = -1;
		this.lastGroundTile = -1;
		this.selectedSpriteIndex = -1;
		this.scrollPixelX = 0;
		this.scrollPixelY = 0;
		this.hurtFlashTimer = 0;
		this.needsRebuild = true;
		this.animTick = 0;
		this.textScroll = 0;
		// Each group of four rows covers the facings up, right, down and left in facingDir order.
		// Rows 0 to 3 hold one still frame, and the later rows cycle two or four frames over the
		// twelve ticks.
		this.playerAnimFrames = new byte[][] { { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
				6 }, { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 },
				{ 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 6, 6, 6, 7, 7, 7, 6, 6, 6, 7, 7, 7 },
				{ 3, 3, 4, 4, 5, 5, 3, 3, 4, 4, 5, 5 },
				{ 8, 8, 8, 9, 9, 9, 8, 8, 8, 9, 9, 9 },
				{ 0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2 },
				{ 16, 16, 16, 17, 17, 17, 16, 16, 16, 17, 17, 17 },
				{ 13, 13, 14, 14, 15, 15, 13, 13, 14, 14, 15, 15 },
				{ 18, 18, 18, 19, 19, 19, 18, 18, 18, 19, 19, 19 },
				{ 10, 10, 11, 11, 12, 12, 10, 10, 11, 11, 12, 12 },
				{ 28, 28, 28, 28, 29, 29, 29, 30, 30, 30, 28, 28 },
				{ 20, 20, 20, 21, 21, 21, 22, 22, 22, 23, 23, 23 },
				{ 31, 31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34 },
				{ 24, 24, 24, 25, 25, 25, 26, 26, 26, 27, 27, 27 },
				{ 43, 43, 43, 44, 44, 44, 43, 43, 43, 44, 44, 44 },
				{ 39, 39, 39, 40, 40, 40, 41, 41, 41, 42, 42, 42 },
				{ 45, 45, 45, 46, 46, 46, 47, 47, 47, 48, 48, 48 },
				{ 35, 35, 35, 36, 36, 36, 37, 37, 37, 38, 38, 38 } };
		this.running = false;
		this.backGraphics = null;
		this.wallsLowered = false;
		this.aimRange = 50;
		this.loading = true;
		this.paletteVariant = 0;
		this.overviewX = 0;
		this.overviewY = 0;
		this.pendingFlags = 0;
		// A single beep tone reused for every sound event; playSound stops it before playing it
		// again.
		this.beep = new Sound(1200, 200L);
		this.pendingAction = -1;
		GameScreen.mapDirty = false;
		GameScreen.climbState = 0;
		Display.getDisplay(app);
		// Levels 1 and 5 get a different first terminal item (steering, see activateMenuItem), and
		// level 2 starts with palette variant 1.
		switch (midlet.currentLevel) {
		case 1:
		case 5:
			this.terminalMenuItems[0] = 3;
			this.paletteVariant = 0;
			break;
		case 2:
			this.paletteVariant = 1;
			break;
		default:
			this.paletteVariant = 0;
			break;
		}

		// Slot 5 is loaded with the level's palette; activateMenuItem reloads it with variant 0 on
		// level 2.
		this.loadImage("/5.png", this.paletteVariant, 5);
		GameScreen.facingDir = 0;
		GameScreen.playerStats[0] = 0;
		GameScreen.playerStats[1] = 0;
		GameScreen.playerStats[3] = 0;
		GameScreen.playerStats[2] = 50;
		// -1 marks no bomb or item in play, which the throw code requires before it starts one.
		this.bombState[0] = -1;

		// The first paint happens while running is false, so the canvas is cleared to black; the
		// layout is built only after a 100 ms pause.
		this.gameThread = new Thread() {
			public final void run() {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
				if (loading) {
					recalcLayout();
				}
				repaint();
				serviceRepaints();
				// Frame pacing: sleep 60 ms minus the time spent since the last wake-up, clamped
				// to 0..60. For example, if work took 25 ms, the thread sleeps 35 ms.
				long lastTime = System.currentTimeMillis();
				running = true;
				while (running) {
					blinkPhase = !blinkPhase;
					if (loading) {
						recalcLayout();
					}
					try {
						Thread.sleep(Math.max(0L,
								Math.min(60L, 60L - System.currentTimeMillis()
										+ lastTime)));
					} catch (Exception ignored) {
					}
					lastTime = System.currentTimeMillis();
					// The pause request from the event thread is applied here, between frames, so
					// the menu never opens halfway through a tick.
					if (pendingAction >= 0) {
						handlePendingAction();
					}
					// While suspended the loop keeps sleeping but does no work and does not
					// repaint.
					if (suspended) {
						continue;
					}
					if (shakeTimer > 0) {
						shakeTimer--;
					}
					// thrown item landed: spread the blast pattern around the landing point
					if (bombState[0] == -101) {
						bombState[0] = -64;
						// Nine blast markers are placed in the pattern for the current facing. A
						// cell with a nonzero floor value destroys every living active sprite
						// above index 9 standing there; on any other cell the marker is hidden and
						// marked dead.
						for (int spriteIdx = 0; spriteIdx < 9; spriteIdx++) {
							sprites[spriteIdx].posX = bombState[1]
									+ spawnOffsets[2 * facingDir][spriteIdx];
							sprites[spriteIdx].posY = bombState[2]
									+ spawnOffsets[2 * facingDir + 1][spriteIdx];
							int tileIdx = getTileIndex(sprites[spriteIdx].posX,
									sprites[spriteIdx].posY);
							sprites[spriteIdx].flags &= ~1;
							sprites[spriteIdx].update();
							// The index is bounds-checked here because the offsets can push a
							// marker off the map.
							if (tileIdx >= 0 && tileIdx < tileMap.length
									&& tileProps[tileMap[tileIdx]][13] != 0) {
								for (int j = 0; j < activeCount; j++) {
									int occupant;
									if ((occupant = activeIndices[j]) > 9
											&& tileIdx == getTileIndex(
													sprites[occupant].posX,
													sprites[occupant].posY)
											&& (sprites[occupant].flags & 0x20) != 0
											&& (sprites[occupant].flags & 1) == 0) {
										deactivateSprite(sprites[occupant]);
									}
								}
							} else {
								sprites[spriteIdx].flags |= 1;
								sprites[spriteIdx].flags &= ~4;
							}
						}
						needsRebuild = true;
						GameScreen.mapDirty = true;
					}
					// bomb exploded: 3x3 blast around the target point
					if (bombState[0] == -100) {
						if (screenState == 0) {
							pendingFlags |= 0x40;
						}
						shakeTimer = 10;
						bombState[0] = -64;
						int idx = 0;
						// dx steps a whole cell width and dy a half-row, giving markers 0 to 8 in
						// column order around bombState[5],[6].
						for (int dx = -1; dx < 2; dx++) {
							for (int dy = -1; dy < 2; dy++) {
								sprites[idx].posX = bombState[5] + tileWidth * dx;
								sprites[idx].posY = bombState[6] + halfTileHeight * dy;
								sprites[idx].flags &= ~1;
								sprites[idx].update();
								int tileIdx2;
								if ((tileIdx2 = getTileIndex(sprites[idx].posX,
										sprites[idx].posY)) >= 0
										&& tileIdx2 < tileMap.length
										&& tileProps[tileMap[tileIdx2]][13] != 0) {
									for (int j = 0; j < activeCount; j++) {
										int occupant;
										if ((occupant = activeIndices[j]) > 9
												&& tileIdx2 == getTileIndex(
														sprites[occupant].posX,
														sprites[occupant].posY)
												&& (sprites[occupant].flags & 0x20) != 0
												&& (sprites[occupant].flags & 1) == 0) {
											deactivateSprite(sprites[occupant]);
										}
									}
								} else {
									sprites[idx].flags |= 1;
									sprites[idx].flags &= ~4;
								}
								idx++;
								needsRebuild = true;
								GameScreen.mapDirty = true;
							}
						}
					}
					// Counts the -64 cooldown back up to -1, after which a new bomb or item can
					// start.
					if (bombState[0] < -1) {
						bombState[0]++;
					}
					// Input is applied once per tick using the last pressed action. redrawNeeded
					// forces a pass that only rechecks triggers.
					if (keyDown || redrawNeeded) {
						handleKey(lastKey, redrawNeeded);
					}
					if (keyReleasedFlag) {
						clearKeyReleased();
					}
					// While the pause menu is open, the world, the camera and the bomb do not
					// move.
					if (!pauseMenuOpen) {
						frameTick++;
						if (frameTick < 0) {
							frameTick = 0;
						}
						playFeedback();
						updateBombState();
						updateCamera();
						// Visibility depends on the map and sprite positions, so it is rebuilt
						// only in play and only when something asked for it.
						if (screenState == 0 && needsRebuild) {
							rebuildSpriteVisibility();
							updateDecorations();
							needsRebuild = false;
						}
						if (!GameScreen.mapDirty) {
							// the back buffer wraps around; only the newly exposed strips are redrawn
							int dx2 = cameraLeft - renderedLeft;
							int xMore = 1;
							int remainder = 0;
							if (dx2 != 0) {
								do {
									if (xMore == 0) {
										break;
									}
									if (dx2 > 0) {
										if (scrollPixelX + dx2 > viewWidth) {
											remainder = dx2 - (viewWidth - scrollPixelX);
											dx2 = viewWidth - scrollPixelX;
										} else {
											xMore = 0;
										}
										// A vertical strip crosses the wrap at scrollPixelY, so it
										// is drawn as two pieces: the lower buffer rows (the world
										// below the split) and the upper ones.
										drawMap(backGraphics, renderedLeft + viewWidth,
												renderedTop + gameAreaHeight - scrollPixelY,
												scrollPixelX, 0, dx2, scrollPixelY);
										drawMap(backGraphics, renderedLeft + viewWidth,
												renderedTop, scrollPixelX, scrollPixelY, dx2,
												gameAreaHeight - scrollPixelY);
										scrollPixelX += dx2;
										if (scrollPixelX == viewWidth) {
											scrollPixelX = 0;
										}
									} else {
										// Scrolling left: a gap larger than scrollPixelX is split
										// at the left edge. When scrollPixelX is already 0, the
										// offset jumps to viewWidth and the whole gap is taken in
										// one pass.
										if (scrollPixelX + dx2 < 0) {
											remainder = dx2 + scrollPixelX;
											if ((dx2 = -scrollPixelX) == 0) {
												scrollPixelX += viewWidth;
												dx2 = remainder;
												xMore = 0;
											}
										} else {
											xMore = 0;
										}
										scrollPixelX += dx2;
										if (dx2 < 0) {
											drawMap(backGraphics, renderedLeft + dx2,
													renderedTop + gameAreaHeight - scrollPixelY,
													scrollPixelX, 0, -dx2, scrollPixelY);
											drawMap(backGraphics, renderedLeft + dx2,
													renderedTop, scrollPixelX, scrollPixelY,
													-dx2, gameAreaHeight - scrollPixelY);
										}
									}
									renderedLeft += dx2;
									if (xMore != 0) {
										dx2 = remainder;
									}
								} while (dx2 != 0);
							}
							int dy2;
							// Same splitting for vertical movement; each horizontal strip is drawn
							// in two pieces at the horizontal wrap point scrollPixelX.
							if ((dy2 = cameraTop - renderedTop) != 0) {
								int yMore = 1;
								do {
									if (yMore == 0) {
										break;
									}
									if (dy2 > 0) {
										if (scrollPixelY + dy2 > gameAreaHeight) {
											remainder = dy2 - (gameAreaHeight - scrollPixelY);
											dy2 = gameAreaHeight - scrollPixelY;
										} else {
											yMore = 0;
										}
										drawMap(backGraphics,
												renderedLeft + viewWidth - scrollPixelX,
												renderedTop + gameAreaHeight, 0,
												scrollPixelY, scrollPixelX, dy2);
										drawMap(backGraphics, renderedLeft,
												renderedTop + gameAreaHeight, scrollPixelX,
												scrollPixelY, viewWidth - scrollPixelX, dy2);
										scrollPixelY += dy2;
										if (scrollPixelY == gameAreaHeight) {
											scrollPixelY = 0;
										}
									} else {
										if (scrollPixelY + dy2 < 0) {
											remainder = dy2 + scrollPixelY;
											if ((dy2 = -scrollPixelY) == 0) {
												scrollPixelY += gameAreaHeight;
												dy2 = remainder;
												yMore = 0;
											}
										} else {
											yMore = 0;
										}
										scrollPixelY += dy2;
										if (dy2 < 0) {
											drawMap(backGraphics,
													renderedLeft + viewWidth - scrollPixelX,
													renderedTop + dy2, 0, scrollPixelY,
													scrollPixelX, -dy2);
											drawMap(backGraphics, renderedLeft,
													renderedTop + dy2, scrollPixelX,
													scrollPixelY, viewWidth - scrollPixelX,
													-dy2);
										}
									}
									renderedTop += dy2;
									if (yMore != 0) {
										dy2 = remainder;
									}
								} while (dy2 != 0);
							}
						} else {
							// On a full redraw, the wrap offsets reset to 0 so the buffer is laid
							// out flat again.
							if (snapCamera) {
								renderedLeft = cameraLeft;
								renderedTop = cameraTop;
							} else {
								cameraLeft = renderedLeft;
								cameraTop = renderedTop;
							}
							// snapCamera only lasts for one full redraw; code that wants the view
							// kept in place must clear it again each time.
							snapCamera = true;
							drawMap(backGraphics, renderedLeft, renderedTop, 0, 0,
									viewWidth, gameAreaHeight);
							scrollPixelX = 0;
							scrollPixelY = 0;
							GameScreen.mapDirty = false;
						}
						if (screenState == 0) {
							updateSprites();
						}
					}
					// In level 6 the timer runs only until all three terminal bits (value 7) are
					// set; at zero it ends the level and holds at 1 so the bar never goes
					// negative.
					if (midlet.currentLevel == 6 && terminalsDone != 7
							&& !pauseMenuOpen) {
						timeLeft--;
						if (timeLeft < 1) {
							screenState = 5;
							timeLeft = 1;
						}
					}
					repaint();
					serviceRepaints();
					// The menu box grows 5 per tick up to 90 while it is open or the terminal is
					// shown. A negative (closing) value gains 10 more per tick, and reaching 0
					// ends the menu and forces a full redraw.
					if (screenState == 6 || pauseMenuOpen) {
						if (transitionOffset <= 85) {
							transitionOffset += 5;
						}
						if (transitionOffset < 0) {
							transitionOffset += 10;
							if (transitionOffset >= 0) {
								screenState = 0;
								hudDirty = true;
								pauseMenuOpen = false;
								GameScreen.mapDirty = true;
								redrawNeeded = true;
							}
						}
					}
					if (pauseMenuOpen) {
						continue;
					}
					// Switch animation: stateTimer counts down from 20. At 17, 15, 12 and 10 the
					// affected cells are set to one of two stored tiles, which makes them flicker
					// before toggleWalls and the return to play.
					if (screenState == 2) {
						stateTimer--;
						if (stateTimer == 10 || stateTimer == 15
								|| stateTimer == 17 || stateTimer == 12) {
							if (selectedSpriteIndex >= 0
									&& (sprites[selectedSpriteIndex].type == 1 || sprites[selectedSpriteIndex].type == 19)) {
								// Flag 0x40 picks the starting variant, and ticks 17 and 12 show
								// the other one. frames holds a count followed by triplets {cell,
								// tile A, tile B}.
								int flip = (sprites[selectedSpriteIndex].flags & 0x40) != 0 ? 1 : 0;
								if (stateTimer == 17 || stateTimer == 12) {
									flip = flip == 0 ? 1 : 0;
								}
								int count = sprites[selectedSpriteIndex].frames[0];
								int offset = 0;
								if (flip == 1) {
									offset++;
								}
								for (int k = 0; k < count; k++) {
									tileMap[sprites[selectedSpriteIndex].frames[3 * k + 1]] = (byte) sprites[selectedSpriteIndex].frames[3 * k
											+ 2 + offset];
								}
							}
							redrawNeeded = true;
							GameScreen.mapDirty = true;
						}
						// Once the count drops below 0, the view snaps back to the player on the
						// next full redraw.
						if (stateTimer < 0) {
							toggleWalls();
							screenState = 0;
							hudDirty = true;
							redrawNeeded = true;
							GameScreen.mapDirty = true;
							selectedSpriteIndex = -1;
						}
					}
					// Sign display stays until stateTimer runs out; keys in state 3 set it to 1 to
					// close it early.
					if (screenState == 3) {
						stateTimer--;
						if (stateTimer < 0) {
							screenState = 0;
							hudDirty = true;
							redrawNeeded = true;
							GameScreen.mapDirty = true;
						}
					}
					if (hurtFlashTimer > 0) {
						hurtFlashTimer--;
					}
					if (firstFrame) {
						firstFrame = false;
					}
				}
				// State 10 makes paint show the shutdown banner while the static data still
				// exists; releaseResources runs only after that repaint.
				screenState = 10;
				repaint(0, 0, screenWidth, screenHeight);
				serviceRepaints();
				releaseResources();
				midlet.levelAdvanced = false;
				// Finishing a level moves on to the next level number; past the last level
				// (midlet.levelCount) the progress flags are reset.
				if (levelComplete) {
					midlet.currentLevel++;
					midlet.levelAdvanced = true;
					if (midlet.currentLevel > midlet.levelCount) {
						midlet.gameInProgress = 0;
						midlet.levelAdvanced = false;
					}
					midlet.saveRecords();
				}
				// Choice 2 exits the application, and any other way out returns to screen 1 of the
				// midlet.
				if (pauseSelection == 2) {
					try {
						app.destroyApp(true);
						return;
					} catch (Exception e) {
						return;
					}
				}
				app.switchScreen(1);
			}
		};
		this.gameThread.start();
	}

	/**
	 * Converts keypad digits 2, 4, 5, 6 and 8 into the device's own arrow and fire key codes.
	 * Other codes are returned unchanged.
	 */
	public static int mapKeyCode(int key, Canvas canvas) {
		switch (key) {
		case Canvas.KEY_NUM2:
			key = canvas.getKeyCode(Canvas.UP);
			break;
		case Canvas.KEY_NUM4:
			key = canvas.getKeyCode(Canvas.LEFT);
			break;
		case Canvas.KEY_NUM5:
			key = canvas.getKeyCode(Canvas.FIRE);
			break;
		case Canvas.KEY_NUM6:
			key = canvas.getKeyCode(Canvas.RIGHT);
			break;
		case Canvas.KEY_NUM8:
			key = canvas.getKeyCode(Canvas.DOWN);
			break;
		default:
			break;
		}
		return key;
	}

	/**
	 * Turns a key code into a keypad-style action: 2, 4, 6, 8 for directions, 5 fire, 1 to 9 for
	 * digits, 10 for star and 11 for pound. It returns -99999 when getGameAction throws. Unmatched
	 * keys keep whatever getGameAction returned.
	 */
	private static int toGameAction(int key, Canvas canvas) {
		int action;
		try {
			action = canvas.getGameAction(key);
		} catch (Exception e) {
			return -99999;
		}
		switch (action) {
		case Canvas.UP:
			action = 2;
			break;
		case Canvas.LEFT:
			action = 4;
			break;
		case Canvas.RIGHT:
			action = 6;
			break;
		case Canvas.DOWN:
			action = 8;
			break;
		case Canvas.FIRE:
			action = 5;
			break;
		default:
			switch (key) {
			case Canvas.KEY_POUND:
				action = 11;
				break;
			case Canvas.KEY_STAR:
				action = 10;
				break;
			case Canvas.KEY_NUM1:
				action = 1;
				break;
			case Canvas.KEY_NUM2:
				action = 2;
				break;
			case Canvas.KEY_NUM3:
				action = 3;
				break;
			case Canvas.KEY_NUM4:
				action = 4;
				break;
			case Canvas.KEY_NUM5:
				action = 5;
				break;
			case Canvas.KEY_NUM6:
				action = 6;
				break;
			case Canvas.KEY_NUM7:
				action = 7;
				break;
			case Canvas.KEY_NUM8:
				action = 8;
				break;
			case Canvas.KEY_NUM9:
				action = 9;
				break;
			default:
				break;
			}
			break;
		}
		return action;
	}

	/**
	 * Runs one tick for every active sprite. Each sprite thinks on alternate ticks by index parity
	 * and is pushed back to its old position when it collides. The loop also picks the target,
	 * sorts sprites by depth for paint, and applies a held direct-hit attack.
	 */
	final void updateSprites() {
		if (++this.frameCounter > 79) {
			this.frameCounter = 0;
		}
		this.targetIndex = -1;
		long bestDist = 9999999L;
		int remaining = GameScreen.activeCount;
		while (--remaining >= 0) {
			int idx = GameScreen.activeIndices[remaining];
			if ((GameScreen.sprites[idx].flags & 0x20) != 0
					&& (GameScreen.sprites[idx].flags & 0x4) != 0) {
				int oldX = GameScreen.sprites[idx].posX;
				int oldY = GameScreen.sprites[idx].posY;
				// blinkPhase flips every tick, so even and odd indices take turns; a sprite being
				// steered never thinks for itself.
				if ((this.controlMode == 0 || this.controlledSprite != idx)
						&& this.blinkPhase == (idx % 2 == 0)) {
					GameScreen.sprites[idx].think();
				}
				GameScreen.sprites[idx].flags &= ~0x10;
				// Sprites with flag 0x2 hurt the player once per animation cycle, at animTick 1,
				// and not while steering.
				if (this.animTick == 1
						&& (GameScreen.sprites[idx].flags & 0x2) != 0
						&& this.controlMode == 0) {
					takeHit();
				}
				// Types 26 and 30 never stop for others. A sprite that walks into one of them is
				// destroyed instead of being pushed back.
				if (GameScreen.sprites[idx].type != 26
						&& GameScreen.sprites[idx].type != 30) {
					int left = GameScreen.sprites[idx].posX
							- GameScreen.spriteHalfWidth;
					int right = GameScreen.sprites[idx].posX
							+ GameScreen.spriteHalfWidth;
					int top = GameScreen.sprites[idx].posY
							- GameScreen.spriteHalfHeight;
					int bottom = GameScreen.sprites[idx].posY
							+ GameScreen.spriteHalfHeight;
					// Only other living sprites inside this sprite's box are tested, and
					// Entity.collides gives the final answer. The first hit ends the scan.
					int other = 0;
					while (other < GameScreen.activeCount) {
						int otherIdx;
						if ((otherIdx = GameScreen.activeIndices[other]) == idx
								|| (GameScreen.sprites[otherIdx].flags & 0x1) != 0
								|| GameScreen.sprites[otherIdx].posX <= left
								|| GameScreen.sprites[otherIdx].posX >= right
								|| GameScreen.sprites[otherIdx].posY <= top
								|| GameScreen.sprites[otherIdx].posY >= bottom
								|| !Entity.collides(GameScreen.sprites[idx],
										GameScreen.sprites[otherIdx])) {
							other++;
							continue;
						}
						GameScreen.sprites[idx].posX = oldX;
						GameScreen.sprites[idx].posY = oldY;
						GameScreen.sprites[idx].flags |= 0x10;
						if (GameScreen.sprites[otherIdx].type != 26
								&& GameScreen.sprites[otherIdx].type != 30) {
							break;
						}
						deactivateSprite(GameScreen.sprites[idx]);
						break;
					}
				}
				// A sprite may not move onto the player; type 28 instead kills the
				// player outright unless its mode is -1.
				if (this.controlMode == 0 && GameScreen.sprites[idx].touchesPlayer()) {
					if (GameScreen.sprites[idx].type == 28) {
						if (((Monster) GameScreen.sprites[idx]).mode != -1) {
							damagePlayer(9999);
						}
					} else {
						GameScreen.sprites[idx].posX = oldX;
						GameScreen.sprites[idx].posY = oldY;
					}
				}
				// Target candidates exclude types 26, 28 and 30 and are not chosen while steering.
				// The offsets compare the sprite's size-adjusted centre with the player's.
				if (GameScreen.sprites[idx].type != 28
						&& GameScreen.sprites[idx].type != 26
						&& GameScreen.sprites[idx].type != 30
						&& this.controlMode <= 0) {
					int dxs = GameScreen.sprites[idx].posX
							+ Entity.sizeTable[0][GameScreen.sprites[idx].type] / 2
							- GameScreen.playerX - GameScreen.playerWidth / 2;
					int dys = GameScreen.sprites[idx].posY
							- Entity.sizeTable[1][GameScreen.sprites[idx].type] / 2
							- (GameScreen.playerY - GameScreen.playerHeight / 2);
					// only sprites roughly in the facing direction can be targeted
					int inRange = 0;
					// A sprite counts for up or down when its vertical offset is at least a third
					// of the horizontal one. For example, facing up with dxs 3 and dys -10 gives
					// 30 >= 3 and dys <= 2, so it is in range.
					if (3 * Math.abs(dys) >= Math.abs(dxs)
							&& (GameScreen.facingDir == 0 && dys <= 2 || GameScreen.facingDir == 2 && dys >= -2)) {
						inRange = 1;
					}
					if (Math.abs(dys) <= 3 * Math.abs(dxs)
							&& (GameScreen.facingDir == 3 && dxs <= 2 || GameScreen.facingDir == 1 && dxs >= -2)) {
						inRange = 1;
					}
					long dist;
					// The squared distance picks the nearest candidate, and bestDist starts far
					// above any on-screen value.
					if (inRange != 0 && (dist = dxs * dxs + dys * dys) < bestDist) {
						this.targetIndex = idx;
						bestDist = dist;
					}
				}
			}
		}
		// sort active sprites by depth (y), friendly ones drawn last
		boolean swapped = true;
		GameScreen.nearestSpriteRow = -1;
		// Bubble passes run until nothing swaps. Friendly sprites get 30000 added to their depth
		// so they sort after all others.
		while (swapped) {
			swapped = false;
			int pos = GameScreen.activeCount - 1;
			while (--pos >= 0) {
				int penaltyA = 0;
				int penaltyB = 0;
				int first = GameScreen.activeIndices[pos];
				int second = GameScreen.activeIndices[pos + 1];
				if (GameScreen.sprites[first].friendly) {
					penaltyA = 30000;
				}
				if (GameScreen.sprites[second].friendly) {
					penaltyB = 30000;
				}
				if (GameScreen.sprites[first].posY + penaltyA > GameScreen.sprites[second].posY + penaltyB) {
					swapped = true;
					GameScreen.activeIndices[pos] = second;
					GameScreen.activeIndices[pos + 1] = first;
				}
			}
		}
		// Climbing adds 15000 per climbState level to the limit, so the player is drawn over every
		// non-friendly sprite while on tiles 43 or 44.
		int limitY = GameScreen.playerY + 15000 * GameScreen.climbState;
		for (int row = 0; row < GameScreen.activeCount; row++) {
			int penalty = 0;
			if (GameScreen.sprites[GameScreen.activeIndices[row]].friendly) {
				penalty = 30000;
			}
			if (GameScreen.sprites[GameScreen.activeIndices[row]].posY + penalty * 30000 < limitY) {
				GameScreen.nearestSpriteRow = row;
			}
		}
		// Bit 0x10 is raised on every even tick while a direct-hit attack is held in play.
		if (this.actionHeld && this.animTick % 2 == 0
				&& this.selectedItem == 0 && this.screenState == 0) {
			this.pendingFlags |= 0x10;
		}
		// A held attack takes one point from the target every other tick, but only inside
		// aimRange, measured as |dx| + |dy|.
		if (this.actionHeld && this.targetIndex >= 0
				&& this.animTick % 2 == 0 && this.selectedItem == 0
				&& Math.abs(GameScreen.playerX - GameScreen.sprites[this.targetIndex].posX)
						+ Math.abs(GameScreen.playerY - GameScreen.sprites[this.targetIndex].posY) < this.aimRange) {
			hitSprite(GameScreen.sprites[this.targetIndex]);
		}
	}

	/**
	 * Moves an active bomb in a straight line from start to target over ten ticks and lifts it
	 * along an arc. After tick 10 it sets the burst phase that the loop handles.
	 */
	public final void updateBombState() {
		if (this.bombState[0] < 0) {
			return;
		}
		byte tileByte = GameScreen.tileMap[getTileIndex(this.bombState[1],
				this.bombState[2])];
		// bounce off walls
		if (GameScreen.tileProps[tileByte][11] == 5
				|| GameScreen.tileProps[tileByte][11] == 7) {
			this.bombState[5] = 2 * this.bombState[1] - this.bombState[5];
			this.bombState[6] = 2 * this.bombState[2] - this.bombState[6];
			this.bombState[3] = 2 * this.bombState[1] - this.bombState[3];
			this.bombState[4] = 2 * this.bombState[2] - this.bombState[4];
		}
		if (++this.bombState[0] > 10) {
			this.bombState[0] = -100;
		}
		// Linear interpolation: at phase 5, halfway from [3] to [5], integer division rounding
		// toward zero.
		this.bombState[1] = this.bombState[3] + (this.bombState[5] - this.bombState[3])
				* this.bombState[0] / 10;
		this.bombState[2] = this.bombState[4] + (this.bombState[6] - this.bombState[4])
				* this.bombState[0] / 10;
		// Height over time with [8] = 15: phase 0 gives 15, phase 5 gives 15 + (20 - 7) / 2 = 21,
		// and phase 10 gives 15 + (0 - 15) / 2 = 8.
		this.bombState[7] = this.bombState[8]
				+ ((5 - Math.abs(5 - this.bombState[0])) * 4 - this.bombState[8]
						* this.bombState[0] / 10) / 2;
	}

	private void hitSprite(Entity sprite) {
		// frameIndex serves as hit points here: paint scales the health bar by frameIndex /
		// frames[2], and reaching 0 destroys the sprite.
		sprite.frameIndex--;
		if (sprite.frameIndex <= 0) {
			deactivateSprite(sprite);
		}
	}

	/**
	 * Drops the level's images and tables so the next level can load fresh ones. It must run only
	 * after the loop and the last paint have stopped reading them.
	 */
	public final void releaseResources() {
		GameScreen.images = null;
		Entity.sizeTable = null;
		GameScreen.tileProps = null;
		GameScreen.tileSubLookup = null;
		GameScreen.tileSheet = null;
		this.backBuffer = null;
		GameScreen.decorations = null;
		GameScreen.tileMap = null;
		GameScreen.tileOwner = null;
		GameScreen.sprites = null;
		GameScreen.activeIndices = null;
		GameScreen.teleports = null;
		GameScreen.triggerLinks = null;
		Entity.frameTable = null;
		GameScreen.strings = null;
		GameScreen.playerFrames = null;
		GameScreen.signTexts = null;
		Monster.animFrames = null;
		GameScreen.spawnOffsets = null;
	}

	public final void handlePendingAction() {
		this.pauseGame();
		this.pendingAction = -1;
	}

	/**
	 * Tile 43 is the same id that blocks walking in handleKey unless the player is already
	 * climbing.
	 */
	public static boolean isSolidTile(int tile) {
		boolean result = false;
		if (tileMap[tile] == 43) {
			result = true;
		}
		return result;
	}

	/**
	 * Paints the world rectangle starting at worldX, worldY into the width by height area at
	 * destX, destY. First it tiles the background, then it walks cell rows top to bottom and draws
	 * each tile image, its overlay and any sprite that owns an empty cell. Every draw is clipped
	 * to the target area.
	 */
	public static void drawMap(Graphics graphics, int worldX, int worldY,
			int destX, int destY, int width, int height) {
		int oddRow = 0;
		int right = destX + width;
		int bottom = destY + height;
		graphics.setClip(destX, destY, width, height);
		// The background repeats every 16 px both ways, lined up with the world by the low bits of
		// the world position.
		for (int x = destX - (worldX & 0xf); x < right; x += tileWidth) {
			for (int y = destY - (worldY & 7); y < bottom; y += 2 * halfTileHeight) {
				graphics.drawImage(tileSheet, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// step back to the first tile row covering the top-left corner
		int tile;
		if ((tile = getTileIndex(worldX, worldY)) % (diagStepX + diagStepY) < diagStepX) {
			if (worldY % halfTileHeight < quarterTileHeight) {
				if (worldX % tileWidth >= halfTileWidth) {
					oddRow = 1;
				}
			} else if (worldX % tileWidth < halfTileWidth) {
				oddRow = 1;
				tile -= diagStepY;
			} else {
				tile -= diagStepX;
			}
		} else if (worldY % halfTileHeight < quarterTileHeight) {
			if (worldX % tileWidth < halfTileWidth) {
				tile -= diagStepX;
			} else {
				oddRow = 1;
				tile -= diagStepY;
			}
		} else if (worldX % tileWidth < halfTileWidth) {
			oddRow = 1;
		}
		int rowStart = tile;
		// One row per quarter-cell of height plus six more, so tall tiles that start below the
		// area but reach into it are still drawn.
		int rows = height / quarterTileHeight + 2 + 4;
		for (int row = 0; row <= rows; row++) {
			int cell = rowStart;
			setCursorFromTile(rowStart);
			int cellY = cursorWorldY - worldY;
			int cellX = cursorWorldX - worldX;
			do {
				byte tileId;
				// Ids 0, 43 and 44 are not drawn as tiles; cells with those ids fall through to
				// drawing the sprite that owns them.
				if ((tileId = tileMap[cell]) != 0 && tileId != 43 && tileId != 44) {
					// The tile image rises tileProps[3] pixels above its cell, and it is skipped
					// when that box misses the area.
					if (rectOverlapClip(destX + cellX, destY + cellY - tileProps[tileId][3],
							tileWidth, tileProps[tileId][3], destX, destY, right, bottom, graphics)) {
						graphics.clipRect(destX, destY, width, height);
						if (tileProps[tileId][0] >= 0) {
							graphics.drawImage(images[tileProps[tileId][0]],
									destX + cellX - tileProps[tileId][1],
									destY + cellY - tileProps[tileId][3] - tileProps[tileId][2],
									Graphics.TOP | Graphics.LEFT);
						}
						if (tileProps[tileId][4] >= 0
								&& rectOverlapClip(destX + cellX + tileProps[tileId][9],
										destY + cellY - tileProps[tileId][3] + tileProps[tileId][10],
										tileProps[tileId][7], tileProps[tileId][8],
										destX, destY, right, bottom, graphics)) {
							graphics.clipRect(destX, destY, width, height);
							graphics.drawImage(images[tileProps[tileId][4]],
									destX + cellX - tileProps[tileId][5] + tileProps[tileId][9],
									destY + cellY - tileProps[tileId][6] + tileProps[tileId][10] - tileProps[tileId][3],
									Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (cell >= 0 && cell < mapSize && 125 + tileOwner[cell] >= 0) {
					int owner = 125 + tileOwner[cell];
					int single = 1;
					int doubled = 0;
					// Types 20 and 21 draw a second copy half a cell sideways and a quarter-cell
					// lower. Their second pass then follows frames[0] to another sprite index, and
					// markTileFree stops that pass by setting it to -1.
					if (sprites[owner].type == 20 || sprites[owner].type == 21) {
						single = 0;
						doubled = 1;
					}
					for (int pass = 0; pass < 2 && (pass != 1 || (owner = sprites[owner].frames[0]) >= 0); pass++) {
						int frame = sprites[owner].getFrame();
						int sx = -worldX + sprites[owner].posX + Entity.sizeTable[2][sprites[owner].type];
						int sy = -worldY + sprites[owner].posY + Entity.sizeTable[3][sprites[owner].type];
						int lift = 0;
						// Friendly sprites are drawn 10 px higher, matching paint's offset for
						// them.
						if (sprites[owner].friendly) {
							lift = 10;
						}
						if (rectOverlapClip(destX + sx - Entity.frameTable[frame][5],
								-lift + destY + sy - Entity.frameTable[frame][4] + Entity.sizeTable[1][sprites[owner].type] / 2,
								Entity.frameTable[frame][3], Entity.frameTable[frame][4],
								destX, destY, right, bottom, graphics)) {
							graphics.clipRect(destX, destY, width, height);
							graphics.drawImage(images[Entity.frameTable[frame][0]],
									destX + sx - Entity.frameTable[frame][5] - Entity.frameTable[frame][1],
									-lift + destY + sy - Entity.frameTable[frame][4]
											+ Entity.sizeTable[1][sprites[owner].type] / 2 - Entity.frameTable[frame][2],
											Graphics.TOP | Graphics.LEFT);
						}
						if (doubled != 0 && pass == 0) {
							int sx2;
							if (sprites[owner].type == 21) {
								sx2 = sx + halfTileWidth;
							} else {
								sx2 = sx - halfTileWidth;
							}
							int sy2 = sy + quarterTileHeight;
							if (rectOverlapClip(destX + sx2 - Entity.frameTable[frame][5],
									-lift + destY + sy2 - Entity.frameTable[frame][4]
											+ Entity.sizeTable[1][sprites[owner].type] / 2,
									Entity.frameTable[frame][3], Entity.frameTable[frame][4],
									destX, destY, right, bottom, graphics)) {
								graphics.clipRect(destX, destY, width, height);
								graphics.drawImage(images[Entity.frameTable[frame][0]],
										destX + sx2 - Entity.frameTable[frame][5] - Entity.frameTable[frame][1],
										-lift + destY + sy2 - Entity.frameTable[frame][4]
												+ Entity.sizeTable[1][sprites[owner].type] / 2
												- Entity.frameTable[frame][2],
												Graphics.TOP | Graphics.LEFT);
							}
						}
						if (single != 0) {
							break;
						}
					}
				}
				// Cells in one row lie 16 px apart. Rows alternate between the two strides so each
				// next row lines up under the diamond gaps of the one before.
				cell++;
			} while ((cellX += tileWidth) < width);
			if (oddRow != 0) {
				rowStart += diagStepY;
			} else {
				rowStart += diagStepX;
			}
			oddRow = oddRow == 0 ? 1 : 0;
		}
	}

	/**
	 * Returns the player frame number. A bomb or item action with nothing left to throw falls back
	 * to row 0 (idle).
	 */
	private int currentAnimFrame() {
		int row = 0;
		if (this.keyDown) {
			row = 4;
		}
		if (this.actionHeld) {
			row = 8;
			if (this.selectedItem == 2) {
				if (GameScreen.playerStats[0] > 0) {
					row = 12;
				} else {
					row = 0;
				}
			}
			if (this.selectedItem == 1) {
				if (GameScreen.playerStats[1] > 0) {
					row = 16;
				} else {
					row = 0;
				}
			}
		}
		int animRow = row + GameScreen.facingDir;
		return this.playerAnimFrames[animRow][this.animTick];
	}

	/**
	 * Cell offset for one step along a wall edge in direction 0 to 3, used by lowerWallsAlong; any
	 * other value acts like 3.
	 */
	private static int directionOffset(int dir) {
		switch (dir) {
		case 0:
			return diagStepY;
		case 1:
			return -diagStepX;
		case 2:
			return -diagStepY;
		default:
			return diagStepX;
		}
	}

	/**
	 * Maps a world pixel (x, y >= 0) to its cell. The base cell sits in the lower half-row of row
	 * y/8, centred at (x/16*16, row*8+8). The sub-pixel table then moves it to whichever neighbour
	 * actually contains the pixel.
	 */
	public static int getTileIndex(int x, int y) {
		int subX = x & 0xf;
		int subY = y & 7;
		int row = y / 8;
		int base = (row + 1) * diagStepX + row * diagStepY + x / 16;
		// the sub-tile lookup picks the neighbouring diamond the point falls into
		int shifted = base + diagStepX * dirRowOffsets[tileSubLookup[subY][subX]];
		return shifted + diagStepY * dirColOffsets[tileSubLookup[subY][subX]];
	}

	/**
	 * Inverse of getTileIndex for a cell centre. For tile = row*(diagStepX+diagStepY) + col: col <
	 * diagStepX gives (col*16 - 8, row*8 + 4); otherwise ((col - diagStepX)*16, row*8 + 8).
	 */
	public static void setCursorFromTile(int tile) {
		int row = tile / (diagStepX + diagStepY);
		int col;
		if ((col = tile % (diagStepX + diagStepY)) < diagStepX) {
			cursorWorldX = col * 16 - 8;
			cursorWorldY = row * 8 + 4;
			return;
		}
		cursorWorldX = (col - diagStepX) * 16;
		cursorWorldY = row * 8 + 8;
	}

	/**
	 * Stops any beep still playing, then plays it once at the gain for the current sound setting.
	 * Failures are ignored so sound can never stop the game thread.
	 */
	private void playSound() {
		try {
			if (this.beep != null) {
				this.beep.stop();
			}
		} catch (Exception ignored) {
		}
		try {
			// The gain index is soundLevel-1; playFeedback returns early when soundLevel is 0.
			this.beep.setGain(Assets.gainTable[midlet.soundLevel - 1]);
			this.beep.play(1);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Opens the pause menu whenever the platform hides the canvas.
	 */
	public final void hideNotify() {
		this.pauseGame();
	}

	/**
	 * Sizes the game area and the camera dead zone from the screen, builds the back buffer and
	 * draws the whole view once. With a 176x208 screen and a 22 px HUD: area 186, focus (88, 93),
	 * top 77, bottom 155, left 29, right 156.
	 */
	final void recalcLayout() {
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.viewWidth = this.screenWidth;
		this.gameAreaHeight = this.screenHeight - this.hudHeight;
		this.focusX = this.viewWidth / 2;
		this.focusY = this.gameAreaHeight / 2;
		this.topThreshold = 2 * this.gameAreaHeight / 6 + 15;
		this.bottomThreshold = 5 * this.gameAreaHeight / 6;
		this.leftThreshold = this.viewWidth / 6;
		this.rightThreshold = 5 * this.viewWidth / 6 + 10;
		this.backBuffer = null;
		this.backBuffer = Image.createImage(this.viewWidth,
				this.gameAreaHeight);
		this.backGraphics = this.backBuffer.getGraphics();
		// The camera is centred on the player, then clamped to 0 and to the map edge; the edge
		// clamp comes last and wins on maps smaller than the view.
		this.cameraLeft = Math.max(0, playerX - this.viewWidth / 2);
		this.cameraTop = Math.max(0, playerY - this.gameAreaHeight / 2);
		this.cameraLeft = Math.min(this.cameraLeft,
				GameScreen.maxScrollX - this.viewWidth);
		this.cameraTop = Math.min(this.cameraTop,
				GameScreen.maxScrollY - this.gameAreaHeight);
		this.renderedLeft = this.cameraLeft;
		this.renderedTop = this.cameraTop;
		this.updateCamera();
		drawMap(this.backGraphics, this.cameraLeft, this.cameraTop, 0, 0,
				this.viewWidth, this.gameAreaHeight);
		this.redrawNeeded = true;
		this.needsRebuild = true;
		this.loading = false;
	}

	/**
	 * Runs on the event thread and only records the action for the game loop. Key code -7 asks for
	 * the pause menu, and keys getGameAction rejects clear keyDown.
	 */
	public final void keyPressed(int key) {
		if (!this.running) {
			return;
		}
		if (key == -7) {
			this.pendingAction = 1;
			return;
		}
		int action;
		if ((action = toGameAction(key, this)) == -99999) {
			this.keyDown = false;
			return;
		}
		this.animTick = 0;
		// Pound cycles the selected item 0, 1, 2, 0 in every state, before the state filter.
		if (action == 11) {
			if (++this.selectedItem > 2) {
				this.selectedItem = 0;
			}
			this.hudDirty = true;
		}
		// In play, the first key only dismisses a pickup message, and keys are ignored while an
		// item or bomb throw is winding up. State 2 ignores keys, and any key in state 5 stops the
		// loop.
		switch (this.screenState) {
		case 0:
			if (this.messageTimer > 0) {
				this.messageTimer = 0;
				return;
			}
			if (this.actionHeld && this.selectedItem > 0) {
				return;
			}
			break;
		case 2:
			return;
		case 3:
			if (action == 5) {
				this.stateTimer = 1;
			}
			break;
		case 5:
			this.running = false;
			break;
		default:
			break;
		}
		this.keyDown = true;
		this.lastKey = action;
	}

	/**
	 * Releases stop movement and attack only in play, state 5 and state 6. While a bomb or item
	 * throw winds up, the release is ignored so the throw completes at animTick 8.
	 */
	public final void keyReleased(int key) {
		if (toGameAction(key, this) == -99999) {
			this.keyDown = false;
			this.keyReleasedFlag = false;
			return;
		}
		if (this.screenState != 2 && this.screenState != 1
				&& this.screenState != 3) {
			if (this.actionHeld && this.selectedItem > 0) {
				return;
			}
			this.keyDown = false;
			this.keyReleasedFlag = true;
			this.actionHeld = false;
		}
	}

	/**
	 * Applies one action for the current mode. In play it moves the player, fires tile triggers,
	 * handles contact with sprites and resolves blocking tiles. repeat is true on redraw passes,
	 * which recheck the current position without moving.
	 */
	public final void handleKey(int key, boolean repeat) {
		if (this.pauseMenuOpen && !repeat) {
			// Holding star in the pause menu eleven times completes the level immediately.
			if (key == 10 && ++this.exitPressCount > 10) {
				this.exitPressCount = 0;
				choosePauseItem();
				this.levelComplete = true;
				this.screenState = 5;
				this.running = false;
			}
			// Menu keys work only while the menu is opening or open, not during its close
			// animation.
			if (this.transitionOffset > 0) {
				switch (key) {
				case 2:
					this.pauseSelection = Math.max(0, --this.pauseSelection);
					break;
				case 5:
					choosePauseItem();
					break;
				case 8:
					this.pauseSelection = Math.min(
							this.pauseMenuItems.length - 1, ++this.pauseSelection);
					break;
				default:
					break;
				}
			}
			this.keyDown = false;
			return;
		}
		// Keys 4 and 6 scroll the sign text; every other listed key closes it on the next tick by
		// setting stateTimer to 1.
		if (this.screenState == 3) {
			switch (key) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
				this.stateTimer = 1;
				break;
			// On the sign screen 4 and 6 scroll the text by two thirds of a screen; signPage is
			// the page count, held between 1 and 5.
			case 4:
				this.signPage--;
				this.textScroll -= 2 * this.screenWidth / 3;
				if (this.textScroll < 0) {
					this.textScroll = 0;
				}
				break;
			case 6:
				this.signPage = Math.min(5, this.signPage + 1);
				this.textScroll += 2 * this.screenWidth / 3;
				break;
			default:
				break;
			}
			if (this.signPage < 1) {
				this.signPage = 1;
			}
			this.keyDown = false;
			return;
		}
		// The overview moves a third of the screen sideways or a quarter vertically per key;
		// drawOverview clamps the result to the map.
		if (this.screenState == 1) {
			switch (key) {
			case 2:
				this.overviewY -= this.gameAreaHeight / 4;
				break;
			case 4:
				this.overviewX -= this.viewWidth / 3;
				break;
			case 5:
			case 10:
				this.screenState = 0;
				this.hudDirty = true;
				break;
			case 6:
				this.overviewX += this.viewWidth / 3;
				break;
			case 8:
				this.overviewY += this.gameAreaHeight / 4;
				break;
			default:
				break;
			}
			this.keyDown = false;
			return;
		}
		// The last terminal item closes the menu by reversing the animation; any other item runs
		// the level's effect.
		if (this.screenState == 6) {
			switch (key) {
			case 2:
				this.terminalSelection = Math.max(0, --this.terminalSelection);
				break;
			case 5:
				if (this.terminalSelection == this.terminalMenuItems.length - 1) {
					this.transitionOffset *= -1;
					break;
				}
				activateMenuItem();
				break;
			case 8:
				this.terminalSelection = Math.min(this.terminalMenuItems.length - 1,
						++this.terminalSelection);
				break;
			default:
				break;
			}
			this.keyDown = false;
			return;
		}
		// The start position is kept so any blocked move or sprite contact can put the player
		// back.
		int prevPlayerX = GameScreen.playerX;
		int prevPlayerY = GameScreen.playerY;
		// The forced pass is being served now; tile triggers below may set redrawNeeded again.
		this.redrawNeeded = false;
		if (!repeat) {
			if (this.controlMode == 0) {
				switch (key) {
				// Diagonal keys move 2 px across for each 1 px vertical step, following the cell
				// slope of 16 by 8.
				case 1:
					GameScreen.playerY--;
					GameScreen.playerX -= 2;
					GameScreen.facingDir = 3;
					this.focusY = this.bottomThreshold;
					this.focusX = this.rightThreshold;
					break;
				case 2:
					GameScreen.playerY--;
					GameScreen.facingDir = 0;
					this.focusY = this.bottomThreshold;
					break;
				case 3:
					GameScreen.playerY--;
					GameScreen.playerX += 2;
					GameScreen.facingDir = 1;
					this.focusY = this.bottomThreshold;
					this.focusX = this.leftThreshold;
					break;
				case 4:
					GameScreen.playerX -= 2;
					GameScreen.facingDir = 3;
					this.focusX = this.rightThreshold;
					break;
				case 5:
					this.actionHeld = true;
					// The action is cancelled when the chosen item has run out, and a direct hit
					// is not allowed on level 7.
					if (this.selectedItem == 1 && GameScreen.playerStats[1] < 1
							|| this.selectedItem == 2 && GameScreen.playerStats[0] < 1
							|| midlet.currentLevel == 7 && this.selectedItem == 0) {
						this.actionHeld = false;
						this.keyDown = false;
					} else if (this.screenState == 0 && this.selectedItem == 1) {
						this.pendingFlags |= 0x20;
					}
					// On level 3 the action key ends the level without completing it.
					if (midlet.currentLevel == 3) {
						this.screenState = 5;
					}
					// A new throw needs the idle state (-1) and fires when the paint-driven
					// animTick reaches 8. The item sets -101 so the loop spreads its blast next
					// tick; the bomb starts flying through throwBomb.
					if (this.bombState[0] == -1) {
						if (this.selectedItem == 1 && this.animTick == 8
								&& GameScreen.playerStats[1] > 0) {
							GameScreen.playerStats[1]--;
							this.hudDirty = true;
							this.bombState[0] = -101;
							this.bombState[1] = GameScreen.playerX;
							this.bombState[2] = GameScreen.playerY;
							this.animTick = 0;
							this.actionHeld = false;
							this.keyDown = false;
							return;
						}
						if (this.selectedItem == 2 && this.animTick == 8) {
							throwBomb(GameScreen.playerX, GameScreen.playerY);
							this.animTick = 0;
							this.actionHeld = false;
							this.keyDown = false;
							return;
						}
						if (this.selectedItem > 0 && this.animTick == 8) {
							this.actionHeld = false;
							this.keyDown = false;
						}
						break;
					}
					// With a bomb or item already in play, the item action is dropped at once.
					if (this.actionHeld) {
						this.pendingFlags &= ~0x20;
						if (this.selectedItem > 0) {
							this.actionHeld = false;
							this.keyDown = false;
						}
					}
					break;
				case 6:
					GameScreen.playerX += 2;
					GameScreen.facingDir = 1;
					this.focusX = this.leftThreshold;
					break;
				case 7:
					GameScreen.playerY++;
					GameScreen.playerX -= 2;
					GameScreen.facingDir = 3;
					this.focusY = this.topThreshold;
					this.focusX = this.rightThreshold;
					break;
				case 8:
					GameScreen.playerY++;
					GameScreen.facingDir = 2;
					this.focusY = this.topThreshold;
					break;
				case 9:
					GameScreen.playerY++;
					GameScreen.playerX += 2;
					GameScreen.facingDir = 1;
					this.focusY = this.topThreshold;
					this.focusX = this.leftThreshold;
					break;
				// Star opens the overview centred on the player's cell, converting the cell index
				// into a column and a half-row number.
				case 10: {
					int tile = getTileIndex(GameScreen.playerX, GameScreen.playerY);
					this.overviewX = tile % (GameScreen.diagStepX + GameScreen.diagStepY);
					this.overviewY = 2 * (tile / (GameScreen.diagStepX + GameScreen.diagStepY));
					if (this.overviewX >= GameScreen.diagStepX) {
						this.overviewX -= GameScreen.diagStepX;
						this.overviewY++;
					}
					this.screenState = 1;
					this.keyDown = false;
					break;
				}
				default:
					break;
				}
			} else {
				// While steering, key 2 moves along the sprite's heading (animStep 0 up-right, 1
				// down-right, 2 down-left, 3 up-left), keys 4 and 6 turn it, and 5 asks
				// updateCamera to end control.
				switch (key) {
				case 2:
					switch (((Monster) GameScreen.sprites[this.controlledSprite]).animStep) {
					case 0:
						GameScreen.playerX += 2;
						GameScreen.playerY--;
						break;
					case 1:
						GameScreen.playerX += 2;
						GameScreen.playerY++;
						break;
					case 2:
						GameScreen.playerX -= 2;
						GameScreen.playerY++;
						break;
					case 3:
						GameScreen.playerX -= 2;
						GameScreen.playerY--;
						break;
					default:
						break;
					}
					this.focusX = this.viewWidth / 2;
					this.focusY = this.gameAreaHeight / 2;
					break;
				case 4:
					((Monster) GameScreen.sprites[this.controlledSprite]).animStep--;
					if (((Monster) GameScreen.sprites[this.controlledSprite]).animStep < 0) {
						((Monster) GameScreen.sprites[this.controlledSprite]).animStep = 3;
					}
					this.keyDown = false;
					break;
				case 5:
					this.controlMode = 3;
					break;
				case 6:
					((Monster) GameScreen.sprites[this.controlledSprite]).animStep++;
					if (((Monster) GameScreen.sprites[this.controlledSprite]).animStep > 3) {
						((Monster) GameScreen.sprites[this.controlledSprite]).animStep = 0;
					}
					this.keyDown = false;
					break;
				default:
					break;
				}
			}
			// Coordinates never go negative, which getTileIndex relies on.
			if (GameScreen.playerY < 0) {
				GameScreen.playerY = 0;
			}
			if (GameScreen.playerX < 0) {
				GameScreen.playerX = 0;
			}
		}
		int tile = getTileIndex(GameScreen.playerX, GameScreen.playerY);
		// Standing on tile 47 hurts on each pass with a 2 in 20 chance, since only results 18 and
		// 19 pass the test.
		if (GameScreen.tileMap[tile] == 47) {
			damagePlayerFlash(false);
		}
		if (tile != this.lastTileIdx) {
			// Teleport tiles move the player to the linked cell's centre and restore the walls
			// before a full redraw.
			if (GameScreen.tileMap[tile] == 45) {
				this.pendingFlags |= 0x8;
				for (int t = 0; t < GameScreen.teleports.length; t++) {
					if (GameScreen.teleports[t][0] == tile) {
						setCursorFromTile(GameScreen.teleports[t][1]);
						GameScreen.playerX = GameScreen.cursorWorldX;
						GameScreen.playerY = GameScreen.cursorWorldY;
						toggleWalls();
						this.redrawNeeded = true;
						GameScreen.mapDirty = true;
						break;
					}
				}
			} else if (GameScreen.tileMap[tile] >= 91) {
				this.levelComplete = true;
				if (midlet.currentLevel == 6 && this.terminalsDone != 7) {
					this.levelComplete = false;
				}
				if (this.levelComplete) {
					this.pendingFlags |= 0x4;
				}
				this.screenState = 5;
			} else if (GameScreen.tileMap[tile] == 66) {
				for (int t = 0; t < GameScreen.triggerLinks.length; t++) {
					if (GameScreen.triggerLinks[t][0] == tile) {
						GameScreen.sprites[GameScreen.triggerLinks[t][1]].update();
					}
				}
			} else if (GameScreen.tileMap[tile] == 46) {
				floodFill(tile);
				damagePlayerFlash(true);
				GameScreen.mapDirty = true;
				this.snapCamera = false;
			} else {
				try {
					if (GameScreen.tileMap[tile] == 47) {
						damagePlayerFlash(true);
					}
				} catch (Exception e) {
				}
			}
			this.lastTileIdx = tile;
		}
		// The player's box is tested against every visible sprite. Any touch puts the player back,
		// and an inactive sprite (no 0x20) whose update() returns true is interacted with on real
		// key presses only.
		int left = GameScreen.playerX - GameScreen.spriteHalfWidth;
		int right = GameScreen.playerX + GameScreen.spriteHalfWidth;
		int top = GameScreen.playerY - GameScreen.spriteHalfHeight;
		int bottom = GameScreen.playerY + GameScreen.spriteHalfHeight;
		int remaining = GameScreen.activeCount;
		while (--remaining >= 0) {
			int idx = GameScreen.activeIndices[remaining];
			// Sprites in the player's box that touch it block the move; inactive ones (no 0x20)
			// are interacted with when update() returns true.
			if ((GameScreen.sprites[idx].flags & 0x4) != 0
					&& GameScreen.sprites[idx].posX > left
					&& GameScreen.sprites[idx].posX < right
					&& GameScreen.sprites[idx].posY > top
					&& GameScreen.sprites[idx].posY < bottom
					&& (this.controlMode == 0 || this.controlledSprite != idx)
					&& GameScreen.sprites[idx].touchesPlayer()) {
				if ((GameScreen.sprites[idx].flags & 0x20) == 0) {
					if (!repeat && GameScreen.sprites[idx].update()) {
						// Types 1 and 19 are switches: the camera moves to the centre of the cells
						// they change and state 2 plays their animation for 20 ticks.
						if (GameScreen.sprites[idx].type == 1 || GameScreen.sprites[idx].type == 19) {
							this.selectedSpriteIndex = idx;
							this.lastSpriteIndex = idx;
							int count = GameScreen.sprites[idx].frames[0];
							this.cameraLeft = 0;
							this.cameraTop = 0;
							// center the camera on the tiles this switch affects
							for (int k = 0; k < count; k++) {
								setCursorFromTile(GameScreen.sprites[idx].frames[3 * k + 1]);
								this.cameraLeft += GameScreen.cursorWorldX;
								this.cameraTop += GameScreen.cursorWorldY;
							}
							// Average of the target cell centres. For example, cells at x 100 and
							// 140 give 120, from which half the view width is then taken.
							this.cameraLeft /= count;
							this.cameraTop /= count;
							this.cameraLeft -= this.viewWidth / 2;
							this.cameraTop -= this.gameAreaHeight / 2;
							this.redrawNeeded = true;
							GameScreen.mapDirty = true;
							this.keyDown = false;
							this.screenState = 2;
							this.stateTimer = 20;
						} else if (this.controlMode == 0) {
							// Type 2 opens sign text, 0 is a supply pickup, 3 gives 5 health
							// (capped at 99), 10 adds a door key, and 13 opens a terminal.
							if (GameScreen.sprites[idx].type == 2) {
								this.screenState = 3;
								markTileFree(idx);
								GameScreen.mapDirty = true;
								this.snapCamera = false;
								this.keyDown = false;
								this.textScroll = -this.screenWidth / 3;
								this.stateTimer = 2000;
								this.signLine = GameScreen.sprites[idx].frames[0];
							} else if (GameScreen.sprites[idx].type == 0) {
								this.gainedBombs = GameScreen.playerStats[0];
								this.gainedItems = GameScreen.playerStats[1];
								// Bombs and items are each capped at 6; gainedBombs/gainedItems
								// keep the actual gain for the message.
								GameScreen.playerStats[0] = (byte) Math.min(GameScreen.playerStats[0] + GameScreen.sprites[idx].frames[0], 6);
								GameScreen.playerStats[1] = (byte) Math.min(GameScreen.playerStats[1] + GameScreen.sprites[idx].frames[1], 6);
								this.messageTimer = 20;
								this.gainedBombs = GameScreen.playerStats[0] - this.gainedBombs;
								this.gainedItems = GameScreen.playerStats[1] - this.gainedItems;
								this.hudDirty = true;
								// frames[2] is a one-time bonus; it is cleared after use so a
								// later pickup of the same sprite gives only the counts.
								switch (GameScreen.sprites[idx].frames[2]) {
								case 1:
									unlockTiles();
									this.pendingFlags |= 0x1;
									break;
								case 2:
									GameScreen.playerStats[1] = GameScreen.playerStats[3];
									this.pendingFlags |= 0x1;
									break;
								case 3:
									GameScreen.playerStats[0] += 90;
									this.pendingFlags |= 0x1;
									break;
								default:
									break;
								}
								GameScreen.sprites[idx].frames[2] = 0;
								GameScreen.mapDirty = true;
								this.snapCamera = false;
							} else if (GameScreen.sprites[idx].type == 3) {
								markTileFree(idx);
								GameScreen.mapDirty = true;
								this.snapCamera = false;
								GameScreen.playerStats[2] = (byte) Math.min(99, GameScreen.playerStats[2] + 5);
								this.hudDirty = true;
								this.pendingFlags |= 0x1;
							} else if (GameScreen.sprites[idx].type == 10) {
								markTileFree(idx);
								GameScreen.mapDirty = true;
								this.snapCamera = false;
								GameScreen.playerStats[3]++;
								this.hudDirty = true;
								this.pendingFlags |= 0x1;
							} else if (GameScreen.sprites[idx].type == 13) {
								this.terminalCell = getTileIndex(GameScreen.sprites[idx].posX, GameScreen.sprites[idx].posY);
								// In level 6 the three terminal cells each show whether their
								// bit has been set.
								if (midlet.currentLevel == 6) {
									// Cells 968, 1257 and 1270 map to terminal bits 2, 4 and 1;
									// activateMenuItem sets the same bits.
									switch (this.terminalCell) {
									case 968:
										if ((this.terminalsDone & 0x2) != 0) {
											this.terminalMenuItems[0] = 14;
											break;
										}
										this.terminalMenuItems[0] = 13;
										break;
									case 1257:
										if ((this.terminalsDone & 0x4) != 0) {
											this.terminalMenuItems[0] = 14;
											break;
										}
										this.terminalMenuItems[0] = 13;
										break;
									case 1270:
										if ((this.terminalsDone & 0x1) != 0) {
											this.terminalMenuItems[0] = 14;
											break;
										}
										this.terminalMenuItems[0] = 13;
										break;
									default:
										break;
									}
								}
								this.screenState = 6;
								this.transitionOffset = 0;
							}
						}
					}
				} else if (this.controlMode == 2) {
					deactivateSprite(GameScreen.sprites[idx]);
				}
				GameScreen.playerX = prevPlayerX;
				GameScreen.playerY = prevPlayerY;
			}
		}
		// resolve blocking tiles; a blocked straight move is retried along both diagonals
		int again = 1;
		// dirStep runs -1, 1, 0: the straight move is tried first, then one diagonal, then the
		// other. For key 2 the first retry moves +2 px across and 1 px up, and if all three fail
		// the player stays put.
		int dirStep = -1;
		while (again != 0) {
			again = 0;
			int blocked = 0;
			byte tileUnder = tileMap[getTileIndex(playerX, playerY)];
			byte tileLeft = tileMap[getTileIndex(playerX - playerWidth / 2, playerY)];
			byte tileRight = tileMap[getTileIndex(playerX + playerWidth / 2, playerY)];
			// Tile 43 blocks unless the player is already climbing; at climbState 2, all three
			// sample points must stay on 43 or 44.
			if (climbState == 0 && (tileUnder == 43 || tileLeft == 43 || tileRight == 43)) {
				playerX = prevPlayerX;
				playerY = prevPlayerY;
				blocked = 1;
			}
			if (tileUnder == 44) {
				climbState = 1;
			}
			if (climbState == 2
					&& (tileUnder != 43 && tileUnder != 44 || tileLeft != 43 && tileLeft != 44
							|| tileRight != 43 && tileRight != 44)) {
				playerX = prevPlayerX;
				playerY = prevPlayerY;
				blocked = 1;
			}
			switch (tileMap[getTileIndex(playerX, playerY)]) {
			case 43:
				climbState = 2;
				break;
			case 44:
				climbState = 1;
				break;
			default:
				climbState = 0;
				break;
			}
			// The move stands only when the centre and both side samples have a positive floor
			// value; continue then leaves the loop because again is 0.
			if (blocked != 1 && tileProps[tileMap[getTileIndex(playerX - playerWidth / 2, playerY)]][13] > 0
					&& tileProps[tileMap[getTileIndex(playerX + playerWidth / 2, playerY)]][13] > 0
					&& tileProps[tileMap[getTileIndex(playerX, playerY)]][13] > 0) {
				continue;
			}
			// a locked door opens when a key is available
			if ((tileProps[tileMap[getTileIndex(playerX - playerWidth / 2, playerY)]][13] == -1 || tileProps[tileMap[getTileIndex(
					playerX + playerWidth / 2, playerY)]][13] == -1)
					&& playerStats[3] > 0) {
				playerStats[3]--;
				hudDirty = true;
				pendingFlags |= 2;
				mapDirty = true;
				snapCamera = false;
				// The side sample whose floor value is -1 is the door cell. Door ids 24 and 25
				// open to 22 and 23 along the diagStepY line, and 20 and 21 open to 18 and 19
				// along the diagStepX line, first backward from the cell and then forward.
				int doorTile = getTileIndex(playerX - playerWidth / 2, playerY);
				if (tileProps[tileMap[doorTile]][13] != -1) {
					doorTile = getTileIndex(playerX + playerWidth / 2, playerY);
				}
				byte doorByte;
				if ((doorByte = tileMap[doorTile]) == 24 || doorByte == 25) {
					int step = 0;
					while (true) {
						if (tileMap[doorTile - step * diagStepY] == 24) {
							tileMap[doorTile - step * diagStepY] = 22;
						} else if (tileMap[doorTile - step * diagStepY] == 25) {
							tileMap[doorTile - step * diagStepY] = 23;
						} else {
							int sideStep = 1;
							while (true) {
								if (tileMap[doorTile + sideStep * diagStepY] == 24) {
									tileMap[doorTile + sideStep * diagStepY] = 22;
								} else if (tileMap[doorTile + sideStep * diagStepY] == 25) {
									tileMap[doorTile + sideStep * diagStepY] = 23;
								} else {
									break;
								}
								sideStep++;
							}
							break;
						}
						step++;
					}
				}
				if (doorByte == 20 || doorByte == 21) {
					int step = 0;
					while (true) {
						if (tileMap[doorTile - step * diagStepX] == 20) {
							tileMap[doorTile - step * diagStepX] = 18;
						} else if (tileMap[doorTile - step * diagStepX] == 21) {
							tileMap[doorTile - step * diagStepX] = 19;
						} else {
							int sideStep = 1;
							while (true) {
								if (tileMap[doorTile + sideStep * diagStepX] == 20) {
									tileMap[doorTile + sideStep * diagStepX] = 18;
								} else if (tileMap[doorTile + sideStep * diagStepX] == 21) {
									tileMap[doorTile + sideStep * diagStepX] = 19;
								} else {
									break;
								}
								sideStep++;
							}
							break;
						}
						step++;
					}
				}
			}
			// Even after a door opens, this tick's move is undone; the player walks through on the
			// next press.
			playerX = prevPlayerX;
			playerY = prevPlayerY;
			if (controlMode == 0 && !repeat && dirStep != 0) {
				again = 1;
				switch (key) {
				case 2:
					playerX -= 2 * dirStep;
					playerY--;
					focusY = bottomThreshold;
					if (dirStep > 0) {
						focusX = rightThreshold;
					} else {
						focusX = leftThreshold;
					}
					break;
				case 4:
					playerX -= 2;
					playerY -= dirStep;
					focusX = rightThreshold;
					if (dirStep > 0) {
						focusY = bottomThreshold;
					} else {
						focusY = topThreshold;
					}
					break;
				case 6:
					playerX += 2;
					playerY += dirStep;
					focusX = leftThreshold;
					if (dirStep < 0) {
						focusY = bottomThreshold;
					} else {
						focusY = topThreshold;
					}
					break;
				case 8:
					playerX += 2 * dirStep;
					playerY++;
					focusY = topThreshold;
					if (dirStep < 0) {
						focusX = rightThreshold;
					} else {
						focusX = leftThreshold;
					}
					break;
				default:
					break;
				}
				if (dirStep == -1) {
					dirStep = 1;
				} else {
					dirStep = 0;
				}
			}
		}
		// The player is also kept inside the map's far edges; a steered sprite follows the clamped
		// position.
		playerY = Math.min(playerY, maxScrollY);
		playerX = Math.min(playerX, maxScrollX);
		if (controlMode == 2) {
			sprites[controlledSprite].posX = playerX;
			sprites[controlledSprite].posY = playerY;
		}
	}

	public final void clearKeyReleased() {
		this.keyReleasedFlag = false;
	}

	/**
	 * Draws value as `digits` digits from the right using images[15] as a strip of 5 px digit
	 * cells. For example, 47 with 2 digits shows 4 then 7; higher digits are dropped. showIcon
	 * first draws the strip's eleventh cell.
	 */
	private static void drawNumber(int x, int y, int value, int digits,
			Graphics graphics, boolean showIcon) {
		if (showIcon) {
			graphics.setClip(x, y, 5, 6);
			graphics.drawImage(GameScreen.images[15], x - 50, y, Graphics.TOP | Graphics.LEFT);
			x += 6;
		}
		for (int digit = 0; digit < digits; digit++) {
			graphics.setClip(x + (digits - digit - 1) * 6, y, 5, 6);
			graphics.drawImage(GameScreen.images[15],
					x + (digits - digit - 1) * 6 - 5 * (value % 10), y,
					Graphics.TOP | Graphics.LEFT);
			value /= 10;
		}
	}

	/**
	 * Runs the terminal item for the current level. Levels 1 and 5 start steering and close the
	 * menu; level 2 sets three fixed cells to tile 18 and restores palette 0; level 6 sets the bit
	 * for the terminal cell.
	 */
	private void activateMenuItem() {
		switch (midlet.currentLevel) {
		case 1:
		case 5:
			this.controlMode = 1;
			this.transitionOffset *= -1;
			return;
		case 2:
			GameScreen.tileMap[1679] = 18;
			GameScreen.tileMap[1592] = 18;
			GameScreen.tileMap[1505] = 18;
			if (this.paletteVariant != 0) {
				GameScreen.images[5] = null;
				this.loadImage("/5.png", 0, 5);
				this.paletteVariant = 0;
			}
			this.terminalMenuItems[0] = 12;
			return;
		case 6:
			switch (this.terminalCell) {
			case 968:
				this.terminalsDone |= 2;
				this.terminalMenuItems[0] = 14;
				return;
			case 1257:
				this.terminalsDone |= 4;
				this.terminalMenuItems[0] = 14;
				return;
			case 1270:
				this.terminalsDone |= 1;
				this.terminalMenuItems[0] = 14;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Health is a byte; an amount larger than it takes it to 0, and any value up to 0 ends the game.
	 */
	private void damagePlayer(int amount) {
		// Only positive amounts flash the border; the byte cast is safe because the value is first
		// clamped at 0.
		if (amount > 0) {
			this.hurtFlashTimer = 3;
		}
		GameScreen.playerStats[2] = (byte) Math.max(GameScreen.playerStats[2] - amount, 0);
		this.hudDirty = true;
		// Health at 0 shows the end banner; levelComplete is false here, so it shows the failure
		// text.
		if (GameScreen.playerStats[2] <= 0) {
			this.screenState = 5;
		}
	}

	/**
	 * Walks along the edge of a wall group from a start cell, turning one way when free and the
	 * other when blocked, and swaps kind-5 tiles it meets for their replacement. It stops on the
	 * second return to the first step, after more than ten steps without moving, or when it would
	 * leave the map.
	 */
	private void lowerWallsAlong(int startTile) {
		int attempts = 2;
		int nextTile = startTile - GameScreen.diagStepX - GameScreen.diagStepY;
		// The walk starts one row above, or one stride back for the door-frame ids 18, 20, 22 and
		// 24.
		switch (GameScreen.tileMap[startTile]) {
		case 18:
		case 20:
			nextTile = startTile - GameScreen.diagStepY;
			break;
		case 22:
		case 24:
			nextTile = startTile - GameScreen.diagStepX;
			break;
		default:
			break;
		}
		boolean firstStep = true;
		int rest = nextTile;
		int dir = 1;
		int lastPos = rest;
		int repeats = 0;
		// follow the wall edge, turning at each blocking tile, until back at the start
		do {
			boolean moved = true;
			int dirIdx;
			if ((dirIdx = dir - 1) < 0) {
				dirIdx = 3;
			}
			if (dirIdx > 3) {
				dirIdx -= 4;
			}
			int step = directionOffset(dirIdx);
			if (rest + step < 0) {
				this.needsRebuild = true;
				return;
			}
			// A free cell in the next direction is entered; the first free cell becomes the loop's
			// finish mark and does not count as a move.
			if (GameScreen.tileProps[GameScreen.tileMap[rest + step]][11] != 5
					&& GameScreen.tileProps[GameScreen.tileMap[rest + step]][11] != 7) {
				rest += directionOffset(dirIdx);
				if (firstStep) {
					nextTile = rest;
					moved = false;
					firstStep = false;
				}
				dir = dirIdx;
			} else {
				// Only wall cells ahead in a positive direction are swapped directly;
				// settleTileNeighbor handles the ones below.
				if (GameScreen.tileProps[GameScreen.tileMap[rest + step]][11] == 5
						&& step > 0) {
					GameScreen.tileMap[rest + step] = GameScreen.tileProps[GameScreen.tileMap[rest + step]][12];
				}
				settleTileNeighbor(rest + step);
				moved = false;
				this.wallsLowered = true;
				this.needsRebuild = true;
				GameScreen.mapDirty = true;
				if (++dir > 3) {
					dir -= 4;
				}
			}
			settleTileNeighbor(rest);
			if (moved && rest == nextTile && --attempts == 0) {
				return;
			}
			if (lastPos == rest) {
				repeats++;
			} else {
				repeats = 0;
			}
			lastPos = rest;
		} while (repeats <= 10);
	}

	/**
	 * Swaps a kind-5 tile one row below the cell for its replacement. If the cell has a nonzero
	 * floor value, or that lower cell is owned by a sprite of type 24 or less, a kind-5 tile two
	 * rows below is swapped too.
	 */
	private static void settleTileNeighbor(int tile) {
		if (tile + GameScreen.diagStepX + GameScreen.diagStepY < GameScreen.mapSize) {
			if (GameScreen.tileProps[GameScreen.tileMap[tile + GameScreen.diagStepX + GameScreen.diagStepY]][11] == 5) {
				GameScreen.tileMap[tile + GameScreen.diagStepX + GameScreen.diagStepY] = GameScreen.tileProps[GameScreen.tileMap[tile
						+ GameScreen.diagStepX + GameScreen.diagStepY]][12];
			}
			int owner = GameScreen.tileOwner[tile + GameScreen.diagStepX
					+ GameScreen.diagStepY] + 125;
			boolean needsFix = false;
			if (owner > 0 && GameScreen.sprites[owner].type <= 24) {
				needsFix = true;
			}
			if (GameScreen.tileProps[GameScreen.tileMap[tile]][13] != 0) {
				needsFix = true;
			}
			if (needsFix
					&& tile + 2 * GameScreen.diagStepX + 2 * GameScreen.diagStepY < GameScreen.mapSize
					&& GameScreen.tileProps[GameScreen.tileMap[tile + 2 * GameScreen.diagStepX + 2 * GameScreen.diagStepY]][11] == 5) {
				GameScreen.tileMap[tile + 2 * GameScreen.diagStepX + 2 * GameScreen.diagStepY] = GameScreen.tileProps[GameScreen.tileMap[tile
						+ 2 * GameScreen.diagStepX + 2 * GameScreen.diagStepY]][12];
			}
		}
	}

	/**
	 * Marks every cell still at -127 as seen (-126), the same change updateCamera makes for cells
	 * that scroll into view.
	 */
	private static void unlockTiles() {
		for (int tile = 0; tile < GameScreen.tileOwner.length; tile++) {
			if (GameScreen.tileOwner[tile] == -127) {
				GameScreen.tileOwner[tile] = -126;
			}
		}
	}

	/**
	 * Recursive fill over the four stride neighbours. Recursion depth grows with the size of the
	 * connected 46 region.
	 */
	private void floodFill(int tile) {
		if (tile < 0 || tile > GameScreen.mapSize - 1) {
			return;
		}
		if (GameScreen.tileMap[tile] == 46) {
			GameScreen.tileMap[tile] = 47;
			floodFill(tile + GameScreen.diagStepY);
			floodFill(tile + GameScreen.diagStepX);
			floodFill(tile - GameScreen.diagStepY);
			floodFill(tile - GameScreen.diagStepX);
		}
	}

	public final void paint(Graphics graphics) {
		// Before the loop starts, and after it stops, the screen is cleared; after the stop, the
		// shutdown banner is shown if strings still exist.
		if (!this.running) {
			if (this.screenState == 0 || this.screenState == 10) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (this.screenState == 10 && GameScreen.strings != null) {
					this.drawTextBanner(graphics, 4,
							new StringBuffer(GameScreen.strings[15]));
				}
			}
			return;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		switch (this.screenState) {
		case 0:
		case 2:
		case 3: {
			// The HUD takes the top hudHeight pixels. The game area is drawn below it with a
			// random sideways shake of up to shakeTimer pixels.
			graphics.translate(0, this.hudHeight);
			int shakeOffset = 0;
			if (this.shakeTimer > 0) {
				shakeOffset = randomInt(2 * this.shakeTimer) - this.shakeTimer;
			}
			graphics.translate(shakeOffset, 0);
			// The buffer holds the view split at (scrollPixelX, scrollPixelY), so its four
			// quadrants are drawn crosswise to rebuild the view in order.
			if (this.gameAreaHeight - this.scrollPixelY > 0) {
				graphics.setClip(0, 0, this.viewWidth - this.scrollPixelX,
						this.gameAreaHeight - this.scrollPixelY);
				graphics.drawImage(this.backBuffer, -this.scrollPixelX,
						-this.scrollPixelY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(this.viewWidth - this.scrollPixelX, 0,
						this.scrollPixelX, this.gameAreaHeight - this.scrollPixelY);
				graphics.drawImage(this.backBuffer, this.viewWidth - this.scrollPixelX,
						-this.scrollPixelY, Graphics.TOP | Graphics.LEFT);
			}
			if (this.scrollPixelY > 0) {
				graphics.setClip(0, this.gameAreaHeight - this.scrollPixelY,
						this.viewWidth - this.scrollPixelX, this.scrollPixelY);
				graphics.drawImage(this.backBuffer, -this.scrollPixelX,
						this.gameAreaHeight - this.scrollPixelY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(this.viewWidth - this.scrollPixelX,
						this.gameAreaHeight - this.scrollPixelY,
						this.scrollPixelX, this.scrollPixelY);
				graphics.drawImage(this.backBuffer, this.viewWidth - this.scrollPixelX,
						this.gameAreaHeight - this.scrollPixelY, Graphics.TOP | Graphics.LEFT);
			}
			// Decorations animate only while drawn: the frame is [5] / 4, and [5] wraps past
			// 4*count - 3. With 3 frames, [5] runs 0 to 9, showing frames 0, 0, 0, 0, 1, 1, 1, 1,
			// 2, 2.
			int decoIdx = GameScreen.decorations.length;
			while (--decoIdx >= 0) {
				if (GameScreen.decorations[decoIdx][0] > 0
						&& GameScreen.decorations[decoIdx][3] != 0) {
					int specIdx = GameScreen.decorations[decoIdx][4];
					if (this.clipIfVisible(
							GameScreen.decorations[decoIdx][0] - this.cameraLeft,
							GameScreen.decorations[decoIdx][1] - this.cameraTop,
							GameScreen.effectSpecs[specIdx][1],
							GameScreen.effectSpecs[specIdx][2], graphics)) {
						graphics.drawImage(
								GameScreen.images[GameScreen.effectSpecs[specIdx][0]],
								GameScreen.decorations[decoIdx][0] - this.cameraLeft - GameScreen.effectSpecs[specIdx][1] * (GameScreen.decorations[decoIdx][5] / 4) - GameScreen.effectSpecs[specIdx][6],
								GameScreen.decorations[decoIdx][1] - this.cameraTop - GameScreen.effectSpecs[specIdx][7],
								Graphics.TOP | Graphics.LEFT);
						GameScreen.decorations[decoIdx][5]++;
						if (GameScreen.decorations[decoIdx][5] > 4 * GameScreen.effectSpecs[specIdx][3] - 3) {
							GameScreen.decorations[decoIdx][5] = 0;
						}
					}
				}
			}
			// A flying bomb is a 3x3 green square raised by its arc height.
			if (this.bombState[0] >= 0) {
				graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
				graphics.setColor(0, 240, 0);
				graphics.fillRect(this.bombState[1] - 1 - this.cameraLeft,
						this.bombState[2] - 1 - this.cameraTop - this.bombState[7], 3, 3);
			}
			// minX and maxX track the horizontal span drawn so far. Sprites of type below 22 are
			// drawn here only when they overlap that span.
			int maxX = 0;
			int minX = this.viewWidth;
			// Slot -1 lets the player be drawn before every sprite when nearestSpriteRow is -1.
			for (int slot = -1; slot < activeCount; slot++) {
				if (slot >= 0) {
					int idx = activeIndices[slot];
					if ((sprites[idx].flags & 0x4) != 0) {
						int frame = sprites[idx].getFrame();
						int sx = sprites[idx].posX - this.cameraLeft
								- Entity.frameTable[frame][5]
								+ Entity.sizeTable[2][sprites[idx].type];
						byte frameW = Entity.frameTable[frame][3];
						if (sprites[idx].type >= 22 && sx + frameW >= 0 && sx <= this.viewWidth
								|| sx + frameW >= minX && sx <= maxX) {
							int sy = sprites[idx].posY - this.cameraTop
									- Entity.frameTable[frame][4]
									+ Entity.sizeTable[1][sprites[idx].type] / 2
									+ Entity.sizeTable[3][sprites[idx].type];
							if (sprites[idx].friendly) {
								sy -= 10;
							}
							if (this.clipIfVisible(sx, sy, frameW,
									Entity.frameTable[frame][4], graphics)) {
								minX = Math.min(minX, sx);
								maxX = Math.max(maxX, sx + frameW);
								graphics.drawImage(
										GameScreen.images[Entity.frameTable[frame][0]],
										sx - Entity.frameTable[frame][1],
										sy - Entity.frameTable[frame][2],
										Graphics.TOP | Graphics.LEFT);
								graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
								if (sprites[idx].type == 21 || sprites[idx].type == 20) {
									if (sprites[idx].type == 21) {
										sx += GameScreen.halfTileWidth;
									} else {
										sx -= GameScreen.halfTileWidth;
									}
									sy += GameScreen.quarterTileHeight;
									if (this.clipIfVisible(sx, sy, frameW,
											Entity.frameTable[frame][4], graphics)) {
										minX = Math.min(minX, sx);
										maxX = Math.max(maxX, sx + frameW);
										graphics.drawImage(
												GameScreen.images[Entity.frameTable[frame][0]],
												sx - Entity.frameTable[frame][1],
												sy - Entity.frameTable[frame][2],
												Graphics.TOP | Graphics.LEFT);
									}
								}
								// The targeted sprite gets a 10 px health bar scaled by frameIndex
								// / frames[2] and a red square that shrinks and grows with
								// frameTick.
								if (this.targetIndex == idx) {
									sy -= 4;
									if (Math.abs(playerX - sprites[this.targetIndex].posX)
											+ Math.abs(GameScreen.playerY - sprites[this.targetIndex].posY) < this.aimRange) {
										// health bar and pulsing target marker
										graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
										graphics.setColor(0, 0, 0);
										graphics.fillRect(GameScreen.sprites[idx].posX - this.cameraLeft - 6,
												sy - 3, 12, 3);
										graphics.setColor(255, 0, 0);
										graphics.fillRect(GameScreen.sprites[idx].posX - this.cameraLeft - 5,
												sy - 2,
												10 * GameScreen.sprites[idx].frameIndex / GameScreen.sprites[idx].frames[2],
												1);
										int pulse = 7 - this.frameTick / 4 % 5;
										graphics.setColor(200 + 4 * pulse, 0, 0);
										graphics.drawRect(sx + frameW / 2 - pulse,
												sy + Entity.frameTable[frame][4] / 2 - pulse,
												2 * pulse, 2 * pulse);
									}
								}
							}
						}
					}
				}
				// The player is drawn once per paint, right after its depth row. animTick advances
				// here, so the player's animation speed follows the paint rate.
				if (this.controlMode == 0
						&& (GameScreen.nearestSpriteRow == slot || GameScreen.activeCount == 0)) {
					this.animTick++;
					if (this.animTick > this.playerAnimFrames[0].length - 1) {
						this.animTick = 0;
					}
					int anim = this.currentAnimFrame();
					// Climbing raises the drawn player 5 px on tile 44 and 11 px on tile 43; the
					// shadow from images[14] is drawn at the same raised point.
					int cursorY = GameScreen.playerY;
					switch (GameScreen.climbState) {
					case 1:
						cursorY -= 5;
						break;
					case 2:
						cursorY -= 11;
						break;
					default:
						break;
					}
					graphics.setClip(GameScreen.playerX - this.cameraLeft - 3,
							cursorY - this.cameraTop - 1, 7, 3);
					graphics.drawImage(GameScreen.images[14],
							GameScreen.playerX - this.cameraLeft - 3,
							cursorY - this.cameraTop - 1, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(GameScreen.playerX - this.cameraLeft - GameScreen.playerFrames[4][anim],
							cursorY - this.cameraTop - GameScreen.playerFrames[3][anim],
							GameScreen.playerFrames[2][anim], GameScreen.playerFrames[3][anim]);
					minX = Math.min(minX, GameScreen.playerX - this.cameraLeft - GameScreen.playerFrames[4][anim]);
					maxX = Math.max(maxX, GameScreen.playerX - this.cameraLeft - GameScreen.playerFrames[4][anim]
							+ GameScreen.playerFrames[2][anim]);
					graphics.clipRect(0, 0, this.viewWidth, this.gameAreaHeight);
					graphics.drawImage(GameScreen.images[1],
							GameScreen.playerX - this.cameraLeft - GameScreen.playerFrames[4][anim] - GameScreen.playerFrames[0][anim],
							cursorY - this.cameraTop - GameScreen.playerFrames[3][anim] - GameScreen.playerFrames[1][anim],
							Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
			}
			if (this.screenState == 2) {
				graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
				graphics.setColor(0, 0, 0);
				for (int corner = 0; corner < GameScreen.vignetteInsets.length; corner++) {
					graphics.drawLine(0, corner, GameScreen.vignetteInsets[corner], corner);
					graphics.drawLine(this.viewWidth - GameScreen.vignetteInsets[corner] - 1,
							corner, this.viewWidth - 1, corner);
					graphics.drawLine(0, this.gameAreaHeight - corner,
							GameScreen.vignetteInsets[corner], this.gameAreaHeight - corner);
					graphics.drawLine(this.viewWidth - GameScreen.vignetteInsets[corner] - 1,
							this.gameAreaHeight - corner, this.viewWidth - 1,
							this.gameAreaHeight - corner);
				}
			}
			if (this.hurtFlashTimer > 0) {
				graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
				graphics.setColor(255, 0, 0);
				graphics.drawRect(0, 0, this.viewWidth - 1, this.gameAreaHeight - 1);
			}
			// The pickup message draws bomb icons from the third cell of the images[8] strip and
			// item icons from the second. Its timer counts paints, not ticks.
			if (this.messageTimer > 0) {
				graphics.setFont(this.font);
				graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
				graphics.setColor(22, 22, 22);
				graphics.fillRect(0,
						this.gameAreaHeight / 2 - GameScreen.images[8].getHeight() - this.font.getHeight(),
						this.viewWidth,
						3 * GameScreen.images[8].getHeight() + this.font.getHeight());
				graphics.setColor(255, 255, 255);
				graphics.drawRect(0,
						this.gameAreaHeight / 2 - GameScreen.images[8].getHeight() - this.font.getHeight(),
						this.viewWidth - 1,
						3 * GameScreen.images[8].getHeight() + this.font.getHeight());
				graphics.setColor(222, 222, 222);
				graphics.drawString(GameScreen.strings[7], this.viewWidth / 2,
						this.gameAreaHeight / 2 - GameScreen.images[8].getHeight()
								- this.font.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
				int iconW = GameScreen.images[8].getWidth() / 3;
				this.messageTimer--;
				int startX = (this.viewWidth - iconW * this.gainedBombs) / 2;
				for (int bomb = 0; bomb < this.gainedBombs; bomb++) {
					graphics.setClip(startX + bomb * iconW,
							this.gameAreaHeight / 2 - GameScreen.images[8].getHeight() + 2,
							iconW, GameScreen.images[8].getHeight());
					graphics.drawImage(GameScreen.images[8], startX + bomb * iconW - 2 * iconW,
							this.gameAreaHeight / 2 - GameScreen.images[8].getHeight() + 2,
							Graphics.TOP | Graphics.LEFT);
				}
				int startX2 = (this.viewWidth - iconW * this.gainedItems) / 2;
				for (int item = 0; item < this.gainedItems; item++) {
					graphics.setClip(startX2 + item * iconW,
							this.gameAreaHeight / 2 + GameScreen.images[8].getHeight() - 2,
							iconW, GameScreen.images[8].getHeight());
					graphics.drawImage(GameScreen.images[8], startX2 + item * iconW - iconW,
							this.gameAreaHeight / 2 + GameScreen.images[8].getHeight() - 2,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			graphics.translate(0, -this.hudHeight);
			graphics.translate(-shakeOffset, 0);
			graphics.setClip(this.viewWidth - 12 + 1, this.screenHeight - 6, 12, 6);
			graphics.drawImage(GameScreen.images[14], this.viewWidth - 1,
					this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
			graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
			// The HUD is redrawn only when marked dirty: health as two digits, a count beside
			// frame 0 of Entity.frameTable, and up to three icons per row for the selected item's
			// stock.
			if (this.hudDirty) {
				graphics.setColor(0, 30, 0);
				graphics.fillRect(0, 0, this.screenWidth, this.hudHeight);
				drawNumber(13, 6, GameScreen.playerStats[2], 2, graphics, false);
				graphics.setClip(28, 6, Entity.frameTable[0][3], Entity.frameTable[0][4]);
				graphics.drawImage(GameScreen.images[Entity.frameTable[0][0]],
						28 - Entity.frameTable[0][1], 6 - Entity.frameTable[0][2],
						Graphics.TOP | Graphics.LEFT);
				drawNumber(28 + Entity.frameTable[0][3] + 2, 6,
						GameScreen.playerStats[3], 1, graphics, false);
				graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
				int itemIdx = -1;
				if (this.selectedItem == 1) {
					itemIdx = 1;
				}
				if (this.selectedItem == 2) {
					itemIdx = 0;
				}
				if (itemIdx >= 0) {
					for (int icon = 0; icon < GameScreen.playerStats[itemIdx]; icon++) {
						int col = icon % 3;
						int rowIdx = icon / 3;
						int iconX = this.viewWidth - 15
								+ (col * GameScreen.images[17].getWidth() + 1);
						int iconY = 3 + rowIdx * (GameScreen.images[17].getHeight() + 1);
						graphics.drawImage(GameScreen.images[17], iconX, iconY,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				this.hudDirty = false;
			}
			graphics.setClip(0, 0, this.viewWidth, this.gameAreaHeight);
			// The selected item icon is blanked for the first five animation ticks whenever a bomb
			// or item is flying or cooling down, which makes it blink.
			if (this.selectedItem != 0 && this.animTick <= 4
					&& this.bombState[0] != -1) {
				graphics.setColor(0, 25, 0);
				graphics.fillRect(this.viewWidth - 30, 3,
						GameScreen.images[8].getWidth() / 3, GameScreen.images[8].getHeight());
			} else {
				int iconW = GameScreen.images[8].getWidth() / 3;
				graphics.setClip(this.viewWidth - 30, 3, iconW,
						GameScreen.images[8].getHeight());
				graphics.drawImage(GameScreen.images[8],
						this.viewWidth - 30 - this.selectedItem * iconW, 3,
						Graphics.TOP | Graphics.LEFT);
			}
			if (midlet.currentLevel == 6) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0, 30, 0);
				int barW = this.viewWidth - 45 - 35;
				graphics.fillRect(44, 2, barW + 1, 5);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(44, 2, barW + 1, 5);
				// Colour band is timeLeft*255/10000/64: below about 2510 red, then yellow, dark
				// green, and bright green from about 7530 up. For example, 5000 gives 127 / 64 =
				// 1, yellow.
				switch (this.timeLeft * 255 / 10000 / 64) {
				case 0:
					graphics.setColor(255, 0, 0);
					break;
				case 1:
					graphics.setColor(255, 255, 0);
					break;
				case 2:
					graphics.setColor(0, 128, 0);
					break;
				default:
					graphics.setColor(0, 255, 0);
					break;
				}
				graphics.fillRect(46, 4, this.timeLeft * (barW - 2) / 10000, 2);
			}
			// The heart cycles three frames more slowly as health rises: at health 50 the divisor
			// is 6, so the frame changes every 6 ticks.
			int heartW = GameScreen.images[18].getWidth() / 3;
			graphics.setClip(2, 2, heartW, GameScreen.images[18].getHeight());
			graphics.drawImage(GameScreen.images[18],
					2 - this.frameTick / (1 + GameScreen.playerStats[2] / 10) % 3 * heartW, 2,
					Graphics.TOP | Graphics.LEFT);
			// The sign overlay is drawn only in state 3 and not under the pause menu.
			if (this.screenState != 3 || this.pauseMenuOpen) {
				break;
			}
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(255, 255, 255);
			int bannerY = this.drawTextBanner(graphics,
					4 + GameScreen.images[16].getHeight(),
					new StringBuffer(GameScreen.signTexts[this.signLine]));
			int width = GameScreen.images[16].getWidth();
			int height = GameScreen.images[16].getHeight();
			graphics.setClip(0, 0, this.screenWidth, bannerY + 1);
			graphics.setColor(22, 22, 22);
			graphics.fillRoundRect(this.viewWidth - 2 * width - width / 4,
					bannerY + 1 - height - height / 4,
					width + width / 4 + width / 4, height + height / 2, 4, 4);
			graphics.setColor(255, 255, 255);
			graphics.drawRoundRect(this.viewWidth - 2 * width - width / 4,
					bannerY + 1 - height - height / 4,
					width + width / 4 + width / 4, height + height / 2, 4, 4);
			graphics.setClip(this.viewWidth - 2 * width, bannerY + 1 - height,
					width, height);
			graphics.drawImage(GameScreen.images[16], this.viewWidth - 2 * width,
					bannerY + 1 - height, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 1:
			this.drawOverview(graphics);
			break;
		case 5:
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(255, 255, 255);
			if (this.levelComplete) {
				if (midlet.currentLevel < midlet.levelCount) {
					this.drawTextBanner(graphics, 4,
							new StringBuffer(GameScreen.strings[0]));
				} else {
					this.drawTextBanner(graphics, 10,
							new StringBuffer(GameScreen.strings[6]));
				}
			} else {
				this.drawTextBanner(graphics, 4,
						new StringBuffer(GameScreen.strings[1]));
			}
			this.keyDown = false;
			this.drawFooter(graphics);
			break;
		case 6:
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			this.drawMenu(graphics, this.terminalMenuItems, this.terminalSelection);
			break;
		default:
			break;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The pause menu is drawn over the current view; outside play the screen behind it is
		// cleared first.
		if (this.pauseMenuOpen) {
			if (this.screenState > 0) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			}
			this.drawMenu(graphics, this.pauseMenuItems, this.pauseSelection);
		}
	}

	/**
	 * Draws a box that grows from the screen centre to |transitionOffset| percent of the screen
	 * width and menu height. Item text appears only once it is above 85 and still opening.
	 */
	private void drawMenu(Graphics graphics, byte[] items, int selected) {
		int absOffset = Math.abs(this.transitionOffset);
		int rowHeight = Assets.menuFont.getHeight();
		int menuHeight = Math.min(this.screenHeight, rowHeight * (4 + items.length));
		graphics.setColor(0, 55, 0);
		graphics.fillRect(this.screenWidth / 2 - absOffset * this.screenWidth / 200, this.screenHeight / 2 - absOffset * menuHeight / 200,
				absOffset * this.screenWidth / 100, absOffset * menuHeight / 100);
		graphics.setColor(0, 200, 0);
		graphics.drawRect(this.screenWidth / 2 - absOffset * this.screenWidth / 200, this.screenHeight / 2 - absOffset * menuHeight / 200,
				absOffset * this.screenWidth / 100, absOffset * menuHeight / 100);
		if (absOffset > 85 && this.transitionOffset > 0) {
			graphics.setFont(this.font);
			int totalHeight = items.length * rowHeight;
			for (int row = 0; row < items.length; row++) {
				graphics.setColor(0, 255, 0);
				if (row == selected) {
					graphics.setColor(0, 150, 0);
					graphics.fillRect(this.screenWidth / 2 - absOffset * this.screenWidth / 200 + 3, this.screenHeight / 2 - totalHeight / 2
							+ row * rowHeight, absOffset * this.screenWidth / 100 - 6, rowHeight);
					graphics.setColor(0, 0, 0);
				}
				graphics.drawString(GameScreen.strings[items[row]], this.screenWidth / 2, this.screenHeight / 2 - totalHeight / 2 + row
						* rowHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws a framed strip at mid-screen with the text and returns the strip's top y. Text wider
	 * than the screen scrolls by textScroll in chunks of 20 characters, and only chunks on screen
	 * are drawn.
	 */
	private int drawTextBanner(Graphics graphics, int yOffset, StringBuffer buffer) {
		int bannerMid = this.screenHeight / 2;
		int extra = 0;
		if (this.screenState == 3) {
			extra += this.lineHeight;
		}
		graphics.setColor(22, 22, 22);
		graphics.fillRect(0, bannerMid - 2, this.viewWidth, this.lineHeight + 4 + 5 + extra);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(-1, bannerMid - 2, this.viewWidth + 2, this.lineHeight + 4 + 5 + extra);
		String s = buffer.toString();
		if (buffer == null) {
			return 1;
		}
		int stringWidth = this.font.stringWidth(s);
		graphics.setFont(this.font);
		graphics.setColor(255, 255, 255);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		int runX = 0;
		if (stringWidth > this.screenWidth) {
			// long text scrolls horizontally, drawn in chunks of 20 characters
			for (int pos = 0; pos < s.length(); pos += 20) {
				int min = Math.min(20, s.length() - pos);
				int startRun = runX;
				int stringWidth2 = this.font.stringWidth(s.substring(pos, pos + min));
				if (-this.textScroll + startRun + stringWidth2 > 0 && -this.textScroll + startRun < this.screenWidth) {
					graphics.drawSubstring(s, pos, min, -this.textScroll + startRun, bannerMid + 2,
							Graphics.TOP | Graphics.LEFT);
					if (this.screenState == 3) {
						graphics.drawString("<  >", this.screenWidth / 2, bannerMid + 2 + 1 + extra,
								Graphics.HCENTER | Graphics.TOP);
					}
				}
				runX += stringWidth2;
			}
		} else {
			graphics.drawString(s, this.screenWidth / 2, bannerMid + 2,
					Graphics.HCENTER | Graphics.TOP);
		}
		// The scroll advances once per call and restarts one screen width to the right after
		// passing the text width.
		this.textScroll++;
		if (this.textScroll > stringWidth) {
			this.textScroll = -this.screenWidth;
		}
		return bannerMid - 2;
	}

	private void drawFooter(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.setFont(this.font);
		graphics.drawString(GameScreen.strings[9], this.screenWidth / 2,
				this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * With force the player always loses one point; otherwise there is a 2 in 20 chance.
	 */
	private void damagePlayerFlash(boolean force) {
		if (force) {
			damagePlayer(1);
			return;
		}
		if (randomInt(20) > 17) {
			damagePlayer(1);
		}
	}

	/**
	 * Result lies in 0 to bound - 1; bound must be positive.
	 */
	static int randomInt(int bound) {
		return Math.abs(GameScreen.random.nextInt() % bound);
	}

	/**
	 * Draws a circle on the overview at a cell's position. The scale is 4 px per cell across and 2
	 * px per half-row, with lower half-row cells shifted 2 px right.
	 */
	private void drawArcMarker(int tile, Graphics graphics, int radius,
			int camX, int camY, int color) {
		int y = tile / (GameScreen.diagStepX + GameScreen.diagStepY) * 2;
		boolean odd = tile % (GameScreen.diagStepX + GameScreen.diagStepY) < GameScreen.diagStepX;
		int col = tile % (GameScreen.diagStepX + GameScreen.diagStepY);
		if (!odd) {
			col -= GameScreen.diagStepX;
			y++;
		}
		int px = col * 4 - camX;
		int py = y * 2 - camY;
		if (!odd) {
			px += 2;
		}
		graphics.setColor(color);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawArc(px - radius / 2 + 1, py - radius / 2 + 1, radius,
				radius, 0, 360);
	}

	/**
	 * Draws the map overview: wall cells marked by floor value, sprites marked alive or inactive,
	 * the player, and the last switch's target cells. The viewport is a quarter of the screen
	 * width in cells and half its height in half-rows, clamped to the map with the centre written
	 * back.
	 */
	private void drawOverview(Graphics graphics) {
		if (this.pauseMenuOpen) {
			return;
		}
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(155, 155, 119);
		int viewW = this.screenWidth / 4;
		int viewH = this.screenHeight / 2;
		int left = this.overviewX - viewW / 2;
		int top = this.overviewY - viewH / 2;
		if (left > GameScreen.diagStepX - viewW) {
			left = GameScreen.diagStepX - viewW;
			this.overviewX = GameScreen.diagStepX - viewW / 2;
		}
		if (top > 2 * (GameScreen.mapSize / (GameScreen.diagStepX + GameScreen.diagStepY)) - viewH) {
			top = 2 * (GameScreen.mapSize / (GameScreen.diagStepX + GameScreen.diagStepY)) - viewH;
			this.overviewY = 2 * (GameScreen.mapSize / (GameScreen.diagStepX + GameScreen.diagStepY)) - viewH / 2;
		}
		if (left < 0) {
			this.overviewX = viewW / 2;
			left = 0;
		}
		if (top < 0) {
			this.overviewY = viewH / 2;
			top = 0;
		}
		int camPxX = left * 4;
		int camPxY = top * 2;
		// The last two rows are skipped.
		for (int tile = 0; tile < GameScreen.mapSize - 2 * GameScreen.diagStepX - 2
				* GameScreen.diagStepY; tile++) {
			switch (GameScreen.tileProps[GameScreen.tileMap[tile]][11]) {
			case 5:
			case 7: {
				int markerKind;
				if (GameScreen.tileProps[GameScreen.tileMap[tile]][13] == 0) {
					markerKind = 0;
				} else if (GameScreen.tileProps[GameScreen.tileMap[tile]][13] == 1) {
					markerKind = 1;
				} else {
					markerKind = 2;
				}
				drawCursorMarker(tile, graphics, markerKind, camPxX, camPxY);
				break;
			}
			default:
				break;
			}
		}
		// Only living sprites with flag 0x8 (set by rebuildSpriteVisibility) appear, using marker
		// 3 when active and 4 otherwise.
		for (int sIdx = 0; sIdx < Monster.spriteCount; sIdx++) {
			if ((GameScreen.sprites[sIdx].flags & 0x8) != 0 && (GameScreen.sprites[sIdx].flags & 0x1) == 0) {
				int tileOfSprite = getTileIndex(GameScreen.sprites[sIdx].posX, GameScreen.sprites[sIdx].posY);
				if ((GameScreen.sprites[sIdx].flags & 0x20) != 0) {
					drawCursorMarker(tileOfSprite, graphics, 3, camPxX, camPxY);
				} else {
					drawCursorMarker(tileOfSprite, graphics, 4, camPxX, camPxY);
				}
			}
		}
		// The pulse radius grows from 1 to 20 by one step every 100 ms of real time.
		int pulseRadius = 1 + (int) (System.currentTimeMillis() / 100L % 20L);
		int playerTile;
		drawCursorMarker(playerTile = getTileIndex(GameScreen.playerX, GameScreen.playerY), graphics, 5, camPxX, camPxY);
		drawArcMarker(playerTile, graphics, pulseRadius, camPxX, camPxY, -16776961);
		if (this.lastSpriteIndex >= 0) {
			int count = GameScreen.sprites[this.lastSpriteIndex].frames[0];
			for (int k = 0; k < count; k++) {
				drawArcMarker(GameScreen.sprites[this.lastSpriteIndex].frames[3 * k + 1], graphics, pulseRadius, camPxX, camPxY, -65536);
			}
		}
		graphics.setColor(255, 255, 0);
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}

	/**
	 * Draws one 4x3 marker from the images[19] strip; kind selects the cell, from 0 to 5.
	 */
	private static void drawCursorMarker(int tile, Graphics graphics,
			int kind, int camX, int camY) {
		int y = tile / (GameScreen.diagStepX + GameScreen.diagStepY) * 2;
		boolean odd = tile % (GameScreen.diagStepX + GameScreen.diagStepY) < GameScreen.diagStepX;
		int col = tile % (GameScreen.diagStepX + GameScreen.diagStepY);
		if (!odd) {
			col -= GameScreen.diagStepX;
			y++;
		}
		int px = col * 4 - camX;
		int py = y * 2 - camY;
		if (!odd) {
			px += 2;
		}
		graphics.setClip(px, py, 4, 3);
		graphics.drawImage(GameScreen.images[19], px - kind * 4, py, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Vibrates once as the hurt flash reaches 1. If sound is on, it plays at most one beep per
	 * tick for bits 0x1, 0x2, 0x4 or 0x8, then clears all flags.
	 */
	private void playFeedback() {
		if (midlet.vibration != 0 && this.hurtFlashTimer == 1) {
			try {
				DeviceControl.startVibra(99, 99L);
			} catch (Exception ignored) {
			}
		}
		if (midlet.soundLevel == 0) {
			return;
		}
		try {
			if ((this.pendingFlags & 0x4) != 0) {
				this.playSound();
			} else if ((this.pendingFlags & 0x1) != 0
					|| (this.pendingFlags & 0x2) != 0) {
				this.playSound();
			} else if ((this.pendingFlags & 0x8) != 0) {
				this.playSound();
			}
		} catch (Exception ignored) {
		}
		this.pendingFlags = 0;
	}

	/**
	 * Tests a rectangle against the clip bounds. When they overlap it sets the clip to the
	 * rectangle, and the caller then narrows it with clipRect.
	 */
	private static boolean rectOverlapClip(int x, int y, int w, int h,
			int clipX, int clipY, int clipRight, int clipBottom, Graphics graphics) {
		if (x >= clipRight || x + w <= clipX) {
			return false;
		}
		if (y >= clipBottom || y + h <= clipY) {
			return false;
		}
		graphics.setClip(x, y, w, h);
		return true;
	}

	/**
	 * Same test against the game area, which also narrows the clip to the game area.
	 */
	private boolean clipIfVisible(int x, int y, int w, int h, Graphics graphics) {
		if (x >= this.viewWidth || x + w <= 0) {
			return false;
		}
		if (y >= this.gameAreaHeight || y + h <= 0) {
			return false;
		}
		graphics.setClip(x, y, w, h);
		graphics.clipRect(0, 0, this.viewWidth, this.gameAreaHeight);
		return true;
	}

	/**
	 * Resumes updates and forces the HUD to redraw, because the platform may have painted over it.
	 */
	public final void showNotify() {
		this.suspended = false;
		this.hudDirty = true;
	}

	/**
	 * Starts a bomb only with stock and no other throw active. It flies 25 px up or down, or 40 px
	 * sideways, from a starting height of 15; phase 0 starts the flight.
	 */
	private void throwBomb(int x, int y) {
		if (GameScreen.playerStats[0] > 0 && this.bombState[0] < 0) {
			GameScreen.playerStats[0]--;
			this.bombState[1] = x;
			this.bombState[2] = y;
			this.bombState[3] = x;
			this.bombState[4] = y;
			this.bombState[7] = 15;
			this.bombState[8] = 15;
			this.hudDirty = true;
			switch (GameScreen.facingDir) {
			case 0:
				this.bombState[5] = x;
				this.bombState[6] = y - 25;
				break;
			case 1:
				this.bombState[5] = x + 40;
				this.bombState[6] = y;
				break;
			case 2:
				this.bombState[5] = x;
				this.bombState[6] = y + 25;
				break;
			case 3:
				this.bombState[5] = x - 40;
				this.bombState[6] = y;
				break;
			default:
				break;
			}
			this.bombState[0] = 0;
		}
	}

	/**
	 * Marks each decoration visible by scanning rows below its base cell. A kind-7 tile within two
	 * rows, or three free rows, shows it; a kind-5 tile first, a kind-7 base or the map end hides
	 * it.
	 */
	final void updateDecorations() {
		for (int i = 0; i < GameScreen.decorations.length; i++) {
			GameScreen.decorations[i][3] = 0;
			int baseTile = GameScreen.decorations[i][2];
			if (GameScreen.tileProps[GameScreen.tileMap[baseTile]][11] != 7) {
				int probe = baseTile + (GameScreen.diagStepY + GameScreen.diagStepX);
				int steps = 0;
				while (probe < GameScreen.mapSize) {
					steps++;
					byte kindByte;
					if ((kindByte = GameScreen.tileProps[GameScreen.tileMap[probe]][11]) == 7 || steps > 2) {
						GameScreen.decorations[i][3] = 1;
						break;
					}
					if (kindByte == 5) {
						GameScreen.decorations[i][3] = 0;
						break;
					}
					probe += GameScreen.diagStepX + GameScreen.diagStepY;
				}
			}
		}
	}

	/**
	 * Rebuilds the active list from scratch. Most sprites are shown when a kind-7 tile lies below
	 * them before any kind-5 tile. A tall living sprite under a kind-7 tile is always shown and
	 * settles the cells around it.
	 */
	final void rebuildSpriteVisibility() {
		GameScreen.activeCount = 0;
		for (int idx = 0; idx < Monster.spriteCount; idx++) {
			GameScreen.sprites[idx].flags &= ~4;
			int tileOfSprite;
			if ((tileOfSprite = getTileIndex(GameScreen.sprites[idx].posX, GameScreen.sprites[idx].posY)) - GameScreen.diagStepY - GameScreen.diagStepX <= 0
					|| GameScreen.sprites[idx].type >= 24
					|| GameScreen.tileProps[GameScreen.tileMap[tileOfSprite - GameScreen.diagStepX - GameScreen.diagStepY]][11] != 7
							&& GameScreen.tileProps[GameScreen.tileMap[tileOfSprite - GameScreen.diagStepY]][11] != 7
					|| (GameScreen.sprites[idx].flags & 0x1) != 0
					|| Entity.frameTable[GameScreen.sprites[idx].getFrame()][4] <= 2 * GameScreen.halfTileHeight) {
				int k = tileOfSprite;
				while (k < GameScreen.mapSize - GameScreen.diagStepX - GameScreen.diagStepY) {
					byte kind;
					if ((kind = GameScreen.tileProps[GameScreen.tileMap[k]][11]) == 5) {
						break;
					}
					if (kind == 7) {
						// Dead sprites are never made active but still get 0x8, so the overview
						// can still mark them.
						if ((GameScreen.sprites[idx].flags & 0x1) == 0) {
							GameScreen.sprites[idx].flags |= 0x4;
							GameScreen.activeIndices[GameScreen.activeCount++] = idx;
						}
						GameScreen.sprites[idx].flags |= 0x8;
						break;
					}
					k += GameScreen.diagStepX + GameScreen.diagStepY;
				}
			} else {
				GameScreen.sprites[idx].flags |= 0x4;
				GameScreen.activeIndices[GameScreen.activeCount++] = idx;
				settleTileNeighbor(tileOfSprite - GameScreen.diagStepY);
				settleTileNeighbor(tileOfSprite - GameScreen.diagStepX);
				settleTileNeighbor(tileOfSprite);
				GameScreen.sprites[idx].flags |= 0x8;
			}
		}
	}

	/**
	 * Frees the cell under a sprite. For a type 20 or 21 owner, only its second drawing pass is
	 * cut; otherwise the cell becomes ownerless.
	 */
	private void markTileFree(int spriteIdx) {
		int owner;
		if ((owner = GameScreen.tileOwner[getTileIndex(GameScreen.sprites[spriteIdx].posX,
				GameScreen.sprites[spriteIdx].posY)] + 125) >= 0
				&& (GameScreen.sprites[owner].type == 20 || GameScreen.sprites[owner].type == 21)) {
			GameScreen.sprites[owner].frames[0] = -1;
			return;
		}
		GameScreen.tileOwner[getTileIndex(GameScreen.sprites[spriteIdx].posX,
				GameScreen.sprites[spriteIdx].posY)] = -126;
	}

	/**
	 * The resource starts with three numbers in base 127 (d0*16129 + d1*127 + d2): the PNG length,
	 * the palette offset and the palette size. The PNG and the palettes follow. Variant v > 0
	 * skips v - 1 palettes and copies the next one over the PNG bytes.
	 */
	private void loadImage(String path, int variant, int slot) {
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			int pngLength = 16129 * resourceAsStream.read() + 127
					* resourceAsStream.read() + resourceAsStream.read();
			int paletteOffset = 16129 * resourceAsStream.read() + 127
					* resourceAsStream.read() + resourceAsStream.read();
			int paletteBytes = 16129 * resourceAsStream.read() + 127
					* resourceAsStream.read() + resourceAsStream.read();
			byte[] bs = new byte[pngLength];
			new DataInputStream(resourceAsStream).readFully(bs);
			// patch the selected palette variant into the image data
			if (variant > 0) {
				resourceAsStream.skip(paletteBytes * (variant - 1));
				for (int b = 0; b < paletteBytes; b++) {
					bs[paletteOffset + b] = (byte) resourceAsStream.read();
				}
			}
			resourceAsStream.close();
			// A failure anywhere in the try leaves the slot unchanged or null, and no exception
			// reaches the caller.
			images[slot] = null;
			images[slot] = Image.createImage(bs, 0, bs.length);
		} catch (Exception e) {
		}
	}

	private void pauseGame() {
		this.pauseMenuOpen = true;
		this.transitionOffset = 0;
	}

	private void takeHit() {
		damagePlayer(1);
	}

	/**
	 * Every choice starts the close animation; choices 1 and 2 also stop the loop, whose exit path
	 * reads pauseSelection.
	 */
	private void choosePauseItem() {
		this.transitionOffset *= -1;
		switch (this.pauseSelection) {
		case 1:
		case 2:
			this.running = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Marks a sprite dead and hidden. An empty unowned cell under it gets tile 42 and a redraw
	 * that keeps the view in place, and in play bit 0x80 is raised.
	 */
	final void deactivateSprite(Entity sprite) {
		sprite.flags |= 0x1;
		int tile = getTileIndex(sprite.posX, sprite.posY);
		if (tileMap[tile] == 0 && tileOwner[tile] <= -126) {
			tileMap[tile] = 42;
			mapDirty = true;
			this.snapCamera = false;
		}
		if (screenState == 0) {
			this.pendingFlags |= 0x80;
		}
		sprite.flags &= ~4;
	}

	/**
	 * Restores the walls once no kind-7 tile remains in the player's column below.
	 */
	private void checkWallsClear() {
		int tile = getTileIndex(playerX, playerY);
		int clear = 1;
		for (; tile < mapSize; tile += diagStepY + diagStepX) {
			if (tileProps[tileMap[tile]][11] == 7) {
				clear = 0;
				break;
			}
		}
		if (clear != 0) {
			toggleWalls();
		}
	}

	/**
	 * Swaps every kind-7 tile for its replacement id and requests a full redraw and visibility
	 * rebuild.
	 */
	final void toggleWalls() {
		for (int tile = 0; tile < mapSize; tile++) {
			if (tileProps[tileMap[tile]][11] == 7) {
				tileMap[tile] = tileProps[tileMap[tile]][12];
			}
		}
		this.wallsLowered = false;
		mapDirty = true;
		this.needsRebuild = true;
	}

	/**
	 * Handles steering hand-over, sets the camera target from the player and focus, keeps it still
	 * inside the dead zone, and clamps it. It also marks cells seen as they enter the view, and
	 * lowers or restores walls as the player moves behind them.
	 */
	final void updateCamera() {
		if (controlMode == 2) {
			((Monster) sprites[controlledSprite]).phase++;
			if (((Monster) sprites[controlledSprite]).phase > 7) {
				((Monster) sprites[controlledSprite]).phase = 0;
			}
		}
		if (controlMode == 1) {
			this.controlMode = 2;
			this.savedPlayerX = playerX;
			this.savedPlayerY = playerY;
			playerX = sprites[this.controlledSprite].posX;
			playerY = sprites[this.controlledSprite].posY;
			mapDirty = true;
		}
		if (controlMode == 3) {
			this.controlMode = 0;
			playerX = this.savedPlayerX;
			playerY = this.savedPlayerY;
			mapDirty = true;
		}
		// During the switch animation the camera keeps the position set on the switch cells.
		if (screenState != 2) {
			cameraLeft = playerX - this.focusX;
			cameraTop = playerY - this.focusY;
		}
		if (!mapDirty) {
			int dxCam;
			if ((dxCam = playerX - this.renderedLeft) >= this.leftThreshold
					&& dxCam <= this.rightThreshold) {
				cameraLeft = this.renderedLeft;
			}
			int dyCam;
			if ((dyCam = playerY - this.renderedTop) >= this.topThreshold
					&& dyCam <= this.bottomThreshold) {
				cameraTop = this.renderedTop;
			}
		}
		cameraLeft = Math.max(0, cameraLeft);
		cameraTop = Math.max(0, cameraTop);
		cameraLeft = Math.min(cameraLeft, maxScrollX - this.viewWidth);
		cameraTop = Math.min(cameraTop, maxScrollY - this.gameAreaHeight);
		int startTile = getTileIndex(cameraLeft, cameraTop);
		int colsPerRow = this.viewWidth / tileWidth - 1;
		int endTile = getTileIndex(cameraLeft + this.viewWidth, cameraTop
				+ this.gameAreaHeight);
		int scanTile = startTile;
		int stepFlag = 0;
		// The scan steps rows alternately by diagStepX and diagStepY, starting with the stride
		// that matches the first cell's half-row.
		if (scanTile % (diagStepX + diagStepY) < diagStepX) {
			stepFlag = 1;
		}
		// tiles that scroll into view get unlocked
		while (scanTile < endTile && scanTile + colsPerRow < mapSize) {
			for (int c = 0; c <= colsPerRow; c++) {
				if (tileOwner[scanTile + c] == -127) {
					tileOwner[scanTile + c] = -126;
				}
			}
			if (stepFlag != 0) {
				scanTile += diagStepX;
				stepFlag = (stepFlag == 0) ? 1 : 0;
			} else {
				scanTile += diagStepY;
				stepFlag = (stepFlag == 0) ? 1 : 0;
			}
		}
		if (screenState == 0) {
			int tileHere = getTileIndex(playerX, playerY);
			int changed = 0;
			// Walls change when the player leaves a tile whose kind has bit 4 set for a different
			// kind, or when a kind-5 tile lies below the player before any kind-7 tile. The walk
			// then starts from the cell where the scan stopped.
			if (this.lastGroundTile >= 0
					&& tileProps[tileMap[tileHere]][11] != tileProps[tileMap[this.lastGroundTile]][11]
					&& (tileProps[tileMap[this.lastGroundTile]][11] & 0x4) != 0) {
				changed = 1;
			}
			this.lastGroundTile = tileHere;
			byte kindHere;
			for (; tileHere < mapSize
					&& (kindHere = tileProps[tileMap[tileHere]][11]) != 7; tileHere += diagStepY
					+ diagStepX) {
				if (kindHere == 5) {
					changed = 1;
					break;
				}
			}
			if (changed != 0) {
				if (this.wallsLowered) {
					toggleWalls();
				}
				this.wallsLowered = true;
				mapDirty = true;
				lowerWallsAlong(tileHere);
			}
			if (this.wallsLowered && !mapDirty) {
				checkWallsClear();
			}
		}
	}
}
