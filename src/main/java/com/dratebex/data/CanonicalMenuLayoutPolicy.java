/*
 * Decides when the default menu layout may be seeded and which import format is accepted; imported
 * format names are compared after trimming and upper-casing.
 */
package com.dratebex.data;

import java.util.Locale;

/** Rules for seeding and importing the 16 x 10 landscape menu layout. */
final class CanonicalMenuLayoutPolicy {
    static final String FORMAT = "MEGAL_GRID_16X10_V1";
    static final String ORIENTATION = "LANDSCAPE";

    private CanonicalMenuLayoutPolicy() {}

    /**
     * Seeds only when there is no local layout change and there are no remote pages, no remote
     * zones and no local button rows. Negative counts, or fewer local button rows than remote
     * pages, throw instead of returning.
     */
    static boolean shouldSeed(boolean localLayoutChanged, int remotePages, int remoteZones, int localButtonRows) {
        if (remotePages < 0 || remoteZones < 0 || localButtonRows < 0
                || localButtonRows < remotePages) {
            throw new IllegalArgumentException("Layout inventory cannot be negative or inconsistent");
        }
        return !localLayoutChanged && remotePages == 0 && remoteZones == 0 && localButtonRows == 0;
    }

    static boolean supportsImportFormat(String importedFormat) {
        return FORMAT.equals(normalize(importedFormat));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.UK);
    }
}
