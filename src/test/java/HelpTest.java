/*
 * Opens HELP, three RIGHTs from NEW, and follows the page in flags[1]. RIGHT moves forward, two
 * LEFTs go back from 1 and wrap to 3, and DOWN from 3 wraps to 0. SELECT returns to the title
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends GameTest {
    @Test
    public void helpTurnsItsFourPagesAndReturns() throws Exception {
        toTitle();
        press(RIGHT, RIGHT, RIGHT, SELECT);
        assertEquals(35, game.menuIndex);
        assertEquals(0, game.flags[1]);
        press(RIGHT);
        assertEquals(1, game.flags[1]);
        press(LEFT, LEFT);
        assertEquals(3, game.flags[1]);
        press(DOWN);
        assertEquals(0, game.flags[1]);
        press(SELECT);
        assertEquals(20, game.menuIndex);
    }
}
