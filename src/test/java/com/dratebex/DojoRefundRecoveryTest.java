/*
 * Exercises two checks in DojoRefundRecovery that run before a matched-refund session is accepted.
 * validateIdentity compares the expected source, ids, currency and amounts with the session and
 * intent that were read back. validateReceipt checks a manager-entered receipt against them. The
 * constructor builds one consistent fixture, which the tests then change one field at a time: a
 * 300 refund session for a 1000 captured intent that already has 300 refunded.
 */
package com.dratebex;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DojoRefundRecoveryTest {
    private final DojoPaymentsClient.TerminalSession session = new DojoPaymentsClient.TerminalSession();
    private final DojoPaymentsClient.PaymentIntent intent = new DojoPaymentsClient.PaymentIntent();

    public DojoRefundRecoveryTest() {
        session.id = "ts_refund01"; session.terminalId = "tm_counter1"; session.type = "MatchedRefund";
        // The intent's currency is lowercase while the expected value is "GBP", and the baseline
        // case still passes.
        session.intentId = intent.id = "pi_sale0001"; session.currency = "GBP"; intent.currency = "gbp";
        session.amountMinor = 300; intent.totalMinor = 1000;
        session.status = "Expired"; intent.status = "Captured"; intent.refundedMinor = 300;
    }

    /**
     * Only the source and the baseline vary; every other argument matches the fixture.
     */
    private void identity(String source, long baseline) {
        DojoRefundRecovery.validateIdentity(source, "ts_refund01", "tm_counter1", baseline, "pi_sale0001",
                "GBP", 1000, 300, session, intent);
    }

    @Test public void terminalRefundMatchingDojoIsAcceptedUpToTheRemainingTotal() {
        // A baseline of 700 plus the 300 refund equals the 1000 total, so 700 passes. 701 would
        // exceed the total, and a negative baseline is refused too.
        identity("TERMINAL", 700);
        assertThrows(IllegalStateException.class, () -> identity("TERMINAL", 701));
        assertThrows(IllegalStateException.class, () -> identity("TERMINAL", -1));
        // A source other than TERMINAL is refused. So is a session whose type is no longer
        // MatchedRefund.
        assertThrows(IllegalStateException.class, () -> identity("TILL", 0));
        session.type = "Sale";
        assertThrows(IllegalStateException.class, () -> identity("TERMINAL", 0));
    }

    @Test public void managerReceiptIsCheckedAgainstAnExpiredSessionAndUnchangedIntent() {
        // Spaces around the receipt are accepted. An embedded newline, a null receipt or a first
        // amount of 250 against 300 is bad input (IllegalArgumentException). A zero in the third
        // amount is a state error.
        DojoRefundRecovery.validateReceipt(true, " RF-778 ", 300, 300, 300, session, intent);
        assertThrows(IllegalArgumentException.class,
                () -> DojoRefundRecovery.validateReceipt(true, "RF-\n778", 300, 300, 300, session, intent));
        assertThrows(IllegalArgumentException.class,
                () -> DojoRefundRecovery.validateReceipt(true, null, 300, 300, 300, session, intent));
        assertThrows(IllegalArgumentException.class,
                () -> DojoRefundRecovery.validateReceipt(true, "RF-778", 250, 300, 300, session, intent));
        assertThrows(IllegalStateException.class,
                () -> DojoRefundRecovery.validateReceipt(true, "RF-778", 300, 300, 0, session, intent));
        // With the session back at Initiated rather than Expired, an otherwise valid receipt
        // becomes a state error.
        session.status = "Initiated";
        assertThrows(IllegalStateException.class,
                () -> DojoRefundRecovery.validateReceipt(true, "RF-778", 300, 300, 300, session, intent));
    }
}
