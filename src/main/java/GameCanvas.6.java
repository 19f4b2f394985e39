import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are kept both as tiles of a 60 x 60 map and as pixels at 7 per tile. Direction codes
 * 0, 4, 5 and 1 step (x+1, y-1), (x+1, y+1), (x-1, y+1) and (x-1, y-1), with y changing only on
 * every other step.
 */
final class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    protected boolean running = true;
    Thread thread = null;
    boolean busy;
    Graphics graphics;
    DirectGraphics directGraphics;
    int frameCount;
    MuElf engine;
    Image statusIcons = null;
    int currentSave;
    /**
     * 225 ints, with 16 bits used in each, cover the 3600 tiles of a 60 x 60 grid. updateEnemies
     * and moveBox read it, and loadWallMask replaces it.
     */
    public int[] levelSlots = new int[225];
    protected int[] scrollTile = {0, 0};
    /**
     * This uses the same packing as levelSlots but only movePlayer reads it. resetLevel reloads it
     * for stages 0, 2 and 3 and leaves it unchanged for the rest.
     */
    int[] walls = new int[225];
    int scrollOffset = 0;
    int stage = 0;
    int prevStage = 0;
    /**
     * The loop counters and scratch are shared by every method here, so a called method clobbers
     * its caller's values. movePlayer and moveBox keep their undo state in scratch slots 0, 1, 2,
     * 5 and 6, away from slots 3 and 4, which the mask lookup uses.
     */
    public int loopI;
    public int loopJ;
    public int loopK;
    public int loopL;
    public int[] scratch = new int[10];
    public int[] dims = new int[2];
    public int[] startScroll = new int[2];
    public int scrollX;
    public int scrollY;
    public int scrolling;
    public int[][] objectData;
    public int[] bounds;
    public int playerDir;
    public int[] playerTile;
    public int[] playerPos;
    public int playerStep;
    public int playerState;
    public int[] misc;
    public int stateTimer;
    public int[] anim;
    public int waterDirection;
    public int[] charge;
    public int[] questParams;
    public int[][] monsterData;
    public int[][] enemyXYs;
    public int[] monsterTypes;
    public int[] monsters;
    public int spawnEnabled;
    public int deathCounter;
    public int[][] popups;
    public int[] levelSpecialStates;
    public int playerInvincibleTimer;
    public int eventState;
    public int[][] events;
    public int eventCount;
    protected int[][] objectPositions;
    protected byte[][] stageObjectTypes;
    protected short[] kindSprites;
    protected short[] kindSpeeds;
    protected int[] kindHealth;
    protected short[][] spriteSizes;
    protected int howManyObjects;
    public int[] objectKinds;
    public int[] objectActive;
    public int[] objectDir;
    public int[][] objectTile;
    public int[][] objectPos;
    public int[] objectStep;
    public int[] objectHalfStep;
    public int[] objectState;
    public int[] objectHealth;
    public int[] objectTimer;
    public int[] objectMoveCount;
    public int[][] speeds;
    protected int[][] slots;
    protected String[] textStack;

    /**
     * A slot is live while monsters[i] > 0 and is counted down once per call. The tile position
     * (x, y, step) is in monsterData[i] and the pixel position is in enemyXYs[i], and the two
     * advance separately.
     */
    public final void updateEnemies() {
        loopI = 0;
        while (loopI < 15) {
            if (monsters[loopI] > 0) {
                scratch[1] = 0;
                switch (monsterTypes[loopI]) {
                    case 0:
                        // Each call moves one tile in x. On even steps it moves one more in x and
                        // one in y, so two calls cover 3 tiles in x and 1 in y. Reaching the edge
                        // marks the slot for removal.
                        if (monsterData[loopI][0] < 59) {
                            if (monsterData[loopI][1] > 0) {
                                monsterData[loopI][0]++;
                                if (monsterData[loopI][2] % 2 == 0) {
                                    monsterData[loopI][0]++;
                                    monsterData[loopI][1]--;
                                }
                                monsterData[loopI][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;

                    case 4:
                        if (monsterData[loopI][0] < 59) {
                            if (monsterData[loopI][1] < 59) {
                                monsterData[loopI][0]++;
                                if (monsterData[loopI][2] % 2 == 0) {
                                    monsterData[loopI][0]++;
                                    monsterData[loopI][1]++;
                                }
                                monsterData[loopI][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;

                    case 5:
                        if (monsterData[loopI][0] > 1) {
                            if (monsterData[loopI][1] < 59) {
                                monsterData[loopI][0]--;
                                if (monsterData[loopI][2] % 2 == 0) {
                                    monsterData[loopI][0]--;
                                    monsterData[loopI][1]++;
                                }
                                monsterData[loopI][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;

                    case 1:
                        if (monsterData[loopI][0] > 0) {
                            if (monsterData[loopI][1] > 0) {
                                monsterData[loopI][0]--;
                                if (monsterData[loopI][2] % 2 == 0) {
                                    monsterData[loopI][0]--;
                                    monsterData[loopI][1]--;
                                }
                                monsterData[loopI][2]++;
                            } else {
                                scratch[1] = 1;
                            }
                        } else {
                            scratch[1] = 1;
                        }
                        break;
                }
                // Both outcomes end the slot in this call. The sprite is still drawn once below,
                // the pixel position does not advance, and the deathCounter rule applies.
                if (scratch[1] != 0) {
                    monsters[loopI] = 0;
                } else {
                    // Stages 1 and 6 never test the mask, so nothing there is blocked.
                    if (stage == 1 || stage == 6) {
                        scratch[4] = 0;
                    } else {
                        // blocked-tile bit of a 60x60 grid, 16 tiles per int
                        scratch[3] = monsterData[loopI][1] * 60 + monsterData[loopI][0];
                        // Example: tile (5, 2) gives index 2 * 60 + 5 = 125, so word 125 / 16 = 7
                        // and bit 125 % 16 = 13. The zero branch gives the same result as a shift
                        // by 0.
                        scratch[4] = scratch[3] % 16;
                        if (scratch[4] != 0) {
                            scratch[4] = levelSlots[scratch[3] / 16] >> scratch[4] & 1;
                        } else {
                            scratch[4] = levelSlots[scratch[3] / 16] & 1;
                        }
                    }
                    if (scratch[4] != 0) {
                        monsters[loopI] = 1;
                    } else {
                        loopJ = 0;
                        while (loopJ < howManyObjects) {
                            if (objectActive[loopJ] != 0 && objectHealth[loopJ] > 0) {
                                scratch[0] = spriteSizes[kindSprites[objectKinds[loopJ]]][1] / 2;
                                // A hit needs both the x test and the y test to pass. The y test
                                // uses half the sprite height, held in scratch[0].
                                if (engine.getXY(objectPos[loopJ][0] - spriteSizes[kindSprites[objectKinds[loopJ]]][0] / 2, enemyXYs[loopI][0] - 5, spriteSizes[kindSprites[objectKinds[loopJ]]][0])
                                        && engine.getXY(objectPos[loopJ][1] - scratch[0], enemyXYs[loopI][1] - 5, scratch[0])) {
                                    // On a hit the count is set to 1, so the slot is gone after
                                    // this call. The object's speed is set to 3 per axis in the
                                    // monster's own travel direction.
                                    playerInvincibleTimer = 4;
                                    monsters[loopI] = 1;
                                    attackMonster(0, loopJ);
                                    switch (monsterTypes[loopI]) {
                                        case 0:
                                            speeds[loopJ][0] = 3;
                                            speeds[loopJ][1] = -3;
                                            break;

                                        case 4:
                                            speeds[loopJ][0] = 3;
                                            speeds[loopJ][1] = 3;
                                            break;

                                        case 5:
                                            speeds[loopJ][0] = -3;
                                            speeds[loopJ][1] = 3;
                                            break;

                                        case 1:
                                            speeds[loopJ][0] = -3;
                                            speeds[loopJ][1] = -3;
                                            break;
                                    }
                                    // This cycles from 0 to 5, one step per hit.
                                    levelSpecialStates[0]++;
                                    if (levelSpecialStates[0] > 5) {
                                        levelSpecialStates[0] = 0;
                                    }
                                }
                            }
                            loopJ++;
                        }
                    }
                }
                // Types 0 and 1 use sprite waterDirection and types 4 and 5 use the next one. type
                // % 4 (0 or 1) is passed as the last argument.
                scratch[0] = monsterTypes[loopI] / 4 + waterDirection;
                engine.drawSpriteU(graphics, directGraphics, scratch[0], enemyXYs[loopI][0] - scrollX, enemyXYs[loopI][1] - scrollY, monsterTypes[loopI] % 4);
                // Above 4, a second sprite four further on is drawn at the same spot.
                if (waterDirection > 4) {
                    engine.drawSpriteU(graphics, directGraphics, scratch[0] + 4, enemyXYs[loopI][0] - scrollX, enemyXYs[loopI][1] - scrollY, monsterTypes[loopI] % 4);
                }
                monsters[loopI]--;
                if (monsters[loopI] > 0) {
                    if (monsterTypes[loopI] % 4 != 0) {
                        // Pixel x moves 15 per call, leftward for types 1 and 5. y is then
                        // recomputed as x * [3] / 3 + [2], truncating toward zero. Example: x 60,
                        // [3] 2 and [2] 10 give y 50.
                        enemyXYs[loopI][0] -= 15;
                    } else {
                        enemyXYs[loopI][0] += 15;
                    }
                    enemyXYs[loopI][1] = enemyXYs[loopI][0] * enemyXYs[loopI][3] / 3 + enemyXYs[loopI][2];
                } else {
                    // Only slots 1, 4, 7, 10 and 13 lower deathCounter when they end.
                    scratch[3] = loopI % 3;
                    if (scratch[3] == 1) {
                        deathCounter--;
                    }
                }
            }
            loopI++;
        }
        if (charge[1] < 100) {
            charge[1]++;
        }
        // A hit sets this to 4 above, so it reads 3 once this call returns.
        if (playerInvincibleTimer > 0) {
            playerInvincibleTimer--;
        }
    }

    /**
     * Each live popup rises 3 pixels per call. Rows 0 to 5 use style 0 when [4] is nonzero and
     * style 1 otherwise, and rows 6 to 9 always use style 0.
     */
    private void updatePopups() {
        loopI = 0;
        while (loopI < 6) {
            if (popups[loopI][3] > 0) {
                popups[loopI][1] -= 3;
                popups[loopI][3]--;
                textStack[0] = String.valueOf(popups[loopI][2]);
                if (popups[loopI][4] != 0) {
                    drawTextStyled(popups[loopI][0] - scrollX, popups[loopI][1] - scrollY, textStack[0], 1, (byte)0);
                } else {
                    drawTextStyled(popups[loopI][0] - scrollX, popups[loopI][1] - scrollY, textStack[0], 1, (byte)1);
                }
            }
            loopI++;
        }
        loopI = 6;
        while (loopI < 10) {
            if (popups[loopI][3] > 0) {
                popups[loopI][1] -= 3;
                popups[loopI][3]--;
                textStack[0] = String.valueOf(popups[loopI][2]);
                drawTextStyled(popups[loopI][0] - scrollX, popups[loopI][1] - scrollY, textStack[0], 1, (byte)0);
            }
            loopI++;
        }
    }

    final void drawCountdown() {
        scratch[1] = 0;
        // The lift above the player by slots[7][3] is 4 → 6, 3 → 22, 2 → 29 and 1 → 33 pixels.
        // Other values draw with no lift.
        switch (slots[7][3]) {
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
        loopI = 0;
        while (loopI < 2) {
            engine.drawImageMirrored(graphics, directGraphics, playerPos[0] - scrollX, playerPos[1] - scratch[1] - scrollY, statusIcons, 9, 18, 9, 17, loopI);
            loopI++;
        }

        // This is decremented on every call with no lower bound here.
        slots[7][3]--;
    }

    /**
     * The box is read from scratch: x in [0], y in [2] and height in [3]. scratch[1], [3] and [4]
     * are overwritten. Example: x 10, y 20 and height 30 give a right edge of 124 and a bottom of
     * 50.
     */
    public final void drawFrame() {
        scratch[1] = scratch[0] + 114;
        // The bottom must be taken before scratch[3] is reused below.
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

    public final void drawText(int i, int j, String s) {
        drawString(s, i, j, (byte)0);
    }

    public final void drawTextStyled(int i, int j, String s, int k, byte byte0) {
        drawString(s, i, j, byte0);
    }

    public final void drawLineClipped(int i, int j, int k, int l) {
        // The clip is 2 larger so both end pixels fall inside, and it assumes k >= i and l >= j.
        // The clip stays set after return.
        graphics.setClip(i, j, k - i + 2, l - j + 2);
        graphics.drawLine(i, j, k, l);
    }

    public final void fillRectClipped(int i, int j, int k, int l) {
        // The clip equals the rect, so k <= i or l <= j draws nothing.
        graphics.setClip(i, j, k - i, l - j);
        graphics.fillRect(i, j, k - i, l - j);
    }

    public final void drawRectClipped(int i, int j, int k, int l) {
        graphics.setClip(i, j, k - i + 2, l - j + 2);
        graphics.drawRect(i, j, k - i, l - j);
    }

    /**
     * Unlisted indices leave the current color unchanged.
     */
    public final void setPaletteColor(int i) {
        switch (i) {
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

    /**
     * Stages not listed keep the previous array.
     */
    public final void loadWallMask() {
        switch (stage) {
            case 0:
                levelSlots = engine.loadIntArray("G_N3Move");
                break;

            case 3:
                levelSlots = engine.loadIntArray("G_D2Move");
                break;

            case 4:
                levelSlots = engine.loadIntArray("G_D3Move");
                break;

            case 5:
                levelSlots = engine.loadIntArray("G_D4Move");
                break;

            case 1:
            case 2:
            case 6:
                levelSlots = engine.loadIntArray("G_DMove");
                break;
        }
    }

    final void resetLevel() {
        loopI = 0;
        while (loopI < 3) {
            loopJ = 0;
            while (loopJ < 4) {
                // -1 marks an unset row. Each stage fills only rows 0 and 1, some of them only
                // past a questParams[0] threshold.
                objectData[loopI][loopJ] = -1;
                loopJ++;
            }
            loopI++;
        }
        howManyObjects = 15;
        loadWallMask();
        switch (stage) {
            case 0:
                walls = engine.loadIntArray("G_NMove");
                if (questParams[0] > 7) {
                    objectData[0][0] = 408;
                    objectData[0][1] = 151;
                    objectData[0][2] = 0;
                    objectData[0][3] = 1;
                }
                if (questParams[0] > 10) {
                    objectData[1][0] = 17;
                    objectData[1][1] = 180;
                    objectData[1][2] = 0;
                    objectData[1][3] = 6;
                }
                // The entry tile is chosen by slots[0][1]. Any unlisted value keeps the playerTile
                // already set.
                switch (slots[0][1]) {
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
                walls = engine.loadIntArray("G_DMove");
                objectData[0][0] = 214;
                objectData[0][1] = 16;
                objectData[0][2] = 1;
                objectData[0][3] = 1;
                objectData[1][0] = 395;
                objectData[1][1] = 400;
                objectData[1][2] = 1;
                objectData[1][3] = 3;
                switch (slots[0][1]) {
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
                walls = engine.loadIntArray("G_D2Move");
                objectData[0][0] = 400;
                objectData[0][1] = 400;
                objectData[0][2] = 1;
                objectData[0][3] = 2;
                if (questParams[0] > 13) {
                    objectData[1][0] = 25;
                    objectData[1][1] = 14;
                    objectData[1][2] = 1;
                    objectData[1][3] = 0;
                }
                switch (slots[0][1]) {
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
                objectData[0][0] = 14;
                objectData[0][1] = 220;
                objectData[0][2] = 0;
                objectData[0][3] = 0;
                if (questParams[0] > 10) {
                    objectData[1][0] = 385;
                    objectData[1][1] = 21;
                    objectData[1][2] = 1;
                    objectData[1][3] = 2;
                }
                switch (slots[0][1]) {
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
                objectData[0][0] = 407;
                objectData[0][1] = 157;
                objectData[0][2] = 0;
                objectData[0][3] = 0;
                playerTile[0] = 54;
                playerTile[1] = 22;
                howManyObjects = 15;
                break;
        }
        scratch[3] = -1;
        loopI = 0;
        while (loopI < howManyObjects) {
            objectKinds[loopI] = stageObjectTypes[stage][loopI];
            // Bytes 0 and 1 of the packed position are the tile x and y.
            objectTile[loopI][0] = engine.unpackByte(objectPositions[stage][loopI], 0);
            objectTile[loopI][1] = engine.unpackByte(objectPositions[stage][loopI], 1);
            objectPos[loopI][0] = objectTile[loopI][0] * 7;
            objectPos[loopI][1] = objectTile[loopI][1] * 7;
            objectStep[loopI] = 0;
            objectHalfStep[loopI] = 0;
            objectState[loopI] = 1;
            objectTimer[loopI] = 0;
            objectMoveCount[loopI] = 0;
            speeds[loopI][0] = 0;
            speeds[loopI][1] = 0;
            objectHealth[loopI] = kindHealth[objectKinds[loopI]];
            // Objects start inactive, so the enemy hit test skips them until objectActive is set.
            objectActive[loopI] = 0;
            loopI++;
        }

        loopI = 0;
        while (loopI < 15) {
            // -4 is not above 0, so every slot starts idle.
            monsters[loopI] = -4;
            loopI++;
        }

        spawnEnabled = 1;
        deathCounter = 0;
        playerInvincibleTimer = 0;
        loopI = 0;
        while (loopI < 10) {
            popups[loopI][3] = 0;
            loopI++;
        }

        levelSpecialStates[0] = 0;
        levelSpecialStates[1] = 6;
        loopI = 0;
        while (loopI < 4) {
            loopJ = 0;
            while (loopJ < 9) {
                if (loopJ == 2) {
                    // Column 2 starts at -1 and every other column starts at 0.
                    events[loopI][loopJ] = -1;
                } else {
                    events[loopI][loopJ] = 0;
                }
                loopJ++;
            }
            loopI++;
        }

        eventCount = 0;
        eventState = 0;
        // These +5 pixel coordinates last only if the step taken by updatePlayer below is blocked.
        // A free step makes movePlayer overwrite them with tile * 7.
        playerPos[0] = playerTile[0] * 7 + 5;
        playerPos[1] = playerTile[1] * 7 + 5;
        playerStep = 0;
        playerDir = 4;
        stateTimer = 0;
        // Only the value 1 takes effect. This call and the next both run state 2, and the
        // decrement to -1 on the second call switches to state 1.
        stateTimer = 1;
        playerState = 2;
        scrolling = 1;
        // playerDir is 4 here, so movePlayer tries one step with x + 1 and y + 1 before the camera
        // is placed.
        updatePlayer();
        loadStageImages();
        engine.loadMapData(stage);
    }

    public final void updatePlayer() {
        switch (playerState) {
            case 1:
                // This is an idle cycle of 11 calls. stateTimer runs 0, -2, -4, -2, 0 over anim[0]
                // 6 to 9 and is reset at 10.
                if (anim[0] > 9) {
                    anim[0] = 0;
                    stateTimer = 0;
                } else if (anim[0] > 7) {
                    stateTimer += 2;
                } else if (anim[0] > 5) {
                    stateTimer -= 2;
                }
                anim[0]++;
                return;

            case 2:
                movePlayer();
                // anim[1] runs -2, -4, -2, 0 over anim[0] 0 to 3 and is reset at 4.
                if (anim[0] > 3) {
                    anim[0] = 0;
                    anim[1] = 0;
                } else if (anim[0] > 1) {
                    anim[1] += 2;
                } else if (anim[0] >= 0) {
                    anim[1] -= 2;
                }
                anim[0]++;
                // The camera tile is the player tile minus startScroll, clamped to 0..dims.
                // Example: player (30, 20) and startScroll (8, 10), within dims, give camera (22,
                // 10), so scrollX is 154 and scrollY is 70 plus scrollOffset.
                scrollTile[0] = playerTile[0] - startScroll[0];
                scrollTile[1] = playerTile[1] - startScroll[1];
                if (scrollTile[0] < 0) {
                    scrollTile[0] = 0;
                } else if (scrollTile[0] > dims[0]) {
                    scrollTile[0] = dims[0];
                }
                // Clamping vertically also drops the half-step offset, so the camera rests on a
                // tile row.
                if (scrollTile[1] < 0) {
                    scrollTile[1] = 0;
                    scrollOffset = 0;
                } else if (scrollTile[1] > dims[1]) {
                    scrollTile[1] = dims[1];
                    scrollOffset = 0;
                }
                scrollX = scrollTile[0] * 7;
                scrollY = scrollTile[1] * 7 + scrollOffset;
                stateTimer--;
                if (stateTimer < 0) {
                    scrolling = 0;
                    playerState = 1;
                    anim[0] = 0;
                    anim[1] = 0;
                    stateTimer = 0;
                    return;
                }
                break;

            case 6:
                anim[2]--;
                // This restarts at stage 0 with entry 20, which is tile (21, 17). resetLevel sets
                // playerState to 2, so this branch does not repeat. The misc copies are taken
                // after computeStats and computeExperience run.
                if (anim[2] < 0) {
                    stage = 0;
                    slots[0][1] = 20;
                    resetLevel();
                    computeStats();
                    computeExperience();
                    misc[1] = misc[0];
                    misc[3] = misc[2];
                    currentSave = 100;
                }
                break;
        }
    }

    /**
     * y changes by the parity of playerStep, which rises when moving right and falls when moving
     * left, so reversing keeps the alternation. Example: tile (10, 20), step 1, direction 0 gives
     * tile (11, 19), step 2, offset 3 and pixel (77, 136).
     */
    public final void movePlayer() {
        scratch[0] = playerTile[0];
        scratch[1] = playerTile[1];
        scratch[2] = playerStep;
        scratch[5] = playerPos[0];
        scratch[6] = playerPos[1];
        scrollOffset = 0;
        // Any other playerDir leaves the tile as it is, but the mask is still tested.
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
            // This is the same packed lookup as for monsters and objects, but it reads walls
            // rather than levelSlots, so the player and the others are tested against different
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

    /**
     * This returns 1 only when the mask blocks the new tile, after undoing the step. Leaving the
     * tile band, a half-step call and a free step all return 0.
     */
    protected final int moveBox(int i) {
        // Speed-3 kinds split a step over two calls. The first moves the tile, 4 (right) or 3
        // (left) pixels in x and 3 in y, and the second adds 5 in x and 2 in y. Example, direction
        // 4: +4, +3, then +5, +2.
        if (objectHalfStep[i] != 0) {
            switch (objectDir[i]) {
                case 0:
                    objectPos[i][0] += 5;
                    objectPos[i][1] -= 2;
                    break;

                case 4:
                    objectPos[i][0] += 5;
                    objectPos[i][1] += 2;
                    break;

                case 5:
                    objectPos[i][0] -= 5;
                    objectPos[i][1] += 2;
                    break;

                case 1:
                    objectPos[i][0] -= 5;
                    objectPos[i][1] -= 2;
                    break;
            }
            objectHalfStep[i] = 0;
        } else {
            scratch[0] = objectTile[i][0];
            scratch[1] = objectTile[i][1];
            scratch[2] = objectStep[i];
            scratch[5] = objectPos[i][0];
            scratch[6] = objectPos[i][1];
            switch (objectDir[i]) {
                case 0:
                    if (objectTile[i][0] < 57 && objectTile[i][1] > 2) {
                        objectTile[i][0]++;
                        if (kindSpeeds[objectKinds[i]] == 3) {
                            objectPos[i][0] += 4;
                        } else {
                            objectPos[i][0] += 7;
                        }
                        if (objectStep[i] % 2 != 0) {
                            objectTile[i][1]--;
                        }
                        // Other kinds move 7 pixels in x and kindSpeeds pixels in y within one
                        // call.
                        objectPos[i][1] -= kindSpeeds[objectKinds[i]];
                        objectStep[i]++;
                    } else {
                        return 0;
                    }
                    break;

                case 4:
                    if (objectTile[i][0] < 57 && objectTile[i][1] < 57) {
                        objectTile[i][0]++;
                        if (kindSpeeds[objectKinds[i]] == 3) {
                            objectPos[i][0] += 4;
                        } else {
                            objectPos[i][0] += 7;
                        }
                        if (objectStep[i] % 2 != 0) {
                            objectTile[i][1]++;
                        }
                        objectPos[i][1] += kindSpeeds[objectKinds[i]];
                        objectStep[i]++;
                    } else {
                        return 0;
                    }
                    break;

                case 5:
                    if (objectTile[i][0] > 2 && objectTile[i][1] < 57) {
                        objectTile[i][0]--;
                        if (kindSpeeds[objectKinds[i]] == 3) {
                            objectPos[i][0] -= 3;
                        } else {
                            objectPos[i][0] -= 7;
                        }
                        if (objectStep[i] % 2 == 0) {
                            objectTile[i][1]++;
                        }
                        objectPos[i][1] += kindSpeeds[objectKinds[i]];
                        objectStep[i]--;
                    } else {
                        return 0;
                    }
                    break;

                case 1:
                    if (objectTile[i][0] > 2 && objectTile[i][1] > 2) {
                        objectTile[i][0]--;
                        if (kindSpeeds[objectKinds[i]] == 3) {
                            objectPos[i][0] -= 3;
                        } else {
                            objectPos[i][0] -= 7;
                        }
                        if (objectStep[i] % 2 == 0) {
                            objectTile[i][1]--;
                        }
                        objectPos[i][1] -= kindSpeeds[objectKinds[i]];
                        objectStep[i]--;
                    } else {
                        return 0;
                    }
                    break;
            }
            if (stage == 1 || stage == 6) {
                scratch[4] = 0;
            } else {
                scratch[3] = objectTile[i][1] * 60 + objectTile[i][0];
                scratch[4] = scratch[3] % 16;
                if (scratch[4] != 0) {
                    scratch[4] = levelSlots[scratch[3] / 16] >> scratch[4] & 1;
                } else {
                    scratch[4] = levelSlots[scratch[3] / 16] & 1;
                }
            }
            if (scratch[4] != 0) {
                // blocked: undo the step and report the collision
                objectTile[i][0] = scratch[0];
                objectTile[i][1] = scratch[1];
                objectStep[i] = scratch[2];
                objectPos[i][0] = scratch[5];
                objectPos[i][1] = scratch[6];
                objectHalfStep[i] = 0;
                return 1;
            }
            if (kindSpeeds[objectKinds[i]] == 3) {
                objectHalfStep[i] = 1;
            }
            // This counts completed tile steps only. An objectDir outside 0, 1, 4 and 5 still
            // counts here when its current tile is free.
            objectMoveCount[i]++;
        }
        return 0;
    }
}
