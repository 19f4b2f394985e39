import static org.junit.Assert.*;

import org.junit.Test;

public class TradeTest extends GameTest {
    @Test
    public void theThirdNpcTradesItsOfferOnce() throws Exception {
        continueFrom(record(12, 50, 18, 100, 19, 100));
        talkTo(106, 139, 127, 167);
        assertEquals(110, game.menuIndex);
        assertTrue(game.gridCells[1][0] > 0);
        int before = game.gold[1] + count(4) + count(5);
        press(POUND);
        assertEquals(-1, game.gridCells[1][0]);
        assertTrue(game.gold[1] + count(4) + count(5) < before);
        press(SOFT);
        assertEquals(100, game.menuIndex);
    }
}
