/*
 * Exercises LayoutEditorStateCodec, which flattens editor buttons and grid cells into string lists
 * for saved state and checks restored data against a LogicalGrid. Encoding and decoding are one
 * step. The validate methods are a separate step that ties decoded data to a page, to the grid's
 * zones or to the clipboard. Every bad input ends in IllegalArgumentException and is not
 * corrected.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratebex.LayoutEditorStateCodec.Cell;
import com.dratebex.LayoutEditorStateCodec.LogicalGrid;
import com.dratebex.model.Models;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;

public class LayoutEditorStateCodecTest {
    /**
     * The cells below show this grid has 10 rows and a right zone of 6 columns: Cell("RIGHT", 1,
     * 6) fits but column 7 does not, and row 11 of the left zone is refused.
     */
    private static final LogicalGrid GRID = new LogicalGrid("landscape", 10, 10, 6);

    private static Models.ActionButton button(Consumer<Models.ActionButton> change) {
        return ActionButtonLayoutTest.button(3, change);
    }

    private static void refused(Runnable call) {
        assertThrows(IllegalArgumentException.class, call::run);
    }

    @Test public void editorStateSurvivesEncodeAndDecode() {
        List<Models.ActionButton> buttons = Arrays.asList(button(b -> { }), button(b -> {
            b.id = 4; b.zoneCode = "RIGHT"; b.actionKind = Models.ActionKind.FUNCTION; b.productId = 0;
            b.functionCode = "DISCOUNT:10"; b.priceOverride = 0.0; b.caption = null; b.rowIndex = 9; b.rowSpan = 2;
            b.colIndex = 5; b.colSpan = 2; }));
        ArrayList<String> encoded = LayoutEditorStateCodec.encodeButtons(buttons);
        // Each button becomes 18 strings, so two buttons give 36; a 17-string list is refused
        // below.
        assertEquals(36, encoded.size());
        ArrayList<Models.ActionButton> decoded = LayoutEditorStateCodec.decodeButtons(encoded);
        assertNull(decoded.get(0).priceOverride);
        assertEquals(0.0, decoded.get(1).priceOverride, 0);
        // A null caption returns as an empty string, while a zero price override stays distinct
        // from a missing one. The caption is therefore reset to null before the lists are
        // compared.
        assertEquals("", decoded.get(1).caption);
        decoded.get(1).caption = null;
        assertTrue(ActionButtonLayout.same(buttons, decoded));
        LayoutEditorStateCodec.validateButtonsForGrid(decoded, " main ", GRID);
        LayoutEditorStateCodec.validateClipboardButtons(decoded, GRID);
        ArrayList<Cell> cells = LayoutEditorStateCodec.decodeCells(LayoutEditorStateCodec.encodeCells(
                Arrays.asList(new Cell("LEFT", 10, 10), new Cell("right", 1, 6))));
        assertEquals("right", cells.get(1).zoneCode);
        assertEquals(10, cells.get(0).colIndex);
        LayoutEditorStateCodec.validateCellsForGrid(cells, GRID);
        LayoutEditorStateCodec.validateClipboardCells(cells, GRID);
        LayoutEditorStateCodec.validateSelection(Arrays.asList(2, 5), 5, 6);
        // A selection holds distinct indices below the button count given as the third argument.
        // The second argument must be one of those indices, or -1 when the list is empty.
        LayoutEditorStateCodec.validateSelection(Collections.emptyList(), -1, 0);
    }

    @Test public void gridShapeIsCheckedAndBoundsFollowTheZone() {
        // Of the last three arguments, 10,10,6 and 10,12,4 are accepted, while 10,12,5, 10,10,0
        // and a pair whose sum overflows are refused.
        new LogicalGrid("LANDSCAPE", 10, 12, 4);
        refused(() -> new LogicalGrid("LANDSCAPE", 10, 12, 5));
        refused(() -> new LogicalGrid("LANDSCAPE", 10, 10, 0));
        refused(() -> new LogicalGrid("PORTRAIT", 10, 10, 6));
        refused(() -> new LogicalGrid("LANDSCAPE", 1, 1, Integer.MAX_VALUE));
        // Zone names are trimmed and case-blind. Read as row, column, row span and column span,
        // the first call covers rows 9–10 and columns 1–10 of the left zone. Three rows from row 9
        // reach row 11, and columns 6–7 exceed the right zone's 6. A span of Integer.MAX_VALUE
        // must not wrap round into range.
        assertTrue(GRID.contains(" left ", 9, 1, 2, 10));
        assertEquals(false, GRID.contains("LEFT", 9, 1, 3, 1));
        assertEquals(false, GRID.contains("RIGHT", 1, 6, 1, 2));
        assertEquals(false, GRID.contains("LEFT", 1, 1, Integer.MAX_VALUE, 1));
        refused(() -> GRID.columnsForZone("MIDDLE"));
    }

    @Test public void badSavedDataIsRefusedNotRepaired() {
        ArrayList<String> encoded = LayoutEditorStateCodec.encodeButtons(Arrays.asList(button(b -> { })));
        refused(() -> LayoutEditorStateCodec.decodeButtons(encoded.subList(0, 17)));
        refused(() -> LayoutEditorStateCodec.decodeButtons(null));
        for (int field : new int[] {5, 12}) {
            ArrayList<String> bad = new ArrayList<>(encoded);
            bad.set(field, "x");
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> LayoutEditorStateCodec.decodeButtons(bad));
            // An "x" at position 5 or 12 yields the same generic message.
            assertEquals("Invalid saved layout button data", error.getMessage());
        }
        // 161 copies of one valid encoded button make a well-formed list that is still refused for
        // its count.
        refused(() -> LayoutEditorStateCodec.decodeButtons(Collections.nCopies(161, encoded).stream()
                .flatMap(List::stream).collect(java.util.stream.Collectors.toList())));
        refused(() -> LayoutEditorStateCodec.decodeCells(Arrays.asList("LEFT", "1")));
        refused(() -> LayoutEditorStateCodec.decodeCells(Arrays.asList("TOP", "1", "1")));
        refused(() -> LayoutEditorStateCodec.decodeCells(Arrays.asList("LEFT", "0", "1")));
        refused(() -> LayoutEditorStateCodec.encodeCells(Collections.singletonList(null)));
        refused(() -> LayoutEditorStateCodec.encodeCells(null));
    }

    @Test public void buttonFieldsOutOfRangeAreRefused() {
        List<Consumer<Models.ActionButton>> bad = Arrays.asList(b -> b.id = -1, b -> b.productId = -1,
                b -> b.layoutOrientation = "PORTRAIT", b -> b.zoneCode = null, b -> b.actionKind = null,
                b -> b.colSpan = 0, b -> b.productPrice = Double.NaN, b -> b.productPrice = -1_000_000_001d,
                b -> b.priceOverride = -0.01, b -> b.priceOverride = Double.POSITIVE_INFINITY,
                b -> b.stockMultiplier = 0, b -> b.stockMultiplier = 1_000_001d, b -> b.caption = "x".repeat(16_385));
        for (Consumer<Models.ActionButton> change : bad) {
            refused(() -> LayoutEditorStateCodec.encodeButtons(Arrays.asList(button(change))));
        }
        // The product price and caption limits accepted here sit one step from the refused values
        // above: -1,000,000,000 against -1,000,000,001, and 16,384 characters against 16,385.
        LayoutEditorStateCodec.encodeButtons(Arrays.asList(button(b -> { b.productPrice = -1_000_000_000d;
            b.priceOverride = 1_000_000_000d; b.caption = "x".repeat(16_384); })));
    }

    @Test public void restoredButtonsCellsAndSelectionMustFitTheEditor() {
        refused(() -> LayoutEditorStateCodec.validateButtonsForGrid(Arrays.asList(button(b -> { })), " ", GRID));
        refused(() -> LayoutEditorStateCodec.validateButtonsForGrid(Arrays.asList(button(b -> { })), "BAR", GRID));
        refused(() -> LayoutEditorStateCodec.validateButtonsForGrid(Arrays.asList(button(b -> b.colIndex = 11)), "MAIN", GRID));
        // Clipboard buttons are checked against the grid only, so another page code passes but a
        // row of 11 does not.
        LayoutEditorStateCodec.validateClipboardButtons(Arrays.asList(button(b -> b.pageCode = "BAR")), GRID);
        refused(() -> LayoutEditorStateCodec.validateClipboardButtons(Arrays.asList(button(b -> b.rowIndex = 11)), GRID));
        // Zone names compare trimmed and case-blind, so these two cells count as one cell given
        // twice.
        List<Cell> twice = Arrays.asList(new Cell("left", 3, 4), new Cell(" LEFT", 3, 4));
        refused(() -> LayoutEditorStateCodec.validateCellsForGrid(twice, GRID));
        refused(() -> LayoutEditorStateCodec.validateClipboardCells(twice, GRID));
        refused(() -> LayoutEditorStateCodec.validateCellsForGrid(Arrays.asList(new Cell("RIGHT", 1, 7)), GRID));
        refused(() -> LayoutEditorStateCodec.validateClipboardCells(Arrays.asList(new Cell("LEFT", 11, 1)), GRID));
        refused(() -> LayoutEditorStateCodec.validateSelection(Arrays.asList(2, 5), 3, 6));
        refused(() -> LayoutEditorStateCodec.validateSelection(Arrays.asList(2, 2), 2, 6));
        refused(() -> LayoutEditorStateCodec.validateSelection(Arrays.asList(6), 6, 6));
        refused(() -> LayoutEditorStateCodec.validateSelection(Arrays.asList((Integer) null), 0, 6));
        refused(() -> LayoutEditorStateCodec.validateSelection(Collections.emptyList(), 0, 6));
        refused(() -> LayoutEditorStateCodec.validateSelection(null, -1, 6));
        refused(() -> LayoutEditorStateCodec.validateSelection(Collections.emptyList(), -1, 161));
    }
}
