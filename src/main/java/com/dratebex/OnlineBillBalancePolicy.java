/*
 * Compares an online bill's payments with its total and package amount in whole pence, rounding
 * each amount first so float noise cannot tip the result.
 */
package com.dratebex;

/** Decides whether an online bill's payments and total call for a refund. */
public final class OnlineBillBalancePolicy {
    private OnlineBillBalancePolicy() {}

    public static boolean requiresRefund(double paidUntilNow, double effectiveTotal, double packageDue, double packageStillToPayTolerance) {
        long paidCents = Math.round(paidUntilNow * 100D);
        long totalCents = Math.round(effectiveTotal * 100D);
        long duePackageCents = Math.round(packageDue * 100D);
        long stillToPayToleranceCents = Math.max(0, Math.round(packageStillToPayTolerance * 100D));
        // Example: paid 10.00, total 10.03 and tolerance 0.05 give a 3p gap within tolerance. The
        // result is then true only if the package due exceeds 10.00.
        return duePackageCents > paidCents || totalCents - paidCents > stillToPayToleranceCents;
    }
}
