/*
 * From a record, opens menu 112 through the soft menu and checks that select raises the
 * highlighted attribute by one while points remain; soft then leads to menu 102.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatPointsTest extends GameTest {
    @Test
    public void fiveSpendsAPointOnTheChosenStatUntilNoneAreLeft() throws Exception {
        continueFrom(record(28, 2));
        press(SOFT, DOWN, SELECT);
        assertEquals(112, game.menuIndex);
        press(SELECT);
        assertEquals(23, game.attributes[0]);
        press(DOWN, SELECT);
        assertEquals(26, game.attributes[1]);
        assertEquals(0, game.attributes[2]);
        // With no points left, further selects change none of the three values.
        press(SELECT, DOWN, SELECT);
        assertArrayEquals(new int[] { 23, 26, 0 }, game.attributes);
        press(SOFT);
        assertEquals(102, game.menuIndex);
    }
}
