/*
 * Runs a game on one full-screen canvas. start() launches a thread that advances the splash and
 * notice timers and requests a repaint each tick, and every paint first lets processKeys act on
 * the one pending key, then draws the screen menuIndex selects. During play, updateAndRender moves
 * the player, tests portals, runs the monster AI, moves shots and popups, and draws the map,
 * sprites and HUD in a fixed order, so a change made by one step is seen by the next within the
 * same frame. The bag, shop, upgrade and trade screens all edit the same itemTable, gridCells,
 * gold and itemSlots arrays in place. saveState and loadState map that state to and from a
 * fixed-layout byte record held by the engine. resetLevel rebuilds portals, monsters, shots,
 * popups and ground items whenever the stage changes, then loads that stage's images and map
 * through the engine.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen canvas that holds the game state, runs on its own thread and receives
 * sound events.
 * <p>
 * Its input is a state machine. menuIndex names the active screen, and processKeys hands the one
 * pending key to that screen. The shared arrays scratch and flags change meaning from screen to
 * screen, so a value one screen writes holds only until the next screen reuses that slot.
 * <p>
 * Its thread times the splash and notice screens and repaints. Each paint draws the screen chosen
 * by menuIndex. scratch is shared working storage, and the monster arrays together with inView,
 * respawnTimers, actionTimers and phaseCounter are parallel per-monster arrays indexed by slot
 * below monsterCount.
 * <p>
 * Its drawing and update methods pass values through shared fields (scratch, flags, rowIndex,
 * colIndex, byteIndex, drawY) instead of locals, so any call may overwrite them. A caller that
 * still needs one afterwards must save it first. A method looping on rowIndex must not call
 * another method that also loops on it, or the outer loop is clobbered.
 * <p>
 * Positions are kept both as tiles of a 60 x 60 map and as pixels at 7 per tile. Direction codes
 * 0, 4, 5 and 1 step (x+1, y-1), (x+1, y+1), (x-1, y+1) and (x-1, y-1), with y changing only on
 * every other step.
 */
final class GameCanvas extends FullCanvas implements Runnable, SoundListener 
{
	/**
	 * run does its screen timing, repaint and sleep only while this is false, and showNotify
	 * clears it. The constructor sets it true first and false again before returning, and no
	 * thread exists until start() is called.
	 */
	protected boolean paused;
	/**
	 * run keeps looping only while this field still refers to the thread running it, so replacing
	 * or clearing it ends the loop at its next check.
	 */
	Thread thread;
	/**
	 * Set when a game is started or continued, and cleared again if loading a saved record throws.
	 * While it is true, saveState writes 88 into byte 0 of the record, and processKeys treats a
	 * byte 0 above 77 as a record that can be continued or must be confirmed before it is
	 * overwritten.
	 */
	boolean gameStarted;
	Graphics graphics;
	DirectGraphics directGraphics;
	/**
	 * Holds at most one key code. keyPressed overwrites it, and processKeys consumes it and resets
	 * it to -100, the value meaning no key is pending. The arrow and select codes -1 to -5 are
	 * turned into numeric key codes before any screen sees them, while -6,
	 * FullCanvas.KEY_SOFTKEY1, is handled as it is.
	 */
	int pressedKey;
	/**
	 * The MIDlet that created this canvas. Every image, text line, record, random number, map and
	 * sprite draw goes through it, and hideNotify hands pausing to it.
	 */
	MuElf engine;
	/**
	 * Anchor values passed as the align argument of drawTextAligned. drawText always passes
	 * leftAnchor, which that method treats as left-aligned because it matches neither centerAnchor
	 * nor rightAnchor.
	 */
	int leftAnchor;
	int rightAnchor;
	// Anchor passed to the aligned text calls
	int centerAnchor;
	/**
	 * A byte counter shared by three screens with different cycles. drawTitleMenu toggles it
	 * between 0 and 1, drawPressAnyKey runs it from 0 to 15, and drawItemTooltip reads only its
	 * parity and raises it with no bound.
	 */
	byte blinkFrame;
	/**
	 * Counts run-loop ticks on menuIndex 2, 3 and 115. It is a byte, so the thresholds of 70 and
	 * 10 stay well inside its range. processKeys jumps it to 70 on select so that the next tick
	 * passes the test.
	 */
	byte screenTicks;
	Image symbolImage;
	Image fontImage;
	Image iconImage;
	Image armourImage;
	/**
	 * Byte 0 of the armour row's id modulo 3, written at the end of computeStats.
	 */
	public int equipClass;
	Image levelUpImage;
	Image statButtonImage;
	public Image weaponImage;
	public Image arrowImage;
	public Image frameImage2;
	public Image bodyImage;
	public Image actorImage24;
	public Image actorImage36;
	public Image actorImage18;
	public Image actorImage6;
	public Image actorImage14;
	public Image actorImage6Alt;
	public Image actorImage14Alt;
	Image tileImage0;
	Image tileImage63;
	Image tileImage81;
	Image tileImage95;
	Image logoImage;
	Image menuArrowImage;
	/**
	 * Static copies of the canvas size. They are read in the constructor before any layout is
	 * computed.
	 */
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * Indexed by questState[0], so that value must stay within 0..17 wherever it is looked up.
	 * Column 1 is the first value copied into flags[0], and column 0 is the last value flags[1]
	 * may reach. For example, questState[0] = 3 gives the range 13 to 22. Each row is {end, start}
	 * of a line range in the quest text. Rows 1, 4, 7, 10, 13 and 16 hold one-line ranges that
	 * drawQuestPanel reads from myquest.txt; the other rows are read from quest.txt.
	 */
	protected final int[][] questLines = 
	{
	    { 11, 0 }, { 1, 0 }, { 13, 11 }, { 22, 13 }, { 2, 1 }, { 30, 22 }, { 40, 30 }, { 3, 2 }, { 42, 40 }, { 50, 42 }, { 4, 3 }, { 54, 50 }, { 62, 54 }, { 5, 4 }, { 66, 62 }, { 74, 66 },
	    { 6, 5 }, { 7, 74 }
	};
	/**
	 * Four fixed lines drawn by the menuIndex 90 screen while flags[0] is 0.
	 */
	String[] storyLines = 
	{
	    "1019 of the Mue","     Calendar.","","   Norian Wood'"
	};
	/**
	 * Screen code read by both processKeys and paint. The codes used are: 1 drawLoading, 2 and 3
	 * drawSplash, 6 drawPressAnyKey, 20 drawTitleMenu, 21 drawDeleteConfirm, 35 drawHelp, 90 the
	 * intro view, 100 play, 101 drawSystemMenu, 102 drawGameMenu, 104 and 105 the bag views, 106
	 * drawShopScreen, 108 drawUpgradeScreen, 110 drawTradeScreen, 112 drawStatusPanel, 114
	 * drawQuestPanel, 115 drawSavedNotice, 120 drawOptions, 121 drawCredits and 122
	 * drawDungeonList.
	 */
	int menuIndex;
	/**
	 * 225 ints, with 16 bits used in each, cover the 3600 tiles of a 60 x 60 grid. updateArrows
	 * and moveMonster read it, and loadWallMask replaces it.
	 */
	public int[] monsterWalls;
	// Map origin of the visible tile grid: [0] = column, [1] = row
	protected int[] scrollTile;
	/**
	 * This uses the same packing as monsterWalls but only movePlayer reads it. resetLevel reloads
	 * it for stages 0, 2 and 3 and leaves it unchanged for the rest.
	 */
	int[] walls;
	// Vertical pixel shift of the tile grid
	int scrollOffset;
	/**
	 * Selects the spawn row, wall masks, images, portals and map. spawnTiles and spawnTypes have
	 * seven rows, so stage must stay within 0..6.
	 */
	int stage;
	/**
	 * A percentage. drawLoading draws the bar as loadPercent hundredths of screenWidth - 40.
	 */
	int loadPercent;
	/**
	 * The loop counters and scratch are shared by every method, so a called method clobbers its
	 * caller's values. movePlayer and moveMonster keep their undo state in scratch slots 0, 1, 2, 5
	 * and 6, away from slots 3 and 4, which the mask lookup uses.
	 */
	public int rowIndex;
	public int colIndex;
	public int byteIndex;
	public int drawY;
	/**
	 * scratch[6] holds the selected row or cell across calls. The cursor methods, pickGridItem,
	 * returnGridItem and buyOrSell all read it.
	 */
	public int[] scratch;
	/**
	 * [0] selects the grid instead of the item table; [1] and [2] back up the gold while paying.
	 */
	public int[] flags;
	/**
	 * Pixel position of the cell drawTiles is drawing. drawTiles resets it for each row and each
	 * frame.
	 */
	public int tileX;
	public int tileY;
	/**
	 * Visible tile counts from initLayout, rounded up so that a partial tile at the edge is still
	 * drawn.
	 */
	public int viewCols;
	public int viewRows;
	/**
	 * The largest scrollTile per axis, which is 60 minus the visible tile count, so the view never
	 * reads past the map's last column or row.
	 */
	public int[] scrollMax;
	/**
	 * Tile offset from the player to the top-left visible tile. The row offset has 2 added, so the
	 * player sits a little below the vertical middle of the screen.
	 */
	public int[] viewCenter;
	/**
	 * World pixel of the screen's top-left corner. Every world-space draw subtracts these values,
	 * and updatePlayer recomputes them from scrollTile after each move.
	 */
	public int cameraX;
	public int cameraY;
	public int hiddenCount;
	/**
	 * Three rows of {x pixel, y pixel, sprite kind, target stage}. resetLevel sets every field to
	 * -1 and then fills the rows for the current stage. A row whose x is not positive is neither
	 * drawn nor tested.
	 */
	public int[][] portals;
	/**
	 * Indexed by the low byte of a stackable item's id. Column 0 is the base price used by
	 * buyOrSell and the tooltip, and column 1 is the amount restored when the item is used from a
	 * quick slot.
	 */
	public int[][] itemStats;
	/**
	 * Rows 1..10 serve ids whose upper byte is 1, and rows 11..16 serve those whose upper byte is
	 * 2 (the lower byte plus 11). The columns are price, STR requirement and DEX requirement,
	 * followed by the attack minimum and maximum for the first group, or the defence in column 3
	 * for the second.
	 */
	public int[][] equipStats;
	/**
	 * Six rows, each indexed by a grade of 0..3 stored in an item field. Rows 0..2 are read with
	 * itemTable[1] fields 3..5: attack bonus, percentage refill of hpSp[3] per kill, and critical
	 * chance. Rows 3..5 are read with itemTable[2] fields 3..5: defence, hpSp[0] bonus and hpSp[2]
	 * bonus.
	 */
	public int[][] bonusTable;
	/**
	 * Packed screen positions of the 12 grid cells, filled by initLayout as 3 rows of 4 cells.
	 */
	public int[] gridPos;
	/**
	 * Twelve cells laid out like itemTable rows, with -1 in field 0 marking an empty cell. The
	 * shop fills them with offers, and the upgrade screen with the item and its materials. The
	 * trade screen uses cell 0 for the offered item and cell 1 for {price code, amount}.
	 */
	public int[][] gridCells;
	/**
	 * Item ids copied into field 0 of gridCells[0..7] each time the shop opens.
	 */
	public int[] shopItems;
	/**
	 * One of the direction codes 0, 1, 4 and 5. Drawing splits it into playerDir / 4 for the frame
	 * and playerDir % 4 for the last sprite argument.
	 */
	public int playerDir;
	/**
	 * Player position on the 60 x 60 tile map. playerPos holds the matching pixel position.
	 */
	public int[] playerTile;
	public int[] playerPos;
	/**
	 * Parity counter for diagonal steps. Stepping right raises it, stepping left lowers it, and
	 * its parity decides whether the tile row changes on a given step.
	 */
	public int playerStep;
	/**
	 * Player mode read by updatePlayer: 1 standing, 2 moving for actionCount more steps, and 6
	 * down after hpSp[1] reached 0.
	 */
	public int playerState;
	/**
	 * [0] and [1] are the maximum and current values drawHud labels H.P, and [2] and [3] are those
	 * it labels S.P.
	 */
	public int[] hpSp;
	/**
	 * While playerState is 2, the number of further steps updatePlayer will move. While it is 1, a
	 * small vertical bob added to the sprite's y.
	 */
	public int actionCount;
	/**
	 * [0] is the animation tick, [1] the walk bob, [2] the countdown while down, and [3] and [4] a
	 * one-frame sprite offset that the fire key sets and drawObjects clears.
	 */
	public int[] animFrames;
	/**
	 * [0] and [1] are the damage range attackMonster rolls within, and [2] is the defence, halved
	 * in the damage monsters deal.
	 */
	public int[] combatStats;
	/**
	 * Base sprite index of the weapon, set by computeStats. drawObjects and updateArrows add the
	 * direction frame to it.
	 */
	public int weaponFrame;
	/**
	 * When 1, fireArrows launches three entries and spends 3 ammunition; when 0, it launches one.
	 */
	public int spreadShot;
	/**
	 * [0] is the shot cooldown length, and [1] is a counter that updateArrows raises by one per
	 * frame up to 100. A shot is allowed only when reaching [0] has wrapped the counter to 0.
	 */
	public int[] fireDelay;
	/**
	 * Either 0 or 1. It flips each time an item with a nonzero upper byte enters or leaves the
	 * grid, and pickGridItem refuses such an item while it is 1.
	 */
	public int gridHoldsEquip;
	/**
	 * Byte record exchanged with the engine. saveState and loadState both replace it with a
	 * freshly loaded copy before using it.
	 */
	public byte[] saveBuffer;
	/**
	 * [0] is the quest step, [1] the progress count and [2] the count needed to finish that step.
	 */
	public int[] questState;
	public int[][] questMarkPos;
	/**
	 * A two-part counter: [0] is kept below 30000, and each whole 30000 is carried into [1].
	 */
	public int[] attackStats;
	public int level;
	/**
	 * A two-part value like gold: [0] stays below 10000, and [1] counts units of 10000.
	 */
	public int[] experience;
	/**
	 * gold[0] holds the remainder below 10000, and whole 10000s are carried into gold[1], so
	 * 10300 is {300, 1}.
	 */
	public int[] gold;
	/**
	 * [0] and [1] are the values drawn as STR and DEX, and [2] holds the unspent points given out
	 * on level-up and at quest steps.
	 */
	public int[] attributes;
	/**
	 * 16 rows of 7 fields. Field 0 is the id, with a negative id marking a free row, and field 1
	 * is the count. The free-space and stacking searches scan only rows 4 to 15.
	 */
	public int[][] itemTable;
	/**
	 * Packed screen positions of the 16 itemTable rows. Rows 0..3 are separate frames, and rows
	 * 4..15 form a 3 by 4 grid.
	 */
	public int[] bagPos;
	/**
	 * Six entries, each holding an itemTable row index or -1. Slots 0..3 hold items whose id
	 * equals the slot number, loadState links slot 4 to id 7, and resetGame points slot 5 at row
	 * 3.
	 */
	public int[] itemSlots;
	/**
	 * Draw order of the slots in view plus the player, rebuilt by sortDrawOrder every frame. The
	 * first drawCount entries are valid.
	 */
	public int[] drawOrder;
	public int drawCount;
	public int[][] arrowTiles;
	public int[][] arrowPaths;
	public int[] arrowDirs;
	public int[] arrowTimers;
	public int nextArrow;
	/**
	 * Counts shots, not entries. fireArrows adds one per shot, and updateArrows removes one when
	 * the entry in row 1, 4, 7, 10 or 13 ends. Firing is refused at 5.
	 */
	public int arrowsInFlight;
	/**
	 * Ten rising damage numbers, each {x, y, value, frames left, style flag}. Rows 0..5 show
	 * damage dealt to monsters, and rows 6..9 show damage taken by the player.
	 */
	public int[][] popups;
	/**
	 * [0] is the next row for monster damage (0..5), and [1] is the next row for player damage
	 * (6..9).
	 */
	public int[] popupIndex;
	/**
	 * Set to 4 by an arrow hit and counted down on each updateArrows call. While it is nonzero,
	 * the fire key does not start the shot sound.
	 */
	public int recentHitTimer;
	/**
	 * Frames left for the blinking warning icon in updateAndRender. It is set to 16 when a stage 4
	 * portal refuses entry.
	 */
	public int warningTimer;
	/**
	 * A ring of 4 entries of 9 fields: x, y, then the 7 itemTable fields of what lies at that
	 * point. A negative field 2 marks an empty entry. nextGroundItem is the next entry to write and
	 * wraps from 3 to 0.
	 */
	public int[][] groundItems;
	public int nextGroundItem;
	/**
	 * For each stage, 15 packed spawn tiles, one per monster slot. resetLevel and the respawn step
	 * unpack them with byteOf 0 for x and byteOf 1 for y.
	 */
	protected int[][] spawnTiles;
	/**
	 * For each stage, the kind placed in each of the 15 slots. A kind indexes every kind table
	 * below, each of which has 22 entries.
	 */
	protected byte[][] spawnTypes;
	protected short[] kindRateRow;
	protected short[][] rateTable;
	/**
	 * Maps a kind to a sprite set. The sprite set indexes spriteSizes and the three frame tables.
	 */
	protected short[] kindSprites;
	/**
	 * Per-kind length of an attack phase. The attack frame changes at twice this count, and the
	 * blow lands at three times it.
	 */
	protected short[] durations;
	/**
	 * Per-kind chance passed to engine.chance when a monster picks a new state and has not picked
	 * idling.
	 */
	protected byte[] wanderChance;
	/**
	 * Either 3 or 5. Kinds with 3 move in a tile step followed by a half step on the next call.
	 */
	protected short[] kindSpeeds;
	/**
	 * Per-kind base damage, before the spread and the player's defence are applied.
	 */
	protected short[] kindAttack;
	/**
	 * Per-kind value subtracted from the damage the player rolls.
	 */
	protected short[] kindDefense;
	/**
	 * Per-kind starting health. Half of it is the experience a kill gives, and a hundredth of it
	 * heals the player on a kill.
	 */
	protected int[] kindHealth;
	/**
	 * {width, height} for each sprite set, used for view culling and arrow hit boxes.
	 */
	protected short[][] spriteSizes;
	/**
	 * For each sprite set, four frame numbers indexed by (monsterFrames % 2) * 2 + monsterDirs /
	 * 4.
	 */
	protected short[][] standFrames;
	protected short[][] walkFrames;
	protected short[][] attackFrames;
	/**
	 * resetLevel always sets 15, which is the length of every per-monster array.
	 */
	protected int monsterCount;
	public int[] monsterKinds;
	public int[] inView;
	public int[] monsterDirs;
	public int[][] monsterTiles;
	public int[][] monsterPos;
	public int[] monsterSteps;
	public int[] monsterHalfSteps;
	/**
	 * 0 empty, 1 idle, 2 wandering, 3 seeking or staggered, 4 attacking and 6 dying.
	 * updateMonsters and drawObjects both switch on this value.
	 */
	public int[] monsterStates;
	/**
	 * Current health. -1 marks an emptied slot that is waiting in respawnTimers.
	 */
	public int[] monsterHealth;
	/**
	 * Ticks before an emptied slot respawns. It is normally 70 and is raised to 300 or 500 for
	 * quest kills.
	 */
	public int[] respawnTimers;
	/**
	 * Ticks left in the current state. moveMonster also adds one for each completed tile step.
	 */
	public int[] actionTimers;
	/**
	 * Tick counter within the idle and attack states. Attack timing compares it with multiples of
	 * durations.
	 */
	public int[] phaseCounter;
	/**
	 * Animation frame. Only its parity selects the frame column, and in the dying state it counts
	 * down.
	 */
	public int[] monsterFrames;
	/**
	 * Height above the monster at which its next damage popup appears. drawObjects resets it to 0
	 * every frame.
	 */
	public int[] hitOffsets;
	/**
	 * One-frame pixel shift from an arrow hit. It is added when drawing and then cleared.
	 */
	public int[][] knockback;
	/**
	 * Arguments handed to engine.createDrop through this field. [3] is read back after the call
	 * when the trade offer is set up.
	 */
	public int[] dropParams;
	/**
	 * Rows used for separate purposes: [0][1] is the entry code for resetLevel, [0][2..4] the
	 * quest target slots and [0][5] the screen that follows quest text. [1][5] is a quest flag for
	 * the stage 0 hotspot, and [2][3..4] are dungeon fees. [3][0..1] are the selected quick slots,
	 * [6][3..5] the dialog geometry, [7][3] the level-up countdown and [7][4..5] the experience
	 * needed for the next level.
	 */
	protected int[][] abilities;
	// Settings buffer (sound, keytype, speed, etc.)
	protected byte[] settings;
	/**
	 * Fixed strings picked by index. 0 is the padding digit for two-part numbers, 1 the shortage
	 * message, 2 and 3 the dialog options, and 4 the title prompt. 10 and 15 are key hints, 11 is
	 * the suffix for prices in whole 10000s, 12 the first row of the system menu, 13 the intro
	 * heading and 16 the line shown instead of a price.
	 */
	protected String[] labels;
	/**
	 * The six rows of the game menu, in the order scratch[9] selects them.
	 */
	protected String[] menuItems;
	/**
	 * The six title entries. drawTitleMenu shows three consecutive ones starting from flags[0].
	 */
	protected String[] titleItems;
	/**
	 * Reusable strings built by the drawing methods. Every draw overwrites them.
	 */
	protected String[] textBuffer;
	/**
	 * Stays 1 while key 5 has not been taken by a stage 0 hotspot. In that case processKeys fires.
	 */
	protected int pendingAction;
	/**
	 * True when the screen is under 140 pixels tall. Most drawing methods then move panels up or
	 * tighten spacing.
	 */
	protected boolean smallScreen;
	/**
	 * Id of the last grid item handled by returnGridItem or pickGridItem.
	 */
	int returnedCode;
	/**
	 * The sound playSound last started. soundStateChanged clears it once the sound reports state
	 * 1.
	 */
	private Sound currentSound;
	private Sound arrowSound;
	/**
	 * Byte data passed to the Sound constructor in initSound.
	 */
	byte[] arrowSoundData;
	
	public GameCanvas(MuElf midlet) 
	{
	    // paused starts true and is cleared near the end of the constructor. No thread exists
	    // until start() is called.
	    paused = true;
	    thread = null;
	    leftAnchor = Graphics.TOP | Graphics.LEFT;
	    rightAnchor = Graphics.TOP | Graphics.RIGHT;
	    centerAnchor = Graphics.TOP | Graphics.HCENTER;
	    blinkFrame = 0;
	    screenTicks = 0;
	    symbolImage = null;
	    fontImage = null;
	    iconImage = null;
	    armourImage = null;
	    equipClass = 0;
	    levelUpImage = null;
	    statButtonImage = null;
	    weaponImage = null;
	    arrowImage = null;
	    frameImage2 = null;
	    bodyImage = null;
	    actorImage24 = null;
	    actorImage36 = null;
	    actorImage18 = null;
	    actorImage6 = null;
	    actorImage14 = null;
	    actorImage6Alt = null;
	    actorImage14Alt = null;
	    tileImage0 = null;
	    tileImage63 = null;
	    tileImage81 = null;
	    tileImage95 = null;
	    logoImage = null;
	    menuArrowImage = null;
	    // Both masks start empty. initLayout loads the stage 0 monster mask, and resetLevel loads
	    // the masks for later stages.
	    monsterWalls = new int[225];
	    scrollTile = new int[] { 0, 0 };
	    walls = new int[225];
	    scrollOffset = 0;
	    stage = 0;
	    loadPercent = 0;
	    scratch = new int[10];
	    flags = new int[10];
	    scrollMax = new int[2];
	    viewCenter = new int[2];
	    hiddenCount = 0;
	    portals = new int[3][4];
	    // itemStats rows are indexed by the low byte of a stackable id, so they cover low bytes
	    // 0..8.
	    itemStats = new int[][] { { 12, 30 }, { 108, 150 }, { 12, 25 }, { 108, 120 }, { 1440, 0 }, { 720, 0 }, { 500, 0 }, { 20, 0 }, { 0, 0 } };
	    equipStats = new int[][] { { 0, 0, 0, 0, 0 }, { 72, 20, 25, 3, 5 }, { 144, 62, 72, 24, 30 }, { 288, 50, 184, 48, 55 }, { 576, 92, 168, 72, 80 }, { 1152, 80, 280, 96, 105 }, { 972, 30, 45, 27, 37 }, { 1044, 60, 95, 54, 65 }, { 1188, 59, 207, 81, 93 }, { 1476, 101, 245, 108, 121 }, { 2052, 131, 309, 130, 144 }, { 108, 27, 30, 5, 0 }, { 432, 50, 142, 32, 0 }, { 1260, 92, 172, 59, 0 }, { 1008, 49, 75, 29, 0 }, { 1332, 72, 187, 58, 0 }, { 1160, 114, 217, 85, 0 } };
	    bonusTable = new int[][] { { 0, 8, 12, 16 }, { 0, 5, 8, 12 }, { 0, 5, 10, 15 }, { 0, 8, 12, 16 }, { 0, 20, 40, 60 }, { 0, 20, 40, 60 } };
	    gridPos = new int[12];
	    gridCells = new int[12][7];
	    shopItems = new int[]{ 0, 1, 2, 3, 7, 8, 257, 258};
	    playerDir = 1;
	    playerTile = new int[2];
	    playerPos = new int[2];
	    hpSp = new int[4];
	    actionCount = 0;
	    animFrames = new int[10];
	    combatStats = new int[3];
	    fireDelay = new int[2];
	    // 68 bytes covers every offset saveState writes: counters up to 31, item records from 36
	    // to 63 and settings from 64 to 67.
	    saveBuffer = new byte[68];
	    questState = new int[]{ 0, 0, 0};
	    questMarkPos = new int[][]{ { 112, 117 }, { 194, 82 }, { 244, 160 } };
	    attackStats = new int[2];
	    level = 1;
	    experience = new int[2];
	    gold = new int[2];
	    attributes = new int[3];
	    itemTable = new int[16][7];
	    bagPos = new int[16];
	    itemSlots = new int[6];
	    drawOrder = new int[30];
	    arrowTiles = new int[15][3];
	    arrowPaths = new int[15][6];
	    arrowDirs = new int[15];
	    arrowTimers = new int[15];
	    popups = new int[10][5];
	    popupIndex = new int[2];
	    groundItems = new int[4][9];
	    spawnTiles = new int[][] { { 1797, 1045, 2357, 3627, 4915, 7982, 7686, 9755, 9012, 11318, 13877, 14363, 12051, 12810, 13315 }, { 1039, 2346, 1590, 2566, 5639, 5148, 5941, 8740, 7444, 10281, 9489, 12067, 12852, 14367, 13575 }, { 773, 2334, 2104, 2826, 6402, 6189, 6201, 7693, 10253, 7966, 11832, 12064, 11798, 13325, 13864 }, { 1287, 1583, 3124, 3105, 3589, 4649, 5688, 9220, 7982, 7970, 10512, 12804, 14606, 14880, 11060 }, { 1041, 2829, 1581, 3894, 4894, 6443, 6712, 7193, 9999, 10525, 11824, 11525, 14598, 14363, 14645 }, { 1810, 3356, 2864, 1333, 4408, 6446, 7189, 7715, 9768, 11830, 10263, 8458, 11528, 13331, 13831 }, { 2312, 2838, 1579, 6662, 6421, 7198, 5423, 4663, 8248, 8749, 9740, 13074, 12315, 14123, 11572 } };
	    spawnTypes = new byte[][]{ { 0, 0, 0, 1, 0, 1, 1, 0, 1, 1, 4, 0, 0, 1, 3 }, { 4, 3, 4, 4, 4, 4, 5, 4, 3, 4, 3, 4, 5, 3, 3 }, { 8, 6, 6, 6, 8, 8, 8, 8, 6, 6, 8, 6, 6, 6, 8 }, { 10, 12, 10, 10, 10, 12, 10, 10, 10, 10, 12, 10, 10, 10, 12 }, { 14, 13, 19, 13, 14, 14, 13, 13, 14, 14, 20, 13, 13, 14, 21 }, { 18, 18, 18, 18, 18, 19, 19, 19, 20, 19, 20, 20, 21, 21, 21 }, { 18, 15, 18, 15, 18, 15, 16, 18, 15, 16, 15, 15, 16, 15, 15 } };
	    kindRateRow = new short[]{ 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2 };
	    rateTable = new short[][]{ { 50, 50, 50, 50, 100 }, { 30, 57, 50, 50, 100 }, { 20, 38, 50, 50, 100 } };
	    kindSprites = new short[]{ 1, 2, 0, 1, 2, 0, 4, 7, 3, 5, 6, 4, 3, 5, 6, 1, 2, 0, 4, 3, 5, 6 };
	    durations = new short[]{ 8, 7, 9, 8, 7, 8, 8, 9, 7, 10, 9, 8, 7, 8, 8, 8, 6, 8, 8, 6, 8, 8 };
	    wanderChance = new byte[]{ 90, 60, 90, 80, 60, 90, 80, 90, 80, 60, 90, 80, 60, 80, 90, 80, 60, 60, 60, 80, 60, 80 };
	    kindSpeeds = new short[]{ 3, 5, 3, 3, 5, 3, 3, 3, 5, 3, 3, 3, 5, 3, 3, 3, 5, 3, 3, 5, 3, 3 };
	    kindAttack = new short[]{ 15, 21, 43, 32, 54, 65, 98, 109, 120, 131, 164, 142, 153, 175, 186, 125, 137, 146, 191, 197, 208, 219 };
	    kindDefense = new short[] { 3, 9, 15, 21, 27, 33, 39, 45, 51, 57, 63, 69, 75, 81, 87, 87, 95, 103, 127, 131, 139, 147 };
	    kindHealth = new int[] { 96, 145, 314, 217, 435, 581, 1162, 1404, 1670, 1961, 2978, 2276, 2615, 3365, 3777, 1792, 2112, 2453, 3995, 4213, 4673, 5157 };
	    spriteSizes = new short[][]{ { 24, 28 }, { 18, 18 }, { 20, 21 }, { 19, 23 }, { 24, 26 }, { 31, 31 }, { 19, 27 }, { 16, 16 } };
	    standFrames = new short[][]{ { 0, 3, 0, 3 }, { 10, 6, 10, 6 }, { 16, 14, 17, 15 }, { 21, 20, 21, 20 }, { 25, 28, 25, 28 }, { 30, 34, 30, 34 }, { 36, 40, 36, 40 }, { 44, 46, 44, 46 } };
	    walkFrames = new short[][]{ { 0, 3, 2, 5 }, { 11, 7, 10, 6 }, { 16, 14, 17, 15 }, { 21, 20, 21, 20 }, { 24, 27, 25, 28 }, { 30, 34, 31, 35 }, { 36, 40, 37, 41 }, { 44, 46, 45, 47 } };
	    attackFrames = new short[][]{ { 1, 4, 2, 5 }, { 12, 8, 13, 9 }, { 17, 15, 17, 15 }, { 22, 19, 23, 18 }, { 25, 28, 26, 29 }, { 30, 34, 32, 33 }, { 38, 42, 39, 43 }, { 44, 46, 45, 47 } };
	    monsterKinds = new int[15];
	    inView = new int[15];
	    monsterDirs = new int[15];
	    monsterTiles = new int[15][2];
	    monsterPos = new int[15][2];
	    monsterSteps = new int[15];
	    monsterHalfSteps = new int[15];
	    monsterStates = new int[15];
	    monsterHealth = new int[15];
	    respawnTimers = new int[15];
	    actionTimers = new int[15];
	    phaseCounter = new int[15];
	    monsterFrames = new int[15];
	    hitOffsets = new int[15];
	    knockback = new int[15][2];
	    dropParams = new int[5];
	    abilities = new int[][]{ { 0, 0, 0, 0, 0, 0 }, { 8216, 33, 0, 0, 0, 0 }, { 0, 0, 0, 500, 1000, 1500 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 57599, 128, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
	    // [0] switches sound, [1] picks the key layout and [3] is the tick delay in milliseconds.
	    // [2] is only set, saved and loaded.
	    settings = new byte[4];
	    labels = new String[]{ "0", "lack of funds", "wear","drop","PRESS ANY KEY","STUDIO","UP","MAP","connect","wait","#:OK","0000","MAIN","monster","2004","0:<->","no sale" };
	    menuItems = new String[]{ "EQUIP", "STATUS", "MAPMOVE","QUEST","MENU","SAVE" };
	    titleItems = new String[]{ "NEW", "CONTINUE", "OPTIONS","HELP","ABOUT","EXIT" };
	    textBuffer = new String[5];
	    arrowSound = null;
	    arrowSoundData = new byte[]{2, 74, 58, 64, 4, 0, 15, 28, -77, 84, 65, -86, 44, -51, 0, 0};
	    // engine must be set before the load calls below, because all of them go through it.
	    engine = midlet;
	    // The size is read once here, and initLayout computes every position from it.
	    screenHeight = this.getHeight();
	    screenWidth = this.getWidth();
	    this.paused = false;
	    gameStarted = false;
	    this.pressedKey = -100;
	    // The font image is requested before the other images and sound, and initLayout runs last
	    // because it reads the screen sizes and fills all layout tables.
	    this.loadFontImage();
	    this.loadImages();
	    this.initSound();
	    this.initLayout();
	}
	final public void start() 
	{
	    // Each call makes a new thread and stores it in the field. Any loop started by an earlier
	    // call then ends at its next check.
	    this.thread = new Thread(this);
	    this.thread.start();
	}
	final protected void hideNotify() 
	{
	    // The game pauses whenever the canvas leaves the screen.
	    this.engine.pauseGame();
	}
	final protected void showNotify() 
	{
	    // Clears the flag so that run resumes timing and repaint. Nothing is reloaded.
	    this.paused = false;
	}
	final public void loadFontImage() 
	{
	    this.fontImage = this.engine.loadImage((byte)0);
	}
	final public void loadImages() 
	{
	    // If the first image fails to load, the second is not loaded either, and both fields keep
	    // their previous values. The exception is swallowed.
	    try {
	        this.logoImage = Image.createImage("/widerthan.png");
	        this.symbolImage = Image.createImage("/qp.png");
	    } 
	    catch(Exception e) {
	        return;
	    }
	}
	
	private void clearImages() 
	{
	    // Only the stage-specific images are dropped here. The font, symbol and logo images stay
	    // referenced across stages.
	    this.tileImage0 = null;
	    this.tileImage63 = null;
	    this.tileImage81 = null;
	    this.tileImage95 = null;
	    this.actorImage6 = null;
	    this.actorImage14 = null;
	    this.actorImage24 = null;
	    this.actorImage18 = null;
	    this.actorImage36 = null;
	    this.actorImage6Alt = null;
	    this.actorImage14Alt = null;
	    // Requests collection after the references are dropped and before loadStageImages
	    // allocates the next set.
	    System.gc();
	}
	final public void loadStageImages() 
	{
	    // The old stage images are released before new ones load, so the two sets are not held in
	    // memory together.
	    this.clearImages();
	    // Stage 0 loads four layers. Stages 1 and 6 load only image 4, and every other stage loads
	    // image 8. Stages outside 0..6 get nothing beyond tileImage0.
	    if(stage == 0) {
	        tileImage0 = this.engine.loadImage((byte)4);
	        tileImage63 = this.engine.loadImage((byte)5);
	        tileImage81 = this.engine.loadImage((byte)6);
	        tileImage95 = this.engine.loadImage((byte)7);
	    }
	    else if(stage == 1 || stage == 6) {
	        tileImage0 = this.engine.loadImage((byte)4);
	    }
	    else {
	        tileImage0 = this.engine.loadImage((byte)8);
	    }
	    // Actor images for each stage. Any image this stage does not load stays null after
	    // clearImages.
	    if(stage == 0) {
	        this.actorImage6 = this.engine.loadImage((byte)30);
	        actorImage14 = this.engine.loadImage((byte)31);
	        this.actorImage6Alt = this.engine.loadImage((byte)32);
	        this.actorImage14Alt = this.engine.loadImage((byte)33);
	    }
	    else if(stage == 1) {
	        actorImage36 = this.engine.loadImage((byte)38);
	        this.actorImage14Alt = this.engine.loadImage((byte)33);
	        this.actorImage6Alt = this.engine.loadImage((byte)32);
	    }
	    else if(stage == 2) {
	        this.actorImage18 = this.engine.loadImage((byte)34);
	        this.actorImage24 = this.engine.loadImage((byte)36);
	    }
	    else if(stage == 3) {
	        actorImage36 = this.engine.loadImage((byte)38);
	        this.actorImage18 = this.engine.loadImage((byte)34);
	    }
	    else if(stage == 4) {
	        actorImage36 = this.engine.loadImage((byte)38);
	        this.actorImage18 = this.engine.loadImage((byte)35);
	        this.actorImage36 = this.engine.loadImage((byte)39);
	    }
	    else if(stage == 5) {
	        this.actorImage24 = this.engine.loadImage((byte)37);
	        this.actorImage18 = this.engine.loadImage((byte)35);
	        this.actorImage36 = this.engine.loadImage((byte)39);
	        this.actorImage6 = this.engine.loadImage((byte)30);
	    }
	    else if(stage == 6) {
	        this.actorImage14 = this.engine.loadImage((byte)33);
	        this.actorImage24 = this.engine.loadImage((byte)36);
	        this.actorImage6 = this.engine.loadImage((byte)30);
	    }
	    return;
	}
	final public void initLayout() 
	{
	    // screens lower than 140 pixels use a compact layout
	    this.smallScreen = false;
	    if(screenHeight < 140) {
	        this.smallScreen = true;
	    }
	    // scratch[1] carries the y of the current row through the loop below.
	    scratch[1] = 32;
	    if(this.smallScreen) {
	        scratch[1] = 22;
	    }
	    // byteIndex is the next gridPos entry to write.
	    this.byteIndex = 0;
	    // This lays out a 3-row by 4-column grid into gridPos[0..11]. Columns are 12 px apart
	    // starting at screenWidth - 112, and rows are 11 px apart starting at y 32, or 22 on small
	    // screens.
	    for(int row = 0; row < 3; row++) {
	        this.scratch[0] = screenWidth-112;
	        for(int col = 0; col < 4; col++) {
	            // packBytes keeps x and y in one int, and drawing reads them back with byteOf 0
	            // and byteOf 1.
	            this.gridPos[this.byteIndex] = engine.packBytes(this.scratch[0], this.scratch[1]);
	            this.byteIndex++;
	            this.scratch[0] += 12;
	        }
	        this.scratch[1] += 11;
	    }
	    // scratch[0] becomes the upward shift for the four separate bag frames.
	    scratch[0] = 0;
	    if(this.smallScreen) {
	        scratch[0] = 20;
	    }
	    // The first four bag positions move 20 px up on small screens.
	    this.bagPos[0] = engine.packBytes(screenWidth - 21, 37-this.scratch[0]);
	    this.bagPos[1] = engine.packBytes(screenWidth - 52, 37-this.scratch[0]);
	    this.bagPos[2] = engine.packBytes(screenWidth - 39, 33-this.scratch[0]);
	    this.bagPos[3] = engine.packBytes(screenWidth - 52, 56-this.scratch[0]);
	    scratch[1] = 84;
	    if(this.smallScreen) {
	        scratch[1] = 54;
	    }
	    this.byteIndex = 4;
	    // This fills bagPos[4..15] as a second 3 by 4 grid. Its rows start at y 84, or 54 on
	    // small screens, so all 16 entries are used.
	    for(int row = 0; row < 3; row++) {
	        this.scratch[0] = screenWidth - 52;
	        for(int col = 0; col <4; col++) {
	            this.bagPos[this.byteIndex] = engine.packBytes(this.scratch[0], this.scratch[1]);
	            this.byteIndex++;
	            this.scratch[0] += 12;
	        }
	        this.scratch[1] += 11;
	    }
	    // visible area in 7-pixel tiles, rounded up
	    this.viewCols = screenWidth / 7;
	    // Example: 176 / 7 is 25 with remainder 1, so viewCols becomes 26 and the partial tile is
	    // still covered.
	    if (screenWidth % 7 > 0) {
	        this.viewCols++;
	    }
	    this.viewRows = screenHeight / 7;
	    if (screenHeight % 7 > 0) {
	        this.viewRows++;
	    }
	    // Example: a 176 x 208 screen gives 26 columns and 30 rows, so scrollMax is {34, 30}.
	    this.scrollMax[0] = 60 - this.viewCols;
	    this.scrollMax[1] = 60 - this.viewRows;
	    // With 26 columns and 30 rows, viewCenter becomes {13, 17}.
	    this.viewCenter[0] = this.viewCols / 2;
	    this.viewCenter[1] = (this.viewRows / 2) + 2;
	    // Defaults before loading are sound on, key layout 1, settings[2] at 1 and a 5 ms delay.
	    // loadState overwrites them from the record and restores these defaults when the stored
	    // delay is below 5.
	    for(this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
	        this.settings[this.rowIndex] = 1;
	    }
	    this.settings[3] = 5;
	    // -1 means no quick item is selected on that side.
	    this.abilities[3][0] = -1;
	    this.abilities[3][1] = -1;
	    // computeStats fills the maxima in hpSp[0] and hpSp[2] first. The next two
	    // lines then start the current values full.
	    this.computeStats();
	    this.computeExperience();
	    this.hpSp[1] = this.hpSp[0];
	    this.hpSp[3] = this.hpSp[2];
	    // The stage 0 monster mask is loaded here. resetLevel reloads a mask on every stage
	    // change.
	    this.monsterWalls = this.engine.loadIntTable("G_N3Move");
	    this.attackStats[0] = 0;
	    this.attackStats[1] = 0;
	    // drawPressAnyKey counts flags[0] down to 6, and processKeys sets it to 5 when that screen
	    // is left.
	    this.flags[0] = 13;
	    // The saved record is read before any screen is shown, so stored progress, inventory
	    // counts and settings are in memory from the start.
	    this.loadState();
	    // The first splash screen. run advances to screen 3 and then to 6 on its timer.
	    this.menuIndex = 2;
	}
	final public void computeStats() 
	{
	    // Example: itemTable[0][1] of 2 gives 15. The value is drawn as the reflect and absorb
	    // amount, used as skill damage by attackMonster, and added to defence from level 35.
	    this.itemTable[0][2] = 12 + (this.itemTable[0][1] + 1);
	    // Byte 0 of the weapon row's id selects the equipStats row. The starting weapon from
	    // resetGame selects row 1.
	    this.scratch[1] = this.engine.byteOf(this.itemTable[1][0], 0);
	    // Example: a byte 0 of 3 gives frame 4, while 7 gives 12, which is reduced to 2.
	    this.weaponFrame = (this.scratch[1] - 1) * 2;
	    if(this.weaponFrame > 8) {
	        this.weaponFrame -= 10;
	    }
	    // The weapon's field 2 decides whether fireArrows fires a spread.
	    this.spreadShot = this.itemTable[1][2];
	    // Example with attributes {22, 25}, weapon row 1 and no upgrades: 25/7 + 22/14 + 3 gives a
	    // minimum of 7, and the next line gives 25/4 + 22/8 + 5 = 13 as the maximum.
	    this.combatStats[0] = this.attributes[1] / 7 + this.attributes[0] / 14 + this.equipStats[this.scratch[1]][3] + this.itemTable[1][1] * 3 + this.bonusTable[0][this.itemTable[1][3]];
	    this.combatStats[1] = this.attributes[1] / 4 + this.attributes[0] / 8 + this.equipStats[this.scratch[1]][4] + this.itemTable[1][1] * 4 + this.bonusTable[0][this.itemTable[1][3]];
	    // The armour row is byte 0 of itemTable[2][0] plus 11, so the starting armour from
	    // resetGame reads row 11.
	    this.scratch[1] = this.engine.byteOf(this.itemTable[2][0], 0) + 11;
	    // Example with attributes {22, 25} and row 11: 25/12 + 22/6 + 5 gives 10 before upgrades.
	    this.combatStats[2] = this.attributes[1] / 12 + this.attributes[0] / 6 + this.equipStats[this.scratch[1]][3] + this.bonusTable[3][this.itemTable[2][3]];
	    // Armour whose byte 0 is above 2 gains 4 defence per upgrade level; other armour gains 3.
	    if(this.scratch[1] - 11 > 2) {
	        this.scratch[2] = 4;
	    } else {
	        this.scratch[2] = 3;
	    }
	    this.combatStats[2] += this.itemTable[2][1] * this.scratch[2];
	    if(this.level >= 35) {
	        this.combatStats[2] += this.itemTable[0][2];
	    }
	    // When attributes[1] falls outside 25..258, fireDelay[0] keeps whatever value it had
	    // before this call. The two reductions below then apply to that old value.
	    if(this.attributes[1] >=  25 && this.attributes[1] <= 61) {
	        this.fireDelay[0] = 5;
	    } else if(this.attributes[1] >= 62 && this.attributes[1] <= 111) {
	        this.fireDelay[0] = 4;
	    } else if(this.attributes[1] >= 112 && this.attributes[1] <= 176) {
	        this.fireDelay[0] = 3;
	    } else if(this.attributes[1] >= 177 && this.attributes[1] <= 258) {
	        this.fireDelay[0] = 2;
	    }
	    if(this.itemTable[2][2] > 0) {
	        this.fireDelay[0] -= 2;
	    }
	    if(this.hpSp[0] > 0) {
	        this.fireDelay[0] -= 2;
	    }
	    // The two reductions can take the timer below zero, so it is floored at 0 before being
	    // copied into fireDelay[1].
	    if(this.fireDelay[0] < 0) {
	        this.fireDelay[0] = 0;
	    }
	    // Starting the counter equal to the length means the next fire press wraps it to 0 and may
	    // shoot.
	    this.fireDelay[1] = this.fireDelay[0];
	    // Example: level 10 with itemTable[2][4] = 0 gives 80 + 0 + 9 * 2 = 98. The index into
	    // bonusTable[4] must be 0..3.
	    this.hpSp[0] = (80 + this.bonusTable[4][this.itemTable[2][4]]) + (this.level - 1) * 2;
	    // The current value in hpSp[1] is clamped so it never exceeds the new maximum.
	    if(this.hpSp[1] > this.hpSp[0]) {
	        this.hpSp[1] = this.hpSp[0];
	    }
	    // Example: level 10 with itemTable[2][5] at 0 gives 30 + 0 + 18 = 48.
	    this.hpSp[2] = (30 + this.bonusTable[5][this.itemTable[2][5]]) + (this.level - 1) * 2;
	    if(this.hpSp[3] > this.hpSp[2]) {
	        this.hpSp[3] = this.hpSp[2];
	    }
	    this.equipClass = this.engine.byteOf(this.itemTable[2][0], 0) % 3;
	}
	final public void computeExperience() 
	{
	    // 25 * (level + 1)^2, kept as two base-10000 digits in abilities[7][5] and [7][4]
	    this.scratch[2] = (this.level + 1) * (this.level + 1);
	    // Example: level 30 gives 31 * 31 = 961, and 25 * 961 = 24025 is stored as abilities[7][5]
	    // = 2 and abilities[7][4] = 4025.
	    this.scratch[1] = this.scratch[2] / 10000;
	    this.scratch[0] = this.scratch[2] % 10000;
	    this.abilities[7][4] = 0;
	    this.abilities[7][5] = 0;
	    // byteIndex serves as the loop counter here, so a caller must not rely on its value across
	    // this call.
	    for(this.byteIndex = 0; this.byteIndex < 25; this.byteIndex++) {
	        this.abilities[7][5] += this.scratch[1];
	        this.abilities[7][4] += this.scratch[0];
	        if(this.abilities[7][4] >= 10000) {
	            this.abilities[7][5] += this.abilities[7][4] / 10000;
	            this.abilities[7][4] = this.abilities[7][4] % 10000;
	        }
	    }
	}
	final protected void clearScreen() 
	{
	    // Palette 3 is black, and fillRectClipped sets the clip to the whole screen for this fill.
	    this.setPaletteColor(3);
	    this.fillRectClipped(0, 0, screenWidth, screenHeight);
	}

    public final void processKeys() {
        // -100 is the no-key marker that the end of this method writes.
        if ( pressedKey == -100 ) {
            return;
        }
        // Map the d-pad codes onto the numeric keys; rotated while playing when settings[1] is set
        if ( menuIndex == 100 && settings[1] != 0 ) {
            // Rotated layout during play: the arrow codes become the diagonal keys 3, 1, 9 and 7,
            // which match the 1 3 7 9 hint drawOptions shows for this setting.
            if ( pressedKey == -1 ) {
                pressedKey = KEY_NUM3;
            }
            else if ( pressedKey == -3 ) {
                pressedKey = KEY_NUM1;
            }
            else if ( pressedKey == -4 ) {
                pressedKey = KEY_NUM9;
            }
            else if ( pressedKey == -2 ) {
                pressedKey = KEY_NUM7;
            }
            else if ( pressedKey == -5 ) {
                pressedKey = KEY_NUM5;
            }
        } else {
            // Default layout: the four arrow codes become 2, 4, 6 and 8, and the select code -5
            // becomes 5.
            if ( pressedKey == -1 ) {
                pressedKey = KEY_NUM2;
            }
            else if ( pressedKey == -3 ) {
                pressedKey = KEY_NUM4;
            }
            else if ( pressedKey == -4 ) {
                pressedKey = KEY_NUM6;
            }
            else if ( pressedKey == -2 ) {
                pressedKey = KEY_NUM8;
            }
            else if ( pressedKey == -5 ) {
                pressedKey = KEY_NUM5;
            }
        }
        // Each case handles one screen. A key that no case lists for the current screen is
        // dropped.
        switch(menuIndex) {
            default:
                break;
            case 2: 
            case 3: 
                // The d-pad select -5 is also mapped onto KEY_NUM5.
                if (pressedKey == KEY_NUM5) {
                    // Setting 70 makes the next run tick reach 71, which is past the splash
                    // threshold.
                    screenTicks = 70;
                }
                break;
            case 6: 
                // Any key leaves the title prompt. flags[0] at 5 puts titleItems[0] on the middle
                // line, and scratch[2] and [3] at 0 restart the logo slide.
                flags[0] = 5;
                scratch[2] = 0;
                scratch[3] = 0;
                menuIndex = 20;
                break;
            case 20: 
                // flags[0] is the first of the three visible entries, so select acts on the middle
                // one, titleItems[(flags[0] + 1) % 6]. The flags[0] values 0 to 5 continue, open
                // options, open help, open credits, exit and start a new game.
                switch (pressedKey) {
                default:
                    break;
                case KEY_NUM5: 
                    switch (flags[0]) {
                    default:
                        break;
                    case 0: 
                        gameStarted = true;
                        saveBuffer = engine.loadRecord();
                        // A byte 0 above 77 marks a record written while a game was running. Any
                        // other value starts a fresh game instead.
                        if (saveBuffer[0] > 77) {
                            // The inventory is cleared before loading because loadState writes
                            // only the rows it finds data for.
                            rowIndex = 0;
                            while (rowIndex < 5) {
                                itemSlots[rowIndex] = -1;
                                rowIndex++;
                            }
                            itemSlots[5] = 3;
                            rowIndex = 0;
                            while (rowIndex < 16) {
                                colIndex = 0;
                                while (colIndex < 7) {
                                    if (colIndex != 0) {
                                        itemTable[rowIndex][colIndex] = 0;
                                    } else {
                                        itemTable[rowIndex][colIndex] = -1;
                                    }
                                    colIndex++;
                                }
                                rowIndex++;
                            }
                            // Rows 0 and 3 get their ids here because loadState restores only
                            // their counts.
                            itemTable[0][0] = engine.packBytes(0, 1);
                            itemTable[3][0] = engine.packBytes(8, 0);
                            try {
                                loadState();
                                // The quick selections are rebuilt from itemSlots. Each loop runs
                                // downward, so the lowest slot in 0..1, and the lowest in 2..3,
                                // that holds a row above 0 wins.
                                abilities[3][0] = -1;
                                abilities[3][1] = -1;
                                rowIndex = 1;
                                while (rowIndex >= 0) {
                                    if (itemSlots[rowIndex] > 0) {
                                        abilities[3][0] = rowIndex;
                                    }
                                    rowIndex--;
                                }
                                rowIndex = 3;
                                while (rowIndex >= 2) {
                                    if (itemSlots[rowIndex] > 0) {
                                        abilities[3][1] = rowIndex;
                                    }
                                    rowIndex--;
                                }
                                // Entry code 20 puts the player on tile (21, 17) when resetLevel
                                // runs for stage 0.
                                abilities[0][1] = 20;
                                resetLevel();
                                computeStats();
                                computeExperience();
                                hpSp[1] = hpSp[0];
                                hpSp[3] = hpSp[2];
                                // A continued game skips the intro screen and goes straight to
                                // play.
                                menuIndex = 100;
                                break;
                            } catch (Exception ex) {
                                // A failed load returns to the title with the logo already open
                                // (scratch[2] at 3, scratch[3] at 24) and with gameStarted
                                // cleared.
                                gameStarted = false;
                                flags[0] = 5;
                                scratch[2] = 3;
                                scratch[3] = 24;
                                menuIndex = 20;
                                break;
                            }
                        } else {
                            // With no running-game record, a fresh game is started instead of
                            // loading.
                            gameStarted = true;
                            resetGame();
                            abilities[3][0] = -1;
                            abilities[3][1] = -1;
                            rowIndex = 1;
                            while (rowIndex >= 0) {
                                if (itemSlots[rowIndex] > 0) {
                                    abilities[3][0] = rowIndex;
                                }
                                rowIndex--;
                            }
                            rowIndex = 3;
                            while (rowIndex >= 2) {
                                if (itemSlots[rowIndex] > 0) {
                                    abilities[3][1] = rowIndex;
                                }
                                rowIndex--;
                            }
                            abilities[0][1] = 20;
                            resetLevel();
                            computeStats();
                            computeExperience();
                            hpSp[1] = hpSp[0];
                            hpSp[3] = hpSp[2];
                            // A fresh game opens the intro screen, where flags[0] counts the key
                            // presses.
                            menuIndex = 90;
                            flags[0] = 0; 
                            break;
                        }
                    case 5: 
                        saveBuffer = engine.loadRecord();
                        if (saveBuffer[0] > 77) {
                            flags[1] = 0;
                            scratch[8] = 20;
                            menuIndex = 21;
                            break;
                        } else {
                            gameStarted = true;
                            resetGame();
                            abilities[3][0] = -1;
                            abilities[3][1] = -1;
                            rowIndex = 1;
                            while (rowIndex >= 0) {
                                if (itemSlots[rowIndex] > 0) {
                                    abilities[3][0] = rowIndex;
                                }
                                rowIndex--;
                            }
                            rowIndex = 3;
                            while (rowIndex >= 2) {
                                if (itemSlots[rowIndex] > 0) {
                                    abilities[3][1] = rowIndex;
                                }
                                rowIndex--;
                            }
                            abilities[0][1] = 20;
                            resetLevel();
                            computeStats();
                            computeExperience();
                            hpSp[1] = hpSp[0];
                            hpSp[3] = hpSp[2];
                            menuIndex = 90;
                            flags[0] = 0; 
                            break;
                        }
                    case 1: 
                        scratch[7] = 0;
                        scratch[8] = 20;
                        menuIndex = 120;
                        break;
                    case 2: 
                        flags[1] = 0;
                        scratch[8] = 20;
                        menuIndex = 35;
                        break;
                    case 3: 
                        flags[1] = 0;
                        scratch[8] = 20;
                        menuIndex = 121;
                        break;
                    case 4: 
                        engine.destroyApp(true);
                        engine.notifyDestroyed();
                        break;
                    }
                    break;
                case KEY_NUM8: 
                case KEY_NUM6: 
                    flags[0]++;
                    if (flags[0] > 5)
                    flags[0] = 0;
                    break;
                case KEY_NUM2: 
                case KEY_NUM4: 
                    flags[0]--;
                    if (flags[0] < 0) {
                        flags[0] = 5;
                    }
                    break;
                }
                break;
            case 21: 
                switch (pressedKey) {
                default:
                    break;
                case KEY_NUM5: 
                    switch (flags[1]) {
                    default:
                        break;

                    case 0: 
                        gameStarted = true;
                        resetGame();
                        abilities[3][0] = -1;
                        abilities[3][1] = -1;
                        rowIndex = 1;
                        while (rowIndex >= 0) {
                            if (itemSlots[rowIndex] > 0) {
                                abilities[3][0] = rowIndex;
                            }
                            rowIndex--;
                        }
                        rowIndex = 3;
                        while (rowIndex >= 2) {
                            if (itemSlots[rowIndex] > 0) {
                                abilities[3][1] = rowIndex;
                            }
                            rowIndex--;
                        }
                        abilities[0][1] = 20;
                        resetLevel();
                        computeStats();
                        computeExperience();
                        hpSp[1] = hpSp[0];
                        hpSp[3] = hpSp[2];
                        menuIndex = 90;
                        flags[0] = 0; 
                        break;

                    case 1: 
                        flags[1] = 0;
                        menuIndex = 20;
                        break;
                    }
                    break;

                case KEY_NUM8: 
                case KEY_NUM6: 
                case KEY_NUM4: 
                case KEY_NUM2: 
                    if ( flags[1] != 0 ) {
                        flags[1] = 0;
                    } else {
                        flags[1] = 1;
                    }
                    break;
                }
                break;
            case 35: 
                switch (pressedKey) {
                default:
                    break;
                case KEY_NUM5: 
                    menuIndex = scratch[8];
                    break;

                case KEY_NUM8: 
                case KEY_NUM6: 
                    flags[1]++;
                    if (flags[1] > 3) {
                        flags[1] = 0;
                    }
                    break;

                case KEY_NUM2: 
                case KEY_NUM4: 
                    flags[1]--;
                    if (flags[1] < 0) {
                        flags[1] = 3;
                    }
                    break;
                }
                break;

            case 90: 
                flags[0]++;
                if (flags[0] > 1) {
                    playerState = 2;
                    updatePlayer();
                    menuIndex = 100;
                }
                break;
            case 100:
                // While playerState is 6, every key except 5 is ignored and the normal play
                // controls are off.
                if (playerState == 6) {
                    switch (pressedKey) {
                    case KEY_NUM5: 
                        animFrames[2] = 0;
                        break;
                    default:
                        break;
                    }
                    break;
                }
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                    scratch[9] = 0;
                    menuIndex = 102;
                    break;

                case KEY_STAR:
                    if (abilities[3][0] >= 0) {
                        // fireDelay[0] rises by 2 only when itemTable[2][2] is 0; otherwise the
                        // two steps cancel out.
                        if (hpSp[1] < 11) {
                            fireDelay[0] += 2;
                            if (itemTable[2][2] != 0) {
                                fireDelay[0] -= 2;
                            }
                        }
                        itemTable[itemSlots[abilities[3][0]]][1]--;
                        // Restores hpSp[1] by the itemStats amount of the slot, capped at
                        // hpSp[0]. For example, 15 of 20 plus 8 gives 20.
                        hpSp[1] += itemStats[abilities[3][0]][1];
                        if (hpSp[1] > hpSp[0]) {
                            hpSp[1] = hpSp[0];
                        }
                        if (itemTable[itemSlots[abilities[3][0]]][1] <= 0) {
                            itemTable[itemSlots[abilities[3][0]]][0] = -1;
                            itemSlots[abilities[3][0]] = -1;
                            abilities[3][0] = -1;
                            rowIndex = 0;
                            while (rowIndex < 2) {
                                if (itemSlots[rowIndex] > 0) {
                                    abilities[3][0] = rowIndex;
                                }
                                rowIndex++;
                            }
                        }
                    }
                    break;

                case KEY_NUM5: 
                    // pendingAction stays 1 only if no hotspot handles the press. In that case key
                    // 5 performs the directional action at the end of this case.
                    pendingAction = 1;
                    if (stage == 0) {
                        // Stage 0 hotspots are open rectangles around playerPos. The bounds are
                        // exclusive, so x = 168 or x = 220 falls outside this one.
                        if (playerPos[0] > 168 && playerPos[0] < 220 && playerPos[1] > 94 && playerPos[1] < 133) {
                            clearGrid();
                            flags[9] = 1;
                            if (questState[0] < 2) {
                                if (questState[0] == 0) {
                                    questState[1] = 0;
                                    questState[2] = 20;
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 1;
                                } else if ((questState[0] == 1) && (questState[1] >= questState[2])) {
                                    questState[0] = 2;
                                    // Completing this step adds 5 points to attributes[2], which
                                    // screen 112 spends.
                                    attributes[2] += 5;
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 1;
                                }
                            } else if (questState[0] > 5 && questState[0] < 8) {
                                if (questState[0] == 6) {
                                    questState[1] = 0;
                                    questState[2] = 1;
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 1;
                                } else if (questState[1] >= questState[2]) {
                                    questState[0] = 8;
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 1;
                                    rowIndex = 4;
                                    while (rowIndex < 16) {
                                        if (itemTable[rowIndex][0] < 0) {
                                            itemTable[rowIndex][0] = 512;
                                            itemTable[rowIndex][1] = 3;
                                            itemTable[rowIndex][4] = 1;
                                            itemTable[rowIndex][6] = 1;
                                            break;
                                        }
                                        rowIndex++;
                                    }
                                    portals[0][0] = 409;
                                    portals[0][1] = 151;
                                    portals[0][2] = 0;
                                    portals[0][3] = 1;
                                }
                            }
                            if (flags[9] > 0) {
                                menuIndex = 106;
                                scratch[6] = 0;
                                rowIndex = 0;
                                while (rowIndex < 8) {
                                    gridCells[rowIndex][0] = shopItems[rowIndex];
                                    rowIndex++;
                                }
                                gridCells[6][2] = 1;
                                if (hpSp[1] < 11) {
                                    fireDelay[0] += 2;
                                    if (itemTable[2][2] != 0) {
                                        fireDelay[0] -= 2;
                                    }
                                }
                                hpSp[1] = hpSp[0];
                                hpSp[3] = hpSp[2];
                                flags[0] = 1;
                            }
                            pendingAction = 0;
                        } else if (playerPos[0] > 210 && playerPos[0] < 259 && playerPos[1] > 154 && playerPos[1] < 199) {
                            if (abilities[1][5] == 0) {
                                clearGrid();
                                flags[9] = 1;
                                if (questState[0] > 2 && questState[0] < 5) {
                                    if (questState[0] == 3) {
                                        questState[1] = 0;
                                        questState[2] = 1;
                                        loadQuestRange();
                                        flags[9] = 0;
                                        abilities[0][5] = 2;
                                        abilities[1][5] = 1;
                                    } else if (questState[1] >= questState[2]) {
                                        questState[0] = 5;
                                        loadQuestRange();
                                        flags[9] = 0;
                                        abilities[0][5] = 2;
                                    }
                                }
                                if (flags[9] > 0) {
                                    menuIndex = 108;
                                    scratch[6] = 4;
                                    flags[0] = 0;
                                    gridHoldsEquip = 0;
                                }
                            }
                            pendingAction = 0;
                        } else if (playerPos[0] > 105 && playerPos[0] < 140 && playerPos[1] > 126 && playerPos[1] < 168) {
                            clearGrid();
                            flags[9] = 1;
                            if (questState[0] > 8 && questState[0] < 11) {
                                if (questState[0] == 9) {
                                    questState[1] = 0;
                                    questState[2] = 3;
                                    rowIndex = 0;
                                    while (rowIndex < 3) {
                                        abilities[0][2 + rowIndex] = engine.randomInt(25);
                                        rowIndex++;
                                    }
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 3;
                                } else if (questState[1] >= questState[2]) {
                                    questState[0] = 11;
                                    rowIndex = 4;
                                    while (rowIndex < 16) {
                                        if (itemTable[rowIndex][0] == 6) {
                                            colIndex = 0;
                                            while (colIndex < 7) {
                                                itemTable[rowIndex][colIndex] = 0;
                                                colIndex++;
                                            }
                                            itemTable[rowIndex][0] = -1;
                                            itemTable[rowIndex][0] = 258;
                                            itemTable[rowIndex][1] = 2;
                                            itemTable[rowIndex][2] = 1;
                                            itemTable[rowIndex][5] = 2;
                                            break;
                                        }
                                        rowIndex++;
                                    }
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 3;
                                }
                            } else if ((questState[0] == 16) && (questState[1] >= questState[2])) {
                                questState[0] = 17;
                                loadQuestRange();
                                flags[9] = 0;
                                abilities[0][5] = 3;
                                // The reward takes the first free row; with none, it is not given.
                                colIndex = -1;
                                rowIndex = 4;
                                while (rowIndex < 16) {
                                    if (itemTable[rowIndex][0] < 0) {
                                        colIndex = rowIndex;
                                        break;
                                    }
                                    rowIndex++;
                                }
                                dropParams[0] = 96;
                                dropParams[1] = 30;
                                dropParams[2] = engine.randomInt(6);
                                dropParams[3] = 0;
                                engine.createDrop(rowIndex, 0);
                                // Takes the previous ring entry in groundItems, wrapping from 0 to
                                // 3.
                                nextGroundItem--;
                                if (nextGroundItem < 0) {
                                    nextGroundItem = 3;
                                }
                                if (colIndex >= 0) {
                                    rowIndex = 0;
                                    while (rowIndex < 7) {
                                        itemTable[colIndex][rowIndex] = groundItems[nextGroundItem][rowIndex + 2];
                                        rowIndex++;
                                    }
                                    itemTable[colIndex][0] = 265;
                                    itemTable[colIndex][2] = 1;
                                }
                            }
                            if (flags[9] > 0) {
                                flags[0] = 0;
                                flags[2] = engine.packBytes(screenWidth - 114, 45);
                                gridCells[0][0] = -1;
                                dropParams[0] = 96;
                                dropParams[1] = 30;
                                dropParams[2] = engine.randomInt(6);
                                dropParams[3] = 0;
                                engine.createDrop( rowIndex, 0 );
                                // A dropParams[3] above 0 after createDrop gives a fixed
                                // offer. Otherwise the offer comes from the previous groundItems
                                // entry and is priced from its fields.
                                if ( dropParams[3] > 0 ) {
                                    if ( engine.chance(40) ) {
                                        gridCells[0][0] = 4;
                                        gridCells[1][0] = 40;
                                    } else {
                                        gridCells[0][0] = 5;
                                        gridCells[1][0] = 20;
                                    }
                                } else {
                                    nextGroundItem--;
                                    if ( nextGroundItem < 0 ) {
                                        nextGroundItem = 3;
                                    }
                                    byteIndex = -1;
                                    rowIndex = 0;
                                    while (rowIndex < 7) {
                                        gridCells[0][rowIndex] = groundItems[nextGroundItem][rowIndex + 2];
                                        if ( gridCells[0][rowIndex] > 0 ) {
                                            byteIndex++;
                                        }
                                        if (byteIndex == 3) {
                                            break;
                                        }
                                        rowIndex++;
                                    }
                                    // The price base is the positive-field count minus one, plus
                                    // field 1, plus randomInt(field 1), plus byte 0 of field 0.
                                    // For example, four positive fields, field 1 = 2 and byte 0 =
                                    // 3 give 3 + 2 + randomInt(2) + 3.
                                    byteIndex += gridCells[0][1] + engine.randomInt( gridCells[0][1] );
                                    byteIndex += engine.byteOf( gridCells[0][0], 0 );
                                    drawY = engine.byteOf( gridCells[0][0], 0 );
                                    colIndex = engine.byteOf( gridCells[0][0], 1 );
                                    switch( colIndex ) {
                                        case 0:
                                            if ( colIndex == 4 ) {
                                                gridCells[0][0] = 5;
                                                gridCells[1][0] = 4;
                                                gridCells[1][1] = 1;
                                            } else {
                                                gridCells[0][0] = 4;
                                                gridCells[1][0] = 5;
                                                gridCells[1][1] = 2 + engine.randomInt(3);
                                            }
                                            break;
                                        case 1: case 2:
                                            // The amount is byte 0 plus randomInt(byte 0), plus
                                            // the base and randomInt(3 times the base). It is
                                            // forced to 1 when the base is 0.
                                            gridCells[1][1] = drawY + engine.randomInt( drawY * 1 );
                                            gridCells[1][1] += byteIndex + engine.randomInt( byteIndex * 3 );
                                            gridCells[1][0] = 4;
                                            if ( byteIndex == 0 ) {
                                                gridCells[1][1] = 1;
                                            }
                                        default:
                                            break;
                                    }
                                    rowIndex = 0;
                                    while ( rowIndex < 9 ) {
                                        groundItems[nextGroundItem][rowIndex] = 0;
                                        rowIndex++;
                                    }
                                    groundItems[nextGroundItem][2] = -1;
                                }
                                scratch[6] = 15;
                                menuIndex = 110;
                            }
                            pendingAction = 0;
                        }
                    }
                    if (pendingAction > 0) {
                        actionCount = 0;
                        if (hiddenCount > 1) {
                            hiddenCount = 1;
                        }
                        playerState = 1;

                        animFrames[0] = 0;
                        // fireDelay[1] wraps to 0 once it reaches fireDelay[0]. The action
                        // below fires only when that counter is 0, itemTable[3][1] is above 0 and
                        // arrowsInFlight is below 5.
                        if (fireDelay[1] >= fireDelay[0])
                        fireDelay[1] = 0;
                        if (itemTable[3][1] <= 0 || fireDelay[1] != 0 || arrowsInFlight >= 5) {
                            break;
                        }
                        if (recentHitTimer == 0)
                        playEvent(2);
                        fireArrows();
                        // Step per direction into animFrames[3] and [4]: playerDir 0 gives (-3, 3),
                        // 1 gives (3, 3), 5 gives (3, -3) and 4 gives (-3, -3). Any other value
                        // keeps the previous step.
                        switch (playerDir) {
                        default:
                            break;

                        case 0: 
                            animFrames[3] = -3;
                            animFrames[4] = 3;
                            break;

                        case 1: 
                            animFrames[3] = 3;
                            animFrames[4] = 3;
                            break;

                        case 5:
                            animFrames[3] = 3;
                            animFrames[4] = -3;
                            break;

                        case 4: 
                            animFrames[3] = -3;
                            animFrames[4] = -3;
                            break;
                        }
                    }
                    break;

                case KEY_NUM0: 
                    flags[2] = 1;
                    rowIndex = 0;
                    while (rowIndex < 4) {
                        if (groundItems[rowIndex][2] < 0) {
                            rowIndex++;
                            continue;
                        }
                        scratch[0] = ((playerPos[0] - groundItems[rowIndex][0]) * (playerPos[0] - groundItems[rowIndex][0]) + (playerPos[1] - groundItems[rowIndex][1]) * (playerPos[1] - groundItems[rowIndex][1]));
                        if (scratch[0] <= 900) {
                            scratch[0] = engine.byteOf(groundItems[rowIndex][2], 1);
                            scratch[1] = engine.byteOf(groundItems[rowIndex][2], 0);
                            if (scratch[0] != 0) {
                                for (colIndex = 4; colIndex < 16; colIndex++) {
                                    if (itemTable[colIndex][0] < 0) {
                                        for (byteIndex = 0; byteIndex < 7; byteIndex++) {
                                            itemTable[colIndex][byteIndex] = groundItems[rowIndex][byteIndex + 2];
                                        }
                                        groundItems[rowIndex][2] = -1;
                                        break;
                                    }
                                }

                            } else {
                                if (groundItems[rowIndex][2] != 100) {
                                    if ((questState[0] == 10) && (groundItems[rowIndex][2] == 6)) {
                                        questState[1]++;
                                    }
                                    scratch[3] = -1;
                                    for (colIndex = 4; colIndex < 16; colIndex++) {
                                        if ((engine.byteOf(itemTable[colIndex][0], 1) == 0) && (scratch[1] == engine.byteOf(itemTable[colIndex][0], 0))) {
                                            itemTable[colIndex][1]++;
                                            groundItems[rowIndex][2] = -1;
                                            scratch[3] = -1;
                                            break;
                                        } else if ((scratch[3] < 0) && (itemTable[colIndex][0] < 0)) {
                                            scratch[3] = colIndex;
                                        }
                                    }
                                    if (scratch[3] > 0) {
                                        itemTable[scratch[3]][0] = groundItems[rowIndex][2];
                                        groundItems[rowIndex][2] = -1;
                                        itemTable[scratch[3]][1]++;
                                    }
                                } else {
                                    gold[0] += groundItems[rowIndex][3];
                                    if (gold[0] >= 10000) {
                                        gold[1] += gold[0] / 10000;
                                        gold[0] = gold[0] % 10000;
                                    }
                                    groundItems[rowIndex][2] = -1;
                                }
                            }
                            flags[2] = 0;
                            break;
                        }
                        rowIndex++;
                    }
                    break;

                case KEY_NUM1: 
                case KEY_NUM4: 
                    // Each direction has one key per layout: 4 in the default layout and 1 in the
                    // rotated one, both giving playerDir = 1. The key that belongs to the inactive
                    // layout is ignored.
                    if ((settings[1] == 0 && pressedKey == KEY_NUM1) || (settings[1] != 0 && pressedKey == KEY_NUM4)) {
                        break;
                    }
                    // Pressing the direction already faced switches to playerState 2 with
                    // actionCount 6, and sets hiddenCount to 3 only on entering that mode.
                    // Pressing a new direction turns to it, restarts actionCount at 0, and lowers
                    // hiddenCount to 1 if the mode was 2.
                    if (playerDir == 1) {
                        if (playerState != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        playerState = 2;
                        break;
                    }
                    if (playerState == 2) {
                        hiddenCount = 1;
                    }
                    playerDir = 1;
                    actionCount = 0;
                    playerState = 1;
                    break;

                case KEY_NUM2: 
                case KEY_NUM3: 
                    // Same pattern: 2 in the default layout and 3 in the rotated one, giving
                    // playerDir = 0.
                    if ((settings[1] == 0 && pressedKey == KEY_NUM3) || (settings[1] != 0 && pressedKey == KEY_NUM2)) {
                        break;
                    }
                    if (playerDir == 0) {
                        if (playerState != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        playerState = 2;
                        break;
                    }
                    if (playerState == 2) {
                        hiddenCount = 1;
                    }
                    playerDir = 0;
                    actionCount = 0;
                    playerState = 1;
                    break;

                case KEY_NUM6: 
                case KEY_NUM9:
                    // Same pattern: 6 in the default layout and 9 in the rotated one, giving
                    // playerDir = 4.
                    if ((settings[1] == 0 && pressedKey == KEY_NUM9) || (settings[1] != 0 && pressedKey == KEY_NUM6)) {
                        break;
                    }
                    if (playerDir == 4) {
                        if (playerState != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        playerState = 2;
                        break;
                    }
                    if (playerState == 2) {
                        hiddenCount = 1;
                    }
                    playerDir = 4;
                    actionCount = 0;
                    playerState = 1;
                    break;

                case KEY_NUM7: 
                case KEY_NUM8:
                    // Same pattern: 8 in the default layout and 7 in the rotated one, giving
                    // playerDir = 5.
                    if ((settings[1]) == 0 && (pressedKey == KEY_NUM7) || (settings[1]) != 0 && (pressedKey == KEY_NUM8)) {
                        break;
                    }
                    if (playerDir == 5) {
                        if (playerState != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        playerState = 2;
                        break;
                    }

                    if (playerState == 2) {
                        hiddenCount = 1;
                    }
                    playerDir = 5;
                    actionCount = 0;
                    playerState = 1;
                    break;
                }
                break;

            case 101: 
                switch (pressedKey) {
                default:
                    break;

                case KEY_NUM5: 
                    switch (flags[0]) {
                    default:
                        break;

                    case 0: 
                        saveState();
                        flags[0] = 5;
                        scratch[2] = 0;
                        scratch[3] = 0;
                        screenTicks = 0;
                        scratch[8] = 20;
                        menuIndex = 115;
                        break;

                    case 2: 
                        flags[1] = 0;
                        scratch[8] = 102;
                        menuIndex = 35;
                        break;

                    case 1: 
                        scratch[8] = 102;
                        scratch[7] = 0;
                        menuIndex = 120;
                        break;

                    case 3: 
                        engine.destroyApp( true );
                        engine.notifyDestroyed();
                        break;
                    }
                    break;

                case -6: 
                    menuIndex = 102;
                    break;

                case KEY_NUM8: 
                    flags[0]++;
                    if (flags[0] > 3)
                    flags[0] = 0;
                    break;

                case KEY_NUM2: 
                    flags[0]--;
                    if (flags[0] < 0) {
                        flags[0] = 3;
                    }
                    break;
                }
                break;

            case 104: 
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                    computeStats();
                    menuIndex = 102;
                    scratch[9] = 0;
                    break;

                case KEY_NUM6: 
                    scratch[6]++;
                    if (scratch[6] > 15)
                    scratch[6] = 0;
                    break;

                case KEY_NUM2: 
                    stepCursorBack();
                    break;

                case KEY_NUM8: 
                    stepCursorForward();
                    break;

                case KEY_NUM4: 
                    scratch[6]--;
                    if (scratch[6] < 0) {
                        scratch[6] = 15;
                    }
                    break;

                case KEY_NUM5: 
                    if (scratch[6] > 3) {
                        if (itemTable[scratch[6]][0] > 255) {
                            scratch[0] = engine.byteOf(itemTable[scratch[6]][0], 1);
                            scratch[1] = engine.byteOf(itemTable[scratch[6]][0], 0);
                            // equipStats is laid out in blocks of 11 rows. Byte 1 picks the block,
                            // with 1 as the first block, and byte 0 picks the row within it; bytes
                            // 2 and 3 give row 14. Both thresholds grow with field 1, by 3 and 8
                            // per unit.
                            scratch[2] = 11 * (scratch[0] - 1);
                            scratch[3] = equipStats[scratch[1] + scratch[2]][1] + itemTable[scratch[6]][1] * 3;
                            scratch[4] = equipStats[scratch[1] + scratch[2]][2] + itemTable[scratch[6]][1] * 8;
                            flags[1] = 0;
                            flags[2] = 1;
                            if ((attributes[0] >= scratch[3]) && (attributes[1] >= scratch[4])) {
                                flags[1] = 1;
                                flags[2] = 0;
                            }
                            menuIndex = 105;
                        } else if (itemTable[scratch[6]][0] == 7) {
                            itemTable[scratch[6]][1]--;
                            if (itemTable[scratch[6]][1] == 0) {
                                itemTable[scratch[6]][0] = -1;
                            }
                            abilities[0][1] = 20;
                            stage = 0;
                            resetLevel();
                            menuIndex=100;
                        } else if (itemTable[scratch[6]][0] < 4) {
                            abilities[3][0+(itemTable[scratch[6]][0] / 2)] = itemTable[scratch[6]][0];
                        }
                    }
                    break;
                }
                break;

            case 105: 
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                    flags[0] = 0;
                    menuIndex = 104;
                    break;

                case KEY_NUM8: 
                case KEY_NUM6: 
                    if (flags[1] != 0) {
                        flags[2]++;
                    }
                    if (flags[2] > 1) {
                        flags[2] = 0;
                    }
                    break;

                case KEY_NUM2: 
                case KEY_NUM4: 
                    if (flags[1] != 0) {
                        flags[2]--;
                    }
                    if (flags[2] < 0) {
                        flags[2] = 1;
                    }
                    break;

                case KEY_NUM5: 
                    if (flags[2] == 0) {
                        scratch[0] = engine.byteOf(itemTable[scratch[6]][0], 1);
                        rowIndex = 0;
                        while (rowIndex < 7) {
                            gridCells[0][rowIndex] = 0;
                            rowIndex++;
                        }
                        rowIndex = 0;
                        while (rowIndex < 7) {
                            gridCells[0][rowIndex] = itemTable[scratch[0]][rowIndex];
                            rowIndex++;
                        }
                        rowIndex = 0;
                        while (rowIndex < 7) {
                            itemTable[scratch[0]][rowIndex] = itemTable[scratch[6]][rowIndex];
                            rowIndex++;
                        }
                        rowIndex = 0;
                        while (rowIndex < 7) {
                            itemTable[scratch[6]][rowIndex] = gridCells[0][rowIndex];
                            rowIndex++;
                        }
                        scratch[6] = scratch[0];
                    } else {
                        // Option 1 places the item in the groundItems ring at playerPos and frees
                        // the row. The entry at nextGroundItem is overwritten whatever it holds.
                        groundItems[nextGroundItem][0] = playerPos[0];
                        groundItems[nextGroundItem][1] = playerPos[1];
                        rowIndex = 0;
                        while (rowIndex < 7) {
                            groundItems[nextGroundItem][rowIndex + 2] = itemTable[scratch[6]][rowIndex];
                            itemTable[scratch[6]][rowIndex] = 0;
                            rowIndex++;
                        }
                        itemTable[scratch[6]][0] = -1;
                        nextGroundItem++;
                        if (nextGroundItem > 3) {
                            nextGroundItem = 0;
                        }
                    }
                    flags[0] = 0;
                    menuIndex = 104;
                    break;
                }
                break;

            case 108:
                switch (pressedKey) {
                default:
                    break;

                case -6:
                    scratch[6] = 0;
                    // Returns all 12 crafting slots before leaving, through returnGridItem with
                    // scratch[6] as the slot.
                    while (scratch[6] < 12) {
                        returnGridItem();
                        scratch[6]++;
                    }
                    computeStats();
                    menuIndex = 100;
                    break;

                case KEY_POUND:
                    // tryUpgrade results 0 and 2 both return the slots and save; result 0 also
                    // plays event 1. Any result resets the cursor to row 4 in pane 0.
                    switch (tryUpgrade()) {
                    default:
                        break;

                    case 0:
                        playEvent(1);
                        scratch[6] = 0;
                        while (scratch[6] < 12) {
                            returnGridItem();
                            scratch[6]++;
                        }
                        saveState();
                        break;

                    case 2:
                        scratch[6] = 0;
                        while (scratch[6] < 12) {
                            returnGridItem();
                            scratch[6]++;
                        }
                        saveState();
                        break;
                    }
                    flags[0] = 0;
                    scratch[6] = 4;
                    break;

                case KEY_NUM0:
                    if (flags[0] == 0) {
                        flags[0] = 1;
                    } else {
                        flags[0] = 0;
                    }
                    if (flags[0] != 0) {
                        scratch[6] = 0;
                    } else {
                        scratch[6] = 4;
                    }
                    break;

                case KEY_NUM2:
                    if (flags[0] != 0) {
                        shiftCursorUp();
                        break;
                    }
                    if (scratch[6] == 0) {
                        scratch[6] = 11;
                    }
                    scratch[6] -= 4;
                    if (scratch[6] < 4) {
                        scratch[6] = 0;
                    }
                    break;

                case KEY_NUM4:
                    if (scratch[6] == 0 && flags[0] == 0) {
                        scratch[6] = 16;
                    }
                    scratch[6]--;
                    if (flags[0] != 0) {
                        if (scratch[6] < 0)
                        scratch[6] = 11;
                    } else if (scratch[6] < 4)
                        scratch[6] = 0;
                    break;

                case KEY_NUM5:
                    pickGridItem();
                    break;

                case KEY_NUM6:
                    if (scratch[6] == 0 && flags[0] == 0) {
                        scratch[6] = 3;
                    }
                    scratch[6]++;
                    if (flags[0] != 0) {
                        if (scratch[6] > 11)
                        scratch[6] = 0;
                    } else if (scratch[6] > 15)
                        scratch[6] = 0;
                    break;

                case KEY_NUM8:
                    if (flags[0] != 0) {
                        shiftCursorDown();
                        break;
                    }
                    if (scratch[6] == 0) {
                        scratch[6] = 3;
                    }
                    scratch[6] += 4;
                    if (scratch[6] > 15) {
                        scratch[6] = 0;
                    }
                    break;
                }
                break;

            case 120: 
                switch (pressedKey) {
                default:
                    break;

                case KEY_NUM5: 
                    saveState();
                    flags[0] = 1;
                    scratch[2] = 3;
                    scratch[3] = 24;
                    menuIndex = scratch[8];
                    break;

                case KEY_NUM2: 
                    scratch[7]--;
                    if (scratch[7] < 0) {
                        scratch[7] = 2;
                    }
                    break;

                case KEY_NUM8: 
                    scratch[7]++;
                    if (scratch[7] > 2)
                    scratch[7] = 0;
                    break;

                case KEY_NUM4: 
                    switch (scratch[7]) {
                    default:
                        break;

                    case 0: 
                        if (settings[0] > 0) {
                            settings[0] = 0;
                        } else {
                            settings[0] = 1;
                        }
                        break;

                    case 1: 
                        if (settings[1] > 0) {
                            settings[1] = 0;
                        } else {
                            settings[1] = 1;
                        }
                        break;

                    case 2: 
                        settings[3] += 5;
                        if (settings[3] > 15) {
                            settings[3] = 5;
                        }
                        break;
                    }
                    break;

                case KEY_NUM6: 
                    switch (scratch[7]) {
                    default:
                        break;

                    case 0: 
                        if (settings[0] > 0) {
                            settings[0] = 0;
                        } else {
                            settings[0] = 1;
                        }
                        break;

                    case 1: 
                        if (settings[1] > 0) {
                            settings[1] = 0;
                        } else {
                            settings[1] = 1;
                        }
                        break;

                    case 2: 
                        settings[3] -= 5;
                        if (settings[3] < 5) {
                            settings[3] = 15;
                        }
                        break;
                    }
                    break;
                }
                break;

            case 121: 
                if (pressedKey == KEY_NUM5) {
                    menuIndex = scratch[8];
                }
                break;

            case 122:
                switch (pressedKey) {
                default:
                    break;

                case -6:
                    menuIndex = 102;
                    break;

                case KEY_NUM2:
                    if (flags[1] != 0) {
                        flags[0]--;
                        if (flags[0] < 1) {
                            flags[0] = flags[1];
                        }
                    }
                    break;

                case KEY_NUM5:
                    if (flags[1] != 0) {
                        scratch[0] = 0;
                        if (gold[0] >= abilities[2][2 + flags[0]]) {
                            gold[0] -= abilities[2][2 + flags[0]];
                            scratch[0] = 1;
                        } else if (gold[1] > 0) {
                            gold[1]--;
                            gold[0] += 10000 - abilities[2][2 + flags[0]];
                            scratch[0] = 1;
                        }
                        if (scratch[0] != 0) {
                            abilities[0][1] = flags[0];
                            stage = flags[0] + 1;
                            resetLevel();
                            menuIndex = 100;
                        }
                    }
                    break;

                case KEY_NUM8:
                    if (flags[1] != 0) {
                        flags[0]++;
                        if (flags[0] > flags[1]) {
                            flags[0] = 1;
                        }
                    }
                    break;
                }
                break;

            case 106: 
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                    menuIndex = 100;
                    abilities[3][0] = -1;
                    abilities[3][1] = -1;
                    rowIndex = 1;
                    while (rowIndex >= 0) {
                        if (itemSlots[rowIndex] > 0) {
                            abilities[3][0] = rowIndex;
                        }
                        rowIndex--;
                    }
                    rowIndex = 3;
                    while (rowIndex >= 2) {
                        if (itemSlots[rowIndex] > 0) {
                            abilities[3][1] = rowIndex;
                        }
                        rowIndex--;
                    }
                    break;

                case KEY_POUND: 
                    if (flags[0] != 0) {
                        if (scratch[6] < 6) {
                            rowIndex = 4;
                            if (itemSlots[scratch[6]] < 0) {
                                rowIndex = 4;
                                while (rowIndex < 16) {
                                    if (itemTable[rowIndex][0] < 0) {
                                        flags[3] = rowIndex;
                                        break;
                                    }
                                    rowIndex++;
                                }
                            } else {
                                flags[3] = itemSlots[scratch[6]];
                                if (itemTable[itemSlots[scratch[6]]][0] == 8) {
                                    if (itemTable[itemSlots[scratch[6]]][1] >= 3000) {
                                        rowIndex = 16;
                                        break;
                                    }
                                } else if (itemTable[itemSlots[scratch[6]]][1] >= 200) {
                                    rowIndex = 16;
                                    break;
                                }
                            }
                            if (rowIndex < 16) {
                                // When buyOrSell returns true, labels[1] is shown and nothing is
                                // given.
                                if (buyOrSell()) {
                                    drawText(10, 10, labels[1]);
                                } else {
                                    itemSlots[scratch[6]] = flags[3];
                                    itemTable[itemSlots[scratch[6]]][0] = gridCells[scratch[6]][0];
                                    itemTable[itemSlots[scratch[6]]][1]++;
                                    if (scratch[6] == 5) {
                                        itemTable[itemSlots[scratch[6]]][1] += 99;
                                    }
                                }
                            }
                        } else {
                            rowIndex = 4;
                            while (rowIndex < 16) {
                                if (itemTable[rowIndex][0] < 0) {
                                    if (buyOrSell()) {
                                        drawText(10, 10, labels[1]);
                                    } else {
                                        // With no free inventory row, the loop ends at 16 without
                                        // calling buyOrSell.
                                        for (colIndex = 0; colIndex < 7; colIndex++) {
                                            itemTable[rowIndex][colIndex] = gridCells[scratch[6]][colIndex];
                                        }
                                    }
                                    break;
                                }
                                rowIndex++;
                            }
                        }
                    }
                    break;

                case KEY_NUM0: 
                    if (flags[0] == 0) {
                        flags[0] = 1;
                    } else {
                        flags[0] = 0;
                    }
                    if (flags[0] != 0) {
                        scratch[6] = 0;
                    } else {
                        scratch[6] = 4;
                    }
                    break;

                case KEY_NUM8: 
                    if (flags[0] != 0) {
                        shiftCursorDown();
                        break;
                    } else {
                        stepCursorForward();
                        break;
                    }

                case KEY_NUM2: 
                    if (flags[0] != 0) {
                        shiftCursorUp();
                        break;
                    } else {
                        stepCursorBack();
                        break;
                    }

                case KEY_NUM6: 
                    scratch[6]++;
                    if (flags[0] != 0) {
                        if (scratch[6] > 11)
                        scratch[6] = 0;
                    } else if (scratch[6] > 15)
                        scratch[6] = 0;
                    break;

                case KEY_NUM4: 
                    scratch[6]--;
                    if (flags[0] != 0) {
                        if (scratch[6] < 0)
                        scratch[6] = 11;
                    } else if (scratch[6] < 0)
                        scratch[6] = 15;
                    break;
                }
                break;

            case 114: 
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                case KEY_NUM5: 
                    // Text pages through questLines for questState[0]. flags[1] advances 4 at a
                    // time up to column 0, and select at that end finishes the run.
                    if (questState[0] >= 0) {
                        if (flags[1] == questLines[questState[0]][0]) {
                            scratch[0] = (questState[0] - 1) % 3;
                            if (scratch[0] != 0) {
                                switch (abilities[0][5]) {
                                default:
                                    menuIndex = 100;
                                    break;

                                case 3: 
                                    flags[0] = 0;
                                    flags[2] = engine.packBytes(screenWidth - 114, 45);
                                    menuIndex = 110;
                                    scratch[6] = 4;
                                    gridCells[0][0] = 5;
                                    gridCells[1][0] = 20;
                                    break;

                                case 2: 
                                    flags[0] = 0;
                                    flags[1] = 0;
                                    menuIndex = 108;
                                    scratch[6] = 4;
                                    break;

                                case 1: 
                                    clearGrid();
                                    for (rowIndex = 0; rowIndex < 8; rowIndex++) {
                                        gridCells[rowIndex][0] = shopItems[rowIndex];
                                    }
                                    gridCells[6][2] = 1;
                                    hpSp[1] = hpSp[0];
                                    hpSp[3] = hpSp[2];
                                    flags[0] = 1;
                                    menuIndex = 106;
                                    scratch[6] = 0;
                                    break;
                                }
                                questState[0]++;
                            } else {
                                menuIndex = 100;
                            }
                        } else {
                            flags[0] = flags[1];
                            flags[1] += 4;
                            if (flags[1] > questLines[questState[0]][0])
                            flags[1] = questLines[questState[0]][0];
                        }
                    }
                    break;
                }
                break;

            case 110: 
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                    menuIndex = 100;
                    break;

                case KEY_NUM6: 
                    scratch[6]++;
                    if (scratch[6] > 15)
                    scratch[6] = 0;
                    break;

                case KEY_NUM2: 
                    stepCursorBack();
                    break;

                case KEY_NUM8: 
                    stepCursorForward();
                    break;

                case KEY_NUM4: 
                    scratch[6]--;
                    if (scratch[6] < 0) {
                        scratch[6] = 15;
                    }
                    break;

                case KEY_POUND: 
                    if (gridCells[1][0] > 0) {
                        scratch[7] = 0;
                        rowIndex = 0;
                        while (rowIndex < 4) {
                            scratch[rowIndex] = -1;
                            rowIndex++;
                        }
                        scratch[4] = -1;
                        rowIndex = 4;
                        while (rowIndex < 16) {
                            if (itemTable[rowIndex][0] == 4) {
                                scratch[0] = rowIndex;
                                scratch[2] = itemTable[rowIndex][1];
                            } else if (itemTable[rowIndex][0] == 5) {
                                scratch[1] = rowIndex;
                                scratch[3] = itemTable[rowIndex][1];
                            }
                            if ((itemTable[rowIndex][0] < 0) && (scratch[4] < 0)) {
                                scratch[4] = rowIndex;
                            }
                            rowIndex++;
                        }
                        // With no free row, only a held stack of an offered 4 or 5 has room for
                        // the offer; otherwise nothing is traded.
                        boolean noRoom = (scratch[4] < 0) && !((gridCells[0][0] == 4) && (scratch[0] > 0)) && !((gridCells[0][0] == 5) && (scratch[1] > 0));
                        if (gridCells[1][0] < 20) {
                            if (!noRoom && (scratch[gridCells[1][0] - 4] >= 0) && (scratch[gridCells[1][0] - 2] >= gridCells[1][1])) {
                                switch (gridCells[0][0]) {
                                default:
                                    for (rowIndex = 0; rowIndex < 7; rowIndex++) {
                                        itemTable[scratch[4]][rowIndex] = gridCells[0][rowIndex];
                                    }
                                    break;

                                case 4: 
                                    if (scratch[0] > 0) {
                                        itemTable[scratch[0]][1]++;
                                    } else {
                                        itemTable[scratch[4]][0] = 4;
                                        itemTable[scratch[4]][1]++;
                                    }
                                    break;

                                case 5: 
                                    if (scratch[1] > 0) {
                                        itemTable[scratch[1]][1]++;
                                    } else {
                                        itemTable[scratch[4]][0] = 5;
                                        itemTable[scratch[4]][1]++;
                                    }
                                    break;
                                }
                                itemTable[scratch[gridCells[1][0] - 4]][1] -= gridCells[1][1];
                                if (itemTable[scratch[gridCells[1][0] - 4]][1] <= 0) {
                                    itemTable[scratch[gridCells[1][0] - 4]][0] = -1;
                                }
                                scratch[7] = 1;
                            }
                        } else if (!noRoom && (gold[1] >= gridCells[1][0])) {
                            gold[1] -= gridCells[1][0];
                            if (gridCells[0][0] == 4) {
                                if (scratch[0] > 0) {
                                    itemTable[scratch[0]][1]++;
                                } else {
                                    itemTable[scratch[4]][0] = 4;
                                    itemTable[scratch[4]][1] = 1;
                                }
                            } else if (scratch[1] > 0) {
                                itemTable[scratch[1]][1]++;
                            } else {
                                itemTable[scratch[4]][0] = 5;
                                itemTable[scratch[4]][1] = 1;
                            }

                            scratch[7] = 1;
                        }

                        if (scratch[7] != 0) {
                            rowIndex = 0;
                            while (rowIndex < 7) {
                                gridCells[0][rowIndex] = 0;
                                rowIndex++;
                            }
                            gridCells[0][0] = -1;
                            gridCells[1][0] = -1;
                            gridCells[1][1] = 0;
                        }
                    }
                    break;
                }
                break;

            case 112: 
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                    menuIndex = 102;
                    break;

                case KEY_NUM2: 
                case KEY_NUM8: 
                    // Each press spends one point of attributes[2] on attributes[0] or
                    // attributes[1], chosen by flags[4]. flags[0] and [1] mark the chosen one, and
                    // flags[2] and [3] mark which ones received points.
                    if (attributes[2] > 0) {
                        if (flags[4] != 0) {
                            flags[4] = 0;
                        } else {
                            flags[4] = 1;
                        }
                        flags[0] = 0;
                        flags[1] = 0;
                        flags[flags[4]] = 1;
                    }
                    break;

                case KEY_NUM5: 
                    if (attributes[2] > 0) {
                        attributes[flags[4]]++;
                        flags[flags[4] + 2] = 1;
                        attributes[2]--;
                    }
                    break;
                }
                break;

            case 102: 
                switch (pressedKey) {
                default:
                    break;

                case -6: 
                    menuIndex = 100;
                    break;

                case KEY_NUM8: 
                    scratch[9]++;
                    if (scratch[9] > 5)
                    scratch[9] = 0;
                    break;

                case KEY_NUM2: 
                    scratch[9]--;
                    if (scratch[9] < 0) {
                        scratch[9] = 5;
                    }
                    break;

                case KEY_NUM5: 
                    switch (scratch[9]) {
                    default:
                        break;

                    case 0: 
                        scratch[6] = 4;
                        flags[0] = 0;
                        menuIndex = 104;
                        break;

                    case 1: 
                        scratch[6] = 4;
                        flags[0] = 1;
                        // Screen 112 starts on attributes[0] with nothing marked.
                        for (rowIndex = 1; rowIndex < 5; rowIndex++) {
                            flags[rowIndex] = 0;
                        }
                        menuIndex = 112;
                        break;

                    case 2: 
                        if (questState[0] > 12) {
                            flags[0] = 1;
                            if (questState[0] > 17) {
                                flags[1] = 3;
                            } else if (questState[0] > 15) {
                                flags[1] = 2;
                            } else {
                                flags[1] = 1;
                            }
                        } else {
                            flags[0] = 0;
                            flags[1] = 0;
                        }
                        menuIndex = 122;
                        break;

                    case 3: 
                        scratch[0] = (questState[0] - 1) % 3;
                        if (scratch[0] == 0) {
                            flags[0] = questLines[questState[0]][1];
                            flags[1] = questLines[questState[0]][0];
                            menuIndex = 114;
                        }
                        break;

                    case 4: 
                        flags[0] = 0;
                        menuIndex = 101;
                        break;

                    case 5: 
                        saveState();
                        menuIndex = 115;
                        scratch[8] = 100;
                        screenTicks = 0;
                        break;
                    }
                    break;
                }
                break;
        }
        pressedKey = -100;
    }

    protected final void keyPressed(int key) {
        this.pressedKey = key;
    }

    public final int returnGridItem() {
        if (this.gridCells[this.scratch[6]][0] > 0) {
            this.scratch[0] = this.engine.byteOf(this.gridCells[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.byteOf(this.gridCells[this.scratch[6]][0], 0);
            this.scratch[3] = -1;
            this.returnedCode = this.gridCells[this.scratch[6]][0];
            if (this.scratch[0] <= 0) {
                this.rowIndex = 4;
                while (this.rowIndex < 16) {
                    if (this.engine.byteOf(this.itemTable[this.rowIndex][0], 1) == 0 && this.scratch[1] == this.engine.byteOf(this.itemTable[this.rowIndex][0], 0)) {
                        this.itemTable[this.rowIndex][1] = this.itemTable[this.rowIndex][1] + 1;
                        this.scratch[3] = -1;
                        this.gridCells[this.scratch[6]][0] = -1;
                        break;
                    }
                    if (this.scratch[3] < 0 && this.itemTable[this.rowIndex][0] < 0) {
                        this.scratch[3] = this.rowIndex;
                    }
                    this.rowIndex++;
                }
                if (this.scratch[3] > 0) {
                    this.itemTable[this.scratch[3]][0] = this.gridCells[this.scratch[6]][0];
                    this.gridCells[this.scratch[6]][0] = -1;
                    this.itemTable[this.scratch[3]][1] = this.itemTable[this.scratch[3]][1] + 1;
                }
            } else {
                if (this.scratch[0] != 1 || this.scratch[1] != 0) {
                    this.rowIndex = 4;
                    while (this.rowIndex < 16) {
                        if (this.itemTable[this.rowIndex][0] < 0) {
                            this.colIndex = 0;
                            while (this.colIndex < 7) {
                                this.itemTable[this.rowIndex][this.colIndex] = this.gridCells[this.scratch[6]][this.colIndex];
                                this.colIndex++;
                            }
                            this.gridCells[this.scratch[6]][0] = -1;
                            break;
                        }
                        this.rowIndex++;
                    }
                } else {
                    this.colIndex = 0;
                    while (this.colIndex < 7) {
                        this.itemTable[0][this.colIndex] = this.gridCells[this.scratch[6]][this.colIndex];
                        this.colIndex++;
                    }
                    this.gridCells[this.scratch[6]][0] = -1;
                }
                if (this.gridHoldsEquip == 0) {
                    this.gridHoldsEquip = 1;
                } else {
                    this.gridHoldsEquip = 0;
                }
            }
            return this.returnedCode;
        }
        return 0;
    }

    public final int pickGridItem() {
        if (this.flags[0] > 0) {
            this.returnedCode = returnGridItem();
            return this.returnedCode;
        }
        if (this.itemTable[this.scratch[6]][0] > 0) {
            this.scratch[0] = this.engine.byteOf(this.itemTable[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.byteOf(this.itemTable[this.scratch[6]][0], 0);
            this.scratch[2] = 1;
            if (this.scratch[0] == 0) {
                if (this.scratch[1] < 4 || this.scratch[1] > 5) {
                    this.scratch[2] = 0;
                }
            } else if (this.gridHoldsEquip != 0) {
                this.scratch[2] = 0;
            }
            if (this.scratch[2] > 0) {
                this.rowIndex = 0;
                while (this.rowIndex < 12) {
                    if (this.scratch[0] > 0) {
                        if (this.gridCells[this.rowIndex][0] < 0) {
                            this.colIndex = 0;
                            while (this.colIndex < 7) {
                                this.gridCells[this.rowIndex][this.colIndex] = this.itemTable[this.scratch[6]][this.colIndex];
                                this.colIndex++;
                            }
                            this.colIndex = 0;
                            while (this.colIndex < 7) {
                                this.itemTable[this.scratch[6]][this.colIndex] = 0;
                                this.colIndex++;
                            }
                            this.itemTable[this.scratch[6]][0] = -1;
                            // While gridHoldsEquip is 1, an item with a nonzero upper part is on
                            // the grid and no second one can be taken. returnGridItem flips it back
                            // when that item returns.
                            if (this.gridHoldsEquip == 0) {
                                this.gridHoldsEquip = 1;
                                break;
                            }
                            this.gridHoldsEquip = 0;
                            break;
                        }
                    } else if (this.gridCells[this.rowIndex][0] < 0) {
                        this.gridCells[this.rowIndex][0] = this.itemTable[this.scratch[6]][0];
                        this.gridCells[this.rowIndex][1] = 1;
                        this.itemTable[this.scratch[6]][1] = this.itemTable[this.scratch[6]][1] - 1;
                        if (this.itemTable[this.scratch[6]][1] <= 0) {
                            this.itemTable[this.scratch[6]][0] = -1;
                        }
                        break;
                    }
                    this.rowIndex++;
                }
            }
            // Returns 1 when the item was allowed, even if all twelve grid cells were full and
            // nothing moved.
            return this.scratch[2];
        }
        return 0;
    }

    public final int tryUpgrade() {
        this.scratch[7] = 0;
        this.scratch[0] = -1;
        this.rowIndex = 1;
        while (this.rowIndex < 5) {
            this.scratch[this.rowIndex] = 0;
            this.rowIndex++;
        }
        this.rowIndex = 0;
        while (this.rowIndex < 12) {
            // Codes above 255 are the item being raised. If several cells hold one, the highest
            // index wins and the others are wiped with the rest below.
            if (this.gridCells[this.rowIndex][0] > 255) {
                this.scratch[0] = this.rowIndex;
            } else if (this.gridCells[this.rowIndex][0] == 4) {
                this.scratch[1] = 1;
                this.scratch[3] = this.scratch[3] + 1;
            } else if (this.gridCells[this.rowIndex][0] == 5) {
                this.scratch[2] = 1;
                this.scratch[4] = this.scratch[4] + 1;
            }
            this.rowIndex++;
        }
        if (this.scratch[0] < 0) {
            return 1;
        }
        if (this.gridCells[this.scratch[0]][1] < 6) {
            if (this.scratch[1] > 0) {
                this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] + 1;
            } else {
                return 1;
            }
        } else if (this.gridCells[this.scratch[0]][1] < 9) {
            if (this.scratch[2] > 0) {
                this.scratch[5] = 50 + (this.scratch[3] * 2) + ((this.scratch[4] - 1) * 1) + (this.gridCells[this.scratch[0]][6] * 25);
                if (this.engine.chance(this.scratch[5])) {
                    this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] + 1;
                } else {
                    if (this.gridCells[this.scratch[0]][1] == 6) {
                        this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] - 1;
                    } else {
                        this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] - (1 + this.engine.randomInt(6));
                    }
                    this.scratch[7] = 2;
                }
            } else {
                return 1;
            }
        } else if (this.gridCells[this.scratch[0]][1] >= 13) {
            return 1;
        } else {
            if (this.scratch[1] > 0 && this.scratch[2] > 0) {
                this.scratch[5] = 50 + (this.scratch[3] * 5) + ((this.scratch[4] - 1) * 3) + (this.gridCells[this.scratch[0]][6] * 25);
                if (this.engine.chance(this.scratch[5])) {
                    this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] + 1;
                } else {
                    if (this.gridCells[this.scratch[0]][0] == 256) {
                        this.gridCells[this.scratch[0]][1] = 0;
                        this.gridCells[this.scratch[0]][2] = 13;
                    } else {
                        this.colIndex = 0;
                        while (this.colIndex < 7) {
                            this.gridCells[this.scratch[0]][this.colIndex] = 0;
                            this.colIndex++;
                        }
                        this.gridCells[this.scratch[0]][0] = -1;
                    }
                    this.scratch[7] = 2;
                }
            } else {
                return 1;
            }
        }
        this.rowIndex = 0;
        while (this.rowIndex < 12) {
            if (this.rowIndex != this.scratch[0]) {
                this.colIndex = 0;
                while (this.colIndex < 7) {
                    if (this.colIndex <= 0) {
                        this.gridCells[this.rowIndex][this.colIndex] = -1;
                    } else {
                        this.gridCells[this.rowIndex][this.colIndex] = 0;
                    }
                    this.colIndex++;
                }
            }
            this.rowIndex++;
        }
        return this.scratch[7];
    }

    public final boolean buyOrSell() {
        int code;
        if (this.flags[0] != 0) {
            this.scratch[0] = this.engine.byteOf(this.gridCells[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.byteOf(this.gridCells[this.scratch[6]][0], 0);
            code = this.gridCells[this.scratch[6]][0];
        } else {
            this.scratch[0] = this.engine.byteOf(this.itemTable[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.byteOf(this.itemTable[this.scratch[6]][0], 0);
            code = this.itemTable[this.scratch[6]][0];
        }
        if (code < 0) {
            return false;
        }
        switch (this.scratch[0]) {
            case 0:
                this.scratch[2] = this.itemStats[this.scratch[1]][0];
                break;
            case 1:
                this.scratch[2] = this.equipStats[this.scratch[1]][0];
                break;
            case 2:
                this.scratch[2] = this.equipStats[this.scratch[1] + 11][0];
                break;
        }
        if (this.flags[0] != 0) {
            this.scratch[2] = this.scratch[2] * 3;
            if (this.scratch[1] == 8) {
                this.scratch[2] = this.scratch[2] + 10;
            }
            this.scratch[3] = this.scratch[2] / 10000;
            this.scratch[4] = this.scratch[2] % 10000;
            this.flags[1] = this.gold[0];
            this.flags[2] = this.gold[1];
            this.gold[1] = this.gold[1] - this.scratch[3];
            this.gold[0] = this.gold[0] - this.scratch[4];
            if (this.gold[0] < 0) {
                this.gold[1] = this.gold[1] - 1;
                this.gold[0] = this.gold[0] + 10000;
            }
            if (this.gold[1] < 0 || this.gold[0] < 0) {
                this.gold[0] = this.flags[1];
                this.gold[1] = this.flags[2];
                return true;
            }
        } else {
            this.scratch[3] = this.scratch[2] / 10000;
            this.scratch[4] = this.scratch[2] % 10000;
            this.gold[1] = this.gold[1] + this.scratch[3];
            this.gold[0] = this.gold[0] + this.scratch[4];
            if (this.gold[0] >= 10000) {
                this.gold[1] = this.gold[1] + (this.gold[0] / 10000);
                this.gold[0] = this.gold[0] % 10000;
            }
            if (this.scratch[0] != 0) {
                this.rowIndex = 1;
                while (this.rowIndex < 7) {
                    this.itemTable[this.scratch[6]][this.rowIndex] = 0;
                    this.rowIndex++;
                }
                this.itemTable[this.scratch[6]][0] = -1;
            } else {
                this.itemTable[this.scratch[6]][1] = this.itemTable[this.scratch[6]][1] - 1;
                if (this.itemTable[this.scratch[6]][1] <= 0) {
                    if (this.scratch[1] == 8) {
                        this.itemTable[this.scratch[6]][1] = 0;
                    } else {
                        this.rowIndex = 0;
                        while (this.rowIndex < 6) {
                            if (this.itemSlots[this.rowIndex] == this.scratch[6]) {
                                this.itemSlots[this.rowIndex] = -1;
                            }
                            this.rowIndex++;
                        }
                        this.itemTable[this.scratch[6]][0] = -1;
                    }
                }
            }
        }
        return false;
    }

    public final void stepCursorBack() {
        if (this.scratch[6] > 3) {
            this.scratch[6] = this.scratch[6] - 4;
            if (this.scratch[6] < 4) {
                this.scratch[6] = 3;
                return;
            }
            return;
        }
        this.scratch[6] = this.scratch[6] - 1;
        if (this.scratch[6] < 0) {
            this.scratch[6] = 15;
        }
    }

    public final void stepCursorForward() {
        if (this.scratch[6] > 3) {
            this.scratch[6] = this.scratch[6] + 4;
            if (this.scratch[6] > 15) {
                this.scratch[6] = 1;
                return;
            }
            return;
        }
        this.scratch[6] = this.scratch[6] + 1;
        if (this.scratch[6] > 3) {
            this.scratch[6] = 4;
        }
    }

    public final void shiftCursorUp() {
        this.scratch[6] = this.scratch[6] - 4;
        if (this.scratch[6] < 0) {
            this.scratch[6] = this.scratch[6] + 12;
        }
    }

    public final void shiftCursorDown() {
        this.scratch[6] = this.scratch[6] + 4;
        if (this.scratch[6] > 11) {
            this.scratch[6] = this.scratch[6] - 12;
        }
    }

    final void saveState() {
        this.rowIndex = 1;
        while (this.rowIndex < this.saveBuffer.length) {
            this.saveBuffer[this.rowIndex] = -1;
            this.rowIndex++;
        }
        this.saveBuffer = this.engine.loadRecord();
        if (this.gameStarted) {
            this.saveBuffer[0] = 88;
        }
        // Fixed layout: 1-4 attackStats, 5 level, 6-9 experience, 10-13 gold, 14-17 counts for
        // itemSlots 0..3, 18 and 19 counts for codes 4 and 5, 20 itemSlots[4] count, 21-22
        // itemTable[3][1], 23 itemTable[0][1], 24-28 attributes, 29 code 6 count, 30 quest, 31
        // item record count plus one.
        // loadState reads the same offsets in the same order.
        this.byteIndex = 1;
        this.rowIndex = 0;
        while (this.rowIndex < 4) {
            this.saveBuffer[this.byteIndex] = this.engine.toByte(this.attackStats[this.rowIndex / 2], this.rowIndex % 2);
            this.byteIndex++;
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = (byte) this.level;
        this.byteIndex++;
        this.rowIndex = 0;
        while (this.rowIndex < 4) {
            this.saveBuffer[this.byteIndex] = this.engine.toByte(this.experience[this.rowIndex / 2], this.rowIndex % 2);
            this.byteIndex++;
            this.rowIndex++;
        }
        this.rowIndex = 0;
        while (this.rowIndex < 4) {
            this.saveBuffer[this.byteIndex] = this.engine.toByte(this.gold[this.rowIndex / 2], this.rowIndex % 2);
            this.byteIndex++;
            this.rowIndex++;
        }
        this.scratch[0] = 0;
        if (this.itemSlots[0] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[0]][1];
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[1] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[1]][1];
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[2] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[2]][1];
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[3] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[3]][1];
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.scratch[0] = 0;
        this.rowIndex = 4;
        while (this.rowIndex < 16) {
            if (this.itemTable[this.rowIndex][0] == 4) {
                this.scratch[0] = this.itemTable[this.rowIndex][1];
            }
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.scratch[0] = 0;
        this.rowIndex = 4;
        while (this.rowIndex < 16) {
            if (this.itemTable[this.rowIndex][0] == 5) {
                this.scratch[0] = this.itemTable[this.rowIndex][1];
            }
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[4] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[4]][1];
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.toByte(this.itemTable[3][1], 0);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.toByte(this.itemTable[3][1], 1);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = (byte) this.itemTable[0][1];
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.toByte(this.attributes[0], 0);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.toByte(this.attributes[0], 1);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.toByte(this.attributes[1], 0);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.toByte(this.attributes[1], 1);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = (byte) this.attributes[2];
        this.byteIndex++;
        this.scratch[0] = 0;
        this.rowIndex = 4;
        while (this.rowIndex < 16) {
            if (this.itemTable[this.rowIndex][0] == 6) {
                this.scratch[0] = this.itemTable[this.rowIndex][1];
            }
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = (byte) this.scratch[0];
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = (byte) this.questState[0];
        if (this.questState[0] == 4 && this.questState[1] >= this.questState[2]) {
            this.saveBuffer[this.byteIndex] = 20;
        }
        this.byteIndex++;
        // Item records start at offset 36, two bytes each; 100 marks an empty record
        this.byteIndex = 36;
        this.rowIndex = 0;
        while (this.rowIndex < 14) {
            this.saveBuffer[this.byteIndex + (this.rowIndex * 2)] = 100;
            this.saveBuffer[this.byteIndex + (this.rowIndex * 2) + 1] = 0;
            this.rowIndex++;
        }
        // Only rows whose code has a nonzero toByte(code, 1) get a record. Stacked codes are saved
        // as single count bytes above, and row 3 is skipped because its column 1 is stored at
        // offsets 21..22.
        this.rowIndex = 1;
        while (this.rowIndex < 16) {
            if (this.rowIndex != 3 && this.itemTable[this.rowIndex][0] > 0) {
                this.scratch[0] = this.engine.toByte(this.itemTable[this.rowIndex][0], 0);
                this.scratch[1] = this.engine.toByte(this.itemTable[this.rowIndex][0], 1);
                if (this.scratch[1] > 0) {
                    // The low nibble packs both parts of the code: with toByte(code, 1) equal to
                    // 1, lower parts 1..10 map to 0..9; with 2, lower parts 0..5 map to 10..15.
                    // Column 1 goes in the high nibble. Example: upper 2, lower 3 gives 11 + 2 =
                    // 13, which loadState reads back as lower 3 of upper 2.
                    this.scratch[2] = ((this.scratch[1] - 1) * 11) + (this.scratch[0] - 1);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][1] << 4);
                    this.saveBuffer[this.byteIndex] = (byte) this.scratch[2];
                    this.byteIndex++;
                    this.scratch[2] = this.itemTable[this.rowIndex][2];
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][3] << 1);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][4] << 3);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][5] << 5);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][6] << 7);
                    this.saveBuffer[this.byteIndex] = (byte) this.scratch[2];
                    this.byteIndex++;
                }
            }
            this.rowIndex++;
        }
        // Byte 31 holds the record count plus one, since a record can also start with 100.
        this.saveBuffer[31] = (byte) ((this.byteIndex - 34) / 2);
        // Settings start at offset 64
        this.byteIndex = 64;
        this.saveBuffer[this.byteIndex] = this.settings[0];
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.settings[1];
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.settings[2];
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.settings[3];
        this.engine.saveRecord(this.saveBuffer);
    }

    public final void loadState() {
        this.scratch[5] = 4;
        this.saveBuffer = this.engine.loadRecord();
        this.byteIndex = 1;
        this.rowIndex = 0;
        while (this.rowIndex < 2) {
            this.byteIndex += this.rowIndex * 2;
            this.attackStats[this.rowIndex] = this.engine.packBytes(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
            this.rowIndex++;
        }
        this.byteIndex += 2;
        this.level = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.rowIndex = 0;
        while (this.rowIndex < 2) {
            this.byteIndex += this.rowIndex * 2;
            this.experience[this.rowIndex] = this.engine.packBytes(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
            this.rowIndex++;
        }
        this.byteIndex += 2;
        this.rowIndex = 0;
        while (this.rowIndex < 2) {
            this.byteIndex += this.rowIndex * 2;
            this.gold[this.rowIndex] = this.engine.packBytes(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
            this.rowIndex++;
        }
        this.byteIndex += 2;
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemSlots[0] = this.scratch[5];
            this.itemTable[this.scratch[5]][0] = 0;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemSlots[1] = this.scratch[5];
            this.itemTable[this.scratch[5]][0] = 1;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemSlots[2] = this.scratch[5];
            this.itemTable[this.scratch[5]][0] = 2;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemSlots[3] = this.scratch[5];
            this.itemTable[this.scratch[5]][0] = 3;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemTable[this.scratch[5]][0] = 4;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemTable[this.scratch[5]][0] = 5;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemSlots[4] = this.scratch[5];
            this.itemTable[this.scratch[5]][0] = 7;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.itemTable[3][1] = this.engine.packBytes(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
        this.byteIndex += 2;
        this.itemTable[0][1] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.attributes[0] = this.engine.packBytes(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
        this.byteIndex += 2;
        this.attributes[1] = this.engine.packBytes(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
        this.byteIndex += 2;
        this.attributes[2] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.scratch[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        if (this.scratch[0] > 0) {
            this.itemTable[this.scratch[5]][0] = 6;
            this.itemTable[this.scratch[5]][1] = this.scratch[0];
            this.scratch[5] = this.scratch[5] + 1;
        }
        this.questState[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.questState[1] = 0;
        this.abilities[1][5] = 0;
        switch (this.questState[0]) {
            case 1:
                this.questState[2] = 20;
                break;
            case 4:
                this.questState[2] = 1;
                this.abilities[1][5] = 1;
                break;
            case 7:
                this.questState[2] = 1;
                break;
            case 10:
                this.questState[2] = 3;
                this.questState[1] = 0;
                this.rowIndex = 0;
                while (this.rowIndex < 3) {
                    this.abilities[0][2 + this.rowIndex] = -1;
                    this.rowIndex++;
                }
                // In case 10, scratch[0] still holds the byte read from offset 29, the count of
                // the row with code 6, and it is reused here as quest progress. Targets already
                // reached stay -1; with progress 1, two of the three get a new
                // engine.randomInt(15) value.
                if (this.scratch[0] > 0) {
                    this.questState[1] = this.scratch[0];
                }
                this.rowIndex = 0;
                while (this.rowIndex < 3 - this.questState[1]) {
                    this.abilities[0][2 + this.rowIndex] = this.engine.randomInt(15);
                    this.rowIndex++;
                }
                break;
            case 13:
                this.questState[2] = 1;
                break;
            case 16:
                this.questState[2] = 3;
                this.abilities[0][2] = 4;
                this.abilities[0][3] = 18;
                this.abilities[0][4] = 24;
                break;
            case 20:
                this.questState[0] = 4;
                this.questState[2] = 1;
                this.questState[1] = 1;
                break;
        }
        this.byteIndex++;
        // Item records start at offset 36, two bytes each. Byte 31 holds their count plus one;
        // where it is 0, a first byte of 100 ends the list.
        this.byteIndex = 36;
        this.scratch[6] = 1;
        this.rowIndex = 0;
        while (this.rowIndex < 14) {
            this.scratch[0] = this.saveBuffer[this.byteIndex];
            this.byteIndex++;
            this.scratch[1] = (this.scratch[0] & 240) >> 4;
            if (this.saveBuffer[31] > 0 ? this.rowIndex == this.saveBuffer[31] - 1 : this.scratch[0] == 100) {
                break;
            }
            this.scratch[1] = this.scratch[0] & 15;
            if (this.scratch[1] < 10) {
                this.itemTable[this.scratch[6]][0] = this.engine.packBytes(this.scratch[1] + 1, 1);
            } else {
                this.itemTable[this.scratch[6]][0] = this.engine.packBytes(this.scratch[1] - 10, 2);
            }
            this.scratch[1] = (this.scratch[0] & 240) >> 4;
            this.itemTable[this.scratch[6]][1] = this.scratch[1];
            this.scratch[0] = this.saveBuffer[this.byteIndex];
            this.byteIndex++;
            this.itemTable[this.scratch[6]][2] = this.scratch[0] & 1;
            this.itemTable[this.scratch[6]][3] = (this.scratch[0] >> 1) & 3;
            this.itemTable[this.scratch[6]][4] = (this.scratch[0] >> 3) & 3;
            this.itemTable[this.scratch[6]][5] = (this.scratch[0] >> 5) & 3;
            this.itemTable[this.scratch[6]][6] = (this.scratch[0] >> 7) & 1;
            this.scratch[6] = this.scratch[6] + 1;
            if (this.scratch[6] == 3) {
                this.scratch[6] = this.scratch[5];
            }
            this.rowIndex++;
        }
        // Settings start at offset 64
        this.byteIndex = 64;
        this.settings[0] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.settings[1] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.settings[2] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.settings[3] = this.saveBuffer[this.byteIndex];
        if (this.settings[3] < 5) {
            this.rowIndex = 0;
            while (this.rowIndex < 3) {
                this.settings[this.rowIndex] = 1;
                this.rowIndex++;
            }
            this.settings[3] = 5;
        }
    }

    public final void fireArrows() {
        // Below 3, hpSp[3] is refilled from the item in slot abilities[3][1] by that item's
        // itemStats column 1, capped at hpSp[2]. An emptied slot moves to the last of
        // itemSlots 2..3 that still points at a row.
        if (this.hpSp[3] < 3) {
            if (this.abilities[3][1] > 0) {
                this.itemTable[this.itemSlots[this.abilities[3][1]]][1]--;
                this.hpSp[3] = this.hpSp[3] + this.itemStats[this.abilities[3][1]][1];
                if (this.hpSp[3] > this.hpSp[2]) {
                    this.hpSp[3] = this.hpSp[2];
                }
                if (this.itemTable[this.itemSlots[this.abilities[3][1]]][1] <= 0) {
                    this.itemTable[this.itemSlots[this.abilities[3][1]]][0] = -1;
                    this.itemSlots[this.abilities[3][1]] = -1;
                    this.abilities[3][1] = -1;
                    this.rowIndex = 2;
                    while (this.rowIndex < 4) {
                        if (this.itemSlots[this.rowIndex] > 0) {
                            this.abilities[3][1] = this.rowIndex;
                        }
                        this.rowIndex++;
                    }
                }
                this.spreadShot = 1;
            } else {
                this.spreadShot = 0;
            }
        }
        this.scratch[0] = this.nextArrow - this.spreadShot + (2 * this.spreadShot);
        if (this.playerDir % 4 != 0) {
            this.scratch[2] = -1;
            this.scratch[3] = -10;
        } else {
            this.scratch[2] = 1;
            this.scratch[3] = 10;
        }
        if (this.playerDir < 4) {
            this.scratch[4] = 30;
        } else {
            this.scratch[4] = 20;
        }
        this.scratch[1] = 0;
        // Spawns one entry, or three when spreadShot is 1, centred on nextArrow. Example:
        // nextArrow 4 fills rows 3, 4 and 5.
        for (this.rowIndex = this.nextArrow - this.spreadShot; this.rowIndex <= this.scratch[0]; this.rowIndex++) {
            this.arrowPaths[this.rowIndex][0] = this.playerPos[0] + this.scratch[3] + (this.scratch[1] * 2 * this.scratch[2]);
            this.arrowPaths[this.rowIndex][1] = this.playerPos[1] - this.scratch[4];
            // Column 3 cycles 3, 2, 1 by row and flips sign when playerDir is 0 or 5.
            this.arrowPaths[this.rowIndex][3] = 3 - (this.rowIndex % 3);
            if (this.playerDir == 0 || this.playerDir == 5) {
                this.arrowPaths[this.rowIndex][3] *= -1;
            }
            this.arrowPaths[this.rowIndex][2] = this.arrowPaths[this.rowIndex][1] - ((this.arrowPaths[this.rowIndex][0] * this.arrowPaths[this.rowIndex][3]) / 3);
            this.arrowTiles[this.rowIndex][0] = this.playerTile[0];
            this.arrowTiles[this.rowIndex][1] = this.playerTile[1];
            this.arrowTiles[this.rowIndex][2] = 0;
            this.arrowDirs[this.rowIndex] = this.playerDir;
            this.arrowTimers[this.rowIndex] = 11;
            this.scratch[1] = this.scratch[1] + 1;
        }
        // nextArrow steps 1, 4, 7, 10, 13 and then wraps to 1, so with a spread the rows stay
        // within 0..14.
        this.nextArrow += 3;
        if (this.nextArrow >= 15) {
            this.nextArrow = 1;
        }
        // A spread costs 3 of itemTable[3][1] (floored at 0) and 3 of hpSp[3]. A single
        // entry costs 1.
        if (this.spreadShot != 0) {
            this.itemTable[3][1] -= 3;
            if (this.itemTable[3][1] < 0) {
                this.itemTable[3][1] = 0;
            }
            this.hpSp[3] -= 3;
        } else {
            this.itemTable[3][1]--;
        }
        this.arrowsInFlight++;
        // When hpSp[3] is 3 or more, the next call's spread comes from this value instead.
        this.spreadShot = this.itemTable[1][2];
    }

    public final void drawBagWindow() {
        drawTextWindow(60, 47, 0);
        this.scratch[0] = 84;
        if (this.smallScreen) {
            this.scratch[0] = 54;
        }
        drawGridBorder(66, this.scratch[0]);
        this.scratch[2] = 0;
        if (this.smallScreen) {
            this.scratch[2] = 20;
        }
        drawFrameRect(67, 34 - this.scratch[2], 12, 16);
        drawFrameRect(67, 53 - this.scratch[2], 12, 16);
        drawFrameRect(80, 32 - this.scratch[2], 17, 39);
        drawFrameRect(98, 34 - this.scratch[2], 15, 16);
        if (this.smallScreen) {
            this.scratch[2] = this.scratch[2] + 10;
        }
        drawFrameRect(67, 125 - this.scratch[2], 45, 11);
        this.scratch[0] = screenWidth - 59;
        this.scratch[1] = 131;
        if (this.smallScreen) {
            this.scratch[1] -= this.scratch[2];
        }
        drawText(this.scratch[0] + 10, this.scratch[1] - 13, this.engine.readLine("txt/inter.txt", 6));
    }

    public final void drawUpgradeWindow() {
        drawTextWindow(0, 19, 2);
        scratch[0] = 32;
        if (smallScreen) {
            scratch[0] = 22;
        }
        drawGridBorder(6, scratch[0]);
    }

    public final void drawShopWindow() {
        drawTextWindow(0, 16, 1);
        scratch[0] = 32;
        if (smallScreen) {
            scratch[0] = 22;
        }
        drawGridBorder(6, scratch[0]);
    }

    public final void drawTradeWindow() {
        drawTextWindow(0, 49, 3);
        scratch[2] = 0;
        if (smallScreen) {
            scratch[2] = 30;
        }
        drawFrameRect(7, 125 - scratch[2], 45, 11);
        setPaletteColor(0);
        scratch[2] = 0;
        if (smallScreen) {
            scratch[2] = 20;
        }
        fillRectClipped(screenWidth - 108, 30 - scratch[2], screenWidth - 97, 41 - scratch[2]);
    }

    public final void drawGameMenu() {
        prepareFrame();
        drawTiles();
        drawObjects();
        scratch[0] = 1;
        scratch[1] = 1;
        scratch[2] = 5;
        scratch[3] = 7;
        drawPanel();
        byteIndex = 0;
        rowIndex = 0;
        while (rowIndex < 6) {
            drawY = 0;
            if (rowIndex == scratch[9]) {
                setPaletteColor(51);
                fillRectClipped(scratch[0] + 6, scratch[1] + 6 + byteIndex, scratch[0] + 49, scratch[1] + 14 + byteIndex);
                drawY = 138;
            }
            drawText(scratch[0] + 7, scratch[1] + 7 + byteIndex, menuItems[rowIndex]);
            byteIndex += 11;
            rowIndex++;
        }

    }

    public final void drawSystemMenu() {
        scratch[0] = 30;
        scratch[1] = 55;
        scratch[2] = 5;
        scratch[3] = 5;
        drawPanel();
        byteIndex = 0;
        rowIndex = 0;
        while (rowIndex < 4) {
            drawY = 0;
            if (rowIndex == flags[0]) {
                setPaletteColor(51);
                fillRectClipped(scratch[0] + 6, scratch[1] + 8 + byteIndex, scratch[0] + 49, scratch[1] + 16 + byteIndex);
                drawY = 138;
            }
            // Row 0 shows labels[12], rows 1 and 2 show titleItems[2] and titleItems[3], and row 3
            // shows titleItems[5].
            switch (rowIndex) {
                case 0:
                    drawText(scratch[0] + 7, scratch[1] + 9 + byteIndex, labels[12]);
                    break;

                case 1:
                case 2:
                    drawText(scratch[0] + 7, scratch[1] + 9 + byteIndex, titleItems[rowIndex + 1]);
                    break;

                case 3:
                    drawText(scratch[0] + 7, scratch[1] + 9 + byteIndex, titleItems[5]);
                    break;
            }
            byteIndex += 11;
            rowIndex++;
        }

    }

    public final void drawDungeonList() {
        setPaletteColor(3);
        fillRectClipped(30, 31, 120, 100);
        scratch[0] = 35;
        drawText(53, scratch[0], labels[7]);
        drawText(94, scratch[0], engine.readLine("txt/inter.txt", 6));
        scratch[0] += 18;
        rowIndex = 1;
        while (rowIndex < 3) {
            int style;
            if (rowIndex <= flags[1]) {
                style = 0;
                if (flags[0] == rowIndex) {
                    setPaletteColor(94);
                    fillRectClipped(33, scratch[0] - 2, 117, scratch[0] + 8);
                }
            } else {
                style = 1;
            }
            textBuffer[0] = new StringBuffer().append("DUNGEON ").append(rowIndex).toString();
            textBuffer[1] = String.valueOf(abilities[2][2 + rowIndex]);
            drawText(textBuffer[0], 35, scratch[0], (byte) style);
            drawText(textBuffer[1], 115 - textBuffer[1].length() * 6, scratch[0], (byte) style);
            scratch[0] += 14;
            rowIndex++;
        }
    }

    public final void drawBagAndGold() {
        rowIndex = 0;
        while (rowIndex < 16) {
            if (itemTable[rowIndex][0] >= 0) {
                scratch[0] = engine.byteOf(itemTable[rowIndex][0], 1);
                scratch[1] = engine.byteOf(itemTable[rowIndex][0], 0);
                byteIndex = rowIndex * 2;
                switch (scratch[0]) {
                    case 1:
                        if (scratch[1] > 5) {
                            scratch[1] -= 5;
                        }
                        scratch[1] += 11;
                        break;

                    case 2:
                        if (rowIndex > 3) {
                            scratch[1] = 10;
                            break;
                        }
                        scratch[1] = 9;
                        break;
                }
                // bagPos packs the slot x in byte 0 and the slot y in byte 1.
                engine.drawIcon(graphics, scratch[1], engine.byteOf(bagPos[rowIndex], 0), engine.byteOf(bagPos[rowIndex], 1));
            }
            rowIndex++;
        }

        if (gold[1] > 0) {
            textBuffer[0] = String.valueOf(gold[1]);
            textBuffer[1] = String.valueOf(gold[0]);
            scratch[0] = 4 - textBuffer[1].length();
            rowIndex = 0;
            while (rowIndex < scratch[0]) {
                textBuffer[0] = (new StringBuffer()).append(textBuffer[0]).append(labels[0]).toString();
                rowIndex++;
            }

            textBuffer[0] = (new StringBuffer()).append(textBuffer[0]).append(textBuffer[1]).toString();
        } else {
            textBuffer[0] = String.valueOf(gold[0]);
        }
        scratch[0] = 127;
        if (smallScreen) {
            scratch[0] = 97;
        }
        drawText(screenWidth - 9 - textBuffer[0].length() * 6, scratch[0], textBuffer[0]);
    }

    final void drawStatusWindow() {
        drawTextWindow(60, 83, 4);
    }

    public final void drawTextWindow(int offset, int color, int textIndex) {
        scratch[0] = screenWidth - (119 - offset);
        scratch[1] = scratch[0] + 58;
        scratch[2] = 141;
        if (smallScreen) {
            scratch[2] = 109;
        }
        scratch[3] = scratch[0] + 53;
        scratch[2] = 144;
        rowIndex = 29;
        if (smallScreen) {
            scratch[2] = 109;
            rowIndex = 9;
        }
        setPaletteColor(1);
        fillRectClipped(scratch[0], 0, scratch[3], scratch[2]);
        setPaletteColor(3);
        fillRectClipped(scratch[0] + 5, 2, scratch[0] + 53, 28);
        setPaletteColor(2);
        drawLineClipped(scratch[0] + 16, 1, scratch[0] + 42, 1);
        scratch[2] = 132;
        if (smallScreen) {
            scratch[2] = 98;
        }
        setPaletteColor(3);
        scratch[2] = 144;
        if (smallScreen) {
            scratch[2] = 110;
        }
        fillRectClipped(scratch[0] - 1, 0, scratch[1], scratch[2] - 1);
        drawLineClipped(scratch[0] - 1, scratch[2], scratch[1], scratch[2]);
        if (!smallScreen) {
            setPaletteColor(color);
            fillRectClipped(scratch[0] + 5, 9, scratch[0] + 52, 20);
            String label = engine.readLine("txt/inter.txt", textIndex);
            drawText(scratch[0] + 31 - label.length() * 3, 11, label);
        }
    }

    public final void drawFrameRect(int offset, int y, int width, int height) {
        int x0 = screenWidth - (120 - offset);
        scratch[0] = x0 + width - 1;
        scratch[1] = y + height - 1;
        setPaletteColor(3);
        fillRectClipped(x0, y, scratch[0], scratch[1]);
        setPaletteColor(1);
        drawLineClipped(x0, scratch[1], scratch[0], scratch[1]);
        setPaletteColor(2);
        drawLineClipped(x0, y, x0, scratch[1]);

    }

    public final void drawGridBorder(int offset, int y) {
        int inset = 120 - offset;
        scratch[0] = screenWidth - inset + 11;
        scratch[1] = y;
        setPaletteColor(2);
        rowIndex = 0;
        while (rowIndex < 4) {
			drawLineClipped(scratch[0], scratch[1], scratch[0], scratch[1] + 31);
            scratch[0] += 12;
            rowIndex++;
        }
        setPaletteColor(1);
        scratch[0] = screenWidth - inset + 1;
        scratch[1] = y - 1;
        rowIndex = 0;
        while (rowIndex < 3) {
            drawLineClipped(scratch[0], scratch[1], scratch[0] + 46, scratch[1]);
            scratch[1] += 11;
            rowIndex++;
        }
        scratch[0] = screenWidth - inset;
        scratch[1] = y;
        setPaletteColor(3);
        rowIndex = 0;
        while (rowIndex < 4) {
			drawLineClipped(scratch[0], scratch[1] - 1, scratch[0], scratch[1] + 31);
            scratch[0] += 12;
            rowIndex++;
        }
        scratch[0] = screenWidth - inset + 1;
        scratch[1] = y + 9;
        rowIndex = 0;
        while (rowIndex < 3) {
            drawLineClipped(scratch[0], scratch[1], scratch[0] + 46, scratch[1]);
            scratch[1] += 11;
            rowIndex++;
        }
    }

    public final void clearGrid() {
        rowIndex = 0;
        while (rowIndex < 12) {
            colIndex = 0;
            while (colIndex < 7) {
                if (colIndex != 0) {
                    gridCells[rowIndex][colIndex] = 0;
                } else {
                    gridCells[rowIndex][colIndex] = -1;
                }
                colIndex++;
            }
            rowIndex++;
        }
    }

    protected final void loadQuestRange() {
        flags[0] = questLines[questState[0]][1];
        flags[1] = flags[0] + 4;
        if (flags[1] > questLines[questState[0]][0]) {
            flags[1] = questLines[questState[0]][0];
        }
        menuIndex = 114;
    }

    // Sorts the monsters in view and the player (marked 100) by y into drawOrder; 1000 marks a free
    // slot.
    public final void sortDrawOrder() {
        drawCount = 0;
        rowIndex = 0;
        while (rowIndex < 30) {
            drawOrder[rowIndex] = 1000;
            rowIndex++;
        }

        rowIndex = 0;
        while (rowIndex < monsterCount) {
        	if(inView[rowIndex] == 0) {
        		rowIndex++;
        		continue;
        	}
            colIndex = 0;
            // Insertion step: the monster goes before the first entry with a strictly larger y, so
            // monsters with equal y stay in index order. If all 30 slots are taken, the monster is
            // left out.
            while (true) {
                if (colIndex >= 30) {
                    break;
                }
                if (drawOrder[colIndex] == 1000) {
                    drawOrder[colIndex] = rowIndex;
                    drawCount++;
                    break;
                }
                if (monsterPos[rowIndex][1] < monsterPos[drawOrder[colIndex]][1]) {
                    drawY = drawCount;
                    while (colIndex < drawY) {
                        drawOrder[drawY] = drawOrder[drawY - 1];
                        drawY--;
                    }
                    drawOrder[colIndex] = rowIndex;
                    drawCount++;
                    break;
                }
                colIndex++;
            }
            rowIndex++;
        }

        // The player goes in the same way, with playerPos[1] as its y. On a tie it goes after
        // monsters. It is added only if a slot is still free.
        colIndex = 0;
        while (colIndex < 30) {
            if (drawOrder[colIndex] == 1000) {
                drawOrder[colIndex] = 100;
                drawCount++;
                return;
            }
            if (playerPos[1] < monsterPos[drawOrder[colIndex]][1]) {
                drawY = drawCount;
                while (colIndex < drawY) {
                    drawOrder[drawY] = drawOrder[drawY - 1];
                    drawY--;
                }
                drawOrder[colIndex] = 100;
                drawCount++;
                return;
            }
            colIndex++;
        }
    }

    public final void drawObjects() {
        sortDrawOrder();
        colIndex = 0;
        while (colIndex < drawCount) {
            if (drawOrder[colIndex] == 100) {
                // playerDir / 4 selects the frame and playerDir % 4 is passed as the last sprite
                // argument. scratch[0] is twice the frame.
                scratch[0] = (playerDir / 4) * 2;
                scratch[2] = 1;
                switch (playerState) {
                    case 1:
                        engine.drawIdleBodySprite(graphics, directGraphics, playerDir / 4, playerPos[0] - cameraX + animFrames[3], playerPos[1] - cameraY + actionCount + animFrames[4], playerDir % 4);
                        scratch[1] = playerPos[1] - cameraY + actionCount;
                        break;
                    case 2:
                        engine.drawBodySprite(graphics, directGraphics, playerDir / 4, playerPos[0] - cameraX, playerPos[1] - cameraY + animFrames[1], playerDir % 4);
                        scratch[1] = playerPos[1] - cameraY + animFrames[1];
                        break;

                    case 6:
                        engine.drawGroundSprite(graphics, directGraphics, 1, playerPos[0] - cameraX - 5, playerPos[1] - cameraY - 3, 0);
                        engine.drawBodySprite(graphics, directGraphics, 2, playerPos[0] - cameraX, playerPos[1] - cameraY, playerDir % 4);
                        scratch[2] = 0;
                        break;
                }
                if (scratch[2] != 0) {
                    engine.drawHeadSprite(graphics, directGraphics, scratch[0] + animFrames[0] % 2, playerPos[0] - cameraX + animFrames[3], (scratch[1] - scratch[0] / 2) + animFrames[4], playerDir % 4);
                    engine.drawWeaponSprite(graphics, directGraphics, weaponFrame + playerDir / 4, playerPos[0] - cameraX + animFrames[3], scratch[1] + animFrames[4], playerDir % 4);
                    engine.drawGroundSprite(graphics, directGraphics, 0, playerPos[0] - cameraX, playerPos[1] - cameraY + 3, 0);
                    animFrames[3] = 0;
                    animFrames[4] = 0;
                }
            } else {
                rowIndex = drawOrder[colIndex];
                switch (monsterStates[rowIndex]) {
                    case 1:
                        // Column is (monsterFrames % 2) * 2 + monsterDirs / 4. For example, frame 3
                        // and direction 5 give column 3.
                        scratch[3] = standFrames[kindSprites[monsterKinds[rowIndex]]][(((monsterFrames[rowIndex])%2) * 2) + monsterDirs[rowIndex] / 4];
                        break;

                    case 2:
                    case 3:
                        scratch[3] = walkFrames[kindSprites[monsterKinds[rowIndex]]][((monsterFrames[rowIndex] % 2) * 2) + monsterDirs[rowIndex] / 4];
                        break;

                    case 4:
                        scratch[3] = attackFrames[kindSprites[monsterKinds[rowIndex]]][((monsterFrames[rowIndex] % 2) * 2) + monsterDirs[rowIndex] / 4];
                        break;
                    case 6:
                        if (monsterFrames[rowIndex] > 0) {
                        	engine.drawGroundSprite(graphics, directGraphics, monsterFrames[rowIndex]/4, monsterPos[rowIndex][0]-cameraX, monsterPos[rowIndex][1]-cameraY, 0);
                        } 
                        break;
                }
                // States of 5 and above never call drawActorSprite. knockback holds a one-frame
                // offset that is cleared after drawing.
                if (monsterStates[rowIndex] < 5) {
                    scratch[4] = 1;
                    engine.drawActorSprite(graphics, directGraphics, scratch[3], monsterKinds[rowIndex], (monsterPos[rowIndex][0] + knockback[rowIndex][0]) - cameraX, (monsterPos[rowIndex][1] + knockback[rowIndex][1]) - cameraY, monsterDirs[rowIndex] % 4);
                    knockback[rowIndex][0] = 0;
                    knockback[rowIndex][1] = 0;
                }
                // hitOffsets is cleared for every drawn monster, whatever its state.
                hitOffsets[rowIndex] = 0;
            }
            colIndex++;
        }
    }

    public final void drawLoading() {
        clearScreen();
        scratch[0] = screenWidth / 2;
        scratch[1] = screenHeight / 2;
        // The image is drawn twice at one position under two adjacent 20 px clips, which reveal
        // columns 0 to 19 and 20 to 39.
        graphics.setClip(scratch[0] - 19, scratch[1] - 9, 20, 18);
        graphics.drawImage(logoImage, scratch[0] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(scratch[0] + 1, scratch[1] - 9, 20, 18);
        graphics.drawImage(logoImage, scratch[0] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
        drawText(scratch[0] - 39, 13, "jewel of fairy");
        drawText(20, screenHeight - 25, "loading...");
        setPaletteColor(4);
        fillRectClipped(20, screenHeight - 15, 20 + (((screenWidth - 40) * loadPercent) / 100), screenHeight - 10);
    }

    public final void drawUpgradeScreen() {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawBagWindow();
        drawUpgradeWindow();
        drawBagAndGold();
        drawGridItems();
        // gridPos[0] packs x in byte 0 and y in byte 1; the list starts 35 px below that y.
        scratch[0] = engine.byteOf(gridPos[0], 0);
        scratch[1] = engine.byteOf(gridPos[0], 1) + 35;
        engine.drawIcon(graphics, 4, scratch[0], scratch[1] - 3);
        if (!smallScreen) {
            drawText(scratch[0] + 12, scratch[1] - 1, "100%");
        }
        textBuffer[0] = new StringBuffer().append(labels[6]).append(":1-6").toString();
        if (smallScreen) {
            drawText(scratch[0] + 21, scratch[1], textBuffer[0]);
        } else {
            drawText(scratch[0] + 2, scratch[1] + 9, textBuffer[0]);
        }
        scratch[1] += 20;
        if (smallScreen) {
            scratch[1] -= 10;
        }
        engine.drawIcon(graphics, 5, scratch[0], scratch[1] - 3);
        if (!smallScreen) {
            drawText(scratch[0] + 12, scratch[1] - 1, "50%");
        }
        textBuffer[0] = new StringBuffer().append(labels[6]).append(":7-9").toString();
        if (smallScreen) {
            drawText(scratch[0] + 21, scratch[1], textBuffer[0]);
        } else {
            drawText(scratch[0] + 2, scratch[1] + 9, textBuffer[0]);
        }
        scratch[1] += 20;
        if (smallScreen) {
            scratch[1] -= 10;
        }
        engine.drawIcon(graphics, 4, scratch[0], scratch[1] - 3);
        engine.drawIcon(graphics, 5, scratch[0] + 10, scratch[1] - 3);
        if (!smallScreen) {
            drawText(scratch[0] + 22, scratch[1] - 1, "50%");
        }
        textBuffer[0] = new StringBuffer().append(labels[6]).append("10-13").toString();
        if (smallScreen) {
            drawText(scratch[0] + 11, scratch[1] + 9, textBuffer[0]);
        } else {
            drawText(scratch[0] + 2, scratch[1] + 9, textBuffer[0]);
        }
        scratch[2] = 18;
        if (smallScreen) {
            scratch[2] = 15;
        }
        drawTextStyled(scratch[0] + 22, scratch[1] + scratch[2], labels[15], 1, (byte) 0);
        drawTextStyled(scratch[0] + 22, scratch[1] + scratch[2] + 8, labels[10], 1, (byte) 0);
        if (flags[0] == 0) {
            drawItemTooltip(bagPos, itemTable[scratch[6]]);
        } else {
            drawItemTooltip(gridPos, gridCells[scratch[6]]);
        }
        drawSelectionCount();
    }

    final void drawStatusPanel() {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawStatusWindow();
        scratch[0] = screenWidth - 54;
        scratch[1] = 30;
        if (smallScreen) {
            scratch[1] = 15;
        }
        setPaletteColor(30);
        fillRectClipped(scratch[0], scratch[1], scratch[0] + 47, scratch[1] + 8);
        textBuffer[0] = new StringBuffer().append("POINT:").append(attributes[2]).toString();
        drawText(scratch[0] + 1, scratch[1] + 2, textBuffer[0]);
        if (experience[1] > 0) {
            textBuffer[0] = String.valueOf(experience[1]);
            textBuffer[1] = String.valueOf(experience[0]);
            scratch[4] = 4 - textBuffer[1].length();
            rowIndex = 0;
            while (rowIndex < scratch[4]) {
                textBuffer[0] = (new StringBuffer()).append(textBuffer[0]).append(labels[0]).toString();
                rowIndex++;
            }

            textBuffer[0] = (new StringBuffer()).append(textBuffer[0]).append(textBuffer[1]).toString();
        } else {
            textBuffer[0] = String.valueOf(experience[0]);
        }
        drawText(scratch[0] + 18, scratch[1] + 12, textBuffer[0]);
        if (abilities[7][5] > 0) {
            textBuffer[0] = new StringBuffer().append("/").append(abilities[7][5]).toString();
            textBuffer[1] = new StringBuffer().append("").append(abilities[7][4]).toString();
            scratch[4] = 4 - textBuffer[1].length();
            rowIndex = 0;
            while (rowIndex < scratch[4]) {
                textBuffer[0] = (new StringBuffer()).append(textBuffer[0]).append(labels[0]).toString();
                rowIndex++;
            }
            textBuffer[0] = (new StringBuffer()).append(textBuffer[0]).append(textBuffer[1]).toString();
        } else {
            textBuffer[0] = new StringBuffer().append("/ ").append(abilities[7][4]).toString();
        }
        drawText(scratch[0] + 30, scratch[1] + 18, textBuffer[0]);
        scratch[1] += 28;
        scratch[2] = scratch[1];
        scratch[1] -= 3;
        setPaletteColor(3);
        rowIndex = 0;
        while (rowIndex < 3) {
            fillRectClipped(scratch[0], scratch[1], scratch[0] + 47, scratch[1] + 15);
            scratch[1] += 21;
            rowIndex++;
        }

        textBuffer[0] = new StringBuffer().append("Lev:").append(level).toString();
        drawText(scratch[0] + 1, scratch[2] + 1, textBuffer[0]);
        scratch[2] += 21;
        scratch[3] = scratch[2] + 1;
        drawText(scratch[0] + 1, scratch[2] + 2, "STR");
        textBuffer[0] = new StringBuffer().append(":").append(attributes[0]).toString();
        drawText(scratch[0] + 20, scratch[2] + 2, textBuffer[0]);
        scratch[2] += 21;
        drawText(scratch[0] + 1, scratch[2] + 2, "DEX");
        textBuffer[0] = new StringBuffer().append(":").append(attributes[1]).toString();
        drawText(scratch[0] + 20, scratch[2] + 2, textBuffer[0]);
        scratch[0] += 38;
        // The two icon rows appear only while attributes[2] is positive. flags[2] and flags[3] are
        // cleared after one frame; flags[0] and flags[1] outline a row.
        if (attributes[2] > 0) {
            rowIndex = 0;
            while (rowIndex < 2) {
                if (flags[rowIndex + 2] != 0) {
                    engine.drawImageClipped(graphics, scratch[0], scratch[3], statButtonImage, 8, 8, 0, 0);
                    flags[rowIndex + 2] = 0;
                } else {
                    engine.drawImageClipped(graphics, scratch[0], scratch[3], statButtonImage, 8, 8, 0, 0);
                }
                if (flags[rowIndex] != 0) {
                    setPaletteColor(161);
                    drawRectClipped(scratch[0] - 1, scratch[3] - 1, scratch[0] + 8, scratch[3] + 8);
                }
                scratch[3] += 21;
                rowIndex++;
            }
        }
    }

    public final void drawQuestPanel() {
        scratch[7] = scratch[0] = (screenWidth - 116) / 2;
        scratch[8] = scratch[2] = ((screenHeight - 90) / 2) - 10;
        scratch[3] = 96;
        drawFrame();
        scratch[5] = 0;
        if (questState[0] % 3 == 1) {
            scratch[3] = 2;
            textBuffer[0] = menuItems[3];
            scratch[5] = 3;
        } else if (questState[0] > 2 && questState[0] < 6) {
            scratch[3] = 19;
            textBuffer[0] = "Chaos Goblin";
        } else if (questState[0] < 9) {
            scratch[3] = 16;
            textBuffer[0] = "Fairy Lala";
        } else if (questState[0] >= 12 && questState[0] != 17) {
            scratch[3] = 2;
            textBuffer[0] = "Tunedil";
        } else {
            scratch[3] = 49;
            textBuffer[0] = "Magic Gladiator";
        }
        setPaletteColor(scratch[3]);
        fillRectClipped(scratch[0] + 5, scratch[2] + 9, scratch[0] + 109, scratch[2] + 23);
        drawText(scratch[0] + 57 - textBuffer[0].length() * 3, scratch[2] + 11, textBuffer[0]);
        scratch[1] = (questState[0] - 1) % 3;
        if (scratch[1] != 0) {
            scratch[8] += 28;
            rowIndex = flags[0];
            while (rowIndex < flags[1]) {
                drawText(scratch[7] + 7, scratch[8], engine.readLine("txt/quest.txt", rowIndex));
                scratch[8] += 7;
                rowIndex++;
            }

            if (questLines[questState[0]][0] == flags[1]) {
                scratch[1] = (questState[0] + 1) % 3;
                if (scratch[1] == 0 && questState[0] != 5 && questState[0] != 14) {
                    if (questState[0] == 2) {
                        textBuffer[0] = "<improve ability>";
                    } else {
                        textBuffer[0] = "<get item>";
                    }
                    drawText(scratch[7] + 7, scratch[8], textBuffer[0]);
                    return;
                }
            }
        } else {
            scratch[8] += 40;
            rowIndex = flags[0];
            while (rowIndex < flags[1]) {
                drawText(scratch[7] + 7, scratch[8], engine.readLine("txt/myquest.txt", rowIndex));
                scratch[8] += 25;
                rowIndex++;
            }

            if (questState[1] >= questState[2]) {
                textBuffer[0] = "quest complete!!";
            } else {
                textBuffer[0] = new StringBuffer().append("the rest:").append(questState[2] - questState[1]).toString();
            }
            drawText(scratch[7] + 17, scratch[8], textBuffer[0]);
        }
    }

    final void drawTradeScreen()
    {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawBagWindow();
        drawTradeWindow();
        drawBagAndGold();

        if (gridCells[0][0] >= 0)
        {
            this.scratch[0] = this.engine.byteOf(this.gridCells[0][0], 1);
            this.scratch[1] = this.engine.byteOf(this.gridCells[0][0], 0);
            this.byteIndex = (this.rowIndex * 2);
            this.scratch[2] = 35;
            if (this.smallScreen) {
                this.scratch[2] = 12;
            }
            drawText(this.screenWidth - 92, this.scratch[2], this.labels[10]);
            switch (this.scratch[0])
            {
                case 1:
                    if (this.scratch[1] > 5) {
                        this.scratch[1] -= 5;
                    }
                    this.scratch[1] += 11;
                    break;
                case 2:
                    this.scratch[1] = 10;
            }
            this.scratch[2] = 31;
            if (this.smallScreen) {
                this.scratch[2] = 11;
            }
            this.engine.drawIcon(this.graphics, this.scratch[1], this.screenWidth - 107, this.scratch[2]);
        }

        if (this.gridCells[1][0] >= 20)
        {
            this.textBuffer[0] = (this.gridCells[1][0] + this.labels[11]);
            this.scratch[2] = 127;
            if (this.smallScreen) {
                this.scratch[2] = 97;
            }
            drawText(this.screenWidth - 70 - this.textBuffer[0].length() * 6, this.scratch[2], this.textBuffer[0]);
        }
        else if (this.gridCells[1][0] > 0)
        {
            this.scratch[2] = 125;
            if (this.smallScreen) {
                this.scratch[2] = 95;
            }
            this.engine.drawIcon(this.graphics, this.gridCells[1][0], this.screenWidth - 110, this.scratch[2]);
            this.textBuffer[0] = String.valueOf(this.gridCells[1][1]);
            this.scratch[2] = 127;
            if (this.smallScreen) {
                this.scratch[2] = 97;
            }
            drawText(this.screenWidth - 90, this.scratch[2], this.textBuffer[0]);
        }
        this.flags[1] = this.scratch[6];
        this.scratch[6] = 2;
        this.flags[0] = 1;
        drawItemTooltip(this.flags, this.gridCells[0]);
        this.scratch[6] = this.flags[1];
        this.flags[0] = 0;

        drawItemTooltip(this.bagPos, this.itemTable[this.scratch[6]]);
    }
    public final void drawShopScreen()
    {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawBagWindow();

        drawShopWindow();
        drawBagAndGold();
        drawGridItems();
        // flags[0] picks the list: 0 is the inventory (itemTable positioned by bagPos), anything
        // else is the shop grid (gridCells positioned by gridPos).
        if (this.flags[0] == 0) {
            drawItemTooltip(this.bagPos, this.itemTable[this.scratch[6]]);
        } else {
            drawItemTooltip(this.gridPos, this.gridCells[this.scratch[6]]);
        }
        drawSelectionCount();
        this.scratch[2] = 80;
        if (this.smallScreen) {
            this.scratch[2] = 57;
        }
        // gridPos entries are packed, with x in byte 0 and y in byte 1. Subtracting length*3
        // centres each label on x+22, assuming 6 px characters.
        this.scratch[0] = this.engine.byteOf(this.gridPos[0], 0);
        this.scratch[1] = (this.engine.byteOf(this.gridPos[0], 1) + this.scratch[2]);
        drawTextStyled(this.scratch[0] + 22 - this.labels[15].length() * 3, this.scratch[1] + 11, this.labels[15], 1, (byte) 0);
        drawTextStyled(this.scratch[0] + 22 - this.labels[10].length() * 3, this.scratch[1] + 19, this.labels[10], 1, (byte) 0);
    }

    final void drawGridItems()
    {
        // Twelve grid cells. A cell whose packed item is negative is empty and is skipped.
        for (this.rowIndex = 0; this.rowIndex < 12; this.rowIndex += 1) {
            if (this.gridCells[this.rowIndex][0] >= 0)
            {
                this.scratch[0] = this.engine.byteOf(this.gridCells[this.rowIndex][0], 1);
                this.scratch[1] = this.engine.byteOf(this.gridCells[this.rowIndex][0], 0);
                this.byteIndex = (this.rowIndex * 2);
                switch (this.scratch[0])
                {
                    case 1:
                        if (this.scratch[1] > 5) {
                            this.scratch[1] -= 5;
                        }
                        this.scratch[1] += 11;
                        break;
                    case 2:
                        this.scratch[1] = 10;
                }
                this.engine.drawIcon(this.graphics,
                        this.scratch[1], this.engine.byteOf(this.gridPos[this.rowIndex], 0),
                        this.engine.byteOf(this.gridPos[this.rowIndex], 1));
            }
        }
    }
    private void drawSelectionCount()
    {
        // Shown only in menu 106, in the shop grid pane, for the first six slots, and only when
        // itemSlots maps the slot to an inventory entry (a value of 0 or more).
        if ((this.flags[0] != 0) && (this.menuIndex == 106) && (this.scratch[6] < 6) && (this.itemSlots[this.scratch[6]] >= 0))
        {
            this.textBuffer[0] = String.valueOf(this.itemTable[this.itemSlots[this.scratch[6]]][1]);
            this.byteIndex = (this.engine.byteOf(this.bagPos[this.itemSlots[this.scratch[6]]], 0) - 2);
            this.drawY = (this.engine.byteOf(this.bagPos[this.itemSlots[this.scratch[6]]], 1) - 10);
            setPaletteColor(3);
            fillRectClipped(this.byteIndex - 3, this.drawY, this.byteIndex + 17, this.drawY + 10);
            drawText(this.byteIndex + 8 - this.textBuffer[0].length() * 3, this.drawY + 2, this.textBuffer[0]);
        }
    }
    // Draws the selection frame and the description box of an item.
    private void drawItemTooltip(int[] slots, int[] item)
    {
        this.scratch[2] = (this.engine.byteOf(slots[this.scratch[6]], 0) - 2);
        this.scratch[3] = (this.engine.byteOf(slots[this.scratch[6]], 1) - 2);
        if ((this.menuIndex == 103) && (this.flags[0] == 1))
        {
            this.scratch[3] += 50;
            if (this.smallScreen) {
                this.scratch[3] -= 5;
            }
        }
        if ((this.menuIndex != 110) || (this.flags[0] != 1))
        {
            this.byteIndex = 12;
            this.drawY = 12;
            // blinkFrame advances once per framed call, so the frame alternates between colours 161 and
            // 160. Parity keeps alternating even after the byte wraps from 127 to -128.
            if (this.blinkFrame % 2 == 0) {
                setPaletteColor(161);
            } else {
                setPaletteColor(160);
            }
            if ((this.flags[0] == 0) && (this.scratch[6] == 2))
            {
                this.byteIndex = 18;
                this.drawY = 39;
            }
            drawRectClipped(
                    this.scratch[2], this.scratch[3], this.scratch[2] + this.byteIndex, this.scratch[
                    3] + this.drawY);
            this.blinkFrame = ((byte) (this.blinkFrame + 1));
        }
        this.scratch[0] = this.engine.byteOf(item[0], 1);
        this.scratch[9] = (this.scratch[1] = this.engine.byteOf(item[0], 0));
        if (item[0] < 0) {
            return;
        }
        if (this.scratch[0] == 0)
        {
            int textWidth;
            if ((this.menuIndex == 110) && (this.flags[0] == 1))
            {
                setPaletteColor(3);
                if (this.smallScreen) {
                    this.scratch[3] -= 20;
                }
                fillRectClipped(this.scratch[2] - 2, this.scratch[3], this.scratch[2] + 58, this.scratch[3] + 18);
                this.scratch[2] += 29;
                this.scratch[3] += 2;
                this.byteIndex = 1;
                textWidth = 58;
            }
            else
            {
                this.scratch[2] -= 42;
                if (this.scratch[2] < 0) {
                    this.scratch[2] = 0;
                }
                this.byteIndex = (this.scratch[2] + 84);
                if (this.byteIndex > this.screenWidth)
                {
                    this.byteIndex -= this.screenWidth;
                    this.scratch[2] -= this.byteIndex;
                }
                // byteIndex stays 0 when the item count is to be shown
                this.byteIndex = 0;
                this.drawY = 20;
                if (this.menuIndex == 106) {
                    if (this.flags[0] != 0) {
                        this.byteIndex = 1;
                    } else {
                        this.drawY = 42;
                    }
                }
                this.scratch[3] -= this.drawY;
                if (this.scratch[3] < 0) {
                    this.scratch[3] = 0;
                }
                setPaletteColor(3);
                fillRectClipped(this.scratch[2], this.scratch[3], this.scratch[2] + 80, this.scratch[3] + this.drawY);
                this.scratch[2] += 42;
                this.scratch[3] += 2;
                textWidth = 84;
            }
            if (this.menuIndex == 106)
            {
                // Price taken from itemStats. In the shop grid pane it is tripled, except that id 8
                // is always shown as 10.
                this.drawY = this.itemStats[this.scratch[1]][0];
                if (this.flags[0] != 0)
                {
                    this.drawY *= 3;
                    if (this.scratch[1] == 8) {
                        this.drawY = 10;
                    }
                }
                drawTextAligned("ZEN:" + this.drawY, this.scratch[2], this.scratch[3] + 2, (byte) 0, this.centerAnchor);
                this.scratch[3] += 10;
            }
            this.scratch[3] += drawWrappedText(this.engine.readLine("txt/equipname.txt", this.scratch[9]), this.scratch[2], this.scratch[3], textWidth, (byte) 0);
            if (this.byteIndex == 0)
            {
                this.scratch[3] += 3;

                drawTextAligned("number:" + item[1], this.scratch[2], this.scratch[3], (byte) 0, this.centerAnchor);
                this.scratch[3] += 10;
            }
        }
        else if (this.scratch[0] > 0)
        {
            int textWidth;
            if ((this.menuIndex == 110) && (this.flags[0] == 1))
            {
                setPaletteColor(3);
                if (this.smallScreen) {
                    this.scratch[3] -= 24;
                }
                fillRectClipped(this.scratch[2] - 2, this.scratch[3] + 1, this.scratch[2] + 64, this.scratch[3] + 77);
                this.scratch[2] += 32;
                this.scratch[3] += 2;
                textWidth = 64;
            }
            else
            {
                if (this.flags[0] != 0)
                {
                    this.scratch[2] += 13;
                    this.byteIndex = (this.scratch[2] + 90);
                    if (this.byteIndex > this.screenWidth)
                    {
                        this.byteIndex -= this.screenWidth;
                        this.scratch[2] -= this.byteIndex;
                    }
                }
                else
                {
                    this.scratch[2] -= 90;
                    if (this.scratch[2] < 0) {
                        this.scratch[2] = 0;
                    }
                }
                this.scratch[4] = 35;
                for (this.rowIndex = 0; this.rowIndex < 5; this.rowIndex += 1) {
                    if (item[(2 + this.rowIndex)] > 0) {
                        this.scratch[4] += 12;
                    }
                }
                if (this.menuIndex == 106) {
                    this.scratch[4] += 8;
                }
                this.scratch[3] -= this.scratch[4];
                if (this.scratch[3] < 0) {
                    this.scratch[3] = 0;
                }
                setPaletteColor(3);
                fillRectClipped(this.scratch[2], this.scratch[3], this.scratch[2] + 90,
                        this.scratch[3] + this.scratch[4]);
                this.scratch[2] += 45;
                textWidth = 90;
            }
            this.scratch[5] = 0;
            if (this.scratch[0] == 1)
            {
                if (this.scratch[9] > 5)
                {
                    this.scratch[9] -= 5;
                    this.scratch[5] = 1;
                }
                this.scratch[9] += 9;
            }
            else
            {
                if (this.scratch[9] > 2)
                {
                    this.scratch[9] -= 3;
                    this.scratch[5] = 1;
                }
                this.scratch[9] += 15;
                this.scratch[1] += 11;
            }
            this.byteIndex = 0;
            if (item[1] > 3) {
                this.byteIndex = 86;
            }
            for (this.rowIndex = 2; this.rowIndex < 7; this.rowIndex += 1) {
                if (item[this.rowIndex] > 3)
                {
                    this.byteIndex = 65;
                    break;
                }
            }
            if (item[1] > 6) {
                this.byteIndex = 125;
            }
            if (this.scratch[5] != 0) {
                this.byteIndex = 39;
            }
            this.textBuffer[0] = this.engine.readLine("txt/equipname.txt", this.scratch[9]);
            if (item[1] > 0)
            {
                this.textBuffer[1] = ("+" + item[1]);
                this.textBuffer[0] = (this.textBuffer[0] + this.textBuffer[1]);
            }
            this.scratch[3] += 4;

            if (this.menuIndex == 106)
            {
                if ((this.flags[0] == 0) && (this.scratch[6] < 3))
                {
                    drawTextAligned(this.labels[16], this.scratch[2], this.scratch[3], (byte) 0, this.centerAnchor);
                    this.scratch[3] += 7;
                }
                else
                {
                    this.drawY = this.equipStats[this.scratch[1]][0];
                    if (this.flags[0] != 0) {
                        this.drawY *= 3;
                    }
                    drawTextAligned("ZEN:" + this.drawY, this.scratch[2], this.scratch[3], (byte) 0, this.centerAnchor);
                    this.scratch[3] += 7;
                }
            }
            this.scratch[3] += drawWrappedText(this.textBuffer[0], this.scratch[2], this.scratch[3], textWidth, (byte) 0);

            this.scratch[3] += 3;
            if ((this.scratch[0] == 1) && (this.scratch[1] == 0))
            {
                for (this.rowIndex = 0; this.rowIndex < 2; this.rowIndex += 1)
                {
                    if (this.rowIndex == 0) {
                        this.textBuffer[1] = ("ATT reflect:" + this.itemTable[0][2]);
                    } else {
                        this.textBuffer[1] = ("ATT absorb:" + this.itemTable[0][2]);
                    }
                    drawTextAligned(this.textBuffer[1], this.scratch[2], this.scratch[3], (byte) 0, this.centerAnchor);
                    this.scratch[3] += 8;
                }
                this.scratch[3] += 2;
                this.rowIndex = 0;
                if (this.level < 35) {
                    this.rowIndex = 1;
                }
                drawTextAligned("LEVEL:35", this.scratch[2], this.scratch[3], (byte) this.rowIndex, this.centerAnchor);
                return;
            }
            switch (this.scratch[0])
            {
                case 1:
                    this.byteIndex = this.equipStats[this.scratch[1]][3] + item[1] * 3;
                    this.drawY = (this.equipStats[this.scratch[1]][4] + item[1] * 4);
                    drawTextAligned("ATT:" + this.byteIndex + "-" + this.drawY, this.scratch[2], this.scratch[3], (byte) 0, this.centerAnchor);

                    this.scratch[3] += 6;
                    break;
                case 2:
                    this.byteIndex = this.equipStats[this.scratch[1]][3];
                    if (this.scratch[5] != 0) {
                        this.byteIndex += item[1] * 4;
                    } else {
                        this.byteIndex += item[1] * 3;
                    }
                    drawTextAligned("DEF:" + this.byteIndex, this.scratch[2], this.scratch[3], (byte) 0, this.centerAnchor);
                    this.scratch[3] += 6;
            }
            this.byteIndex = this.equipStats[this.scratch[1]][1] + item[1] * 3;
            this.drawY = (this.equipStats[this.scratch[1]][2] + item[1] * 8);
            // highlight the requirements the player does not meet
            int requirementColor = 0;
            if (this.attributes[0] < this.byteIndex) {
                requirementColor = 1;
            } else if (this.attributes[1] < this.drawY) {
                requirementColor = 1;
            }
            drawTextAligned("STR:" + this.byteIndex, this.scratch[2], this.scratch[3], (byte) requirementColor, this.centerAnchor);
            this.scratch[3] += 6;
            drawTextAligned("DEX:" + this.drawY, this.scratch[2], this.scratch[3], (byte) requirementColor, this.centerAnchor);

            this.scratch[3] += 8;

            if (this.scratch[0] == 2)
            {
                this.byteIndex = 5;
                this.drawY = 3;
            }
            else
            {
                this.byteIndex = 0;
                this.drawY = 0;
            }

            for (this.rowIndex = 2; this.rowIndex < 7; this.rowIndex += 1) {
                if (item[this.rowIndex] > 0)
                {
                    this.textBuffer[3] = this.engine.readLine("txt/itemop.txt",
                            this.byteIndex + this.rowIndex - 2);
                    if ((this.rowIndex > 2) && (this.rowIndex < 6))
                    {
                        this.textBuffer[2] = ("+" + this.bonusTable[(this.rowIndex - 3 + this.drawY)][item[this.rowIndex]]);
                        this.textBuffer[3] = (this.textBuffer[3] + this.textBuffer[2]);
                    }
                    this.scratch[3] += drawWrappedText(this.textBuffer[3], this.scratch[2], 2 + this.scratch[3], textWidth, (byte) 0);
                }
            }
        }
    }

    // Draws text broken into lines of width / 6 characters; returns the height used.
    private int drawWrappedText(String text, int x, int y, int width, byte color)
    {
        int length = text.length();
        int charsPerLine = width / 6;
        int lineCount = length / charsPerLine;
        if (length % charsPerLine > 0) {
            lineCount++;
        }
        if (length > charsPerLine) {
            for (int line = 0; line < lineCount; line++) {
                if ((line + 1) * charsPerLine >= length) {
                    drawTextAligned(text.substring(line * charsPerLine, length), x, y + line * 7, color, this.centerAnchor);
                } else {
                    drawTextAligned(text.substring(line * charsPerLine, (line + 1) * charsPerLine), x, y + line * 7, color, this.centerAnchor);
                }
            }
        } else {
            drawTextAligned(text, x, y, color, this.centerAnchor);
        }
        return lineCount * 6;
    }
    public final void updateAndRender() {

        if (this.playerState == 2) {
            for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex += 1) {
                if (this.portals[this.rowIndex][0] > 0) {
                    // Portal coordinates are divided by 7 before comparing with playerTile. A
                    // squared distance below 4 means both offsets are within one unit.
                    this.scratch[0] = (this.playerTile[0] - this.portals[this.rowIndex][0] / 7);
                    this.scratch[1] = (this.playerTile[1] - this.portals[this.rowIndex][1] / 7);
                    this.scratch[2] = (this.scratch[0] * this.scratch[0] + this.scratch[1] * this.scratch[
                            1]);
                    if (this.scratch[2] < 4) {
                        this.scratch[3] = 1;
                        if ((this.stage == 4) && (this.questState[0] > 16)) {
                            for (this.colIndex = 4; this.colIndex < 16; this.colIndex += 1) {
                                if (this.itemTable[this.colIndex][0] == 6) {
                                    this.itemTable[this.colIndex][1] -= 1;
                                    if (this.itemTable[this.colIndex][1] == 0) {
                                        this.itemTable[this.colIndex][0] = -1;
                                    }

                                    break;
                                }
                            }
                            if (this.colIndex == 16) {
                                this.scratch[3] = 0;
                                this.warningTimer = 16;
                            }
                        }
                        if (this.scratch[3] != 0) {
                            this.abilities[0][1] = this.stage;
                            this.stage = this.portals[this.rowIndex][3];
                            resetLevel();
                            if ((this.stage == 2) && (this.questState[0] == 12)) {
                                this.questState[1] = 0;
                                this.questState[2] = 1;
                                this.abilities[0][5] = 0;
                                loadQuestRange();
                            } else if ((this.stage == 4) && (this.questState[0] == 15)) {
                                this.questState[1] = 0;
                                this.questState[2] = 3;
                                this.abilities[0][2] = 4;
                                this.abilities[0][3] = 18;
                                this.abilities[0][4] = 24;
                                this.abilities[0][5] = 0;
                                loadQuestRange();
                            }
                        }
                    }
                }
            }
        }
        updatePlayer();
        prepareFrame();
        drawTiles();
        // Range flags are refreshed before the monster and arrow updates that follow.
        checkMonsterRange();
        updateMonsters();
        drawGroundItems();
        drawQuestMark();

        drawObjects();
        updateArrows();
        updatePopups();
        if (this.abilities[7][3] > 0) {
            drawLevelUpEffect();
        }
        drawHud();
        this.textBuffer[0] = String.valueOf(this.itemTable[3][1]);
        drawText(this.screenWidth - this.textBuffer[0].length() * 6, 1, this.textBuffer[0]);

        // warningTimer counts down once per frame and draws icon 6 only on odd values, so the
        // warning blinks.
        if (this.warningTimer != 0)
        {
            if (this.warningTimer % 2 != 0)
            {
                this.engine.drawIcon(this.graphics, 6, this.screenWidth / 2, 5);
            }
            this.warningTimer -= 1;
        }
    }

    public final void checkMonsterRange()
    {
        // Only monsters with a positive state are checked. The rest keep their previous inView
        // flag.
        for (this.rowIndex = 0; this.rowIndex < this.monsterCount; this.rowIndex += 1) {
            if (this.monsterStates[this.rowIndex] > 0)
            {
                if ((this.engine.inRange(
                        this.monsterPos[this.rowIndex][0] - this.spriteSizes[this.kindSprites[this.monsterKinds[this.rowIndex]]][0],
                        this.cameraX, this.screenWidth)) &&

                        (this.engine.inRange(
                                this.monsterPos[this.rowIndex][1] - this.spriteSizes[this.kindSprites[this.monsterKinds[this.rowIndex]]][1], this.cameraY, this.screenHeight))) {
                    this.inView[this.rowIndex] = 1;
                } else {
                    this.inView[this.rowIndex] = 0;
                }
            }
        }
    }

    protected final void gainExperience(int enemy)
    {
        this.scratch[4] = (this.kindHealth[this.monsterKinds[enemy]] / 2);
        this.attackStats[0] += this.scratch[4] / 10;
        if (this.attackStats[0] >= 30000)
        {
            this.attackStats[1] += this.attackStats[0] / 30000;
            this.attackStats[0] %= 30000;
        }
        this.experience[0] += this.scratch[4];
        if (this.experience[0] >= 10000)
        {
            this.experience[1] += this.experience[0] / 10000;
            this.experience[0] %= 10000;
        }
        this.scratch[4] = 0;
        if (this.experience[1] > this.abilities[7][5]) {
            this.scratch[4] = 1;
        } else if (this.experience[1] == this.abilities[7][5]) {
            if (this.experience[0] >= this.abilities[7][4]) {
                this.scratch[4] = 1;
            }
        }
        if (this.scratch[4] != 0)
        {
            this.level += 1;
            this.attributes[2] += 5;
            this.abilities[7][3] = 7;
            this.experience[0] = 0;
            this.experience[1] = 0;
            computeExperience();
            computeStats();
            this.hpSp[1] = this.hpSp[0];
            this.hpSp[3] = this.hpSp[2];
            this.abilities[7][3] = 6;
        }
    }

    final void attackMonster(int skill, int slot)
    {
        // The popup offset starts at 15 and grows by 6 per hit, so the first popup appears 21 px
        // above the monster.
        if (this.hitOffsets[slot] == 0) {
            this.hitOffsets[slot] = 15;
        }

        this.hitOffsets[slot] += 6;

        // Popup fields: [0] x, [1] y, [2] damage, [3] set to 6, [4] critical flag. The slot is
        // popupIndex[0], which this method does not advance.
        this.popups[this.popupIndex[0]][1] = (this.monsterPos[slot][1] - this.hitOffsets[slot]);
        this.popups[this.popupIndex[0]][0] = this.monsterPos[slot][0];
        this.popups[this.popupIndex[0]][3] = 6;
        this.popups[this.popupIndex[0]][4] = 0;
        if (skill != 0) {

            this.scratch[5] = this.itemTable[0][2];

        } else {
            this.scratch[5] = (this.combatStats[0] +

                    this.engine.randomInt(this.combatStats[1] - this.combatStats[0]) -
                    this.kindDefense[this.monsterKinds[slot]]);
            // A critical hit doubles damage before the clamp below. A negative result is replaced
            // by 1 plus randomInt(2), while exactly zero is kept.
            if (this.engine.chance(this.bonusTable[2][this.itemTable[1][5]]))
            {
                this.scratch[5] *= 2;
                this.popups[this.popupIndex[0]][4] = 1;
            }
            if (this.scratch[5] < 0) {
                this.scratch[5] = (1 + this.engine.randomInt(2));

            }
        }

        this.monsterHealth[slot] -= this.scratch[5];
        this.popups[this.popupIndex[0]][2] = this.scratch[5];
        // On death, health is clamped to 0, monsterStates and monsterFrames are set to 6, and
        // actionTimers to 7. Returning here skips the hit-stagger change from state 2 to state 3.
        if (this.monsterHealth[slot] <= 0)
        {
            this.monsterStates[slot] = 6;
            this.monsterFrames[slot] = 6;

            this.monsterHealth[slot] = 0;
            this.actionTimers[slot] = (this.monsterFrames[slot] + 1);
            return;
        }
        if (this.monsterStates[slot] == 2)
        {
            this.monsterStates[slot] = 3;
            this.actionTimers[slot] = 3;
        }
    }

    public final void drawGroundItems() {
        for (this.rowIndex = 0; this.rowIndex < 4; this.rowIndex += 1) {
            if (this.groundItems[this.rowIndex][2] >= 0) {
                this.scratch[0] = this.engine.byteOf(this.groundItems[this.rowIndex][2], 1);
                this.scratch[1] = this.engine.byteOf(this.groundItems[this.rowIndex][2], 0);
                switch (this.scratch[0]) {
                    case 1:
                        if (this.scratch[1] > 5) {
                            this.scratch[1] -= 5;
                        }
                        this.scratch[1] += 11;
                        break;
                    case 2:
                        this.scratch[1] = 10;
                        break;
                    case 0:
                        if (this.scratch[1] == 100) {
                            this.scratch[1] = 17;
                        }
                }

                this.engine.drawIcon(this.graphics, this.scratch[1],
                        this.groundItems[this.rowIndex][0] - this.cameraX, this.groundItems[this.rowIndex][
                                1] - this.cameraY);
            }
        }
    }

    public final void drawQuestMark() {
        if (this.stage == 0) {
            this.scratch[1] = 0;
            // Chooses a questMarkPos row from the quest step. Some steps show the icon only once
            // questState[1] equals questState[2].
            switch (this.questState[0]) {
                case 0:
                case 6:
                    this.scratch[0] = 1;
                    this.scratch[1] = 1;
                    break;
                case 1:
                case 7:
                    if (this.questState[1] == this.questState[2]) {
                        this.scratch[0] = 1;
                        this.scratch[1] = 1;
                    }
                    break;
                case 3:
                    this.scratch[0] = 2;
                    this.scratch[1] = 1;
                    break;
                case 4:
                    if (this.questState[1] == this.questState[2]) {
                        this.scratch[0] = 2;
                        this.scratch[1] = 1;
                    }
                    break;
                case 9:
                    this.scratch[0] = 0;
                    this.scratch[1] = 1;
                    break;
                case 10:
                case 16:
                    if (this.questState[1] == this.questState[2]) {
                        this.scratch[0] = 0;
                        this.scratch[1] = 1;
                    }
                    break;
            }
            if (this.scratch[1] != 0) {
                this.engine.drawIcon(this.graphics, 18,
                        this.questMarkPos[this.scratch[0]][0] - this.cameraX, this.questMarkPos[this.scratch[0]][1] - this.cameraY);
            }
        }
    }

    /**
     * A slot is live while arrowTimers[i] > 0 and is counted down once per call. The tile position
     * (x, y, step) is in arrowTiles[i] and the pixel position is in arrowPaths[i], and the two
     * advance separately.
     */
    public final void updateArrows() {
        rowIndex = 0;
        while (rowIndex < 15) {
            if (arrowTimers[rowIndex] > 0) {
                scratch[1] = 0;
                switch (arrowDirs[rowIndex]) {
                    case 0:
                        if (arrowTiles[rowIndex][0] < 59) {
                            if (arrowTiles[rowIndex][1] > 0) {
                                arrowTiles[rowIndex][0]++;
                                if (arrowTiles[rowIndex][2] % 2 == 0) {
                                    arrowTiles[rowIndex][0]++;
                                    arrowTiles[rowIndex][1]--;
                                }
                                arrowTiles[rowIndex][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;

                    case 4:
                        if (arrowTiles[rowIndex][0] < 59) {
                            if (arrowTiles[rowIndex][1] < 59) {
                                arrowTiles[rowIndex][0]++;
                                if (arrowTiles[rowIndex][2] % 2 == 0) {
                                    arrowTiles[rowIndex][0]++;
                                    arrowTiles[rowIndex][1]++;
                                }
                                arrowTiles[rowIndex][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;

                    case 5:
                        if (arrowTiles[rowIndex][0] > 1) {
                            if (arrowTiles[rowIndex][1] < 59) {
                                arrowTiles[rowIndex][0]--;
                                if (arrowTiles[rowIndex][2] % 2 == 0) {
                                    arrowTiles[rowIndex][0]--;
                                    arrowTiles[rowIndex][1]++;
                                }
                                arrowTiles[rowIndex][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;

                    case 1:
                        if (arrowTiles[rowIndex][0] > 0) {
                            if (arrowTiles[rowIndex][1] > 0) {
                                arrowTiles[rowIndex][0]--;
                                if (arrowTiles[rowIndex][2] % 2 == 0) {
                                    arrowTiles[rowIndex][0]--;
                                    arrowTiles[rowIndex][1]--;
                                }
                                arrowTiles[rowIndex][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;
                }
                // Both outcomes end the slot in this call. The sprite is still drawn once below,
                // the pixel position does not advance, and the arrowsInFlight rule applies.
                if (scratch[1] != 0) {
                    arrowTimers[rowIndex] = 0;
                } else {
                    if (stage == 1 || stage == 6) {
                        scratch[4] = 0;
                    } else {
                        // blocked-tile bit of a 60x60 grid, 16 tiles per int
                        scratch[3] = arrowTiles[rowIndex][1] * 60 + arrowTiles[rowIndex][0];
                        scratch[4] = scratch[3] % 16;
                        if (scratch[4] != 0) {
                            scratch[4] = monsterWalls[scratch[3] / 16] >> scratch[4] & 1;
                        } else {
                            scratch[4] = monsterWalls[scratch[3] / 16] & 1;
                        }
                    }
                    if (scratch[4] != 0) {
                        arrowTimers[rowIndex] = 1;
                    } else {
                        colIndex = 0;
                        while (colIndex < monsterCount) {
                            if (inView[colIndex] != 0 && monsterHealth[colIndex] > 0) {
                                scratch[0] = spriteSizes[kindSprites[monsterKinds[colIndex]]][1] / 2;
                                if (engine.inRange(monsterPos[colIndex][0] - spriteSizes[kindSprites[monsterKinds[colIndex]]][0] / 2, arrowPaths[rowIndex][0] - 5, spriteSizes[kindSprites[monsterKinds[colIndex]]][0])
                                        && engine.inRange(monsterPos[colIndex][1] - scratch[0], arrowPaths[rowIndex][1] - 5, scratch[0])) {
                                    // On a hit the count is set to 1, so the slot is gone after
                                    // this call. The monster is knocked back 3 per axis in the
                                    // arrow's own travel direction.
                                    recentHitTimer = 4;
                                    arrowTimers[rowIndex] = 1;
                                    attackMonster(0, colIndex);
                                    switch (arrowDirs[rowIndex]) {
                                        case 0:
                                            knockback[colIndex][0] = 3;
                                            knockback[colIndex][1] = -3;
                                            break;

                                        case 4:
                                            knockback[colIndex][0] = 3;
                                            knockback[colIndex][1] = 3;
                                            break;

                                        case 5:
                                            knockback[colIndex][0] = -3;
                                            knockback[colIndex][1] = 3;
                                            break;

                                        case 1:
                                            knockback[colIndex][0] = -3;
                                            knockback[colIndex][1] = -3;
                                            break;
                                    }
                                    popupIndex[0]++;
                                    if (popupIndex[0] > 5) {
                                        popupIndex[0] = 0;
                                    }
                                }
                            }
                            colIndex++;
                        }
                    }
                }
                // Types 0 and 1 use sprite weaponFrame and types 4 and 5 use the next one. type
                // % 4 (0 or 1) is passed as the last argument.
                scratch[0] = arrowDirs[rowIndex] / 4 + weaponFrame;
                engine.drawArrowSprite(graphics, directGraphics, scratch[0], arrowPaths[rowIndex][0] - cameraX, arrowPaths[rowIndex][1] - cameraY, arrowDirs[rowIndex] % 4);
                if (weaponFrame > 4) {
                    engine.drawArrowSprite(graphics, directGraphics, scratch[0] + 4, arrowPaths[rowIndex][0] - cameraX, arrowPaths[rowIndex][1] - cameraY, arrowDirs[rowIndex] % 4);
                }
                arrowTimers[rowIndex]--;
                if (arrowTimers[rowIndex] > 0) {
                    if (arrowDirs[rowIndex] % 4 != 0) {
                        arrowPaths[rowIndex][0] -= 15;
                    } else {
                        arrowPaths[rowIndex][0] += 15;
                    }
                    arrowPaths[rowIndex][1] = arrowPaths[rowIndex][0] * arrowPaths[rowIndex][3] / 3 + arrowPaths[rowIndex][2];
                } else {
                    // Only slots 1, 4, 7, 10 and 13 lower arrowsInFlight when they end.
                    scratch[3] = rowIndex % 3;
                    if (scratch[3] == 1) {
                        arrowsInFlight--;
                    }
                }
            }
            rowIndex++;
        }
        if (fireDelay[1] < 100) {
            fireDelay[1]++;
        }
        if (recentHitTimer > 0) {
            recentHitTimer--;
        }
    }

    private void updatePopups() {
        rowIndex = 0;
        while (rowIndex < 6) {
            if (popups[rowIndex][3] > 0) {
                popups[rowIndex][1] -= 3;
                popups[rowIndex][3]--;
                textBuffer[0] = String.valueOf(popups[rowIndex][2]);
                if (popups[rowIndex][4] != 0) {
                    drawTextStyled(popups[rowIndex][0] - cameraX, popups[rowIndex][1] - cameraY, textBuffer[0], 1, (byte)0);
                } else {
                    drawTextStyled(popups[rowIndex][0] - cameraX, popups[rowIndex][1] - cameraY, textBuffer[0], 1, (byte)1);
                }
            }
            rowIndex++;
        }
        rowIndex = 6;
        while (rowIndex < 10) {
            if (popups[rowIndex][3] > 0) {
                popups[rowIndex][1] -= 3;
                popups[rowIndex][3]--;
                textBuffer[0] = String.valueOf(popups[rowIndex][2]);
                drawTextStyled(popups[rowIndex][0] - cameraX, popups[rowIndex][1] - cameraY, textBuffer[0], 1, (byte)0);
            }
            rowIndex++;
        }
    }

    final void drawLevelUpEffect() {
        scratch[1] = 0;
        // The lift above the player by abilities[7][3] is 4 → 6, 3 → 22, 2 → 29 and 1 → 33 pixels.
        // Other values draw with no lift.
        switch (abilities[7][3]) {
            case 4:
                scratch[1] = 6;
                break;

            case 3:
                scratch[1] = 22;
                break;

            case 2:
                scratch[1] = 29;
                break;

            case 1:
                scratch[1] = 33;
                break;
        }
        rowIndex = 0;
        while (rowIndex < 2) {
            engine.drawImageMirrored(graphics, directGraphics, playerPos[0] - cameraX, playerPos[1] - scratch[1] - cameraY, levelUpImage, 9, 18, 9, 17, rowIndex);
            rowIndex++;
        }

        abilities[7][3]--;
    }

    public final void drawFrame() {
        scratch[1] = scratch[0] + 114;
        scratch[4] = scratch[2] + scratch[3];
        setPaletteColor(3);
        fillRectClipped(scratch[0] + 5, scratch[2] + 2, scratch[0] + 109, scratch[2] + 28);
        setPaletteColor(2);
        drawLineClipped(scratch[0] + 16, scratch[2] + 1, scratch[0] + 98, scratch[2] + 1);
        scratch[3] = scratch[0] + 103;
        setPaletteColor(3);
        fillRectClipped(scratch[0] - 1, scratch[2], scratch[1], scratch[4] - 1);
        drawLineClipped(scratch[0] - 1, scratch[4], scratch[1], scratch[4]);
    }

    public final void drawText(int x, int y, String text) {
        drawText(text, x, y, (byte)0);
    }

    public final void drawTextStyled(int x, int y, String text, int unused, byte color) {
        drawText(text, x, y, color);
    }

    public final void drawLineClipped(int x1, int y1, int x2, int y2) {
        // The clip is 2 larger so both end pixels fall inside, and it assumes x2 >= x1 and
        // y2 >= y1. The clip stays set after return.
        graphics.setClip(x1, y1, x2 - x1 + 2, y2 - y1 + 2);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRectClipped(int x1, int y1, int x2, int y2) {
        // The clip equals the rect, so x2 <= x1 or y2 <= y1 draws nothing.
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public final void drawRectClipped(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1 + 2, y2 - y1 + 2);
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    public final void setPaletteColor(int index) {
        switch (index) {
            case 0:
                graphics.setColor(0xffffff);
                break;

            case 1:
                graphics.setColor(0xcccccc);
                break;

            case 2:
                graphics.setColor(0x999999);
                break;

            case 3:
                graphics.setColor(0);
                break;

            case 4:
                graphics.setColor(0xffffff);
                break;

            case 5:
                graphics.setColor(0xffffff);
                break;

            case 6:
                graphics.setColor(0xcccccc);
                break;

            case 7:
                graphics.setColor(0x999999);
                break;

            case 18:
                graphics.setColor(204);
                break;

            case 16:
                graphics.setColor(153);
                break;

            case 30:
                graphics.setColor(0x99ff);
                break;

            case 49:
                graphics.setColor(0x9900cc);
                break;

            case 51:
                graphics.setColor(0x993300);
                break;

            case 83:
                graphics.setColor(0xcc3399);
                break;

            case 94:
                graphics.setColor(0xcccc00);
                break;

            case 160:
                graphics.setColor(0xfd0000);
                break;

            case 161:
                graphics.setColor(0xffcc00);
                break;

            case 19:
                graphics.setColor(0x3300);
                break;
        }
    }

    public final void loadWallMask() {
        switch (stage) {
            case 0:
                monsterWalls = engine.loadIntTable("G_N3Move");
                break;

            case 3:
                monsterWalls = engine.loadIntTable("G_D2Move");
                break;

            case 4:
                monsterWalls = engine.loadIntTable("G_D3Move");
                break;

            case 5:
                monsterWalls = engine.loadIntTable("G_D4Move");
                break;

            case 1:
            case 2:
            case 6:
                monsterWalls = engine.loadIntTable("G_DMove");
                break;
        }
    }

    final void resetLevel() {
        rowIndex = 0;
        while (rowIndex < 3) {
            colIndex = 0;
            while (colIndex < 4) {
                // -1 marks an unset row. Each stage fills only rows 0 and 1, some of them only
                // past a questState[0] threshold.
                portals[rowIndex][colIndex] = -1;
                colIndex++;
            }
            rowIndex++;
        }
        monsterCount = 15;
        loadWallMask();
        switch (stage) {
            case 0:
                walls = engine.loadIntTable("G_NMove");
                if (questState[0] > 7) {
                    portals[0][0] = 408;
                    portals[0][1] = 151;
                    portals[0][2] = 0;
                    portals[0][3] = 1;
                }
                if (questState[0] > 10) {
                    portals[1][0] = 17;
                    portals[1][1] = 180;
                    portals[1][2] = 0;
                    portals[1][3] = 6;
                }
                // The entry tile is chosen by abilities[0][1]. Any unlisted value keeps the playerTile
                // already set.
                switch (abilities[0][1]) {
                    default:
                        break;

                    case 1:
                        playerTile[0] = 54;
                        playerTile[1] = 21;
                        break;

                    case 6:
                        playerTile[0] = 4;
                        playerTile[1] = 23;
                        break;

                    case 3:
                    case 20:
                        playerTile[0] = 21;
                        playerTile[1] = 17;
                        break;
                }
                break;

            case 2:
                walls = engine.loadIntTable("G_DMove");
                portals[0][0] = 214;
                portals[0][1] = 16;
                portals[0][2] = 1;
                portals[0][3] = 1;
                portals[1][0] = 395;
                portals[1][1] = 400;
                portals[1][2] = 1;
                portals[1][3] = 3;
                switch (abilities[0][1]) {
                    default:
                        break;

                    case 1:
                        playerTile[0] = 32;
                        playerTile[1] = 4;
                        break;

                    case 3:
                        playerTile[0] = 52;
                        playerTile[1] = 54;
                        break;
                }
                break;

            case 3:
                walls = engine.loadIntTable("G_D2Move");
                portals[0][0] = 400;
                portals[0][1] = 400;
                portals[0][2] = 1;
                portals[0][3] = 2;
                if (questState[0] > 13) {
                    portals[1][0] = 25;
                    portals[1][1] = 14;
                    portals[1][2] = 1;
                    portals[1][3] = 0;
                }
                switch (abilities[0][1]) {
                    default:
                        break;

                    case 2:
                        playerTile[0] = 55;
                        playerTile[1] = 53;
                        break;

                    case 4:
                        playerTile[0] = 5;
                        playerTile[1] = 4;
                        break;
                }
                break;

            case 1:
                portals[0][0] = 14;
                portals[0][1] = 220;
                portals[0][2] = 0;
                portals[0][3] = 0;
                if (questState[0] > 10) {
                    portals[1][0] = 385;
                    portals[1][1] = 21;
                    portals[1][2] = 1;
                    portals[1][3] = 2;
                }
                switch (abilities[0][1]) {
                    default:
                        break;

                    case 0:
                        playerTile[0] = 4;
                        playerTile[1] = 31;
                        break;

                    case 2:
                        playerTile[0] = 51;
                        playerTile[1] = 3;
                        break;
                }
                break;

            case 6:
                stage = 6;
                portals[0][0] = 407;
                portals[0][1] = 157;
                portals[0][2] = 0;
                portals[0][3] = 0;
                playerTile[0] = 54;
                playerTile[1] = 22;
                monsterCount = 15;
                break;
        }
        scratch[3] = -1;
        rowIndex = 0;
        while (rowIndex < monsterCount) {
            monsterKinds[rowIndex] = spawnTypes[stage][rowIndex];
            monsterTiles[rowIndex][0] = engine.byteOf(spawnTiles[stage][rowIndex], 0);
            monsterTiles[rowIndex][1] = engine.byteOf(spawnTiles[stage][rowIndex], 1);
            monsterPos[rowIndex][0] = monsterTiles[rowIndex][0] * 7;
            monsterPos[rowIndex][1] = monsterTiles[rowIndex][1] * 7;
            monsterSteps[rowIndex] = 0;
            monsterHalfSteps[rowIndex] = 0;
            monsterStates[rowIndex] = 1;
            respawnTimers[rowIndex] = 0;
            actionTimers[rowIndex] = 0;
            knockback[rowIndex][0] = 0;
            knockback[rowIndex][1] = 0;
            monsterHealth[rowIndex] = kindHealth[monsterKinds[rowIndex]];
            // Monsters start out of view, so the arrow hit test skips them until inView is set.
            inView[rowIndex] = 0;
            rowIndex++;
        }

        rowIndex = 0;
        while (rowIndex < 15) {
            arrowTimers[rowIndex] = -4;
            rowIndex++;
        }

        nextArrow = 1;
        arrowsInFlight = 0;
        recentHitTimer = 0;
        rowIndex = 0;
        while (rowIndex < 10) {
            popups[rowIndex][3] = 0;
            rowIndex++;
        }

        popupIndex[0] = 0;
        popupIndex[1] = 6;
        rowIndex = 0;
        while (rowIndex < 4) {
            colIndex = 0;
            while (colIndex < 9) {
                if (colIndex == 2) {
                    groundItems[rowIndex][colIndex] = -1;
                } else {
                    groundItems[rowIndex][colIndex] = 0;
                }
                colIndex++;
            }
            rowIndex++;
        }

        nextGroundItem = 0;
        warningTimer = 0;
        playerPos[0] = playerTile[0] * 7 + 5;
        playerPos[1] = playerTile[1] * 7 + 5;
        playerStep = 0;
        playerDir = 4;
        actionCount = 0;
        actionCount = 1;
        playerState = 2;
        hiddenCount = 1;
        updatePlayer();
        loadStageImages();
        engine.loadMap(stage);
    }

    public final void updatePlayer() {
        switch (playerState) {
            case 1:
                // This is an idle cycle of 11 calls. actionCount runs 0, -2, -4, -2, 0 over animFrames[0]
                // 6 to 9 and is reset at 10.
                if (animFrames[0] > 9) {
                    animFrames[0] = 0;
                    actionCount = 0;
                } else if (animFrames[0] > 7) {
                    actionCount += 2;
                } else if (animFrames[0] > 5) {
                    actionCount -= 2;
                }
                animFrames[0]++;
                return;

            case 2:
                movePlayer();
                // animFrames[1] runs -2, -4, -2, 0 over animFrames[0] 0 to 3 and is reset at 4.
                if (animFrames[0] > 3) {
                    animFrames[0] = 0;
                    animFrames[1] = 0;
                } else if (animFrames[0] > 1) {
                    animFrames[1] += 2;
                } else if (animFrames[0] >= 0) {
                    animFrames[1] -= 2;
                }
                animFrames[0]++;
                // The camera tile is the player tile minus viewCenter, clamped to 0..scrollMax.
                // Example: player (30, 20) and viewCenter (8, 10), within scrollMax, give camera (22,
                // 10), so cameraX is 154 and cameraY is 70 plus scrollOffset.
                scrollTile[0] = playerTile[0] - viewCenter[0];
                scrollTile[1] = playerTile[1] - viewCenter[1];
                if (scrollTile[0] < 0) {
                    scrollTile[0] = 0;
                } else if (scrollTile[0] > scrollMax[0]) {
                    scrollTile[0] = scrollMax[0];
                }
                if (scrollTile[1] < 0) {
                    scrollTile[1] = 0;
                    scrollOffset = 0;
                } else if (scrollTile[1] > scrollMax[1]) {
                    scrollTile[1] = scrollMax[1];
                    scrollOffset = 0;
                }
                cameraX = scrollTile[0] * 7;
                cameraY = scrollTile[1] * 7 + scrollOffset;
                actionCount--;
                if (actionCount < 0) {
                    hiddenCount = 0;
                    playerState = 1;
                    animFrames[0] = 0;
                    animFrames[1] = 0;
                    actionCount = 0;
                    return;
                }
                break;

            case 6:
                animFrames[2]--;
                // This restarts at stage 0 with entry 20, which is tile (21, 17). resetLevel sets
                // playerState to 2, so this branch does not repeat. The hpSp copies are taken
                // after computeStats and computeExperience run.
                if (animFrames[2] < 0) {
                    stage = 0;
                    abilities[0][1] = 20;
                    resetLevel();
                    computeStats();
                    computeExperience();
                    hpSp[1] = hpSp[0];
                    hpSp[3] = hpSp[2];
                    menuIndex = 100;
                }
                break;
        }
    }

    public final void movePlayer() {
        scratch[0] = playerTile[0];
        scratch[1] = playerTile[1];
        scratch[2] = playerStep;
        scratch[5] = playerPos[0];
        scratch[6] = playerPos[1];
        scrollOffset = 0;
        switch (playerDir) {
            case 0:
                if (playerTile[0] < 59 && playerTile[1] > 2) {
                    playerTile[0]++;
                    playerPos[0] += 7;
                    if (playerStep % 2 != 0) {
                        playerTile[1]--;
                        scrollOffset = 3;
                    }
                    playerStep++;
                }
                break;

            case 4:
                if (playerTile[0] < 59 && playerTile[1] < 59) {
                    playerTile[0]++;
                    playerPos[0] += 7;
                    if (playerStep % 2 != 0) {
                        playerTile[1]++;
                    } else {
                        scrollOffset = 4;
                    }
                    playerStep++;
                }
                break;

            case 5:
                if (playerTile[0] > 1 && playerTile[1] < 59) {
                    playerTile[0]--;
                    playerPos[0] -= 7;
                    if (playerStep % 2 == 0) {
                        playerTile[1]++;
                    } else {
                        scrollOffset = 4;
                    }
                    playerStep--;
                }
                break;

            case 1:
                if (playerTile[0] > 0 && playerTile[1] > 2) {
                    playerTile[0]--;
                    playerPos[0] -= 7;
                    if (playerStep % 2 == 0) {
                        playerTile[1]--;
                        scrollOffset = 3;
                    }
                    playerStep--;
                }
                break;
        }
        if (stage == 1 || stage == 6) {
            scratch[4] = 0;
        } else {
            // This is the same packed lookup as for monsters and arrows, but it reads walls
            // rather than monsterWalls, so the player and the others are tested against different
            // masks.
            scratch[3] = playerTile[1] * 60 + playerTile[0];
            scratch[4] = scratch[3] % 16;
            if (scratch[4] != 0) {
                scratch[4] = walls[scratch[3] / 16] >> scratch[4] & 1;
            } else {
                scratch[4] = walls[scratch[3] / 16] & 1;
            }
        }
        if (scratch[4] != 0) {
            // blocked: undo the step
            playerTile[0] = scratch[0];
            playerTile[1] = scratch[1];
            playerStep = scratch[2];
            playerPos[0] = scratch[5];
            playerPos[1] = scratch[6];
            scrollOffset = 0;
            return;
        }
        playerPos[0] = playerTile[0] * 7;
        playerPos[1] = playerTile[1] * 7 + scrollOffset;
    }

    protected final int moveMonster(int slot) {
        if (monsterHalfSteps[slot] != 0) {
            switch (monsterDirs[slot]) {
                case 0:
                    monsterPos[slot][0] += 5;
                    monsterPos[slot][1] -= 2;
                    break;

                case 4:
                    monsterPos[slot][0] += 5;
                    monsterPos[slot][1] += 2;
                    break;

                case 5:
                    monsterPos[slot][0] -= 5;
                    monsterPos[slot][1] += 2;
                    break;

                case 1:
                    monsterPos[slot][0] -= 5;
                    monsterPos[slot][1] -= 2;
                    break;
            }
            monsterHalfSteps[slot] = 0;
        } else {
            scratch[0] = monsterTiles[slot][0];
            scratch[1] = monsterTiles[slot][1];
            scratch[2] = monsterSteps[slot];
            scratch[5] = monsterPos[slot][0];
            scratch[6] = monsterPos[slot][1];
            switch (monsterDirs[slot]) {
                case 0:
                    if (monsterTiles[slot][0] < 57 && monsterTiles[slot][1] > 2) {
                        monsterTiles[slot][0]++;
                        if (kindSpeeds[monsterKinds[slot]] == 3) {
                            monsterPos[slot][0] += 4;
                        } else {
                            monsterPos[slot][0] += 7;
                        }
                        if (monsterSteps[slot] % 2 != 0) {
                            monsterTiles[slot][1]--;
                        }
                        monsterPos[slot][1] -= kindSpeeds[monsterKinds[slot]];
                        monsterSteps[slot]++;
                    } else {
                        return 0;
                    }
                    break;

                case 4:
                    if (monsterTiles[slot][0] < 57 && monsterTiles[slot][1] < 57) {
                        monsterTiles[slot][0]++;
                        if (kindSpeeds[monsterKinds[slot]] == 3) {
                            monsterPos[slot][0] += 4;
                        } else {
                            monsterPos[slot][0] += 7;
                        }
                        if (monsterSteps[slot] % 2 != 0) {
                            monsterTiles[slot][1]++;
                        }
                        monsterPos[slot][1] += kindSpeeds[monsterKinds[slot]];
                        monsterSteps[slot]++;
                    } else {
                        return 0;
                    }
                    break;

                case 5:
                    if (monsterTiles[slot][0] > 2 && monsterTiles[slot][1] < 57) {
                        monsterTiles[slot][0]--;
                        if (kindSpeeds[monsterKinds[slot]] == 3) {
                            monsterPos[slot][0] -= 3;
                        } else {
                            monsterPos[slot][0] -= 7;
                        }
                        if (monsterSteps[slot] % 2 == 0) {
                            monsterTiles[slot][1]++;
                        }
                        monsterPos[slot][1] += kindSpeeds[monsterKinds[slot]];
                        monsterSteps[slot]--;
                    } else {
                        return 0;
                    }
                    break;

                case 1:
                    if (monsterTiles[slot][0] > 2 && monsterTiles[slot][1] > 2) {
                        monsterTiles[slot][0]--;
                        if (kindSpeeds[monsterKinds[slot]] == 3) {
                            monsterPos[slot][0] -= 3;
                        } else {
                            monsterPos[slot][0] -= 7;
                        }
                        if (monsterSteps[slot] % 2 == 0) {
                            monsterTiles[slot][1]--;
                        }
                        monsterPos[slot][1] -= kindSpeeds[monsterKinds[slot]];
                        monsterSteps[slot]--;
                    } else {
                        return 0;
                    }
                    break;
            }
            if (stage == 1 || stage == 6) {
                scratch[4] = 0;
            } else {
                scratch[3] = monsterTiles[slot][1] * 60 + monsterTiles[slot][0];
                scratch[4] = scratch[3] % 16;
                if (scratch[4] != 0) {
                    scratch[4] = monsterWalls[scratch[3] / 16] >> scratch[4] & 1;
                } else {
                    scratch[4] = monsterWalls[scratch[3] / 16] & 1;
                }
            }
            if (scratch[4] != 0) {
                // blocked: undo the step and report the collision
                monsterTiles[slot][0] = scratch[0];
                monsterTiles[slot][1] = scratch[1];
                monsterSteps[slot] = scratch[2];
                monsterPos[slot][0] = scratch[5];
                monsterPos[slot][1] = scratch[6];
                monsterHalfSteps[slot] = 0;
                return 1;
            }
            if (kindSpeeds[monsterKinds[slot]] == 3) {
                monsterHalfSteps[slot] = 1;
            }
            // This counts completed tile steps only. A monsterDirs value outside 0, 1, 4 and 5
            // still counts here when its current tile is free.
            actionTimers[slot]++;
        }
        return 0;
    }

    //--------------------------------------------------------------------------- Tile Map Rendering ---------------------------------------------------------------------------

	// Draws the tile grid for the current level, plus unit sprites
	protected final void drawTiles()
	{
		int tileCol = 0;
		int tileRow = 0;
		int offsetY = 0;
		// tileX holds the x pixel of the current cell. Each row starts at 5 and steps 7 per
		// cell.
		tileX = 5;
		scratch[3] = viewRows;
		// Rows start scrollOffset pixels above the top, so the whole grid shifts up by scrollOffset.
		tileY = -scrollOffset;

		for (rowIndex = 0; rowIndex < scratch[3]; ++rowIndex)
		{
			// The map is stored row-major with 60 cells per row. With scrollTile {3, 2}, screen row 1
			// starts at index (2 + 1) * 60 + 3 = 183. scrollTile[0] + viewCols must stay within 60, or a
			// row runs into the next map row.
			scratch[0] = (scrollTile[1] + rowIndex) * 60 + scrollTile[0]; // level width constant
			for (colIndex = 0; colIndex < viewCols; ++colIndex)
			{
				scratch[1] = MuElf.mapData[scratch[0] + colIndex];
				if (scratch[1] < 0) scratch[1] += 256;

				if (scratch[1] != 255)
				{
					// Values from 120 up use the same bands as values below 120, shifted by 120,
					// and are drawn through drawImageRegionMirrored. Values 108..119 and 228..254
					// fall in no band and draw nothing.
					if (scratch[1] >= 120)
					{
						if (scratch[1] - 120 < 25)
						{
							tileCol = (scratch[1] - 120) % 7;
							tileRow = (scratch[1] - 120) / 7;
							engine.drawImageRegionMirrored(graphics, directGraphics, tileX, tileY, tileImage0, 7, 7,
								MuElf.SIZE_TABLE[scratch[1] - 120], MuElf.OFFSET_TABLE[scratch[1] - 120], tileCol * 7, tileRow * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 25 && scratch[1] - 120 < 63)
						{
							tileCol = (scratch[1] - 120 - 25) % 7;
							tileRow = (scratch[1] - 120 - 25) / 7;
							offsetY = 0;
							if (scratch[1] - 120 == 25)
							{
								offsetY = -5;
							}
							engine.drawImageRegionMirrored(graphics, directGraphics, tileX, tileY, tileImage0, 7, 7, 5, offsetY, tileCol * 7, tileRow * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 63 && scratch[1] - 120 < 81)
						{
							tileCol = (scratch[1] - 120 - 63) % 7;
							tileRow = (scratch[1] - 120 - 63) / 7;
							engine.drawImageRegionMirrored(graphics, directGraphics, tileX, tileY, tileImage63, 7, 7, 5, 0, tileCol * 7, tileRow * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 81 && scratch[1] - 120 < 95)
						{
							tileCol = (scratch[1] - 120 - 81) % 7;
							tileRow = (scratch[1] - 120 - 81) / 7;
							engine.drawImageRegionMirrored(graphics, directGraphics, tileX, tileY, tileImage81, 7, 7, 5, 0, tileCol * 7, tileRow * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 95 && scratch[1] - 120 < 108)
						{
							tileCol = (scratch[1] - 120 - 95) % 7;
							tileRow = (scratch[1] - 120 - 95) / 7;
							engine.drawImageRegionMirrored(graphics, directGraphics, tileX, tileY, tileImage95, 7, 7, 5, 0, tileCol * 7, tileRow * 7, 49, 1);
						}
					}
					else
					{
						// Bands: 0..24 tileImage0 with per-tile size and offset from the tables,
						// 25..62 tileImage0, 63..80 tileImage63, 81..94 tileImage81, 95..107
						// tileImage95. Each band is a sheet of 7-pixel cells, 7 per row. For
						// value 40: 40 - 25 = 15, giving column 1 and row 2, so the source is at x
						// 7, y 14.
						if (scratch[1] < 25)
						{
							tileCol = scratch[1] % 7;
							tileRow = scratch[1] / 7;
							engine.drawImageRegion(graphics, tileX, tileY, tileImage0, 7, 7,
								MuElf.SIZE_TABLE[scratch[1]], MuElf.OFFSET_TABLE[scratch[1]], tileCol * 7, tileRow * 7);
						}
						else if (scratch[1] >= 25 && scratch[1] < 63)
						{
							tileCol = (scratch[1] - 25) % 7;
							tileRow = (scratch[1] - 25) / 7;
							offsetY = 0;
							if (scratch[1] == 25)
							{
								offsetY = -5;
							}
							engine.drawImageRegion(graphics, tileX, tileY, tileImage0, 7, 7, 5, offsetY, tileCol * 7, tileRow * 7);
						}
						else if (scratch[1] >= 63 && scratch[1] < 81)
						{
							tileCol = (scratch[1] - 63) % 7;
							tileRow = (scratch[1] - 63) / 7;
							engine.drawImageRegion(graphics, tileX, tileY, tileImage63, 7, 7, 5, 0, tileCol * 7, tileRow * 7);
						}
						else if (scratch[1] >= 81 && scratch[1] < 95)
						{
							tileCol = (scratch[1] - 81) % 7;
							tileRow = (scratch[1] - 81) / 7;
							engine.drawImageRegion(graphics, tileX, tileY, tileImage81, 7, 7, 5, 0, tileCol * 7, tileRow * 7);
						}
						else if (scratch[1] >= 95 && scratch[1] < 108)
						{
							tileCol = (scratch[1] - 95) % 7;
							tileRow = (scratch[1] - 95) / 7;
							engine.drawImageRegion(graphics, tileX, tileY, tileImage95, 7, 7, 5, 0, tileCol * 7, tileRow * 7);
						}
					}
				}
				tileX += 7;
			}
			tileX = 5;
			tileY += 7;
		}

		// Draw the active entries of the three-slot sprite list
		for (rowIndex = 0; rowIndex < 3; ++rowIndex)
		{
			if (portals[rowIndex][0] > 0)
			{
				engine.drawPortalSprite(graphics, directGraphics, portals[rowIndex][2], portals[rowIndex][0] - cameraX, portals[rowIndex][1] - cameraY, 0);

				if (portals[rowIndex][2] > 0)
				{
					engine.drawPortalSprite(graphics, directGraphics, 2, portals[rowIndex][0] - cameraX - 15, portals[rowIndex][1] - cameraY, 0);
					engine.drawPortalSprite(graphics, directGraphics, 2, portals[rowIndex][0] - cameraX + 9, portals[rowIndex][1] - cameraY + 8, 0);
				}
			}
		}

		// On stage 0, while abilities[1][5] is unset, draw two extra units
		if (stage == 0 && abilities[1][5] == 0)
		{
			scratch[3] = 6;
			engine.drawActorSprite(graphics, directGraphics, scratch[3], 0, 239 - cameraX, 181 - cameraY, 1);
			engine.drawActorSprite(graphics, directGraphics, scratch[3], 0, 257 - cameraX, 182 - cameraY, 0);
		}
	}

	/**
	 * Needs questState (3 entries), itemSlots (6), itemTable (16 by 7), gold, attributes (3) and
	 * experience (2) already allocated.
	 */
	public final void resetGame()
	{
		stage = 0;
		level = 1;

		for(rowIndex = 0; rowIndex < 3; ++rowIndex)
		{
			questState[rowIndex] = 0;
		}

		// ...clear the first five slots
		for(rowIndex = 0; rowIndex < 5; ++rowIndex)
			itemSlots[rowIndex] = -1;

		itemSlots[5] = 3;
		
		// ...reset the item table: column 0 = -1, the rest = 0
		for(rowIndex = 0; rowIndex < 16; ++rowIndex)
		{		
		for(colIndex = 0; colIndex < 7; ++colIndex)
		{			
			if(colIndex > 0)
				itemTable[rowIndex][colIndex] = 0;
			else
				itemTable[rowIndex][colIndex] = -1;
		}
		}		
		// init item catalog
		itemTable[0][0] = engine.packBytes(0, 1);
		itemTable[1][0] = engine.packBytes(1, 1);
		itemTable[2][0] = engine.packBytes(0, 2);
		itemTable[3][0] = engine.packBytes(8, 0);
		itemTable[3][1] = 500;		
		// initial gold
		gold[0] = 450;		
		itemTable[4][0] = 0;
		itemTable[4][1] = 2;
		itemSlots[0] = 4;
		itemTable[5][0] = 2;
		itemTable[5][1] = 1;		
		itemSlots[2] = 5;
					
		// starting attributes
		attributes[0] = 22;
		attributes[1] = 25;
		attributes[2] = 0;
		experience[0] = 0;
		experience[1] = 0;
	}

	public final void drawOptions()
	{
		clearScreen();

		scratch[0] = screenWidth / 2 - 43;
		scratch[1] = screenHeight / 2 - 45;
		scratch[2] = 8;
		scratch[3] = 8;
		drawPanel();
		drawTextAligned("OPTIONS", screenWidth / 2, scratch[1] + 15, (byte)0, centerAnchor);

		drawY = 20;
		byteIndex = 0;
		setPaletteColor(51);

		if (scratch[7] == 0)
			fillRectClipped(scratch[0] + 5, scratch[1] + 33, scratch[0] + 80, scratch[1] + 43);
		else if (scratch[7] == 1)
			fillRectClipped(scratch[0] + 5, scratch[1] + 48, scratch[0] + 80, scratch[1] + 58);
		else
			fillRectClipped(scratch[0] + 5, scratch[1] + 63, scratch[0] + 80, scratch[1] + 73);

		drawText("SOUND", scratch[0] + 10, scratch[1] + 35, (byte)0);
		if (settings[0] != 0)
			drawText("ON", scratch[0] + 65, scratch[1] + 35, (byte)0);
		else
			drawText("OFF", scratch[0] + 63, scratch[1] + 35, (byte)0);

		drawText("KEYTYPE", scratch[0] + 10, scratch[1] + 50, (byte)0);
		if (settings[1] != 0)
			drawText("A", scratch[0] + 67, scratch[1] + 50, (byte)0);
		else
			drawText("B", scratch[0] + 67, scratch[1] + 50, (byte)0);

		drawText("SPEED", scratch[0] + 10, scratch[1] + 65, (byte)0);
		drawText(new StringBuffer().append(4 - settings[3] / 5).append("x").toString(), scratch[0] + 65, scratch[1] + 65, (byte)0);

		if (scratch[7] == 1)
		{
			if (settings[1] != 0)
				drawTextAligned("MOVE A: 1 3 7 9", scratch[0] + 36, scratch[1] + 90, (byte)1, centerAnchor);
			else
				drawTextAligned("MOVE B: 2 4 6 8", scratch[0] + 36, scratch[1] + 90, (byte)1, centerAnchor);
		}

		drawTextAligned("EXIT : 5 Key", screenWidth / 2 - 3, screenHeight - 10, (byte)0, centerAnchor);
	}

	// Bottom HUD strip: item slots at the top, H.P bar on the left and S.P bar on the right

	public final void drawHud()
	{
		drawQuickSlots();  // draws left/right item button boxes

		setPaletteColor(3);
		fillRectClipped(0, screenHeight - 13, 35, screenHeight - 8);
		fillRectClipped(screenWidth - 35, screenHeight - 13, screenWidth, screenHeight - 8);
		fillRectClipped(0, screenHeight - 7, screenWidth, screenHeight);
		drawText("H.P", 2, screenHeight - 13, (byte)0);
		drawText("S.P", screenWidth - 33, screenHeight - 13, (byte)0);

		// HP bar
		if (hpSp[0] > 0)
		{
			scratch[0] = hpSp[1] * 100 / hpSp[0];
			scratch[1] = screenWidth / 2 - 3;
			scratch[2] = scratch[1] * scratch[0] / 100;

			if (hpSp[1] > 0)
			{
				setPaletteColor(160);
				fillRectClipped(1, screenHeight - 5, scratch[2], screenHeight - 3);
			}
		}

		textBuffer[0] = String.valueOf(hpSp[1]);
		drawText(textBuffer[0], 20, screenHeight - 13, (byte)0);

		// SP bar
		if (hpSp[2] > 0)
		{
			scratch[0] = hpSp[3] * 100 / hpSp[2];
			scratch[2] = scratch[1] * scratch[0] / 100;

			if (hpSp[3] > 0)
			{
				setPaletteColor(0x12);
				fillRectClipped(screenWidth - 2 - scratch[2], screenHeight - 5, screenWidth - 2, screenHeight - 3);
			}
		}

		textBuffer[0] = String.valueOf(hpSp[3]);
		drawText(textBuffer[0], screenWidth - 16, screenHeight - 13, (byte)0);
	}

	// Draw the left and right item slot buttons with their count badges.
	// abilities[3][0] = slot index for left item, abilities[3][1] = slot index for right item.
	// The badge shows itemTable[itemSlots[idx]][1].

	public final void drawQuickSlots()
	{
		// left item icon + count
		if(abilities[3][0] >= 0)
		{
			engine.drawIcon(graphics, abilities[3][0], 3, 5);
		}
		setPaletteColor(0x2);
		drawRectClipped(2, 4, 14, 14);
		drawRectClipped(10, 2, 22, 11);
		setPaletteColor(0x3);
		fillRectClipped(11, 3, 18, 8);

		if(abilities[3][0] >= 0)
		{
			textBuffer[0] = String.valueOf(itemTable[itemSlots[abilities[3][0]]][1]);
			drawTextAligned(textBuffer[0], 17, 4, (byte)0, centerAnchor);
		}

		// right item icon + count
		if(abilities[3][1] > 0)
		{
			engine.drawIcon(graphics, abilities[3][1], 21, 5);
		}

		setPaletteColor(0x2);
		drawRectClipped(20, 4, 30, 14);
		drawRectClipped(28, 2, 40, 9);
		setPaletteColor(0x3);
		fillRectClipped(29, 3, 36, 9);

		if(abilities[3][1] > 0)
		{
			textBuffer[0] = String.valueOf(itemTable[itemSlots[abilities[3][1]]][1]);
			drawTextAligned(textBuffer[0], 35, 4, (byte)0, centerAnchor);
		}
	}

    //--------------------------------------------------------------------------- Status Bar and Dialog ---------------------------------------------------------------------------


	// Draw a single-line dialog box at the position stored in abilities[6][4..5].
	// abilities[6][3] = width, textBuffer[0] = text content.
	public final void drawDialog(byte style)
	{
		// background fill
		setPaletteColor(0x3);
		fillRectClipped(abilities[6][5], abilities[6][4], abilities[6][5] + abilities[6][3], abilities[6][4] + 20);

		// border rectangle
		setPaletteColor(0x2);
		drawRectClipped(abilities[6][5] + 1, abilities[6][4] + 1, abilities[6][5] + abilities[6][3] - 1, abilities[6][4] + 20 - 1);
		drawTextStyled(abilities[6][5] + abilities[6][3] / 2 - textBuffer[0].length() * 3, abilities[6][4] + 5, textBuffer[0], 0, style);
	}

	// Draw a rectangular panel with a 3px frame and inner highlight lines.
	// scratch[0..1] = top-left corner in pixels, scratch[2..3] = width and height in 10px units.

	public final void drawPanel()
	{
		scratch[4] = scratch[2] * 10 + scratch[0] + 3;
		scratch[5] = scratch[3] * 10 + scratch[1] + 3;
		scratch[2] = scratch[2] * 10 + scratch[0] + 5;
		scratch[3] = scratch[3] * 10 + scratch[1] + 5;

		setPaletteColor(0x2);
		fillRectClipped(scratch[0], scratch[1], scratch[4], scratch[5]);

		setPaletteColor(0x3);
		fillRectClipped(scratch[0], scratch[1], scratch[2], scratch[1] + 3);
		fillRectClipped(scratch[0], scratch[3] - 3, scratch[2], scratch[3]);
		fillRectClipped(scratch[0], scratch[1], scratch[0] + 3, scratch[3]);
		fillRectClipped(scratch[2] - 3, scratch[1], scratch[2], scratch[3]);

		// inner highlight lines
		setPaletteColor(0x4);
		drawRectClipped(scratch[0] + 3, scratch[1] + 3, scratch[4], scratch[1] + 4);
		drawRectClipped(scratch[0] + 3, scratch[3] - 3, scratch[4], scratch[3] - 2);
		setPaletteColor(0x4);
		drawRectClipped(scratch[0] + 3, scratch[1] + 3, scratch[0] + 4, scratch[5]);
		drawRectClipped(scratch[2] - 3, scratch[1] + 3, scratch[2] - 2, scratch[5]);
	}

	//--------------------------------------------------------------------------- Title / Credits Screen ---------------------------------------------------------------------------

	// Draw the credits screen text, centred, with tighter spacing on compact layouts.
	final void drawCredits()
	{
		clearScreen();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;
		scratch[1] = (screenHeight - 130) / 2 + 8;
		drawTextAligned("jewel of fairy", scratch[0], scratch[1], (byte)0, centerAnchor);
		scratch[1] += 10;
		drawText("Version 1.0", scratch[0] - 30, scratch[1], (byte)0);

		if(smallScreen)
			scratch[1] += 20;
		else
			scratch[1] += 24;

		drawTextAligned("Published by", scratch[0], scratch[1], (byte)0, centerAnchor);
		scratch[1] += 7;
		drawTextAligned("Northpeak", scratch[0], scratch[1], (byte)0, centerAnchor);

		if(smallScreen)
			scratch[1] += 10;
		else
			scratch[1] += 14;

		drawTextAligned("developed by", scratch[0], scratch[1], (byte)0, centerAnchor);
		scratch[1] += 7;
		drawTextAligned("brightforge", scratch[0], scratch[1], (byte)0, centerAnchor);

		if(smallScreen)
			scratch[1] += 10;
		else
			scratch[1] += 14;

		drawTextAligned("copyright 2005", scratch[0], scratch[1], (byte)0, centerAnchor);
		scratch[1] += 7;
		drawTextAligned("brightforge", scratch[0], scratch[1], (byte)0, centerAnchor);

		if(smallScreen)
			scratch[1] += 10;
		else
			scratch[1] += 14;

		drawTextAligned("all rights reserved", scratch[0], scratch[1], (byte)0, centerAnchor);
	}

	final void drawHelp()
	{
		clearScreen();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;

		if(scratch[8] == 20 && logoImage != null)
		{
			graphics.setClip(scratch[0] - 19, scratch[1] - 9, 20, 18);
			graphics.drawImage(logoImage, scratch[0] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(scratch[0] + 1, scratch[1] - 9, 20, 18);
			graphics.drawImage(logoImage, scratch[0] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
		}

		scratch[1] = (screenHeight - 130) / 2;

		if(smallScreen)
			scratch[1] += 10;
		else
		{
			String s = engine.readLine("txt/help.txt", 0);
			drawText(s, scratch[0] + 43 - s.length() * 6 / 2, scratch[1] + 32 + byteIndex, (byte)1);
			scratch[1] += 14;
		}

		if(flags[1] > 0)
			drawText("<", scratch[0] - 24, screenHeight - 14, (byte)0);

		drawText(new StringBuffer().append(flags[1] + 1).append("/4").toString(), scratch[0] - 12, screenHeight - 13, (byte)0);

		if(flags[1] < 3)
			drawText(">", scratch[0] + 18, screenHeight - 14, (byte)0);

		scratch[0] = (screenWidth - 110) / 2;

		switch(flags[1])
		{
		case 0:
			for(rowIndex = 1; rowIndex <= 7; ++rowIndex)
			{
				drawText(engine.readLine("txt/help.txt", rowIndex), scratch[0] + 10, scratch[1], (byte)0);

				if(!smallScreen)
					scratch[1] += 10;
				else
					scratch[1] += 7;
			}
			break;

		case 1:
			for(rowIndex = 8; rowIndex <= 16; ++rowIndex)
			{
				drawText(engine.readLine("txt/help.txt", rowIndex), scratch[0], scratch[1], (byte)0);

				if(!smallScreen)
					scratch[1] += 10;
				else
					scratch[1] += 7;
			}
			break;

		case 2:
			for(rowIndex = 17; rowIndex <= 24; ++rowIndex)
			{
				drawText(engine.readLine("txt/help.txt", rowIndex), scratch[0], scratch[1], (byte)0);

				if(!smallScreen)
					scratch[1] += 10;
				else
					scratch[1] += 7;
			}
			break;

		case 3:
			for(rowIndex = 25; rowIndex <= 32; ++rowIndex)
			{
				drawText(engine.readLine("txt/help.txt", rowIndex), scratch[0], scratch[1], (byte)0);

				if(!smallScreen)
					scratch[1] += 10;
				else
					scratch[1] += 7;
			}
			break;
		}
	}

	// Title menu:
	// Phase 1 (scratch[2] < 3): the two halves of logoImage slide apart from the center.
	// Phase 2 (scratch[2] >= 3): three menu lines from titleItems, centred on flags[0], between two
	// menuArrowImage arrows.
	// blinkFrame toggles between 0 and 1 to animate the arrows.

	final void drawTitleMenu()
	{
		clearScreen();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;

		if (scratch[2] < 3)
		{
			scratch[3] += scratch[2] * 8;
			++scratch[2];
		}
		// Each clip shows one 20-pixel half of logoImage: the left clip shows its columns 0..19,
		// the right clip columns 20..39. Moving image and clip by the same scratch[3] slides the
		// halves apart.
		graphics.setClip(scratch[0] - scratch[3] - 19, scratch[1] - 9, 20, 18);
		graphics.drawImage(logoImage, scratch[0] - scratch[3] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(scratch[0] + scratch[3] + 1, scratch[1] - 9, 20, 18);
		graphics.drawImage(logoImage, scratch[0] + scratch[3] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
		drawText(scratch[0] - 39, 13, "jewel of fairy");

		if (scratch[2] >= 3)
		{
			scratch[1] -= 10;
			graphics.setClip(scratch[0] - 3, scratch[1] - 9, 6, 3);

			if (blinkFrame == 0)
				graphics.drawImage(menuArrowImage, scratch[0] - 9, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
			else
				graphics.drawImage(menuArrowImage, scratch[0] - 21, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);

			for (rowIndex = 0; rowIndex < 3; ++rowIndex)
			{
				// The three lines wrap through six titleItems, so flags[0] must be 0..5. flags[0]
				// of 5 shows titleItems 5, 0, 1.
				scratch[4] = flags[0] + rowIndex;

				if (scratch[4] > 5)
					scratch[4] -= 6;

				scratch[5] = 0;
				String s = titleItems[scratch[4]];

				if (rowIndex == 1)
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)0);
				else
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)1);
			}

			graphics.setClip(scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, 6, 3);

			if (blinkFrame == 0)
				graphics.drawImage(menuArrowImage, scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, Graphics.TOP | Graphics.LEFT);
			else
				directGraphics.drawImage(menuArrowImage, scratch[0] - 15, scratch[1] + rowIndex * 10 + 5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
		}
		// blinkFrame alternates 0 and 1 each frame. The delete-confirm screen shares it with a
		// 16-frame cycle, and a larger value is reset to 0 here.
		++blinkFrame;

		if (blinkFrame > 1)
		{
			blinkFrame = 0;
		}
	}

	// Title menu with a "previous data will be deleted" yes/no prompt drawn over it.
	// flags[1] == 0 highlights "no", any other value highlights "yes".

	protected final void drawDeleteConfirm()
	{
		clearScreen();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;

		if (scratch[2] < 3)
		{
			scratch[3] += scratch[2] * 8;
			++scratch[2];
		}
		graphics.setClip(scratch[0] - scratch[3] - 19, scratch[1] - 9, 20, 18);
		graphics.drawImage(logoImage, scratch[0] - scratch[3] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(scratch[0] + scratch[3] + 1, scratch[1] - 9, 20, 18);
		graphics.drawImage(logoImage, scratch[0] + scratch[3] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
		// Resets the clip left by the logo halves so the title text can draw.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawText(scratch[0] - 39, 13, "jewel of fairy");

		if (scratch[2] >= 3)
		{
			scratch[1] -= 10;
			graphics.setClip(scratch[0] - 3, scratch[1] - 9, 6, 3);

			if (blinkFrame <= 0)
				graphics.drawImage(menuArrowImage, scratch[0] - 9, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
			else
				graphics.drawImage(menuArrowImage, scratch[0] - 21, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);

			for (rowIndex = 0; rowIndex < 3; ++rowIndex)
			{
				// The start is fixed at 5, so this always shows titleItems 5, 0, 1.
				scratch[4] = 5 + rowIndex;

				if (scratch[4] > 5)
					scratch[4] -= 6;

				scratch[5] = 0;
				String s = titleItems[scratch[4]];

				if (rowIndex == 1)
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)0);
				else
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)1);
			}

			graphics.setClip(scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, 6, 3);

			if (blinkFrame <= 0)
				graphics.drawImage(menuArrowImage, scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, Graphics.TOP | Graphics.LEFT);
			else
				directGraphics.drawImage(menuArrowImage, scratch[0] - 15, scratch[1] + rowIndex * 10 + 5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
		}
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;
		graphics.setColor(0);
		fillRectClipped(scratch[0] - 55, scratch[1] - 20, scratch[0] + 55, scratch[1] + 22);
		drawText("Previous data will", scratch[0] - 53, scratch[1] - 13, (byte)0);
		drawText("be deleted.", scratch[0] - 53, scratch[1] - 5, (byte)0);
		drawText("Continue?", scratch[0] - 53, scratch[1] + 3, (byte)0);

		if (flags[1] == 0)
		{
			drawText("yes", scratch[0] - 24, scratch[1] + 13, (byte)0);
			drawText("no", scratch[0] + 6, scratch[1] + 13, (byte)1);
		}
		else
		{
			drawText("yes", scratch[0] - 24, scratch[1] + 13, (byte)1);
			drawText("no", scratch[0] + 6, scratch[1] + 13, (byte)0);
		}
	}

	// Same as clearScreen().
	private void prepareFrame()
	{
		clearScreen();
	}

	// Title screen with the blinking prompt labels[4]; flags[0] counts down and stops at 6.

	public final void drawPressAnyKey()
	{
		clearScreen();
		flags[0]--;

		if (flags[0] < 6)
			flags[0] = 6;

		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;
		graphics.setClip(scratch[0] - 19, scratch[1] - 9, 20, 18);
		graphics.drawImage(logoImage, scratch[0] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(scratch[0] + 1, scratch[1] - 9, 20, 18);
		graphics.drawImage(logoImage, scratch[0] - 19, scratch[1] - 9, Graphics.TOP | Graphics.LEFT);
		drawText(scratch[0] - 39, 13, "jewel of fairy");

		if (blinkFrame < 7)
			drawTextAligned(labels[4], scratch[0] - 3, screenHeight - 20, (byte)1, centerAnchor);
		else if (blinkFrame < 15)
			drawTextAligned(labels[4], scratch[0] - 3, screenHeight - 20, (byte)0, centerAnchor);
		++blinkFrame;

		if (blinkFrame > 15)
			blinkFrame = 0;
	}

    public final void run() {
        Thread thread = Thread.currentThread();
        // The loop ends as soon as the thread field is replaced or cleared. Screen timing and
        // repainting happen only while paused is false.
        while (this.thread == thread) {
            if (!paused) {
                switch (menuIndex) {
                    case 2:
                        screenTicks++;
                        // screenTicks is a byte tick counter, so each splash stays for 71 ticks
                        // before the next screen.
                        if (screenTicks > 70) {
                            try {
                                logoImage = Image.createImage("/webzen.png");
                            } catch (Exception e) {
                            }
                            menuIndex = 3;
                            screenTicks = 0;
                        }
                        break;

                    case 3:
                        screenTicks++;
                        if (screenTicks > 70) {
                            logoImage = engine.loadImage((byte) 16);
                            statButtonImage = engine.loadImage((byte) 1);
                            menuArrowImage = engine.loadImage((byte) 2);
                            weaponImage = engine.loadImage((byte) 9);
                            arrowImage = engine.loadImage((byte) 10);
                            frameImage2 = engine.loadImage((byte) 11);
                            levelUpImage = engine.loadImage((byte) 12);
                            statButtonImage = engine.loadImage((byte) 1);
                            bodyImage = engine.loadImage((byte) 13);
                            iconImage = engine.loadImage((byte) 14);
                            armourImage = engine.loadImage((byte) 15);
                            menuIndex = 6;
                            screenTicks = 0;
                        }
                        break;

                    case 115:
                        screenTicks++;
                        if (screenTicks > 10) {
                            screenTicks = 0;
                            // scratch[8] holds the screen to return to after the saved notice.
                            // updateMonsters also writes scratch[8] while seeking, so any update
                            // run after it is set changes the destination.
                            menuIndex = scratch[8];
                        }
                        break;
                }
                repaint(0, 0, screenWidth, screenHeight);
                if (settings[3] > 15) {
                    settings[3] = 5;
                }
                byte delay;
                if (menuIndex == 100) {
                    delay = 1;
                } else {
                    delay = settings[3];
                }
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final void drawSplash() {
        // logoImage must already be loaded, since its height is read to centre it on the white
        // screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(logoImage, screenWidth / 2, (screenHeight - logoImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    protected final void paint(Graphics gfx) {
        processKeys();
        this.graphics = gfx;
        directGraphics = DirectUtils.getDirectGraphics(gfx);
        switch (menuIndex) {

            case 1:
                drawLoading();
                return;

            case 2:
            case 3:
                drawSplash();
                return;

            case 6:
                drawPressAnyKey();
                return;

            case 20:
                drawTitleMenu();
                return;

            case 21:
                drawDeleteConfirm();
                return;

            case 90:
                updateAndRender();
                if (flags[0] != 0) {
                    scratch[0] = (screenWidth - 116) / 2;
                    scratch[2] = (screenHeight - 90) / 2 - 20;
                    scratch[3] = 132;
                    drawFrame();
                    setPaletteColor(2);
                    fillRectClipped(scratch[0] + 5, scratch[2] + 9, scratch[0] + 109, scratch[2] + 23);
                    drawTextStyled(scratch[0] + 37, scratch[2] + 14, labels[13], 1, (byte) 2);
                    scratch[3] = 30;
                    scratch[6] = 15;
                    for (int idx = 0; idx < 2; idx++) {
                        switch (idx) {
                            case 0:
                                scratch[4] = 54;
                                scratch[5] = 6;
                                break;

                            case 1:
                                scratch[4] = 82;
                                scratch[5] = 14;
                                break;

                        }
                        engine.drawActorSprite(graphics, directGraphics, scratch[5], 0, scratch[0] + scratch[3], scratch[2] + scratch[4], 0);
                        drawText(scratch[0] + scratch[3] + 35, scratch[2] + scratch[4] - scratch[6], new StringBuffer().append("Level ").append(idx + 1).toString());
                    }
                    break;
                }
                // Story lines are drawn 10 pixels apart, with byteIndex as the line counter.
                scratch[0] = screenWidth / 2 - 36;
                scratch[1] = (screenHeight - 140) / 2 + 50;
                byteIndex = 0;
                for (int idx = 0; idx < 4; idx++) {
                    drawText(scratch[0], scratch[1] + byteIndex * 10, storyLines[idx]);
                    byteIndex++;
                }
                break;

            case 100:
                updateAndRender();
                return;

            case 101:
                drawGameMenu();
                drawSystemMenu();
                return;

            case 102:
                drawGameMenu();
                return;

            case 104:
                prepareFrame();
                drawBagWindow();
                drawBagAndGold();
                drawQuickSlots();
                drawItemTooltip(bagPos, itemTable[scratch[6]]);
                return;

            case 105:
                drawBagAndGold();
                drawItemTooltip(bagPos, itemTable[scratch[6]]);
                abilities[6][5] = (screenWidth - 60) / 2;
                abilities[6][4] = screenHeight / 2 - 20;
                abilities[6][3] = 60;
                scratch[3] = 0;
                scratch[4] = 0;
                if (flags[2] != 0) {
                    scratch[4] = 34;
                } else {
                    scratch[3] = 34;
                }
                if (flags[1] != 0) {
                    textBuffer[0] = labels[2];
                    if (flags[2] != 0) {
                        drawDialog((byte) 1);
                    } else {
                        drawDialog((byte) 0);
                    }
                }

                abilities[6][4] += 18;
                textBuffer[0] = labels[3];
                if (flags[2] == 0) {
                    drawDialog((byte) 1);
                    return;
                } else {
                    drawDialog((byte) 0);
                    return;
                }

            case 106:
                drawShopScreen();
                return;
            case 108:
                drawUpgradeScreen();
                return;

            case 110:
                drawTradeScreen();
                return;

            case 112:
                drawStatusPanel();
                return;

            case 114:
                drawQuestPanel();
                return;

            case 115:
                drawSavedNotice();
                break;

            case 120:
                drawOptions();
                return;

            case 121:
                drawCredits();
                return;

            case 122:
                drawGameMenu();
                drawDungeonList();
                return;
            case 35:
                drawHelp();
                return;
        }
    }

    protected final void drawSavedNotice() {
        graphics.setColor(0);
        graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 - 7, 40, 14);
        graphics.fillRect(screenWidth / 2 - 20, screenHeight / 2 - 7, 40, 14);
        drawTextAligned("saved", screenWidth / 2, screenHeight / 2 - 3, (byte) 0, centerAnchor);
    }

    final void drawText(String text, int x, int y, byte color) {
        drawTextAligned(text, x, y, color, leftAnchor);
    }

    final void drawTextAligned(String text, int x, int y, byte color, int align) {
        int width = engine.textWidth(text);
        int startX;
        int startY;
        // align is compared with the current values of centerAnchor (centred) and rightAnchor
        // (right-aligned). Any other value, such as leftAnchor from drawText, draws left-aligned.
        // Centring 30-pixel text at x 88 starts at 73.
        if (align == centerAnchor) {
            startX = x - width / 2;
            startY = y;
        } else if (align == rightAnchor) {
            startX = x - width;
            startY = y;
        } else {
            startX = x;
            startY = y;
        }
        for (int index = 0; index <= text.length() - 1; index++) {
            startX += engine.drawChar(graphics, text.charAt(index), startX, startY, color);
        }
    }

    // Updates every monster: its AI state, attacks on the player, death and respawn.
    protected final void updateMonsters() {
        for (int slot = 0; slot < monsterCount; slot++) {
            if (monsterHealth[slot] >= 0) {
                if (inView[slot] > 0) {
                    // The state in monsterStates runs while actionTimers is positive, and the timer
                    // drops by one after each tick's work. At 0 a new state is chosen.
                    if (actionTimers[slot] > 0) {
                        switch (monsterStates[slot]) {
                            case 1: // Idle
                                if (phaseCounter[slot] != 0) {
                                    phaseCounter[slot]++;
                                    if (phaseCounter[slot] == durations[monsterKinds[slot]]) {
                                        monsterStates[slot] = 4;
                                        monsterFrames[slot] = -1;
                                    }
                                    actionTimers[slot]++;
                                }
                                monsterFrames[slot]++;
                                break;

                            case 2: // Mov
                            {
                                moveMonster(slot);
                                break;
                            }

                            case 3: { // Seeking
                                if (monsterHalfSteps[slot] != 0) {
                                    moveMonster(slot);
                                    break;
                                }
                                scratch[7] = playerTile[0] - monsterTiles[slot][0];
                                scratch[8] = (playerTile[1] - monsterTiles[slot][1]) - 1;
                                scratch[9] = (scratch[7] * scratch[7]) + (scratch[8] * scratch[8]);
                                if (scratch[9] <= 3) {  //Near player
                                    monsterFrames[slot] = 1;
                                    phaseCounter[slot] = durations[monsterKinds[slot]] * 3 - 2;
                                    monsterStates[slot] = 4;
                                    break;
                                } else if (scratch[7] * scratch[8] != 0) {
                                    if (scratch[7] * scratch[8] < 0) {
                                        if (scratch[7] < 0) {
                                            monsterDirs[slot] = 5;
                                        } else {
                                            monsterDirs[slot] = 0;
                                        }
                                    } else if (scratch[7] < 0) {
                                        monsterDirs[slot] = 1;
                                    } else {
                                        monsterDirs[slot] = 4;
                                    }

                                    moveMonster(slot);

                                    if (actionTimers[slot] == 1) {
                                        monsterStates[slot] = 4;
                                        monsterFrames[slot] = 0;
                                        actionTimers[slot] = 2;
                                        phaseCounter[slot] = 1;
                                    }
                                }
                                break;
                            }

                            case 4: // Attack
                                /* Is player still near the enemy? */
                                scratch[1] = playerTile[0] - monsterTiles[slot][0];
                                scratch[2] = (playerTile[1] - monsterTiles[slot][1]) - 1;
                                scratch[0] = (scratch[1] * scratch[1]) + (scratch[2] * scratch[2]);
                                if (hpSp[1] <= 0) {
                                    scratch[0] = 100;
                                }
                                if (scratch[0] <= 3) {
                                    phaseCounter[slot]++;
                                    if (phaseCounter[slot] == (durations[monsterKinds[slot]]) * 2) {
                                        monsterFrames[slot]++;
                                    }

                                    if (phaseCounter[slot] == (durations[monsterKinds[slot]]) * 3) {
                                        // Attack
                                        popups[popupIndex[1]][0] = playerPos[0];
                                        popups[popupIndex[1]][1] = playerPos[1] - 30;
                                        popups[popupIndex[1]][3] = 8;
                                        popups[popupIndex[1]][4] = 1;
                                        // Damage is the kind's base D, less D / 10, plus
                                        // randomInt(2 * (D / 10)), less half of combatStats[2].
                                        // For D = 50 that is 45 plus randomInt(10), minus the
                                        // defence term. A result at or below 0 is replaced by 1 +
                                        // randomInt(2).
                                        scratch[2] = kindAttack[monsterKinds[slot]] / 10;
                                        scratch[1] = (kindAttack[monsterKinds[slot]] - scratch[2] + engine.randomInt(2 * scratch[2])) - combatStats[2] / 2;
                                        if (scratch[1] <= 0) {
                                            scratch[1] = 1 + engine.randomInt(2);
                                        }
                                        hpSp[1] -= scratch[1];
                                        popups[popupIndex[1]][2] = scratch[1];
                                        popupIndex[1]++;
                                        if (popupIndex[1] > 9) {
                                            popupIndex[1] = 6;
                                        }

                                        if (hpSp[1] <= 0) {
                                            hpSp[1] = 0;
                                            animFrames[2] = 30;
                                            playerState = 6;

                                            // Player defeated: deduct a loss scaled by level
                                            scratch[1] = 0;
                                            if (abilities[7][5] >= 100) {
                                                scratch[1] = abilities[7][5] / 100;
                                            }
                                            // The loss is built from abilities[7][5] and [7][4] as
                                            // a5 / 100 in the high part and (a5 % 100) * 100 + a4
                                            // / 100 in the low part, then scaled by level.
                                            // For a5 = 3 and a4 = 4500 at level 20 that is 300 +
                                            // 45 = 345, times 5 = 1725.
                                            scratch[0] = (abilities[7][5] % 100) * 100;
                                            scratch[0] += abilities[7][4] / 100;
                                            if (level > 9 && level < 50) {
                                                scratch[0] *= 5;
                                                scratch[1] *= 5;
                                            } else if (level < 130) {
                                                scratch[0] *= 3;
                                                scratch[1] *= 3;
                                            } else if (level < 220) {
                                                scratch[0] *= 2;
                                                scratch[1] *= 2;
                                            }
                                            experience[1] -= scratch[1];
                                            experience[0] -= scratch[0];
                                            // Experience is held in two parts: experience[1]
                                            // counts units of 10000 and experience[0] holds the
                                            // remainder. Units are borrowed until the remainder
                                            // is not negative. With nothing to borrow, or a
                                            // negative high part, experience stops at 0. Example:
                                            // {800, 2} minus 1725 gives {9075, 1}.
                                            if (experience[1] < 0) {
                                                experience[1] = 0;
                                                experience[0] = 0;
                                            }
                                            while (experience[0] < 0) {
                                                if (experience[1] > 0) {
                                                    experience[1]--;
                                                    experience[0] += 10000;
                                                } else {
                                                    experience[0] = 0;
                                                }
                                            }

                                            // Dying during quest 10 with progress made resets that
                                            // progress and removes every item with id 6 from slots
                                            // 4 to 15, dropping an id 6 below the player for each
                                            // row removed.
                                            if (questState[0] == 10 && questState[1] != 0) {
                                                questState[1] = 0;
                                                for (int k = 4; k < 16; k++) {
                                                    if (itemTable[k][0] == 6) {
                                                        itemTable[k][0] = -1;
                                                        itemTable[k][1] = 0;
                                                        for (int n = 0; n < 9; n++) {
                                                            groundItems[nextGroundItem][n] = 0;
                                                        }
                                                        groundItems[nextGroundItem][2] = -1;
                                                        groundItems[nextGroundItem][0] = playerPos[0];
                                                        groundItems[nextGroundItem][1] = playerPos[1] + 7;
                                                        groundItems[nextGroundItem][2] = 6;
                                                        nextGroundItem++;
                                                        if (nextGroundItem > 3) {
                                                            nextGroundItem = 0;
                                                        }
                                                    }
                                                }
                                            }

                                            saveState();
                                            hiddenCount = 0;
                                        } else if (hpSp[1] < 11) {
                                            fireDelay[0] -= 2;
                                            if (fireDelay[0] < 0) {
                                                fireDelay[0] = 0;
                                            }
                                        }
                                        monsterStates[slot] = 1;
                                        phaseCounter[slot] = 1;
                                        monsterFrames[slot] = 0;

                                        if (level >= 35) {
                                            attackMonster(1, slot);
                                        }
                                    }

                                } else if (engine.chance(50)) {
                                    monsterStates[slot] = 3;
                                    actionTimers[slot] = 2 + engine.randomInt(5);
                                    monsterFrames[slot] = 0;
                                } else {
                                    monsterStates[slot] = 1;
                                    actionTimers[slot] = 6;
                                    phaseCounter[slot] = 0;
                                }
                                actionTimers[slot]++;
                                break;

                            case 6: // Dead
                                // monsterFrames counts down the death frames. Once it drops below 0
                                // the slot is emptied and respawns after 70 ticks, unless a quest
                                // below sets a longer wait.
                                monsterFrames[slot]--;
                                if (monsterFrames[slot] < 0) {
                                    monsterHealth[slot] = -1;
                                    inView[slot] = 0;
                                    monsterStates[slot] = 0;
                                    respawnTimers[slot] = 70;

                                    // A kill heals the player by a hundredth of the kind's
                                    // kindHealth, at least 1. It also refills hpSp[3] by
                                    // hpSp[2] times a bonusTable[1] percentage chosen by
                                    // itemTable[1][4]: 200 at 15 adds 30. Both values are then
                                    // capped at hpSp[0] and hpSp[2].
                                    scratch[0] = kindHealth[monsterKinds[slot]] / 100;
                                    if (scratch[0] == 0) {
                                        scratch[0] = 1;
                                    }
                                    scratch[1] = 0;
                                    if (hpSp[1] < 11) {
                                        scratch[1] = 1;
                                    }
                                    hpSp[1] += scratch[0];
                                    hpSp[3] += hpSp[2] * bonusTable[1][itemTable[1][4]] / 100;

                                    if (scratch[1] != 0 && hpSp[1] > 10) {
                                        fireDelay[0] += 2;
                                        if (itemTable[2][2] != 0) {
                                            fireDelay[0] -= 2;
                                        }
                                    }

                                    if (hpSp[1] > hpSp[0]) {
                                        hpSp[1] = hpSp[0];
                                    }
                                    if (hpSp[3] > hpSp[2]) {
                                        hpSp[3] = hpSp[2];
                                    }

                                    // Quest progress for this kill
                                    scratch[0] = 1;
                                    switch (questState[0]) {
                                        case 1:
                                        {
                                            if (questState[1] < questState[2] && stage == 0) {
                                                if (monsterKinds[slot] == 0) {
                                                    questState[1]++;
                                                }
                                            }
                                            break;
                                        }
                                        case 4:
                                        {
                                            if (questState[1] < questState[2] && stage == 0) {
                                                if (monsterKinds[slot] == 3) {
                                                    playEvent(1);
                                                    questState[1]++;
                                                    for (int k = 0; k < 9; k++) {
                                                        groundItems[nextGroundItem][k] = 0;
                                                    }
                                                    groundItems[nextGroundItem][2] = -1;
                                                    groundItems[nextGroundItem][0] = monsterPos[slot][0];
                                                    groundItems[nextGroundItem][1] = monsterPos[slot][1];
                                                    groundItems[nextGroundItem][2] = 4;
                                                    // groundItems is a ring of four entries, and
                                                    // nextGroundItem wraps from 3 back to 0.
                                                    nextGroundItem++;
                                                    if (nextGroundItem > 3) {
                                                        nextGroundItem = 0;
                                                    }
                                                    abilities[1][5] = 0;
                                                    scratch[0] = 0;
                                                    respawnTimers[slot] = 300;
                                                }
                                            }
                                            break;
                                        }
                                        case 7:
                                        {
                                            if (questState[1] < questState[2] && stage == 0) {
                                                if (monsterKinds[slot] == 4) {
                                                    questState[1]++;
                                                    respawnTimers[slot] = 300;
                                                }
                                            }
                                            break;
                                        }
                                        case 10:
                                        {
                                            if (questState[1] < questState[2] && stage == 1) {
                                                scratch[1] = 0;
                                                for (int k = 20; k < 23; k++) {
                                                    if (slot == abilities[0][k - 18]) {
                                                        scratch[1] = 1;
                                                        respawnTimers[slot] = 500;
                                                        break;
                                                    }
                                                }
                                                if (scratch[1] != 0) {
                                                    for (int k = 0; k < 9; k++) {
                                                        groundItems[nextGroundItem][k] = 0;
                                                    }
                                                    groundItems[nextGroundItem][2] = -1;
                                                    groundItems[nextGroundItem][0] = monsterPos[slot][0];
                                                    groundItems[nextGroundItem][1] = monsterPos[slot][1];
                                                    groundItems[nextGroundItem][2] = 6;
                                                    nextGroundItem++;
                                                    if (nextGroundItem > 3) {
                                                        nextGroundItem = 0;
                                                    }
                                                    scratch[0] = 0;
                                                }
                                            }
                                            break;
                                        }
                                        case 13:
                                        {
                                            if (questState[1] < questState[2] && stage == 3) {
                                                if (monsterKinds[slot] == 12) {
                                                    questState[0] = 17;
                                                    questState[1] = questState[2];
                                                }
                                            }
                                            break;
                                        }
                                        case 16:
                                        {
                                            if (stage == 4 && questState[1] < questState[2]) {
                                                for (int k = 20; k < 23; k++) {
                                                    if (slot == abilities[0][k - 18]) {
                                                        abilities[0][k - 18] = -1;
                                                        questState[1]++;
                                                        respawnTimers[slot] = 300;
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                    if (scratch[0] != 0) {
                                        dropParams[0] = monsterKinds[slot];
                                        dropParams[1] = 0;
                                        dropParams[2] = stage;

                                        engine.createDrop(slot, 1);
                                    }
                                    gainExperience(slot);
                                }
                                break;
                        }

                        actionTimers[slot]--;
                    } else {
                        // A new state lasts scratch[0] ticks, which is 1 plus four times
                        // randomInt(2). chance(40) picks a plain idle with no countdown.
                        // Otherwise wanderChance[kind] picks wandering, and failing both the
                        // monster seeks.
                        scratch[0] = 1 + engine.randomInt(2) * 4;
                        monsterHalfSteps[slot] = 0;
                        monsterFrames[slot] = 0;

                        if (engine.chance(40)) {
                            monsterStates[slot] = 1;
                            actionTimers[slot] = scratch[0];
                            phaseCounter[slot] = 0;
                        } else if (engine.chance(wanderChance[monsterKinds[slot]])) {
                            scratch[1] = engine.randomInt(4);
                            if (scratch[1] > 1) {
                                scratch[1] += 2;
                            }
                            monsterStates[slot] = 2;
                            monsterDirs[slot] = scratch[1];
                            actionTimers[slot] = scratch[0];
                        } else {
                            monsterStates[slot] = 3;
                            actionTimers[slot] = scratch[0];
                        }

                        monsterFrames[slot] = 0;
                    }
                }
            } else {
                // monsterHealth below 0 marks an empty slot counting down to respawn.
                respawnTimers[slot]--;

                // Respawn monster
                if (respawnTimers[slot] < 1) {
                    monsterTiles[slot][0] = engine.byteOf(spawnTiles[stage][slot], 0);
                    monsterTiles[slot][1] = engine.byteOf(spawnTiles[stage][slot], 1);
                    monsterPos[slot][0] = monsterTiles[slot][0] * 7;
                    monsterPos[slot][1] = monsterTiles[slot][1] * 7;
                    monsterStates[slot] = 1;
                    actionTimers[slot] = 6;
                    // A respawned monster returns at full kindHealth for its kind and pauses 6
                    // ticks before choosing a state.
                    monsterHealth[slot] = kindHealth[monsterKinds[slot]];
                    monsterFrames[slot] = 0;
                    monsterSteps[slot] = 0;
                    monsterHalfSteps[slot] = 0;
                    phaseCounter[slot] = 0;
                }
            }
        }
    }

    public final void soundStateChanged(Sound sound, int state) {
        if (state == 1) {
            currentSound = null;
        }
    }

    protected final void initSound() {
        try {
            arrowSound = new Sound(arrowSoundData, 1);
            arrowSound.setSoundListener(this);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Init Sound:").append(e).toString());
        }
    }

    protected final void playEvent(int event) {
        if (settings[0] != 0) {
            switch (event) {
                case 2:
                    playSound("arrow");
                    break;
            }
        }
    }

    public final void playSound(String name) {
        Sound next = null;
        if (name.equals("arrow")) {
            next = arrowSound;
        }
        // Any sound still playing is stopped first, even for an unknown name. An unknown name or a
        // null sound leaves currentSound null, and the play call then throws inside the try.
        if (currentSound != null && currentSound.getState() != 1) {
            currentSound.stop();
        }
        currentSound = next;
        try {
            currentSound.play(1);
        } catch (Exception e) {
        }
    }
}
