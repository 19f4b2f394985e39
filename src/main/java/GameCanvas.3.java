import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, SoundListener {

    protected boolean running = true;

    boolean busy;

    /** Key code of the last pressed key. */
    int cooldown;

    MuElf engine;

    int boardSize = 17;
    byte animFrame2 = 0;
    byte fade = 0;
    Image backgroundImage = null;
    Image cardsImage = null;
    Image panelImage = null;
    Image bannerImage = null;
    public int levelNumber = 0;
    Image frameImage = null;
    Image shadowImage = null;
    public Image cursorImage2 = null;
    public Image titleImage = null;
    public static int screenWidth;
    public int rowIndex;           // reused as a general-purpose loop counter (row index)
    public int colIndex;           // reused as a general-purpose loop counter (column index)
    public int byteIndex;          // reused as a general-purpose loop counter (byte index)
    /**
     * scratch[6] holds the selected row or cell across calls. The cursor methods, takeCard,
     * placeCard and tryPay all read it.
     */
    public int[] scratch = new int[10]; // scratch registers, meaning depends on context

    /** [0] selects the grid instead of the item table; [1] and [2] back up the gold while paying. */
    public int[] flags = new int[10];

    public int[][] itemWeights;

    public int[][] cardStats;

    /**
     * Twelve cells of seven columns. Column 0 is the code, -1 when empty; column 1 is the count or
     * level.
     */
    public int[][] gridCells;
    public int counter2;
    public int[] playerPos;
    public int[] anchor2;
    public int[] checkpoint;        // [3] is capped at [2]
    public int animFrame;
    public int damageBonus;
    public byte[] saveBuffer;
    public int[] questState;
    public int[] attackStats;
    public int level;
    public int[] experience;
    /**
     * gold[0] holds the amount below 10000 and gold[1] the ten-thousands, so 10300 is {300, 1}.
     */
    public int[] gold;
    public int[] resources;
    /**
     * Sixteen rows of seven columns. Column 0 is the code, -1 when empty, and column 1 the count.
     * Rows 4..15 take inventory.
     */
    public int[][] itemTable;
    /**
     * Indexes into itemTable, -1 when unused.
     */
    public int[] itemSlots;
    public int[][] enemyCounters;
    public int[][] enemyPixels;
    public int[] enemyKinds;
    public int[] enemyTimers;
    public int buttonCount;
    public int frameCount;

    protected int[][] abilities;

    protected byte[] settings;

    protected boolean smallScreen;
    int lastInput;

    protected final void keyPressed(int key) {
        this.cooldown = key;
    }

    public final int placeCard() {
        if (this.gridCells[this.scratch[6]][0] > 0) {
            this.scratch[0] = this.engine.unpackByte(this.gridCells[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.unpackByte(this.gridCells[this.scratch[6]][0], 0);
            this.scratch[3] = -1;
            this.lastInput = this.gridCells[this.scratch[6]][0];
            if (this.scratch[0] <= 0) {
                this.rowIndex = 4;
                while (this.rowIndex < 16) {
                    // A matching stack already in rows 4..15 gets the unit; otherwise the first
                    // empty row remembered in scratch[3] takes it. A full table with no match
                    // leaves the cell in place.
                    if (this.engine.unpackByte(this.itemTable[this.rowIndex][0], 1) == 0 && this.scratch[1] == this.engine.unpackByte(this.itemTable[this.rowIndex][0], 0)) {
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
                // Any remembered row is at least 4, so the test only fails when nothing was found
                // or the unit was merged.
                if (this.scratch[3] > 0) {
                    this.itemTable[this.scratch[3]][0] = this.gridCells[this.scratch[6]][0];
                    this.gridCells[this.scratch[6]][0] = -1;
                    this.itemTable[this.scratch[3]][1] = this.itemTable[this.scratch[3]][1] + 1;
                }
            } else {
                // Code with upper part 1 and lower part 0 always goes to row 0, replacing what is
                // there. Other codes need a free row in 4..15.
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
                if (this.damageBonus == 0) {
                    this.damageBonus = 1;
                } else {
                    this.damageBonus = 0;
                }
            }
            return this.lastInput;
        }
        return 0;
    }

    public final int takeCard() {
        if (this.flags[0] > 0) {
            this.lastInput = placeCard();
            return this.lastInput;
        }
        if (this.itemTable[this.scratch[6]][0] > 0) {
            this.scratch[0] = this.engine.unpackByte(this.itemTable[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.unpackByte(this.itemTable[this.scratch[6]][0], 0);
            this.scratch[2] = 1;
            if (this.scratch[0] == 0) {
                if (this.scratch[1] < 4 || this.scratch[1] > 5) {
                    this.scratch[2] = 0;
                }
            } else if (this.damageBonus != 0) {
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
                            // While damageBonus is 1, a card with a nonzero upper part is on the
                            // grid and no second one can be taken. placeCard flips it back when
                            // that card returns.
                            if (this.damageBonus == 0) {
                                this.damageBonus = 1;
                                break;
                            }
                            this.damageBonus = 0;
                            break;
                        }
                    } else if (this.gridCells[this.rowIndex][0] < 0) {
                        // Stacks move one unit at a time: the grid cell gets count 1, and the
                        // stack row is freed once its count reaches 0.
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
            // Returns 1 when the card was allowed, even if all twelve grid cells were full and
            // nothing moved.
            return this.scratch[2];
        }
        return 0;
    }

    public final int resolveCombat() {
        this.scratch[7] = 0;
        this.scratch[0] = -1;
        this.rowIndex = 1;
        while (this.rowIndex < 5) {
            this.scratch[this.rowIndex] = 0;
            this.rowIndex++;
        }
        this.rowIndex = 0;
        while (this.rowIndex < 12) {
            // Codes above 255 are the card being raised. If several cells hold one, the highest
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
                // Chance grows by 2 per code-4 cell, 1 per code-5 cell beyond the first, and 25
                // per point of column 6. Example: two 4s, three 5s and column 6 equal to 1 give 50
                // + 4 + 2 + 25 = 81.
                this.scratch[5] = 50 + (this.scratch[3] * 2) + ((this.scratch[4] - 1) * 1) + (this.gridCells[this.scratch[0]][6] * 25);
                if (this.engine.chance(this.scratch[5])) {
                    this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] + 1;
                } else {
                    if (this.gridCells[this.scratch[0]][1] == 6) {
                        this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] - 1;
                    } else {
                        this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] - (1 + this.engine.randomBelow(6));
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
                // The higher band needs both codes and weights them more. Example: one 4, one 5
                // and column 6 equal to 0 give 50 + 5 + 0 + 0 = 55.
                this.scratch[5] = 50 + (this.scratch[3] * 5) + ((this.scratch[4] - 1) * 3) + (this.gridCells[this.scratch[0]][6] * 25);
                if (this.engine.chance(this.scratch[5])) {
                    this.gridCells[this.scratch[0]][1] = this.gridCells[this.scratch[0]][1] + 1;
                } else {
                    // Failure here resets code 256 to level 0 with column 2 set to 13. Any other
                    // code is removed from the grid.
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
        // This runs only once an attempt was made. Every other cell is emptied, which consumes the
        // 4s and 5s used. The early returns of 1 leave the grid untouched.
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
        // Returns 0 on success, 2 on failure, and 1 when no attempt was possible.
        return this.scratch[7];
    }

    public final boolean tryPay() {
        int i;
        if (this.flags[0] != 0) {
            this.scratch[0] = this.engine.unpackByte(this.gridCells[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.unpackByte(this.gridCells[this.scratch[6]][0], 0);
            i = this.gridCells[this.scratch[6]][0];
        } else {
            this.scratch[0] = this.engine.unpackByte(this.itemTable[this.scratch[6]][0], 1);
            this.scratch[1] = this.engine.unpackByte(this.itemTable[this.scratch[6]][0], 0);
            i = this.itemTable[this.scratch[6]][0];
        }
        if (i < 0) {
            return false;
        }
        switch (this.scratch[0]) {
            case 0:
                this.scratch[2] = this.itemWeights[this.scratch[1]][0];
                break;
            case 1:
                this.scratch[2] = this.cardStats[this.scratch[1]][0];
                break;
            case 2:
                this.scratch[2] = this.cardStats[this.scratch[1] + 11][0];
                break;
        }
        if (this.flags[0] != 0) {
            // Buying costs three times the base price, plus 10 for lower part 8. Example: base 250
            // gives 750, or 760 for lower part 8.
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
            // Borrow from the ten-thousands. Example: {300, 1} minus 760 gives -460, which becomes
            // {9540, 0}.
            if (this.gold[0] < 0) {
                this.gold[1] = this.gold[1] - 1;
                this.gold[0] = this.gold[0] + 10000;
            }
            // When gold would go negative, the balance is restored from flags[1] and flags[2] and
            // true is returned. A successful purchase returns false and leaves the grid cell for
            // the caller.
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
            if (this.gold[0] > 10000) {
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
                    // A stack with lower part 8 keeps its row at count 0. Any other emptied stack
                    // frees its row and every itemSlots entry pointing at it.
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
        // Cursor rows 0..3 form one column and rows 4..15 a four-wide area. Moving back in that
        // area goes up a row, and leaving its top row lands on 3. From 0 it wraps to 15.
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
        // In the four-wide area this moves down a row, and leaving the bottom lands on 1. Index 3
        // steps into 4.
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
        // Wraps within the twelve grid cells, three rows of four. Example: 2 moves to 10.
        this.scratch[6] = this.scratch[6] - 4;
        if (this.scratch[6] < 0) {
            this.scratch[6] = this.scratch[6] + 12;
        }
    }

    public final void shiftCursorDown() {
        // Example: 9 moves to 13 and wraps to 1.
        this.scratch[6] = this.scratch[6] + 4;
        if (this.scratch[6] > 11) {
            this.scratch[6] = this.scratch[6] - 12;
        }
    }

    final void saveState() {
        this.rowIndex = 1;
        while (this.rowIndex < this.saveBuffer.length) {
            this.saveBuffer[this.rowIndex] = new Integer(-1).byteValue();
            this.rowIndex++;
        }
        this.saveBuffer = this.engine.loadRecord();
        if (this.busy) {
            this.saveBuffer[0] = 88;
        }
        // Fixed layout: 1-4 attackStats, 5 level, 6-9 experience, 10-13 gold, 14-17 counts for
        // itemSlots 0..3, 18 and 19 counts for codes 4 and 5, 20 itemSlots[4] count, 21-22
        // itemTable[3][1], 23 itemTable[0][1], 24-28 resources, 29 code 6 count, 30 quest.
        // loadState reads the same offsets in the same order.
        this.byteIndex = 1;
        this.rowIndex = 0;
        while (this.rowIndex < 4) {
            this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.attackStats[this.rowIndex / 2], this.rowIndex % 2);
            this.byteIndex++;
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.level).byteValue();
        this.byteIndex++;
        this.rowIndex = 0;
        while (this.rowIndex < 4) {
            this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.experience[this.rowIndex / 2], this.rowIndex % 2);
            this.byteIndex++;
            this.rowIndex++;
        }
        this.rowIndex = 0;
        while (this.rowIndex < 4) {
            this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.gold[this.rowIndex / 2], this.rowIndex % 2);
            this.byteIndex++;
            this.rowIndex++;
        }
        this.scratch[0] = 0;
        if (this.itemSlots[0] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[0]][1];
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[1] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[1]][1];
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[2] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[2]][1];
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[3] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[3]][1];
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.scratch[0] = 0;
        this.rowIndex = 4;
        while (this.rowIndex < 16) {
            if (this.itemTable[this.rowIndex][0] == 4) {
                this.scratch[0] = this.itemTable[this.rowIndex][1];
            }
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.scratch[0] = 0;
        this.rowIndex = 4;
        while (this.rowIndex < 16) {
            if (this.itemTable[this.rowIndex][0] == 5) {
                this.scratch[0] = this.itemTable[this.rowIndex][1];
            }
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.scratch[0] = 0;
        if (this.itemSlots[4] >= 0) {
            this.scratch[0] = this.itemTable[this.itemSlots[4]][1];
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.itemTable[3][1], 0);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.itemTable[3][1], 1);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = new Integer(this.itemTable[0][1]).byteValue();
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.resources[0], 0);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.resources[0], 1);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.resources[1], 0);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = this.engine.byteAt(this.resources[1], 1);
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = (byte) this.resources[2];
        this.byteIndex++;
        this.scratch[0] = 0;
        this.rowIndex = 4;
        while (this.rowIndex < 16) {
            if (this.itemTable[this.rowIndex][0] == 6) {
                this.scratch[0] = this.itemTable[this.rowIndex][1];
            }
            this.rowIndex++;
        }
        this.saveBuffer[this.byteIndex] = new Integer(this.scratch[0]).byteValue();
        this.byteIndex++;
        this.saveBuffer[this.byteIndex] = new Integer(this.questState[0]).byteValue();
        // A finished quest 4 is stored as 20 so loadState can restore it as complete.
        if (this.questState[0] == 4 && this.questState[1] >= this.questState[2]) {
            this.saveBuffer[this.byteIndex] = new Integer(20).byteValue();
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
        // Only rows whose code has a nonzero byteAt(code, 1) get a record. Stacked codes are saved
        // as single count bytes above, and row 3 is skipped because its column 1 is stored at
        // offsets 21..22.
        this.rowIndex = 1;
        while (this.rowIndex < 16) {
            if (this.rowIndex != 3 && this.itemTable[this.rowIndex][0] > 0) {
                this.scratch[0] = this.engine.byteAt(this.itemTable[this.rowIndex][0], 0);
                this.scratch[1] = this.engine.byteAt(this.itemTable[this.rowIndex][0], 1);
                if (this.scratch[1] > 0) {
                    // The low nibble packs both parts of the code: with byteAt(code, 1) equal to
                    // 1, lower parts 1..10 map to 0..9; with 2, lower parts 0..5 map to 10..15.
                    // Column 1 goes in the high nibble. Example: upper 2, lower 3 gives 11 + 2 =
                    // 13, which loadState reads back as lower 3 of upper 2.
                    this.scratch[2] = ((this.scratch[1] - 1) * 11) + (this.scratch[0] - 1);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][1] << 4);
                    this.saveBuffer[this.byteIndex] = new Integer(this.scratch[2]).byteValue();
                    this.byteIndex++;
                    this.scratch[2] = this.itemTable[this.rowIndex][2];
                    // Second byte layout: bit 0 column 2, bits 1-2 column 3, bits 3-4 column 4,
                    // bits 5-6 column 5, bit 7 column 6. loadState masks each field back out with
                    // the same widths.
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][3] << 1);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][4] << 3);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][5] << 5);
                    this.scratch[2] = this.scratch[2] | (this.itemTable[this.rowIndex][6] << 7);
                    this.saveBuffer[this.byteIndex] = new Integer(this.scratch[2]).byteValue();
                    this.byteIndex++;
                }
            }
            this.rowIndex++;
        }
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
            // The offset grows by rowIndex * 2 before each read, so it reads bytes 1-2 and then
            // 3-4; the += 2 after the loop lands on the next field. This matches the four
            // single-byte steps in saveState.
            this.byteIndex += this.rowIndex * 2;
            this.attackStats[this.rowIndex] = this.engine.packShort(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
            this.rowIndex++;
        }
        this.byteIndex += 2;
        this.level = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.rowIndex = 0;
        while (this.rowIndex < 2) {
            this.byteIndex += this.rowIndex * 2;
            this.experience[this.rowIndex] = this.engine.packShort(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
            this.rowIndex++;
        }
        this.byteIndex += 2;
        this.rowIndex = 0;
        while (this.rowIndex < 2) {
            this.byteIndex += this.rowIndex * 2;
            this.gold[this.rowIndex] = this.engine.packShort(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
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
        this.itemTable[3][1] = this.engine.packShort(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
        this.byteIndex += 2;
        this.itemTable[0][1] = this.saveBuffer[this.byteIndex];
        this.byteIndex++;
        this.resources[0] = this.engine.packShort(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
        this.byteIndex += 2;
        this.resources[1] = this.engine.packShort(this.saveBuffer[this.byteIndex], this.saveBuffer[this.byteIndex + 1]);
        this.byteIndex += 2;
        this.resources[2] = this.saveBuffer[this.byteIndex];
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
                this.abilities[1][8] = 1;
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
                // engine.randomBelow(15) value.
                if (this.scratch[0] > 0) {
                    this.questState[1] = this.scratch[0];
                }
                this.rowIndex = 0;
                while (this.rowIndex < 3 - this.questState[1]) {
                    this.abilities[0][2 + this.rowIndex] = this.engine.randomBelow(15);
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
            // Value 20 is written by saveState only when quest 4 was finished (progress at or past
            // its target), so it reloads as quest 4 with progress 1 of 1.
            case 20:
                this.questState[0] = 4;
                this.questState[2] = 1;
                this.questState[1] = 1;
                break;
        }
        this.byteIndex++;
        // Item records start at offset 36, two bytes each; 100 ends the list
        this.byteIndex = 36;
        // Records refill rows 1 and 2 first, then jump past row 3 to scratch[5], the first row not
        // used by the stacks restored above, which starts at 4.
        this.scratch[6] = 1;
        this.rowIndex = 0;
        while (this.rowIndex < 14) {
            this.scratch[0] = this.saveBuffer[this.byteIndex];
            this.byteIndex++;
            this.scratch[1] = (this.scratch[0] & 240) >> 4;
            if (this.scratch[0] == 100) {
                break;
            }
            this.scratch[1] = this.scratch[0] & 15;
            if (this.scratch[1] < 10) {
                this.itemTable[this.scratch[6]][0] = this.engine.packShort(this.scratch[1] + 1, 1);
            } else {
                this.itemTable[this.scratch[6]][0] = this.engine.packShort(this.scratch[1] - 10, 2);
            }
            this.scratch[1] = this.scratch[0] >> 4;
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
        // A value below 5 in settings[3] resets the first three settings to 1 and stores 5, so a
        // buffer saved after this keeps the player's settings on the next load.
        if (this.settings[3] < 5) {
            this.rowIndex = 0;
            while (this.rowIndex < 3) {
                this.settings[this.rowIndex] = 1;
                this.rowIndex++;
            }
            this.settings[3] = 5;
        }
    }

    public final void advanceTurn() {
        // Below 3, checkpoint[3] is refilled from the item in slot abilities[3][1] by that item's
        // itemWeights column 1, capped at checkpoint[2]. An emptied slot moves to the last of
        // itemSlots 2..3 that still points at a row.
        if (this.checkpoint[3] < 3) {
            if (this.abilities[3][1] > 0) {
                int[] iArr = this.itemTable[this.itemSlots[this.abilities[3][1]]];
                iArr[1] = iArr[1] - 1;
                this.checkpoint[3] = this.checkpoint[3] + this.itemWeights[this.abilities[3][1]][1];
                if (this.checkpoint[3] > this.checkpoint[2]) {
                    this.checkpoint[3] = this.checkpoint[2];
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
                this.animFrame = 1;
            } else {
                this.animFrame = 0;
            }
        }
        this.scratch[0] = this.buttonCount - this.animFrame + (2 * this.animFrame);
        if (this.counter2 % 4 != 0) {
            this.scratch[2] = -1;
            this.scratch[3] = -10;
        } else {
            this.scratch[2] = 1;
            this.scratch[3] = 10;
        }
        if (this.counter2 < 4) {
            this.scratch[4] = 30;
        } else {
            this.scratch[4] = 20;
        }
        this.scratch[1] = 0;
        // Spawns one entry, or three when animFrame is 1, centred on buttonCount. Example:
        // buttonCount 4 fills rows 3, 4 and 5.
        for (this.rowIndex = this.buttonCount - this.animFrame; this.rowIndex <= this.scratch[0]; this.rowIndex++) {
            this.enemyPixels[this.rowIndex][0] = this.anchor2[0] + this.scratch[3] + (this.scratch[1] * 2 * this.scratch[2]);
            this.enemyPixels[this.rowIndex][1] = this.anchor2[1] - this.scratch[4];
            // Column 3 cycles 3, 2, 1 by row and flips sign when counter2 is 0 or 5.
            this.enemyPixels[this.rowIndex][3] = 3 - (this.rowIndex % 3);
            if (this.counter2 == 0 || this.counter2 == 5) {
                int[] iArr2 = this.enemyPixels[this.rowIndex];
                iArr2[3] = iArr2[3] * -1;
            }
            // Column 2 is the line's intercept, so y = column2 + x * column3 / 3 passes through
            // the start point. Example: x 100 and column 3 equal to 3 give y - 100.
            this.enemyPixels[this.rowIndex][2] = this.enemyPixels[this.rowIndex][1] - ((this.enemyPixels[this.rowIndex][0] * this.enemyPixels[this.rowIndex][3]) / 3);
            this.enemyCounters[this.rowIndex][0] = this.playerPos[0];
            this.enemyCounters[this.rowIndex][1] = this.playerPos[1];
            this.enemyCounters[this.rowIndex][2] = 0;
            this.enemyKinds[this.rowIndex] = this.counter2;
            this.enemyTimers[this.rowIndex] = 11;
            this.scratch[1] = this.scratch[1] + 1;
        }
        // buttonCount steps 1, 4, 7, 10, 13 and then wraps to 1, so with a spread the rows stay
        // within 0..14.
        this.buttonCount += 3;
        if (this.buttonCount >= 15) {
            this.buttonCount = 1;
        }
        // A spread costs 3 of itemTable[3][1] (floored at 0) and 3 of checkpoint[3]. A single
        // entry costs 1.
        if (this.animFrame != 0) {
            int[] iArr3 = this.itemTable[3];
            iArr3[1] = iArr3[1] - 3;
            if (this.itemTable[3][1] < 0) {
                this.itemTable[3][1] = 0;
            }
            int[] iArr4 = this.checkpoint;
            iArr4[3] = iArr4[3] - 3;
        } else {
            int[] iArr5 = this.itemTable[3];
            iArr5[1] = iArr5[1] - 1;
        }
        this.frameCount++;
        // When checkpoint[3] is 3 or more, the next call's spread comes from this value instead.
        this.animFrame = this.itemTable[1][2];
    }

    public final void drawMenu() {
        drawTextWindow(60, 47, 0);
        this.scratch[0] = 84;
        // The small screen shifts the grid border up 30, the top frames up 20, and the bottom
        // frame and text window up 30.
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
            int[] iArr = this.scratch;
            iArr[1] = iArr[1] - this.scratch[2];
        }
        drawTextWindow(this.scratch[0] + 10, this.scratch[1] - 13, this.engine.loadTextLine("txt/inter.txt", 6));
    }
}
