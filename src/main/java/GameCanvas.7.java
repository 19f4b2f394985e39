import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing methods pass values through the shared fields scratch, flags, rowIndex and colIndex.
 * A method looping on rowIndex must not call another method that also loops on it, or the outer
 * loop is clobbered.
 */
final class GameCanvas extends FullCanvas implements Runnable, SoundListener
{
	// Runtime state flags
	protected boolean running = true;
	Thread thread = null;
	boolean busy;

	Graphics graphics;
	DirectGraphics directGraphics;
	MuElf engine;

	int cellWidth = 20;
	// Anchor passed to the aligned text calls
	int boardSize = 17;
	byte animFrame2 = 0;

	// Image references
	Image shadowImage = null;
	Image baseLayer = null;
	Image borderImage = null;
	Image barImage = null;
	Image buttonImageA = null;
	Image jewelImage = null;
	Image coinImage = null;

	// Screen geometry
	public static int screenHeight;
	public static int screenWidth;

	// Map origin of the visible tile grid: [0] = column, [1] = row
	protected int[] offsets = { 0, 0 };

	// Vertical pixel shift of the tile grid
	int prevStage = 0;

	// Current stage index
	int stage = 0;

	// Tile rendering
	public int rowIndex;
	public int colIndex;
	public int byteIndex;
	public int drawY;
	public int[] scratch = new int[10];
	public int[] flags = new int[10];
	public int counter;
	public int drawY2;
	public int cellW;
	public int cellH;

	// General purpose int buffers
	public int[] bounds = new int[2];
	public int[] anchor = new int[2];

	// Camera position
	public int cameraX;
	public int cameraY;

	public int hiddenCount;

	public int[][] bubbles;
	public int counter2;
	public int[] checkpoint;
	public int[] questState;
	public int level;
	public int[] experience;
	public int[] gold;
	public int[] resources;
	public int[][] itemTable;
	public int[] itemSlots;
	protected int[][] abilities;

	// Settings buffer (sound, keytype, speed, etc.)
	protected byte[] settings;

	// UI strings
	protected String[] labels;
	protected String[] hints;

	// Scratch strings for drawn numbers and dialog text
	protected String[] textBuffer;

	// Compact layout flag
	protected boolean smallScreen;

    //--------------------------------------------------------------------------- Tile Map Rendering ---------------------------------------------------------------------------

	// Draws the tile grid for the current level, plus unit sprites
	protected final void drawTiles()
	{
		int tile_col = 0;
		int tile_row = 0;
		int row = 0;
		// counter holds the x pixel of the current cell. Each row starts at 5 and steps 7 per
		// cell.
		counter = 5;
		scratch[3] = cellH;
		// Rows start prevStage pixels above the top, so the whole grid shifts up by prevStage.
		drawY2 = -prevStage;

		for (rowIndex = 0; rowIndex < scratch[3]; ++rowIndex)
		{
			// The map is stored row-major with 60 cells per row. With offsets {3, 2}, screen row 1
			// starts at index (2 + 1) * 60 + 3 = 183. offsets[0] + cellW must stay within 60, or a
			// row runs into the next map row.
			scratch[0] = (offsets[1] + rowIndex) * 60 + offsets[0]; // level width constant
			for (colIndex = 0; colIndex < cellW; ++colIndex)
			{
				scratch[1] = MuElf.mapData[scratch[0] + colIndex];
				// Cell values are read as 0..255: a negative value is lifted by 256, so -1 becomes
				// 255.
				if (scratch[1] < 0) scratch[1] += 256;

				// 255 marks an empty cell. Nothing is drawn, but the x position still advances by
				// 7.
				if (scratch[1] != 255)
				{
					// Values from 120 up use the same bands as values below 120, shifted by 120,
					// and are drawn through drawImageMirroredOffset. Values 108..119 and 228..254
					// fall in no band and draw nothing.
					if (scratch[1] >= 120)
					{
						if (scratch[1] - 120 < 25)
						{
							tile_col = (scratch[1] - 120) % 7;
							tile_row = (scratch[1] - 120) / 7;
							engine.drawImageMirroredOffset(graphics, directGraphics, counter, drawY2, baseLayer, 7, 7,
								MuElf.sizeTable[scratch[1] - 120], MuElf.offsetTable[scratch[1] - 120], tile_col * 7, tile_row * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 25 && scratch[1] - 120 < 63)
						{
							tile_col = (scratch[1] - 120 - 25) % 7;
							tile_row = (scratch[1] - 120 - 25) / 7;
							row = 0;
							if (scratch[1] - 120 == 25)
							{
								row = -5;
							}
							engine.drawImageMirroredOffset(graphics, directGraphics, counter, drawY2, baseLayer, 7, 7, 5, row, tile_col * 7, tile_row * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 63 && scratch[1] - 120 < 81)
						{
							tile_col = (scratch[1] - 120 - 63) % 7;
							tile_row = (scratch[1] - 120 - 63) / 7;
							engine.drawImageMirroredOffset(graphics, directGraphics, counter, drawY2, borderImage, 7, 7, 5, 0, tile_col * 7, tile_row * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 81 && scratch[1] - 120 < 95)
						{
							tile_col = (scratch[1] - 120 - 81) % 7;
							tile_row = (scratch[1] - 120 - 81) / 7;
							engine.drawImageMirroredOffset(graphics, directGraphics, counter, drawY2, barImage, 7, 7, 5, 0, tile_col * 7, tile_row * 7, 49, 1);
						}
						else if (scratch[1] - 120 >= 95 && scratch[1] - 120 < 108)
						{
							tile_col = (scratch[1] - 120 - 95) % 7;
							tile_row = (scratch[1] - 120 - 95) / 7;
							engine.drawImageMirroredOffset(graphics, directGraphics, counter, drawY2, buttonImageA, 7, 7, 5, 0, tile_col * 7, tile_row * 7, 49, 1);
						}
					}
					else
					{
						// Bands: 0..24 baseLayer with per-tile size and offset from the tables,
						// 25..62 baseLayer, 63..80 borderImage, 81..94 barImage, 95..107
						// buttonImageA. Each band is a sheet of 7-pixel cells, 7 per row. For
						// value 40: 40 - 25 = 15, giving column 1 and row 2, so the source is at x
						// 7, y 14.
						if (scratch[1] < 25)
						{
							tile_col = scratch[1] % 7;
							tile_row = scratch[1] / 7;
							engine.drawImageOffset(graphics, counter, drawY2, baseLayer, 7, 7,
								MuElf.sizeTable[scratch[1]], MuElf.offsetTable[scratch[1]], tile_col * 7, tile_row * 7);
						}
						else if (scratch[1] >= 25 && scratch[1] < 63)
						{
							tile_col = (scratch[1] - 25) % 7;
							tile_row = (scratch[1] - 25) / 7;
							row = 0;
							// Tile 25 alone is drawn with a vertical offset of -5 instead of 0.
							if (scratch[1] == 25)
							{
								row = -5;
							}
							engine.drawImageOffset(graphics, counter, drawY2, baseLayer, 7, 7, 5, row, tile_col * 7, tile_row * 7);
						}
						else if (scratch[1] >= 63 && scratch[1] < 81)
						{
							tile_col = (scratch[1] - 63) % 7;
							tile_row = (scratch[1] - 63) / 7;
							engine.drawImageOffset(graphics, counter, drawY2, borderImage, 7, 7, 5, 0, tile_col * 7, tile_row * 7);
						}
						else if (scratch[1] >= 81 && scratch[1] < 95)
						{
							tile_col = (scratch[1] - 81) % 7;
							tile_row = (scratch[1] - 81) / 7;
							engine.drawImageOffset(graphics, counter, drawY2, barImage, 7, 7, 5, 0, tile_col * 7, tile_row * 7);
						}
						else if (scratch[1] >= 95 && scratch[1] < 108)
						{
							tile_col = (scratch[1] - 95) % 7;
							tile_row = (scratch[1] - 95) / 7;
							engine.drawImageOffset(graphics, counter, drawY2, buttonImageA, 7, 7, 5, 0, tile_col * 7, tile_row * 7);
						}
					}
				}
				counter += 7;
			}
			counter = 5;
			drawY2 += 7;
		}

		// Draw the active entries of the three-slot sprite list
		for (rowIndex = 0; rowIndex < 3; ++rowIndex)
		{
			// A slot is active while its x is above 0. Element [2] is the sprite id. A non-zero id
			// also draws sprite 2 at (-15, 0) and (+9, +8) from it.
			if (bubbles[rowIndex][0] > 0)
			{
				engine.drawSpriteV2(graphics, directGraphics, bubbles[rowIndex][2], bubbles[rowIndex][0] - cameraX, bubbles[rowIndex][1] - cameraY, 0);

				if (bubbles[rowIndex][2] > 0)
				{
					engine.drawSpriteV2(graphics, directGraphics, 2, bubbles[rowIndex][0] - cameraX - 15, bubbles[rowIndex][1] - cameraY, 0);
					engine.drawSpriteV2(graphics, directGraphics, 2, bubbles[rowIndex][0] - cameraX + 9, bubbles[rowIndex][1] - cameraY + 8, 0);
				}
			}
		}

		// On stage 0, while abilities[1][5] is unset, draw two extra units
		if (stage == 0 && abilities[1][5] == 0)
		{
			scratch[3] = 6;
			// These positions are map coordinates, turned into screen positions by subtracting the
			// camera.
			engine.drawUnit(graphics, directGraphics, scratch[3], 0, 239 - cameraX, 181 - cameraY, 1);
			engine.drawUnit(graphics, directGraphics, scratch[3], 0, 257 - cameraX, 182 - cameraY, 0);
		}
	}

	/**
	 * Needs questState (3 entries), itemSlots (6), itemTable (16 by 7), gold, resources (3) and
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
		itemTable[0][0] = engine.packShort(0, 1);
		itemTable[1][0] = engine.packShort(1, 1);
		itemTable[2][0] = engine.packShort(0, 2);
		itemTable[3][0] = engine.packShort(8, 0);
		itemTable[3][1] = 500;		
		// initial gold
		gold[0] = 450;		
		// itemSlots[0] and itemSlots[2] point at catalog entries 4 and 5. The other first-five
		// slots stay -1.
		itemTable[4][0] = 0;
		itemTable[4][1] = 2;
		itemSlots[0] = 4;
		itemTable[5][0] = 2;
		itemTable[5][1] = 1;		
		itemSlots[2] = 5;
					
		// starting resources
		resources[0] = 22;
		resources[1] = 25;
		resources[2] = 0;
		experience[0] = 0;
		experience[1] = 0;
	}

	public final void drawOptions()
	{
		drawFrame2();

		// drawPanel with 8 units spans 85 pixels, so subtracting 43 centres it. On a 128-pixel
		// screen it runs from x 21 to 106.
		scratch[0] = screenWidth / 2 - 43;
		scratch[1] = screenHeight / 2 - 45;
		scratch[2] = 8;
		scratch[3] = 8;
		drawPanel();
		drawTextAligned("OPTIONS", screenWidth / 2, scratch[1] + 15, (byte)0, boardSize);

		drawY = 20;
		byteIndex = 0;
		setPaletteColor(51);

		// scratch[7] selects the highlighted row: 0 is sound, 1 is keytype, any other value is
		// speed.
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
		// Integer division sets the multiplier: settings[3] of 0 shows 4x, 10 shows 2x, 15 shows
		// 1x.
		drawText(new StringBuffer().append(4 - settings[3] / 5).append("x").toString(), scratch[0] + 65, scratch[1] + 65, (byte)0);

		// The key layout hint appears only while the keytype row is selected.
		if (scratch[7] == 1)
		{
			if (settings[1] != 0)
				drawTextAligned("MOVE A: 1 3 7 9", scratch[0] + 36, scratch[1] + 90, (byte)1, boardSize);
			else
				drawTextAligned("MOVE B: 2 4 6 8", scratch[0] + 36, scratch[1] + 90, (byte)1, boardSize);
		}

		drawTextAligned("EXIT : 5 Key", screenWidth / 2 - 3, screenHeight - 10, (byte)0, boardSize);
	}

	// Bottom HUD strip: item slots at the top, H.P bar on the left and S.P bar on the right

	public final void drawStatus()
	{
		drawSlotPanels();  // draws left/right item button boxes

		setPaletteColor(3);
		fillRectClipped(0, screenHeight - 13, 35, screenHeight - 8);
		fillRectClipped(screenWidth - 35, screenHeight - 13, screenWidth, screenHeight - 8);
		fillRectClipped(0, screenHeight - 7, screenWidth, screenHeight);
		drawText("H.P", 2, screenHeight - 13, (byte)0);
		drawText("S.P", screenWidth - 33, screenHeight - 13, (byte)0);

		// HP bar
		if (checkpoint[0] > 0)
		{
			// The guard avoids a division by zero when the maximum is 0. Example: 30 of 120 gives
			// 25%. On a 128-pixel screen the span is 61, so the bar is 15 pixels.
			scratch[0] = checkpoint[1] * 100 / checkpoint[0];
			scratch[1] = screenWidth / 2 - 3;
			scratch[2] = scratch[1] * scratch[0] / 100;

			if (checkpoint[1] > 0)
			{
				setPaletteColor(160);
				fillRectClipped(1, screenHeight - 5, scratch[2], screenHeight - 3);
			}
		}

		textBuffer[0] = String.valueOf(checkpoint[1]);
		drawText(textBuffer[0], 20, screenHeight - 13, (byte)0);

		// SP bar
		if (checkpoint[2] > 0)
		{
			// scratch[1], the bar span, carries over from the HP block above.
			scratch[0] = checkpoint[3] * 100 / checkpoint[2];
			scratch[2] = scratch[1] * scratch[0] / 100;

			if (checkpoint[3] > 0)
			{
				setPaletteColor(0x12);
				// The SP bar grows leftwards from 2 pixels inside the right edge.
				fillRectClipped(screenWidth - 2 - scratch[2], screenHeight - 5, screenWidth - 2, screenHeight - 3);
			}
		}

		textBuffer[0] = String.valueOf(checkpoint[3]);
		drawText(textBuffer[0], screenWidth - 16, screenHeight - 13, (byte)0);
	}

	// Draw the left and right item slot buttons with their count badges.
	// abilities[3][0] = slot index for left item, abilities[3][1] = slot index for right item.
	// The badge shows itemTable[itemSlots[idx]][1].

	public final void drawSlotPanels()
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
			// Two lookups: the ability entry indexes itemSlots, and that value indexes itemTable.
			// After resetGame, slot 0 points at entry 4, so its badge shows 2.
			textBuffer[0] = String.valueOf(itemTable[itemSlots[abilities[3][0]]][1]);
			drawTextAligned(textBuffer[0], 17, 4, (byte)0, boardSize);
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
			drawTextAligned(textBuffer[0], 35, 4, (byte)0, boardSize);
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
		// Text is centred assuming 6 pixels per character. A width of 100 with a 5-letter text
		// starts 50 - 15 = 35 pixels in.
		drawTextStyled(abilities[6][5] + abilities[6][3] / 2 - textBuffer[0].length() * 3, abilities[6][4] + 5, textBuffer[0], 0, style);
	}

	// Draw a rectangular panel with a 3px frame and inner highlight lines.
	// scratch[0..1] = top-left corner in pixels, scratch[2..3] = width and height in 10px units.

	public final void drawPanel()
	{
		// scratch[4..5] must be computed before scratch[2..3] are overwritten, because both read
		// the original size in 10-pixel units. With x 21 and width 8: inner edge 21 + 80 + 3 =
		// 104, outer edge 106. Callers lose width and height but keep scratch[0..1].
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
		drawFrame2();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;
		// The text block is laid out for 130 pixels of height, centred, then moved down 8.
		scratch[1] = (screenHeight - 130) / 2 + 8;
		drawTextAligned("jewel of fairy", scratch[0], scratch[1], (byte)0, boardSize);
		scratch[1] += 10;
		drawText("Version 1.0", scratch[0] - 30, scratch[1], (byte)0);

		if(smallScreen)
			scratch[1] += 20;
		else
			scratch[1] += 24;

		drawTextAligned("Published by", scratch[0], scratch[1], (byte)0, boardSize);
		scratch[1] += 7;
		drawTextAligned("Northpeak", scratch[0], scratch[1], (byte)0, boardSize);

		if(smallScreen)
			scratch[1] += 10;
		else
			scratch[1] += 14;

		drawTextAligned("developed by", scratch[0], scratch[1], (byte)0, boardSize);
		scratch[1] += 7;
		drawTextAligned("brightforge", scratch[0], scratch[1], (byte)0, boardSize);

		if(smallScreen)
			scratch[1] += 10;
		else
			scratch[1] += 14;

		drawTextAligned("copyright 2005", scratch[0], scratch[1], (byte)0, boardSize);
		scratch[1] += 7;
		drawTextAligned("brightforge", scratch[0], scratch[1], (byte)0, boardSize);

		if(smallScreen)
			scratch[1] += 10;
		else
			scratch[1] += 14;

		drawTextAligned("all rights reserved", scratch[0], scratch[1], (byte)0, boardSize);
	}

	final void drawHelp()
	{
		drawFrame2();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;

		// The two halves are drawn together only when scratch[8] is 20 and the image is loaded.
		if(scratch[8] == 20 && jewelImage != null)
		{
			graphics.setClip(scratch[0] - 19, scratch[1] - 9, 20, 18);
			graphics.drawImage(jewelImage, scratch[0] - 19, scratch[1] - 9, 20);
			graphics.setClip(scratch[0] + 1, scratch[1] - 9, 20, 18);
			graphics.drawImage(jewelImage, scratch[0] - 19, scratch[1] - 9, 20);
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

		if(flags[1] < 4)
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
	// Phase 1 (scratch[2] < 3): the two halves of jewelImage slide apart from the center.
	// Phase 2 (scratch[2] >= 3): three menu lines from hints, centred on flags[0], between two coinImage arrows.
	// animFrame2 toggles between 0 and 1 to animate the arrows.

	final void drawIntroAnimation()
	{
		Object knownGood = null;
		drawFrame2();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;

		if (scratch[2] < 3)
		{
			// scratch[3] grows by 0, 8 and 16 over three frames, ending 24 pixels apart per side.
			// The caller must reset scratch[2] and scratch[3] before the intro.
			scratch[3] += scratch[2] * 8;
			++scratch[2];
		}
		// Each clip shows one 20-pixel half of jewelImage: the left clip shows its columns 0..19,
		// the right clip columns 20..39. Moving image and clip by the same scratch[3] slides the
		// halves apart. Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.setClip(scratch[0] - scratch[3] - 19, scratch[1] - 9, 20, 18);
		graphics.drawImage(jewelImage, scratch[0] - scratch[3] - 19, scratch[1] - 9, 20);
		graphics.setClip(scratch[0] + scratch[3] + 1, scratch[1] - 9, 20, 18);
		graphics.drawImage(jewelImage, scratch[0] + scratch[3] - 19, scratch[1] - 9, 20);
		drawLogoText(scratch[0] - 39, 13, "jewel of fairy");

		if (scratch[2] >= 3)
		{
			scratch[1] -= 10;
			graphics.setClip(scratch[0] - 3, scratch[1] - 9, 6, 3);

			if (animFrame2 == 0)
				graphics.drawImage(coinImage, scratch[0] - 9, scratch[1] - 9, 20);
			else
				graphics.drawImage(coinImage, scratch[0] - 21, scratch[1] - 9, 20);

			for (rowIndex = 0; rowIndex < 3; ++rowIndex)
			{
				// The three lines wrap through six hints, so flags[0] must be 0..5. flags[0] of 5
				// shows hints 5, 0, 1.
				scratch[4] = flags[0] + rowIndex;

				if (scratch[4] > 5)
					scratch[4] -= 6;

				scratch[5] = 0;
				String s = hints[scratch[4]];

				// The middle line uses style 0 and the other two style 1.
				if (rowIndex == 1)
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)0);
				else
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)1);
			}

			// rowIndex is 3 after the loop, so the lower arrow sits 35 pixels below scratch[1].
			graphics.setClip(scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, 6, 3);

			if (animFrame2 == 0)
				graphics.drawImage(coinImage, scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, 20);
			else
				directGraphics.drawImage(coinImage, scratch[0] - 15, scratch[1] + rowIndex * 10 + 5, 20, 16384);
		}
		// animFrame2 alternates 0 and 1 each frame. The delete-confirm screen shares it with a
		// 16-frame cycle, and a larger value is reset to 0 here.
		++animFrame2;

		if (animFrame2 > 1)
		{
			animFrame2 = 0;
		}
	}

	// Title menu with a "previous data will be deleted" yes/no prompt drawn over it.
	// flags[1] == 0 highlights "no", any other value highlights "yes".

	protected final void drawScrollingTitle()
	{
		Object knownGood = null;
		drawFrame2();
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;

		if (scratch[2] < 3)
		{
			scratch[3] += scratch[2] * 8;
			++scratch[2];
		}
		graphics.setClip(scratch[0] - scratch[3] - 19, scratch[1] - 9, 20, 18);
		graphics.drawImage(jewelImage, scratch[0] - scratch[3] - 19, scratch[1] - 9, 20);
		graphics.setClip(scratch[0] + scratch[3] + 1, scratch[1] - 9, 20, 18);
		graphics.drawImage(jewelImage, scratch[0] + scratch[3] - 19, scratch[1] - 9, 20);
		// Resets the clip left by the jewel halves so the logo can draw.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawLogoText(scratch[0] - 39, 13, "jewel of fairy");

		if (scratch[2] >= 3)
		{
			scratch[1] -= 10;
			graphics.setClip(scratch[0] - 3, scratch[1] - 9, 6, 3);

			if (animFrame2 <= 0)
				graphics.drawImage(coinImage, scratch[0] - 9, scratch[1] - 9, 20);
			else
				graphics.drawImage(coinImage, scratch[0] - 21, scratch[1] - 9, 20);

			for (rowIndex = 0; rowIndex < 3; ++rowIndex)
			{
				// The start is fixed at 5, so this always shows hints 5, 0, 1.
				scratch[4] = 5 + rowIndex;

				if (scratch[4] > 5)
					scratch[4] -= 6;

				scratch[5] = 0;
				String s = hints[scratch[4]];

				if (rowIndex == 1)
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)0);
				else
					drawText(s, scratch[0] - s.length() * 6 / 2, scratch[1] + rowIndex * 10, (byte)1);
			}

			graphics.setClip(scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, 6, 3);

			if (animFrame2 <= 0)
				graphics.drawImage(coinImage, scratch[0] - 3, scratch[1] + rowIndex * 10 + 5, 20);
			else
				directGraphics.drawImage(coinImage, scratch[0] - 15, scratch[1] + rowIndex * 10 + 5, 20, 16384);
		}
		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;
		graphics.setColor(0);
		fillRectClipped(scratch[0] - 55, scratch[1] - 20, scratch[0] + 55, scratch[1] + 22);
		drawText("Previous data will", scratch[0] - 53, scratch[1] - 13, (byte)0);
		drawText("be deleted.", scratch[0] - 53, scratch[1] - 5, (byte)0);
		drawText("Continue?", scratch[0] - 53, scratch[1] + 3, (byte)0);

		// flags[1] of 0 draws "yes" in style 0 and "no" in style 1. Any other value swaps them.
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

	// Same as drawFrame2().
	private void prepareFrame()
	{
		drawFrame2();
	}

	// Title screen with the blinking prompt labels[4]; flags[0] counts down and stops at 6.

	public final void drawDeleteConfirm()
	{
		drawFrame2();
		// flags[0] counts down once per frame and is held at 6.
		flags[0]--;

		if (flags[0] < 6)
			flags[0] = 6;

		scratch[0] = screenWidth / 2;
		scratch[1] = screenHeight / 2;
		graphics.setClip(scratch[0] - 19, scratch[1] - 9, 20, 18);
		graphics.drawImage(jewelImage, scratch[0] - 19, scratch[1] - 9, 20);
		graphics.setClip(scratch[0] + 1, scratch[1] - 9, 20, 18);
		graphics.drawImage(jewelImage, scratch[0] - 19, scratch[1] - 9, 20);
		drawLogoText(scratch[0] - 39, 13, "jewel of fairy");

		// The prompt blinks over 16 frames: frames 0..6 in style 1, 7..14 in style 0, and frame 15
		// not drawn.
		if (animFrame2 < 7)
			drawTextAligned(labels[4], scratch[0] - 3, screenHeight - 20, (byte)1, boardSize);
		else if (animFrame2 < 15)
			drawTextAligned(labels[4], scratch[0] - 3, screenHeight - 20, (byte)0, boardSize);
		++animFrame2;

		if (animFrame2 > 15)
			animFrame2 = 0;
	}

}
