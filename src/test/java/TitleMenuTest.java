/*
 * Checks the title cursor in flags[0] wraps over six entries and that select opens menus 120 then
 * 20.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest extends GameTest {
    @Test
    public void keysWrapThroughTheSixEntriesAndOkOpensOne() throws Exception {
        toTitle();
        press(RIGHT);
        assertEquals(0, game.flags[0]);
        press(UP, LEFT);
        assertEquals(4, game.flags[0]);
        // From 4, three steps down wrap past 5 to 1, so '8' steps down as DOWN does.
        press(DOWN, DOWN, '8');
        assertEquals(1, game.flags[0]);
        press(SELECT);
        assertEquals(120, game.menuIndex);
        press(SELECT);
        assertEquals(20, game.menuIndex);
    }
}
