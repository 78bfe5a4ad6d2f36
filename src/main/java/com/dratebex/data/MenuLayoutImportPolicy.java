/*
 * Sorts menu layout import format strings into canonical, legacy or unsupported modes, and decides
 * whether a legacy orientation counts as landscape. Both checks compare trimmed, upper-cased text,
 * so null and blank input become an empty string.
 */
package com.dratebex.data;

import java.util.Locale;

final class MenuLayoutImportPolicy {
    static final String LEGACY_FORMAT = "MEGAL_GRID_LEGACY_V1";

    enum Mode { NONE, CANONICAL, LEGACY }

    private MenuLayoutImportPolicy() {}

    static Mode modeFor(String format) {
        String value = normalize(format);
        if ("MEGAL_GRID_16X10_V1".equals(value)) return Mode.CANONICAL;
        if (LEGACY_FORMAT.equals(value)) return Mode.LEGACY;
        return Mode.NONE;
    }

    static boolean isLegacyLandscape(String orientation) {
        String value = normalize(orientation);
        // A missing or blank orientation is treated as landscape.
        return value.isEmpty() || "LANDSCAPE".equals(value);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.UK);
    }
}
