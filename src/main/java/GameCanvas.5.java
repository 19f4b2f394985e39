import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. Its drawing and update methods pass values through shared fields
 * (scratch, flags, rowIndex, colIndex, byteIndex, drawY) instead of locals, so any call may
 * overwrite them. A caller that still needs one afterwards must save it first.
 */
final class GameCanvas extends FullCanvas
        implements Runnable, SoundListener {

    protected boolean running = true;
    Thread thread = null;
    boolean busy;
    Graphics graphics;
    int cooldown;
    MuElf engine;
    int boardSize = 17;
    byte blink = 0;

    public Image titleImage = null;
    public Image bannerImage2 = null;
    public Image cursorImage3 = null;
    public Image cursorImage = null;
    Image baseLayer = null;
    Image barImage = null;

    public static int screenHeight;
    public static int screenWidth;
    protected final int[][] levelTable = {
            {11, 0}, {1, 0}, {13, 11}, {22, 13}, {2, 1}, {30, 22}, {40, 30}, {3, 2}, {42, 40}, {50,
            42}, {4, 3}, {54, 50}, {62, 54}, {5, 4}, {66, 62}, {74, 66}, {6, 5}, {7, 74}};
    String[] creditLines = {"1019 of the Mue", "     Calendar.", "", "   Norian Wood'"};
    int menuIndex;

    public int[] cellState = new int[225];
    protected int[] offsets = {0, 0};
    int[] cellBuffer = new int[225];
    int prevStage = 0;
    int stage = 0;

    public int rowIndex;
    public int colIndex;
    public int byteIndex;
    public int drawY;
    public int[] scratch = new int[10];
    public int[] flags = new int[10];
    public int drawY2;
    public int cameraX;
    public int cameraY;
    public int[][] bubbles;
    public int[][] itemWeights;
    public int[][] cardStats;
    public int[][] bonusTable;
    public int[] cursorPos;
    public int[][] gridCells;
    public int[] keyCodes;
    public int counter2;
    public int[] playerPos;
    public int actionType;
    public int[] checkpoint;
    public int[] combatStats;
    public int[] questState;
    public int[][] iconOffsets;
    public int[] attackStats;
    public int level;
    public int[] experience;
    public int[] resources;
    public int[][] itemTable;
    public int[] hotspotX;
    public int[] itemSlots;
    public int[][] popups;
    public int[] comboCounters;
    public int activeNpc;
    public int[][] dialogTable;

    protected short[] frameIndexTable;
    protected short[] armor;
    protected int[] boxHealth;
    protected short[][] frameOffsets;
    protected int boxCount;
    public int[] boxKinds;
    public int[] alive;
    public int[][] boxPixels;
    public int[] boxScale;
    public int[] hitTimer;
    public int[] boxLives;
    public int[] actionTimers;
    public int[] boxMoves;

    protected int[][] abilities;
    protected String[] labels;
    protected String[] textBuffer;
    protected boolean smallScreen;
    final void drawBottomBar()
    {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawMenu();
        drawHeaderBox();
        drawPartyAndGold();

        if (gridCells[0][0] >= 0)
        {
            this.scratch[0] = this.engine.unpackByte(this.gridCells[0][0], 1);
            this.scratch[1] = this.engine.unpackByte(this.gridCells[0][0], 0);
            this.byteIndex = (this.rowIndex * 2);
            this.scratch[2] = 35;
            if (this.smallScreen) {
                this.scratch[2] = 12;
            }
            drawText(this.screenWidth - 92, this.scratch[2], this.labels[10]);
            // Converts a category and id into an icon index. Category 1 takes 5 off ids above 5
            // and then adds 11, so ids 3 and 7 both give icons (14 and 13). Category 2 always uses
            // icon 10. Any other category uses the id as the icon.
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

        // A value of 20 or more is shown as a number followed by labels[11]. A value from 1 to 19
        // is drawn as an icon with its count from gridCells[1][1]. A value of zero or below draws
        // nothing.
        if (this.gridCells[1][0] >= 20)
        {
            this.textBuffer[0] = (this.gridCells[1][0] + this.labels[11]);
            this.scratch[2] = 127;
            if (this.smallScreen) {
                this.scratch[2] = 97;
            }
            // Right-aligned at 6 px per character.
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
        // The equipped-slot tooltip needs flags[0] set to 1 and scratch[6] set to 2, so it reads
        // its packed position from flags[2]. The inventory cursor in scratch[6] is kept in
        // flags[1] and restored afterwards, because the next call uses it to index itemTable.
        this.flags[1] = this.scratch[6];
        this.scratch[6] = 2;
        this.flags[0] = 1;
        drawItemTooltip(this.flags, this.gridCells[0]);
        this.scratch[6] = this.flags[1];
        this.flags[0] = 0;

        drawItemTooltip(this.hotspotX, this.itemTable[this.scratch[6]]);
    }
    public final void drawItemInfo()
    {
        prepareFrame();
        drawTiles();
        drawObjects();
        drawMenu();

        drawOptionsMenu();
        drawPartyAndGold();
        drawEquipment();
        // flags[0] picks the list: 0 is the inventory (itemTable positioned by hotspotX), anything
        // else is the equipment grid (gridCells positioned by cursorPos).
        if (this.flags[0] == 0) {
            drawItemTooltip(this.hotspotX, this.itemTable[this.scratch[6]]);
        } else {
            drawItemTooltip(this.cursorPos, this.gridCells[this.scratch[6]]);
        }
        drawSelectionCount();
        this.scratch[2] = 80;
        if (this.smallScreen) {
            this.scratch[2] = 57;
        }
        // cursorPos entries are packed, with x in byte 0 and y in byte 1. Subtracting length*3
        // centres each label on x+22, assuming 6 px characters.
        this.scratch[0] = this.engine.unpackByte(this.cursorPos[0], 0);
        this.scratch[1] = (this.engine.unpackByte(this.cursorPos[0], 1) + this.scratch[2]);
        drawLabel(this.scratch[0] + 22 - this.labels[15].length() * 3, this.scratch[1] + 11, this.labels[15], 1, (byte) 0);
        drawLabel(this.scratch[0] + 22 - this.labels[10].length() * 3, this.scratch[1] + 19, this.labels[10], 1, (byte) 0);
    }

    final void drawEquipment()
    {
        // Twelve equipment slots. A slot whose packed item is negative is empty and is skipped.
        for (this.rowIndex = 0; this.rowIndex < 12; this.rowIndex += 1) {
            if (this.gridCells[this.rowIndex][0] >= 0)
            {
                this.scratch[0] = this.engine.unpackByte(this.gridCells[this.rowIndex][0], 1);
                this.scratch[1] = this.engine.unpackByte(this.gridCells[this.rowIndex][0], 0);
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
                        this.scratch[1], this.engine.unpackByte(this.cursorPos[this.rowIndex], 0),
                        this.engine.unpackByte(this.cursorPos[this.rowIndex], 1));
            }
        }
    }
    private void drawSelectionCount()
    {
        // Shown only in menu 106, in equipment mode, for the first six slots, and only when
        // itemSlots maps the slot to an inventory entry (a value of 0 or more).
        if ((this.flags[0] != 0) && (this.menuIndex == 106) && (this.scratch[6] < 6) && (this.itemSlots[this.scratch[6]] >= 0))
        {
            this.textBuffer[0] = String.valueOf(this.itemTable[this.itemSlots[this.scratch[6]]][1]);
            this.byteIndex = (this.engine.unpackByte(this.hotspotX[this.itemSlots[this.scratch[6]]], 0) - 2);
            this.drawY = (this.engine.unpackByte(this.hotspotX[this.itemSlots[this.scratch[6]]], 1) - 10);
            setPaletteColor(3);
            fillRectClipped(this.byteIndex - 3, this.drawY, this.byteIndex + 17, this.drawY + 10);
            drawText(this.byteIndex + 8 - this.textBuffer[0].length() * 3, this.drawY + 2, this.textBuffer[0]);
        }
    }
    // Draws the selection frame and the description box of an item.
    private void drawItemTooltip(int[] slots, int[] item)
    {
        int i = 0;
        // Frame origin, 2 px up and left of the packed slot position.
        this.scratch[2] = (this.engine.unpackByte(slots[this.scratch[6]], 0) - 2);
        this.scratch[3] = (this.engine.unpackByte(slots[this.scratch[6]], 1) - 2);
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
            // blink advances once per framed call, so the frame alternates between colours 161 and
            // 160. Parity keeps alternating even after the byte wraps from 127 to -128.
            if (this.blink % 2 == 0) {
                setPaletteColor(161);
            } else {
                setPaletteColor(160);
            }
            // Inventory slot 2 gets an 18x39 frame. All other slots get 12x12.
            if ((this.flags[0] == 0) && (this.scratch[6] == 2))
            {
                this.byteIndex = 18;
                this.drawY = 39;
            }
            drawRectClipped(
                    this.scratch[2], this.scratch[3], this.scratch[2] + this.byteIndex, this.scratch[
                    3] + this.drawY);
            this.blink = ((byte) (this.blink + 1));
        }
        // item[0] is packed, with the category in byte 1 and the id in byte 0. scratch[1] keeps
        // the id for stat lookups, and scratch[9] is a copy that becomes the name line index.
        this.scratch[0] = this.engine.unpackByte(item[0], 1);
        this.scratch[9] = (this.scratch[1] = this.engine.unpackByte(item[0], 0));
        // A negative item[0] is an empty slot: the frame is drawn but no description.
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
                // Clamps the box to the screen. Example: on a 176 px screen, an x of 150 gives a
                // right edge of 234, so x is shifted left by 58 to 92.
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
                // drawY is the box height here: 20 px, or 42 px for the inventory in menu 106. The
                // box is placed above the item and clamped at y 0.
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
                // Moves x from the box's left edge to its middle before the text is drawn.
                this.scratch[2] += 42;
                this.scratch[3] += 2;
                textWidth = 84;
            }
            if (this.menuIndex == 106)
            {
                // Price taken from itemWeights. In equipment mode it is tripled, except that id 8
                // is always shown as 10.
                this.drawY = this.itemWeights[this.scratch[1]][0];
                if (this.flags[0] != 0)
                {
                    this.drawY *= 3;
                    if (this.scratch[1] == 8) {
                        this.drawY = 10;
                    }
                }
                drawTextAnchored("ZEN:" + this.drawY, this.scratch[2], this.scratch[3] + 2, (byte) 0, this.boardSize);
                this.scratch[3] += 10;
            }
            // drawWrappedText returns the height it used, which moves the next line down.
            this.scratch[3] += drawWrappedText(this.engine.readLine("txt/equipname.txt", this.scratch[9]), this.scratch[2], this.scratch[3], textWidth, (byte) 0);
            if (this.byteIndex == 0)
            {
                this.scratch[3] += 3;

                drawTextAnchored("number:" + item[1], this.scratch[2], this.scratch[3], (byte) 0, this.boardSize);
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
                // Box height is 35 px, plus 12 for each non-zero option in item[2..6], plus 8 in
                // menu 106. Example: two options in menu 106 give 35 + 24 + 8 = 67.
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
            // A positive upgrade level in item[1] is appended to the name as "+n".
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
                    drawTextAnchored(this.labels[16], this.scratch[2], this.scratch[3], (byte) 0, this.boardSize);
                    this.scratch[3] += 7;
                }
                else
                {
                    this.drawY = this.cardStats[this.scratch[1]][0];
                    if (this.flags[0] != 0) {
                        this.drawY *= 3;
                    }
                    drawTextAnchored("ZEN:" + this.drawY, this.scratch[2], this.scratch[3], (byte) 0, this.boardSize);
                    this.scratch[3] += 7;
                }
            }
            this.scratch[3] += drawWrappedText(this.textBuffer[0], this.scratch[2], this.scratch[3], textWidth, (byte) 0);

            this.scratch[3] += 3;
            // Category 1 id 0 shows only its two ATT lines and a fixed level line. It returns
            // here, skipping stats and options.
            if ((this.scratch[0] == 1) && (this.scratch[1] == 0))
            {
                for (this.rowIndex = 0; this.rowIndex < 2; this.rowIndex += 1)
                {
                    if (this.rowIndex == 0) {
                        this.textBuffer[1] = ("ATT reflect:" + this.itemTable[0][2]);
                    } else {
                        this.textBuffer[1] = ("ATT absorb:" + this.itemTable[0][2]);
                    }
                    drawTextAnchored(this.textBuffer[1], this.scratch[2], this.scratch[3], (byte) 0, this.boardSize);
                    this.scratch[3] += 8;
                }
                this.scratch[3] += 2;
                this.rowIndex = 0;
                if (this.level < 35) {
                    this.rowIndex = 109;
                }
                drawTextAnchored("LEVEL:35", this.scratch[2], this.scratch[3], (byte) 0, this.boardSize);
                return;
            }
            switch (this.scratch[0])
            {
                case 1:
                    // Upgrade scaling: minimum +3 and maximum +4 per level. Example: a base of
                    // 10-15 at +2 gives 16-23.
                    this.byteIndex = this.cardStats[this.scratch[1]][3] + item[1] * 3;
                    this.drawY = (this.cardStats[this.scratch[1]][4] + item[1] * 4);
                    drawTextAnchored("ATT:" + this.byteIndex + "-" + this.drawY, this.scratch[2], this.scratch[3], (byte) 0, this.boardSize);

                    this.scratch[3] += 6;
                    break;
                case 2:
                    this.byteIndex = this.cardStats[this.scratch[1]][3];
                    // Defence gains 4 per level for items flagged in scratch[5], otherwise 3.
                    if (this.scratch[5] != 0) {
                        this.byteIndex += item[1] * 4;
                    } else {
                        this.byteIndex += item[1] * 3;
                    }
                    drawTextAnchored("DEF:" + this.byteIndex, this.scratch[2], this.scratch[3], (byte) 0, this.boardSize);
                    this.scratch[3] += 6;
            }
            // STR requirement grows by 3 per level, DEX by 8 per level.
            this.byteIndex = this.cardStats[this.scratch[1]][1] + item[1] * 3;
            this.drawY = (this.cardStats[this.scratch[1]][2] + item[1] * 8);
            // highlight the requirements the player does not meet
            int requirementColor = 0;
            // STR and DEX share one colour, so if either requirement is unmet, both lines are
            // coloured 1.
            if (this.resources[0] < this.byteIndex) {
                requirementColor = 1;
            } else if (this.resources[1] < this.drawY) {
                requirementColor = 1;
            }
            drawTextAnchored("STR:" + this.byteIndex, this.scratch[2], this.scratch[3], (byte) requirementColor, this.boardSize);
            this.scratch[3] += 6;
            drawTextAnchored("DEX:" + this.drawY, this.scratch[2], this.scratch[3], (byte) requirementColor, this.boardSize);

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
        int i = 0;
        int j = 0;
        int k = 0;

        int length = text.length();
        // width/6 characters per line, so a width below 6 divides by zero. The widths used (58,
        // 84, 64, 90) give 9, 14, 10 and 15 characters. Example: 20 characters at width 84 give 2
        // lines, and the method returns 12.
        int charsPerLine = width / 6;
        int lineCount = length / charsPerLine;
        if (length % charsPerLine > 0) {
            lineCount++;
        }
        if (length > charsPerLine) {
            for (k = 0; k < lineCount; k++) {
                if ((k + 1) * charsPerLine >= length) {
                    drawTextAnchored(text.substring(k * charsPerLine, length), x, y + k * 7, color, this.boardSize);
                } else {
                    drawTextAnchored(text.substring(k * charsPerLine, (k + 1) * charsPerLine), x, y + k * 7, color, this.boardSize);
                }
            }
        } else {
            drawTextAnchored(text, x, y, color, this.boardSize);
        }
        // Returns 6 px per line, while lines are drawn 7 px apart. Empty text gives 0.
        return lineCount * 6;
    }
    public final void updateAndRender() {

        if (this.actionType == 2) {
            for (this.rowIndex = 0; this.rowIndex < 3; this.rowIndex += 1) {
                if (this.bubbles[this.rowIndex][0] > 0) {
                    // Bubble coordinates are divided by 7 before comparing with playerPos. A
                    // squared distance below 4 means both offsets are within one unit.
                    this.scratch[0] = (this.playerPos[0] - this.bubbles[this.rowIndex][0] / 7);
                    this.scratch[1] = (this.playerPos[1] - this.bubbles[this.rowIndex][1] / 7);
                    this.scratch[2] = (this.scratch[0] * this.scratch[0] + this.scratch[1] * this.scratch[
                            1]);
                    if (this.scratch[2] < 4) {
                        this.scratch[3] = 1;
                        // On stage 4 with questState[0] above 16, entering uses up one kind-6 item
                        // from slots 4 to 15, and an emptied slot is set to -1. If none is found,
                        // colIndex reaches 16, entry is blocked, and a 16-frame warning starts.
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
                                this.activeNpc = 16;
                            }
                        }
                        if (this.scratch[3] != 0) {
                            // The previous stage is kept in abilities[0][1] before the switch and
                            // resetLevel.
                            this.abilities[0][1] = this.stage;
                            this.stage = this.bubbles[this.rowIndex][3];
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
        // Range flags are refreshed before the unit and enemy updates that follow.
        checkMonsterRange();
        updateUnits();
        drawGroundItems();
        drawStatusIcon();

        drawObjects();
        updateEnemies();
        updatePopups();
        if (this.abilities[7][3] > 0) {
            drawCountdown();
        }
        drawStatus();
        this.textBuffer[0] = String.valueOf(this.itemTable[3][1]);
        drawText(this.screenWidth - this.textBuffer[0].length() * 6, 1, this.textBuffer[0]);

        // activeNpc counts down once per frame and draws icon 6 only on odd values, so the warning
        // blinks.
        if (this.activeNpc != 0)
        {
            if (this.activeNpc % 2 != 0)
            {
                this.engine.drawIcon(this.graphics, 6, this.screenWidth / 2, 5);
            }
            this.activeNpc -= 1;
        }
    }

    public final void checkMonsterRange()
    {
        int i = 0;
        // Only boxes with a positive boxScale are checked. The rest keep their previous alive
        // flag.
        for (this.rowIndex = 0; this.rowIndex < this.boxCount; this.rowIndex += 1) {
            if (this.boxScale[this.rowIndex] > 0)
            {
                if ((this.engine.isNear(
                        this.boxPixels[this.rowIndex][0] - this.frameOffsets[this.frameIndexTable[this.boxKinds[this.rowIndex]]][0],
                        this.cameraX, this.screenWidth)) &&

                        (this.engine.isNear(
                                this.boxPixels[this.rowIndex][1] - this.frameOffsets[this.frameIndexTable[this.boxKinds[this.rowIndex]]][1], this.cameraY, this.screenHeight))) {
                    this.alive[this.rowIndex] = 1;
                } else {
                    this.alive[this.rowIndex] = 0;
                }
            }
        }
    }

    protected final void gainExperience(int enemy)
    {
        // The reward is half the kind's health. attackStats gets a tenth of it, carrying into [1]
        // every 30000.
        this.scratch[4] = (this.boxHealth[this.boxKinds[enemy]] / 2);
        this.attackStats[0] += this.scratch[4] / 10;
        if (this.attackStats[0] >= 30000)
        {
            this.attackStats[1] += this.attackStats[0] / 30000;
            this.attackStats[0] %= 30000;
        }
        this.experience[0] += this.scratch[4];
        // Experience is held as two parts in base 10000. Example: 9800 + 450 becomes one carry
        // into [1] and 250 in [0].
        if (this.experience[0] >= 10000)
        {
            this.experience[1] += this.experience[0] / 10000;
            this.experience[0] %= 10000;
        }
        this.scratch[4] = 0;
        // Levels up once the pair (experience[1], experience[0]) reaches (abilities[7][5],
        // abilities[7][4]). Experience is then zeroed, so any excess is dropped.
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
            this.resources[2] += 5;
            this.abilities[7][3] = 7;
            this.experience[0] = 0;
            this.experience[1] = 0;
            computeExperience();
            computeStats();
            this.checkpoint[1] = this.checkpoint[0];
            this.checkpoint[3] = this.checkpoint[2];
            this.abilities[7][3] = 6;
        }
    }

    final void attackMonster(int skill, int select)
    {
        // The popup offset starts at 15 and grows by 6 per hit, so the first popup appears 21 px
        // above the box.
        if (this.hitTimer[select] == 0) {
            this.hitTimer[select] = 15;
        }

        this.hitTimer[select] += 6;

        // Popup fields: [0] x, [1] y, [2] damage, [3] set to 6, [4] critical flag. The slot is
        // comboCounters[0], which this method does not advance.
        this.popups[this.comboCounters[0]][1] = (this.boxPixels[select][1] - this.hitTimer[select]);
        this.popups[this.comboCounters[0]][0] = this.boxPixels[select][0];
        this.popups[this.comboCounters[0]][3] = 6;
        this.popups[this.comboCounters[0]][4] = 0;
        if (skill != 0) {

            // Skill damage is fixed at itemTable[0][2] and ignores armor.
            this.scratch[5] = this.itemTable[0][2];

        } else {
            this.scratch[5] = (this.combatStats[0] +

                    this.engine.randomBelow(this.combatStats[1] - this.combatStats[0]) -
                    this.armor[this.boxKinds[select]]);
            // A critical hit doubles damage before the clamp below. A negative result is replaced
            // by 1 plus randomBelow(2), while exactly zero is kept.
            if (this.engine.chance(this.bonusTable[2][this.itemTable[1][5]]))
            {
                this.scratch[5] *= 2;
                this.popups[this.comboCounters[0]][4] = 1;
            }
            if (this.scratch[5] < 0) {
                this.scratch[5] = (1 + this.engine.randomBelow(2));

            }
        }

        this.boxLives[select] -= this.scratch[5];
        this.popups[this.comboCounters[0]][2] = this.scratch[5];
        // On death, health is clamped to 0, boxScale and boxMoves are set to 6, and actionTimers
        // to 7. Returning here skips the hit-stagger change from state 2 to state 3.
        if (this.boxLives[select] <= 0)
        {
            this.boxScale[select] = 6;
            this.boxMoves[select] = 6;

            this.boxLives[select] = 0;
            this.actionTimers[select] = (this.boxMoves[select] + 1);
            return;
        }
        if (this.boxScale[select] == 2)
        {
            this.boxScale[select] = 3;
            this.actionTimers[select] = 3;
        }
    }

    public final void drawGroundItems() {
        for (this.rowIndex = 0; this.rowIndex < 4; this.rowIndex += 1) {
            // Four ground items. A negative packed value means the entry is empty. Category 0 id
            // 100 uses icon 17. The world position minus the camera gives the screen position.
            if (this.dialogTable[this.rowIndex][2] >= 0) {
                this.scratch[0] = this.engine.unpackByte(this.dialogTable[this.rowIndex][2], 1);
                this.scratch[1] = this.engine.unpackByte(this.dialogTable[this.rowIndex][2], 0);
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
                        this.dialogTable[this.rowIndex][0] - this.cameraX, this.dialogTable[this.rowIndex][
                                1] - this.cameraY);
            }
        }
    }

    public final void drawStatusIcon() {
        if (this.stage == 0) {
            this.scratch[1] = 0;
            // Chooses an iconOffsets row from the quest step. Some steps show the icon only once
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
                        this.iconOffsets[this.scratch[0]][0] - this.cameraX, this.iconOffsets[this.scratch[0]][1] - this.cameraY);
            }
        }
    }
}
