/*
 * Checks manual resolution, where a manager records a Dojo card payment from a receipt. validate()
 * requires a manager, a receipt reference, a receipt total no smaller than the payment, and a
 * payment, session and intent whose identity agrees and whose Dojo result is still open. It
 * returns the receipt surplus in minor units.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;

import org.junit.Test;

public class DojoManualResolutionTest {
    private final Models.PendingCardPayment payment = new Models.PendingCardPayment();
    private final DojoPaymentsClient.TerminalSession session = new DojoPaymentsClient.TerminalSession();
    private final DojoPaymentsClient.PaymentIntent intent = new DojoPaymentsClient.PaymentIntent();

    /**
     * Chained assignments give the payment and the Dojo objects the same ids and reference; the
     * intent's lower-case "gbp" still matches "GBP".
     */
    public DojoManualResolutionTest() {
        payment.active = true; payment.provider = "DOJO"; payment.amount = 12.5; payment.currency = "GBP";
        payment.clientTransactionId = session.id = "ts_abcdef12"; payment.checkoutId = intent.id = "pi_abcdef12";
        payment.foreignTransactionId = intent.reference = "MEGAL-7-1234567890123";
        intent.currency = "gbp"; intent.amountMinor = 1250; session.status = "Expired"; intent.status = "Created";
    }

    private long validate(boolean manager, String reference, long receiptMinor) {
        return DojoManualResolution.validate(manager, reference, receiptMinor, payment, session, intent);
    }

    @Test public void managerRecordsAnExpiredSessionAndReturnsTheReceiptSurplus() {
        // A receipt of 1400 against 1250 returns a surplus of 150; the reference is trimmed before
        // use, and an exact receipt returns 0.
        assertEquals(150L, validate(true, " RCPT-0042 ", 1400));
        assertEquals(0L, validate(true, "RCPT-0042", 1250));
    }

    @Test public void refusesWithoutManagerReferenceOrFullReceipt() {
        assertThrows(IllegalArgumentException.class, () -> validate(false, "RCPT-0042", 1250));
        // A two-letter reference is refused, as is a receipt of 1249 against a payment of 1250.
        assertThrows(IllegalArgumentException.class, () -> validate(true, " ab ", 1250));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> validate(true, "RCPT-0042", 1249))
                .getMessage().contains("cannot be less"));
    }

    @Test public void refusesWhenDojoIdentityOrResultDiffers() {
        // An amount of 12.49 gives 1249 minor units against the intent's 1250, so identity
        // differs. A session already Captured is refused as a different result.
        payment.amount = 12.49;
        assertTrue(assertThrows(IllegalArgumentException.class, () -> validate(true, "RCPT-0042", 1250))
                .getMessage().contains("identity differs"));
        payment.amount = 12.5; session.status = "Captured";
        assertTrue(assertThrows(IllegalArgumentException.class, () -> validate(true, "RCPT-0042", 1250))
                .getMessage().contains("different result"));
    }
}
