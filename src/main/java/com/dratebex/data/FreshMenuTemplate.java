/*
 * Defines the fixed set of buttons seeded as the starting menu on a single page. The list is built
 * once through the right and left helpers and shared through buttons(). Right-zone buttons carry
 * their own span and colour, while left-zone buttons are always single cells in the function
 * colour.
 */
package com.dratebex.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Minimal operable landscape menu for a till with no imported or previous menu layout. */
final class FreshMenuTemplate {
    static final String PAGE_CODE = "MAIN";
    static final String PAGE_TITLE = "Main";

    private static final String FUNCTION_COLOR = "#484848";
    private static final String CASH_COLOR = "#800000";
    private static final String CARD_COLOR = "#000391";
    private static final String NO_SALE_COLOR = "#000000";
    private static final String TEXT_COLOR = "#FFFFFF";

    /**
     * Rows and columns are numbered from 1. Right-zone buttons in rows 2 to 9 use only columns 1
     * and 2, and row 10 holds NO SALE in column 2, CASH across columns 3 to 4 and CREDIT CARD
     * across columns 5 to 6. So none of them touch the cells CanonicalMenuLayoutValidator treats
     * as fixed, and none overlap. Left-zone buttons form a single column at column 10, in rows 4
     * to 10.
     */
    private static final List<Button> BUTTONS = Collections.unmodifiableList(Arrays.asList(
            right(2, 1, 1, 1, "MANAGER", "MANAGER_MENU", FUNCTION_COLOR, 1),
            right(2, 2, 1, 1, "ADMIN", "CONFIG_MENU", FUNCTION_COLOR, 2),
            right(3, 1, 1, 2, "SIGN ON", "SIGN_ON", FUNCTION_COLOR, 3),
            right(4, 1, 1, 1, "TABLE PLAN", "TABLE_PLAN", FUNCTION_COLOR, 4),
            right(4, 2, 1, 1, "OPEN BILLS", "OPEN_BILLS", FUNCTION_COLOR, 5),
            right(5, 1, 1, 1, "CANCEL ORDER", "CANCEL", FUNCTION_COLOR, 6),
            right(5, 2, 1, 1, "ERROR CORR", "ERROR_CORR", FUNCTION_COLOR, 7),
            right(6, 1, 1, 2, "£50", "QUICK_50", CASH_COLOR, 8),
            right(7, 1, 1, 2, "£20", "QUICK_20", CASH_COLOR, 9),
            right(8, 1, 1, 2, "£10", "QUICK_10", CASH_COLOR, 10),
            right(9, 1, 1, 2, "£5", "QUICK_5", CASH_COLOR, 11),
            right(10, 2, 1, 1, "NO SALE", "NO_SALE", NO_SALE_COLOR, 12),
            right(10, 3, 1, 2, "CASH", "TENDER_CASH", CASH_COLOR, 13),
            right(10, 5, 1, 2, "CREDIT CARD", "CARD", CARD_COLOR, 14),
            left(4, 10, "CLOCK\nIN/OUT", "CLOCK_IN_OUT", 15),
            left(5, 10, "10%", "DISCOUNT:10", 16),
            left(6, 10, "20%", "DISCOUNT:20", 17),
            left(7, 10, "25%", "DISCOUNT:25", 18),
            left(8, 10, "50%", "DISCOUNT:50", 19),
            left(9, 10, "SUBTOTAL", "SUBTOTAL", 20),
            left(10, 10, "TEXT", "KITCHEN_MESSAGE", 21)));

    private FreshMenuTemplate() {}

    /**
     * Returns the same unmodifiable list on every call, so callers cannot add or remove template
     * buttons.
     */
    static List<Button> buttons() { return BUTTONS; }

    /**
     * sortOrder values run from 1 to 21 in list order, so sorting by sortOrder reproduces the
     * order of this list.
     */
    private static Button right(int row, int column, int rowSpan, int columnSpan, String caption,
            String functionCode, String color, int sortOrder) {
        return new Button("RIGHT", row, column, rowSpan, columnSpan, caption, functionCode, color, sortOrder);
    }

    private static Button left(int row, int column, String caption, String functionCode, int sortOrder) {
        return new Button("LEFT", row, column, 1, 1, caption, functionCode, FUNCTION_COLOR, sortOrder);
    }

    /**
     * All fields are final and are set only by the private constructor, so instances come only
     * from this template.
     */
    static final class Button {
        final String zoneCode;
        final int row;
        final int column;
        final int rowSpan;
        final int columnSpan;
        final String caption;
        final String functionCode;
        final String buttonColor;
        final int sortOrder;

        private Button(String zoneCode, int row, int column, int rowSpan, int columnSpan,
                String caption, String functionCode, String buttonColor, int sortOrder) {
            this.zoneCode = zoneCode;
            this.row = row;
            this.column = column;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
            this.caption = caption;
            this.functionCode = functionCode;
            this.buttonColor = buttonColor;
            this.sortOrder = sortOrder;
        }
    }
}
