/*
 * Tests that CardPaymentBillPolicy.action decides what to do with the current bill while a card
 * payment is pending. A payment for this bill means review, a Dojo payment for another bill means
 * defer, any other provider for another bill means block, and no active payment means continue.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import com.dratebex.model.Models;
import org.junit.Test;

public class CardPaymentBillPolicyTest {
    private static Models.PendingCardPayment pending(int billId, String provider) {
        Models.PendingCardPayment payment = new Models.PendingCardPayment();
        payment.active = true;
        payment.billId = billId;
        payment.provider = provider;
        return payment;
    }

    @Test public void pendingPaymentDecidesWhatHappensToTheCurrentBill() {
        assertEquals(CardPaymentBillPolicy.Action.REVIEW_CURRENT_BILL, CardPaymentBillPolicy.action(12, pending(12, "SUMUP")));
        // Lower-case "dojo" still defers, so the provider is matched without regard to case.
        assertEquals(CardPaymentBillPolicy.Action.DEFER_OTHER_DOJO, CardPaymentBillPolicy.action(12, pending(9, "dojo")));
        assertEquals(CardPaymentBillPolicy.Action.BLOCK_OTHER_PROVIDER, CardPaymentBillPolicy.action(12, pending(9, "SUMUP")));
    }

    @Test public void noActivePaymentContinuesAndBillZeroNeverMatches() {
        // A null payment and an inactive one both continue.
        assertEquals(CardPaymentBillPolicy.Action.CONTINUE, CardPaymentBillPolicy.action(12, null));
        Models.PendingCardPayment inactive = pending(12, "SUMUP");
        inactive.active = false;
        assertEquals(CardPaymentBillPolicy.Action.CONTINUE, CardPaymentBillPolicy.action(12, inactive));
        // Bill 0 with a payment also on bill 0 blocks, so a zero bill id never matches.
        assertEquals(CardPaymentBillPolicy.Action.BLOCK_OTHER_PROVIDER, CardPaymentBillPolicy.action(0, pending(0, "SUMUP")));
    }
}
