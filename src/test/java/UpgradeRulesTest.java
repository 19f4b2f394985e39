/*
 * Drives tryUpgrade on a hand-filled grid, with the item in cell 0 and jewels 4 and 5 in later
 * cells. A return of 0 means the item rose a level, 1 that nothing was tried, and 2 that the
 * attempt failed; rolls fixes the chance outcomes.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class UpgradeRulesTest extends GameTest {
    /**
     * Each test starts from an emptied grid, so cells left by an earlier test cannot count as
     * jewels.
     */
    @Before
    public void emptyGrid() throws Exception {
        hold();
        game.clearGrid();
    }

    /**
     * An id, level and luck are placed in slots 0, 1 and 6 of a cell.
     */
    static void put(int cell, int id, int level, int luck) {
        game.gridCells[cell][0] = id;
        game.gridCells[cell][1] = level;
        game.gridCells[cell][6] = luck;
    }

    /**
     * Puts item 257 at the given level with the listed jewels in cells 1 onward, then expects a
     * refusal that leaves the level and the jewels in place.
     */
    static void refused(int level, int... jewels) {
        game.clearGrid();
        put(0, 257, level, 0);
        for (int i = 0; i < jewels.length; i++) {
            put(i + 1, jewels[i], 1, 0);
        }
        assertEquals("level " + level, 1, game.tryUpgrade());
        assertEquals(level, game.gridCells[0][1]);
        // With no jewels, cell 1 stays empty, which clearGrid marks with -1.
        assertEquals(jewels.length > 0 ? jewels[0] : -1, game.gridCells[1][0]);
    }

    @Test
    public void withoutTheRightJewelsOrPastTwelveNothingIsTried() {
        put(0, 4, 1, 0);
        assertEquals(1, game.tryUpgrade());
        assertEquals(4, game.gridCells[0][0]);
        // A level-2 item with only jewel 5, level 7 or 10 with only one kind, and level 13 even
        // with both are refused.
        refused(2, 5);
        refused(7, 4);
        refused(10, 4);
        refused(10, 5);
        refused(13, 4, 5);
    }

    @Test
    public void eachBandRisesOnItsChanceAndUsesUpTheJewels() {
        put(0, 257, 5, 0);
        put(1, 4, 1, 0);
        assertEquals(0, game.tryUpgrade());
        assertEquals(6, game.gridCells[0][1]);
        assertEquals(-1, game.gridCells[1][0]);
        put(1, 4, 1, 0);
        put(2, 4, 1, 0);
        put(3, 5, 1, 0);
        put(4, 5, 1, 0);
        put(5, 5, 1, 0);
        game.gridCells[0][6] = 1;
        // At level 6, with luck 1 and a roll of 81, the item rises to 7.
        rolls(81);
        assertEquals(0, game.tryUpgrade());
        assertEquals(7, game.gridCells[0][1]);
        game.gridCells[0][1] = 9;
        put(1, 4, 1, 0);
        put(2, 5, 1, 0);
        game.gridCells[0][6] = 0;
        rolls(55);
        assertEquals(0, game.tryUpgrade());
        assertEquals(10, game.gridCells[0][1]);
    }

    @Test
    public void aFailureLowersTheItemOrDestroysItPastEight() {
        put(0, 257, 6, 0);
        put(1, 5, 1, 0);
        rolls(99);
        // A failed roll at level 6 drops the item one level, to 5.
        assertEquals(2, game.tryUpgrade());
        assertEquals(5, game.gridCells[0][1]);
        game.gridCells[0][1] = 8;
        put(1, 5, 1, 0);
        // From level 8, the failure drops the item to 5.
        rolls(99, 2);
        assertEquals(2, game.tryUpgrade());
        assertEquals(5, game.gridCells[0][1]);
        game.gridCells[0][1] = 9;
        put(1, 4, 1, 0);
        put(2, 5, 1, 0);
        rolls(99);
        assertEquals(2, game.tryUpgrade());
        // A failure from level 9 destroys item 257: its id becomes -1.
        assertEquals(-1, game.gridCells[0][0]);
        put(0, 256, 9, 0);
        put(1, 4, 1, 0);
        put(2, 5, 1, 0);
        rolls(99);
        assertEquals(2, game.tryUpgrade());
        // Item 256 survives the same failure: its level resets to 0 and slot 2 becomes 13.
        assertArrayEquals(new int[] { 256, 0, 13 }, java.util.Arrays.copyOf(game.gridCells[0], 3));
    }
}
