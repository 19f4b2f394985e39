/*
 * Game-menu entry 4, two UPs from 0, opens MAIN (screen 101). SELECT moves to screen 115, which
 * ticks on to the title, and the record then starts with the byte 88.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends GameTest {
    @Test
    public void mainSavesAndReturnsToTheTitle() throws Exception {
        newGame();
        press(SOFT, UP, UP, SELECT);
        assertEquals(101, game.menuIndex);
        press(SELECT);
        assertEquals(115, game.menuIndex);
        tickUntil(20);
        assertEquals(88, midlet.loadRecord()[0]);
    }
}
