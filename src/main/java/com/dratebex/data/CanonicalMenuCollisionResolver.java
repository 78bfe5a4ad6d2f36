/*
 * Finds which visible buttons on a menu grid are hidden because an earlier button already covers
 * one of their cells. laterColliders copies and sorts the buttons, expands each one into cell keys
 * through cells, and keeps one shared set of the cells claimed so far. Button normalises its page
 * and zone codes when it is built, so cell keys compare without regard to case or surrounding
 * whitespace.
 */
package com.dratebex.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Deterministically identifies buttons hidden by earlier visible cells on the canonical grid. */
final class CanonicalMenuCollisionResolver {

    private CanonicalMenuCollisionResolver() {}

    /**
     * Returns the ids of visible buttons that overlap a cell already claimed, in processing order.
     * Example: A (sortOrder 1) covers row 1 column 1 with rowSpan 2, and B (sortOrder 2) covers
     * row 2 column 1; A claims both cells, so B is returned.
     */
    static Set<Long> laterColliders(List<Button> buttons) {
        List<Button> ordered = new ArrayList<>(buttons == null ? Collections.emptyList() : buttons);
        // Ordering by sortOrder and then by id makes the winner of each overlap independent of the
        // input order; when sort orders are equal, the lower id wins.
        ordered.sort(Comparator.nullsLast(Comparator.comparingInt((Button button) -> button.sortOrder)
                .thenComparingLong(button -> button.id)));
        Set<String> occupied = new HashSet<>();
        Set<Long> later = new LinkedHashSet<>();
        for (Button button : ordered) {
            if (button == null || !button.visible) {
                continue;
            }
            List<String> cells = cells(button);
            boolean collides = false;
            for (String cell : cells) {
                if (occupied.contains(cell)) {
                    collides = true;
                    break;
                }
            }
            // A colliding button claims none of its cells, so a third button that overlaps only
            // that button is not reported.
            if (collides) {
                later.add(button.id);
            } else {
                occupied.addAll(cells);
            }
        }
        return later;
    }

    private static List<String> cells(Button button) {
        List<String> result = new ArrayList<>();
        // Buttons with no page or zone, or with a span below 1, give no cells, so they never
        // collide and never block other buttons.
        if (button.pageCode.isEmpty() || button.zoneCode.isEmpty()
                || button.rowSpan < 1 || button.columnSpan < 1) {
            return result;
        }
        for (int row = button.row; row < button.row + button.rowSpan; row++) {
            for (int column = button.column; column < button.column + button.columnSpan; column++) {
                // The NUL separators keep the parts from running together in the key.
                result.add(button.pageCode + '\0' + button.zoneCode + '\0' + row + '\0' + column);
            }
        }
        return result;
    }

    private static String normalize(String value) {
        // Null becomes empty, and trimming plus upper-casing with a fixed locale makes " main" and
        // "MAIN" the same code.
        return value == null ? "" : value.trim().toUpperCase(Locale.UK);
    }

    static final class Button {
        final long id;
        final String pageCode;
        final String zoneCode;
        final int row;
        final int column;
        final int rowSpan;
        final int columnSpan;
        final int sortOrder;
        final boolean visible;

        Button(long id, String pageCode, String zoneCode, int row, int column, int rowSpan,
                int columnSpan, int sortOrder, boolean visible) {
            this.id = id;
            this.pageCode = normalize(pageCode);
            this.zoneCode = normalize(zoneCode);
            this.row = row;
            this.column = column;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
            this.sortOrder = sortOrder;
            this.visible = visible;
        }
    }
}
