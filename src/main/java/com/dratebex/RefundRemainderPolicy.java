/*
 * Rewrites a refund line in place when its own quantity is used up but the bill still has
 * unrefunded money, so the rest can be refunded as one plain line.
 */
package com.dratebex;

import com.dratebex.model.Models;

/** Turns a line with nothing left to refund into a line for the bill's remaining refundable amount. */
public final class RefundRemainderPolicy {
    private RefundRemainderPolicy() {}

    /**
     * @return true when the line was turned into a single-quantity line for the
     * amount of the bill that has not yet been refunded.
     */
    public static boolean prepare(Models.RefundableSaleLine line, double billTotal,
                                  double alreadyRefunded) {
        long total = Math.round(billTotal * 100D);
        long refunded = Math.round(alreadyRefunded * 100D);
        long remaining = Math.max(0L, total - refunded);
        // Quantities up to 0.004 count as none left. Example: a total of 20.00 with 15.50 already
        // refunded leaves 450 pence, so unitPrice becomes 4.5.
        if (line.availableQty > 0.004D || remaining == 0L) return false;
        // Synthetic product id for the remaining-refund line.
        line.productId = -2;
        line.productName = line.productName + " (remaining refund)";
        line.availableQty = 1D;
        line.unitPrice = remaining / 100D;
        line.paidPerUnit = line.unitPrice;
        line.grossPerUnit = line.unitPrice;
        line.discountPerUnit = 0D;
        line.discountCaption = "";
        line.modifiers.clear();
        return true;
    }
}
