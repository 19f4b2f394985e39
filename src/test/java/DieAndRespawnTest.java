import static org.junit.Assert.*;

import org.junit.Test;

public class DieAndRespawnTest extends GameTest {
    @Test
    public void atZeroHpThePlayerLosesExperienceSavesAndRespawnsInTownOnFive() throws Exception {
        continueFrom(record(6, 200, 7, 1));
        for (int i = 0; game.playerState != 6; i++) {
            assertTrue(i < 5000);
            int best = 0, bestDist = Integer.MAX_VALUE;
            for (int s = 0; s < game.monsterCount; s++) {
                int x = game.monsterTiles[s][0] - game.playerTile[0], y = game.monsterTiles[s][1] - game.playerTile[1];
                if (game.monsterHealth[s] > 0 && x * x + y * y < bestDist) {
                    best = s;
                    bestDist = x * x + y * y;
                }
            }
            if (bestDist > 2) {
                int[] m = game.monsterTiles[best];
                walkUntil(m[0] * 7, m[1] * 7, () -> true);
                walkUntil(m[0] * 7, m[1] * 7, () -> game.playerState == 2);
            }
            frames(1);
        }
        assertEquals(0, game.hpSp[1]);
        assertEquals(453, game.experience[0]);
        byte[] r = midlet.loadRecord();
        assertEquals(453, (r[6] & 255) | (r[7] & 255) << 8);
        press('5');
        frames(1);
        assertNotEquals(6, game.playerState);
        assertEquals(0, game.stage);
        assertEquals(100, game.menuIndex);
        assertEquals(game.hpSp[0], game.hpSp[1]);
        assertEquals(21, game.playerTile[0], 2);
        assertEquals(17, game.playerTile[1], 2);

        // Level 200 needs 1010025: the loss, twice 10100, takes 2 from the 10000s and 200 from the rest.
        dieAt(200, 500, 5);
        assertArrayEquals(new int[] { 300, 3 }, game.experience);
        // Level 120 needs 366025: the loss, 3 times 3660, borrows two 10000s.
        dieAt(120, 100, 3);
        assertArrayEquals(new int[] { 9120, 1 }, game.experience);
        // Level 199 needs 1000000: with nothing held, the loss of twice 10000 stops at 0.
        dieAt(199, 0, 0);
        assertArrayEquals(new int[] { 0, 0 }, game.experience);
    }

    /** After a 5 (the respawn), sets the level and experience and dies again at 1 HP. */
    static void dieAt(int level, int low, int high) {
        press('5');
        frames(1);
        game.level = level;
        game.computeExperience();
        game.experience[0] = low;
        game.experience[1] = high;
        game.hpSp[1] = 1;
        // A living monster is kept next to the player, seeking, until the player is down.
        int best = 0;
        while (game.monsterHealth[best] <= 0) {
            best++;
        }
        for (int i = 0; game.playerState != 6; i++) {
            assertTrue(i < 5000);
            if (game.monsterStates[best] != 4) {
                game.monsterTiles[best][0] = game.playerTile[0] + 1;
                game.monsterTiles[best][1] = game.playerTile[1];
                game.monsterPos[best][0] = game.monsterTiles[best][0] * 7;
                game.monsterPos[best][1] = game.monsterTiles[best][1] * 7;
                game.monsterStates[best] = 3;
                game.actionTimers[best] = 5;
            }
            frames(1);
        }
    }
}
