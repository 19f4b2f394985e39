/*
 * From a record, talks to the third NPC (menu 110), checks that pound trades the offer once and
 * costs gold or items, then checks which offers fit a full bag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TradeTest extends GameTest {
    @Test
    public void theThirdNpcTradesItsOfferOnce() throws Exception {
        continueFrom(record(12, 50, 18, 100, 19, 100));
        talkTo(106, 139, 127, 167);
        assertEquals(110, game.menuIndex);
        assertTrue(game.gridCells[1][0] > 0);
        // Gold[1] plus the counts of items 4 and 5; a trade must lower this sum.
        int before = game.gold[1] + count(4) + count(5);
        press(POUND);
        // A trade that completes marks the offer as used by setting cell 1's first value to -1.
        assertEquals(-1, game.gridCells[1][0]);
        assertTrue(game.gold[1] + count(4) + count(5) < before);
        press(SOFT);
        assertEquals(100, game.menuIndex);

        // A traded 4 tops up the held stack only; with the bag full it still fits there, and an
        // offer that needs a free row is not traded.
        press('5');
        assertEquals(110, game.menuIndex);
        // The scan runs from row 15 down to 4 and keeps the last match, so row4 and free end at
        // the lowest such rows.
        int row4 = -1, free = -1;
        for (int r = 15; r >= 4; r--) {
            if (game.itemTable[r][0] == 4) {
                row4 = r;
            } else if (game.itemTable[r][0] < 0) {
                free = r;
            }
        }
        offer(4, 20, 0);
        int fours = game.itemTable[row4][1];
        press(POUND);
        assertEquals(fours + 1, game.itemTable[row4][1]);
        // The free row gets nothing, so the traded 4 went only onto the held stack.
        assertEquals(0, game.itemTable[free][1]);
        // Fills each empty row with item 257 at count 0 so the bag has no free row.
        for (int r = 4; r < 16; r++) {
            if (game.itemTable[r][0] < 0) {
                game.itemTable[r] = new int[] { 257, 0, 0, 0, 0, 0, 0 };
            }
        }
        offer(4, 20, 0);
        press(POUND);
        assertEquals(fours + 2, game.itemTable[row4][1]);
        offer(258, 4, 1);
        fours = count(4);
        press(POUND);
        // Item 258 would need a free row, so the trade is refused and the count of 4 does not
        // change.
        assertEquals(fours, count(4));
        // Cell 1 still holding 4 shows the offer was not used.
        assertEquals(4, game.gridCells[1][0]);
    }

    /**
     * Replaces cell 0 with a fresh seven-value row holding only the id and sets the first two
     * values of cell 1, leaving the rest of cell 1 as it was.
     */
    static void offer(int id, int kind, int amount) {
        game.gridCells[0] = new int[] { id, 0, 0, 0, 0, 0, 0 };
        game.gridCells[1][0] = kind;
        game.gridCells[1][1] = amount;
    }
}
