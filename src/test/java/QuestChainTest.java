/*
 * Talks to the first town NPC in a new game. Story screen 114 opens at page 4 of flags[1] at quest
 * step 0, and two SELECTs bring it to 11. The next SELECT opens the shop (106) at step 1. Leaving
 * and fighting then counts the first kill in questState[1].
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuestChainTest extends GameTest {
    @Test
    public void talkingToTheFirstNpcPagesTheStoryStartsTheKillQuestAndOpensTheShop() throws Exception {
        newGame();
        talkTo(169, 219, 95, 132);
        assertEquals(114, game.menuIndex);
        assertArrayEquals(new int[] { 0, 0, 20 }, game.questState);
        assertEquals(4, game.flags[1]);
        press(SELECT, SELECT);
        assertEquals(11, game.flags[1]);
        press(SELECT);
        assertEquals(106, game.menuIndex);
        assertEquals(1, game.questState[0]);
        press(SOFT);
        fightUntil(() -> game.questState[1] > 0);
        assertEquals(1, game.questState[1]);
    }
}
