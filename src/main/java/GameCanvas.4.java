import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, SoundListener {

    protected boolean running = true;
    Thread thread;
    boolean busy;
    Graphics graphics;
    DirectGraphics directGraphics;
    MuElf engine;
    int cellWidth = 20;
    int cellHeight = 24;
    Image shadowImage;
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
    /**
     * Indexed by questState[0]. Each row is {end, start} of a line range in the quest text. Rows
     * 1, 4, 7, 10, 13 and 16 hold one-line ranges that drawQuestPanel reads from myquest.txt; the
     * other rows are read from quest.txt.
     */
    protected final int[][] levelTable = {{11, 0}, {1, 0}, {13, 11}, {22, 13}, {2, 1}, {30, 22}, {40, 30}, {3, 2}, {42, 40},
            {50, 42}, {4, 3}, {54, 50}, {62, 54}, {5, 4}, {66, 62}, {74, 66}, {6, 5}, {7, 74}};
    String[] creditLines = {"1019 of the Mue", "     Calendar.", "", "   Norian Wood'"};
    int menuIndex;
    int loadPercent = 0;
    public int rowIndex;
    public int colIndex;
    public int byteIndex;
    public int drawY;
    /**
     * scratch, rowIndex, colIndex, byteIndex and drawY are working storage shared by every draw
     * method here. A method must not keep live values in them across a call to another draw
     * method, because the callee overwrites them.
     */
    public int[] scratch = new int[10];
    public int[] flags = new int[10];
    public int cellH;
    public int cameraX;
    public int cameraY;
    public int[] cursorPos;
    public int[][] gridCells;
    public int counter2;
    public int[] anchor2;
    public int actionType;
    public int actionCount;
    public int[] animFrames;
    public int animStep;
    public int[] questState;
    public int level;
    public int[] experience;
    public int[] gold;
    public int[] resources;
    public int[][] itemTable;
    public int[] hotspotX;
    public int[] drawOrder;
    public int drawCount;
    protected short[] frameIndexTable;
    protected short[][] fightTableA;
    protected short[][] fightTableB;
    protected short[][] fightTableC;
    protected int boxCount;
    public int[] boxKinds;
    public int[] alive;
    public int[] boxDirs;
    public int[][] boxPixels;
    public int[] boxScale;
    public int[] hitTimer;
    public int[] boxMoves;
    public int[][] boxVelocities;
    protected int[][] abilities;
    protected String[] labels;
    protected String[] menuItems;
    protected String[] hints;
    protected String[] textBuffer;
    protected boolean smallScreen;

    public final void drawMainMenu() {
        drawTextWindow(0, 19, 2);
        scratch[0] = 32;
        // The grid sits 10 px higher on small screens.
        if (smallScreen) {
            scratch[0] = 22;
        }
        drawGridBorder(6, scratch[0]);
    }

    public final void drawOptionsMenu() {
        drawTextWindow(0, 16, 1);
        scratch[0] = 32;
        if (smallScreen) {
            scratch[0] = 22;
        }
        drawGridBorder(6, scratch[0]);
    }

    public final void drawHeaderBox() {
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

    public final void drawMenuList() {
        prepareFrame();
        drawTiles();
        drawObjects();
        scratch[0] = 1;
        scratch[1] = 1;
        scratch[2] = 5;
        scratch[3] = 7;
        drawPanel();
        // Six items at 11 px spacing, placed from scratch[0] and scratch[1]. scratch[9] is the
        // highlighted row.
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

    public final void drawStatusMenu() {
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
            // Row 0 shows labels[12], rows 1 and 2 show hints[2] and hints[3], and row 3 shows
            // hints[5].
            switch (rowIndex) {
                case 0:
                    drawText(scratch[0] + 7, scratch[1] + 9 + byteIndex, labels[12]);
                    break;

                case 1:
                case 2:
                    drawText(scratch[0] + 7, scratch[1] + 9 + byteIndex, hints[rowIndex + 1]);
                    break;

                case 3:
                    drawText(scratch[0] + 7, scratch[1] + 9 + byteIndex, hints[5]);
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
            // Rows up to flags[1] use style 0 and may show the flags[0] highlight. Later rows use
            // style 1 and are never highlighted.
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
            // Right-aligns the value so it ends at x 115.
            drawText(textBuffer[1], 115 - textBuffer[1].length() * 6, scratch[0], (byte) style);
            scratch[0] += 14;
            rowIndex++;
        }
    }

    public final void drawPartyAndGold() {
        rowIndex = 0;
        while (rowIndex < 16) {
            // A slot is occupied when its first entry is >= 0; clearGrid writes -1 as the empty
            // marker. Byte 1 picks the icon rule and byte 0 is the base icon number.
            if (itemTable[rowIndex][0] >= 0) {
                scratch[0] = engine.unpackByte(itemTable[rowIndex][0], 1);
                scratch[1] = engine.unpackByte(itemTable[rowIndex][0], 0);
                byteIndex = rowIndex * 2;
                // Kind 1 folds values above 5 down by 5, then adds 11; for example 7 becomes 2,
                // then 13. Kind 2 uses icon 9 for slots 0 to 3 and icon 10 for later slots. Any
                // other kind draws byte 0 unchanged.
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
                // hotspotX packs the slot x in byte 0 and the slot y in byte 1.
                engine.drawIcon(graphics, scratch[1], engine.unpackByte(hotspotX[rowIndex], 0), engine.unpackByte(hotspotX[rowIndex], 1));
            }
            rowIndex++;
        }

        // Gold is a two-part number. gold[1] is the high part and gold[0] is the low part, padded
        // with labels[0] to four characters. For example, 12 and 34 give "12", two pads, then
        // "34". A low part of four or more characters gets no padding.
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
        // Right-aligned to screenWidth - 9 at 6 px per character.
        drawText(screenWidth - 9 - textBuffer[0].length() * 6, scratch[0], textBuffer[0]);
    }

    final void drawHelpPanel() {
        drawTextWindow(60, 83, 4);
    }

    public final void drawTextWindow(int offset, int color, int textIndex) {
        // Right-anchored: screenWidth 176 with offset 0 gives x 57, and a larger offset moves the
        // window right.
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
        // Bottom of the back panel and its edge line: 144, or 110 on small screens.
        scratch[2] = 144;
        if (smallScreen) {
            scratch[2] = 110;
        }
        fillRectClipped(scratch[0] - 1, 0, scratch[1], scratch[2] - 1);
        drawLineClipped(scratch[0] - 1, scratch[2], scratch[1], scratch[2]);
        // Small screens omit the title bar. The label is centered at 3 px per character, half the
        // 6 px glyph width.
        if (!smallScreen) {
            setPaletteColor(color);
            fillRectClipped(scratch[0] + 5, 9, scratch[0] + 52, 20);
            String label = engine.readLine("txt/inter.txt", textIndex);
            drawText(scratch[0] + 31 - label.length() * 3, 11, label);
        }
    }

    public final void drawFrameRect(int offset, int y, int width, int height) {
        int x0 = screenWidth - (120 - offset);
        // The fill takes corner coordinates, so the far corner is x0 + width - 1.
        scratch[0] = x0 + width - 1;
        scratch[1] = y + height - 1;
        setPaletteColor(3);
        fillRectClipped(x0, y, scratch[0], scratch[1]);
        setPaletteColor(1);
        drawLineClipped(x0, scratch[1], scratch[0], scratch[1]);
        setPaletteColor(2);
        drawLineClipped(x0, y, x0, scratch[1]);

    }

    /**
     * Draws a grid of 12 px columns and 11 px rows, anchored to the right edge. Each set of lines
     * is drawn twice, one pixel apart, in two palette colors.
     */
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

    /**
     * Resets 12 rows by 7 columns. Column 0 gets the -1 empty marker and the other columns are
     * zeroed.
     */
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
        flags[0] = levelTable[questState[0]][1];
        flags[1] = flags[0] + 4;
        if (flags[1] > levelTable[questState[0]][0]) {
            flags[1] = levelTable[questState[0]][0];
        }
        menuIndex = 114;
    }

    // Sorts live objects and the player (marked 100) by y into drawOrder; 1000 marks a free slot.
    public final void sortDrawOrder() {
        drawCount = 0;
        rowIndex = 0;
        while (rowIndex < 30) {
            // Reset every slot so that 1000 marks the end of the filled prefix for the passes
            // below.
            drawOrder[rowIndex] = 1000;
            rowIndex++;
        }

        rowIndex = 0;
        while (rowIndex < boxCount) {
        	if(alive[rowIndex] == 0) {
        		rowIndex++;
        		continue;
        	}
            colIndex = 0;
            // Insertion step: the object goes before the first entry with a strictly larger y, so
            // objects with equal y stay in index order. If all 30 slots are taken, the object is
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
                if (boxPixels[rowIndex][1] < boxPixels[drawOrder[colIndex]][1]) {
                    // Shift entries colIndex to drawCount - 1 one slot right to open slot
                    // colIndex.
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

        // The player goes in the same way, with anchor2[1] as its y. On a tie it goes after
        // objects. It is added only if a slot is still free.
        colIndex = 0;
        while (colIndex < 30) {
            if (drawOrder[colIndex] == 1000) {
                drawOrder[colIndex] = 100;
                drawCount++;
                return;
            }
            if (anchor2[1] < boxPixels[drawOrder[colIndex]][1]) {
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
                // counter2 / 4 selects the frame and counter2 % 4 is passed as the last sprite
                // argument. scratch[0] is twice the frame.
                scratch[0] = (counter2 / 4) * 2;
                scratch[2] = 1;
                switch (actionType) {
                    case 1:
                        engine.drawSpriteW2(graphics, directGraphics, counter2 / 4, anchor2[0] - cameraX + animFrames[3], anchor2[1] - cameraY + actionCount + animFrames[4], counter2 % 4);
                        scratch[1] = anchor2[1] - cameraY + actionCount;
                        break;
                    case 2:
                        engine.drawSpriteW(graphics, directGraphics, counter2 / 4, anchor2[0] - cameraX, anchor2[1] - cameraY + animFrames[1], counter2 % 4);
                        scratch[1] = anchor2[1] - cameraY + animFrames[1];
                        break;

                    case 6:
                        engine.drawSpriteV(graphics, directGraphics, 1, anchor2[0] - cameraX - 5, anchor2[1] - cameraY - 3, 0);
                        engine.drawSpriteW(graphics, directGraphics, 2, anchor2[0] - cameraX, anchor2[1] - cameraY, counter2 % 4);
                        scratch[2] = 0;
                        break;
                }
                // Action 6 draws its own sprites and skips these shared layers.
                if (scratch[2] != 0) {
                    engine.drawSpriteV3(graphics, directGraphics, scratch[0] + animFrames[0] % 2, anchor2[0] - cameraX + animFrames[3], (scratch[1] - scratch[0] / 2) + animFrames[4], counter2 % 4);
                    engine.drawSpriteT(graphics, directGraphics, animStep + counter2 / 4, anchor2[0] - cameraX + animFrames[3], scratch[1] + animFrames[4], counter2 % 4);
                    engine.drawSpriteV(graphics, directGraphics, 0, anchor2[0] - cameraX, anchor2[1] - cameraY + 3, 0);
                    // animFrames[3] and animFrames[4] are one-frame offsets. They are cleared
                    // here, so they must be set again for every frame.
                    animFrames[3] = 0;
                    animFrames[4] = 0;
                }
            } else {
                rowIndex = drawOrder[colIndex];
                switch (boxScale[rowIndex]) {
                    case 1:
                        // Column is (boxMoves % 2) * 2 + boxDirs / 4. For example, moves 3 and
                        // direction 5 give column 3.
                        scratch[3] = fightTableA[frameIndexTable[boxKinds[rowIndex]]][(((boxMoves[rowIndex])%2) * 2) + boxDirs[rowIndex] / 4];
                        break;

                    case 2:
                    case 3:
                        scratch[3] = fightTableB[frameIndexTable[boxKinds[rowIndex]]][((boxMoves[rowIndex] % 2) * 2) + boxDirs[rowIndex] / 4];
                        break;

                    case 4:
                        scratch[3] = fightTableC[frameIndexTable[boxKinds[rowIndex]]][((boxMoves[rowIndex] % 2) * 2) + boxDirs[rowIndex] / 4];
                        break;
                    case 6:
                        if (boxMoves[rowIndex] > 0) {
                        	engine.drawSpriteV(graphics, directGraphics, boxMoves[rowIndex]/4, boxPixels[rowIndex][0]-cameraX, boxPixels[rowIndex][1]-cameraY, 0);
                        } 
                        break;
                }
                // Scales of 5 and above never call drawUnit. boxVelocities holds a one-frame
                // offset that is cleared after drawing.
                if (boxScale[rowIndex] < 5) {
                    scratch[4] = 1;
                    engine.drawUnit(graphics, directGraphics, scratch[3], boxKinds[rowIndex], (boxPixels[rowIndex][0] + boxVelocities[rowIndex][0]) - cameraX, (boxPixels[rowIndex][1] + boxVelocities[rowIndex][1]) - cameraY, boxDirs[rowIndex] % 4);
                    boxVelocities[rowIndex][0] = 0;
                    boxVelocities[rowIndex][1] = 0;
                }
                // hitTimer is cleared for every drawn object, whatever its scale.
                hitTimer[rowIndex] = 0;
            }
            colIndex++;
        }
    }

    public final void drawLoading() {
        drawFrame2();
        scratch[0] = screenWidth / 2;
        scratch[1] = screenHeight / 2;
        // Anchor 20 is TOP|LEFT. The image is drawn twice at one position under two adjacent 20 px
        // clips, which reveal columns 0 to 19 and 20 to 39.
        graphics.setClip(scratch[0] - 19, scratch[1] - 9, 20, 18);
        graphics.drawImage(jewelImage, scratch[0] - 19, scratch[1] - 9, 20);
        graphics.setClip(scratch[0] + 1, scratch[1] - 9, 20, 18);
        graphics.drawImage(jewelImage, scratch[0] - 19, scratch[1] - 9, 20);
        drawText(scratch[0] - 39, 13, "jewel of fairy");
        drawText(20, screenHeight - 25, "loading...");
        setPaletteColor(4);
        // loadPercent runs from 0 to 100 across screenWidth - 40. For example, width 176 at 50
        // gives a right end of 88.
        fillRectClipped(20, screenHeight - 15, 20 + (((screenWidth - 40) * loadPercent) / 100), 23);
    }

    public final void drawSettingsMenu() {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawMenu();
        drawMainMenu();
        drawPartyAndGold();
        drawEquipment();
        // cursorPos[0] packs x in byte 0 and y in byte 1; the list starts 35 px below that y.
        scratch[0] = engine.unpackByte(cursorPos[0], 0);
        scratch[1] = engine.unpackByte(cursorPos[0], 1) + 35;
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
        // Rows step 20 px, or 10 px on small screens.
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
        // flags[0] == 0 takes the tooltip from the inventory slots; any other value takes it from
        // the grid under the cursor. scratch[6] picks the entry.
        if (flags[0] == 0) {
            drawItemTooltip(hotspotX, itemTable[scratch[6]]);
        } else {
            drawItemTooltip(cursorPos, gridCells[scratch[6]]);
        }
        drawSelectionCount();
    }

    final void drawStatusPanel() {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawHelpPanel();
        scratch[0] = screenWidth - 54;
        scratch[1] = 30;
        if (smallScreen) {
            scratch[1] = 15;
        }
        setPaletteColor(30);
        fillRectClipped(scratch[0], scratch[1], scratch[0] + 47, scratch[1] + 8);
        textBuffer[0] = new StringBuffer().append("POINT:").append(resources[2]).toString();
        drawText(scratch[0] + 1, scratch[1] + 2, textBuffer[0]);
        // Same two-part layout as gold: experience[1] is the high part and experience[0] the
        // padded low part.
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
        // abilities[7][5] and abilities[7][4] form a second two-part number, shown after the
        // slash.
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
        textBuffer[0] = new StringBuffer().append(":").append(resources[0]).toString();
        drawText(scratch[0] + 20, scratch[2] + 2, textBuffer[0]);
        scratch[2] += 21;
        drawText(scratch[0] + 1, scratch[2] + 2, "DEX");
        textBuffer[0] = new StringBuffer().append(":").append(resources[1]).toString();
        drawText(scratch[0] + 20, scratch[2] + 2, textBuffer[0]);
        scratch[0] += 38;
        // The two icon rows appear only while resources[2] is positive. flags[2] and flags[3] are
        // cleared after one frame; flags[0] and flags[1] outline a row.
        if (resources[2] > 0) {
            rowIndex = 0;
            while (rowIndex < 2) {
                if (flags[rowIndex + 2] != 0) {
                    engine.drawImageClipped(graphics, scratch[0], scratch[3], shadowImage, 8, 8, 0, 0);
                    flags[rowIndex + 2] = 0;
                } else {
                    engine.drawImageClipped(graphics, scratch[0], scratch[3], shadowImage, 8, 8, 0, 0);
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
        // Centers a 116 by 90 panel and raises it 10 px. scratch[7] and scratch[8] keep the origin
        // for the text lines below.
        scratch[7] = scratch[0] = (screenWidth - 116) / 2;
        scratch[8] = scratch[2] = ((screenHeight - 90) / 2) - 10;
        scratch[3] = 96;
        drawFrame();
        scratch[5] = 0;
        // The branch order matters: q % 3 == 1 is tested first, so states 4 and 7 never reach the
        // name checks below.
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
        // When (q - 1) % 3 == 0 the myquest.txt layout is used, with 25 px line spacing and a
        // progress line. Other states page through quest.txt at 7 px per line.
        scratch[1] = (questState[0] - 1) % 3;
        if (scratch[1] != 0) {
            scratch[8] += 28;
            rowIndex = flags[0];
            while (rowIndex < flags[1]) {
                drawText(scratch[7] + 7, scratch[8], engine.readLine("txt/quest.txt", rowIndex));
                scratch[8] += 7;
                rowIndex++;
            }

            // A reward line follows only on the page that reaches the range end. It appears only
            // for states 2, 8, 11 and 17: those with (q + 1) % 3 == 0, except 5 and 14.
            if (levelTable[questState[0]][0] == flags[1]) {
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

            // questState[1] counts progress toward the target questState[2]. For example, 3 of 5
            // shows "the rest:2".
            if (questState[1] >= questState[2]) {
                textBuffer[0] = "quest complete!!";
            } else {
                textBuffer[0] = new StringBuffer().append("the rest:").append(questState[2] - questState[1]).toString();
            }
            drawText(scratch[7] + 17, scratch[8], textBuffer[0]);
        }
    }
}
