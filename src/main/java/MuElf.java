/*
 * Runs as the MIDlet that owns a GameCanvas and also serves as that canvas's helper library:
 * lifecycle callbacks pause, resume and save the game, and the other methods load data, draw
 * sprites and text, and roll item drops. Saved state lives in one RMS record, while images, maps,
 * int tables and text lines come from jar resources. Each sprite helper clips to one frame and
 * offsets the whole sheet so only that frame shows, mirroring through DirectGraphics when flip is
 * 1. The helpers read sheets, screen size and drop tables from GameCanvas fields, and createDrop
 * writes into the canvas's groundItems ring.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The GameCanvas receives this instance in its constructor, which is how it can reach the loaders,
 * draw helpers and random rolls defined below.
 */
public class MuElf extends MIDlet {
    /**
     * Both tables are filled by the static initializer at the end of the class and hold 25 entries
     * each, so any index from 0 to 24 is valid in either.
     */
    public static final byte[] SIZE_TABLE;
    public static final byte[] OFFSET_TABLE;
    /**
     * Static buffer for the current map. loadMap allocates it once at 3600 bytes and then
     * overwrites it in place on every later call, so each map shares the same array.
     */
    public static byte[] mapData;
    Display display;
    /**
     * Nearly every draw helper and createDrop reads its images, screen bounds, tables and scratch
     * values from this object, and createDrop also writes drops back into it.
     */
    GameCanvas game;
    /**
     * Source for randomInt and, through it, chance, so all drop rolls in createDrop come from this
     * one generator.
     */
    Random random;
    
    /**
     * The generator is seeded from the clock, so rolls differ between launches. The canvas is
     * built last, so random and display are already assigned when GameCanvas receives this.
     */
    public MuElf() {
        super();
        this.random = new Random(System.currentTimeMillis());
        this.display = Display.getDisplay(this);
        this.game = new GameCanvas(this);
    }
    
    public final void startApp() {
        // On a resume the canvas is still current. Setting it again makes the host hide it after
        // showing it, which pauses the game again, so a resume only lifts the pause.
        if (this.display.getCurrent() != this.game) {
            this.display.setCurrent(this.game);
        }
        // The pause flag is cleared on first launch and on every resume alike, undoing what
        // pauseGame set, before start is called.
        this.game.paused = false;
        this.game.start();
    }
    
    /**
     * The host calls pauseApp on interruptions; it shares its work with pauseGame so both paths
     * leave the canvas in the same state.
     */
    protected final void pauseApp() {
        this.pauseGame();
    }
    
    protected final void destroyApp(final boolean unconditional) {
        // The unconditional flag is not consulted: state is saved whether or not the host allows
        // the MIDlet to refuse destruction.
        this.game.saveState();
    }
    
    /**
     * Called on pause. It sets game.paused, and a menuIndex of 100 is moved to 102 with
     * scratch[9] cleared. destroyApp calls game.saveState instead of this method.
     */
    protected final void pauseGame() {
        this.game.paused = true;
        if (this.game.menuIndex == 100) {
            final int[] scratch = this.game.scratch;
            scratch[9] = 0;
            this.game.menuIndex = 102;
        }
    }
    
    /**
     * The store is created on first use. A save adds the first record and later saves overwrite
     * record 1, the one loadRecord reads back. Any exception is swallowed, so a failed save is
     * silent to the caller.
     */
    public final void saveRecord(final byte[] record) {
        try {
            final RecordStore store = RecordStore.openRecordStore("MueDB", true);
            // In a new RMS store the first added record gets id 1, so this branch and the
            // setRecord call below target the same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            }
            else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    public final byte[] loadRecord() {
        // The 68-byte zero array is the fallback: if the store does not exist (opening with create
        // false throws) or record 1 cannot be read, the caller gets these zeros and cannot tell
        // them from a saved record. A record that was read has whatever length was saved.
        byte[] record = new byte[68];
        try {
            final RecordStore store = RecordStore.openRecordStore("MueDB", false);
            record = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        return record;
    }
    
    /**
     * Loads image id by reading a byte slice from one packed data file: ids below 30 read
     * iData.dat and the rest read mData.dat. Each case sets the slice's offset and length.
     */
    protected final Image loadImage(final byte id) {
        Image image = null;
        // id is a byte, so it ranges over -128..127; every id below 30, negatives included, reads
        // the first file.
        final String file = (id < 30) ? "/iData.dat" : "/mData.dat";
        int offset = 0;
        int length = 0;
        InputStream in = null;
        try {
            // An id with no case leaves offset and length at 0, so createImage is handed an empty
            // slice.
            switch (id) {
                case 0: {
                    offset = 514;
                    length = 747;
                    break;
                }
                case 1: {
                    offset = 5003;
                    length = 204;
                    break;
                }
                case 2: {
                    offset = 4442;
                    length = 178;
                    break;
                }
                case 3: {
                    offset = 234;
                    length = 280;
                    break;
                }
                case 4: {
                    offset = 5639;
                    length = 554;
                    break;
                }
                case 5: {
                    offset = 6193;
                    length = 599;
                    break;
                }
                case 6: {
                    offset = 6792;
                    length = 470;
                    break;
                }
                case 7: {
                    offset = 7262;
                    length = 368;
                    break;
                }
                case 8: {
                    offset = 7630;
                    length = 1050;
                    break;
                }
                case 9: {
                    length = 234;
                    offset = 0;
                    break;
                }
                case 10: {
                    offset = 5428;
                    length = 211;
                    break;
                }
                case 11: {
                    offset = 2401;
                    length = 803;
                    break;
                }
                case 12: {
                    offset = 5207;
                    length = 221;
                    break;
                }
                case 13: {
                    offset = 1261;
                    length = 1140;
                    break;
                }
                case 14: {
                    offset = 3204;
                    length = 762;
                    break;
                }
                case 15: {
                    offset = 3966;
                    length = 476;
                    break;
                }
                case 16: {
                    offset = 4620;
                    length = 383;
                    break;
                }
                case 30: {
                    offset = 5385;
                    length = 1037;
                    break;
                }
                case 31: {
                    offset = 6422;
                    length = 551;
                    break;
                }
                case 32: {
                    length = 1011;
                    offset = 0;
                    break;
                }
                case 33: {
                    length = 551;
                    offset = 1011;
                    break;
                }
                case 34: {
                    offset = 4572;
                    length = 813;
                    break;
                }
                case 35: {
                    // Ids 35, 37 and 39 return null at once, before any stream is opened, so
                    // callers must allow a null image for them.
                    return null;
                }
                case 36: {
                    offset = 1562;
                    length = 1196;
                    break;
                }
                case 37: {
                    return null;
                }
                case 38: {
                    offset = 2758;
                    length = 1814;
                    break;
                }
                case 39: {
                    return null;
                }
            }
            in = this.getClass().getResourceAsStream(file);
            // A resource stream is read from its start, so the buffer holds everything up to the
            // end of the slice and the image is cut from it. For id 1 that is 5003 + 204 = 5207
            // bytes, of which the last 204 are decoded; readFully fails if the file is shorter.
            final byte[] data = new byte[offset + length];
            new DataInputStream(in).readFully(data);
            image = Image.createImage(data, offset, length);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadimage:").append(ex).toString());
        }
        // Closing sits in its own try so the stream is closed after a failed read as well as after
        // a good one.
        try {
            if (in != null) {
                in.close();
            }
        }
        catch (Exception ex2) {}
        // The buffer of up to offset + length bytes is no longer referenced here, and System.gc
        // asks the VM to collect it before the image is returned.
        System.gc();
        return image;
    }
    
    public final void loadMap(final int id) {
        // Ids 0 to 3 pick m0 to m3, and any other id falls back to m1. The names have no leading
        // '/', so they resolve relative to the class's package.
        String name = null;
        if (id == 0) {
            name = "m0";
        }
        else if (id == 1) {
            name = "m1";
        }
        else if (id == 2) {
            name = "m2";
        }
        else if (id == 3) {
            name = "m3";
        }
        else {
            name = "m1";
        }
        // The buffer is created only on the first call and reused afterwards.
        if (MuElf.mapData == null) {
            MuElf.mapData = new byte[3600];
        }
        try {
            // Bytes are read one at a time into the shared buffer. If the resource is missing or
            // shorter than 3600 bytes, the exception is swallowed and every byte not yet
            // overwritten keeps its value from the previous map, or zero on the first load.
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name));
            for (int i = 0; i < MuElf.mapData.length; ++i) {
                MuElf.mapData[i] = in.readByte();
            }
            in.close();
        }
        catch (Exception ex) {}
    }
    
    public final int[] loadIntTable(final String name) {
        // readInt takes four big-endian bytes, so a full table needs 900 bytes. A missing or short
        // resource leaves the rest of the entries at 0 without any error.
        final int[] table = new int[225];
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name));
            for (int i = 0; i < table.length; ++i) {
                table[i] = in.readInt();
            }
            in.close();
        }
        catch (Exception ex) {}
        return table;
    }
    
    /**
     * (anchorX, anchorY) is the offset of the anchor point inside the image. Like every draw helper
     * here, it leaves the clip set for whatever is drawn next.
     */
    public final void drawImageClipped(final Graphics graphics, final int x, final int y, final Image image, final int width, final int height, final int anchorX, final int anchorY) {
        // Clip and draw share one top-left corner, so the image is cut to width × height there.
        // With x = 50 and anchorX = 4, both start at 46 and the anchor point lands on 50.
        graphics.setClip(x - anchorX, y - anchorY, width, height);
        graphics.drawImage(image, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * A flipped image keeps its anchor anchorX px from the right edge instead of the left. With
     * width 20, offset 5 and x = 100, the normal clip starts at 95 and the flipped clip at 85, so
     * 100 stays 5 px from its edge at 105.
     */
    public final void drawImageMirrored(final Graphics graphics, final DirectGraphics directGraphics, final int x, final int y, final Image image, final int width, final int height, final int anchorX, final int anchorY, final int flip) {
        // Only a flip of exactly 1 mirrors; 0, negatives and any other value draw the image
        // unmirrored.
        if (flip == 1) {
            graphics.setClip(x - width + anchorX, y - anchorY, width, height);
            directGraphics.drawImage(image, x - width + anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        else {
            graphics.setClip(x - anchorX, y - anchorY, width, height);
            graphics.drawImage(image, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * (frameX, frameY) selects the frame inside the sheet. The whole sheet is shifted up and left
     * by that amount so only the frame falls in the clip.
     */
    public final void drawImageRegion(final Graphics graphics, final int x, final int y, final Image image, final int width, final int height, final int anchorX, final int anchorY, final int frameX, final int frameY) {
        // With x = 100, anchorX = 5 and frameX = 20, the clip starts at 95 and the sheet is drawn
        // at 75, so sheet column 20 lands on the clip's left edge.
        graphics.setClip(x - anchorX, y - anchorY, width, height);
        graphics.drawImage(image, x - anchorX - frameX, y - anchorY - frameY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Flipped branch of drawImageRegion. sheetWidth must be the full width of the sheet, because a
     * horizontal flip mirrors the whole image across that width. With the draw x of x + anchorX -
     * sheetWidth + frameX, the frame starting at sheet column frameX lands at x + anchorX - width,
     * which is exactly the left edge of the clip.
     */
    public final void drawImageRegionMirrored(final Graphics graphics, final DirectGraphics directGraphics, final int x, final int y, final Image image, final int width, final int height, final int anchorX, final int anchorY, final int frameX, final int frameY, final int sheetWidth, final int flip) {
        // As in the other helpers, any flip other than 1 takes the unmirrored branch, which is the
        // same as drawImageRegion.
        if (flip == 1) {
            graphics.setClip(x - (width - anchorX), y - anchorY, width, height);
            directGraphics.drawImage(image, anchorX + x - sheetWidth + frameX, y - anchorY - frameY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        else {
            graphics.setClip(x - anchorX, y - anchorY, width, height);
            graphics.drawImage(image, x - anchorX - frameX, y - anchorY - frameY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws body frame with its hotspot at (x, y), mirrored when flip is 1. hotX/hotY is the
     * hotspot, srcX/srcY is the source x/y in the sheet, and width × height is the frame size. A
     * frame id with no case gives a 0 × 0 clip, so nothing shows.
     */
    public final void drawBodySprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        // A frame id with no case keeps every value at 0. Frame 2 is the only one read from row
        // 61; frames 0 and 1 sit side by side in row 0.
        switch (frame) {
            case 0: {
                hotX = 9;
                hotY = 26;
                srcX = 0;
                srcY = 0;
                width = 16;
                height = 30;
                break;
            }
            case 1: {
                hotX = 8;
                hotY = 29;
                srcX = 16;
                srcY = 0;
                width = 18;
                height = 26;
                break;
            }
            case 2: {
                hotX = 12;
                hotY = 10;
                srcX = 0;
                srcY = 61;
                width = 27;
                height = 15;
                break;
            }
        }
        if (flip == 1) {
            // The four tests cull frames that lie wholly off screen before the clip is touched.
            // Frame 0 unflipped at x = -5 gives -5 - 9 + 16 = 2 > 0, so 2 px remain visible and it
            // is drawn; flipped, the right edge is x + hotX = 4, so it is drawn too.
            if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                graphics.setClip(x - (width - hotX), y - hotY, width, height);
                // 34 is the right edge of frame 1 (16 + 18). It plays the role that sheetWidth
                // plays in drawActorSprite.
                directGraphics.drawImage(this.game.bodyImage, x + hotX - 34 + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            // The sheet is moved left by hotX + srcX and up by hotY + srcY, so the frame's
            // top-left falls exactly on the clip's top-left corner.
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(this.game.bodyImage, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite, with the source rows taken at y 30.
     */
    public final void drawIdleBodySprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        // Frame 1 has hotspot y 29 and height 31, so its clip covers y - 29 through y + 1, one row
        // below the hotspot.
        switch (frame) {
            case 0: {
                hotX = 7;
                hotY = 26;
                srcX = 0;
                srcY = 30;
                width = 15;
                height = 28;
                break;
            }
            case 1: {
                hotX = 8;
                hotY = 29;
                srcX = 16;
                srcY = 30;
                width = 17;
                height = 31;
                break;
            }
        }
        if (flip == 1) {
            if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                graphics.setClip(x - (width - hotX), y - hotY, width, height);
                directGraphics.drawImage(this.game.bodyImage, x + hotX - 34 + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(this.game.bodyImage, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite, with the frames taken from frameImage2.
     */
    public final void drawGroundSprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        switch (frame) {
            case 0: {
                hotX = 5;
                hotY = 3;
                srcX = 41;
                srcY = 14;
                width = 13;
                height = 7;
                break;
            }
            case 1: {
                hotX = 9;
                hotY = 4;
                srcX = 41;
                srcY = 21;
                width = 16;
                height = 9;
                break;
            }
        }
        if (flip == 1) {
            if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                graphics.setClip(x - (width - hotX), y - hotY, width, height);
                directGraphics.drawImage(this.game.frameImage2, x + hotX - 92 + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            // Frame 1 unflipped at (x, y) clips to x - 9 .. x + 6 and y - 4 .. y + 4, and the
            // sheet is drawn at (x - 50, y - 25), which puts source (41, 21) at the clip's corner.
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(this.game.frameImage2, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite, with the frames taken from frameImage2.
     */
    public final void drawPortalSprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        switch (frame) {
            case 0: {
                hotX = 7;
                hotY = 15;
                srcX = 18;
                srcY = 14;
                width = 17;
                height = 22;
                break;
            }
            case 1: {
                hotX = 8;
                hotY = 13;
                srcX = 0;
                srcY = 14;
                width = 18;
                height = 20;
                break;
            }
            case 2: {
                hotX = 3;
                hotY = 7;
                srcX = 34;
                srcY = 14;
                width = 7;
                height = 9;
                break;
            }
        }
        if (flip == 1) {
            if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                graphics.setClip(x - (width - hotX), y - hotY, width, height);
                directGraphics.drawImage(this.game.frameImage2, x + hotX - 92 + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            // Frame 2 unflipped clips to a 7 × 9 box at (x - 3, y - 7), and the sheet is drawn at
            // (x - 37, y - 21), which puts source (34, 14) at the clip's corner.
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(this.game.frameImage2, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite. Here 70 is the right edge of frame 3 (50 +
     * 20).
     */
    public final void drawHeadSprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        switch (frame) {
            case 0: {
                srcX = 0;
                hotX = 12;
                hotY = 29;
                srcY = 0;
                width = 15;
                height = 14;
                break;
            }
            case 1: {
                srcX = 15;
                hotX = 12;
                hotY = 25;
                srcY = 0;
                width = 15;
                height = 13;
                break;
            }
            case 2: {
                srcX = 30;
                hotX = 14;
                hotY = 28;
                srcY = 0;
                width = 20;
                height = 13;
                break;
            }
            case 3: {
                srcX = 50;
                hotX = 13;
                hotY = 32;
                srcY = 0;
                width = 20;
                height = 14;
                break;
            }
        }
        if (flip == 1) {
            if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                // Frame 2 flipped: the clip starts at x - (20 - 14) = x - 6, and the mirrored
                // sheet is drawn at x + 14 - 70 + 30 = x - 26.
                graphics.setClip(x - (width - hotX), y - hotY, width, height);
                directGraphics.drawImage(this.game.frameImage2, x + hotX - 70 + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(this.game.frameImage2, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Only frame % 2 is used, so any frame counter alternates between two frames. A negative frame
     * gives a remainder of -1, matches no case and draws nothing.
     */
    public final void drawArrowSprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        // frame % 2 keeps any non-negative counter on frame 0 or 1.
        switch (frame % 2) {
            case 0: {
                srcX = 0;
                hotX = 0;
                hotY = 6;
                srcY = 0;
                width = 10;
                height = 8;
                break;
            }
            case 1: {
                hotX = 0;
                hotY = 0;
                srcY = 0;
                srcX = 10;
                width = 10;
                height = 8;
                break;
            }
        }
        if (flip == 1) {
            if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                graphics.setClip(x - (width - hotX), y - hotY, width, height);
                // 20 is the right edge of frame 1 (10 + 10). Frame 1 has hotspot (0, 0), so
                // unflipped its top-left sits at (x, y), while frame 0 is lifted 6 px.
                directGraphics.drawImage(this.game.arrowImage, x + hotX - 20 + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(this.game.arrowImage, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Only frame % 2 is used. Frame 0 has a hotspot x of -3, so its clip starts 3 px to the right
     * of x.
     */
    public final void drawWeaponSprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcY = 0;
        int srcX = 0;
        int width = 0;
        int height = 0;
        switch (frame % 2) {
            case 0: {
                srcX = 57;
                hotX = -3;
                hotY = 21;
                srcY = 0;
                width = 9;
                height = 9;
                break;
            }
            case 1: {
                hotX = 4;
                hotY = 20;
                srcY = 0;
                srcX = 0;
                width = 16;
                height = 14;
                break;
            }
        }
        if (flip == 1) {
            if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                graphics.setClip(x - (width - hotX), y - hotY, width, height);
                // 66 is the right edge of frame 0 (57 + 9). Flipped, frame 0 with hotX -3 clips
                // from x - (9 + 3) = x - 12 to x - 3, so it lands 3 px left of x instead of 3 px
                // right.
                directGraphics.drawImage(this.game.weaponImage, x + hotX - 66 + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(this.game.weaponImage, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws actor frame with its hotspot at (x, y), mirrored when flip is 1. Ids 6–13, 14–17,
     * 18–23, 24–29 and 36–43 each pick a sheet; any other id leaves image null and draws nothing.
     */
    public final void drawActorSprite(final Graphics graphics, final DirectGraphics directGraphics, final int frame, final int kind, final int x, final int y, final int flip) {
        int hotX = 0;
        int hotY = 0;
        int srcX = 0;
        int srcY = 0;
        int width = 0;
        int height = 0;
        int sheetWidth = 0;
        Image image = null;
        // The four clauses are together true only when frame lies outside 6..29; only then is the
        // 36..43 group tried, and anything else leaves image null.
        if ((frame < 6 || frame >= 14) && (frame < 14 || frame >= 18) && (frame < 18 || frame >= 24) && (frame < 24 || frame >= 30)) {
            if (frame >= 36 && frame < 44) {
                image = this.game.actorImage36;
                // In every group sheetWidth equals the right edge of the group's last frame, for
                // example 176 + 31 = 207 here. Frames sit side by side at x = srcX with source y 0,
                // and the flip formula depends on sheetWidth being that width.
                sheetWidth = 207;
                switch (frame - 36) {
                    case 0: {
                        hotX = 8;
                        hotY = 22;
                        srcX = 0;
                        width = 21;
                        height = 30;
                        break;
                    }
                    case 1: {
                        hotX = 7;
                        hotY = 20;
                        srcX = 21;
                        width = 25;
                        height = 28;
                        break;
                    }
                    case 2: {
                        hotX = 15;
                        hotY = 32;
                        srcX = 46;
                        width = 24;
                        height = 38;
                        break;
                    }
                    case 3: {
                        hotX = 9;
                        hotY = 24;
                        srcX = 70;
                        width = 30;
                        height = 30;
                        break;
                    }
                    case 4: {
                        hotX = 10;
                        hotY = 17;
                        srcX = 100;
                        width = 23;
                        height = 23;
                        break;
                    }
                    case 5: {
                        hotX = 8;
                        hotY = 17;
                        srcX = 123;
                        width = 25;
                        height = 23;
                        break;
                    }
                    case 6: {
                        hotX = 15;
                        hotY = 27;
                        srcX = 148;
                        width = 28;
                        height = 33;
                        break;
                    }
                    case 7: {
                        hotX = 8;
                        hotY = 20;
                        srcX = 176;
                        width = 31;
                        height = 28;
                        break;
                    }
                }
            }
        }
        else if (frame >= 14 && frame < 18) {
            // kind == 4 swaps in an alternate sheet for the same frame layout.
            image = ((kind == 4) ? this.game.actorImage14Alt : this.game.actorImage14);
            sheetWidth = 83;
            switch (frame - 14) {
                case 0: {
                    hotX = 10;
                    hotY = 19;
                    srcX = 0;
                    width = 21;
                    height = 20;
                    break;
                }
                case 1: {
                    hotX = 11;
                    hotY = 19;
                    srcX = 21;
                    width = 20;
                    height = 18;
                    break;
                }
                case 2: {
                    hotX = 11;
                    hotY = 13;
                    srcX = 41;
                    width = 22;
                    height = 16;
                    break;
                }
                case 3: {
                    hotX = 10;
                    hotY = 15;
                    srcX = 63;
                    width = 20;
                    height = 15;
                    break;
                }
            }
        }
        else if (frame >= 6 && frame < 14) {
            // kind == 3 swaps in an alternate sheet for the same frame layout.
            image = ((kind == 3) ? this.game.actorImage6Alt : this.game.actorImage6);
            sheetWidth = 140;
            switch (frame - 6) {
                case 0: {
                    hotX = 9;
                    hotY = 19;
                    srcX = 0;
                    width = 20;
                    height = 20;
                    break;
                }
                case 1: {
                    hotX = 8;
                    hotY = 18;
                    srcX = 20;
                    width = 21;
                    height = 19;
                    break;
                }
                case 2: {
                    hotX = 6;
                    hotY = 28;
                    srcX = 41;
                    width = 14;
                    height = 27;
                    break;
                }
                case 3: {
                    hotX = 7;
                    hotY = 17;
                    srcX = 55;
                    width = 17;
                    height = 18;
                    break;
                }
                case 4: {
                    hotX = 6;
                    hotY = 21;
                    srcX = 72;
                    width = 18;
                    height = 22;
                    break;
                }
                case 5: {
                    hotX = 7;
                    hotY = 21;
                    srcX = 90;
                    width = 19;
                    height = 22;
                    break;
                }
                case 6: {
                    hotX = 9;
                    hotY = 19;
                    srcX = 109;
                    width = 14;
                    height = 20;
                    break;
                }
                case 7: {
                    hotX = 7;
                    hotY = 20;
                    srcX = 123;
                    width = 17;
                    height = 21;
                    break;
                }
            }
        }
        else if (frame >= 18 && frame < 24) {
            image = this.game.actorImage18;
            sheetWidth = 112;
            switch (frame - 18) {
                case 0: {
                    hotX = 10;
                    hotY = 23;
                    srcX = 0;
                    width = 21;
                    height = 26;
                    break;
                }
                case 1: {
                    hotX = 9;
                    hotY = 26;
                    srcX = 21;
                    width = 16;
                    height = 28;
                    break;
                }
                case 2: {
                    hotX = 8;
                    hotY = 19;
                    srcX = 37;
                    width = 20;
                    height = 21;
                    break;
                }
                case 3: {
                    hotX = 8;
                    hotY = 19;
                    srcX = 57;
                    width = 19;
                    height = 22;
                    break;
                }
                case 4: {
                    hotX = 8;
                    hotY = 23;
                    srcX = 76;
                    width = 15;
                    height = 26;
                    break;
                }
                case 5: {
                    hotX = 9;
                    hotY = 22;
                    srcX = 91;
                    width = 21;
                    height = 24;
                    break;
                }
            }
        }
        else if (frame >= 24 && frame < 30) {
            image = this.game.actorImage24;
            sheetWidth = 153;
            switch (frame - 24) {
                case 0: {
                    hotX = 8;
                    hotY = 27;
                    srcX = 0;
                    width = 25;
                    height = 29;
                    break;
                }
                case 1: {
                    hotX = 6;
                    hotY = 27;
                    srcX = 29;
                    width = 23;
                    height = 29;
                    break;
                }
                case 2: {
                    hotX = 14;
                    hotY = 26;
                    srcX = 65;
                    width = 29;
                    height = 28;
                    break;
                }
                case 3: {
                    hotX = 7;
                    hotY = 27;
                    srcX = 77;
                    width = 24;
                    height = 29;
                    break;
                }
                case 4: {
                    hotX = 6;
                    hotY = 26;
                    srcX = 101;
                    width = 23;
                    height = 28;
                    break;
                }
                case 5: {
                    hotX = 14;
                    hotY = 25;
                    srcX = 124;
                    width = 29;
                    height = 27;
                    break;
                }
            }
        }
        // A null sheet, from an unlisted frame or from a GameCanvas field not yet loaded, skips
        // drawing entirely and leaves the clip untouched.
        if (image != null) {
            if (flip == 1) {
                if (x + hotX > 0 && y - hotY + height > 0 && x - (width - hotX) < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                    // When flipped, the hotspot keeps its distance hotX from the right edge of the
                    // clip rather than the left, so the clip starts at x - (width - hotX).
                    graphics.setClip(x - (width - hotX), y - hotY, width, height);
                    directGraphics.drawImage(image, x + hotX - sheetWidth + srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
            else if (x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
                // srcY is never assigned in this method, so every actor frame is read from the
                // sheet's top row.
                graphics.setClip(x - hotX, y - hotY, width, height);
                graphics.drawImage(image, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draws icon id with its top-left at (x, y), after subtracting the hotspot (hotX, hotY). Most
     * icons are 10 × 10 cells in iconImage: ids 0..8 and 10 come from row y 0, and ids 11..18
     * from row y 10.
     */
    public final void drawIcon(final Graphics graphics, int id, final int x, final int y) {
        int hotX = 0;
        int hotY = 0;
        int srcX = 0;
        int srcY = 0;
        int width = 0;
        int height = 0;
        // Every id uses iconImage except 9, which switches to armourImage. An id with no case
        // keeps width and height at 0, so its clip is empty and nothing shows.
        Image sheet = this.game.iconImage;
        switch (id) {
            case 0: {
                srcX = 0;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 1: {
                srcX = 10;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 2: {
                srcX = 20;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 3: {
                srcX = 30;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 4: {
                srcX = 40;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 5: {
                srcX = 50;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 6: {
                srcX = 60;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 7: {
                srcX = 70;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 8: {
                srcX = 80;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 9: {
                // Id 9 is a 15 × 38 strip from armourImage. Its column is set by equipClass: 2
                // gives x 30, 1 gives x 15, and any other value gives x 0.
                sheet = this.game.armourImage;
                if (this.game.equipClass == 2) {
                    srcX = 30;
                    srcY = 0;
                    width = 15;
                    height = 38;
                }
                else if (this.game.equipClass == 1) {
                    srcX = 15;
                    srcY = 0;
                    width = 15;
                    height = 38;
                }
                else {
                    srcX = 0;
                    srcY = 0;
                    width = 15;
                    height = 38;
                }
                hotX = 0;
                hotY = 0;
                break;
            }
            case 10: {
                // Id 10 takes the cell at x 90, the slot after id 8, because the x 90 position of
                // row 0 would otherwise belong to id 9, which is drawn from another sheet.
                srcX = 90;
                srcY = 0;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 11: {
                // Row 10 is not in id order: ids 12 to 16 fill x 0 to 40, id 18 sits at 50, id 17
                // at 60 and id 11, which is 13 px wide, at 76.
                srcX = 76;
                srcY = 10;
                width = 13;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 12: {
                srcX = 0;
                srcY = 10;
                width = 10;
                height = 11;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 13: {
                srcX = 10;
                srcY = 10;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 14: {
                srcX = 20;
                srcY = 10;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 15: {
                srcX = 30;
                srcY = 10;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 16: {
                srcX = 40;
                srcY = 10;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
            case 17: {
                srcX = 60;
                srcY = 10;
                width = 16;
                height = 9;
                // Id 17 is the only icon with a hotspot, so it is drawn 8 px left and 6 px up from
                // (x, y).
                hotX = 8;
                hotY = 6;
                break;
            }
            case 18: {
                srcX = 50;
                srcY = 10;
                width = 10;
                height = 10;
                hotX = 0;
                hotY = 0;
                break;
            }
        }
        // The same cull as the sprite helpers, plus a null check on the sheet, so a missing
        // iconImage or armourImage draws nothing.
        if (sheet != null && x - hotX + width > 0 && y - hotY + height > 0 && x - hotX < GameCanvas.screenWidth && y - hotY < GameCanvas.screenHeight) {
            graphics.setClip(x - hotX, y - hotY, width, height);
            graphics.drawImage(sheet, x - hotX - srcX, y - hotY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws digit from 6 × 5 cells starting at sheet x 156. style picks the row: 0 reads y 12, 1
     * reads y 6 and 2 reads y 0. Any other style draws nothing.
     */
    public final void drawDigit(final Graphics graphics, final int digit, final int x, final int y, final byte style) {
        // The clip is set before style is checked, so a style outside 0..2 still leaves this 6 × 5
        // clip for the next draw.
        graphics.setClip(x, y, 6, 5);
        if (style == 0) {
            // Digits sit in 6 px columns from sheet x 156: digit 3 draws the sheet at x - 174,
            // showing columns 174..179. Digits 0..9 end at column 215, and drawChar's '/' glyph
            // starts at 216.
            graphics.drawImage(this.game.fontImage, x - digit * 6 - 156, y - 12, Graphics.TOP | Graphics.LEFT);
        }
        else if (style == 1) {
            graphics.drawImage(this.game.fontImage, x - digit * 6 - 156, y - 6, Graphics.TOP | Graphics.LEFT);
        }
        else if (style == 2) {
            graphics.drawImage(this.game.fontImage, x - digit * 6 - 156, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    // Draws one font glyph and returns the horizontal advance in pixels.
    public final int drawChar(final Graphics graphics, final int c, final int x, final int y, final byte style) {
        // Characters up to '/' and from ':' to '@' take the punctuation branch; everything else
        // goes to digits or letters. The sheet holds letters at 0..155, digits at 156..215 and
        // punctuation from 216, each glyph found by its x offset below.
        if (c <= '/' || (c <= '@' && c >= ':')) {
            // Char 21 is handled here because it falls below '/'. It is drawn from sheet x 230
            // with a 3 px clip and advances 4 px.
            if (c == '\u0015') {
                graphics.setClip(x, y, 3, 6);
                // Punctuation rows: style == 0 reads sheet row y 12, style == 2 reads row y 0, and
                // any other style reads row y 6.
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 230, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 230, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 230, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '#') {
                graphics.setClip(x, y, 6, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 240, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 240, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 240, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == '%') {
                graphics.setClip(x, y, 6, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 266, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 266, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 266, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == '(') {
                graphics.setClip(x, y, 4, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 254, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 254, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 254, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == ')') {
                graphics.setClip(x, y, 4, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 258, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 258, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 258, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '*') {
                graphics.setClip(x, y, 6, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 234, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 234, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 234, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == '+') {
                // symbolImage holds '?' at x 0 and '+' at x 6, both 5 px wide, which is why '?'
                // draws at x and '+' at x - 6.
                graphics.setClip(x, y, 5, 6);
                // '+' and '?' come from symbolImage and ignore style.
                graphics.drawImage(this.game.symbolImage, x - 6, y, Graphics.TOP | Graphics.LEFT);
                return 5;
            }
            else if (c == '-') {
                graphics.setClip(x, y, 3, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 262, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 262, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 262, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '.') {
                graphics.setClip(x, y, 3, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 222, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 222, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 222, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '/') {
                graphics.setClip(x, y, 6, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 216, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 216, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 216, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == ':') {
                graphics.setClip(x, y, 3, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 226, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 226, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 226, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '<') {
                graphics.setClip(x, y, 4, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 246, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 246, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 246, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '>') {
                graphics.setClip(x, y, 4, 6);
                if (style == 0) {
                    graphics.drawImage(this.game.fontImage, x - 250, y - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (style == 2) {
                    graphics.drawImage(this.game.fontImage, x - 250, y, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, x - 250, y - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '?') {
                graphics.setClip(x, y, 5, 6);
                graphics.drawImage(this.game.symbolImage, x, y, Graphics.TOP | Graphics.LEFT);
                return 5;
            }
            // Any other character in this range, a space for example, draws nothing and sets no
            // clip, but still advances 3 px.
            return 3;
        }
        else {
            if (c >= '0' && c <= '9') {
                // Digits go through drawDigit with the same style, so a style outside 0..2 draws
                // nothing there, while the advance is still 6.
                this.drawDigit(graphics, c - '0', x, y, style);
                return 6;
            }
            int upper;
            // lower case letters share the upper case glyphs
            if ((upper = c) >= 'a') {
                // Subtracting 32 folds 'a'..'z' onto 'A'..'Z'; 'm' (109) becomes 77, the same
                // column as 'M'.
                upper -= 32;
            }
            graphics.setClip(x, y, 6, 6);
            if (style == 0) {
                // Letters sit in 6 px columns from x 0, so 'M' (77) is drawn from x 72. A style
                // outside 0..2 draws nothing but still returns 6.
                graphics.drawImage(this.game.fontImage, x - (upper - 65) * 6, y - 12, Graphics.TOP | Graphics.LEFT);
            }
            else if (style == 2) {
                graphics.drawImage(this.game.fontImage, x - (upper - 65) * 6, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (style == 1) {
                graphics.drawImage(this.game.fontImage, x - (upper - 65) * 6, y - 6, Graphics.TOP | Graphics.LEFT);
            }
            return 6;
        }
    }
    
    /**
     * Fills the next slot of the four-slot ring groundItems[nextGroundItem] (9 ints) from a chain
     * of random rolls. Field 2 holds the outcome: -1 for none, 100, a packed pair, 4, 5 or 6.
     * Fields 0 and 1 hold the position.
     */
    public final void createDrop(final int monster, final int fromKill) {
        for (int i = 0; i < 9; ++i) {
            // The slot at nextGroundItem is wiped before any roll, so once the ring wraps, the
            // oldest drop is overwritten even if this call ends up dropping nothing.
            this.game.groundItems[this.game.nextGroundItem][i] = 0;
        }
        this.game.groundItems[this.game.nextGroundItem][2] = -1;
        // With dropParams[0] at 0 this branch succeeds on 97 of 100 rolls, and each step up in
        // dropParams[0] lowers that by one.
        if (this.chance(96 - this.game.dropParams[0])) {
            // Unlike the later branches, this one indexes monsterPos[monster] without the 1..14
            // guard, so monster must be a valid index of monsterPos.
            this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[monster][0];
            this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[monster][1];
            // Field 2 set to 100 marks this outcome, and field 3 holds the amount; fields 4 to 8
            // stay 0 on this path.
            this.game.groundItems[this.game.nextGroundItem][2] = 100;
            this.game.scratch[5] = (this.game.dropParams[0] + 1) * (this.game.dropParams[0] + 1);
            // The amount is base + randomInt(2 * base), where base = (dropParams[0] + 1)². With
            // dropParams[0] = 3, base is 16 and the amount falls in 16..47.
            this.game.groundItems[this.game.nextGroundItem][3] = this.game.scratch[5] + this.randomInt(this.game.scratch[5] * 2);
            // This branch advances the ring itself, because the shared increment at the end of the
            // method lies in the else branch.
            if (++this.game.nextGroundItem > 3) {
                this.game.nextGroundItem = 0;
            }
        }
        else {
            // chance(55) succeeds on 56 of 100 rolls. This path picks a pair: scratch[5] is set to
            // 1 or 2 and scratch[6] to a value from 0 to 5, by a ladder of rolls chosen by
            // dropParams[2].
            if (this.chance(55)) {
                switch (this.game.dropParams[2]) {
                    case 0: {
                        // Each ladder tries its rolls in order and takes the first that succeeds;
                        // in case 0 the first pair is taken on 51 of 100 rolls, and the second on
                        // 81 of the remaining rolls.
                        if (this.chance(50)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 1;
                            break;
                        }
                        if (this.chance(80)) {
                            this.game.scratch[5] = 2;
                            this.game.scratch[6] = 0;
                            break;
                        }
                        if (this.chance(99)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 2;
                            break;
                        }
                        this.game.scratch[5] = 1;
                        this.game.scratch[6] = 2;
                        break;
                    }
                    case 1: {
                        if (this.chance(20)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 1;
                            break;
                        }
                        if (this.chance(38)) {
                            this.game.scratch[5] = 2;
                            this.game.scratch[6] = 0;
                            break;
                        }
                        if (this.chance(60)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 2;
                            break;
                        }
                        this.game.scratch[5] = 2;
                        this.game.scratch[6] = 1;
                        break;
                    }
                    case 2: {
                        if (this.chance(40)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 2;
                            break;
                        }
                        if (this.chance(50)) {
                            this.game.scratch[5] = 2;
                            this.game.scratch[6] = 1;
                            break;
                        }
                        if (this.chance(66)) {
                            this.game.scratch[5] = 2;
                            this.game.scratch[6] = 0;
                            break;
                        }
                        this.game.scratch[5] = 1;
                        this.game.scratch[6] = 3;
                        break;
                    }
                    case 3: {
                        if (this.chance(40)) {
                            this.game.scratch[5] = 2;
                            this.game.scratch[6] = 1;
                            break;
                        }
                        if (this.chance(50)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 3;
                            break;
                        }
                        if (this.chance(66)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 4;
                            break;
                        }
                        this.game.scratch[5] = 2;
                        this.game.scratch[6] = 2;
                        break;
                    }
                    case 4:
                    case 5:
                    // Values 4, 5 and 6 of dropParams[2] share one ladder. A value outside 0..6
                    // matches no case and leaves scratch[5] and scratch[6] as they were.
                    case 6: {
                        if (this.chance(30)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 4;
                            break;
                        }
                        if (this.chance(43)) {
                            this.game.scratch[5] = 2;
                            this.game.scratch[6] = 1;
                            break;
                        }
                        if (this.chance(50)) {
                            this.game.scratch[5] = 1;
                            this.game.scratch[6] = 5;
                            break;
                        }
                        this.game.scratch[5] = 2;
                        this.game.scratch[6] = 2;
                        break;
                    }
                }
                // This path runs most of the time. As dropParams[1] grows, the else-if path below
                // becomes more likely.
                if (!this.chance(this.game.dropParams[1] + 1)) {
                    // slot counts the tiers tried. The loop walks the five percentages in the
                    // rateTable row chosen by kindRateRow[dropParams[0]] and stores the first tier
                    // whose roll succeeds; if all five fail, field 3 stays at the 0 set at the
                    // top.
                    int slot = 0;
                    // With fromKill == 0, dropParams[0] is re-rolled into 0..21 and stays changed
                    // in the game state. Field 3 then ranges over 4..8 instead of 0..4.
                    if (fromKill == 0) {
                        this.game.dropParams[0] = this.randomInt(22);
                        slot = 4;
                    }
                    for (int j = 0; j < 5; ++j) {
                        if (this.chance(this.game.rateTable[this.game.kindRateRow[this.game.dropParams[0]]][j])) {
                            this.game.groundItems[this.game.nextGroundItem][3] = slot;
                            break;
                        }
                        ++slot;
                    }
                    // This roll succeeds on 32 + dropParams[1] of 100. Pairs with scratch[5] == 1
                    // may set fields 4, 5, 7 and 8; the others fields 5, 6, 7 and 8.
                    if (this.chance(30 + this.game.dropParams[1] + 1)) {
                        if (this.game.scratch[5] == 1) {
                            if (this.chance(30)) {
                                this.game.groundItems[this.game.nextGroundItem][4] = 1;
                            }
                            if (this.chance(50)) {
                                // Fields 5, 6 and 7 each use the same tiered roll: 1 on 51 of 100
                                // rolls, otherwise 2 on 71 of the rest, otherwise 3.
                                if (this.chance(50)) {
                                    this.game.groundItems[this.game.nextGroundItem][5] = 1;
                                }
                                else if (this.chance(70)) {
                                    this.game.groundItems[this.game.nextGroundItem][5] = 2;
                                }
                                else {
                                    this.game.groundItems[this.game.nextGroundItem][5] = 3;
                                }
                            }
                            if (this.chance(50)) {
                                if (this.chance(50)) {
                                    this.game.groundItems[this.game.nextGroundItem][7] = 1;
                                }
                                else if (this.chance(70)) {
                                    this.game.groundItems[this.game.nextGroundItem][7] = 2;
                                }
                                else {
                                    this.game.groundItems[this.game.nextGroundItem][7] = 3;
                                }
                            }
                            if (this.chance(10)) {
                                this.game.groundItems[this.game.nextGroundItem][8] = 1;
                            }
                        }
                        else {
                            if (this.chance(40)) {
                                if (this.chance(50)) {
                                    this.game.groundItems[this.game.nextGroundItem][5] = 1;
                                }
                                else if (this.chance(70)) {
                                    this.game.groundItems[this.game.nextGroundItem][5] = 2;
                                }
                                else {
                                    this.game.groundItems[this.game.nextGroundItem][5] = 3;
                                }
                            }
                            if (this.chance(50)) {
                                if (this.chance(50)) {
                                    this.game.groundItems[this.game.nextGroundItem][6] = 1;
                                }
                                else if (this.chance(70)) {
                                    this.game.groundItems[this.game.nextGroundItem][6] = 2;
                                }
                                else {
                                    this.game.groundItems[this.game.nextGroundItem][6] = 3;
                                }
                            }
                            if (this.chance(50)) {
                                if (this.chance(50)) {
                                    this.game.groundItems[this.game.nextGroundItem][7] = 1;
                                }
                                else if (this.chance(70)) {
                                    this.game.groundItems[this.game.nextGroundItem][7] = 2;
                                }
                                else {
                                    this.game.groundItems[this.game.nextGroundItem][7] = 3;
                                }
                            }
                            if (this.chance(10)) {
                                this.game.groundItems[this.game.nextGroundItem][8] = 1;
                            }
                        }
                    }
                }
                else if (this.chance(60 + this.game.dropParams[1] + 1)) {
                    if (this.game.scratch[5] == 1) {
                        final int[] scratch2 = this.game.scratch;
                        // The pair's second value is raised by 5 here and by 3 in the other
                        // branch, so it reaches at most 5 + 5 = 10 before packing.
                        scratch2[6] += 5;
                        // randomInt(100) never exceeds 99, so chance(100) always succeeds and
                        // field 4 is set to 1 on both arms of this path.
                        if (this.chance(100)) {
                            this.game.groundItems[this.game.nextGroundItem][4] = 1;
                        }
                        if (this.chance(60)) {
                            if (this.chance(50)) {
                                this.game.groundItems[this.game.nextGroundItem][5] = 1;
                            }
                            else if (this.chance(70)) {
                                this.game.groundItems[this.game.nextGroundItem][5] = 2;
                            }
                            else {
                                this.game.groundItems[this.game.nextGroundItem][5] = 3;
                            }
                        }
                        if (this.chance(40)) {
                            if (this.chance(50)) {
                                this.game.groundItems[this.game.nextGroundItem][6] = 1;
                            }
                            else if (this.chance(70)) {
                                this.game.groundItems[this.game.nextGroundItem][6] = 2;
                            }
                            else {
                                this.game.groundItems[this.game.nextGroundItem][6] = 3;
                            }
                        }
                        if (this.chance(50)) {
                            if (this.chance(50)) {
                                this.game.groundItems[this.game.nextGroundItem][7] = 1;
                            }
                            else if (this.chance(70)) {
                                this.game.groundItems[this.game.nextGroundItem][7] = 2;
                            }
                            else {
                                this.game.groundItems[this.game.nextGroundItem][7] = 3;
                            }
                        }
                        if (this.chance(10)) {
                            this.game.groundItems[this.game.nextGroundItem][8] = 1;
                        }
                    }
                    else {
                        final int[] scratch3 = this.game.scratch;
                        scratch3[6] += 3;
                        if (this.chance(100)) {
                            this.game.groundItems[this.game.nextGroundItem][4] = 1;
                        }
                        if (this.chance(60)) {
                            if (this.chance(50)) {
                                this.game.groundItems[this.game.nextGroundItem][5] = 1;
                            }
                            else if (this.chance(70)) {
                                this.game.groundItems[this.game.nextGroundItem][5] = 2;
                            }
                            else {
                                this.game.groundItems[this.game.nextGroundItem][5] = 3;
                            }
                        }
                        if (this.chance(50)) {
                            if (this.chance(50)) {
                                this.game.groundItems[this.game.nextGroundItem][6] = 1;
                            }
                            else if (this.chance(70)) {
                                this.game.groundItems[this.game.nextGroundItem][6] = 2;
                            }
                            else {
                                this.game.groundItems[this.game.nextGroundItem][6] = 3;
                            }
                        }
                        if (this.chance(50)) {
                            if (this.chance(50)) {
                                this.game.groundItems[this.game.nextGroundItem][7] = 1;
                            }
                            else if (this.chance(70)) {
                                this.game.groundItems[this.game.nextGroundItem][7] = 2;
                            }
                            else {
                                this.game.groundItems[this.game.nextGroundItem][7] = 3;
                            }
                        }
                        if (this.chance(10)) {
                            this.game.groundItems[this.game.nextGroundItem][8] = 1;
                        }
                    }
                }
                // Only positions 1..14 are copied from monsterPos. Any other monster leaves the
                // slot at (0, 0).
                if (monster > 0 && monster < 15) {
                    this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[monster][0];
                    this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[monster][1];
                }
                else {
                    this.game.groundItems[this.game.nextGroundItem][0] = 0;
                    this.game.groundItems[this.game.nextGroundItem][1] = 0;
                }
                // The pair is packed with scratch[5] in the high byte: scratch[5] = 2 and
                // scratch[6] = 1 give 513, or 516 after the +3 bonus. For dropParams[2] in 0..6
                // the high byte is 1 or 2, so the value is at least 256 and differs from the plain
                // codes 4, 5, 6 and 100.
                this.game.groundItems[this.game.nextGroundItem][2] = this.packBytes(this.game.scratch[6], this.game.scratch[5]);
            }
            else if (this.chance(40)) {
                if (fromKill != 0) {
                    this.game.playEvent(1);
                }
                if (monster > 0 && monster < 15) {
                    this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[monster][0];
                    this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[monster][1];
                }
                else {
                    this.game.groundItems[this.game.nextGroundItem][0] = 0;
                    this.game.groundItems[this.game.nextGroundItem][1] = 0;
                }
                // Field 2 becomes 5 on 71 of 100 rolls and 4 otherwise.
                if (this.chance(70)) {
                    this.game.groundItems[this.game.nextGroundItem][2] = 5;
                }
                else {
                    this.game.groundItems[this.game.nextGroundItem][2] = 4;
                }
            }
            else if (this.game.questState[0] > 11) {
                if (fromKill != 0) {
                    this.game.playEvent(1);
                }
                if (monster > 0 && monster < 15) {
                    this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[monster][0];
                    this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[monster][1];
                }
                else {
                    this.game.groundItems[this.game.nextGroundItem][0] = 0;
                    this.game.groundItems[this.game.nextGroundItem][1] = 0;
                }
                this.game.groundItems[this.game.nextGroundItem][2] = 6;
                final GameCanvas game3 = this.game;
                game3.dropParams[3] = 1;
            }
            else {
                // With no drop, the index steps back so the shared increment below returns it to
                // the same slot. From 0 it goes to -1, wraps to 3, then the increment gives 4 and
                // wraps to 0, so the wiped slot with field 2 at -1 is reused next call.
                --this.game.nextGroundItem;
                if (this.game.nextGroundItem < 0) {
                    this.game.nextGroundItem = 3;
                }
                final GameCanvas game4 = this.game;
                game4.dropParams[3] = 1;
            }
            // nextGroundItem wraps from 3 back to 0, so the ring never holds more than four slots.
            if (++this.game.nextGroundItem > 3) {
                this.game.nextGroundItem = 0;
            }
        }
    }
    
    /**
     * Returns a value in 0..bound-1, or 0 when bound <= 0. The remainder always has a magnitude
     * below bound, so negating it cannot overflow, even for Integer.MIN_VALUE.
     */
    public final int randomInt(final int bound) {
        // nextInt spans the whole int range, negatives included, which is why the sign is handled
        // below.
        final int nextInt = this.random.nextInt();
        int result = 0;
        if (bound > 0) {
            if (nextInt < 0) {
                result = 0 - nextInt % bound;
            }
            else {
                result = nextInt % bound;
            }
        }
        return result;
    }
    
    // True with a probability of roughly percent %.
    public final boolean chance(final int percent) {
        // True for percent + 1 of the 100 outcomes: chance(0) still succeeds 1% of the time, and
        // chance(99) or anything higher always does.
        return this.randomInt(100) <= percent;
    }
    
    /**
     * Returns the line numbered line (counting from 0) of a resource, splitting on byte 10. A '\r'
     * is kept as part of the line. The bytes are decoded with the platform default encoding.
     */
    final String readLine(final String name, final int line) {
        int read = 0;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(name);
            byteArrayOutputStream = new ByteArrayOutputStream();
            int current = 0;
            while ((read = resourceAsStream.read()) != -1) {
                if (read == 10) {
                    ++current;
                }
                else if (current == line) {
                    byteArrayOutputStream.write(read);
                }
                else {
                    if (current > line) {
                        break;
                    }
                    continue;
                }
            }
            // An empty line, a line past the end, a missing resource (its null stream throws, and
            // the exception is caught) or a read error all end in an empty string.
            if (byteArrayOutputStream.size() > 0) {
                byteArray = byteArrayOutputStream.toByteArray();
            }
            resourceAsStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            byteArray = null;
        }
        if (byteArray == null) {
            return "";
        }
        return new String(byteArray);
    }
    
    /**
     * Sums the advance of each character. For digits, letters and the punctuation listed here the
     * widths match what drawChar returns, so "A1." measures 6 + 6 + 4 = 16 px, the x a loop of
     * drawChar calls would reach.
     */
    public final int textWidth(final String text) {
        final int length = text.length();
        char c = '\0';
        int width = 0;
        for (int i = 0; i < length; ++i) {
            // Same split as drawChar: characters up to '/' and ':'..'@' take the punctuation
            // widths, and unlisted ones in that range count 3.
            if ((c = text.charAt(i)) <= '/' || (c <= '@' && c >= ':')) {
                if (c == '\u0015') {
                    width += 4;
                }
                else if (c == '#') {
                    width += 6;
                }
                else if (c == '%') {
                    width += 6;
                }
                else if (c == '(') {
                    width += 4;
                }
                else if (c == ')') {
                    width += 4;
                }
                else if (c == '*') {
                    width += 6;
                }
                else if (c == '+') {
                    width += 5;
                }
                else if (c == '-') {
                    width += 4;
                }
                else if (c == '.') {
                    width += 4;
                }
                else if (c == '/') {
                    width += 6;
                }
                else if (c == ':') {
                    width += 4;
                }
                else if (c == '<') {
                    width += 4;
                }
                else if (c == '>') {
                    width += 4;
                }
                else if (c == '?') {
                    width += 5;
                }
                else {
                    width += 3;
                }
            }
            else if (c >= '0' && c <= '9') {
                width += 6;
            }
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                width += 6;
            }
            else {
                // Any character that is neither punctuation in the ranges above, a digit nor an
                // ASCII letter counts 3 px.
                width += 3;
            }
        }
        return width;
    }
    
    /**
     * True when value lies strictly within radius of center. With center = 10 and radius = 3, value
     * can be 8..12.
     */
    public final boolean inRange(final int center, final int value, final int radius) {
        return center - radius < value && value < center + radius;
    }
    
    // Packs two bytes into one int: low is the low byte, high the high byte.
    protected final int packBytes(final int low, final int high) {
        // Only the low 8 bits of each input survive: packBytes(3, 2) is 0x203 = 515, and
        // packBytes(300, 1) keeps 300 & 0xFF = 44 and gives 300.
        return (low & 0xFF) | (high & 0xFF) << 8;
    }
    
    /**
     * Inverse of packBytes: which == 0 gives bits 0..7, and any other which gives bits 8..15.
     */
    protected final int byteOf(final int value, final int which) {
        if (which == 0) {
            return value & 0xFF;
        }
        // The shift comes before the mask, so bits above 15 are dropped: byteOf(515, 1) gives 2
        // and byteOf(515, 0) gives 3.
        return value >> 8 & 0xFF;
    }
    
    /**
     * Same split as byteOf, but the result is cast to a Java byte, which is signed, so values
     * 128..255 turn negative: toByte(200, 0) gives -56. Masking with 0xFF on reading undoes this.
     */
    protected final byte toByte(final int value, final int which) {
        if (which == 0) {
            return (byte) (value & 0xFF);
        }
        return (byte) (value >> 8 & 0xFF);
    }
    
    static {
        // The arrays are built once when the class is loaded, before any MuElf instance exists.
        SIZE_TABLE = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 4, 2, 5, 3, 5 };
        OFFSET_TABLE = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -2, 0, 0, -4, 0 };
    }
}
