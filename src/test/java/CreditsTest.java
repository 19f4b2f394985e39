/*
 * Opens ABOUT, two LEFTs from NEW, and checks that only SELECT leaves the credits screen: a digit
 * and the soft key keep screen 121.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CreditsTest extends GameTest {
    @Test
    public void aboutShowsTheCreditsUntilOk() throws Exception {
        toTitle();
        press(LEFT, LEFT, SELECT);
        assertEquals(121, game.menuIndex);
        press('2', SOFT);
        assertEquals(121, game.menuIndex);
        press(SELECT);
        assertEquals(20, game.menuIndex);
    }
}
