import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas whose input is a state machine. menuIndex names the active screen, and
 * processKeys hands the one pending key to that screen. The shared arrays scratch and flags change
 * meaning from screen to screen, so a value one screen writes holds only until the next screen
 * reuses that slot.
 */
final class GameCanvas extends FullCanvas
    implements Runnable, SoundListener{

    protected boolean running = true;
    Thread thread = null;

    Graphics graphics;
    MuElf engine;    
    int cellHeight = 24;
    int boardSize = 17;
    byte animFrame2 = 0;
    byte fade = 0;

    Image backgroundImage = null;
    Image cardsImage = null;
    Image panelImage = null;
    Image bannerImage = null;
    
    public int levelNumber = 0;
    /**
     * Key code still to be handled; -100 means none is pending. processKeys sets it back to -100
     * when it finishes, so each press is handled once.
     */
    int pressedKey;
    Image frameImage = null;
    Image shadowImage = null;

    public Image cursorImage2 = null;
    public Image boxImage = null;

    Image baseLayer = null;

    public static int screenWidth;
    /**
     * Indexed by questState[0], so that value must stay within 0..17 wherever it is looked up.
     * Column 1 is the first value copied into flags[0], and column 0 is the last value flags[1]
     * may reach. For example, questState[0] = 3 gives the range 13 to 22.
     */
    protected final int[][] levelTable =
    {
        { 11, 0 },
        { 1, 0 },
        { 13, 11 },
        { 22, 13 },
        { 2, 1 },
        { 30, 22 },
        { 40, 30 },
        { 3, 2 },
        { 42, 40 },
        { 50, 42 },
        { 4, 3 },
        { 54, 50 },
        { 62, 54 },
        { 5, 4 },
        { 66, 62 },
        { 74, 66 },
        { 6, 5 },
        { 7, 74 }
    };
    boolean busy;
    /**
     * Active screen; 100 is play. A value with no case in processKeys ignores every key.
     */
    int menuIndex;
    int stage = 0;

    public int rowIndex, colIndex, byteIndex, drawY;

    public int[] scratch = new int[10];
    public int[] flags = new int[10];
    public int hiddenCount;
    
    public int[][] bubbles;
    public int[][] itemWeights;
    public int[][] cardStats;
    public int[][] gridCells;
    public int[] keyCodes;
    public int counter2;
    public int[] anchor2;
    public int actionType;
    /**
     * Entries [0] and [2] are the maxima for [1] and [3]. Copying [0] to [1] and [2] to [3]
     * refills both.
     */
    public int[] checkpoint;
    public int actionCount;
    public int[] animFrames;
    public int[] comboCounter;
    public int damageBonus;
    public byte[] saveBuffer;
    public int[] questState;
    /**
     * gold[0] holds the remainder below 10000, and whole 10000s are carried into gold[1].
     */
    public int[] gold;
    public int[] resources;
    /**
     * 16 rows of 7 fields. Field 0 is the id, with a negative id marking a free row, and field 1
     * is the count. The free-space and stacking searches here scan only rows 4 to 15.
     */
    public int[][] itemTable;
    /**
     * Six entries holding itemTable row indices, or -1 when empty.
     */
    public int[] itemSlots;
    public int frameCount;
    public int hitFlashTimer;
    /**
     * A ring of 4 entries of 9 fields: x, y, then the 7 itemTable fields of what lies at that
     * point. A negative field 2 marks an empty entry. dialogIndex is the next entry to write and
     * wraps from 3 to 0.
     */
    public int[][] dialogTable;
    public int dialogIndex;
    public int[] dialogSize;
    
    protected int[][] abilities;
    
    // [2] != 0 turns the keypad layout used for movement
    protected byte[] settings;
    
    protected int pendingAction;

    protected String[] labels;

    /**
     * Routes pressedKey to the handler of menuIndex, then clears it. D-pad codes -1 to -5 are
     * first turned into the digit codes the handlers test.
     */
    public final void processKeys() {
        if ( pressedKey == -100 ) {
            return;
        }
        // Map the d-pad codes onto the numeric keys; rotated while playing when settings[2] is set
        if ( menuIndex == 100 && settings[2] != 0 ) {
            if ( pressedKey == -1 ) {
                pressedKey = 0x33;
            }
            else if ( pressedKey == -3 ) {
                pressedKey = 0x31;
            }
            else if ( pressedKey == -4 ) {
                pressedKey = 0x39;
            }
            else if ( pressedKey == -2 ) {
                pressedKey = 0x37;
            }
            else if ( pressedKey == -5 ) {
                pressedKey = 0x35;
            }
        } else {
            if ( pressedKey == -1 ) {
                pressedKey = 0x32;
            }
            else if ( pressedKey == -3 ) {
                pressedKey = 0x34;
            }
            else if ( pressedKey == -4 ) {
                pressedKey = 0x36;
            }
            else if ( pressedKey == -2 ) {
                pressedKey = 0x38;
            }
            else if ( pressedKey == -5 ) {
                pressedKey = 0x35;
            }
        }
        // Screens with no key filter, such as 6 and 90, react to any key.
        switch(menuIndex) {
            default:
                break;
            case 2: 
            case 3: 
                // 53 is the digit 5, which the d-pad select -5 is also mapped onto.
                if (pressedKey == 53) {
                    fade = 70;
                }
                break;
            // Any key leaves this screen for menu 20 with option 5 preselected.
            case 6: 
                flags[0] = 5;
                scratch[2] = 0;
                scratch[3] = 0;
                menuIndex = 20;
                break;
            case 20: 
                switch (pressedKey) {
                default:
                    break;
                case 53: 
                    // flags[0] is the option under the cursor and wraps within 0..5.
                    switch (flags[0]) {
                    default:
                        break;
                    case 0: 
                        busy = true;
                        // A first byte above 77 is treated as an existing save; any other value
                        // starts a fresh game.
                        saveBuffer = engine.loadRecord();
                        if (saveBuffer[0] > 77) {
                            rowIndex = 0;
                            while (rowIndex < 5) {
                                // itemSlots and itemTable get fresh defaults before loadState, so
                                // any fields it does not write keep these values.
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
                            itemTable[0][0] = engine.packShort(0, 1);
                            itemTable[3][0] = engine.packShort(8, 0);
                            try {
                                loadState();
                                // Quick-use slots: abilities[3][0] takes the lower of itemSlots 0
                                // and 1, and abilities[3][1] the lower of 2 and 3. Only entries
                                // above 0 count, and the result is -1 if neither qualifies. The
                                // loops run downward so the lower index is written last and wins.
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
                                // The refill comes after computeStats and computeExperience, so it
                                // uses the values they leave.
                                checkpoint[1] = checkpoint[0];
                                checkpoint[3] = checkpoint[2];
                                menuIndex = 100;
                                break;
                            } catch (Exception ex) {
                                busy = false;
                                flags[0] = 5;
                                scratch[2] = 3;
                                scratch[3] = 24;
                                menuIndex = 20;
                                break;
                            }
                        } else {
                            busy = true;
                            resetGame();
                            // Same quick-use rescan as after loadState.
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
                            checkpoint[1] = checkpoint[0];
                            checkpoint[3] = checkpoint[2];
                            // A new game passes through screen 90 before play.
                            menuIndex = 90;
                            flags[0] = 0; 
                            break;
                        }
                    case 5: 
                        saveBuffer = engine.loadRecord();
                        // With an existing save, a new game first asks on screen 21. Option 0
                        // starts over and option 1 returns to menu 20.
                        if (saveBuffer[0] > 77) {
                            flags[1] = 0;
                            scratch[8] = 20;
                            menuIndex = 21;
                            break;
                        } else {
                            busy = true;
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
                            checkpoint[1] = checkpoint[0];
                            checkpoint[3] = checkpoint[2];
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
                // Keys 6 and 8 step forward and keys 2 and 4 step back, both wrapping.
                case 56: 
                case 54: 
                    flags[0]++;
                    if (flags[0] > 5)
                    flags[0] = 0;
                    break;
                case 50: 
                case 52: 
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
                case 53: 
                    switch (flags[1]) {
                    default:
                        break;

                    case 0: 
                        busy = true;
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
                        checkpoint[1] = checkpoint[0];
                        checkpoint[3] = checkpoint[2];
                        menuIndex = 90;
                        flags[0] = 0; 
                        break;

                    case 1: 
                        flags[1] = 0;
                        menuIndex = 20;
                        break;
                    }
                    break;

                case 56: 
                case 54: 
                case 52: 
                case 50: 
                    // Any direction toggles between the two options.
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
                case 53: 
                    // Returns to the screen saved in scratch[8]: 20 from the title menu, 102 from
                    // the pause menu.
                    menuIndex = scratch[8];
                    break;

                case 56: 
                case 54: 
                    flags[1]++;
                    if (flags[1] > 3) {
                        flags[1] = 0;
                    }
                    break;

                case 50: 
                case 52: 
                    flags[1]--;
                    if (flags[1] < 0) {
                        flags[1] = 3;
                    }
                    break;
                }
                break;

            case 90: 
                // flags[0] is 0 on entry, so play starts on the second key press.
                flags[0]++;
                if (flags[0] > 1) {
                    actionType = 2;
                    updatePlayer();
                    menuIndex = 100;
                }
                break;
            case 100:
                // While actionType is 6, every key except 53 is ignored and the normal play
                // controls are off.
                if (actionType == 6) {
                    switch (pressedKey) {
                    case 53: 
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

                case 42:
                    if (abilities[3][0] >= 0) {
                        // comboCounter[0] rises by 2 only when itemTable[2][2] is 0; otherwise the
                        // two steps cancel out.
                        if (checkpoint[1] < 11) {
                            comboCounter[0] += 2;
                            if (itemTable[2][2] != 0) {
                                comboCounter[0] -= 2;
                            }
                        }
                        itemTable[itemSlots[abilities[3][0]]][1]--;
                        // Restores checkpoint[1] by the itemWeights amount of the slot, capped at
                        // checkpoint[0]. For example, 15 of 20 plus 8 gives 20.
                        checkpoint[1] += itemWeights[abilities[3][0]][1];
                        if (checkpoint[1] > checkpoint[0]) {
                            checkpoint[1] = checkpoint[0];
                        }
                        if (itemTable[itemSlots[abilities[3][0]]][1] <= 0) {
                            // The itemTable row is cleared through itemSlots before the slot is
                            // set to -1. In the other order the lookup would index row -1.
                            itemTable[itemSlots[abilities[3][0]]][0] = -1;
                            itemSlots[abilities[3][0]] = -1;
                            abilities[3][0] = -1;
                            // This rescan runs upward, so slot 1 wins over slot 0, unlike the
                            // downward scans elsewhere.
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

                case 53: 
                    // pendingAction stays 1 only if no hotspot handles the press. In that case key
                    // 53 performs the directional action at the end of this case.
                    pendingAction = 1;
                    if (stage == 0) {
                        // Stage 0 hotspots are open rectangles around anchor2. The bounds are
                        // exclusive, so x = 168 or x = 220 falls outside this one.
                        if (anchor2[0] > 168 && anchor2[0] < 220 && anchor2[1] > 94 && anchor2[1] < 133) {
                            clearGrid();
                            // flags[9] stays 1 unless a quest step runs, and only then does the
                            // hotspot open its own screen. A quest step instead sets
                            // abilities[0][5] to the hotspot number, 1 to 3, which screen 114 uses
                            // to open that screen afterwards.
                            flags[9] = 1;
                            // questState[0] is the quest step, [1] the progress and [2] the
                            // target. A step moves on once [1] reaches [2].
                            if (questState[0] < 2) {
                                if (questState[0] == 0) {
                                    questState[1] = 0;
                                    questState[2] = 20;
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 1;
                                } else if ((questState[0] == 1) && (questState[1] >= questState[2])) {
                                    questState[0] = 2;
                                    // Completing this step adds 5 points to resources[2], which
                                    // screen 112 spends.
                                    resources[2] += 5;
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
                                    // The reward goes into the first free row from 4 upward; with
                                    // no free row, it is not given.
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
                                    bubbles[0][0] = 409;
                                    bubbles[0][1] = 151;
                                    bubbles[0][2] = 0;
                                    bubbles[0][3] = 1;
                                }
                            }
                            if (flags[9] > 0) {
                                menuIndex = 106;
                                scratch[6] = 0;
                                rowIndex = 0;
                                while (rowIndex < 8) {
                                    gridCells[rowIndex][0] = keyCodes[rowIndex];
                                    rowIndex++;
                                }
                                gridCells[6][2] = 1;
                                if (checkpoint[1] < 11) {
                                    comboCounter[0] += 2;
                                    if (itemTable[2][2] != 0) {
                                        comboCounter[0] -= 2;
                                    }
                                }
                                checkpoint[1] = checkpoint[0];
                                checkpoint[3] = checkpoint[2];
                                flags[0] = 1;
                            }
                            pendingAction = 0;
                        } else if (anchor2[0] > 210 && anchor2[0] < 259 && anchor2[1] > 154 && anchor2[1] < 199) {
                            // Once abilities[1][5] is set to 1 at step 3, this hotspot does
                            // nothing while that value stays nonzero.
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
                                    damageBonus = 0;
                                }
                            }
                            pendingAction = 0;
                        } else if (anchor2[0] > 105 && anchor2[0] < 140 && anchor2[1] > 126 && anchor2[1] < 168) {
                            clearGrid();
                            flags[9] = 1;
                            if (questState[0] > 8 && questState[0] < 11) {
                                if (questState[0] == 9) {
                                    questState[1] = 0;
                                    questState[2] = 3;
                                    rowIndex = 0;
                                    while (rowIndex < 3) {
                                        abilities[0][2 + rowIndex] = engine.randomBelow(25);
                                        rowIndex++;
                                    }
                                    loadQuestRange();
                                    flags[9] = 0;
                                    abilities[0][5] = 3;
                                } else if (questState[1] >= questState[2]) {
                                    questState[0] = 11;
                                    rowIndex = 4;
                                    // The first inventory row holding id 6 is replaced by the
                                    // reward; if there is none, nothing is replaced.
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
                                rowIndex = 4;
                                while (rowIndex < 16) {
                                    if (itemTable[rowIndex][0] < 0) {
                                        colIndex = rowIndex;
                                        break;
                                    }
                                    rowIndex++;
                                }
                                dialogSize[0] = 96;
                                dialogSize[1] = 30;
                                dialogSize[2] = engine.randomBelow(6);
                                dialogSize[3] = 0;
                                engine.planEnemyAction(rowIndex, 0);
                                // Takes the previous ring entry in dialogTable, wrapping from 0 to
                                // 3.
                                dialogIndex--;
                                if (dialogIndex < 0) {
                                    dialogIndex = 3;
                                }
                                rowIndex = 0;
                                while (rowIndex < 7) {
                                    itemTable[colIndex][rowIndex] = dialogTable[dialogIndex][rowIndex + 2];
                                    rowIndex++;
                                }
                                itemTable[colIndex][0] = 265;
                                itemTable[colIndex][2] = 1;
                            }
                            if (flags[9] > 0) {
                                flags[0] = 0;
                                flags[2] = engine.packShort(screenWidth - 114, 45);
                                // gridCells[0] becomes the offered item and gridCells[1] its
                                // price. [1][0] is the price kind: 4 or 5 for an item id paid from
                                // inventory, 20 or more for gold[1]. [1][1] is the amount. -1 in
                                // [0][0] means nothing is offered.
                                gridCells[0][0] = -1;
                                dialogSize[0] = 96;
                                dialogSize[1] = 30;
                                dialogSize[2] = engine.randomBelow(6);
                                dialogSize[3] = 0;
                                engine.planEnemyAction( rowIndex, 0 );
                                // A dialogSize[3] above 0 after planEnemyAction gives a fixed
                                // offer. Otherwise the offer comes from the previous dialogTable
                                // entry and is priced from its fields.
                                if ( dialogSize[3] > 0 ) {
                                    if ( engine.chance(40) ) {
                                        gridCells[0][0] = 4;
                                        gridCells[1][0] = 40;
                                    } else {
                                        gridCells[0][0] = 5;
                                        gridCells[1][0] = 20;
                                    }
                                } else {
                                    dialogIndex--;
                                    if ( dialogIndex < 0 ) {
                                        dialogIndex = 3;
                                    }
                                    // byteIndex starts at -1 and counts positive fields, so
                                    // copying stops right after the fourth positive field. Fields
                                    // after that keep their earlier values.
                                    byteIndex = -1;
                                    rowIndex = 0;
                                    while (rowIndex < 7) {
                                        gridCells[0][rowIndex] = dialogTable[dialogIndex][rowIndex + 2];
                                        if ( gridCells[0][rowIndex] > 0 ) {
                                            byteIndex++;
                                        }
                                        if (byteIndex == 3) {
                                            break;
                                        }
                                        rowIndex++;
                                    }
                                    // The price base is the positive-field count minus one, plus
                                    // field 1, plus randomBelow(field 1), plus byte 0 of field 0.
                                    // For example, four positive fields, field 1 = 2 and byte 0 =
                                    // 3 give 3 + 2 + randomBelow(2) + 3.
                                    byteIndex += gridCells[0][1] + engine.randomBelow( gridCells[0][1] );
                                    byteIndex += engine.unpackByte( gridCells[0][0], 0 );
                                    drawY = engine.unpackByte( gridCells[0][0], 0 );
                                    colIndex = engine.unpackByte( gridCells[0][0], 1 );
                                    switch( colIndex ) {
                                        case 0:
                                            if ( colIndex == 4 ) {
                                                gridCells[0][0] = 5;
                                                gridCells[1][0] = 4;
                                                gridCells[1][1] = 1;
                                            } else {
                                                gridCells[0][0] = 4;
                                                gridCells[1][0] = 5;
                                                gridCells[1][1] = 2 + engine.randomBelow(3);
                                            }
                                            break;
                                        case 1: case 2:
                                            // The amount is byte 0 plus randomBelow(byte 0), plus
                                            // the base and randomBelow(3 times the base). It is
                                            // forced to 1 when the base is 0.
                                            gridCells[1][1] = drawY + engine.randomBelow( drawY * 1 );
                                            gridCells[1][1] += byteIndex + engine.randomBelow( byteIndex * 3 );
                                            gridCells[1][0] = 4;
                                            if ( byteIndex == 0 ) {
                                                gridCells[1][1] = 1;
                                            }
                                        default:
                                            break;
                                    }
                                    // The used ring entry is zeroed and marked empty with field 2
                                    // = -1, so it can no longer be picked up.
                                    rowIndex = 0;
                                    while ( rowIndex < 9 ) {
                                        dialogTable[dialogIndex][rowIndex] = 0;
                                        rowIndex++;
                                    }
                                    dialogTable[dialogIndex][2] = -1;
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
                        actionType = 1;

                        animFrames[0] = 0;
                        // comboCounter[1] wraps to 0 once it reaches comboCounter[0]. The action
                        // below fires only when that counter is 0, itemTable[3][1] is above 0 and
                        // frameCount is below 5.
                        if (comboCounter[1] >= comboCounter[0])
                        comboCounter[1] = 0;
                        if (itemTable[3][1] <= 0 || comboCounter[1] != 0 || frameCount >= 5) {
                            break;
                        }
                        if (hitFlashTimer == 0)
                        playEvent(2);
                        advanceTurn();
                        // Step per direction into animFrames[3] and [4]: counter2 0 gives (-3, 3),
                        // 1 gives (3, 3), 5 gives (3, -3) and 4 gives (-3, -3). Any other value
                        // keeps the previous step.
                        switch (counter2) {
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

                        case 5: // '\005'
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

                case 48: 
                    // flags[2] stays 1 when nothing is within range and drops to 0 after a pickup.
                    flags[2] = 1;
                    rowIndex = 0;
                    while (rowIndex < 4) {
                        if (dialogTable[rowIndex][2] < 0) {
                            rowIndex++;
                            continue;
                        }
                        // Comparing the squared distance avoids a square root. The limit 900 is 30
                        // squared, so entries up to 30 pixels away count. For example, offsets 18
                        // and 24 give 324 + 576 = 900, which is just inside.
                        scratch[0] = ((anchor2[0] - dialogTable[rowIndex][0]) * (anchor2[0] - dialogTable[rowIndex][0]) + (anchor2[1] - dialogTable[rowIndex][1]) * (anchor2[1] - dialogTable[rowIndex][1]));
                        if (scratch[0] <= 900) {
                            scratch[0] = engine.unpackByte(dialogTable[rowIndex][2], 1);
                            scratch[1] = engine.unpackByte(dialogTable[rowIndex][2], 0);
                            // Entries with a nonzero byte 1 are copied whole into the first free
                            // inventory row. With no free row, the entry stays where it is.
                            if (scratch[0] != 0) {
                                for (colIndex = 4; colIndex < 16; colIndex++) {
                                    if (itemTable[colIndex][0] < 0) {
                                        for (byteIndex = 0; byteIndex < 7; byteIndex++) {
                                            itemTable[colIndex][byteIndex] = dialogTable[rowIndex][byteIndex + 2];
                                        }
                                        dialogTable[rowIndex][2] = -1;
                                        break;
                                    }
                                }

                            } else {
                                // Id 100 is money, and field 3 holds the amount added to gold.
                                if (dialogTable[rowIndex][2] != 100) {
                                    if ((questState[0] == 10) && (dialogTable[rowIndex][2] == 6)) {
                                        questState[1]++;
                                    }
                                    scratch[3] = -1;
                                    for (colIndex = 4; colIndex < 16; colIndex++) {
                                        // Plain ids stack onto an inventory row whose id has byte
                                        // 1 = 0 and the same byte 0. Otherwise they go into the
                                        // first free row seen, which scratch[3] remembers.
                                        if ((engine.unpackByte(itemTable[colIndex][0], 1) == 0) && (scratch[1] == engine.unpackByte(itemTable[colIndex][0], 0))) {
                                            itemTable[colIndex][1]++;
                                            dialogTable[rowIndex][2] = -1;
                                            // Reset so the free-row placement below is skipped
                                            // after stacking.
                                            scratch[3] = -1;
                                            break;
                                        } else if ((scratch[3] < 0) && (itemTable[colIndex][0] < 0)) {
                                            scratch[3] = colIndex;
                                        }
                                    }
                                    // Free rows are 4 or above, so > 0 is enough to tell a found
                                    // row from -1.
                                    if (scratch[3] > 0) {
                                        itemTable[scratch[3]][0] = dialogTable[rowIndex][2];
                                        dialogTable[rowIndex][2] = -1;
                                        itemTable[scratch[3]][1]++;
                                    }
                                } else {
                                    gold[0] += dialogTable[rowIndex][3];
                                    // Whole 10000s are carried into gold[1]. For example, 9800 +
                                    // 450 = 10250 adds one to gold[1] and leaves 250 in gold[0].
                                    if (gold[0] > 10000) {
                                        gold[1] += gold[0] / 10000;
                                        gold[0] = gold[0] % 10000;
                                    }
                                    dialogTable[rowIndex][2] = -1;
                                }
                            }
                            flags[2] = 0;
                            // At most one entry is collected per press.
                            break;
                        }
                        rowIndex++;
                    }
                    break;

                case 49: 
                case 52: 
                    // Each direction has one key per layout: 4 in the default layout and 1 in the
                    // rotated one, both giving counter2 = 1. The key that belongs to the inactive
                    // layout is ignored.
                    if ((settings[2] == 0 && pressedKey == 49) || (settings[2] != 0 && pressedKey == 52)) {
                        break;
                    }
                    // Pressing the direction already faced switches to actionType 2 with
                    // actionCount 6, and sets hiddenCount to 3 only on entering that mode.
                    // Pressing a new direction turns to it, restarts actionCount at 0, and lowers
                    // hiddenCount to 1 if the mode was 2.
                    if (counter2 == 1) {
                        if (actionType != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        actionType = 2;
                        break;
                    }
                    if (actionType == 2) {
                        hiddenCount = 1;
                    }
                    counter2 = 1;
                    actionCount = 0;
                    actionType = 1;
                    break;

                case 50: 
                case 51: 
                    // Same pattern: 2 in the default layout and 3 in the rotated one, giving
                    // counter2 = 0.
                    if ((settings[2] == 0 && pressedKey == 51) || (settings[2] != 0 && pressedKey == 50)) {
                        break;
                    }
                    if (counter2 == 0) {
                        if (actionType != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        actionType = 2;
                        break;
                    }
                    if (actionType == 2) {
                        hiddenCount = 1;
                    }
                    counter2 = 0;
                    actionCount = 0;
                    actionType = 1;
                    break;

                case 54: 
                case 57: // '9'
                    // Same pattern: 6 in the default layout and 9 in the rotated one, giving
                    // counter2 = 4.
                    if ((settings[2] == 0 && pressedKey == 57) || (settings[2] != 0 && pressedKey == 54)) {
                        break;
                    }
                    if (counter2 == 4) {
                        if (actionType != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        actionType = 2;
                        break;
                    }
                    if (actionType == 2) {
                        hiddenCount = 1;
                    }
                    counter2 = 4;
                    actionCount = 0;
                    actionType = 1;
                    break;

                case 55: 
                case 56:
                    // Same pattern: 8 in the default layout and 7 in the rotated one, giving
                    // counter2 = 5.
                    if ((settings[2]) == 0 && (pressedKey == 55) || (settings[2]) != 0 && (pressedKey == 56)) {
                        break;
                    }
                    if (counter2 == 5) {
                        if (actionType != 2) {
                            hiddenCount = 3;
                        }
                        actionCount = 6;
                        actionType = 2;
                        break;
                    }

                    if (actionType == 2) {
                        hiddenCount = 1;
                    }
                    counter2 = 5;
                    actionCount = 0;
                    actionType = 1;
                    break;
                }
                break;

            case 101: 
                switch (pressedKey) {
                default:
                    break;

                case 53: 
                    // Pause options wrap within 0..3. Option 0 saves and leaves through screen 115
                    // to menu 20, 1 opens screen 120, 2 opens screen 35, and 3 quits; screens 120
                    // and 35 return to 102.
                    switch (flags[0]) {
                    default:
                        break;

                    case 0: 
                        saveState();
                        flags[0] = 5;
                        scratch[2] = 0;
                        scratch[3] = 0;
                        fade = 0;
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

                case 56: 
                    flags[0]++;
                    if (flags[0] > 3)
                    flags[0] = 0;
                    break;

                case 50: 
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
                    // Stats are recomputed on leaving, since itemTable and abilities[3] may have
                    // changed on this screen.
                    computeStats();
                    menuIndex = 102;
                    scratch[9] = 0;
                    break;

                case 54: 
                    // scratch[6] is the itemTable row under the cursor, 0..15 with wrap.
                    scratch[6]++;
                    if (scratch[6] > 15)
                    scratch[6] = 0;
                    break;

                case 50: 
                    stepCursorBack();
                    break;

                case 56: 
                    stepCursorForward();
                    break;

                case 52: 
                    scratch[6]--;
                    if (scratch[6] < 0) {
                        scratch[6] = 15;
                    }
                    break;

                case 53: 
                    // Only inventory rows 4 to 15 react to select.
                    if (scratch[6] > 3) {
                        // Ids above 255 open screen 105.
                        if (itemTable[scratch[6]][0] > 255) {
                            scratch[0] = engine.unpackByte(itemTable[scratch[6]][0], 1);
                            scratch[1] = engine.unpackByte(itemTable[scratch[6]][0], 0);
                            // cardStats is laid out in blocks of 11 rows. Byte 1 picks the block,
                            // with 1 as the first block, and byte 0 picks the row within it; bytes
                            // 2 and 3 give row 14. Both thresholds grow with field 1, by 3 and 8
                            // per unit.
                            scratch[2] = 11 * (scratch[0] - 1);
                            scratch[3] = cardStats[scratch[1] + scratch[2]][1] + itemTable[scratch[6]][1] * 3;
                            scratch[4] = cardStats[scratch[1] + scratch[2]][2] + itemTable[scratch[6]][1] * 8;
                            flags[1] = 0;
                            flags[2] = 1;
                            // flags[1] = 1 marks option 0 as available and preselects it;
                            // otherwise the cursor stays fixed on option 1.
                            if ((resources[0] >= scratch[3]) && (resources[1] >= scratch[4])) {
                                flags[1] = 1;
                                flags[2] = 0;
                            }
                            menuIndex = 105;
                        } else if (itemTable[scratch[6]][0] == 7) {
                            itemTable[scratch[6]][1]--;
                            if (itemTable[scratch[6]][1] == 0) {
                                itemTable[scratch[6]][0] = -1;
                            }
                            // Id 7 is used up to return to stage 0.
                            abilities[0][1] = 20;
                            stage = 0;
                            resetLevel();
                            menuIndex=100;
                        } else if (itemTable[scratch[6]][0] < 4) {
                            // Ids 0 and 1 go to abilities[3][0], and ids 2 and 3 go to
                            // abilities[3][1].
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

                case 56: 
                case 54: 
                    // The cursor moves only when option 0 is available.
                    if (flags[1] != 0) {
                        flags[2]++;
                    }
                    if (flags[2] > 1) {
                        flags[2] = 0;
                    }
                    break;

                case 50: 
                case 52: 
                    if (flags[1] != 0) {
                        flags[2]--;
                    }
                    if (flags[2] < 0) {
                        flags[2] = 1;
                    }
                    break;

                case 53: 
                    if (flags[2] == 0) {
                        // Option 0 swaps this row with the row named by byte 1 of its id, using
                        // gridCells[0] as temporary storage. The cursor follows the item.
                        scratch[0] = engine.unpackByte(itemTable[scratch[6]][0], 1);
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
                        // Option 1 places the item in the dialogTable ring at anchor2 and frees
                        // the row. The entry at dialogIndex is overwritten whatever it holds.
                        dialogTable[dialogIndex][0] = anchor2[0];
                        dialogTable[dialogIndex][1] = anchor2[1];
                        rowIndex = 0;
                        while (rowIndex < 7) {
                            dialogTable[dialogIndex][rowIndex + 2] = itemTable[scratch[6]][rowIndex];
                            itemTable[scratch[6]][rowIndex] = 0;
                            rowIndex++;
                        }
                        itemTable[scratch[6]][0] = -1;
                        dialogIndex++;
                        if (dialogIndex > 3) {
                            dialogIndex = 0;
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
                    // Returns all 12 crafting slots before leaving, through returnCraftItem with
                    // scratch[6] as the slot.
                    while (scratch[6] < 12) {
                        returnCraftItem();
                        scratch[6]++;
                    }
                    computeStats();
                    menuIndex = 100;
                    break;

                case 35:
                    // craftItem results 0 and 2 both return the slots and save; result 0 also
                    // plays event 1. Any result resets the cursor to row 4 in pane 0.
                    switch (craftItem()) {
                    default:
                        break;

                    case 0:
                        playEvent(1);
                        scratch[6] = 0;
                        while (scratch[6] < 12) {
                            returnCraftItem();
                            scratch[6]++;
                        }
                        saveState();
                        break;

                    case 2:
                        scratch[6] = 0;
                        while (scratch[6] < 12) {
                            returnCraftItem();
                            scratch[6]++;
                        }
                        saveState();
                        break;
                    }
                    flags[0] = 0;
                    scratch[6] = 4;
                    break;

                case 48:
                    // flags[0] selects the pane: 1 is the 12 crafting slots 0..11, and 0 is
                    // inventory rows 4..15 plus position 0.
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

                case 50:
                    if (flags[0] != 0) {
                        shiftCursorUp();
                        break;
                    }
                    // In pane 0 the inventory is a grid 4 wide, and position 0 sits before row 4.
                    // Up from 0 lands on 7, and any result below 4 snaps to 0; for example, 6 - 4
                    // = 2 becomes 0.
                    if (scratch[6] == 0) {
                        scratch[6] = 11;
                    }
                    scratch[6] -= 4;
                    if (scratch[6] < 4) {
                        scratch[6] = 0;
                    }
                    break;

                case 52:
                    // Left from 0 goes to 15, and left from 4 goes back to 0.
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

                case 53:
                    pickCraftItem();
                    break;

                case 54:
                    // Right from 0 goes to 4, and right past 15 goes back to 0.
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

                case 56:
                    if (flags[0] != 0) {
                        shiftCursorDown();
                        break;
                    }
                    // Down from 0 goes to 7, and down past 15 goes back to 0.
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

                case 53: 
                    // Settings are saved on leaving, and control then returns to scratch[8].
                    saveState();
                    flags[0] = 1;
                    scratch[2] = 3;
                    scratch[3] = 24;
                    menuIndex = scratch[8];
                    break;

                case 50: 
                    scratch[7]--;
                    if (scratch[7] < 0) {
                        scratch[7] = 2;
                    }
                    break;

                case 56: 
                    scratch[7]++;
                    if (scratch[7] > 2)
                    scratch[7] = 0;
                    break;

                case 52: 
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
                        // settings[3] cycles 5, 10, 15 on key 4 and runs in reverse on key 6.
                        settings[3] += 5;
                        if (settings[3] > 15) {
                            settings[3] = 5;
                        }
                        break;
                    }
                    break;

                case 54: 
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
                if (pressedKey == 53) {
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

                case 50:
                    // flags[1] is the highest stage offered, with 0 meaning none; flags[0] wraps
                    // within 1..flags[1].
                    if (flags[1] != 0) {
                        flags[0]--;
                        if (flags[0] < 1) {
                            flags[0] = flags[1];
                        }
                    }
                    break;

                case 53:
                    if (flags[1] != 0) {
                        scratch[0] = 0;
                        // Stage n costs abilities[2][2 + n].
                        if (gold[0] >= abilities[2][2 + flags[0]]) {
                            gold[0] -= abilities[2][2 + flags[0]];
                            scratch[0] = 1;
                        } else if (gold[1] > 0) {
                            gold[1]--;
                            // When gold[0] is short and gold[1] is above 0, one unit of gold[1] is
                            // broken into 10000. For example, gold[0] = 300 with a cost of 500
                            // lowers gold[1] by one and leaves gold[0] at 9800. If neither balance
                            // covers the cost, nothing happens.
                            gold[0] += 10000 - abilities[2][2 + flags[0]];
                            scratch[0] = 1;
                        }
                        if (scratch[0] != 0) {
                            abilities[0][1] = flags[0];
                            // stage is one more than the chosen number; the hotspots exist only on
                            // stage 0.
                            stage = flags[0] + 1;
                            resetLevel();
                            menuIndex = 100;
                        }
                    }
                    break;

                case 56:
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
                    // Quick-use slots are rescanned on leaving, since purchases may have filled
                    // itemSlots.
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

                case 35: 
                    if (flags[0] != 0) {
                        // Pane 1 positions 0..5 buy into the matching itemSlots entry; positions 6
                        // and up go straight to a free inventory row.
                        if (scratch[6] < 6) {
                            rowIndex = 4;
                            // An empty slot takes the first free inventory row, while a filled
                            // slot tops up its own row.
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
                                    // Stacks stop at 3000 for id 8 and at 200 for every other id.
                                    // At the cap, rowIndex = 16 and the break leave the handler
                                    // without buying.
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
                                // When tryPay returns true, labels[1] is shown and nothing is
                                // given.
                                if (tryPay()) {
                                    drawMessage(10, 10, labels[1]);
                                } else {
                                    itemSlots[scratch[6]] = flags[3];
                                    itemTable[itemSlots[scratch[6]]][0] = gridCells[scratch[6]][0];
                                    itemTable[itemSlots[scratch[6]]][1]++;
                                    // Slot 5 gains 100 per purchase: the 1 added above plus 99.
                                    if (scratch[6] == 5) {
                                        itemTable[itemSlots[scratch[6]]][1] += 99;
                                    }
                                }
                            }
                        } else {
                            rowIndex = 4;
                            while (rowIndex < 16) {
                                if (itemTable[rowIndex][0] < 0) {
                                    if (tryPay()) {
                                        drawMessage(10, 10, labels[1]);
                                    } else {
                                        // With no free inventory row, the loop ends at 16 without
                                        // calling tryPay.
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

                case 48: 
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

                case 56: 
                    if (flags[0] != 0) {
                        shiftCursorDown();
                        break;
                    } else {
                        stepCursorForward();
                        break;
                    }

                case 50: 
                    if (flags[0] != 0) {
                        shiftCursorUp();
                        break;
                    } else {
                        stepCursorBack();
                        break;
                    }

                case 54: 
                    scratch[6]++;
                    if (flags[0] != 0) {
                        if (scratch[6] > 11)
                        scratch[6] = 0;
                    } else if (scratch[6] > 15)
                        scratch[6] = 0;
                    break;

                case 52: 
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
                case 53: 
                    // Text pages through levelTable for questState[0]. flags[1] advances 4 at a
                    // time up to column 0, and select at that end finishes the run.
                    if (questState[0] >= 0) {
                        if (flags[1] == levelTable[questState[0]][0]) {
                            // Steps 1, 4, 7 and so on give 0 here and simply return to play. Other
                            // steps open the screen of the hotspot stored in abilities[0][5] and
                            // then advance questState[0]. Step 0 gives -1, because Java's
                            // remainder keeps the sign of the dividend.
                            scratch[0] = (questState[0] - 1) % 3;
                            if (scratch[0] != 0) {
                                switch (abilities[0][5]) {
                                default:
                                    menuIndex = 100;
                                    break;

                                case 3: 
                                    flags[0] = 0;
                                    flags[2] = engine.packShort(screenWidth - 114, 45);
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
                                        gridCells[rowIndex][0] = keyCodes[rowIndex];
                                    }
                                    gridCells[6][2] = 1;
                                    checkpoint[1] = checkpoint[0];
                                    checkpoint[3] = checkpoint[2];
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
                            if (flags[1] > levelTable[questState[0]][0])
                            flags[1] = levelTable[questState[0]][0];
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

                case 54: 
                    scratch[6]++;
                    if (scratch[6] > 15)
                    scratch[6] = 0;
                    break;

                case 50: 
                    stepCursorBack();
                    break;

                case 56: 
                    stepCursorForward();
                    break;

                case 52: 
                    scratch[6]--;
                    if (scratch[6] < 0) {
                        scratch[6] = 15;
                    }
                    break;

                case 35: 
                    // Acts only while an offer is set; a finished trade sets gridCells[1][0] to
                    // -1.
                    if (gridCells[1][0] > 0) {
                        scratch[7] = 0;
                        rowIndex = 0;
                        while (rowIndex < 4) {
                            // -1 means not found. scratch[0] and [1] are the rows of ids 4 and 5,
                            // [2] and [3] their counts, and [4] the first free row.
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
                        if (gridCells[1][0] < 20) {
                            // Price kind 4 or 5 indexes the scan results: kind minus 4 gives the
                            // row and kind minus 2 gives the count. For example, kind 5 with
                            // amount 3 needs scratch[1] to be set and scratch[3] to be at least 3.
                            if ((scratch[gridCells[1][0] - 4] >= 0) && (scratch[gridCells[1][0] - 2] >= gridCells[1][1])) {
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
                                    }
                                    itemTable[scratch[4]][1]++;
                                    break;

                                case 5: 
                                    if (scratch[1] > 0) {
                                        itemTable[scratch[1]][1]++;
                                    } else {
                                        itemTable[scratch[4]][0] = 5;
                                    }
                                    itemTable[scratch[4]][1]++;
                                    break;
                                }
                                // Payment is taken after the item is given, and the paying row is
                                // freed once its count reaches 0.
                                itemTable[scratch[gridCells[1][0] - 4]][1] -= gridCells[1][1];
                                if (itemTable[scratch[gridCells[1][0] - 4]][1] <= 0) {
                                    itemTable[scratch[gridCells[1][0] - 4]][0] = -1;
                                }
                                scratch[7] = 1;
                            }
                        } else if (gold[1] >= gridCells[1][0]) {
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

                        // A finished trade clears the offer so key # cannot repeat it.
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

                case 50: 
                case 56: 
                    // Each press spends one point of resources[2] on resources[0] or resources[1],
                    // chosen by flags[4]. flags[0] and [1] mark the chosen one, and flags[2] and
                    // [3] mark which ones received points.
                    if (resources[2] > 0) {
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

                case 53: 
                    if (resources[2] > 0) {
                        resources[flags[4]]++;
                        flags[flags[4] + 2] = 1;
                        resources[2]--;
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

                case 56: 
                    // Pause options 0..5 with wrap.
                    scratch[9]++;
                    if (scratch[9] > 5)
                    scratch[9] = 0;
                    break;

                case 50: 
                    scratch[9]--;
                    if (scratch[9] < 0) {
                        scratch[9] = 5;
                    }
                    break;

                case 53: 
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
                        // Screen 112 starts on resources[0] with nothing marked.
                        for (rowIndex = 1; rowIndex < 5; rowIndex++) {
                            flags[rowIndex] = 0;
                        }
                        menuIndex = 112;
                        break;

                    case 2: 
                        // Stages unlock with quest progress: one from step 13, two from step 16,
                        // three from step 18.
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
                        // Quest text opens only on steps 1, 4, 7 and so on; on other steps nothing
                        // happens.
                        scratch[0] = (questState[0] - 1) % 3;
                        if (scratch[0] == 0) {
                            flags[0] = levelTable[questState[0]][1];
                            flags[1] = levelTable[questState[0]][0];
                            menuIndex = 114;
                        }
                        break;

                    case 4: 
                        flags[0] = 0;
                        menuIndex = 101;
                        break;

                    case 5: 
                        saveState();
                        // Saves, then screen 115 leads back to play through scratch[8] = 100.
                        menuIndex = 115;
                        scratch[8] = 100;
                        fade = 0;
                        break;
                    }
                    break;
                }
                break;
        }
        pressedKey = -100;
    }

}
