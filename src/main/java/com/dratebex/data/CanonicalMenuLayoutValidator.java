/*
 * Checks an imported menu layout before it is accepted, and throws IllegalArgumentException
 * describing the first problem it finds. validate first normalises the page codes and rejects
 * duplicates. It then walks the buttons in list order and checks each button's fields, its fit
 * within its zone and its target page. For visible buttons only, it also checks that their cells
 * avoid the fixed till areas and each other. Button normalises its text fields when it is built,
 * so every comparison is against trimmed upper-case values.
 */
package com.dratebex.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Validates imported menu geometry against the landscape grid. */
final class CanonicalMenuLayoutValidator {
    /**
     * The grid is 10 rows by 16 columns, split into a left zone of 10 columns and a right zone of
     * 6; rows and columns are numbered from 1.
     */
    static final int ROWS = 10;
    static final int LEFT_COLUMNS = 10;
    static final int RIGHT_COLUMNS = 6;

    private static final Set<String> BUTTON_KINDS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("MENU", "PRODUCT", "MODIFIER", "FUNCTION")));

    private CanonicalMenuLayoutValidator() {}

    static void validate(Set<String> pageCodesInput, List<Button> buttons) {
        if (pageCodesInput == null || buttons == null) {
            throw new IllegalArgumentException("The imported menu layout is incomplete.");
        }
        // Page codes are compared after normalising, so "Main" and "MAIN " count as a duplicate,
        // and a null or blank code is rejected.
        Set<String> pageCodes = new HashSet<>();
        for (String pageCode : pageCodesInput) {
            String normalised = normalize(pageCode);
            if (normalised.isEmpty() || !pageCodes.add(normalised)) {
                throw new IllegalArgumentException("The imported menu layout contains an invalid or duplicate page code.");
            }
        }

        // Shared by all buttons, so overlaps are found across the whole import; each key combines
        // page, zone, row and column.
        Set<String> occupied = new HashSet<>();
        for (Button button : buttons) {
            if (button == null) {
                throw invalid(0, "is missing");
            }
            if (!CanonicalMenuLayoutPolicy.ORIENTATION.equals(button.orientation)) {
                throw invalid(button.sourceIndex, "must use LANDSCAPE orientation");
            }
            if (button.pageCode.isEmpty() || !pageCodes.contains(button.pageCode)) {
                throw invalid(button.sourceIndex, "references an unknown menu page");
            }
            if (!"LEFT".equals(button.zoneCode) && !"RIGHT".equals(button.zoneCode)) {
                throw invalid(button.sourceIndex, "has an invalid zone");
            }
            if (!BUTTON_KINDS.contains(button.buttonKind)) {
                throw invalid(button.sourceIndex, "has an invalid button kind");
            }
            // Visibility must be exactly 0 or 1. Hidden buttons still go through every reference
            // and geometry check below, but they claim no cells.
            if (button.visible != 0 && button.visible != 1) {
                throw invalid(button.sourceIndex, "has an invalid visibility flag");
            }

            int zoneColumns = "LEFT".equals(button.zoneCode) ? LEFT_COLUMNS : RIGHT_COLUMNS;
            if (!fits(button.row, button.rowSpan, ROWS)
                    || !fits(button.column, button.columnSpan, zoneColumns)) {
                throw invalid(button.sourceIndex, "is outside the LANDSCAPE 16 x 10 grid");
            }
            // An empty target page means the button has no target, and that is allowed.
            if (!button.targetPage.isEmpty() && !pageCodes.contains(button.targetPage)) {
                throw invalid(button.sourceIndex, "targets an unknown menu page");
            }
            if (button.visible == 0) {
                continue;
            }
            for (int row = button.row; row < button.row + button.rowSpan; row++) {
                for (int column = button.column; column < button.column + button.columnSpan; column++) {
                    if (isFixedCell(button.zoneCode, row, column)) {
                        throw invalid(button.sourceIndex, "overlaps a fixed till area");
                    }
                    String key = button.pageCode + '\0' + button.zoneCode + '\0' + row + '\0' + column;
                    if (!occupied.add(key)) {
                        throw invalid(button.sourceIndex, "overlaps another visible button");
                    }
                }
            }
        }
    }

    /**
     * Only the right zone has fixed cells: all of row 1, and columns 3 to 6 of rows 2 to 9.
     * Example: a right-zone button at row 9 column 2 with columnSpan 2 reaches column 3 and is
     * rejected, while one at row 10 column 3 passes this check.
     */
    private static boolean isFixedCell(String zoneCode, int row, int column) {
        if (!"RIGHT".equals(zoneCode)) {
            return false;
        }
        boolean openTablesBanner = row == 1;
        boolean keypad = row >= 2 && row <= 9 && column >= 3 && column <= 6;
        return openTablesBanner || keypad;
    }

    /**
     * Reports sourceIndex as a 1-based position that is never below 1; sourceIndex 4 appears as
     * button 5, and -3 appears as button 1.
     */
    private static IllegalArgumentException invalid(int sourceIndex, String problem) {
        return new IllegalArgumentException("Imported menu button "
                + Math.max(1, sourceIndex + 1) + ' ' + problem + '.');
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.UK);
    }

    /**
     * Requires start to be at least 1 and the last covered cell to be no more than limit; the long
     * arithmetic stops a huge span from wrapping round. Example: start 9, span 2, limit 10 ends at
     * 10 and fits; start 10, span 2 ends at 11 and fails.
     */
    private static boolean fits(int start, int span, int limit) {
        return start >= 1 && span >= 1 && (long) start + span - 1L <= limit;
    }

    static final class Button {
        final int sourceIndex;
        final String pageCode;
        final String orientation;
        final String zoneCode;
        final int row;
        final int column;
        final int rowSpan;
        final int columnSpan;
        final String buttonKind;
        final String targetPage;
        final int visible;

        Button(int sourceIndex, String pageCode, String orientation, String zoneCode,
                int row, int column, int rowSpan, int columnSpan, String buttonKind,
                String targetPage, int visible) {
            this.sourceIndex = sourceIndex;
            this.pageCode = normalize(pageCode);
            this.orientation = normalize(orientation);
            this.zoneCode = normalize(zoneCode);
            this.row = row;
            this.column = column;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
            this.buttonKind = normalize(buttonKind);
            this.targetPage = normalize(targetPage);
            this.visible = visible;
        }
    }
}
