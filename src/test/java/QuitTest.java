/*
 * EXIT, one LEFT from NEW, ends the MIDlet. The record left behind is 68 bytes, with the speed
 * byte at offset 67 still at the default 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTest {
    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        toTitle();
        press(LEFT, SELECT);
        until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        byte[] r = midlet.loadRecord();
        assertEquals(68, r.length);
        assertEquals(5, r[67]);
    }
}
