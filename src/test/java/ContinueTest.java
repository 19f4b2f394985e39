/*
 * Checks CONTINUE on the title menu. A 40-byte record leaves the title menu in place with its
 * cursor on 5. A valid record starts play in town with the saved level, gold and quest step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest extends GameTest {
    @Test
    public void continueLoadsTheSaveAndABrokenSaveGoesBackToTheTitle() throws Exception {
        toTitle();
        byte[] broken = new byte[40];
        broken[0] = 88;
        midlet.saveRecord(broken);
        press(RIGHT, SELECT);
        assertEquals(20, game.menuIndex);
        assertEquals(5, game.flags[0]);
        // Gold is split into a low byte at offset 10 and a high byte at offset 11, so 1234 is
        // written as 210 and 4.
        midlet.saveRecord(record(5, 7, 10, 1234 & 255, 11, 1234 >> 8, 30, 1));
        press(RIGHT, SELECT);
        assertEquals(100, game.menuIndex);
        assertEquals(0, game.stage);
        assertEquals(7, game.level);
        assertEquals(1234, game.gold[0]);
        assertArrayEquals(new int[] { 1, 0, 20 }, game.questState);
    }
}
