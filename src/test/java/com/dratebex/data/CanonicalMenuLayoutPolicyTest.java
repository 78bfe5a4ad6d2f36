/*
 * Checks that shouldSeed answers true for a false flag with all three counts zero and false once
 * the flag is set or a count is nonzero, that it refuses inconsistent counts, and how
 * supportsImportFormat matches a format name.
 */
package com.dratebex.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CanonicalMenuLayoutPolicyTest {
    @Test public void seedsOnlyAnUntouchedEmptyTill() {
        assertTrue(CanonicalMenuLayoutPolicy.shouldSeed(false, 0, 0, 0));
        assertFalse(CanonicalMenuLayoutPolicy.shouldSeed(true, 0, 0, 0));
        assertFalse(CanonicalMenuLayoutPolicy.shouldSeed(false, 0, 1, 0));
        assertFalse(CanonicalMenuLayoutPolicy.shouldSeed(false, 2, 0, 5));
    }

    @Test public void inconsistentInventoryThrows() {
        // Negative counts, and a first count larger than the third, are rejected with an exception
        // rather than answered.
        for (int[] bad : new int[][]{{3, 0, 2}, {-1, 0, 0}, {0, -1, 0}}) {
            try {
                CanonicalMenuLayoutPolicy.shouldSeed(false, bad[0], bad[1], bad[2]);
                fail();
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void importFormatIsComparedTrimmedAndUpperCased() {
        // Padding and lower case are ignored, while the legacy format and null are not supported.
        assertTrue(CanonicalMenuLayoutPolicy.supportsImportFormat(" megal_grid_16x10_v1 "));
        assertFalse(CanonicalMenuLayoutPolicy.supportsImportFormat(MenuLayoutImportPolicy.LEGACY_FORMAT));
        assertFalse(CanonicalMenuLayoutPolicy.supportsImportFormat(null));
    }
}
