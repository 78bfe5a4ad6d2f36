/*
 * Compares a captured Dojo intent with the pending payment, and throws unless every amount,
 * currency and identifier matches.
 */
package com.dratebex;

import com.dratebex.model.Models;

/** Checks a captured Dojo intent against the pending payment and returns its verified tip. */
public final class DojoCaptureAmounts {
    private DojoCaptureAmounts() { }

    public static long verifiedTip(
            DojoPaymentsClient.PaymentIntent intent,
            Models.PendingCardPayment pending) {
        // pending.amount is a double in major units, rounded to minor units, so 12.34 becomes
        // 1234.
        long orderMinor = Math.round(pending.amount * 100.0d);
        // Any failed check throws, so a tip is returned only from a fully matching captured
        // intent. The tipMinor limit is checked before the sum, so orderMinor + tipMinor cannot
        // overflow. For example, an order of 1000 with a tip of 150 requires a total of 1150.
        if (!intent.captured() || !pending.checkoutId.equals(intent.id)
                || !pending.foreignTransactionId.equals(intent.reference)
                || orderMinor <= 0 || intent.amountMinor != orderMinor
                || !CurrencyProfile.sameSupportedCurrency(intent.currency, pending.currency)
                || intent.tipMinor < 0
                || !CurrencyProfile.sameSupportedCurrency(intent.tipCurrency, pending.currency)
                || intent.tipMinor > Long.MAX_VALUE - orderMinor
                || intent.totalMinor != orderMinor + intent.tipMinor
                || !CurrencyProfile.sameSupportedCurrency(intent.totalCurrency, pending.currency)) {
            throw new IllegalArgumentException(
                "Dojo captured amounts or reference do not match. Keep this payment pending for review; do not charge again.");
        }
        return intent.tipMinor;
    }
}
