import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Starts MuElf in MicroEmulator's headless device, once per test class (surefire forks a JVM per
 * class, since the emulator's state is static). Keys reach the canvas as the host hands them on:
 * keyPressed, then paint, which handles the key and draws the screen.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT = -6;
    static final int STAR = 42, POUND = 35;
    static MuElf midlet;
    static GameCanvas game;
    static Graphics screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "MuElf" });
            }
        }.start();
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof MuElf
                && ((MuElf) MIDletBridge.getCurrentMIDlet()).game.thread != null);
        midlet = (MuElf) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        midlet.random.setSeed(1);
        screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Stops the canvas thread, so the test draws every frame itself. */
    static void hold() throws InterruptedException {
        Thread t = game.thread;
        game.thread = null;
        if (t != null) {
            t.join();
            Thread.sleep(100);
        }
    }

    /** Lets the canvas thread tick until the screen is menu, then holds it again. */
    static void tickUntil(int menu) throws InterruptedException {
        game.start();
        until(() -> game.menuIndex == menu);
        hold();
    }

    static void press(int... keys) {
        for (int k : keys) {
            game.keyPressed(k);
            game.paint(screen);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.paint(screen);
        }
    }

    /** Waits out both splash screens and leaves "press any key" for the title menu. */
    static void toTitle() throws InterruptedException {
        until(() -> game.menuIndex == 6);
        hold();
        press(SELECT);
    }

    /** NEW on the title menu with no save, then the two keys of the story screen. */
    static void newGame() throws InterruptedException {
        toTitle();
        press(SELECT, SELECT, SELECT);
    }

    /** CONTINUE on the title menu from the given save record. */
    static void continueFrom(byte[] record) throws InterruptedException {
        toTitle();
        midlet.saveRecord(record);
        press(RIGHT, SELECT);
    }

    /**
     * A save record of a new game (level 1, 450 gold, 500 arrows, STR 22, DEX 25, the first bow
     * and armour worn, sound on, KEYTYPE A, speed 5), changed by offset and value pairs.
     */
    static byte[] record(int... offsetValue) {
        byte[] r = new byte[68];
        int[] base = { 0, 88, 5, 1, 10, 450 & 255, 11, 450 >> 8, 14, 2, 16, 1, 21, 500 & 255, 22, 500 >> 8,
                24, 22, 26, 25, 38, 10, 40, 100, 64, 1, 65, 1, 66, 1, 67, 5 };
        for (int i = 0; i < base.length; i += 2) {
            r[base[i]] = (byte) base[i + 1];
        }
        for (int i = 0; i < offsetValue.length; i += 2) {
            r[offsetValue[i]] = (byte) offsetValue[i + 1];
        }
        return r;
    }

    /** The walking key of a direction code (0, 1, 4, 5) in the KEYTYPE A layout. */
    static int walkKey(int dir) {
        return dir == 0 ? '3' : dir == 1 ? '1' : dir == 4 ? '9' : '7';
    }

    /** Walks toward the pixel position (x, y), a frame a step, until done. */
    static void walkUntil(int x, int y, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("walked too long", i < 300);
            int dx = x - game.playerPos[0], dy = y - game.playerPos[1];
            int dir = dx >= 0 ? (dy < 0 ? 0 : 4) : (dy < 0 ? 1 : 5);
            if (game.playerDir != dir || game.playerState != 2) {
                press(walkKey(dir));
            } else {
                frames(1);
            }
        }
    }

    /** Walks into a town NPC's open rectangle of player positions and talks with '5'. */
    static void talkTo(int x0, int x1, int y0, int y1) {
        walkUntil((x0 + x1) / 2, (y0 + y1) / 2, () -> game.playerPos[0] > x0 && game.playerPos[0] < x1
                && game.playerPos[1] > y0 && game.playerPos[1] < y1);
        press('5');
    }

    /**
     * Each frame turns toward the nearest monster and shoots, or walks toward it while it is off
     * the screen or far away, until done. A '5' next to a town NPC opens its screen: the soft key
     * leaves it.
     */
    static void fightUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("fought too long", i < 5000);
            if (game.menuIndex != 100) {
                press(SOFT);
                continue;
            }
            int best = -1, bestDist = Integer.MAX_VALUE, dx = 0, dy = 0;
            for (int s = 0; s < game.monsterCount; s++) {
                int x = game.monsterPos[s][0] - game.playerPos[0], y = game.monsterPos[s][1] - game.playerPos[1];
                if (game.monsterHealth[s] > 0 && x * x + y * y < bestDist) {
                    best = s;
                    bestDist = x * x + y * y;
                    dx = x;
                    dy = y;
                }
            }
            int dir = dx >= 0 ? (dy < 0 ? 0 : 4) : (dy < 0 ? 1 : 5);
            if (best >= 0 && game.playerDir != dir) {
                press(walkKey(dir));
            }
            if (best >= 0 && (game.inView[best] == 0 || bestDist > 70 * 70)) {
                press(walkKey(dir));
            } else {
                press('5');
            }
        }
    }

    /**
     * Makes the MIDlet's random numbers the given ones, then 99 each time: chance(n) holds on a
     * roll of 0 and fails on 99 for any n below 99.
     */
    static void rolls(int... values) {
        midlet.random = new java.util.Random() {
            int next;

            public int nextInt() {
                return next < values.length ? values[next++] : 99;
            }
        };
    }

    /** An image whose every pixel holds its own column number as its colour. */
    static Image columns(int width, int height) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0xff000000 | i % width;
        }
        return Image.createRGBImage(rgb, width, height, false);
    }

    /** Draws on a white screen and returns the colours of the pixels at (x, y) and (x2, y). */
    static int[] pixels(java.util.function.Consumer<Graphics> draw, int x, int x2, int y) {
        Image shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        draw.accept(shot.getGraphics());
        int[] rgb = new int[2];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        shot.getRGB(rgb, 1, 1, x2, y, 1, 1);
        return new int[] { rgb[0] & 0xffffff, rgb[1] & 0xffffff };
    }

    /** Sums the counts of the bag rows holding the given id. */
    static int count(int id) {
        int n = 0;
        for (int r = 4; r < 16; r++) {
            if (game.itemTable[r][0] == id) {
                n += game.itemTable[r][1];
            }
        }
        return n;
    }
}
