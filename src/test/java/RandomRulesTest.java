/*
 * Checks the MIDlet's random helpers. randomInt(n) stays in 0 to n-1 and is 0 for n of zero or
 * below. chance(n) holds on rolls 0 to n, so n+1 of a hundred outcomes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RandomRulesTest extends GameTest {
    @Test
    public void randomIntStaysBelowItsBoundAndIsZeroForNone() {
        for (int i = 0; i < 1000; i++) {
            int r = midlet.randomInt(7);
            assertTrue(r >= 0 && r < 7);
        }
        assertEquals(0, midlet.randomInt(0));
        assertEquals(0, midlet.randomInt(-5));
        // Raw rolls of Integer.MIN_VALUE and -13 give 2 and 6, the magnitudes of their remainders
        // by 7, -2 and -6, so negative rolls still land in range.
        rolls(Integer.MIN_VALUE, -13);
        assertEquals(2, midlet.randomInt(7));
        assertEquals(6, midlet.randomInt(7));
    }

    @Test
    public void chanceHoldsOnNPlusOneOfAHundredRolls() {
        // Each chance call takes the next roll: 0 ≤ 0, 99 ≤ 99 and 50 ≤ 50 hold; 99 > 98 and 51 >
        // 50 fail. With n = -1 even a roll of 0 fails.
        rolls(0, 99, 99, 50, 51, 0);
        assertTrue(midlet.chance(0));
        assertTrue(midlet.chance(99));
        assertFalse(midlet.chance(98));
        assertTrue(midlet.chance(50));
        assertFalse(midlet.chance(50));
        assertFalse(midlet.chance(-1));
    }
}
