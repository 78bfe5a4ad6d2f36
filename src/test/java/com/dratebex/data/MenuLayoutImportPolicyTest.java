/*
 * Plain JUnit checks of MenuLayoutImportPolicy's static helpers, which sort an import's format tag
 * into a mode and read a legacy orientation.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuLayoutImportPolicyTest {
    @Test public void sortsImportFormats() {
        assertEquals(MenuLayoutImportPolicy.Mode.CANONICAL, MenuLayoutImportPolicy.modeFor("megal_grid_16x10_v1"));
        // Surrounding whitespace and a trailing newline are ignored.
        assertEquals(MenuLayoutImportPolicy.Mode.LEGACY, MenuLayoutImportPolicy.modeFor(" MEGAL_GRID_LEGACY_V1\n"));
        assertEquals(MenuLayoutImportPolicy.Mode.NONE, MenuLayoutImportPolicy.modeFor("MEGAL_GRID_8X6"));
        assertEquals(MenuLayoutImportPolicy.Mode.NONE, MenuLayoutImportPolicy.modeFor(null));
    }

    @Test public void missingLegacyOrientationCountsAsLandscape() {
        // Of these inputs only PORTRAIT gives false; null, blank and lowercase landscape all count
        // as landscape.
        assertTrue(MenuLayoutImportPolicy.isLegacyLandscape(null));
        assertTrue(MenuLayoutImportPolicy.isLegacyLandscape("  "));
        assertTrue(MenuLayoutImportPolicy.isLegacyLandscape("landscape"));
        assertFalse(MenuLayoutImportPolicy.isLegacyLandscape("PORTRAIT"));
    }
}
