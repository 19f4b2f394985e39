/*
 * Opens the game menu with the soft key and follows its cursor in scratch[9]. DOWN moves to 1, and
 * two UPs wrap from 0 to 5, so there are six entries. DOWN from 5 wraps back to entry 0, which
 * opens the bag. Each soft key then goes back one screen, to the menu and then to play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest extends GameTest {
    @Test
    public void softKeyOpensTheMenuWhichWrapsOpensAndCloses() throws Exception {
        newGame();
        press(SOFT);
        assertEquals(102, game.menuIndex);
        assertEquals(0, game.scratch[9]);
        press(DOWN);
        assertEquals(1, game.scratch[9]);
        press(UP, UP);
        assertEquals(5, game.scratch[9]);
        press(DOWN, SELECT);
        assertEquals(104, game.menuIndex);
        press(SOFT);
        assertEquals(102, game.menuIndex);
        press(SOFT);
        assertEquals(100, game.menuIndex);
    }
}
