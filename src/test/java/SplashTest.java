import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest extends GameTest {
    @Test
    public void splashScreensAreTimedOrSkippedThenTheArtLoads() throws Exception {
        until(() -> game.menuIndex == 3);
        assertNull(game.panelImage);
        game.keyPressed('5');
        until(() -> game.menuIndex == 6);
        assertNotNull(game.panelImage);
        assertNotNull(game.cardsImage);
        assertEquals(40, game.jewelImage.getWidth());
    }
}
