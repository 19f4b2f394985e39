/*
 * Talks to the first NPC from a saved record and checks its shop: pound buys from the pane that
 * flags[0] selects, '0' switches panes, and soft returns to menu 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends GameTest {
    @Test
    public void theFirstNpcSellsWithPoundInThePaneThatZeroSwitchesTo() throws Exception {
        continueFrom(record(30, 1));
        talkTo(169, 219, 95, 132);
        assertEquals(106, game.menuIndex);
        assertEquals(1, game.flags[0]);
        press(POUND);
        assertEquals(414, game.gold[0]);
        assertEquals(3, game.itemTable[4][1]);
        press('0');
        assertEquals(0, game.flags[0]);
        assertEquals(4, game.scratch[6]);
        // In pane 0 with cursor cell 4, pound buys nothing and gold stays 414.
        press(POUND);
        assertEquals(414, game.gold[0]);
        press('0', DOWN, DOWN, LEFT, LEFT, POUND);
        assertEquals(6, game.scratch[6]);
        // 414 − 198 = 216 gold paid for the item now in row 6.
        assertEquals(198, game.gold[0]);
        assertEquals(257, game.itemTable[6][0]);
        press(SOFT);
        assertEquals(100, game.menuIndex);
    }
}
