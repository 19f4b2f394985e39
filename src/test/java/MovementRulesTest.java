/*
 * Two checks on a new game. With every wall entry at -1, two presses of '3' leave the player on
 * the same tile. Loading each stage from 0 to 6 yields a tile image and prints nothing to standard
 * output.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MovementRulesTest extends GameTest {
    @BeforeClass
    public static void play() throws Exception {
        newGame();
    }

    @Test
    public void aBlockedTileUndoesTheStep() {
        game.stage = 0;
        game.resetLevel();
        frames(10);
        java.util.Arrays.fill(game.walls, -1);
        int[] tile = game.playerTile.clone();
        press('3', '3');
        frames(3);
        assertArrayEquals(tile, game.playerTile);
    }

    @Test
    public void everyStageLoadsItsArtMapAndMasks() {
        // Standard output goes to a buffer so anything printed during the loads can be asserted
        // empty. The finally puts it back even when an assertion inside fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            for (int s = 0; s <= 6; s++) {
                game.stage = s;
                game.resetLevel();
                frames(3);
                assertNotNull(game.tileImage0);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }
}
