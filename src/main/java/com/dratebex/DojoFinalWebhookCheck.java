/*
 * Holds the state for one final check of a Dojo webhook against a bill's pending live payment.
 * eligible decides whether a payment qualifies. current re-checks that the clerk, the displayed
 * bill and the payment's durable state are unchanged. lookup and then verified walk through Step
 * values, and the finished and verifying flags make each outcome happen at most once.
 */
package com.dratebex;

import com.dratebex.model.Models;

/** Minimal, bill-scoped state for a final check of a Dojo webhook against a pending payment. */
final class DojoFinalWebhookCheck {
    static final int LOOKUP_MS = 1_200;
    static final int VERIFY_MS = 2_500;

    final Models.PendingCardPayment payment;
    final long token;
    final int clerkId;
    final int displayedBill;
    final String notice;
    final String trace;
    /**
     * verifying is set only by a signed lookup. finished makes every later call return IGNORE.
     */
    private boolean finished;
    private boolean verifying;

    DojoFinalWebhookCheck(Models.PendingCardPayment payment, long token, int clerkId,
                          int displayedBill, String notice, String trace) {
        this.payment = payment;
        this.token = token;
        this.clerkId = clerkId;
        this.displayedBill = displayedBill;
        this.notice = notice;
        this.trace = trace;
    }

    static boolean eligible(Models.PendingCardPayment payment, Models.CardPaymentSettings settings) {
        // Needs an active payment with a positive bill id, Dojo enabled as the active provider,
        // and all four saved identifiers non-empty.
        if (payment == null || !payment.active || payment.billId <= 0 || settings == null
                || !settings.dojoEnabled || !"DOJO".equalsIgnoreCase(settings.activeProvider)
                || payment.checkoutId.isEmpty() || payment.clientTransactionId.isEmpty()
                || payment.dojoAccount.isEmpty() || payment.dojoTerminal.isEmpty()) return false;
        // requireLiveCapture is used as a predicate: any sandbox marker or account mismatch makes
        // the payment ineligible instead of throwing.
        try {
            DojoEnvironmentPolicy.requireLiveCapture(payment, settings,
                    payment.checkoutId, payment.clientTransactionId);
            return true;
        } catch (IllegalStateException invalid) {
            return false;
        }
    }

    boolean current(Models.PendingCardPayment latest, Models.CardPaymentSettings settings,
                    int activeClerk, int activeBill) {
        // Fails once the clerk or bill changes, the stored payment differs from the captured one,
        // or the latest payment is no longer eligible.
        return activeClerk == clerkId && activeBill == displayedBill
                && DojoSaleStart.sameDurableState(payment, latest)
                && eligible(latest, settings);
    }

    /**
     * A signed webhook moves to VERIFY once. An unsigned one ends the check with OPTIONS. Any
     * later call returns IGNORE.
     */
    Step lookup(boolean webhookWasSignedByDojo) {
        if (finished || verifying) return Step.IGNORE;
        if (webhookWasSignedByDojo) { verifying = true; return Step.VERIFY; }
        finished = true;
        return Step.OPTIONS;
    }

    Step verified(DojoPaymentsClient.TerminalSession session,
                  DojoPaymentsClient.PaymentIntent intent) {
        // Valid only after lookup returned VERIFY, and only once.
        if (!verifying || finished) return Step.IGNORE;
        finished = true;
        if (session == null || intent == null
                || !DojoTerminalResult.matchesSale(payment, session)) return Step.OPTIONS;
        DojoPaymentStatePolicy.Action action = DojoPaymentStatePolicy.action(
                session.status, intent.status);
        if (action == DojoPaymentStatePolicy.Action.COMPLETE) {
            try {
                // A tip that fails verification sends the clerk to OPTIONS instead of applying the
                // payment.
                DojoCaptureAmounts.verifiedTip(intent, payment);
                return Step.APPLY;
            } catch (IllegalArgumentException invalidTip) {
                return Step.OPTIONS;
            }
        }
        // A failure is applied only when the intent is still Created or was cancelled; any other
        // failure leaves the choice with the clerk.
        if (action == DojoPaymentStatePolicy.Action.FAILED
                && ("Created".equalsIgnoreCase(intent.status)
                || "Canceled".equalsIgnoreCase(intent.status)
                || "Cancelled".equalsIgnoreCase(intent.status))) {
            return Step.APPLY;
        }
        return Step.OPTIONS;
    }

    enum Step { IGNORE, VERIFY, OPTIONS, APPLY }
}
