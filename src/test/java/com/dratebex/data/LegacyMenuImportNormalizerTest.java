/*
 * Checks the legacy import helpers that normalise page codes, resolve button targets and decide
 * whether old grid coordinates still need migrating.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.data.LegacyMenuImportNormalizer.GridButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class LegacyMenuImportNormalizerTest {
    @Test public void mergesPageCodesInFirstSeenOrder() {
        // Both lists are trimmed and upper-cased, blanks and null are dropped, and repeats are
        // merged, so MAIN keeps its place from the first list.
        Set<String> codes = LegacyMenuImportNormalizer.canonicalPageCodes(
                Arrays.asList(" drinks", "MAIN", null), Arrays.asList("main ", "", "Food"));
        assertEquals(Arrays.asList("DRINKS", "MAIN", "FOOD"), new ArrayList<>(codes));
        assertEquals("FOOD", LegacyMenuImportNormalizer.knownTargetOrEmpty(" food", codes));
        assertEquals("", LegacyMenuImportNormalizer.knownTargetOrEmpty("DESSERT", codes));
        // An unknown target, or a null set of codes, yields an empty string.
        assertEquals("", LegacyMenuImportNormalizer.knownTargetOrEmpty("MAIN", null));
    }

    @Test public void migratesUntilDoneAndWhenAButtonLeavesItsZone() {
        // Migration is needed until the first flag is true; once it is set, a null button list
        // needs none.
        assertTrue(LegacyMenuImportNormalizer.requiresCoordinateMigration(false, null));
        assertFalse(LegacyMenuImportNormalizer.requiresCoordinateMigration(true, null));
        GridButton left = new GridButton(" left", 9, 9, 2, 2);
        // A TOP button far outside the grid does not trigger migration, but the right-zone button
        // given next does.
        assertFalse(LegacyMenuImportNormalizer.requiresCoordinateMigration(true, Arrays.asList(left,
                new GridButton("TOP", 40, 40, 1, 1))));
        assertTrue(LegacyMenuImportNormalizer.requiresCoordinateMigration(true, Arrays.asList(left,
                new GridButton("right", 1, 6, 1, 2))));
        // A span of Integer.MAX_VALUE and a null button both force migration rather than failing.
        assertTrue(LegacyMenuImportNormalizer.requiresCoordinateMigration(true, Arrays.asList(
                new GridButton("LEFT", 1, 1, Integer.MAX_VALUE, 1))));
        assertTrue(LegacyMenuImportNormalizer.requiresCoordinateMigration(true, Collections.singletonList(null)));
    }
}
