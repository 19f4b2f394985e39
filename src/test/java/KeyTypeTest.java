/*
 * Continues with offset 65 at 0, KEYTYPE B. Here 1, 3 and 7 leave the facing at 4, while 2 turns
 * it to 0 and UP starts walking. Switching KEYTYPE in the game menu's options makes 2, 4 and 8
 * leave the facing alone and 1 turn it. The new value reaches the record and a fresh canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeyTypeTest extends GameTest {
    @Test
    public void keytypeBWalksOn2468AndAOn1379AndTheChoiceIsSaved() throws Exception {
        continueFrom(record(65, 0));
        frames(10);
        press('1', '3', '7');
        assertEquals(4, game.playerDir);
        press('2');
        assertEquals(0, game.playerDir);
        press(UP);
        assertEquals(2, game.playerState);
        press(SOFT, UP, UP, SELECT, DOWN, SELECT, DOWN, LEFT, SELECT);
        assertEquals(1, game.settings[1]);
        assertEquals(102, game.menuIndex);
        press(SOFT);
        frames(10);
        press('2', '4', '8');
        assertEquals(0, game.playerDir);
        press('1');
        assertEquals(1, game.playerDir);
        assertEquals(1, midlet.loadRecord()[65]);
        // A new canvas reads the settings from the record, so this confirms the choice was saved.
        assertEquals(1, new GameCanvas(midlet).settings[1]);
    }
}
