/*
 * Checks RefundRemainderPolicy.prepare. A sale line with effectively no refundable quantity
 * becomes one line for the bill's unrefunded amount. Lines with quantity left, and bills already
 * fully refunded, are left untouched.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;
import org.junit.Test;

public class RefundRemainderPolicyTest {
    /**
     * Gives the line a product id, a discount, a caption and one modifier, so each reset can be
     * seen.
     */
    private static Models.RefundableSaleLine usedUp(double availableQty) {
        Models.RefundableSaleLine line = new Models.RefundableSaleLine();
        line.productId = 7;
        line.productName = "Latte";
        line.availableQty = availableQty;
        line.unitPrice = 3.2;
        line.discountPerUnit = 0.2;
        line.discountCaption = "Staff";
        line.modifiers.add(new Models.BillLineModifier());
        return line;
    }

    @Test public void usedUpLineBecomesOneLineForTheUnrefundedRest() {
        Models.RefundableSaleLine line = usedUp(0.004);
        // The remaining 20.00 − 15.50 = 4.50 becomes the price of a single unit, under product id
        // −2 with a suffixed name.
        assertTrue(RefundRemainderPolicy.prepare(line, 20.00, 15.50));
        assertEquals(-2, line.productId);
        assertEquals("Latte (remaining refund)", line.productName);
        assertEquals(1, line.availableQty, 0);
        assertEquals(4.5, line.unitPrice, 0);
        assertEquals(4.5, line.amountForQty(1), 0);
        assertEquals(0, line.discountPerUnit, 0);
        assertEquals("", line.discountCaption);
        assertTrue(line.modifiers.isEmpty());
    }

    @Test public void lineWithQtyLeftOrFullyRefundedBillIsLeftAlone() {
        Models.RefundableSaleLine left = usedUp(0.005);
        // 0.004 counts as used up but 0.005 does not, so the cut-off lies between them; the line
        // keeps product id 7.
        assertFalse(RefundRemainderPolicy.prepare(left, 20, 15.5));
        assertEquals(7, left.productId);
        // Refunds of 20.001 or 25 against a total of 20 leave nothing to refund, so prepare
        // returns false even at zero quantity.
        assertFalse(RefundRemainderPolicy.prepare(usedUp(0), 20, 20.001));
        assertFalse(RefundRemainderPolicy.prepare(usedUp(0), 20, 25));
    }
}
