/*
 * Continues at 99 experience from offset 6 and fights until level 2. The threshold in
 * abilities[7][4] rises from 100 to 225 and experience restarts at 0. Five points are granted and
 * HP is refilled to the new maximum of 82.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelUpTest extends GameTest {
    @Test
    public void reachingTheThresholdRaisesTheLevelGivesPointsAndRefills() throws Exception {
        continueFrom(record(6, 99));
        assertEquals(100, game.abilities[7][4]);
        fightUntil(() -> game.level == 2);
        assertEquals(5, game.attributes[2]);
        assertEquals(0, game.experience[0]);
        assertEquals(225, game.abilities[7][4]);
        assertEquals(82, game.hpSp[0]);
        assertEquals(82, game.hpSp[1]);
    }
}
