/*
 * Fights from a new game until the first kill and checks the arrow count, the kill's experience,
 * the attack stat, the respawn timer and that something dropped. It then draws one sprite frame
 * onto a column-coded sheet to check which sheet columns reach the screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

public class FightTest extends GameTest {
    @Test
    public void shotsCostArrowsHurtMonstersAndAKillGivesExperienceAndADrop() throws Exception {
        newGame();
        // One '5' fires a shot: the 500 arrows in row 3 drop to 499 and one arrow is in flight.
        press('5');
        assertEquals(499, game.itemTable[3][1]);
        assertEquals(1, game.arrowsInFlight);
        fightUntil(() -> game.experience[0] > 0);
        int killed = -1;
        for (int s = 0; s < game.monsterCount; s++) {
            if (game.monsterHealth[s] < 0) {
                killed = s;
            }
        }
        // A kill gives half the killed kind's health as experience, and the first attack stat is a
        // tenth of that.
        assertEquals(game.kindHealth[game.monsterKinds[killed]] / 2, game.experience[0]);
        assertEquals(game.experience[0] / 10, game.attackStats[0]);
        // The killed slot's respawn timer starts within one of 70.
        assertEquals(70, game.respawnTimers[killed], 1);
        boolean dropped = false;
        for (int[] drop : game.groundItems) {
            dropped |= drop[2] >= 0;
        }
        assertTrue(dropped);

        // Frame 12 of the sheet is cut from columns 109 to 122.
        game.actorImage6 = columns(140, 27);
        assertArrayEquals(new int[] { 109, 122 }, pixels(g -> midlet.drawActorSprite(g,
                DirectUtils.getDirectGraphics(g), 12, 0, 50, 50, 0), 41, 54, 31));
    }
}
