import static org.junit.Assert.*;

import org.junit.Test;

public class DieAndRespawnTest extends GameTest {
    @Test
    public void atZeroHpThePlayerLosesExperienceSavesAndRespawnsInTownOnFive() throws Exception {
        continueFrom(record(6, 200, 7, 1));
        for (int i = 0; game.actionType != 6; i++) {
            assertTrue(i < 5000);
            int best = 0, bestDist = Integer.MAX_VALUE;
            for (int s = 0; s < game.howManyObjects; s++) {
                int x = game.objectTile[s][0] - game.playerTile[0], y = game.objectTile[s][1] - game.playerTile[1];
                if (game.boxLives[s] > 0 && x * x + y * y < bestDist) {
                    best = s;
                    bestDist = x * x + y * y;
                }
            }
            if (bestDist > 2) {
                int[] m = game.objectTile[best];
                walkUntil(m[0] * 7, m[1] * 7, () -> true);
                walkUntil(m[0] * 7, m[1] * 7, () -> game.actionType == 2);
            }
            frames(1);
        }
        assertEquals(0, game.checkpoint[1]);
        assertEquals(453, game.experience[0]);
        byte[] r = midlet.loadRecord();
        assertEquals(453, (r[6] & 255) | (r[7] & 255) << 8);
        press('5');
        frames(1);
        assertNotEquals(6, game.actionType);
        assertEquals(0, game.stage);
        assertEquals(100, game.menuIndex);
        assertEquals(game.checkpoint[0], game.checkpoint[1]);
        assertEquals(21, game.playerTile[0], 2);
        assertEquals(17, game.playerTile[1], 2);
    }
}
