/*
 * Works the bag screen of a save that holds a second bow. Wearing it swaps bow ids between rows 1
 * and 7, and dropping it puts it on the ground at the player. Selecting a potion row sets a quick
 * slot, and leaving the bag raises the first combat stat. Using the return scroll then ends in
 * town.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EquipmentTest extends GameTest {
    @Test
    public void theBagWearsAndDropsEquipmentSetsQuickSlotsAndTheScrollGoesHome() throws Exception {
        // Bag: row 4 HP potions, 5 SP potion, 6 return scroll, 7 a second bow that needs STR 62, DEX 72.
        continueFrom(record(20, 1, 24, 70, 26, 80, 40, 1, 42, 100));
        press(SOFT, SELECT);
        assertEquals(104, game.menuIndex);
        press(RIGHT, RIGHT, RIGHT);
        // scratch[6] is the bag row under the cursor, here row 7 with the second bow.
        assertEquals(7, game.scratch[6]);
        press(SELECT);
        assertEquals(105, game.menuIndex);
        press(SELECT);
        assertEquals(104, game.menuIndex);
        // Wearing swaps ids: the worn row 1 now holds 258 and bag row 7 holds the old 257.
        assertEquals(258, game.itemTable[1][0]);
        assertEquals(257, game.itemTable[7][0]);
        // The drop empties row 7 to -1 and puts id 257 in ground slot 0 at the player's x.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, SELECT, DOWN, SELECT);
        assertEquals(-1, game.itemTable[7][0]);
        assertEquals(257, game.groundItems[0][2]);
        assertEquals(game.playerPos[0], game.groundItems[0][0]);
        press(LEFT, LEFT, SELECT);
        assertEquals(2, game.abilities[3][1]);
        int combat = game.combatStats[0];
        press(SOFT);
        assertTrue(game.combatStats[0] > combat);
        press(SELECT, RIGHT, RIGHT, SELECT);
        assertEquals(100, game.menuIndex);
        // The scroll in row 6 is used up and play resumes at stage 0.
        assertEquals(-1, game.itemTable[6][0]);
        assertEquals(0, game.stage);
    }
}
