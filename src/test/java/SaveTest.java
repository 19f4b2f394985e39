/*
 * Checks that saving from a new game's soft-key menu reaches menu 115, returns to 100, and stores
 * a 68-byte record with the expected values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest extends GameTest {
    @Test
    public void saveWritesTheRecordShowsSavedAndGoesBackToPlay() throws Exception {
        newGame();
        press(SOFT, UP, SELECT);
        assertEquals(115, game.menuIndex);
        tickUntil(100);
        byte[] r = midlet.loadRecord();
        assertEquals(68, r.length);
        assertEquals(88, r[0]);
        assertEquals(1, r[5]);
        // Little-endian pair: 450 is stored as 194 at byte 10 and 1 at byte 11.
        assertEquals(450, (r[10] & 255) | (r[11] & 255) << 8);
        assertEquals(500, (r[21] & 255) | (r[22] & 255) << 8);
        assertEquals(2, r[14]);
    }
}
