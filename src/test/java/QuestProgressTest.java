/*
 * Continues at quest step 1 and opens game-menu entry 3, three UPs from 0. It shows quest screen
 * 114 with flags 0 and 1, and SELECT closes it back to play with the step unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuestProgressTest extends GameTest {
    @Test
    public void questShowsTheObjectiveOfAKillStep() throws Exception {
        continueFrom(record(30, 1));
        press(SOFT, UP, UP, UP, SELECT);
        assertEquals(114, game.menuIndex);
        assertEquals(0, game.flags[0]);
        assertEquals(1, game.flags[1]);
        press(SELECT);
        assertEquals(100, game.menuIndex);
        assertEquals(1, game.questState[0]);
    }
}
