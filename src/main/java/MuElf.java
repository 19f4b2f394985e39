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

public class MuElf extends MIDlet {
    public static final byte[] SIZE_TABLE;
    public static final byte[] OFFSET_TABLE;
    /**
     * Allocated once by loadMap and shared by all instances.
     */
    public static byte[] mapData;
    Display display;
    GameCanvas game;
    Random random;
    
    public MuElf() {
        super();
        // Seeded with the clock so each launch gets a different sequence.
        this.random = new Random(System.currentTimeMillis());
        this.display = Display.getDisplay(this);
        this.game = new GameCanvas(this);
    }
    
    /**
     * startApp runs again after every resume, so game.start() is called once per activation.
     */
    public final void startApp() {
        // On a resume the canvas is still current. Setting it again makes the host hide it after
        // showing it, which pauses the game again, so a resume only lifts the pause.
        if (this.display.getCurrent() != this.game) {
            this.display.setCurrent(this.game);
        }
        this.game.paused = false;
        this.game.start();
    }
    
    protected final void pauseApp() {
        this.pauseGame();
    }
    
    protected final void destroyApp(final boolean b) {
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
     * Only record 1 of "MueDB" is used. The first save adds it and later saves overwrite it. Any
     * failure is ignored and nothing is written.
     */
    public final void saveRecord(final byte[] s) {
        try {
            final RecordStore open = RecordStore.openRecordStore("MueDB", true);
            if (open.getNumRecords() == 0) {
                open.addRecord(s, 0, s.length);
            }
            else {
                open.setRecord(1, s, 0, s.length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns 68 zero bytes when the store is missing or unreadable. Otherwise it returns record 1
     * at whatever length it was stored.
     */
    public final byte[] loadRecord() {
        byte[] record = new byte[68];
        try {
            final RecordStore open = RecordStore.openRecordStore("MueDB", false);
            record = open.getRecord(1);
            open.closeRecordStore();
        }
        catch (Exception ex) {}
        return record;
    }
    
    /**
     * Loads image id b by reading a byte slice from one packed data file: ids below 30 read
     * iData.dat and the rest read mData.dat. Each case sets the offset n and the length n2.
     */
    protected final Image loadImage(final byte b) {
        Image image = null;
        final String s = (b < 30) ? "/iData.dat" : "/mData.dat";
        int n = 0;
        int n2 = 0;
        InputStream in = null;
        try {
            // The slices are contiguous. Id 9 covers bytes 0..233 and id 3 starts at 234; id 32
            // covers 0..1010 and id 33 starts at 1011. Changing a slice length means every later
            // offset in that file has to move as well.
            switch (b) {
                case 0: {
                    n = 514;
                    n2 = 747;
                    break;
                }
                case 1: {
                    n = 5003;
                    n2 = 204;
                    break;
                }
                case 2: {
                    n = 4442;
                    n2 = 178;
                    break;
                }
                case 3: {
                    n = 234;
                    n2 = 280;
                    break;
                }
                case 4: {
                    n = 5639;
                    n2 = 554;
                    break;
                }
                case 5: {
                    n = 6193;
                    n2 = 599;
                    break;
                }
                case 6: {
                    n = 6792;
                    n2 = 470;
                    break;
                }
                case 7: {
                    n = 7262;
                    n2 = 368;
                    break;
                }
                case 8: {
                    n = 7630;
                    n2 = 1050;
                    break;
                }
                case 9: {
                    n2 = 234;
                    n = 0;
                    break;
                }
                case 10: {
                    n = 5428;
                    n2 = 211;
                    break;
                }
                case 11: {
                    n = 2401;
                    n2 = 803;
                    break;
                }
                case 12: {
                    n = 5207;
                    n2 = 221;
                    break;
                }
                case 13: {
                    n = 1261;
                    n2 = 1140;
                    break;
                }
                case 14: {
                    n = 3204;
                    n2 = 762;
                    break;
                }
                case 15: {
                    n = 3966;
                    n2 = 476;
                    break;
                }
                case 16: {
                    n = 4620;
                    n2 = 383;
                    break;
                }
                case 30: {
                    n = 5385;
                    n2 = 1037;
                    break;
                }
                case 31: {
                    n = 6422;
                    n2 = 551;
                    break;
                }
                case 32: {
                    n2 = 1011;
                    n = 0;
                    break;
                }
                case 33: {
                    n2 = 551;
                    n = 1011;
                    break;
                }
                case 34: {
                    n = 4572;
                    n2 = 813;
                    break;
                }
                case 35: {
                    // Ids 35, 37 and 39 return null without opening the file.
                    return null;
                }
                case 36: {
                    n = 1562;
                    n2 = 1196;
                    break;
                }
                case 37: {
                    return null;
                }
                case 38: {
                    n = 2758;
                    n2 = 1814;
                    break;
                }
                case 39: {
                    return null;
                }
            }
            in = this.getClass().getResourceAsStream(s);
            final byte[] b2 = new byte[n + n2];
            new DataInputStream(in).readFully(b2);
            // An id with no case reads zero bytes. createImage then throws, and the method prints
            // the error and returns null.
            image = Image.createImage(b2, n, n2);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadimage:").append(ex).toString());
        }
        try {
            if (in != null) {
                in.close();
            }
        }
        catch (Exception ex2) {}
        // Called after each load so the temporary slice buffer can be reclaimed before the next
        // image is decoded.
        System.gc();
        return image;
    }
    
    /**
     * Map ids 0..3 select the resources m0..m3, and any other id falls back to m1. The names have
     * no leading slash, so they resolve relative to this class's package.
     */
    public final void loadMap(final int n) {
        String string = null;
        if (n == 0) {
            string = "m0";
        }
        else if (n == 1) {
            string = "m1";
        }
        else if (n == 2) {
            string = "m2";
        }
        else if (n == 3) {
            string = "m3";
        }
        else {
            string = "m1";
        }
        // The 3600-byte buffer is shared and reused for every map.
        if (MuElf.mapData == null) {
            MuElf.mapData = new byte[3600];
        }
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(string));
            for (int i = 0; i < MuElf.mapData.length; ++i) {
                // If the resource is missing or shorter than 3600 bytes, the read stops with an
                // exception. Bytes not yet overwritten keep the previously loaded map.
                MuElf.mapData[i] = in.readByte();
            }
            in.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads 225 big-endian ints (900 bytes). Entries that are not read because of a missing or
     * short resource stay 0.
     */
    public final int[] loadIntTable(final String s) {
        final int[] array = new int[225];
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(s));
            for (int i = 0; i < array.length; ++i) {
                array[i] = in.readInt();
            }
            in.close();
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * (n5, n6) is the offset of the anchor point inside the image. Like every draw helper here,
     * it leaves the clip set for whatever is drawn next.
     */
    public final void drawImageClipped(final Graphics graphics, final int n, final int n2, final Image image, final int n3, final int n4, final int n5, final int n6) {
        graphics.setClip(n - n5, n2 - n6, n3, n4);
        graphics.drawImage(image, n - n5, n2 - n6, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * A flipped image keeps its anchor n5 px from the right edge instead of the left. With width
     * 20, offset 5 and x = 100, the normal clip starts at 95 and the flipped clip at 85, so 100
     * stays 5 px from its edge at 105.
     */
    public final void drawImageMirrored(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int n2, final Image image, final int n3, final int n4, final int n5, final int n6, final int b) {
        if (b == 1) {
            graphics.setClip(n - n3 + n5, n2 - n6, n3, n4);
            directGraphics.drawImage(image, n - n3 + n5, n2 - n6, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        else {
            graphics.setClip(n - n5, n2 - n6, n3, n4);
            graphics.drawImage(image, n - n5, n2 - n6, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * (n7, n8) selects the frame inside the sheet. The whole sheet is shifted up and left by that
     * amount so only the frame falls in the clip.
     */
    public final void drawImageRegion(final Graphics graphics, final int n, final int n2, final Image image, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        graphics.setClip(n - n5, n2 - n6, n3, n4);
        graphics.drawImage(image, n - n5 - n7, n2 - n6 - n8, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Flipped branch of drawImageRegion. n9 must be the full width of the sheet, because a
     * horizontal flip mirrors the whole image across that width. With the draw x of n + n5 - n9 +
     * n7, the frame starting at sheet column n7 lands at n + n5 - n3, which is exactly the left
     * edge of the clip.
     */
    public final void drawImageRegionMirrored(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int n2, final Image image, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int b) {
        if (b == 1) {
            graphics.setClip(n - (n3 - n5), n2 - n6, n3, n4);
            directGraphics.drawImage(image, n5 + n - n9 + n7, n2 - n6 - n8, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        else {
            graphics.setClip(n - n5, n2 - n6, n3, n4);
            graphics.drawImage(image, n - n5 - n7, n2 - n6 - n8, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws body frame n with its hotspot at (x, y), mirrored when n2 is 1. n3/n4 is the
     * hotspot, n6/n5 is the source x/y in the sheet, and n7 × n8 is the frame size. A frame id
     * with no case gives a 0 × 0 clip, so nothing shows.
     */
    public final void drawBodySprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        switch (n) {
            case 0: {
                n3 = 9;
                n4 = 26;
                n6 = 0;
                n5 = 0;
                n7 = 16;
                n8 = 30;
                break;
            }
            case 1: {
                n3 = 8;
                n4 = 29;
                n6 = 16;
                n5 = 0;
                n7 = 18;
                n8 = 26;
                break;
            }
            case 2: {
                n3 = 12;
                n4 = 10;
                n6 = 0;
                n5 = 61;
                n7 = 27;
                n8 = 15;
                break;
            }
        }
        if (n2 == 1) {
            // Drawing is skipped when the frame rectangle lies wholly off screen.
            if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                // 34 is the right edge of frame 1 (16 + 18). It plays the role that n9 plays in
                // drawActorSprite.
                directGraphics.drawImage(this.game.bodyImage, x + n3 - 34 + n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
            graphics.setClip(x - n3, y - n4, n7, n8);
            graphics.drawImage(this.game.bodyImage, x - n3 - n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite, with the source rows taken at y 30.
     */
    public final void drawIdleBodySprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        switch (n) {
            case 0: {
                n3 = 7;
                n4 = 26;
                n6 = 0;
                n5 = 30;
                n7 = 15;
                n8 = 28;
                break;
            }
            case 1: {
                n3 = 8;
                n4 = 29;
                n6 = 16;
                n5 = 30;
                n7 = 17;
                n8 = 31;
                break;
            }
        }
        if (n2 == 1) {
            if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                directGraphics.drawImage(this.game.bodyImage, x + n3 - 34 + n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
            graphics.setClip(x - n3, y - n4, n7, n8);
            graphics.drawImage(this.game.bodyImage, x - n3 - n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite, with the frames taken from frameImage2.
     */
    public final void drawGroundSprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        switch (n) {
            case 0: {
                n3 = 5;
                n4 = 3;
                n6 = 41;
                n5 = 14;
                n7 = 13;
                n8 = 7;
                break;
            }
            case 1: {
                n3 = 9;
                n4 = 4;
                n6 = 41;
                n5 = 21;
                n7 = 16;
                n8 = 9;
                break;
            }
        }
        if (n2 == 1) {
            if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                directGraphics.drawImage(this.game.frameImage2, x + n3 - 92 + n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
            graphics.setClip(x - n3, y - n4, n7, n8);
            graphics.drawImage(this.game.frameImage2, x - n3 - n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite, with the frames taken from frameImage2.
     */
    public final void drawPortalSprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        switch (n) {
            case 0: {
                n3 = 7;
                n4 = 15;
                n6 = 18;
                n5 = 14;
                n7 = 17;
                n8 = 22;
                break;
            }
            case 1: {
                n3 = 8;
                n4 = 13;
                n6 = 0;
                n5 = 14;
                n7 = 18;
                n8 = 20;
                break;
            }
            case 2: {
                n3 = 3;
                n4 = 7;
                n6 = 34;
                n5 = 14;
                n7 = 7;
                n8 = 9;
                break;
            }
        }
        if (n2 == 1) {
            if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                directGraphics.drawImage(this.game.frameImage2, x + n3 - 92 + n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
            graphics.setClip(x - n3, y - n4, n7, n8);
            graphics.drawImage(this.game.frameImage2, x - n3 - n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Same layout and flip rule as drawBodySprite. Here 70 is the right edge of frame 3 (50 +
     * 20).
     */
    public final void drawHeadSprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        switch (n) {
            case 0: {
                n6 = 0;
                n3 = 12;
                n4 = 29;
                n5 = 0;
                n7 = 15;
                n8 = 14;
                break;
            }
            case 1: {
                n6 = 15;
                n3 = 12;
                n4 = 25;
                n5 = 0;
                n7 = 15;
                n8 = 13;
                break;
            }
            case 2: {
                n6 = 30;
                n3 = 14;
                n4 = 28;
                n5 = 0;
                n7 = 20;
                n8 = 13;
                break;
            }
            case 3: {
                n6 = 50;
                n3 = 13;
                n4 = 32;
                n5 = 0;
                n7 = 20;
                n8 = 14;
                break;
            }
        }
        if (n2 == 1) {
            if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                directGraphics.drawImage(this.game.frameImage2, x + n3 - 70 + n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
            graphics.setClip(x - n3, y - n4, n7, n8);
            graphics.drawImage(this.game.frameImage2, x - n3 - n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Only n % 2 is used, so any frame counter alternates between two frames. A negative n gives a
     * remainder of -1, matches no case and draws nothing.
     */
    public final void drawArrowSprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        switch (n % 2) {
            case 0: {
                n6 = 0;
                n3 = 0;
                n4 = 6;
                n5 = 0;
                n7 = 10;
                n8 = 8;
                break;
            }
            case 1: {
                n3 = 0;
                n4 = 0;
                n5 = 0;
                n6 = 10;
                n7 = 10;
                n8 = 8;
                break;
            }
        }
        if (n2 == 1) {
            if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                // 20 is the right edge of frame 1 (10 + 10).
                directGraphics.drawImage(this.game.arrowImage, x + n3 - 20 + n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
            graphics.setClip(x - n3, y - n4, n7, n8);
            graphics.drawImage(this.game.arrowImage, x - n3 - n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Only n % 2 is used. Frame 0 has a hotspot x of -3, so its clip starts 3 px to the right of
     * x.
     */
    public final void drawWeaponSprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        switch (n % 2) {
            case 0: {
                n6 = 57;
                n3 = -3;
                n4 = 21;
                n5 = 0;
                n7 = 9;
                n8 = 9;
                break;
            }
            case 1: {
                n3 = 4;
                n4 = 20;
                n5 = 0;
                n6 = 0;
                n7 = 16;
                n8 = 14;
                break;
            }
        }
        if (n2 == 1) {
            if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                directGraphics.drawImage(this.game.weaponImage, x + n3 - 66 + n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
            graphics.setClip(x - n3, y - n4, n7, n8);
            graphics.drawImage(this.game.weaponImage, x - n3 - n6, y - n4 - n5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws actor frame n with its hotspot at (x, y), mirrored when n2 is 1. Ids 6–13, 14–17,
     * 18–23, 24–29 and 36–43 each pick a sheet; any other id leaves image null and draws nothing.
     */
    public final void drawActorSprite(final Graphics graphics, final DirectGraphics directGraphics, final int n, final int b, final int x, final int y, final int n2) {
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        Image image = null;
        // This first test is true only outside 6..29, so only the 36–43 block is reached here.
        if ((n < 6 || n >= 14) && (n < 14 || n >= 18) && (n < 18 || n >= 24) && (n < 24 || n >= 30)) {
            if (n >= 36 && n < 44) {
                image = this.game.actorImage36;
                // In every group n9 equals the right edge of the group's last frame, for example
                // 176 + 31 = 207 here. Frames sit side by side at x = n5 with source y 0, and the
                // flip formula depends on n9 being that width.
                n9 = 207;
                switch (n - 36) {
                    case 0: {
                        n3 = 8;
                        n4 = 22;
                        n5 = 0;
                        n7 = 21;
                        n8 = 30;
                        break;
                    }
                    case 1: {
                        n3 = 7;
                        n4 = 20;
                        n5 = 21;
                        n7 = 25;
                        n8 = 28;
                        break;
                    }
                    case 2: {
                        n3 = 15;
                        n4 = 32;
                        n5 = 46;
                        n7 = 24;
                        n8 = 38;
                        break;
                    }
                    case 3: {
                        n3 = 9;
                        n4 = 24;
                        n5 = 70;
                        n7 = 30;
                        n8 = 30;
                        break;
                    }
                    case 4: {
                        n3 = 10;
                        n4 = 17;
                        n5 = 100;
                        n7 = 23;
                        n8 = 23;
                        break;
                    }
                    case 5: {
                        n3 = 8;
                        n4 = 17;
                        n5 = 123;
                        n7 = 25;
                        n8 = 23;
                        break;
                    }
                    case 6: {
                        n3 = 15;
                        n4 = 27;
                        n5 = 148;
                        n7 = 28;
                        n8 = 33;
                        break;
                    }
                    case 7: {
                        n3 = 8;
                        n4 = 20;
                        n5 = 176;
                        n7 = 31;
                        n8 = 28;
                        break;
                    }
                }
            }
        }
        else if (n >= 14 && n < 18) {
            // b == 4 swaps in an alternate sheet for the same frame layout.
            image = ((b == 4) ? this.game.actorImage14Alt : this.game.actorImage14);
            n9 = 83;
            switch (n - 14) {
                case 0: {
                    n3 = 10;
                    n4 = 19;
                    n5 = 0;
                    n7 = 21;
                    n8 = 20;
                    break;
                }
                case 1: {
                    n3 = 11;
                    n4 = 19;
                    n5 = 21;
                    n7 = 20;
                    n8 = 18;
                    break;
                }
                case 2: {
                    n3 = 11;
                    n4 = 13;
                    n5 = 41;
                    n7 = 22;
                    n8 = 16;
                    break;
                }
                case 3: {
                    n3 = 10;
                    n4 = 15;
                    n5 = 63;
                    n7 = 20;
                    n8 = 15;
                    break;
                }
            }
        }
        else if (n >= 6 && n < 14) {
            // b == 3 swaps in an alternate sheet for the same frame layout.
            image = ((b == 3) ? this.game.actorImage6Alt : this.game.actorImage6);
            n9 = 140;
            switch (n - 6) {
                case 0: {
                    n3 = 9;
                    n4 = 19;
                    n5 = 0;
                    n7 = 20;
                    n8 = 20;
                    break;
                }
                case 1: {
                    n3 = 8;
                    n4 = 18;
                    n5 = 20;
                    n7 = 21;
                    n8 = 19;
                    break;
                }
                case 2: {
                    n3 = 6;
                    n4 = 28;
                    n5 = 41;
                    n7 = 14;
                    n8 = 27;
                    break;
                }
                case 3: {
                    n3 = 7;
                    n4 = 17;
                    n5 = 55;
                    n7 = 17;
                    n8 = 18;
                    break;
                }
                case 4: {
                    n3 = 6;
                    n4 = 21;
                    n5 = 72;
                    n7 = 18;
                    n8 = 22;
                    break;
                }
                case 5: {
                    n3 = 7;
                    n4 = 21;
                    n5 = 90;
                    n7 = 19;
                    n8 = 22;
                    break;
                }
                case 6: {
                    n3 = 9;
                    n4 = 19;
                    n5 = 109;
                    n7 = 14;
                    n8 = 20;
                    break;
                }
                case 7: {
                    n3 = 7;
                    n4 = 20;
                    n5 = 123;
                    n7 = 17;
                    n8 = 21;
                    break;
                }
            }
        }
        else if (n >= 18 && n < 24) {
            image = this.game.actorImage18;
            n9 = 112;
            switch (n - 18) {
                case 0: {
                    n3 = 10;
                    n4 = 23;
                    n5 = 0;
                    n7 = 21;
                    n8 = 26;
                    break;
                }
                case 1: {
                    n3 = 9;
                    n4 = 26;
                    n5 = 21;
                    n7 = 16;
                    n8 = 28;
                    break;
                }
                case 2: {
                    n3 = 8;
                    n4 = 19;
                    n5 = 37;
                    n7 = 20;
                    n8 = 21;
                    break;
                }
                case 3: {
                    n3 = 8;
                    n4 = 19;
                    n5 = 57;
                    n7 = 19;
                    n8 = 22;
                    break;
                }
                case 4: {
                    n3 = 8;
                    n4 = 23;
                    n5 = 76;
                    n7 = 15;
                    n8 = 26;
                    break;
                }
                case 5: {
                    n3 = 9;
                    n4 = 22;
                    n5 = 91;
                    n7 = 21;
                    n8 = 24;
                    break;
                }
            }
        }
        else if (n >= 24 && n < 30) {
            image = this.game.actorImage24;
            n9 = 153;
            switch (n - 24) {
                case 0: {
                    n3 = 8;
                    n4 = 27;
                    n5 = 0;
                    n7 = 25;
                    n8 = 29;
                    break;
                }
                case 1: {
                    n3 = 6;
                    n4 = 27;
                    n5 = 29;
                    n7 = 23;
                    n8 = 29;
                    break;
                }
                case 2: {
                    n3 = 14;
                    n4 = 26;
                    n5 = 65;
                    n7 = 29;
                    n8 = 28;
                    break;
                }
                case 3: {
                    n3 = 7;
                    n4 = 27;
                    n5 = 77;
                    n7 = 24;
                    n8 = 29;
                    break;
                }
                case 4: {
                    n3 = 6;
                    n4 = 26;
                    n5 = 101;
                    n7 = 23;
                    n8 = 28;
                    break;
                }
                case 5: {
                    n3 = 14;
                    n4 = 25;
                    n5 = 124;
                    n7 = 29;
                    n8 = 27;
                    break;
                }
            }
        }
        if (image != null) {
            if (n2 == 1) {
                if (x + n3 > 0 && y - n4 + n8 > 0 && x - (n7 - n3) < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                    // When flipped, the hotspot keeps its distance n3 from the right edge of the
                    // clip rather than the left, so the clip starts at x - (n7 - n3).
                    graphics.setClip(x - (n7 - n3), y - n4, n7, n8);
                    // Take actor 36 at x = 50: the clip covers 37..57 and the draw x is 50 + 8 -
                    // 207 = -149. After the flip, sheet column s appears at 57 - s, so frame
                    // columns 0..20 fill 57..37 exactly.
                    directGraphics.drawImage(image, x + n3 - n9 + n5, y - n4 - n6, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
            else if (x - n3 + n7 > 0 && y - n4 + n8 > 0 && x - n3 < GameCanvas.screenWidth && y - n4 < GameCanvas.screenHeight) {
                graphics.setClip(x - n3, y - n4, n7, n8);
                graphics.drawImage(image, x - n3 - n5, y - n4 - n6, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draws icon n with its top-left at (n2, n3), after subtracting the hotspot (n4, n5). Most
     * icons are 10 × 10 cells in iconImage: ids 0..8 and 10 come from row y 0, and ids 11..18
     * from row y 10.
     */
    public final void drawIcon(final Graphics graphics, int n, final int n2, final int n3) {
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        Image sheet = this.game.iconImage;
        switch (n) {
            case 0: {
                n6 = 0;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 1: {
                n6 = 10;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 2: {
                n6 = 20;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 3: {
                n6 = 30;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 4: {
                n6 = 40;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 5: {
                n6 = 50;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 6: {
                n6 = 60;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 7: {
                n6 = 70;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 8: {
                n6 = 80;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 9: {
                // Id 9 is a 15 × 38 strip from armourImage. Its column is set by equipClass: 2
                // gives x 30, 1 gives x 15, and any other value gives x 0.
                sheet = this.game.armourImage;
                if (this.game.equipClass == 2) {
                    n6 = 30;
                    n7 = 0;
                    n8 = 15;
                    n9 = 38;
                }
                else if (this.game.equipClass == 1) {
                    n6 = 15;
                    n7 = 0;
                    n8 = 15;
                    n9 = 38;
                }
                else {
                    n6 = 0;
                    n7 = 0;
                    n8 = 15;
                    n9 = 38;
                }
                n4 = 0;
                n5 = 0;
                break;
            }
            case 10: {
                n6 = 90;
                n7 = 0;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 11: {
                n6 = 76;
                n7 = 10;
                n8 = 13;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 12: {
                n6 = 0;
                n7 = 10;
                n8 = 10;
                n9 = 11;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 13: {
                n6 = 10;
                n7 = 10;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 14: {
                n6 = 20;
                n7 = 10;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 15: {
                n6 = 30;
                n7 = 10;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 16: {
                n6 = 40;
                n7 = 10;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
            case 17: {
                n6 = 60;
                n7 = 10;
                n8 = 16;
                n9 = 9;
                // Id 17 is the only icon with a hotspot, so it is drawn 8 px left and 6 px up from
                // (n2, n3).
                n4 = 8;
                n5 = 6;
                break;
            }
            case 18: {
                n6 = 50;
                n7 = 10;
                n8 = 10;
                n9 = 10;
                n4 = 0;
                n5 = 0;
                break;
            }
        }
        // An unknown id leaves the size at 0 × 0, so nothing is drawn.
        if (sheet != null && n2 - n4 + n8 > 0 && n3 - n5 + n9 > 0 && n2 - n4 < GameCanvas.screenWidth && n3 - n5 < GameCanvas.screenHeight) {
            graphics.setClip(n2 - n4, n3 - n5, n8, n9);
            graphics.drawImage(sheet, n2 - n4 - n6, n3 - n5 - n7, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws digit n from 6 × 5 cells starting at sheet x 156. b picks the row: 0 reads y 12, 1
     * reads y 6 and 2 reads y 0. Any other b draws nothing.
     */
    public final void drawDigit(final Graphics graphics, final int n, final int n2, final int n3, final byte b) {
        graphics.setClip(n2, n3, 6, 5);
        if (b == 0) {
            graphics.drawImage(this.game.fontImage, n2 - n * 6 - 156, n3 - 12, Graphics.TOP | Graphics.LEFT);
        }
        else if (b == 1) {
            graphics.drawImage(this.game.fontImage, n2 - n * 6 - 156, n3 - 6, Graphics.TOP | Graphics.LEFT);
        }
        else if (b == 2) {
            graphics.drawImage(this.game.fontImage, n2 - n * 6 - 156, n3, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    // Draws one font glyph and returns the horizontal advance in pixels.
    public final int drawChar(final Graphics graphics, final int c, final int n, final int n2, final byte b) {
        // Control characters, space, punctuation up to '/' and ':'..'@' are placed one by one.
        // Digits and letters use computed columns.
        if (c <= '/' || (c <= '@' && c >= ':')) {
            if (c == '\u0015') {
                graphics.setClip(n, n2, 3, 6);
                // Punctuation rows: b == 0 reads sheet row y 12, b == 2 reads row y 0, and any
                // other b reads row y 6.
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 230, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 230, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 230, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                // The advance can be one pixel wider than the clip, which leaves a gap between
                // glyphs.
                return 4;
            }
            else if (c == '#') {
                graphics.setClip(n, n2, 6, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 240, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 240, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 240, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == '%') {
                graphics.setClip(n, n2, 6, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 266, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 266, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 266, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == '(') {
                graphics.setClip(n, n2, 4, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 254, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 254, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 254, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == ')') {
                graphics.setClip(n, n2, 4, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 258, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 258, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 258, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '*') {
                graphics.setClip(n, n2, 6, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 234, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 234, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 234, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == '+') {
                graphics.setClip(n, n2, 5, 6);
                // '+' and '?' come from symbolImage and ignore b.
                graphics.drawImage(this.game.symbolImage, n - 6, n2, Graphics.TOP | Graphics.LEFT);
                return 5;
            }
            else if (c == '-') {
                graphics.setClip(n, n2, 3, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 262, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 262, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 262, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '.') {
                graphics.setClip(n, n2, 3, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 222, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 222, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 222, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '/') {
                graphics.setClip(n, n2, 6, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 216, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 216, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 216, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 6;
            }
            else if (c == ':') {
                graphics.setClip(n, n2, 3, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 226, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 226, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 226, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '<') {
                graphics.setClip(n, n2, 4, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 246, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 246, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 246, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '>') {
                graphics.setClip(n, n2, 4, 6);
                if (b == 0) {
                    graphics.drawImage(this.game.fontImage, n - 250, n2 - 12, Graphics.TOP | Graphics.LEFT);
                }
                else if (b == 2) {
                    graphics.drawImage(this.game.fontImage, n - 250, n2, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.game.fontImage, n - 250, n2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                return 4;
            }
            else if (c == '?') {
                graphics.setClip(n, n2, 5, 6);
                graphics.drawImage(this.game.symbolImage, n, n2, Graphics.TOP | Graphics.LEFT);
                return 5;
            }
            // Space and any unlisted punctuation draw nothing and advance 3.
            return 3;
        }
        else {
            if (c >= '0' && c <= '9') {
                this.drawDigit(graphics, c - '0', n, n2, b);
                return 6;
            }
            int c2;
            // lower case letters share the upper case glyphs
            if ((c2 = c) >= 'a') {
                c2 -= 32;
            }
            graphics.setClip(n, n2, 6, 6);
            if (b == 0) {
                // Letters sit in 6 px columns from x 0, so 'M' (77) is drawn from x 72. A b
                // outside 0..2 draws nothing but still returns 6.
                graphics.drawImage(this.game.fontImage, n - (c2 - 65) * 6, n2 - 12, Graphics.TOP | Graphics.LEFT);
            }
            else if (b == 2) {
                graphics.drawImage(this.game.fontImage, n - (c2 - 65) * 6, n2, Graphics.TOP | Graphics.LEFT);
            }
            else if (b == 1) {
                graphics.drawImage(this.game.fontImage, n - (c2 - 65) * 6, n2 - 6, Graphics.TOP | Graphics.LEFT);
            }
            return 6;
        }
    }
    
    /**
     * Fills the next slot of the four-slot ring groundItems[nextGroundItem] (9 ints) from a chain
     * of random rolls. Field 2 holds the outcome: -1 for none, 100, a packed pair, 4, 5 or 6.
     * Fields 0 and 1 hold the position.
     */
    public final void createDrop(final int b, final int b2) {
        for (int i = 0; i < 9; ++i) {
            this.game.groundItems[this.game.nextGroundItem][i] = 0;
        }
        // The slot is cleared first, so every field a branch does not write reads 0, and field 2
        // reads -1.
        this.game.groundItems[this.game.nextGroundItem][2] = -1;
        // With dropParams[0] at 0 this branch succeeds on 97 of 100 rolls, and each step up in
        // dropParams[0] lowers that by one.
        if (this.chance(96 - this.game.dropParams[0])) {
            // Unlike the later branches, this one indexes monsterPos[b] without the 1..14 guard, so
            // b must be a valid index of monsterPos.
            this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[b][0];
            this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[b][1];
            this.game.groundItems[this.game.nextGroundItem][2] = 100;
            this.game.scratch[5] = (this.game.dropParams[0] + 1) * (this.game.dropParams[0] + 1);
            // The amount is base + randomInt(2 * base), where base = (dropParams[0] + 1)². With
            // dropParams[0] = 3, base is 16 and the amount falls in 16..47.
            this.game.groundItems[this.game.nextGroundItem][3] = this.game.scratch[5] + this.randomInt(this.game.scratch[5] * 2);
            // This branch advances the ring itself. The others advance it once at the end of the
            // else block.
            if (++this.game.nextGroundItem > 3) {
                this.game.nextGroundItem = 0;
            }
        }
        else {
            if (this.chance(55)) {
                // Each tier from 0 to 6 picks a (scratch[5], scratch[6]) pair by cascading rolls.
                // A tier outside 0..6 keeps whatever scratch[5] and scratch[6] held before.
                switch (this.game.dropParams[2]) {
                    case 0: {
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
                        // Both outcomes of this roll set the same pair.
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
                    int slot = 0;
                    // With b2 == 0, dropParams[0] is re-rolled into 0..21 and stays changed in the
                    // game state. Field 3 then ranges over 4..8 instead of 0..4.
                    if (b2 == 0) {
                        this.game.dropParams[0] = this.randomInt(22);
                        slot = 4;
                    }
                    // The first of the five spawn rates that succeeds sets field 3 to the starting
                    // slot + j. If none succeeds, field 3 stays 0.
                    for (int j = 0; j < 5; ++j) {
                        if (this.chance(this.game.rateTable[this.game.npcType[this.game.dropParams[0]]][j])) {
                            this.game.groundItems[this.game.nextGroundItem][3] = slot;
                            break;
                        }
                        ++slot;
                    }
                    if (this.chance(30 + this.game.dropParams[1] + 1)) {
                        // A scratch[5] of 1 rolls fields 4, 5, 7 and 8. Any other value rolls
                        // fields 5, 6, 7 and 8.
                        if (this.game.scratch[5] == 1) {
                            if (this.chance(30)) {
                                this.game.groundItems[this.game.nextGroundItem][4] = 1;
                            }
                            if (this.chance(50)) {
                                // Each nested roll gives 1 on about half the outcomes, otherwise 2
                                // on about 70%, otherwise 3.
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
                        // On this path scratch[6] is raised by 5 (or by 3 below) before it is
                        // packed into field 2.
                        scratch2[6] += 5;
                        // chance(100) always holds because randomInt(100) never exceeds 99, so
                        // field 4 is always set here.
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
                // Only positions 1..14 are copied from monsterPos. Any other b leaves the slot at
                // (0, 0).
                if (b > 0 && b < 15) {
                    this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[b][0];
                    this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[b][1];
                }
                else {
                    this.game.groundItems[this.game.nextGroundItem][0] = 0;
                    this.game.groundItems[this.game.nextGroundItem][1] = 0;
                }
                // The low byte is scratch[6] and the high byte is scratch[5]. For example,
                // scratch[5] = 1 and scratch[6] = 2 pack to 0x0102 = 258.
                this.game.groundItems[this.game.nextGroundItem][2] = this.packBytes(this.game.scratch[6], this.game.scratch[5]);
            }
            else if (this.chance(40)) {
                if (b2 != 0) {
                    this.game.playEvent(1);
                }
                if (b > 0 && b < 15) {
                    this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[b][0];
                    this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[b][1];
                }
                else {
                    this.game.groundItems[this.game.nextGroundItem][0] = 0;
                    this.game.groundItems[this.game.nextGroundItem][1] = 0;
                }
                // Field 2 becomes 5 on about 71 of 100 rolls and 4 otherwise.
                if (this.chance(70)) {
                    this.game.groundItems[this.game.nextGroundItem][2] = 5;
                }
                else {
                    this.game.groundItems[this.game.nextGroundItem][2] = 4;
                }
            }
            else if (this.game.questState[0] > 11) {
                if (b2 != 0) {
                    this.game.playEvent(1);
                }
                if (b > 0 && b < 15) {
                    this.game.groundItems[this.game.nextGroundItem][0] = this.game.monsterPos[b][0];
                    this.game.groundItems[this.game.nextGroundItem][1] = this.game.monsterPos[b][1];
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
                // The index steps back here and forward again below, so the ring does not advance
                // and this slot keeps -1 in field 2.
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
     * Returns a value in 0..n-1, or 0 when n <= 0. The remainder always has a magnitude below n,
     * so negating it cannot overflow, even for Integer.MIN_VALUE.
     */
    public final int randomInt(final int n) {
        final int nextInt = this.random.nextInt();
        int n2 = 0;
        if (n > 0) {
            if (nextInt < 0) {
                n2 = 0 - nextInt % n;
            }
            else {
                n2 = nextInt % n;
            }
        }
        return n2;
    }
    
    // True with a probability of roughly n percent.
    public final boolean chance(final int n) {
        // True for n + 1 of the 100 outcomes: chance(0) still succeeds 1% of the time, and
        // chance(99) or anything higher always does.
        return this.randomInt(100) <= n;
    }
    
    /**
     * Returns line n (counting from 0) of a resource, splitting on byte 10. A '\r' is kept as part
     * of the line. The bytes are decoded with the platform default encoding.
     */
    final String readLine(final String s, final int n) {
        int read = 0;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            byteArrayOutputStream = new ByteArrayOutputStream();
            int n2 = 0;
            while ((read = resourceAsStream.read()) != -1) {
                if (read == 10) {
                    ++n2;
                }
                else if (n2 == n) {
                    byteArrayOutputStream.write(read);
                }
                else {
                    if (n2 > n) {
                        // Reading stops as soon as the wanted line is complete.
                        break;
                    }
                    continue;
                }
            }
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
            // A missing resource, a missing line and an empty line all return "".
            return "";
        }
        return new String(byteArray);
    }
    
    /**
     * Sums the same advances drawChar returns, so a glyph width changed in one method must be
     * changed in the other.
     */
    public final int textWidth(final String s) {
        final int length = s.length();
        char c = '\0';
        int n = 0;
        for (int i = 0; i < length; ++i) {
            if ((c = s.charAt(i)) <= '/' || (c <= '@' && c >= ':')) {
                if (c == '\u0015') {
                    n += 4;
                }
                else if (c == '#') {
                    n += 6;
                }
                else if (c == '%') {
                    n += 6;
                }
                else if (c == '(') {
                    n += 4;
                }
                else if (c == ')') {
                    n += 4;
                }
                else if (c == '*') {
                    n += 6;
                }
                else if (c == '+') {
                    n += 5;
                }
                else if (c == '-') {
                    n += 4;
                }
                else if (c == '.') {
                    n += 4;
                }
                else if (c == '/') {
                    n += 6;
                }
                else if (c == ':') {
                    n += 4;
                }
                else if (c == '<') {
                    n += 4;
                }
                else if (c == '>') {
                    n += 4;
                }
                else if (c == '?') {
                    n += 5;
                }
                else {
                    n += 3;
                }
            }
            else if (c >= '0' && c <= '9') {
                n += 6;
            }
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                n += 6;
            }
            else {
                n += 3;
            }
        }
        return n;
    }
    
    /**
     * True when n2 lies strictly within n3 of n. With n = 10 and n3 = 3, n2 can be 8..12.
     */
    public final boolean inRange(final int n, final int n2, final int n3) {
        return n - n3 < n2 && n2 < n + n3;
    }
    
    // Packs two bytes into one int: n is the low byte, n2 the high byte.
    protected final int packBytes(final int n, final int n2) {
        return (n & 0xFF) | (n2 & 0xFF) << 8;
    }
    
    /**
     * Inverse of packBytes: b == 0 gives bits 0..7, and any other b gives bits 8..15.
     */
    protected final int byteOf(final int n, final int b) {
        if (b == 0) {
            return n & 0xFF;
        }
        return n >> 8 & 0xFF;
    }
    
    /**
     * Same as byteOf but returns a signed byte, so 200 comes back as -56.
     */
    protected final byte toByte(final int n, final int n2) {
        if (n2 == 0) {
            return (byte) (n & 0xFF);
        }
        return (byte) (n >> 8 & 0xFF);
    }
    
    static {
        // SIZE_TABLE and OFFSET_TABLE both hold 25 entries, and entries with the same index belong
        // together.
        SIZE_TABLE = new byte[] { 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 4, 2, 5, 3, 5 };
        OFFSET_TABLE = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -2, 0, 0, -4, 0 };
    }
}
