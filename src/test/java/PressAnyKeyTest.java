/*
 * After the splash screens and one key, the title menu (screen 20) opens with its cursor,
 * flags[0], on NEW at 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PressAnyKeyTest extends GameTest {
    @Test
    public void anyKeyLeavesForTheTitleMenuOnNew() throws Exception {
        toTitle();
        assertEquals(20, game.menuIndex);
        assertEquals(5, game.flags[0]);
    }
}
