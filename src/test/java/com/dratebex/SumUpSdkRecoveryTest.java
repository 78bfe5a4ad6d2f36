/*
 * Checks SumUpSdkRecovery.evaluate and notFound, which compare a merchant lookup with the saved
 * pending card payment and the expected merchant code. Only full agreement gives PAID or UNPAID,
 * and anything else stays UNRESOLVED. A Result is tied to its payment through matches.
 */
package com.dratebex;

import static com.dratebex.SumUpSdkRecovery.Outcome.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SumUpSdkRecoveryTest {
    private static final String REF = "MEGAL-7-1234567890123";

    /**
     * An active SDK payment of 12.5 on bill 7 under REF and merchant MC8H2K, built new on each
     * call so that tests can change their own copy.
     */
    private static Models.PendingCardPayment payment() {
        Models.PendingCardPayment p = new Models.PendingCardPayment();
        p.active = true; p.provider = "SUMUP_SDK"; p.billId = 7; p.amount = 12.5; p.foreignTransactionId = REF;
        p.sumUpMerchantCode = "MC8H2K";
        return p;
    }

    /**
     * A successful payment whose amount of 14.0 includes a 1.5 tip, so the bill part is 14.0 - 1.5
     * = 12.5, which matches payment().
     */
    private static JSONObject transaction() throws JSONException {
        return new JSONObject().put("foreign_transaction_id", REF).put("merchant_code", "MC8H2K").put("currency", "GBP")
                .put("payment_type", "POS").put("type", "PAYMENT").put("amount", 14.0).put("tip_amount", 1.5)
                .put("id", "tx-1").put("transaction_code", "TABC12").put("status", "SUCCESSFUL").put("simple_status", "PAID_OUT");
    }

    private static SumUpSdkRecovery.Outcome evaluate(JSONObject transaction) {
        return SumUpSdkRecovery.evaluate(payment(), "MC8H2K", transaction).outcome;
    }

    @Test public void lookupConfirmingTheBillAndTipIsPaidForThatPaymentOnly() throws JSONException {
        SumUpSdkRecovery.Result paid = SumUpSdkRecovery.evaluate(payment(), "MC8H2K", transaction());
        assertEquals(PAID, paid.outcome);
        // Amounts come back in minor units: 12.5 becomes 1250 and the 1.5 tip becomes 150.
        assertEquals(1250L, paid.amountMinor);
        assertEquals(150L, paid.tipMinor);
        assertEquals("TABC12", paid.transactionCode);
        assertTrue(paid.matches(payment()));
        Models.PendingCardPayment changed = payment();
        changed.amount = 13;
        // matches rejects a payment whose amount has since changed, and one that is no longer
        // active.
        assertFalse(paid.matches(changed));
        changed = payment();
        changed.active = false;
        assertFalse(paid.matches(changed));
    }

    @Test public void finalFailureWithoutTipIsUnpaid() throws JSONException {
        // An amount given as the string "12.50" is still read as 12.5.
        JSONObject failed = transaction().put("status", "FAILED").put("simple_status", "FAILED").put("amount", "12.50");
        failed.remove("tip_amount");
        // With no tip, the amount equals the payment, and the FAILED status makes it UNPAID.
        assertEquals(UNPAID, evaluate(failed));
        // 13 - 0.5 also equals 12.5, yet a failed transaction that carries a tip stays UNRESOLVED.
        assertEquals(UNRESOLVED, evaluate(failed.put("tip_amount", 0.5).put("amount", 13)));
        // A PENDING simple_status decides nothing.
        assertEquals(UNRESOLVED, evaluate(transaction().put("simple_status", "PENDING")));
    }

    @Test public void anythingThatDoesNotMatchTheSavedPaymentStaysUnresolved() throws JSONException {
        // 14.0 - 1.0 = 13, which does not equal 12.5.
        assertEquals(UNRESOLVED, evaluate(transaction().put("tip_amount", 1.0)));
        // A refunded amount prevents a decision.
        assertEquals(UNRESOLVED, evaluate(transaction().put("refunded_amount", 14.0)));
        // 14.001 - 1.5 = 12.501 differs by only 0.001 and still counts as a mismatch.
        assertEquals(UNRESOLVED, evaluate(transaction().put("amount", 14.001)));
        assertEquals(UNRESOLVED, evaluate(transaction().put("merchant_code", "OTHER1")));
        assertEquals(UNRESOLVED, evaluate(transaction().put("type", "REFUND")));
        assertEquals(UNRESOLVED, evaluate(transaction().put("transaction_code", " ")));
        // The expected merchant code passed in must agree as well.
        assertEquals(UNRESOLVED, SumUpSdkRecovery.evaluate(payment(), "OTHER1", transaction()).outcome);
    }

    @Test public void notFoundNeedsAVerifiableSavedPayment() {
        assertEquals(NOT_FOUND, SumUpSdkRecovery.notFound(payment(), "MC8H2K").outcome);
        // A NOT_FOUND result does not match even the payment it was built from.
        assertFalse(SumUpSdkRecovery.notFound(payment(), "MC8H2K").matches(payment()));
        Models.PendingCardPayment noReference = payment();
        noReference.foreignTransactionId = null;
        // Without a saved reference, or without a merchant code, the absence cannot be verified,
        // so the result stays UNRESOLVED.
        assertEquals(UNRESOLVED, SumUpSdkRecovery.notFound(noReference, "MC8H2K").outcome);
        assertEquals(UNRESOLVED, SumUpSdkRecovery.notFound(payment(), null).outcome);
    }
}
