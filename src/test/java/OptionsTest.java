/*
 * Opens OPTIONS, two RIGHTs from NEW, and presses LEFT on each of three rows, turning the first
 * two settings off and the speed byte to 10. SELECT returns to the title and writes the four
 * settings to record offsets 64 to 67.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest extends GameTest {
    @Test
    public void optionsToggleSoundAndKeytypeCycleSpeedAndAreSaved() throws Exception {
        toTitle();
        press(RIGHT, RIGHT, SELECT);
        assertEquals(120, game.menuIndex);
        press(LEFT, DOWN, LEFT, DOWN, LEFT);
        assertArrayEquals(new byte[] { 0, 0, 1, 10 }, game.settings);
        press(SELECT);
        assertEquals(20, game.menuIndex);
        byte[] saved = midlet.loadRecord();
        assertArrayEquals(new byte[] { 0, 0, 1, 10 }, java.util.Arrays.copyOfRange(saved, 64, 68));
    }
}
