/*
 * Decides which Dojo terminal session record to trust when settling a pending card payment that
 * Dojo has confirmed. resolve first checks the saved payment against the Payment Intent. It then
 * compares the directly fetched session with the matching entry in the intent's session history,
 * using matchesSale for identity and normalize with finalStatus to reconcile statuses.
 * IllegalArgumentException marks mismatches that need manual review; IllegalStateException marks
 * results that are not yet available or that conflict.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.Locale;

/** Pure final-result policy for a processor-confirmed pending Dojo charge. */
public final class DojoTerminalResult {
    private DojoTerminalResult() {}

    /** Validates the saved payment against Dojo and chooses the current or listed terminal session. */
    public static DojoPaymentsClient.TerminalSession resolve(Models.PendingCardPayment pending,
            DojoPaymentsClient.PaymentIntent intent, DojoPaymentsClient.TerminalSession current) {
        validateIntent(pending, intent);
        String key = text(pending.clientTransactionId);
        if (key.isEmpty()) throw new IllegalArgumentException("The saved Dojo terminal reference is missing. Keep pending for review.");
        if (current != null && !matchesSale(pending, current)) {
            throw new IllegalArgumentException("Dojo returned a different terminal session. Keep pending for review.");
        }
        DojoPaymentsClient.TerminalSession listed = null;
        // Every history entry with the saved id must match the sale; if several do, the last one
        // is kept.
        for (DojoPaymentsClient.TerminalSession session : intent.sessions) {
            if (session == null || !key.equals(text(session.id))) continue;
            if (!matchesSale(pending, session)) {
                throw new IllegalArgumentException("The terminal history differs from this payment. Keep pending for review.");
            }
            listed = session;
        }
        if (current == null && listed == null) {
            throw new IllegalStateException("Dojo has not returned the saved terminal result yet. Keep pending and check again.");
        }
        // With only one source available, that source is returned as is.
        if (current == null || listed == null) return current != null ? current : listed;
        String currentStatus = normalize(current.status);
        String listedStatus = normalize(listed.status);
        // Statuses are compared after normalize, so Canceled and Cancelled count as equal. For
        // example, current InitiateRequested against listed Captured returns listed; current
        // Captured against listed Declined throws; two different non-final statuses return
        // current.
        if (currentStatus.equals(listedStatus)) return current;
        boolean currentFinal = finalStatus(currentStatus);
        boolean listedFinal = finalStatus(listedStatus);
        if (listedFinal && !currentFinal) return listed;
        if (currentFinal && listedFinal) {
            throw new IllegalStateException("Dojo returned conflicting final terminal results. Keep pending for review.");
        }
        return current;
    }

    static boolean matchesSale(Models.PendingCardPayment pending, DojoPaymentsClient.TerminalSession session) {
        // The transaction id must always match. The terminal ids are compared only when both are
        // present, the intent id only when the session has one, and a blank type passes.
        return text(pending.clientTransactionId).equals(text(session.id))
                && (text(session.terminalId).isEmpty() || text(pending.dojoTerminal).isEmpty()
                || text(pending.dojoTerminal).equals(text(session.terminalId)))
                && (text(session.intentId).isEmpty() || text(pending.checkoutId).equals(text(session.intentId)))
                && (text(session.type).isEmpty() || "Sale".equalsIgnoreCase(session.type)
                || "Payment".equalsIgnoreCase(session.type));
    }

    private static void validateIntent(Models.PendingCardPayment pending, DojoPaymentsClient.PaymentIntent intent) {
        // The saved amount is in major units, so 12.50 becomes 1250 minor units; that figure must
        // be positive and equal the intent's amountMinor.
        long pendingMinor = Math.round(pending.amount * 100.0);
        if (intent == null || !text(pending.checkoutId).equals(text(intent.id))
                || !text(pending.foreignTransactionId).equals(text(intent.reference))
                || pendingMinor <= 0 || intent.amountMinor != pendingMinor
                || !CurrencyProfile.sameSupportedCurrency(pending.currency, intent.currency)) {
            throw new IllegalArgumentException("Dojo payment details do not match this saved bill. Keep pending for review; do not charge again.");
        }
    }

    private static boolean finalStatus(String status) {
        return "CAPTURED".equals(status) || "CANCELED".equals(status) || "CANCELLED".equals(status)
                || "DECLINED".equals(status) || "EXPIRED".equals(status);
    }

    private static String normalize(String value) {
        String status = text(value).toUpperCase(Locale.UK);
        return "CANCELLED".equals(status) ? "CANCELED" : status;
    }

    private static String text(String value) { return value == null ? "" : value.trim(); }
}
