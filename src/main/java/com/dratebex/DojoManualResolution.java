/*
 * Checks whether a manager may record a pending card payment by hand when Dojo shows an expired
 * terminal session whose intent is still Created. It returns how much the receipt total exceeds
 * the sale, in minor units.
 */
package com.dratebex;

import com.dratebex.model.Models;

public final class DojoManualResolution {
    private DojoManualResolution() { }

    public static long validate(boolean manager, String receiptReference, long receiptTotalMinor,
                                Models.PendingCardPayment payment,
                                DojoPaymentsClient.TerminalSession session,
                                DojoPaymentsClient.PaymentIntent intent) {
        if (!manager || receiptReference == null || receiptReference.trim().length() < 3 || receiptReference.trim().length() > 120) {
            throw new IllegalArgumentException("A manager and the terminal receipt reference are required.");
        }
        // Every identity field must match, and the stored major-unit amount is rounded to minor
        // units before comparing, so 12.5 becomes 1250.
        if (!payment.active || !payment.clientTransactionId.equals(session.id)
                || !payment.checkoutId.equals(intent.id)
                || !payment.foreignTransactionId.equals(intent.reference)
                || !payment.currency.equalsIgnoreCase(intent.currency)
                || Math.round(payment.amount * 100d) != intent.amountMinor) {
            throw new IllegalArgumentException("Pending payment identity differs. Keep it pending for review.");
        }
        if (!"Expired".equalsIgnoreCase(session.status) || !"Created".equalsIgnoreCase(intent.status)) {
            throw new IllegalArgumentException("Dojo has a different result. Recheck the pending payment instead of recording it manually.");
        }
        if (receiptTotalMinor < intent.amountMinor) throw new IllegalArgumentException("The terminal receipt total cannot be less than the sale amount.");
        // Overflow throws ArithmeticException instead of wrapping, and equal totals return 0.
        return Math.subtractExact(receiptTotalMinor, intent.amountMinor);
    }
}
