/*
 * NEW with no save opens story screen 90, which takes two SELECTs, then play in town. The player
 * starts at level 1 with 450 gold, 500 arrows in row 3 and two potions in the first quick slot's
 * row. The tile lies within 3 of (21, 17) and HP is full.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameTest {
    @Test
    public void newStartsInTownWithTheStartingKit() throws Exception {
        toTitle();
        press(SELECT);
        assertEquals(90, game.menuIndex);
        press(SELECT);
        assertEquals(90, game.menuIndex);
        press(SELECT);
        assertEquals(100, game.menuIndex);
        assertEquals(0, game.stage);
        assertEquals(1, game.level);
        assertEquals(450, game.gold[0]);
        assertEquals(500, game.itemTable[3][1]);
        assertEquals(2, game.itemTable[game.itemSlots[0]][1]);
        assertEquals(21, game.playerTile[0], 3);
        assertEquals(17, game.playerTile[1], 3);
        assertEquals(game.hpSp[0], game.hpSp[1]);
    }
}
