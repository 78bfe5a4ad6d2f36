/*
 * Checks MiscItemPolicy in two ways. An open-price product loses its price, stock levels, stock
 * deduction and online listing, while a fixed-price product keeps them. A sale line's name takes
 * the trimmed entered text, falls back to the trimmed product name, and is cut to 255 characters.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;
import org.junit.Test;

public class MiscItemPolicyTest {
    /**
     * Every field the invariants might clear is set to a nonzero or true value, so each reset is
     * visible; the name is padded with spaces to exercise trimming.
     */
    private static Models.PosProduct product(boolean openPrice) {
        Models.PosProduct product = new Models.PosProduct();
        product.name = " Misc. ";
        product.openPrice = openPrice;
        product.price = 2.5;
        product.currentStock = 4;
        product.minimumStockLevel = 1;
        product.deductStockWhenSold = true;
        product.availableOnline = true;
        return product;
    }

    @Test public void openPriceItemIsNeverPricedStockedOrOnline() {
        Models.PosProduct misc = product(true);
        MiscItemPolicy.enforceProductInvariants(misc);
        assertEquals(0, misc.price + misc.currentStock + misc.minimumStockLevel, 0);
        assertFalse(misc.deductStockWhenSold || misc.availableOnline);
        Models.PosProduct fixed = product(false);
        MiscItemPolicy.enforceProductInvariants(fixed);
        assertEquals(2.5, fixed.price, 0);
        assertTrue(fixed.deductStockWhenSold && fixed.availableOnline);
        // A null product must be accepted without throwing.
        MiscItemPolicy.enforceProductInvariants(null);
    }

    @Test public void enteredNameWinsOverProductNameUpTo255Characters() {
        assertEquals("Gift wrap", MiscItemPolicy.saleLineName(product(true), " Gift wrap "));
        // A blank entered name falls back to the product name " Misc. ", trimmed to "Misc.".
        assertEquals("Misc.", MiscItemPolicy.saleLineName(product(true), "  "));
        // With neither a product nor an entered name, the result is the empty string rather than
        // null.
        assertEquals("", MiscItemPolicy.saleLineName(null, null));
        // An entered name of 300 characters is cut to exactly 255.
        assertEquals(255, MiscItemPolicy.saleLineName(null, "x".repeat(300)).length());
    }
}
