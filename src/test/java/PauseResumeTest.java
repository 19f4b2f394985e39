/*
 * Starts the canvas thread and pauses through the emulator: the canvas reports paused and shows
 * the game menu. A soft key sent while paused still sits in pressedKey 300 ms later. Resuming lets
 * the thread act on it and return to play.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseResumeTest extends GameTest {
    @Test
    public void pauseStopsTheTickingAndOpensTheMenuResumeGoesOn() throws Exception {
        newGame();
        game.start();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(game.paused);
        assertEquals(102, game.menuIndex);
        Thread.sleep(200);
        game.keyPressed(SOFT);
        Thread.sleep(300);
        assertEquals(SOFT, game.pressedKey);
        MIDletBridge.getMIDletAccess().startApp();
        until(() -> game.menuIndex == 100);
        assertFalse(game.paused);
    }
}
