/*
 * At quest step 16 with three kills counted, every empty bag row is filled with id 257 before
 * talking to the third NPC. The step advances to 17, and a copy of all 16 item rows taken
 * beforehand must match exactly, so the reward overwrites nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuestRewardTest extends GameTest {
    @Test
    public void finishingStepSixteenAtTheThirdNpcWithAFullBagOverwritesNoItem() throws Exception {
        continueFrom(record(30, 16));
        for (int r = 4; r < 16; r++) {
            if (game.itemTable[r][0] < 0) {
                game.itemTable[r] = new int[] { 257, 0, 0, 0, 0, 0, 0 };
            }
        }
        int[][] items = new int[16][];
        for (int r = 0; r < 16; r++) {
            items[r] = game.itemTable[r].clone();
        }
        game.questState[1] = 3;
        talkTo(106, 139, 127, 167);
        assertEquals(17, game.questState[0]);
        assertArrayEquals(items, game.itemTable);
    }
}
