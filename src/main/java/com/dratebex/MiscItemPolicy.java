/*
 * Two static helpers. One forces an open-price product's price, stock and online fields to neutral
 * values in place. The other chooses the name shown on a sale line. Both tolerate a null product.
 */
package com.dratebex;

import com.dratebex.model.Models;

/** Enforces the policy for the open-price Misc. item and its sale snapshots. */
public final class MiscItemPolicy {
    private MiscItemPolicy() {}

    public static void enforceProductInvariants(Models.PosProduct product) {
        // An open-price product is never stock-controlled or online-orderable.
        if (product != null && product.openPrice) {
            product.price = 0;
            product.currentStock = 0;
            product.minimumStockLevel = 0;
            product.deductStockWhenSold = false;
            product.availableOnline = false;
        }
    }

    /** The non-blank entered name wins (at most 255 characters); otherwise the product name is used. */
    public static String saleLineName(Models.PosProduct product, String enteredName) {
        String entered = enteredName == null ? "" : enteredName.trim();
        // Example: a 300-character entry keeps its first 255 characters. A blank entry falls back
        // to the trimmed product name, or to an empty string when there is none.
        if (!entered.isEmpty()) return entered.length() <= 255 ? entered : entered.substring(0, 255);
        return product == null || product.name == null ? "" : product.name.trim();
    }
}
