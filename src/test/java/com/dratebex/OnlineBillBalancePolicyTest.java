/*
 * Checks OnlineBillBalancePolicy.requiresRefund across differences inside and outside the
 * tolerance, floating-point noise and a negative tolerance.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnlineBillBalancePolicyTest {
    @Test public void refundIsDueWhenPackageOrTotalIsNotCoveredBeyondTolerance() {
        assertFalse(OnlineBillBalancePolicy.requiresRefund(10.00, 10.03, 10.00, 0.05));
        assertTrue(OnlineBillBalancePolicy.requiresRefund(10.00, 10.03, 10.01, 0.05));
        assertTrue(OnlineBillBalancePolicy.requiresRefund(10.00, 10.06, 0, 0.05));
        // In double arithmetic 0.1 + 0.2 is 0.30000000000000004, yet with zero tolerance this must
        // still count as equal to 0.3.
        assertFalse(OnlineBillBalancePolicy.requiresRefund(0.1 + 0.2, 0.3, 0.3, 0));
        // A negative tolerance still demands a refund when the amounts differ by 0.01.
        assertTrue(OnlineBillBalancePolicy.requiresRefund(10.00, 10.01, 0, -1));
    }
}
