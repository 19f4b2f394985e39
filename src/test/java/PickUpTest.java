/*
 * Fights until ground slot 0 holds money, id 100, and walks to within 20 pixels of it on each
 * axis. '0' then adds the amount in the drop's fourth field to the gold and empties the slot to
 * -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PickUpTest extends GameTest {
    @Test
    public void zeroPicksUpTheNearestDropWithinThirtyPixels() throws Exception {
        newGame();
        fightUntil(() -> game.groundItems[0][2] == 100);
        int[] drop = game.groundItems[0];
        int gold = game.gold[0];
        walkUntil(drop[0], drop[1], () -> Math.abs(game.playerPos[0] - drop[0]) < 20 && Math.abs(game.playerPos[1] - drop[1]) < 20);
        press('0');
        assertEquals(gold + drop[3], game.gold[0]);
        assertEquals(-1, drop[2]);
    }
}
