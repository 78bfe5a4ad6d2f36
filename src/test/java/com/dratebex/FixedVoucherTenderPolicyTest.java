/*
 * Tests FixedVoucherTenderPolicy.plan, which turns a fixed-value voucher button, the bill status,
 * an items flag and the outstanding balance into pence applied, forfeited and remaining. A
 * 2000-pence voucher on 12.50 applies 1250 and forfeits 750, leaving 0. A 1000-pence voucher on 25
 * applies 1000 and leaves 1500. requireUnchangedBalance then checks a plan against a fresh balance
 * in pence.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FixedVoucherTenderPolicyTest {
    @Test public void voucherPaysAtMostTheOutstandingBalance() {
        FixedVoucherTenderPolicy.Plan over = FixedVoucherTenderPolicy.plan("LEGACY_VOUCHER_20", "OPEN", true, 12.5);
        assertEquals(1250, over.appliedPence);
        assertEquals(750, over.forfeitedPence);
        assertEquals(0, over.remainingPence);
        FixedVoucherTenderPolicy.Plan under = FixedVoucherTenderPolicy.plan("LEGACY_VOUCHER_10", "OPEN", true, 25);
        assertEquals(1000, under.appliedPence);
        assertEquals(0, under.forfeitedPence);
        assertEquals(1500, under.remainingPence);
        FixedVoucherTenderPolicy.requireUnchangedBalance(under, 2500);
        // A plan made at 2500 pence is refused once the balance reads 2400.
        assertThrows(IllegalStateException.class, () -> FixedVoucherTenderPolicy.requireUnchangedBalance(under, 2400));
    }

    @Test public void otherButtonsAndUnpayableBillsAreRefused() {
        // A voucher button with no known face value is an argument error, not a state error.
        assertThrows(IllegalArgumentException.class, () -> FixedVoucherTenderPolicy.faceValuePence("LEGACY_VOUCHER_5"));
        // A closed bill, no items, a zero or NaN balance, or 1e17 all get the same message. 1e17
        // pounds would be 1e19 pence, beyond a long's range.
        Object[][] bad = {{"CLOSED", true, 10.0}, {"OPEN", false, 10.0}, {"OPEN", true, 0.0},
                {"OPEN", true, Double.NaN}, {"OPEN", true, 1e17}};
        for (Object[] row : bad) {
            assertEquals("Open an unpaid bill with items first.", assertThrows(IllegalStateException.class,
                    () -> FixedVoucherTenderPolicy.plan("LEGACY_VOUCHER_10", (String) row[0], (Boolean) row[1],
                            (Double) row[2])).getMessage());
        }
        // 0.004 is above zero but rounds to 0 pence, so it gets the separate nothing-outstanding
        // message.
        assertEquals("This bill has no amount outstanding.", assertThrows(IllegalStateException.class,
                () -> FixedVoucherTenderPolicy.plan("LEGACY_VOUCHER_10", "OPEN", true, 0.004)).getMessage());
    }
}
