/*
 * Continues with 1000 gold at quest step 13 and opens the travel screen, third in the game menu.
 * It moves to the second dungeon and pays its 500 fare to enter stage 2, whose tile and actor
 * images must then be loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DungeonTravelTest extends GameTest {
    @Test
    public void mapmovePaysTheFareToAnUnlockedDungeon() throws Exception {
        // 1000 gold is stored as the bytes 232 and 3.
        continueFrom(record(10, 1000 & 255, 11, 1000 >> 8, 30, 13));
        press(SOFT, DOWN, DOWN, SELECT);
        assertEquals(122, game.menuIndex);
        assertEquals(1, game.flags[1]);
        press(DOWN);
        assertEquals(1, game.flags[0]);
        press(SELECT);
        assertEquals(100, game.menuIndex);
        assertEquals(2, game.stage);
        assertEquals(500, game.gold[0]);
        assertNotNull(game.tileImage0);
        assertNotNull(game.actorImage18);
    }
}
