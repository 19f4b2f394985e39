/*
 * Drives createDrop with scripted random rolls and checks which drop each roll sequence produces.
 * The setup stops the canvas thread so nothing else draws rolls. It points the ring at slot 0,
 * clears the quest step and places monster 2 at (70, 90), so each test reads the first ring slot.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class DropRulesTest extends GameTest {
    int[] slot;

    @Before
    public void emptyRing() throws Exception {
        hold();
        game.nextGroundItem = 0;
        game.dropParams[0] = 3;
        game.dropParams[1] = 0;
        game.dropParams[2] = 0;
        game.dropParams[3] = 0;
        game.questState[0] = 0;
        game.monsterPos[2][0] = 70;
        game.monsterPos[2][1] = 90;
        slot = game.groundItems[0];
    }

    @Test
    public void moneyOfTheSquaredKindPlusUpToTwiceThatAtTheMonster() {
        // A first roll of 0 picks money, id 100, at the monster's position. The second roll, 5, is
        // added to a base of 16 to give the amount in the fourth field.
        rolls(0, 5);
        midlet.createDrop(2, 1);
        assertArrayEquals(new int[] { 70, 90, 100, 16 + 5, 0, 0, 0, 0, 0 }, slot);
        assertEquals(1, game.nextGroundItem);
    }

    @Test
    public void anEquipmentPairPackedWithItsOptionSlot() {
        // A failed first roll followed by passing rolls gives equipment: id 257, with 4 in the
        // next field.
        rolls(99, 0, 0, 99, 0, 0, 99);
        midlet.createDrop(2, 0);
        assertEquals(257, slot[2]);
        assertEquals(4, slot[3]);
        assertEquals(1, game.nextGroundItem);
    }

    @Test
    public void aJewel() {
        // Two failed rolls and then a pass give the jewel, id 5.
        rolls(99, 99, 0, 0);
        midlet.createDrop(2, 1);
        assertArrayEquals(new int[] { 70, 90, 5 }, java.util.Arrays.copyOf(slot, 3));
    }

    @Test
    public void theQuestItemOnlyPastStepEleven() {
        game.questState[0] = 12;
        // At quest step 12 with every roll failing, the drop is item 6, and drop parameter 3
        // becomes 1.
        rolls(99, 99, 99);
        midlet.createDrop(2, 1);
        assertEquals(6, slot[2]);
        assertEquals(1, game.dropParams[3]);
    }

    @Test
    public void nothingLeavesTheRingWhereItWas() {
        // At step 0 the same failing rolls drop nothing: the slot keeps -1 and the ring index
        // stays at 0.
        rolls(99, 99, 99);
        midlet.createDrop(2, 1);
        assertEquals(-1, slot[2]);
        assertEquals(0, game.nextGroundItem);
    }
}
