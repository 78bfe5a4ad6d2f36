/*
 * Checks that DojoPreTerminalPolicy.canRelease lets a pending card payment go only while it is a
 * DOJO attempt in an early phase. Such an attempt has no client transaction id and no earlier
 * terminal sessions. The dojo helper sets only the provider, phase, client transaction id and
 * previous-session fields, so each case differs from a releasable one in a single field.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;

import org.junit.Test;

public class DojoPreTerminalPolicyTest {
    @Test public void onlyADojoAttemptThatNeverAskedForATerminalSessionIsReleasable() {
        assertTrue(DojoPreTerminalPolicy.canRelease(dojo("INTENT_READY", "", "")));
        assertTrue(DojoPreTerminalPolicy.canRelease(dojo("RETRYABLE", "", "")));
        // A RETRYABLE attempt is kept once any earlier session id is recorded, even though its
        // phase alone would allow release.
        assertFalse(DojoPreTerminalPolicy.canRelease(dojo("RETRYABLE", "", "ts_earlier123")));
        assertFalse(DojoPreTerminalPolicy.canRelease(dojo("SESSION_REQUESTED", "", "")));
        assertFalse(DojoPreTerminalPolicy.canRelease(dojo("INTENT_READY", "pi_abcdef12", "")));
        Models.PendingCardPayment sumUp = dojo("NEW", "", "");
        // Only the provider changes here. Any provider value other than DOJO is refused.
        sumUp.provider = "SUMUP";
        assertFalse(DojoPreTerminalPolicy.canRelease(sumUp));
    }

    private static Models.PendingCardPayment dojo(String phase, String clientTransactionId, String previousSessions) {
        Models.PendingCardPayment payment = new Models.PendingCardPayment();
        payment.provider = "DOJO";
        payment.dojoPhase = phase;
        payment.clientTransactionId = clientTransactionId;
        payment.dojoPreviousSessions = previousSessions;
        return payment;
    }
}
