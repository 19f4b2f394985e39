/*
 * From a record, talks to the second NPC (menu 108), places item 256 and a jewel in the grid, and
 * checks that pound raises the held item to level 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpgradeTest extends GameTest {
    @Test
    public void theSecondNpcUpgradesTheSkillItemWithAJewel() throws Exception {
        continueFrom(record(18, 3, 30, 5));
        talkTo(211, 258, 155, 198);
        assertEquals(108, game.menuIndex);
        press(LEFT, SELECT);
        assertEquals(256, game.gridCells[0][0]);
        press(RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals(2, count(4));
        press(POUND);
        assertEquals(1, game.itemTable[0][1]);
        assertEquals(256, game.itemTable[0][0]);
        assertEquals(2, count(4));
        // Byte 23 of the stored record holds the new level, so the upgrade is saved at once.
        assertEquals(1, midlet.loadRecord()[23]);
    }
}
