/*
 * Tests that ActionButtonLayout.same treats two button lists as one layout only when they match
 * position by position and field by field. A factory builds one fixed product button, and each
 * test changes a single field through a consumer before comparing.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;

public class ActionButtonLayoutTest {
    /**
     * Fills every field the tests rely on, then runs the change last so it can override any
     * default, including the id.
     */
    static Models.ActionButton button(int id, Consumer<Models.ActionButton> change) {
        Models.ActionButton button = new Models.ActionButton();
        button.id = id;
        button.pageCode = "MAIN";
        button.caption = "Latte";
        button.actionKind = Models.ActionKind.PRODUCT;
        button.productId = 7;
        button.productPrice = 3.2;
        change.accept(button);
        return button;
    }

    @Test public void equalButtonsInTheSameOrderAreTheSameLayout() {
        List<Models.ActionButton> saved = Arrays.asList(button(1, b -> { }), button(2, b -> b.priceOverride = 2.5));
        assertTrue(ActionButtonLayout.same(saved, Arrays.asList(button(1, b -> { }), button(2, b -> b.priceOverride = 2.5))));
        // Swapping the two buttons and dropping the second both count as a different layout, so
        // the comparison is by position and length, not by set membership.
        assertFalse(ActionButtonLayout.same(saved, Arrays.asList(button(2, b -> b.priceOverride = 2.5), button(1, b -> { }))));
        assertFalse(ActionButtonLayout.same(saved, saved.subList(0, 1)));
    }

    @Test public void anyChangedFieldMakesADifferentLayout() {
        List<Consumer<Models.ActionButton>> changes = Arrays.asList(b -> b.id = 2, b -> b.actionKind = Models.ActionKind.MENU,
                b -> b.rowIndex = 2, b -> b.colIndex = 2, b -> b.rowSpan = 2, b -> b.colSpan = 2, b -> b.productId = 8,
                b -> b.productPrice = 3.3, b -> b.stockMultiplier = 2, b -> b.priceOverride = 0.0,
                b -> b.pageCode = "BAR", b -> b.layoutOrientation = "PORTRAIT", b -> b.zoneCode = "RIGHT",
                b -> b.caption = "Tea", b -> b.targetPage = "BAR", b -> b.functionCode = "SUBTOTAL",
                b -> b.buttonColor = "#000000", b -> b.textColor = "#000000", b -> b.productPrice = -0.0);
        for (Consumer<Models.ActionButton> change : changes) {
            // The base price is 0.0 so that the last change, to -0.0, is a real difference: the
            // two signed zeros must be told apart.
            assertFalse(ActionButtonLayout.same(Arrays.asList(button(1, b -> b.productPrice = 0.0)),
                    Arrays.asList(button(1, b -> { b.productPrice = 0.0; change.accept(b); }))));
        }
        // NaN prices on both sides still count as the same layout, which a plain == on doubles
        // would not give.
        assertTrue(ActionButtonLayout.same(Arrays.asList(button(1, b -> b.productPrice = Double.NaN)),
                Arrays.asList(button(1, b -> b.productPrice = Double.NaN))));
    }
}
