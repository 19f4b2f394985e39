/*
 * Round-trips the 68-byte save record through loadState and saveState from the title screen. A
 * loaded rich record must write back unchanged outside bytes 31 to 35, and items of level 8 and up
 * must survive. Quest step 4 must be written as 20 once its kill is counted, and a speed below
 * five must reset the settings. The checks share one canvas, so each sets what it reads.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveRecordRulesTest extends GameTest {
    @BeforeClass
    public static void title() throws Exception {
        toTitle();
    }

    @Test
    public void loadThenSaveGivesBackTheSame68Bytes() throws Exception {
        // Pairs at offsets 1–2, 6–7, 10–11 and 21–22 are little-endian, low byte first. Bytes 40
        // and 41 pack several small fields by shifts: 2 | 3 << 4 gives 50.
        byte[] rich = record(1, 0x34, 2, 0x12, 3, 5, 5, 9, 6, 1234 & 255, 7, 1234 >> 8, 8, 2, 10, 5678 & 255,
                11, 5678 >> 8, 12, 3, 14, 5, 15, 2, 16, 4, 17, 1, 18, 7, 19, 3, 20, 2, 21, 321 & 255, 22, 321 >> 8,
                23, 2, 24, 40, 26, 50, 28, 3, 30, 7, 40, 2 | 3 << 4, 41, 1 | 2 << 1 | 1 << 3 | 3 << 5 | 1 << 7,
                65, 0, 67, 10);
        // Every even offset from 42 to 62 gets 100, so those entries round-trip too.
        for (int i = 42; i < 64; i += 2) {
            rich[i] = 100;
        }
        midlet.saveRecord(rich);
        // CONTINUE loads the record, and level 9 comes from offset 5.
        press(RIGHT, SELECT);
        assertEquals(9, game.level);
        game.saveState();
        byte[] saved = midlet.loadRecord();
        assertEquals(68, saved.length);
        // Bytes 31 to 35 are left out of the comparison; all others must match byte for byte.
        assertArrayEquals(Arrays.copyOfRange(rich, 0, 31), Arrays.copyOfRange(saved, 0, 31));
        assertArrayEquals(Arrays.copyOfRange(rich, 36, 68), Arrays.copyOfRange(saved, 36, 68));
    }

    @Test
    public void itemsOfLevelEightAndUpAndOneWhoseFirstByteIs100SurviveASave() throws Exception {
        // A new-game record gives a known bag before rows 6 to 15 are replaced.
        midlet.saveRecord(record());
        game.loadState();
        // Rows 4 and 5 hold the potions; lower part 5 of upper 1 at level 6 packs into a first
        // byte of 100.
        int[][] items = { { 261, 6, 0, 0, 0, 0, 0 }, { 258, 9, 1, 2, 0, 0, 0 } };
        for (int r = 6; r < 16; r++) {
            game.itemTable[r] = r < 8 ? items[r - 6].clone() : new int[] { -1, 0, 0, 0, 0, 0, 0 };
        }
        game.saveState();
        assertEquals(100, midlet.loadRecord()[40]);
        // Both rows are cleared before reloading, so matching rows prove they came back from the
        // record.
        game.itemTable[6][0] = game.itemTable[7][0] = -1;
        game.loadState();
        assertArrayEquals(items[0], game.itemTable[6]);
        assertArrayEquals(items[1], game.itemTable[7]);
    }

    @Test
    public void questStepFourLocksTheSecondNpcUntilItsKillIsSavedAsTwenty() throws Exception {
        // Step 4 with no kill saves offset 30 as 4. A fresh canvas, which reads the record, comes
        // back with abilities[1][5] at 1 and the same quest state.
        game.questState[0] = 4;
        game.questState[1] = 0;
        game.questState[2] = 1;
        game.saveState();
        assertEquals(4, midlet.loadRecord()[30]);
        GameCanvas restarted = new GameCanvas(midlet);
        assertEquals(1, restarted.abilities[1][5]);
        assertArrayEquals(new int[] { 4, 0, 1 }, restarted.questState);
        game.questState[1] = 1;
        game.saveState();
        // With the kill counted, step 4 is written as 20, and loading it gives back step 4 with
        // one kill and abilities[1][5] at 0.
        assertEquals(20, midlet.loadRecord()[30]);
        game.loadState();
        assertArrayEquals(new int[] { 4, 1, 1 }, game.questState);
        assertEquals(0, game.abilities[1][5]);
    }

    @Test
    public void aSpeedBelowFiveResetsTheSettings() throws Exception {
        // A record with 0 in the speed byte at offset 67 makes loadState reset the settings to 1,
        // 1, 1, 5.
        midlet.saveRecord(new byte[68]);
        game.loadState();
        assertArrayEquals(new byte[] { 1, 1, 1, 5 }, game.settings);
    }
}
