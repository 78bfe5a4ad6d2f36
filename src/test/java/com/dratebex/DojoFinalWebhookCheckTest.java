/*
 * Checks the gate for a final Dojo webhook on a pending live payment. eligible() demands live
 * settings and every saved reference. lookup() chooses verification for a signed webhook and clerk
 * options for an unsigned one. verified() compares the fetched session and intent against the
 * payment. Each check instance answers only once at each stage, and repeated calls return IGNORE.
 */
package com.dratebex;

import static com.dratebex.DojoFinalWebhookCheck.Step.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;

import org.junit.Test;

public class DojoFinalWebhookCheckTest {
    private final Models.CardPaymentSettings live = new Models.CardPaymentSettings();
    private final Models.PendingCardPayment payment = new Models.PendingCardPayment();

    /**
     * The amount 12.5 must agree with the intent's 1250 minor units, and "BILL-7" with the intent
     * reference, for verification to apply a result.
     */
    public DojoFinalWebhookCheckTest() throws Exception {
        live.activeProvider = "DOJO"; live.dojoEnabled = true; live.dojoEnvironment = "LIVE";
        live.dojoApiKey = "sk_prod_abc"; live.dojoTerminalId = "tm_counter1";
        payment.active = true; payment.billId = 7; payment.amount = 12.5; payment.provider = "DOJO";
        payment.dojoEnvironment = "LIVE"; payment.dojoAccount = DojoPaymentsClient.accountIdentity(live);
        payment.dojoTerminal = "tm_counter1"; payment.checkoutId = "pi_live0001";
        payment.clientTransactionId = "ts_live0001"; payment.foreignTransactionId = "BILL-7";
    }

    private DojoFinalWebhookCheck check() { return new DojoFinalWebhookCheck(payment, 1, 3, 7, "", ""); }

    private DojoFinalWebhookCheck.Step verify(String sessionStatus, String intentStatus) {
        DojoPaymentsClient.TerminalSession session = new DojoPaymentsClient.TerminalSession();
        session.id = "ts_live0001"; session.status = sessionStatus; session.terminalId = "tm_counter1";
        DojoPaymentsClient.PaymentIntent intent = new DojoPaymentsClient.PaymentIntent();
        intent.id = "pi_live0001"; intent.status = intentStatus; intent.reference = "BILL-7"; intent.currency = "GBP";
        intent.tipCurrency = "GBP"; intent.totalCurrency = "GBP"; intent.amountMinor = 1250; intent.totalMinor = 1250;
        DojoFinalWebhookCheck check = check();
        // The first signed lookup asks for VERIFY, and a second lookup on the same check is
        // ignored.
        assertEquals(VERIFY, check.lookup(true));
        assertEquals(IGNORE, check.lookup(true));
        DojoFinalWebhookCheck.Step step = check.verified(session, intent);
        // verified() also answers only once; the step from its first call is returned for the test
        // to compare.
        assertEquals(IGNORE, check.verified(session, intent));
        return step;
    }

    @Test public void onlyALiveDojoPaymentWithEveryReferenceIsEligible() {
        assertTrue(DojoFinalWebhookCheck.eligible(payment, live));
        // A sandbox marker in the checkout id makes the payment ineligible, and so does an empty
        // terminal.
        payment.checkoutId = "pi_sandbox_1";
        assertFalse(DojoFinalWebhookCheck.eligible(payment, live));
        payment.checkoutId = "pi_live0001"; payment.dojoTerminal = "";
        assertFalse(DojoFinalWebhookCheck.eligible(payment, live));
    }

    @Test public void unsignedWebhookGoesToTheClerkOnceAndNeverToVerification() {
        DojoFinalWebhookCheck check = check();
        // An unsigned webhook offers the clerk options, and a signed lookup afterwards is ignored,
        // so verification never starts for this check.
        assertEquals(OPTIONS, check.lookup(false));
        assertEquals(IGNORE, check.lookup(true));
    }

    @Test public void signedWebhookIsVerifiedOnceAndOnlyAMatchingFinalResultIsApplied() {
        // Captured on both sides applies, and a declined session with the intent still "Created"
        // also applies. A declined session with a "Reversed" intent does not match and goes back
        // to the clerk as OPTIONS.
        assertEquals(APPLY, verify("Captured", "Captured"));
        assertEquals(APPLY, verify("Declined", "Created"));
        assertEquals(OPTIONS, verify("Declined", "Reversed"));
    }
}
