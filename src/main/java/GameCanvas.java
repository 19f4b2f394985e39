import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen canvas that holds the game state, runs on its own thread and receives
 * sound events.
 */
final class GameCanvas extends FullCanvas implements Runnable, SoundListener 
{
	protected boolean paused;
	Thread thread;
	boolean busy;
	Graphics graphics;
	DirectGraphics directGraphics;
	int pressedKey;
	MuElf GameMidlet;
	int cellWidth;
	int cellHeight;
	int cellSpacing;
	byte modeFlag;
	byte subModeFlag;
	Image backgroundImage;
	Image cardsImage;
	Image panelImage;
	Image bannerImage;
	public int equipClass;
	Image frameImage;
	Image shadowImage;
	public Image cursorImage2;
	public Image titleImage;
	public Image frameImage2;
	public Image bannerImage2;
	public Image cursorImage3;
	public Image frameImageA;
	public Image frameImageB;
	public Image frameImageC;
	public Image cursorImage;
	public Image chestImage;
	public Image boxImage;
	Image baseLayer;
	Image borderImage;
	Image barImage;
	Image buttonImageA;
	Image jewelImage;
	Image coinImage;
	public static int screenHeight;
	public static int screenWidth;
	protected final int[][] levelTable = 
	{
	    { 11, 0 }, { 1, 0 }, { 13, 11 }, { 22, 13 }, { 2, 1 }, { 30, 22 }, { 40, 30 }, { 3, 2 }, { 42, 40 }, { 50, 42 }, { 4, 3 }, { 54, 50 }, { 62, 54 }, { 5, 4 }, { 66, 62 }, { 74, 66 },
	    { 6, 5 }, { 7, 74 }
	};
	String[] creditLines = 
	{
	    "1019 of the Mue","     Calendar.","","   Norian Wood'"
	};
	int displayMode;
	public int[] cellState;
	protected int[] scrollOffset;
	int[] cellBuffer;
	int sceneIndex;
	int currentStage;
	int loadPercent;
	public int rowIndex;
	public int colIndex;
	public int byteIndex;
	public int drawY;
	public int[] scratch;
	public int[] statusValues;
	public int counter;
	public int drawY2;
	public int rightX;
	public int downY;
	public int[] scrollMax;
	public int[] viewCenter;
	public int viewX;
	public int viewY;
	public int hiddenCount;
	public int[][] recordSlots;
	public int[][] limitTable;
	public int[][] equipStats;
	public int[][] bonusTable;
	public int[] cursorPos;
	public int[][] gridCells;
	public int[] keyCodes;
	public int counter2;
	public int[] animFrames3;
	public int[] targetPos;
	public int hitTimer;
	public int hitCount;
	public int[] checkpoint;
	public int actionCount;
	public int[] effectValues;
	public int[] combatStats;
	public int damageFlash;
	public int rowIndex2;
	public int[] attackTimer;
	public int damageBonus;
	public byte[] savePayload;
	public int[] questState;
	public int[][] iconOffsets;
	public int[] experience;
	public int currentLevel;
	public int[] basePoints;
	public int[] extraPoints;
	public int[] gameState;
	public int[][] equipment;
	public int[] hotspotX;
	public int[] itemSlots;
	public int[] itemPosition;
	public int spawnDelay;
	public int[][] enemyCounters;
	public int[][] enemyPixels;
	public int[] enemyKinds;
	public int[] enemyTimers;
	public int buttonCount;
	public int frameCount;
	public int[][] dropTable;
	public int[] selection;
	public int hitFlashTimer;
	public int activeNpc;
	public int[][] questTable;
	public int dialogIndex;
	protected int[][] spawnTable;
	protected byte[][] spawnTypes;
	protected short[] npcType;
	protected short[][] rateTable;
	protected short[] npcHealth;
	protected short[] npcSpeed;
	protected byte[] npcChance;
	protected short[] npcRange;
	protected short[] npcAttack;
	protected short[] npcDefense;
	protected int[] npcExperience;
	protected short[][] npcSize;
	protected short[][] standFrames;
	protected short[][] walkFrames;
	protected short[][] attackFrames;
	protected int npcCount;
	public int[] npcX;
	public int[] npcY;
	public int[] npcState;
	public int[][] npcTarget;
	public int[][] npcOrigin;
	public int[] npcLife;
	public int[] npcMaxLife;
	public int[] npcFrame;
	public int[] npcTimer;
	public int[] npcKind;
	public int[] npcFlags;
	public int[] npcDelay;
	public int[] npcDirection;
	public int[] npcHitTimer;
	public int[][] npcVelocity;
	public int[] spawnCounts;
	protected int[][] recordTable;
	protected byte[] optionValues;
	protected String[] messages;
	protected String[] menuLabels;
	protected String[] titleMenuLabels;
	protected String[] textLines;
	protected int textCount;
	protected boolean smallScreen;
	int lastInput;
	private Sound bgmSound;
	private Sound arrowSound;
	byte[] packedData;
	
	public GameCanvas(MuElf midlet) 
	{
	    paused = true;
	    thread = null;
	    cellWidth = 20;
	    cellHeight = 24;
	    cellSpacing = 17;
	    modeFlag = (byte)0;
	    subModeFlag = (byte)0;
	    backgroundImage = null;
	    cardsImage = null;
	    panelImage = null;
	    bannerImage = null;
	    equipClass = 0;
	    frameImage = null;
	    shadowImage = null;
	    cursorImage2 = null;
	    titleImage = null;
	    frameImage2 = null;
	    bannerImage2 = null;
	    cursorImage3 = null;
	    frameImageA = null;
	    frameImageB = null;
	    frameImageC = null;
	    cursorImage = null;
	    chestImage = null;
	    boxImage = null;
	    baseLayer = null;
	    borderImage = null;
	    barImage = null;
	    buttonImageA = null;
	    jewelImage = null;
	    coinImage = null;
	    cellState = new int[225];
	    scrollOffset = new int[] { 0, 0 };
	    cellBuffer = new int[225];
	    sceneIndex = 0;
	    currentStage = 0;
	    loadPercent = 0;
	    scratch = new int[10];
	    statusValues = new int[10];
	    scrollMax = new int[2];
	    viewCenter = new int[2];
	    int[] unusedCounts = { 0, 0, 0, 0 };
	    hiddenCount = 0;
	    recordSlots = new int[3][4];
	    limitTable = new int[][] { { 12, 30 }, { 108, 150 }, { 12, 25 }, { 108, 120 }, { 1440, 0 }, { 720, 0 }, { 500, 0 }, { 20, 0 }, { 0, 0 } };
	    equipStats = new int[][] { { 0, 0, 0, 0, 0 }, { 72, 20, 25, 3, 5 }, { 144, 62, 72, 24, 30 }, { 288, 50, 184, 48, 55 }, { 576, 92, 168, 72, 80 }, { 1152, 80, 280, 96, 105 }, { 972, 30, 45, 27, 37 }, { 1044, 60, 95, 54, 65 }, { 1188, 59, 207, 81, 93 }, { 1476, 101, 245, 108, 121 }, { 2052, 131, 309, 130, 144 }, { 108, 27, 30, 5, 0 }, { 432, 50, 142, 32, 0 }, { 1260, 92, 172, 59, 0 }, { 1008, 49, 75, 29, 0 }, { 1332, 72, 187, 58, 0 }, { 1160, 114, 217, 85, 0 } };
	    bonusTable = new int[][] { { 0, 8, 12, 16 }, { 0, 5, 8, 12 }, { 0, 5, 10, 15 }, { 0, 8, 12, 16 }, { 0, 20, 40, 60 }, { 0, 20, 40, 60 } };
	    cursorPos = new int[12];
	    gridCells = new int[12][7];
	    keyCodes = new int[]{ 0, 1, 2, 3, 7, 8, 257, 258};
	    counter2 = 1;
	    animFrames3 = new int[2];
	    targetPos = new int[2];
	    checkpoint = new int[4];
	    actionCount = 0;
	    effectValues = new int[10];
	    combatStats = new int[3];
	    attackTimer = new int[2];
	    savePayload = new byte[68];
	    questState = new int[]{ 0, 0, 0};
	    iconOffsets = new int[][]{ { 112, 117 }, { 194, 82 }, { 244, 160 } };
	    experience = new int[2];
	    currentLevel = 1;
	    basePoints = new int[2];
	    extraPoints = new int[2];
	    gameState = new int[3];
	    equipment = new int[16][7];
	    hotspotX = new int[16];
	    itemSlots = new int[6];
	    itemPosition = new int[30];
	    enemyCounters = new int[15][3];
	    enemyPixels = new int[15][6];
	    enemyKinds = new int[15];
	    enemyTimers = new int[15];
	    dropTable = new int[10][5];
	    selection = new int[2];
	    questTable = new int[4][9];
	    spawnTable = new int[][] { { 1797, 1045, 2357, 3627, 4915, 7982, 7686, 9755, 9012, 11318, 13877, 14363, 12051, 12810, 13315 }, { 1039, 2346, 1590, 2566, 5639, 5148, 5941, 8740, 7444, 10281, 9489, 12067, 12852, 14367, 13575 }, { 773, 2334, 2104, 2826, 6402, 6189, 6201, 7693, 10253, 7966, 11832, 12064, 11798, 13325, 13864 }, { 1287, 1583, 3124, 3105, 3589, 4649, 5688, 9220, 7982, 7970, 10512, 12804, 14606, 14880, 11060 }, { 1041, 2829, 1581, 3894, 4894, 6443, 6712, 7193, 9999, 10525, 11824, 11525, 14598, 14363, 14645 }, { 1810, 3356, 2864, 1333, 4408, 6446, 7189, 7715, 9768, 11830, 10263, 8458, 11528, 13331, 13831 }, { 2312, 2838, 1579, 6662, 6421, 7198, 5423, 4663, 8248, 8749, 9740, 13074, 12315, 14123, 11572 } };
	    spawnTypes = new byte[][]{ { 0, 0, 0, 1, 0, 1, 1, 0, 1, 1, 4, 0, 0, 1, 3 }, { 4, 3, 4, 4, 4, 4, 5, 4, 3, 4, 3, 4, 5, 3, 3 }, { 8, 6, 6, 6, 8, 8, 8, 8, 6, 6, 8, 6, 6, 6, 8 }, { 10, 12, 10, 10, 10, 12, 10, 10, 10, 10, 12, 10, 10, 10, 12 }, { 14, 13, 19, 13, 14, 14, 13, 13, 14, 14, 20, 13, 13, 14, 21 }, { 18, 18, 18, 18, 18, 19, 19, 19, 20, 19, 20, 20, 21, 21, 21 }, { 18, 15, 18, 15, 18, 15, 16, 18, 15, 16, 15, 15, 16, 15, 15 } };
	    npcType = new short[]{ 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2 };
	    rateTable = new short[][]{ { 50, 50, 50, 50, 100 }, { 30, 57, 50, 50, 100 }, { 20, 38, 50, 50, 100 } };
	    npcHealth = new short[]{ 1, 2, 0, 1, 2, 0, 4, 7, 3, 5, 6, 4, 3, 5, 6, 1, 2, 0, 4, 3, 5, 6 };
	    npcSpeed = new short[]{ 8, 7, 9, 8, 7, 8, 8, 9, 7, 10, 9, 8, 7, 8, 8, 8, 6, 8, 8, 6, 8, 8 };
	    npcChance = new byte[]{ 90, 60, 90, 80, 60, 90, 80, 90, 80, 60, 90, 80, 60, 80, 90, 80, 60, 60, 60, 80, 60, 80 };
	    npcRange = new short[]{ 3, 5, 3, 3, 5, 3, 3, 3, 5, 3, 3, 3, 5, 3, 3, 3, 5, 3, 3, 5, 3, 3 };
	    npcAttack = new short[]{ 15, 21, 43, 32, 54, 65, 98, 109, 120, 131, 164, 142, 153, 175, 186, 125, 137, 146, 191, 197, 208, 219 };
	    npcDefense = new short[] { 3, 9, 15, 21, 27, 33, 39, 45, 51, 57, 63, 69, 75, 81, 87, 87, 95, 103, 127, 131, 139, 147 };
	    npcExperience = new int[] { 96, 145, 314, 217, 435, 581, 1162, 1404, 1670, 1961, 2978, 2276, 2615, 3365, 3777, 1792, 2112, 2453, 3995, 4213, 4673, 5157 };
	    npcSize = new short[][]{ { 24, 28 }, { 18, 18 }, { 20, 21 }, { 19, 23 }, { 24, 26 }, { 31, 31 }, { 19, 27 }, { 16, 16 } };
	    standFrames = new short[][]{ { 0, 3, 0, 3 }, { 10, 6, 10, 6 }, { 16, 14, 17, 15 }, { 21, 20, 21, 20 }, { 25, 28, 25, 28 }, { 30, 34, 30, 34 }, { 36, 40, 36, 40 }, { 44, 46, 44, 46 } };
	    walkFrames = new short[][]{ { 0, 3, 2, 5 }, { 11, 7, 10, 6 }, { 16, 14, 17, 15 }, { 21, 20, 21, 20 }, { 24, 27, 25, 28 }, { 30, 34, 31, 35 }, { 36, 40, 37, 41 }, { 44, 46, 45, 47 } };
	    attackFrames = new short[][]{ { 1, 4, 2, 5 }, { 12, 8, 13, 9 }, { 17, 15, 17, 15 }, { 22, 19, 23, 18 }, { 25, 28, 26, 29 }, { 30, 34, 32, 33 }, { 38, 42, 39, 43 }, { 44, 46, 45, 47 } };
	    npcX = new int[15];
	    npcY = new int[15];
	    npcState = new int[15];
	    npcTarget = new int[15][2];
	    npcOrigin = new int[15][2];
	    npcLife = new int[15];
	    npcMaxLife = new int[15];
	    npcFrame = new int[15];
	    npcTimer = new int[15];
	    npcKind = new int[15];
	    npcFlags = new int[15];
	    npcDelay = new int[15];
	    npcDirection = new int[15];
	    npcHitTimer = new int[15];
	    npcVelocity = new int[15][2];
	    spawnCounts = new int[5];
	    recordTable = new int[][]{ { 0, 0, 0, 0, 0, 0 }, { 8216, 33, 0, 0, 0, 0 }, { 0, 0, 0, 500, 1000, 1500 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 57599, 128, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
	    optionValues = new byte[4];
	    messages = new String[]{ "0", "lack of funds", "wear","drop","PRESS ANY KEY","STUDIO","UP","MAP","connect","wait","#:OK","0000","MAIN","monster","2004","0:<->","no sale" };
	    menuLabels = new String[]{ "EQUIP", "STATUS", "MAPMOVE","QUEST","MENU","SAVE" };
	    String[] optionLabels = {"SOUND","INTERFACE","KEYTYPE","SPEED"};
	    titleMenuLabels = new String[]{ "NEW", "CONTINUE", "OPTIONS","HELP","ABOUT","EXIT" };
	    textLines = new String[5];
	    arrowSound = null;
	    packedData = new byte[]{2, 74, 58, 64, 4, 0, 15, 28, -77, 84, 65, -86, 44, -51, 0, 0};
	    GameMidlet = midlet;
	    // The sizes are static, so each construction overwrites them. They must be set before
	    // initLayout runs at the end of the constructor.
	    screenHeight = this.getHeight();
	    screenWidth = this.getWidth();
	    this.paused = false;
	    busy = false;
	    this.pressedKey = -100;
	    // The title image is requested before the other images and sound, and initLayout runs last
	    // because it reads the screen sizes and fills all layout tables.
	    this.loadTitleImage();
	    this.loadImages();
	    this.initSound();
	    this.initLayout();
	}
	final public void start() 
	{
	    // Each call creates and starts another thread running this canvas.
	    this.thread = new Thread(this);
	    this.thread.start();
	}
	final protected void hideNotify() 
	{
	    // State is saved whenever the canvas leaves the screen.
	    this.GameMidlet.saveState();
	}
	final protected void showNotify() 
	{
	    // Only the pause flag is cleared on return to the screen. Nothing is reloaded here.
	    this.paused = false;
	}
	final public void loadTitleImage() 
	{
	    this.cardsImage = this.GameMidlet.loadImage((byte)0);
	}
	final public void loadImages() 
	{
	    try {
	        this.jewelImage = Image.createImage("/widerthan.png");
	        this.backgroundImage = Image.createImage("/qp.png");
	    } 
	    catch(Exception e) {
	        return;
	    }
	}
	
	private void clearImages() 
	{
	    // Only the stage-specific images are dropped here. Title, background and card images stay
	    // referenced across stages.
	    this.baseLayer = null;
	    this.borderImage = null;
	    this.barImage = null;
	    this.buttonImageA = null;
	    this.frameImageC = null;
	    this.cursorImage = null;
	    this.cursorImage3 = null;
	    this.frameImageB = null;
	    this.frameImageA = null;
	    this.chestImage = null;
	    this.boxImage = null;
	    // The request to collect runs after all references are cleared, so the freed images can be
	    // reclaimed at once.
	    System.gc();
	}
	final public void loadStageImages() 
	{
	    // The previous stage's images are released before the new ones are requested. This keeps
	    // both sets from being referenced at once.
	    this.clearImages();
	    // Stage 0 loads four layers. Stages 1 and 6 load only image 4, and every other stage loads
	    // image 8. Stages outside 0..6 get nothing beyond baseLayer.
	    if(currentStage == 0) {
	        baseLayer = this.GameMidlet.loadImage((byte)4);
	        borderImage = this.GameMidlet.loadImage((byte)5);
	        barImage = this.GameMidlet.loadImage((byte)6);
	        buttonImageA = this.GameMidlet.loadImage((byte)7);
	    }
	    else if(currentStage == 1 || currentStage == 6) {
	        baseLayer = this.GameMidlet.loadImage((byte)4);
	    }
	    else {
	        baseLayer = this.GameMidlet.loadImage((byte)8);
	    }
	    if(currentStage == 0) {
	        this.frameImageC = this.GameMidlet.loadImage((byte)30);
	        cursorImage = this.GameMidlet.loadImage((byte)31);
	        this.chestImage = this.GameMidlet.loadImage((byte)32);
	        this.boxImage = this.GameMidlet.loadImage((byte)33);
	    }
	    else if(currentStage == 1) {
	        frameImageA = this.GameMidlet.loadImage((byte)38);
	        this.boxImage = this.GameMidlet.loadImage((byte)33);
	        this.chestImage = this.GameMidlet.loadImage((byte)32);
	    }
	    else if(currentStage == 2) {
	        this.frameImageB = this.GameMidlet.loadImage((byte)34);
	        this.cursorImage3 = this.GameMidlet.loadImage((byte)36);
	    }
	    else if(currentStage == 3) {
	        frameImageA = this.GameMidlet.loadImage((byte)38);
	        this.frameImageB = this.GameMidlet.loadImage((byte)34);
	    }
	    else if(currentStage == 4) {
	        frameImageA = this.GameMidlet.loadImage((byte)38);
	        this.frameImageB = this.GameMidlet.loadImage((byte)35);
	        this.frameImageA = this.GameMidlet.loadImage((byte)39);
	    }
	    else if(currentStage == 5) {
	        this.cursorImage3 = this.GameMidlet.loadImage((byte)37);
	        this.frameImageB = this.GameMidlet.loadImage((byte)35);
	        this.frameImageA = this.GameMidlet.loadImage((byte)39);
	        this.frameImageC = this.GameMidlet.loadImage((byte)30);
	    }
	    else if(currentStage == 6) {
	        this.cursorImage = this.GameMidlet.loadImage((byte)33);
	        this.cursorImage3 = this.GameMidlet.loadImage((byte)36);
	        this.frameImageC = this.GameMidlet.loadImage((byte)30);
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
	    scratch[1] = 32;
	    if(this.smallScreen) {
	        scratch[1] = 22;
	    }
	    this.byteIndex = 0;
	    // This lays out a 3-row by 4-column grid into cursorPos[0..11]. Columns are 12 px apart
	    // starting at screenWidth - 112, and rows are 11 px apart starting at y 32, or 22 on small
	    // screens.
	    for(int i = 0; i < 3; i++) {
	        this.scratch[0] = screenWidth-112;
	        for(int i1 = 0; i1 < 4; i1++) {
	            this.cursorPos[this.byteIndex] = GameMidlet.packShort(this.scratch[0], this.scratch[1]);
	            this.byteIndex++;
	            this.scratch[0] += 12;
	        }
	        this.scratch[1] += 11;
	    }
	    scratch[0] = 0;
	    if(this.smallScreen) {
	        scratch[0] = 20;
	    }
	    // The first four hotspots move 20 px up on small screens.
	    this.hotspotX[0] = GameMidlet.packShort(screenWidth - 21, 37-this.scratch[0]);
	    this.hotspotX[1] = GameMidlet.packShort(screenWidth - 52, 37-this.scratch[0]);
	    this.hotspotX[2] = GameMidlet.packShort(screenWidth - 39, 33-this.scratch[0]);
	    this.hotspotX[3] = GameMidlet.packShort(screenWidth - 52, 56-this.scratch[0]);
	    scratch[1] = 84;
	    if(this.smallScreen) {
	        scratch[1] = 54;
	    }
	    this.byteIndex = 4;
	    // This fills hotspotX[4..15] as a second 3 by 4 grid. Its rows start at y 84, or 54 on
	    // small screens, so all 16 entries are used.
	    for(int i = 0; i < 3; i++) {
	        this.scratch[0] = screenWidth - 52;
	        for(int i1 = 0; i1 <4; i1++) {
	            this.hotspotX[this.byteIndex] = GameMidlet.packShort(this.scratch[0], this.scratch[1]);
	            this.byteIndex++;
	            this.scratch[0] += 12;
	        }
	        this.scratch[1] += 11;
	    }
	    // visible area in 7-pixel tiles, rounded up
	    this.rightX = screenWidth / 7;
	    // Example: 176 / 7 is 25 with remainder 1, so rightX becomes 26 and the partial tile is
	    // still covered.
	    if (screenWidth % 7 > 0) {
	        this.rightX++;
	    }
	    this.downY = screenHeight / 7;
	    if (screenHeight % 7 > 0) {
	        this.downY++;
	    }
	    // This is the largest scroll offset that keeps the view inside 60 tiles. Example: a width
	    // of 176 gives 26 tiles, so scrollMax[0] is 34.
	    this.scrollMax[0] = 60 - this.rightX;
	    this.scrollMax[1] = 60 - this.downY;
	    this.viewCenter[0] = this.rightX / 2;
	    // The vertical centre sits two tiles below the half height.
	    this.viewCenter[1] = (this.downY / 2) + 2;
	    // The first three options default to 1 and the fourth to 5.
	    for(this.rowIndex = 0; this.rowIndex < 3; this.rowIndex++) {
	        this.optionValues[this.rowIndex] = (byte)1;
	    }
	    this.optionValues[3] = (byte)5;
	    this.recordTable[3][0] = -1;
	    this.recordTable[3][1] = -1;
	    // computeStats fills the maxima in checkpoint[0] and checkpoint[2] first. The next two
	    // lines then start the current values full.
	    this.computeStats();
	    this.computeExperience();
	    this.checkpoint[1] = this.checkpoint[0];
	    this.checkpoint[3] = this.checkpoint[2];
	    // This replaces the 225-entry array made in the constructor with the loaded one.
	    this.cellState = this.GameMidlet.loadIntArray("G_N3Move");
	    this.experience[0] = 0;
	    this.experience[1] = 0;
	    this.statusValues[0] = 13;
	    // Every default above is set before this call, so whatever loadState assigns takes
	    // precedence.
	    this.loadState();
	    this.displayMode = 2;
	}
	final public void computeStats() 
	{
	    this.equipment[0][2] = 12 + (this.equipment[0][1] + 1);
	    this.scratch[1] = this.GameMidlet.unpackByte(this.equipment[1][0], 0);
	    // The result is (value - 1) * 2, reduced by 10 once it passes 8. For example 5 gives 8, 6
	    // gives 0 and 7 gives 2.
	    this.damageFlash = (this.scratch[1] - 1) * 2;
	    if(this.damageFlash > 8) {
	        this.damageFlash -= 10;
	    }
	    this.rowIndex2 = this.equipment[1][2];
	    this.combatStats[0] = this.gameState[1] / 7 + this.gameState[0] / 14 + this.equipStats[this.scratch[1]][3] + this.equipment[1][1] * 3 + this.bonusTable[0][this.equipment[1][3]];
	    this.combatStats[1] = this.gameState[1] / 4 + this.gameState[0] / 8 + this.equipStats[this.scratch[1]][4] + this.equipment[1][1] * 4 + this.bonusTable[0][this.equipment[1][3]];
	    // The +11 moves the lookup into equipStats rows 11..16, the rows whose last column is 0.
	    // The unpacked value must be 0..5 to stay inside the 17 rows.
	    this.scratch[1] = this.GameMidlet.unpackByte(this.equipment[2][0], 0) + 11;
	    this.combatStats[2] = this.gameState[1] / 12 + this.gameState[0] / 6 + this.equipStats[this.scratch[1]][3] + this.bonusTable[3][this.equipment[2][3]];
	    if(this.scratch[1] > 2) {
	        this.scratch[2] = 4;
	    } else {
	        this.scratch[2] = 3;
	    }
	    this.combatStats[2] += this.equipment[2][1] * this.scratch[2];
	    if(this.currentLevel >= 35) {
	        this.combatStats[2] += this.equipment[0][2];
	    }
	    // When gameState[1] falls outside 25..258, attackTimer[0] keeps whatever value it had
	    // before this call. The two reductions below then apply to that old value.
	    if(this.gameState[1] >=  25 && this.gameState[1] <= 61) {
	        this.attackTimer[0] = 5;
	    } else if(this.gameState[1] >= 62 && this.gameState[1] <= 111) {
	        this.attackTimer[0] = 4;
	    } else if(this.gameState[1] >= 112 && this.gameState[1] <= 176) {
	        this.attackTimer[0] = 3;
	    } else if(this.gameState[1] >= 177 && this.gameState[1] <= 258) {
	        this.attackTimer[0] = 2;
	    }
	    if(this.equipment[2][2] > 0) {
	        this.attackTimer[0] -= 2;
	    }
	    if(this.checkpoint[0] > 0) {
	        this.attackTimer[0] -= 2;
	    }
	    // The two reductions can take the timer below zero, so it is floored at 0 before being
	    // copied into attackTimer[1].
	    if(this.attackTimer[0] < 0) {
	        this.attackTimer[0] = 0;
	    }
	    this.attackTimer[1] = this.attackTimer[0];
	    // Example: level 10 with equipment[2][4] = 0 gives 80 + 0 + 9 * 2 = 98. The index into
	    // bonusTable[4] must be 0..3.
	    this.checkpoint[0] = (80 + this.bonusTable[4][this.equipment[2][4]]) + (this.currentLevel - 1) * 2;
	    // The current value in checkpoint[1] is clamped so it never exceeds the new maximum.
	    if(this.checkpoint[1] > this.checkpoint[0]) {
	        this.checkpoint[1] = this.checkpoint[0];
	    }
	    // Same rule with base 30 and bonusTable[5]. Level 1 with index 0 gives 30.
	    this.checkpoint[2] = (30 + this.bonusTable[5][this.equipment[2][5]]) + (this.currentLevel - 1) * 2;
	    if(this.checkpoint[3] > this.checkpoint[2]) {
	        this.checkpoint[3] = this.checkpoint[2];
	    }
	    // The result is always 0..2 for a non-negative unpacked value.
	    this.equipClass = this.GameMidlet.unpackByte(this.equipment[2][0], 0) % 3;
	}
	final public void computeExperience() 
	{
	    // 25 * (level + 1)^2, kept as two base-10000 digits in recordTable[7][5] and [7][4]
	    this.scratch[2] = (this.currentLevel + 1) * (this.currentLevel + 1);
	    this.scratch[1] = this.scratch[2] / 10000;
	    this.scratch[0] = this.scratch[2] % 10000;
	    this.recordTable[7][4] = 0;
	    this.recordTable[7][5] = 0;
	    // Adding the split value 25 times carries the low digit after every step. Since scratch[0]
	    // is below 10000, the low sum never passes 19999 before a carry, so one carry per step is
	    // enough. Example: level 1 gives 4, so [7][4] ends at 100 and [7][5] at 0. Level 99 gives
	    // 10000, so [7][5] ends at 25 and [7][4] at 0.
	    for(this.byteIndex = 0; this.byteIndex < 25; this.byteIndex++) {
	        this.recordTable[7][5] += this.scratch[1];
	        this.recordTable[7][4] += this.scratch[0];
	        if(this.recordTable[7][4] >= 10000) {
	            this.recordTable[7][5] += this.recordTable[7][4] / 10000;
	            this.recordTable[7][4] = this.recordTable[7][4] % 10000;
	        }
	    }
	}
	final protected void drawFrame2() 
	{
	    // Palette colour 3 covers the whole screen.
	    this.setPaletteColor(3);
	    this.fillRectClipped(0, 0, screenWidth, screenHeight);
	}
}
