/*
 * Cancels a Dojo Payment Intent for an attempt that never took money, using a Gateway for the Dojo
 * calls. release reads the session and the intent, checks the intent's id, reference, amount and
 * currency against the bill, and asks DojoPaymentStatePolicy whether release is allowed. It then
 * cancels and re-reads the intent, and succeeds only once Dojo reports it Canceled.
 */
package com.dratebex;

/** Interprets and executes the verified Dojo cancellation of a reconciled empty/in-progress attempt. */
public final class DojoUnpaidCancellation {
    private DojoUnpaidCancellation() {}

    /** Operations needed to prove and cancel the Payment Intent through Dojo. */
    public interface Gateway {
        DojoPaymentsClient.TerminalSession getSession(String sessionId) throws Exception;
        DojoPaymentsClient.PaymentIntent getIntent(String intentIdentifier) throws Exception;
        void cancelIntent(String intentIdentifier) throws Exception;
    }

    /** Cancels only when Dojo positively proves that no card payment can be captured. */
    public static void release(Gateway gateway, String sessionId, String intentId, String reference,
                               long amountMinor, String currency) throws Exception {
        DojoPaymentsClient.TerminalSession session = gateway.getSession(sessionId);
        DojoPaymentsClient.PaymentIntent intent = gateway.getIntent(intentId);
        verify(intent, intentId, reference, amountMinor, currency);
        // The session must be the one requested, and the policy must accept its status together
        // with the intent status; otherwise nothing is cancelled.
        if (!sessionId.equals(session.id) || !DojoPaymentStatePolicy.canReleaseUnpaid(session.status, intent.status)) {
            throw new Exception("Dojo has not confirmed an expired, unpaid attempt. Keep it pending and check again.");
        }
        // Only a Created intent is cancelled; any other accepted status goes straight to the
        // confirming read, which then requires Canceled.
        if ("Created".equalsIgnoreCase(intent.status)) {
            gateway.cancelIntent(intentId);
        }
        // Re-read the intent so the cancellation is confirmed by Dojo, not assumed.
        DojoPaymentsClient.PaymentIntent after = gateway.getIntent(intentId);
        verify(after, intentId, reference, amountMinor, currency);
        if (!"Canceled".equalsIgnoreCase(after.status)) {
            throw new Exception("Dojo cancellation is not confirmed. Keep this payment pending and check again.");
        }
    }

    private static void verify(DojoPaymentsClient.PaymentIntent intent, String intentId, String reference, long amountMinor,
            String currency) throws Exception {
        // Currency is compared ignoring case; the other fields must match exactly.
        if (!intentId.equals(intent.id) || !reference.equals(intent.reference)
                || amountMinor != intent.amountMinor || !currency.equalsIgnoreCase(intent.currency)) {
            throw new Exception("The Dojo payment does not match the pending bill. Manager review is required.");
        }
    }
}
