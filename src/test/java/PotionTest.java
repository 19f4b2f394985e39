/*
 * '*' drinks from the first quick slot: each of the two starting potions adds 30 HP, taking it
 * from 10 to 40 to 70. When the count runs out, the bag row, the quick slot and abilities[3][0]
 * all become -1, and a third press changes nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PotionTest extends GameTest {
    @Test
    public void starDrinksTheQuickSlotPotionUntilItIsGone() throws Exception {
        newGame();
        int row = game.itemSlots[0];
        game.hpSp[1] = 10;
        press(STAR);
        assertEquals(40, game.hpSp[1]);
        assertEquals(1, game.itemTable[row][1]);
        press(STAR);
        assertEquals(70, game.hpSp[1]);
        assertEquals(-1, game.itemTable[row][0]);
        assertEquals(-1, game.itemSlots[0]);
        assertEquals(-1, game.abilities[3][0]);
        press(STAR);
        assertEquals(70, game.hpSp[1]);
    }
}
