/*
 * With a save holding 7 gold, NEW asks first on screen 21. RIGHT then SELECT keeps the save and
 * returns to the title. SELECT on the first answer starts over at the story screen with a new
 * game's 450 gold.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OverwriteSaveTest extends GameTest {
    @Test
    public void newOverASaveAsksFirstNoKeepsItYesStartsOver() throws Exception {
        toTitle();
        midlet.saveRecord(record(10, 7, 11, 0));
        press(SELECT);
        assertEquals(21, game.menuIndex);
        press(RIGHT, SELECT);
        assertEquals(20, game.menuIndex);
        press(SELECT);
        assertEquals(21, game.menuIndex);
        press(SELECT);
        assertEquals(90, game.menuIndex);
        assertEquals(450, game.gold[0]);
    }
}
