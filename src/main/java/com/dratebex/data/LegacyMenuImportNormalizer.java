/*
 * Normalises page codes from old menu-button imports to trimmed upper case and merges them into
 * one ordered set without duplicates. It keeps a jump target only when the target names a known
 * local page, and decides whether stored button coordinates must be migrated. Every method is
 * static and uses no shared state.
 */
package com.dratebex.data;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Pure normalisation and safety rules for old menu-button imports.
 *
 * <p>Grid coordinates are accepted only when they fit the grid maxima:
 * 10 rows, 10 columns for the left zone and 6 columns for the right zone.</p>
 */
final class LegacyMenuImportNormalizer {
    private LegacyMenuImportNormalizer() {
    }

    /**
     * The zone code is normalised when the button is built, so the later LEFT and RIGHT checks
     * ignore case and surrounding spaces.
     */
    static final class GridButton {
        final String zoneCode;
        final int row;
        final int column;
        final int rowSpan;
        final int columnSpan;

        GridButton(String zoneCode, int row, int column, int rowSpan, int columnSpan) {
            this.zoneCode = normalize(zoneCode);
            this.row = row;
            this.column = column;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
        }
    }

    /**
     * Merges the page codes of both collections in order, de-duplicated by
     * normalised page code.
     */
    static LinkedHashSet<String> canonicalPageCodes(
            Collection<String> orderedPageEntries,
            Collection<String> objectDefinitions) {

        // A LinkedHashSet keeps the first place each code was seen, and ordered page entries are
        // added before object definitions.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        addCodes(result, orderedPageEntries);
        addCodes(result, objectDefinitions);
        return result;
    }

    /** Returns the normalised code only if it is a known local page code, otherwise empty. */
    static String knownTargetOrEmpty(String legacyCode, Set<String> localPageCodes) {
        String normalized = normalize(legacyCode);
        return !normalized.isEmpty() && localPageCodes != null &&
                localPageCodes.contains(normalized) ? normalized : "";
    }

    /**
     * Migration is required when it has not completed yet, or when any existing
     * button is missing or lies outside its zone's grid.
     */
    static boolean requiresCoordinateMigration(
            boolean migrationCompleted,
            Collection<GridButton> existingMenuButtons) {

        // Only a completed migration can skip this step, and a null collection then means there is
        // nothing to check.
        if (!migrationCompleted) return true;
        if (existingMenuButtons == null) return false;

        for (GridButton button : existingMenuButtons) {
            // A null button forces migration.
            if (button == null) return true;

            final int maximumColumns;
            // Buttons in any zone other than LEFT or RIGHT are never checked against the grid.
            if ("LEFT".equals(button.zoneCode)) maximumColumns = 10;
            else if ("RIGHT".equals(button.zoneCode)) maximumColumns = 6;
            else continue;

            if (!fits(button.row, button.rowSpan, 10) ||
                    !fits(button.column, button.columnSpan, maximumColumns)) {
                return true;
            }
        }
        return false;
    }

    static String normalize(String code) {
        // A fixed locale makes the upper-case result the same whatever the device's default locale
        // is.
        return code == null ? "" : code.trim().toUpperCase(Locale.UK);
    }

    private static void addCodes(Set<String> output, Collection<String> source) {
        if (source == null) return;
        for (String value : source) {
            String normalized = normalize(value);
            if (!normalized.isEmpty()) output.add(normalized);
        }
    }

    /**
     * Works in long, so a large start plus span cannot overflow int. For example, row 9 with span
     * 2 ends at 10 and fits a limit of 10, while row 10 with span 2 ends at 11 and does not.
     */
    private static boolean fits(int rawStart, int rawSpan, int limit) {
        long start = rawStart;
        long span = rawSpan;
        return start >= 1 && span >= 1 && start + span - 1L <= limit;
    }
}
