/*
 * From a record, checks that '3' first only turns the player to direction 0, then moves it three
 * tiles right and up. The camera follows at seven pixels per scroll tile, a portal changes the
 * stage, and the mirrored weapon sprite draws its columns in reverse.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

public class WalkTest extends GameTest {
    @Test
    public void aNewDirectionTurnsTheSameOneWalksTheCameraFollowsAPortalChangesStage() throws Exception {
        continueFrom(record(30, 8));
        frames(10);
        int x = game.playerTile[0], y = game.playerTile[1];
        press('3');
        assertEquals(0, game.playerDir);
        assertArrayEquals(new int[] { x, y }, game.playerTile);
        press('3');
        frames(2);
        assertEquals(x + 3, game.playerTile[0]);
        assertTrue(game.playerTile[1] < y);
        // The camera is seven pixels per scroll tile, e.g. scroll tile 10 gives cameraX 70.
        assertEquals(game.scrollTile[0] * 7, game.cameraX);
        walkUntil(408, 151, () -> game.stage == 1);
        // Arrival is allowed within two tiles of (5, 31), since the walk stops as soon as the
        // stage changes.
        assertEquals(5, game.playerTile[0], 2);
        assertEquals(31, game.playerTile[1], 2);

        // Mirrored, frame 0 shows columns 65 down to 57 of its sheet.
        game.weaponImage = columns(66, 14);
        assertArrayEquals(new int[] { 65, 57 }, pixels(g -> midlet.drawWeaponSprite(g,
                DirectUtils.getDirectGraphics(g), 0, 50, 50, 1), 38, 46, 29));
    }
}
