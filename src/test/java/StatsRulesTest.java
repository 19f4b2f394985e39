/*
 * Tests the stat formulas on one new game that every test shares: computeStats fills combatStats,
 * fireDelay and the hpSp maxima, computeExperience splits the next-level need into two base-10000
 * parts, and gainExperience adds a kill.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatsRulesTest extends GameTest {
    /**
     * The game is built once for the class, so each test must undo any table it changes.
     */
    @BeforeClass
    public static void play() throws Exception {
        newGame();
    }

    /**
     * Tests set level freely, so each starts again from level 1.
     */
    @Before
    public void levelOne() {
        game.level = 1;
    }

    @Test
    public void aNewGamesAttackDefenceDelayAndMaxima() {
        game.computeStats();
        assertArrayEquals(new int[] { 7, 13, 10 }, game.combatStats);
        assertEquals(3, game.fireDelay[0]);
        assertEquals(80, game.hpSp[0]);
        assertEquals(30, game.hpSp[2]);
    }

    @Test
    public void upgradesOptionsDexBandsAndLevel35AddUp() {
        // Copies are kept so the shared bow and armour rows can be put back at the end.
        int[] bow = game.itemTable[1].clone(), armour = game.itemTable[2].clone();
        game.level = 35;
        game.attributes[1] = 120;
        game.itemTable[1][1] = 2;
        game.itemTable[1][3] = 1;
        game.itemTable[2] = new int[] { 513, 2, 1, 0, 2, 1, 0 };
        game.computeStats();
        assertArrayEquals(new int[] { 35, 53, 64 }, game.combatStats);
        assertEquals(0, game.fireDelay[0]);
        assertEquals(188, game.hpSp[0]);
        assertEquals(118, game.hpSp[2]);
        assertEquals(1, game.equipClass);
        // Armour kinds 0 to 2 gain 3 defence a level, higher kinds 4.
        game.itemTable[2][0] = 515;
        game.computeStats();
        assertEquals(63, game.combatStats[2]);
        // Restores dex and both rows, since later tests reuse this game.
        game.attributes[1] = 25;
        game.itemTable[1] = bow;
        game.itemTable[2] = armour;
    }

    @Test
    public void theNextLevelNeeds25TimesTheSquareInTwoBase10000Parts() {
        // The need for level 21 is 25 × 21² = 11025, held as 1 in [5] and 1025 in [4].
        game.level = 20;
        game.computeExperience();
        assertEquals(1, game.abilities[7][5]);
        assertEquals(1025, game.abilities[7][4]);
        // 25 × 100² = 250000 gives 25 and 0.
        game.level = 99;
        game.computeExperience();
        assertEquals(25, game.abilities[7][5]);
        assertEquals(0, game.abilities[7][4]);
    }

    @Test
    public void experienceCarriesPast10000WithoutALevel() {
        game.level = 50;
        game.computeExperience();
        // 9990 plus the 48 points monster kind 0 gives here makes 10038, held as 38 with 1
        // carried; level 51 needs 65025, so the level stays 50.
        game.experience[0] = 9990;
        game.experience[1] = 0;
        game.monsterKinds[0] = 0;
        game.gainExperience(0);
        assertArrayEquals(new int[] { 38, 1 }, game.experience);
        assertEquals(50, game.level);
    }
}
