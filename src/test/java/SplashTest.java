/*
 * Waits for menu 3 with no art loaded, skips on key 5, then at menu 6 expects the icon and font
 * images and a 40-pixel-wide logo.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest extends GameTest {
    @Test
    public void splashScreensAreTimedOrSkippedThenTheArtLoads() throws Exception {
        until(() -> game.menuIndex == 3);
        assertNull(game.iconImage);
        game.keyPressed('5');
        until(() -> game.menuIndex == 6);
        assertNotNull(game.iconImage);
        assertNotNull(game.fontImage);
        assertEquals(40, game.logoImage.getWidth());
    }
}
