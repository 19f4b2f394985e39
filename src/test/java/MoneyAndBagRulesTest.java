/*
 * Calls the shop's buyOrSell, the dungeon fare screen and the '0' pickup directly on one new game.
 * Gold is held as a low part below 10000 plus a count of 10000s. A purchase or fare the player
 * can't cover must leave everything unchanged.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoneyAndBagRulesTest extends GameTest {
    @BeforeClass
    public static void play() throws Exception {
        newGame();
    }

    static void gold(int low, int high) {
        game.gold[0] = low;
        game.gold[1] = high;
    }

    @Test
    public void buyingWithTooLittleMoneyRefusesAndKeepsTheGoldAndBorrowsA10000() {
        // flags[0] at 1 and the cursor on grid cell 0 choose the item; buyOrSell returns true when
        // it refuses.
        game.flags[0] = 1;
        game.scratch[6] = 0;
        game.gridCells[0][0] = 0;
        gold(35, 0);
        assertTrue(game.buyOrSell());
        assertArrayEquals(new int[] { 35, 0 }, game.gold);
        // With 20 and one 10000 the price is paid by borrowing: 10020 less the price leaves 9984,
        // so the item costs 36, one more than the refused 35.
        gold(20, 1);
        assertFalse(game.buyOrSell());
        assertArrayEquals(new int[] { 9984, 0 }, game.gold);
    }

    @Test
    public void theDungeonFareIsTakenFromThe10000sOrNotAtAll() {
        // Screen 122 with both flags at 1 is the second dungeon's fare of 500. 400 alone can't
        // pay, while 400 plus one 10000 leaves 9900 and enters stage 2.
        game.menuIndex = 122;
        game.flags[0] = 1;
        game.flags[1] = 1;
        gold(400, 0);
        press(SELECT);
        assertEquals(122, game.menuIndex);
        assertArrayEquals(new int[] { 400, 0 }, game.gold);
        gold(400, 1);
        press(SELECT);
        assertEquals(2, game.stage);
        assertArrayEquals(new int[] { 9900, 0 }, game.gold);
    }

    @Test
    public void pickingUpNeedsThirtyPixelsAndAFreeRowUnlessItStacks() {
        // Rows 5 to 15 get id 257 with count 0, so no row is free and only row 4's stack can take
        // more.
        game.menuIndex = 100;
        for (int r = 5; r < 16; r++) {
            game.itemTable[r] = new int[] { 257, 0, 0, 0, 0, 0, 0 };
        }
        int[] drop = game.groundItems[0];
        java.util.Arrays.fill(drop, 0);
        // 31 pixels away is out of reach.
        drop[0] = game.playerPos[0] + 31;
        drop[1] = game.playerPos[1];
        drop[2] = 0;
        int potions = game.itemTable[4][1];
        press('0');
        assertEquals(potions, game.itemTable[4][1]);
        // At 30 pixels the drop is in reach: its id 0 stacks onto row 4 and the ground slot is
        // emptied to -1.
        drop[0] = game.playerPos[0] + 30;
        press('0');
        assertEquals(potions + 1, game.itemTable[4][1]);
        assertEquals(-1, drop[2]);
        // Id 258 at the player's feet doesn't stack and finds no free row, so it stays on the
        // ground and row 15 keeps 257.
        drop[0] = game.playerPos[0];
        drop[1] = game.playerPos[1];
        drop[2] = 258;
        press('0');
        assertEquals(258, drop[2]);
        assertEquals(257, game.itemTable[15][0]);
    }
}
