/*
 * Flattens layout buttons and grid cells into string lists for saved editor state and rebuilds
 * them, checking every field in both directions. Each button takes 18 strings and each cell 3, in
 * a fixed positional order shared by the encode and decode methods. LogicalGrid describes the
 * permitted landscape grid. The validate methods check buttons, cells, clipboard contents and the
 * selection against it, and they throw IllegalArgumentException on the first problem instead of
 * repairing data. Lists are capped at 160 entries and text at 16,384 characters.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Fail-closed conversion between saved editor state strings and layout data. */
final class LayoutEditorStateCodec {
    private static final int MAX_LAYOUT_CELLS = 160;
    private static final double MAX_ABSOLUTE_PRICE = 1_000_000_000d;
    private static final int MAX_STATE_TEXT_LENGTH = 16_384;
    /**
     * Strings per encoded button; changing this count or the field order stops earlier saved state
     * from decoding.
     */
    private static final int BUTTON_FIELD_COUNT = 18;
    private static final int CELL_FIELD_COUNT = 3;

    static final class Cell {
        final String zoneCode;
        final int rowIndex;
        final int colIndex;

        /**
         * A null zone becomes empty text here; the zone itself is only checked later, by
         * validateCellFields.
         */
        Cell(String zoneCode, int rowIndex, int colIndex) {
            this.zoneCode = text(zoneCode);
            this.rowIndex = rowIndex;
            this.colIndex = colIndex;
        }
    }

    static final class LogicalGrid {
        final String orientation;
        final int rows;
        final int leftColumns;
        final int rightColumns;

        /**
         * Normalises and checks the orientation, then limits each dimension to 1 to 160, with
         * right columns required to be at least 1. It also caps rows times all columns at 160,
         * computed in long. Example: 10 rows with 12 left and 4 right columns gives exactly 160
         * and passes, while 12 and 5 gives 170 and is rejected.
         */
        LogicalGrid(String orientation, int rows, int leftColumns, int rightColumns) {
            this.orientation = requireOrientation(orientation);
            if (rows < 1 || rows > MAX_LAYOUT_CELLS || leftColumns < 1 ||
                    leftColumns > MAX_LAYOUT_CELLS || rightColumns < 0 ||
                    rightColumns > MAX_LAYOUT_CELLS ||
                    (long) rows * (leftColumns + rightColumns) > MAX_LAYOUT_CELLS) {
                throw new IllegalArgumentException("Invalid layout grid dimensions");
            }
            if (rightColumns < 1) {
                throw new IllegalArgumentException(
                        "The 16 x 10 layout requires a right zone");
            }
            this.rows = rows;
            this.leftColumns = leftColumns;
            this.rightColumns = rightColumns;
        }

        /**
         * The zone is normalised first, so LEFT or RIGHT in any case and with surrounding spaces
         * is accepted; any other zone throws.
         */
        int columnsForZone(String zoneCode) {
            if ("RIGHT".equals(requireZone(zoneCode))) {
                if (rightColumns == 0) {
                    throw new IllegalArgumentException(
                            "Right-zone data is invalid for this layout");
                }
                return rightColumns;
            }
            return leftColumns;
        }

        /**
         * Tests whether a block that starts at the 1-based row and column and covers the given
         * spans stays inside the rows and the zone's columns. The end position is computed in
         * long, so a huge span cannot wrap around into a passing value. Example with 10 rows: row
         * 9 with span 2 ends at 10 and fits, while span 3 ends at 11 and does not.
         */
        boolean contains(String zoneCode, int rowIndex, int colIndex, int rowSpan,
                int colSpan) {
            int zoneColumns = columnsForZone(zoneCode);
            return rowIndex >= 1 && colIndex >= 1 && rowSpan >= 1 && colSpan >= 1 &&
                    (long) rowIndex + rowSpan - 1 <= rows &&
                    (long) colIndex + colSpan - 1 <= zoneColumns;
        }
    }

    private LayoutEditorStateCodec() {
    }

    /**
     * Each button is validated before its fields are written, so an invalid button throws and no
     * partial list is returned. Null text becomes empty, and a missing price override is written
     * as empty text so that decodeButtons can restore it as null.
     */
    static ArrayList<String> encodeButtons(List<Models.ActionButton> buttons) {
        requireReasonableCount(buttons, MAX_LAYOUT_CELLS, "layout buttons");
        ArrayList<String> encoded = new ArrayList<>(
                buttons.size() * BUTTON_FIELD_COUNT);
        for (Models.ActionButton button : buttons) {
            validateButtonFields(button);
            encoded.add(Integer.toString(button.id));
            encoded.add(text(button.pageCode));
            encoded.add(text(button.layoutOrientation));
            encoded.add(text(button.zoneCode));
            encoded.add(text(button.caption));
            encoded.add(button.actionKind.name());
            encoded.add(Integer.toString(button.rowIndex));
            encoded.add(Integer.toString(button.colIndex));
            encoded.add(Integer.toString(button.rowSpan));
            encoded.add(Integer.toString(button.colSpan));
            encoded.add(Integer.toString(button.productId));
            encoded.add(Double.toString(button.productPrice));
            encoded.add(button.priceOverride == null ? "" :
                    Double.toString(button.priceOverride));
            encoded.add(Double.toString(button.stockMultiplier));
            encoded.add(text(button.targetPage));
            encoded.add(text(button.functionCode));
            encoded.add(text(button.buttonColor));
            encoded.add(text(button.textColor));
        }
        return encoded;
    }

    /**
     * Reads groups of 18 strings in the order encodeButtons writes them. Any failure inside a
     * group, such as a bad number, an unknown action kind or a failed field check, is rethrown as
     * one IllegalArgumentException with the original cause attached.
     */
    static ArrayList<Models.ActionButton> decodeButtons(List<String> encoded) {
        if (encoded == null || encoded.size() % BUTTON_FIELD_COUNT != 0) {
            throw new IllegalArgumentException("Invalid saved layout button data");
        }
        if (encoded.size() / BUTTON_FIELD_COUNT > MAX_LAYOUT_CELLS) {
            throw new IllegalArgumentException("Saved layout contains too many buttons");
        }
        ArrayList<Models.ActionButton> buttons = new ArrayList<>(
                encoded.size() / BUTTON_FIELD_COUNT);
        for (int i = 0; i < encoded.size(); i += BUTTON_FIELD_COUNT) {
            try {
                Models.ActionButton button = new Models.ActionButton();
                button.id = Integer.parseInt(encoded.get(i));
                button.pageCode = text(encoded.get(i + 1));
                button.layoutOrientation = text(encoded.get(i + 2));
                button.zoneCode = text(encoded.get(i + 3));
                button.caption = text(encoded.get(i + 4));
                button.actionKind = Models.ActionKind.valueOf(
                        text(encoded.get(i + 5)));
                button.rowIndex = Integer.parseInt(encoded.get(i + 6));
                button.colIndex = Integer.parseInt(encoded.get(i + 7));
                button.rowSpan = Integer.parseInt(encoded.get(i + 8));
                button.colSpan = Integer.parseInt(encoded.get(i + 9));
                button.productId = Integer.parseInt(encoded.get(i + 10));
                button.productPrice = Double.parseDouble(encoded.get(i + 11));
                // Empty text is the only encoding of a missing override; any other value must
                // parse as a double.
                String priceOverride = text(encoded.get(i + 12));
                button.priceOverride = priceOverride.isEmpty() ? null :
                        Double.parseDouble(priceOverride);
                button.stockMultiplier = Double.parseDouble(encoded.get(i + 13));
                button.targetPage = text(encoded.get(i + 14));
                button.functionCode = text(encoded.get(i + 15));
                button.buttonColor = text(encoded.get(i + 16));
                button.textColor = text(encoded.get(i + 17));
                validateButtonFields(button);
                buttons.add(button);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(
                        "Invalid saved layout button data", e);
            }
        }
        return buttons;
    }

    /**
     * Same contract as encodeButtons, with three strings per cell: zone, row and column.
     */
    static ArrayList<String> encodeCells(List<Cell> cells) {
        requireReasonableCount(cells, MAX_LAYOUT_CELLS, "layout cells");
        ArrayList<String> encoded = new ArrayList<>(cells.size() * CELL_FIELD_COUNT);
        for (Cell cell : cells) {
            validateCellFields(cell);
            encoded.add(text(cell.zoneCode));
            encoded.add(Integer.toString(cell.rowIndex));
            encoded.add(Integer.toString(cell.colIndex));
        }
        return encoded;
    }

    /**
     * Rejects a list whose size is not a multiple of three or that holds more than 160 cells.
     * Every parse or validation failure is then wrapped in one IllegalArgumentException with its
     * cause attached.
     */
    static ArrayList<Cell> decodeCells(List<String> encoded) {
        if (encoded == null || encoded.size() % CELL_FIELD_COUNT != 0) {
            throw new IllegalArgumentException("Invalid saved layout cell data");
        }
        if (encoded.size() / CELL_FIELD_COUNT > MAX_LAYOUT_CELLS) {
            throw new IllegalArgumentException("Saved layout contains too many cells");
        }
        ArrayList<Cell> cells = new ArrayList<>(encoded.size() / CELL_FIELD_COUNT);
        for (int i = 0; i < encoded.size(); i += CELL_FIELD_COUNT) {
            try {
                Cell cell = new Cell(encoded.get(i), Integer.parseInt(encoded.get(i + 1)),
                        Integer.parseInt(encoded.get(i + 2)));
                validateCellFields(cell);
                cells.add(cell);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Invalid saved layout cell data", e);
            }
        }
        return cells;
    }

    static String requireOrientation(String orientation) {
        // Trims and upper-cases with a fixed locale, so the result does not depend on the device's
        // default locale; only LANDSCAPE passes, and it is returned in normalised form.
        String value = text(orientation).trim().toUpperCase(Locale.UK);
        if (!"LANDSCAPE".equals(value)) {
            throw new IllegalArgumentException("Invalid saved layout orientation");
        }
        return value;
    }

    /**
     * A blank page code is rejected before any button is examined. Each button must then pass the
     * field checks, belong to this page (compared trimmed and ignoring case), carry the grid's
     * orientation, and lie fully inside its zone including its spans.
     */
    static void validateButtonsForGrid(List<Models.ActionButton> buttons,
            String pageCode, LogicalGrid grid) {
        requireReasonableCount(buttons, MAX_LAYOUT_CELLS, "layout buttons");
        String expectedPage = text(pageCode).trim();
        if (expectedPage.isEmpty()) {
            throw new IllegalArgumentException("Invalid saved layout page");
        }
        for (Models.ActionButton button : buttons) {
            validateButtonFields(button);
            if (!expectedPage.equalsIgnoreCase(text(button.pageCode).trim()) ||
                    !grid.orientation.equals(requireOrientation(
                            button.layoutOrientation))) {
                throw new IllegalArgumentException(
                        "Saved button belongs to a different layout");
            }
            if (!grid.contains(button.zoneCode, button.rowIndex, button.colIndex,
                    button.rowSpan, button.colSpan)) {
                throw new IllegalArgumentException(
                        "Saved button lies outside the layout grid");
            }
        }
    }

    /** Copied buttons need only match the grid's orientation and bounds, not a page. */
    static void validateClipboardButtons(List<Models.ActionButton> buttons,
            LogicalGrid grid) {
        requireReasonableCount(buttons, MAX_LAYOUT_CELLS, "copied layout buttons");
        for (Models.ActionButton button : buttons) {
            validateButtonFields(button);
            if (!grid.orientation.equals(requireOrientation(
                    button.layoutOrientation)) || !grid.contains(button.zoneCode,
                    button.rowIndex, button.colIndex, button.rowSpan,
                    button.colSpan)) {
                throw new IllegalArgumentException(
                        "Copied button lies outside the 16 x 10 grid");
            }
        }
    }

    /**
     * Cells are single positions inside the grid, and no position may appear twice. The duplicate
     * key uses the normalised zone, so "left" and "LEFT" at row 3, column 4 both become LEFT:3:4
     * and collide.
     */
    static void validateCellsForGrid(List<Cell> cells, LogicalGrid grid) {
        requireReasonableCount(cells, MAX_LAYOUT_CELLS, "layout cells");
        Set<String> occupied = new HashSet<>();
        for (Cell cell : cells) {
            validateCellFields(cell);
            if (!grid.contains(cell.zoneCode, cell.rowIndex, cell.colIndex, 1, 1)) {
                throw new IllegalArgumentException(
                        "Saved cell lies outside the layout grid");
            }
            String key = requireZone(cell.zoneCode) + ':' +
                    cell.rowIndex + ':' + cell.colIndex;
            if (!occupied.add(key)) {
                throw new IllegalArgumentException(
                        "Saved layout contains a duplicate cell");
            }
        }
    }

    /** Validates copied cells against the grid and rejects duplicate cells. */
    static void validateClipboardCells(List<Cell> cells, LogicalGrid grid) {
        requireReasonableCount(cells, MAX_LAYOUT_CELLS, "copied layout cells");
        Set<String> occupied = new HashSet<>();
        for (Cell cell : cells) {
            validateCellFields(cell);
            if (!grid.contains(cell.zoneCode, cell.rowIndex, cell.colIndex, 1, 1)) {
                throw new IllegalArgumentException(
                        "Copied cell lies outside the 16 x 10 grid");
            }
            String key = requireZone(cell.zoneCode) + ':' +
                    cell.rowIndex + ':' + cell.colIndex;
            if (!occupied.add(key)) {
                throw new IllegalArgumentException(
                        "Saved clipboard contains a duplicate cell");
            }
        }
    }

    /**
     * Selected indexes refer to positions in a list of cellCount cells; each must be non-null,
     * between 0 and cellCount minus 1, and unique. An empty selection requires anchor -1;
     * otherwise the anchor must be one of the selected indexes. Example with 6 cells: selection 2
     * and 5 with anchor 5 passes, anchor 3 fails, and a count of 0 allows only the empty
     * selection.
     */
    static void validateSelection(List<Integer> selectedIndexes,
            int anchorIndex, int cellCount) {
        if (selectedIndexes == null || cellCount < 0 || cellCount > MAX_LAYOUT_CELLS) {
            throw new IllegalArgumentException("Invalid saved layout selection");
        }
        Set<Integer> deduplicated = new HashSet<>();
        for (Integer index : selectedIndexes) {
            if (index == null || index < 0 || index >= cellCount ||
                    !deduplicated.add(index)) {
                throw new IllegalArgumentException("Invalid saved layout selection");
            }
        }
        if (selectedIndexes.isEmpty()) {
            if (anchorIndex != -1) {
                throw new IllegalArgumentException(
                        "Invalid saved layout selection anchor");
            }
        } else if (anchorIndex < 0 || !deduplicated.contains(anchorIndex)) {
            throw new IllegalArgumentException(
                    "Invalid saved layout selection anchor");
        }
    }

    /**
     * Grid-independent checks: non-negative ids, LANDSCAPE orientation, a LEFT or RIGHT zone, an
     * action kind, positive coordinates and spans, sane prices and multiplier, and text within the
     * length cap.
     */
    private static void validateButtonFields(Models.ActionButton button) {
        if (button == null) {
            throw new IllegalArgumentException("Layout button cannot be null");
        }
        if (button.id < 0 || button.productId < 0) {
            throw new IllegalArgumentException(
                    "Layout button identifiers cannot be negative");
        }
        requireOrientation(button.layoutOrientation);
        requireZone(button.zoneCode);
        if (button.actionKind == null) {
            throw new IllegalArgumentException("Layout button action cannot be null");
        }
        if (button.rowIndex < 1 || button.colIndex < 1 || button.rowSpan < 1 ||
                button.colSpan < 1) {
            throw new IllegalArgumentException(
                    "Layout button coordinates and spans must be positive");
        }
        // The product price may be negative within plus or minus one billion, whereas an override
        // must lie between zero and one billion; NaN and infinities fail both checks through
        // isFinite.
        if (!Double.isFinite(button.productPrice) ||
                Math.abs(button.productPrice) > MAX_ABSOLUTE_PRICE) {
            throw new IllegalArgumentException(
                    "Layout button price is not a reasonable finite value");
        }
        if (button.priceOverride != null &&
                (!Double.isFinite(button.priceOverride) ||
                        button.priceOverride < 0d ||
                        button.priceOverride > MAX_ABSOLUTE_PRICE)) {
            throw new IllegalArgumentException(
                    "Layout button price override is invalid");
        }
        if (!Double.isFinite(button.stockMultiplier) || button.stockMultiplier <= 0d ||
                button.stockMultiplier > 1_000_000d) {
            throw new IllegalArgumentException(
                    "Layout button stock multiplier is invalid");
        }
        validateText(button.pageCode);
        validateText(button.caption);
        validateText(button.targetPage);
        validateText(button.functionCode);
        validateText(button.buttonColor);
        validateText(button.textColor);
    }

    /**
     * Coordinates are only checked to be positive here; their upper bounds depend on the grid and
     * are checked by LogicalGrid.contains.
     */
    private static void validateCellFields(Cell cell) {
        if (cell == null) {
            throw new IllegalArgumentException("Layout cell cannot be null");
        }
        requireZone(cell.zoneCode);
        if (cell.rowIndex < 1 || cell.colIndex < 1) {
            throw new IllegalArgumentException("Layout cell coordinates must be positive");
        }
    }

    /**
     * Returns the trimmed, upper-cased zone, so callers can compare zones or build keys without
     * regard to input casing.
     */
    private static String requireZone(String zoneCode) {
        String value = text(zoneCode).trim().toUpperCase(Locale.UK);
        if (!"LEFT".equals(value) && !"RIGHT".equals(value)) {
            throw new IllegalArgumentException("Invalid saved layout zone");
        }
        return value;
    }

    /**
     * Null counts as empty text and therefore always passes.
     */
    private static void validateText(String value) {
        if (text(value).length() > MAX_STATE_TEXT_LENGTH) {
            throw new IllegalArgumentException("Saved layout text is unreasonably long");
        }
    }

    /**
     * A null list is rejected in the same way as an oversized one, so the encode and validate
     * loops never iterate over null.
     */
    private static void requireReasonableCount(List<?> values, int maximum, String label) {
        if (values == null || values.size() > maximum) {
            throw new IllegalArgumentException("Invalid number of " + label);
        }
    }

    /**
     * Maps null to empty text, so encoded lists hold no nulls and string comparisons on these
     * values cannot throw.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
