import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose thread times the splash and notice screens and repaints. Each paint
 * draws the screen chosen by menuIndex. scratch is shared working storage, and the box arrays
 * together with alive, respawnTimers, actionTimers and phaseCounter are parallel per-monster
 * arrays indexed by slot below boxCount.
 */
final class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    protected boolean running = true;
    Thread thread = null;
    boolean busy;
    Graphics graphics;
    DirectGraphics directGraphics;
    MuElf engine;
    int cellWidth = 20;
    int cellHeight = 24;
    int boardSize = 17;
    byte fade = 0;
    Image panelImage = null;
    Image bannerImage = null;
    Image frameImage = null;
    Image shadowImage = null;
    public Image cursorImage2 = null;
    public Image titleImage = null;
    public Image frameImage2 = null;
    public Image bannerImage2 = null;
    public Image frameImageA = null;
    public Image frameImageB = null;
    public Image frameImageC = null;
    public Image cursorImage = null;
    Image buttonImageA = null;
    Image jewelImage = null;
    Image coinImage = null;
    public static int screenHeight;
    public static int screenWidth;
    protected final int[][] levelTable = {{11, 0}, {1, 0}, {13, 11}, {22, 13}, {2, 1}, {30, 22}, {40, 30}, {3, 2}, {42, 40},
        {50, 42}, {4, 3}, {54, 50}, {62, 54}, {5, 4}, {66, 62}, {74, 66}, {6, 5}, {7, 74}};
    String[] creditLines = {"1019 of the Mue", "     Calendar.", "", "   Norian Wood'"};
    int menuIndex;
    int stage = 0;
    int loadPercent = 0;
    public int byteIndex;
    public int[] scratch = new int[10];
    public int[] flags = new int[10];
    public int counter;
    public int cellW;
    public int[] bounds = new int[2];
    public int[] anchor = new int[2];
    public int cameraX;
    public int cameraY;
    public int hiddenCount;
    public int[][] bubbles;
    public int[][] itemWeights;
    public int[][] cardStats;
    public int[][] bonusTable;
    public int counter2;
    public int[] playerPos;
    public int[] anchor2;
    public int actionType;
    public int[] checkpoint;
    public int[] animFrames;
    public int[] combatStats;
    public int[] comboCounter;
    public int[] questState;
    public int level;
    public int[] experience;
    public int[][] itemTable;
    public int[] hotspotX;
    public int[][] popups;
    public int[] comboCounters;
    public int[][] dialogTable;
    public int dialogIndex;
    protected int[][] boxPositions;
    protected short[] durations;
    protected byte[] attackChance;
    protected short[] damage;
    protected int[] boxHealth;
    protected int boxCount;
    public int[] boxKinds;
    public int[] alive;
    public int[] boxDirs;
    public int[][] boxTiles;
    public int[][] boxPixels;
    public int[] boxSteps;
    public int[] boxPauses;
    public int[] boxScale;
    public int[] boxLives;
    public int[] respawnTimers;
    public int[] actionTimers;
    public int[] phaseCounter;
    public int[] boxMoves;
    public int dialogSize[];
    protected int[][] abilities;
    protected byte[] settings;
    protected String[] labels;
    protected String[] textBuffer;
    private Sound bgmSound;
    private Sound arrowSound;
    byte[] packedData;

    public final void run() {
        Thread thread = Thread.currentThread();
        int tick = 0;
        // The loop ends as soon as the thread field is replaced or cleared. Screen timing and
        // repainting happen only while running is false.
        while (this.thread == thread) {
            if (!running) {
                switch (menuIndex) {
                    case 2:
                        fade++;
                        // fade is a byte tick counter, so each splash stays for 71 ticks before
                        // the next screen.
                        if (fade > 70) {
                            try {
                                jewelImage = Image.createImage("/webzen.png");
                            } catch (Exception e) {
                            }
                            menuIndex = 3;
                            fade = 0;
                        }
                        break;

                    case 3:
                        fade++;
                        if (fade > 70) {
                            jewelImage = engine.loadImage((byte) 16);
                            shadowImage = engine.loadImage((byte) 1);
                            coinImage = engine.loadImage((byte) 2);
                            cursorImage2 = engine.loadImage((byte) 9);
                            titleImage = engine.loadImage((byte) 10);
                            frameImage2 = engine.loadImage((byte) 11);
                            frameImage = engine.loadImage((byte) 12);
                            shadowImage = engine.loadImage((byte) 1);
                            bannerImage2 = engine.loadImage((byte) 13);
                            panelImage = engine.loadImage((byte) 14);
                            bannerImage = engine.loadImage((byte) 15);
                            menuIndex = 6;
                            fade = 0;
                        }
                        break;

                    case 115:
                        fade++;
                        // The saved notice stays for 11 ticks.
                        if (fade > 10) {
                            fade = 0;
                            // scratch[8] holds the screen to return to after the saved notice.
                            // updateUnits also writes scratch[8] while seeking, so any update run
                            // after it is set changes the destination.
                            menuIndex = scratch[8];
                        }
                        break;
                }
                repaint(0, 0, screenWidth, screenHeight);
                // Values above 15 are reset to 5 before the delay is read. Screen 100 always waits
                // 1 ms, and a delay of 0 or less skips sleeping.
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
        // jewelImage must already be loaded, since its height is read to centre it on the white
        // screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(jewelImage, screenWidth / 2, (screenHeight - jewelImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The Graphics passed to paint is valid only during this call, so it and its DirectGraphics
     * are refreshed on every paint. Keys are processed before drawing.
     */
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
                drawScrollingTitle();
                return;

            case 20:
                drawIntroAnimation();
                return;

            case 21:
                drawDeleteConfirm();
                return;

            case 90:
                updateAndRender();
                if (flags[0] != 0) {
                    // The level box is 116 by 90, centred and lifted 20 pixels. On a 176 by 208
                    // screen it starts at (30, 39).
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
                        engine.drawUnit(graphics, directGraphics, scratch[5], 0, scratch[0] + scratch[3], scratch[2] + scratch[4], 0);
                        drawLabel(scratch[0] + scratch[3] + 35, scratch[2] + scratch[4] - scratch[6], new StringBuffer().append("Level ").append(idx + 1).toString());
                    }
                    break;
                }
                // Credit lines are drawn 10 pixels apart, with byteIndex as the line counter.
                scratch[0] = screenWidth / 2 - 36;
                scratch[1] = (screenHeight - 140) / 2 + 50;
                byteIndex = 0;
                for (int idx = 0; idx < 4; idx++) {
                    drawLabel(scratch[0], scratch[1] + byteIndex * 10, creditLines[idx]);
                    byteIndex++;
                }
                break;

            case 100:
                updateAndRender();
                return;

            case 101:
                drawMenuList();
                drawStatusMenu();
                return;

            case 102:
                drawMenuList();
                return;

            case 104:
                prepareFrame();
                drawMenu();
                drawPartyAndGold();
                drawSlotPanels();
                drawItemTooltip(hotspotX, itemTable[scratch[6]]);
                return;

            case 105:
                drawPartyAndGold();
                drawItemTooltip(hotspotX, itemTable[scratch[6]]);
                // abilities[6] holds the dialog geometry: [5] x, [4] y, [3] width 60. The second
                // entry is 18 pixels lower. Exactly one entry gets style 1, chosen by flags[2].
                // The first entry is drawn only when flags[1] is set.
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
                drawItemInfo();
                return;
            case 108:
                drawSettingsMenu();
                return;

            case 110:
                drawBottomBar();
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
                drawMenuList();
                drawDungeonList();
                return;
            case 35:
                drawHelp();
                return;
        }
    }

    protected final void drawSavedNotice() {
        graphics.setColor(0);
        // This is a 40 by 14 black box centred on screen, with the text centred inside it.
        graphics.setClip(screenWidth / 2 - 20, screenHeight / 2 - 7, 40, 14);
        graphics.fillRect(screenWidth / 2 - 20, screenHeight / 2 - 7, 40, 14);
        drawTextAligned("saved", screenWidth / 2, screenHeight / 2 - 3, (byte) 0, boardSize);
    }

    final void drawText(String text, int x, int y, byte color) {
        drawTextAligned(text, x, y, color, cellWidth);
    }

    final void drawTextAligned(String text, int x, int y, byte color, int align) {
        int pad1 = 0;
        int pad2 = 0;
        int width = engine.measureText(text);
        int startX;
        int startY;
        // align is compared with the current values of boardSize (centred) and cellHeight
        // (right-aligned). Any other value, such as cellWidth from drawText, draws left-aligned.
        // Centring 30-pixel text at x 88 starts at 73.
        if (align == boardSize) {
            startX = x - width / 2;
            startY = y;
        } else if (align == cellHeight) {
            startX = x - width;
            startY = y;
        } else {
            startX = x;
            startY = y;
        }
        // Each character advances by the width drawChar returns, and an empty string draws
        // nothing.
        for (int index = 0; index <= text.length() - 1; index++) {
            startX += engine.drawChar(graphics, text.charAt(index), startX, startY, color);
        }
    }

    // Updates every monster: its AI state, attacks on the player, death and respawn.
    protected final void updateUnits() {
        for (int slot = 0; slot < boxCount; slot++) {
            if (boxLives[slot] >= 0) {
                if (alive[slot] > 0) {
                    // The state in boxScale runs while actionTimers is positive, and the timer
                    // drops by one after each tick's work. At 0 a new state is chosen.
                    if (actionTimers[slot] > 0) {
                        switch (boxScale[slot]) {
                            case 1: // Idle
                                // A nonzero phaseCounter makes idle a cool-down before attacking.
                                // The actionTimers increment cancels the decrement at the end of
                                // the loop, so this idle lasts until the counter reaches
                                // durations[kind]. A zero counter is a plain pause that ends with
                                // the timer.
                                if (phaseCounter[slot] != 0) {
                                    phaseCounter[slot]++;
                                    if (phaseCounter[slot] == durations[boxKinds[slot]]) {
                                        boxScale[slot] = 4;
                                        // Set to -1 because the increment below runs in this same
                                        // tick, leaving the attack frame at 0.
                                        boxMoves[slot] = -1;
                                    }
                                    actionTimers[slot]++;
                                }
                                boxMoves[slot]++;
                                break;

                            case 2: // Mov
                            {
                                moveBox(slot);
                                break;
                            }

                            case 3: { // Seeking
                                if (boxPauses[slot] != 0) {
                                    moveBox(slot);
                                    break;
                                }
                                scratch[7] = playerPos[0] - boxTiles[slot][0];
                                scratch[8] = (playerPos[1] - boxTiles[slot][1]) - 1;
                                scratch[9] = (scratch[7] * scratch[7]) + (scratch[8] * scratch[8]);
                                // dy is measured against the row after the monster's row. A
                                // squared distance of 3 or less covers the eight surrounding tiles
                                // (1 or 2), since no two whole squares sum to 3.
                                if (scratch[9] <= 3) {  //Near player
                                    boxMoves[slot] = 1;
                                    // Starting at three durations minus two makes the hit land on
                                    // the second attack tick instead of after the full wind-up.
                                    // With d = 8 the counter goes 22, 23, 24 and hits at 24.
                                    phaseCounter[slot] = durations[boxKinds[slot]] * 3 - 2;
                                    boxScale[slot] = 4;
                                    break;
                                } else if (scratch[7] * scratch[8] != 0) {
                                    if (scratch[7] * scratch[8] < 0) {
                                        if (scratch[7] < 0) {
                                            boxDirs[slot] = 5;
                                        } else {
                                            boxDirs[slot] = 0;
                                        }
                                    } else if (scratch[7] < 0) {
                                        boxDirs[slot] = 1;
                                    } else {
                                        boxDirs[slot] = 4;
                                    }

                                    moveBox(slot);

                                    // On the last seeking tick the timer is 1. Switching to attack
                                    // with timer 2 and phaseCounter 1 makes every chase end in a
                                    // full wind-up. After the end-of-loop decrement the timer is
                                    // 1.
                                    if (actionTimers[slot] == 1) {
                                        boxScale[slot] = 4;
                                        boxMoves[slot] = 0;
                                        actionTimers[slot] = 2;
                                        phaseCounter[slot] = 1;
                                    }
                                }
                                break;
                            }

                            case 4: // Attack
                                /* Is player still near the enemy? */
                                scratch[1] = playerPos[0] - boxTiles[slot][0];
                                scratch[2] = (playerPos[1] - boxTiles[slot][1]) - 1;
                                scratch[0] = (scratch[1] * scratch[1]) + (scratch[2] * scratch[2]);
                                // A player at 0 HP is treated as far away, so it is not hit again
                                // and the monster leaves the attack state.
                                if (checkpoint[1] <= 0) {
                                    scratch[0] = 100;
                                }
                                if (scratch[0] <= 3) {
                                    phaseCounter[slot]++;
                                    // The attack cycle is timed by phaseCounter against d =
                                    // durations[kind]. The frame advances at 2d and the hit lands
                                    // at 3d. After the hit, idle restarts the counter at 1 and
                                    // hands back at d, so a player who stays close is hit every 3d
                                    // - 1 ticks (23 ticks when d is 8).
                                    if (phaseCounter[slot] == (durations[boxKinds[slot]]) * 2) {
                                        boxMoves[slot]++;
                                    }

                                    if (phaseCounter[slot] == (durations[boxKinds[slot]]) * 3) {
                                        // Attack
                                        popups[comboCounters[1]][0] = anchor2[0];
                                        popups[comboCounters[1]][1] = anchor2[1] - 30;
                                        popups[comboCounters[1]][3] = 8;
                                        popups[comboCounters[1]][4] = 1;
                                        // Damage is the kind's base D, less D / 10, plus
                                        // randomBelow(2 * (D / 10)), less half of combatStats[2].
                                        // For D = 50 that is 45 plus randomBelow(10), minus the
                                        // defence term. A result at or below 0 is replaced by 1 +
                                        // randomBelow(2).
                                        scratch[2] = damage[boxKinds[slot]] / 10;
                                        scratch[1] = (damage[boxKinds[slot]] - scratch[2] + engine.randomBelow(2 * scratch[2])) - combatStats[2] / 2;
                                        if (scratch[1] <= 0) {
                                            scratch[1] = 1 + engine.randomBelow(2);
                                        }
                                        checkpoint[1] -= scratch[1];
                                        popups[comboCounters[1]][2] = scratch[1];
                                        comboCounters[1]++;
                                        if (comboCounters[1] > 9) {
                                            comboCounters[1] = 6;
                                        }

                                        if (checkpoint[1] <= 0) {
                                            checkpoint[1] = 0;
                                            animFrames[2] = 30;
                                            actionType = 6;

                                            // Player defeated: deduct a loss scaled by level
                                            if (abilities[7][5] < 100) {
                                                scratch[1] = abilities[7][5] / 100;
                                            }
                                            // The loss is built from abilities[7][5] and [7][4] as
                                            // (a5 % 100) * 100 + a4 / 100, then scaled by level.
                                            // For a5 = 3 and a4 = 4500 at level 20 that is 300 +
                                            // 45 = 345, times 5 = 1725.
                                            scratch[0] = (abilities[7][5] % 100) * 100;
                                            scratch[0] += abilities[7][4] / 100;
                                            // Multiplier bands: levels 10 to 49 lose five times,
                                            // every other level below 130 (including 1 to 9) three
                                            // times, 130 to 219 twice, and 220 and up once.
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
                                            // remainder. At most one unit is borrowed. With
                                            // nothing to borrow, the low part stops at 0. Example:
                                            // {800, 2} minus 1725 gives {9075, 1}.
                                            if (experience[0] < 0) {
                                                if (experience[1] > 0) {
                                                    experience[1]--;
                                                    experience[0] += 10000;
                                                } else {
                                                    experience[0] = 0;
                                                }
                                            }

                                            // Dying during quest 10 with progress made resets that
                                            // progress and removes every item with id 6 from slots
                                            // 4 to 15.
                                            if (questState[0] == 10 && questState[1] != 0) {
                                                questState[1] = 0;
                                                for (int k = 4; k < 16; k++) {
                                                    if (itemTable[k][0] == 6) {
                                                        itemTable[k][0] = -1;
                                                        itemTable[k][1] = 0;
                                                    }
                                                    for (int n = 0; n < 9; n++) {
                                                        dialogTable[dialogIndex][n] = 0;
                                                    }
                                                    dialogTable[dialogIndex][2] = -1;
                                                    dialogTable[dialogIndex][0] = anchor2[0];
                                                    dialogTable[dialogIndex][1] = anchor2[1] + 7;
                                                    dialogTable[dialogIndex][2] = 6;
                                                    dialogIndex++;
                                                    if (dialogIndex > 3) {
                                                        dialogIndex = 0;
                                                    }
                                                }
                                            }

                                            // State is saved right after the experience loss and
                                            // quest reset are applied.
                                            saveState();
                                            hiddenCount = 0;
                                        } else if (checkpoint[1] < 11) {
                                            comboCounter[0] -= 2;
                                            if (comboCounter[0] < 0) {
                                                comboCounter[0] = 0;
                                            }
                                        }
                                        boxScale[slot] = 1;
                                        phaseCounter[slot] = 1;
                                        boxMoves[slot] = 0;

                                        // Players at level 35 or more also run attackMonster(1,
                                        // slot) after every hit they take.
                                        if (level >= 35) {
                                            attackMonster(1, slot);
                                        }
                                    }

                                } else if (engine.chance(50)) {
                                    boxScale[slot] = 3;
                                    actionTimers[slot] = 2 + engine.randomBelow(5);
                                    boxMoves[slot] = 0;
                                } else {
                                    boxScale[slot] = 1;
                                    actionTimers[slot] = 6;
                                    phaseCounter[slot] = 0;
                                }
                                actionTimers[slot]++;
                                break;

                            case 6: // Dead
                                // boxMoves counts down the death frames. Once it drops below 0 the
                                // slot is emptied and respawns after 70 ticks, unless a quest
                                // below sets a longer wait.
                                boxMoves[slot]--;
                                if (boxMoves[slot] < 0) {
                                    boxLives[slot] = -1;
                                    alive[slot] = 0;
                                    boxScale[slot] = 0;
                                    respawnTimers[slot] = 70;

                                    // A kill heals the player by a hundredth of the kind's
                                    // boxHealth, at least 1. It also refills checkpoint[3] by
                                    // checkpoint[2] times a bonusTable[1] percentage chosen by
                                    // itemTable[1][4]: 200 at 15 adds 30. Both values are then
                                    // capped at checkpoint[0] and checkpoint[2].
                                    scratch[0] = boxHealth[boxKinds[slot]] / 100;
                                    if (scratch[0] == 0) {
                                        scratch[0] = 1;
                                    }
                                    scratch[1] = 0;
                                    if (checkpoint[1] < 11) {
                                        scratch[1] = 1;
                                    }
                                    checkpoint[1] += scratch[0];
                                    checkpoint[3] += checkpoint[2] * bonusTable[1][itemTable[1][4]] / 100;

                                    // Mirror of the low-HP penalty: crossing from 10 or less to
                                    // above 10 restores 2, unless itemTable[2][2] is set, which
                                    // cancels the restore.
                                    if (scratch[1] != 0 && checkpoint[1] > 10) {
                                        comboCounter[0] += 2;
                                        if (itemTable[2][2] != 0) {
                                            comboCounter[0] -= 2;
                                        }
                                    }

                                    if (checkpoint[1] > checkpoint[0]) {
                                        checkpoint[1] = checkpoint[0];
                                    }
                                    if (checkpoint[3] > checkpoint[2]) {
                                        checkpoint[3] = checkpoint[2];
                                    }

                                    // Quest progress for this kill
                                    scratch[0] = 1;
                                    switch (questState[0]) {
                                        case 1:
                                        {
                                            if (questState[1] < questState[2] && stage == 0) {
                                                if (boxKinds[slot] == 0) {
                                                    questState[1]++;
                                                }
                                            }
                                            break;
                                        }
                                        case 4:
                                        {
                                            if (questState[1] < questState[2] && stage == 0) {
                                                if (boxKinds[slot] == 3) {
                                                    playEvent(1);
                                                    questState[1]++;
                                                    for (int k = 0; k < 9; k++) {
                                                        dialogTable[dialogIndex][k] = 0;
                                                    }
                                                    dialogTable[dialogIndex][2] = -1;
                                                    dialogTable[dialogIndex][0] = boxPixels[slot][0];
                                                    dialogTable[dialogIndex][1] = boxPixels[slot][1];
                                                    dialogTable[dialogIndex][2] = 4;
                                                    // dialogTable is a ring of four entries, and
                                                    // dialogIndex wraps from 3 back to 0.
                                                    dialogIndex++;
                                                    if (dialogIndex > 3) {
                                                        dialogIndex = 0;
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
                                                if (boxKinds[slot] == 4) {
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
                                                    // k - 18 maps to abilities[0][2..4], the three slots
                                                    // marked for this quest.
                                                    if (slot == abilities[0][k - 18]) {
                                                        scratch[1] = 1;
                                                        respawnTimers[slot] = 500;
                                                        break;
                                                    }
                                                }
                                                if (scratch[1] != 0) {
                                                    for (int k = 0; k < 9; k++) {
                                                        dialogTable[dialogIndex][k] = 0;
                                                    }
                                                    dialogTable[dialogIndex][2] = -1;
                                                    dialogTable[dialogIndex][0] = boxPixels[slot][0];
                                                    dialogTable[dialogIndex][1] = boxPixels[slot][1];
                                                    dialogTable[dialogIndex][2] = 6;
                                                    dialogIndex++;
                                                    if (dialogIndex > 3) {
                                                        dialogIndex = 0;
                                                    }
                                                    scratch[0] = 0;
                                                }
                                            }
                                            break;
                                        }
                                        case 13:
                                        {
                                            if (questState[1] < questState[2] && stage == 3) {
                                                if (boxKinds[slot] == 12) {
                                                    // Killing kind 12 on stage 3 ends the quest at once:
                                                    // state becomes 17 and progress is set to the
                                                    // target.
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
                                                        // Clearing the entry means each marked monster
                                                        // counts only once toward progress.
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
                                        dialogSize[0] = boxKinds[slot];
                                        dialogSize[1] = 0;
                                        dialogSize[2] = stage;

                                        engine.planEnemyAction(slot, 1);
                                    }
                                    gainExperience(slot);
                                }
                                break;
                        }

                        actionTimers[slot]--;
                    } else {
                        // A new state lasts scratch[0] ticks, which is 1 plus four times
                        // randomBelow(2). chance(40) picks a plain idle with no countdown.
                        // Otherwise attackChance[kind] picks wandering, and failing both the
                        // monster seeks.
                        scratch[0] = 1 + engine.randomBelow(2) * 4;
                        boxPauses[slot] = 0;
                        boxMoves[slot] = 0;

                        if (engine.chance(40)) {
                            boxScale[slot] = 1;
                            actionTimers[slot] = scratch[0];
                            phaseCounter[slot] = 0;
                        } else if (engine.chance(attackChance[boxKinds[slot]])) {
                            scratch[1] = engine.randomBelow(4);
                            // Values above 1 are shifted by 2, so 2 and 3 become 4 and 5, matching
                            // the codes seeking uses.
                            if (scratch[1] > 1) {
                                scratch[1] += 2;
                            }
                            boxScale[slot] = 2;
                            boxDirs[slot] = scratch[1];
                            actionTimers[slot] = scratch[0];
                        } else {
                            boxScale[slot] = 3;
                            actionTimers[slot] = scratch[0];
                        }

                        boxMoves[slot] = 0;
                    }
                }
            } else {
                // boxLives below 0 marks an empty slot counting down to respawn.
                respawnTimers[slot]--;

                // Respawn monster
                if (respawnTimers[slot] < 1) {
                    boxTiles[slot][0] = engine.unpackByte(boxPositions[stage][slot], 0);
                    boxTiles[slot][1] = engine.unpackByte(boxPositions[stage][slot], 1);
                    // Pixel positions are tile positions times 7, so tile (12, 5) starts at (84,
                    // 35).
                    boxPixels[slot][0] = boxTiles[slot][0] * 7;
                    boxPixels[slot][1] = boxTiles[slot][1] * 7;
                    boxScale[slot] = 1;
                    actionTimers[slot] = 6;
                    // A respawned monster returns at full boxHealth for its kind and pauses 6
                    // ticks before choosing a state.
                    boxLives[slot] = boxHealth[boxKinds[slot]];
                    boxMoves[slot] = 0;
                    boxSteps[slot] = 0;
                    boxPauses[slot] = 0;
                    phaseCounter[slot] = 0;
                }
            }
        }
    }

    /**
     * State 1 is the value playSound treats as finished. Forgetting the sound here keeps playSound
     * from stopping it again. Only arrowSound has this listener.
     */
    public final void soundStateChanged(Sound sound, int state) {
        if (state == 1) {
            bgmSound = null;
        }
    }

    protected final void initSound() {
        try {
            // If creation fails, arrowSound keeps its null default and later play calls fail
            // inside playSound's catch.
            arrowSound = new Sound(packedData, 1);
            arrowSound.setSoundListener(this);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Init Sound:").append(e).toString());
        }
    }

    protected final void playEvent(int event) {
        // Sound plays only when settings[0] is nonzero, and only event 2 has a sound.
        if (settings[0] != 0) {
            switch (event) {
                case 2:
                    playSound("arrow");
                    break;
            }
        }
    }

    public final void playSound(String name) {
        int index = 0;
        Sound next = null;
        if (name.equals("arrow")) {
            next = arrowSound;
        }
        // Any sound still playing is stopped first, even for an unknown name. An unknown name or a
        // null sound leaves bgmSound null, and the play call then throws inside the try.
        if (bgmSound != null && bgmSound.getState() != 1) {
            bgmSound.stop();
        }
        bgmSound = next;
        try {
            bgmSound.play(1);
        } catch (Exception e) {
        }
    }
}
