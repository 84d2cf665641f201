/*
 * Checks BundledWordBank lookups and ThemeMotion colour pairs without any UI. Per these
 * assertions, prefix takes any letter case and gives lowercase words up to the limit, contains
 * ignores case, and correction gives an empty string for known words or words with nothing near.
 * ThemeMotion.pair gives the base colour twice when the first flag is false and start and end when
 * it is true. With both flags true, the pair changes as the clock moves.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordsAndMotionTest {
    @Test public void wordBankPrefixContainsAndCorrection() {
        BundledWordBank bank = new BundledWordBank(RuntimeEnvironment.getApplication());
        List<String> wor = bank.prefix("Wor", 3);
        // Limit 3 cuts the list after "works", in this order.
        assertEquals(List.of("work", "world", "works"), wor);
        assertTrue(bank.contains("Hello"));
        assertFalse(bank.contains("wrld"));
        // Known words and words with nothing near get no correction.
        assertEquals("", bank.correction("world"));
        assertEquals("", bank.correction("qzxqzxq"));
        // One edit away ("world") wins over the more frequent two edits away ("would").
        assertEquals("world", bank.correction("wrld"));
        assertEquals("because", bank.correction("becuase"));
    }

    @Test public void motionKeepsStillColoursAndTurnsAnimatedOnes() {
        int base = Color.RED, start = Color.GREEN, end = Color.BLUE;
        assertArrayEquals(new int[] {base, base}, ThemeMotion.pair(base, start, end, false, false));
        assertArrayEquals(new int[] {start, end}, ThemeMotion.pair(base, start, end, true, false));
        int[] now = ThemeMotion.pair(base, start, end, true, true);
        // Advances Robolectric's SystemClock by one second between the two calls. Both colours
        // must then differ, so the animated pair depends on that clock.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1000));
        int[] later = ThemeMotion.pair(base, start, end, true, true);
        assertNotEquals(now[0], later[0]);
        assertNotEquals(now[1], later[1]);
    }
}
