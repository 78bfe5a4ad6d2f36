/*
 * Decides what to do after a sale start fails. A stored payment that is no longer the same attempt
 * gives IGNORE, and one still active gives REVIEW. RETRY is given only when the payment was
 * deactivated as RETRYABLE or REJECTED by a request that definitelyRejected accepts.
 */
package com.dratebex;

import com.dratebex.model.Models;

public final class DojoStartFailurePolicy {
    private DojoStartFailurePolicy() { }

    public enum Action { IGNORE, RETRY, REVIEW }

    public static Action action(Models.PendingCardPayment expected,
                                Models.PendingCardPayment current,
                                Throwable failure) {
        if (!sameAttempt(expected, current)) return Action.IGNORE;
        // Active records include INTENT_NOT_SENT and any stage left by a failure with an unknown
        // outcome.
        if (current.active) return Action.REVIEW;
        if (("RETRYABLE".equals(current.dojoPhase)
                || "REJECTED".equals(current.dojoPhase))
                && failure instanceof DojoRequestException
                && ((DojoRequestException) failure).definitelyRejected()) {
            return Action.RETRY;
        }
        return Action.IGNORE;
    }

    /**
     * Looser than DojoSaleStart's identity check: bill number, environment, creation time and
     * phase are not compared. The bill id must be positive, and both providers must be DOJO,
     * ignoring case.
     */
    public static boolean sameAttempt(Models.PendingCardPayment expected,
                                      Models.PendingCardPayment current) {
        return expected != null && current != null && expected.billId > 0
                && expected.billId == current.billId
                && "DOJO".equalsIgnoreCase(expected.provider)
                && "DOJO".equalsIgnoreCase(current.provider)
                && !text(expected.foreignTransactionId).isEmpty()
                && text(expected.foreignTransactionId)
                .equals(text(current.foreignTransactionId))
                && Double.isFinite(expected.amount) && Double.isFinite(current.amount)
                && Math.round(expected.amount * 100)
                == Math.round(current.amount * 100)
                && text(expected.currency).equalsIgnoreCase(text(current.currency))
                && text(expected.dojoAccount).equals(text(current.dojoAccount))
                && text(expected.dojoTerminal)
                .equals(text(current.dojoTerminal));
    }

    private static String text(String value) { return value == null ? "" : value; }
}
