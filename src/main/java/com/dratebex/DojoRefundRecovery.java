/*
 * Checks a refund recorded on a payment terminal against what the provider reports before it is
 * accepted. validateIdentity matches the saved session, terminal, intent, currency and amounts.
 * validateReceipt checks a manager-confirmed receipt against an expired session and an unchanged
 * intent. Both only throw and change nothing.
 */
package com.dratebex;

public final class DojoRefundRecovery {
    private DojoRefundRecovery() { }

    public static void validateIdentity(
            String source, String importedSession, String importedTerminal,
            long baseline, String intentId, String currency, long totalMinor,
            long amountMinor, DojoPaymentsClient.TerminalSession session,
            DojoPaymentsClient.PaymentIntent intent) {
        // The last test is written as a subtraction, so baseline plus amount is never computed.
        // Example: total 1000 and amount 300 allow a baseline up to 700, so a baseline of 800
        // fails.
        if (!"TERMINAL".equals(source) || importedSession.isEmpty() || importedTerminal.isEmpty()
                || !importedSession.equals(session.id)
                || !importedTerminal.equals(session.terminalId)
                || !"MatchedRefund".equals(session.type)
                || !intentId.equals(session.intentId) || !intentId.equals(intent.id)
                || !currency.equalsIgnoreCase(session.currency)
                || !currency.equalsIgnoreCase(intent.currency)
                || session.amountMinor != amountMinor
                || intent.totalMinor != totalMinor || baseline < 0 || amountMinor <= 0
                || baseline > totalMinor - amountMinor) {
            throw new IllegalStateException(
                    "Saved refund and Dojo result do not match. Leave pending for review.");
        }
    }

    public static void validateReceipt(
            boolean confirmed, String reference, long receiptMinor, long amountMinor,
            long terminalRefunded, DojoPaymentsClient.TerminalSession session,
            DojoPaymentsClient.PaymentIntent intent) {
        // A null reference becomes empty and fails the length check, so chars() below never sees
        // null. Control characters are searched in the untrimmed text.
        String cleanReference = reference == null ? "" : reference.trim();
        if (!confirmed || cleanReference.length() < 3 || cleanReference.length() > 120
                || reference.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(
                    "A manager and a valid successful refund receipt reference are required.");
        }
        if (receiptMinor != amountMinor) {
            throw new IllegalArgumentException(
                    "The receipt refund amount must match this refund, including any refunded gratuity.");
        }
        if (!"Expired".equalsIgnoreCase(session.status) || terminalRefunded < 0
                || intent.refundedMinor != terminalRefunded
                || !"Captured".equalsIgnoreCase(intent.status)) {
            throw new IllegalStateException(
                    "Dojo has a different or active result. Check refund result instead of recording it manually.");
        }
    }
}
