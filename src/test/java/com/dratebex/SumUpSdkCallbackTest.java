/*
 * Checks how SumUpSdkCallback classes an SDK return as PAID, STALE, FAILED or UNRESOLVED, when an
 * authentication failure may be reported, and which message text passes unredacted for each result
 * code.
 */
package com.dratebex;

import static com.dratebex.SumUpSdkCallback.Outcome.*;
import static com.dratebex.SumUpSdkCallback.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SumUpSdkCallbackTest {
    private static final String REF = "MEGAL-7-1234567890123";

    @Test public void returnForThisPaymentWithATransactionCodeIsPaid() {
        // PAID needs matching references, both codes equal to 1 and a non-blank transaction code.
        assertEquals(PAID, outcome(REF, REF, 1, 1, "TABC12"));
        assertEquals(STALE, outcome(REF, "MEGAL-7-1234567890124", 1, 1, "TABC12"));
        // Two empty references do not count as a match.
        assertEquals(STALE, outcome("", "", 1, 1, "TABC12"));
        assertEquals(UNRESOLVED, outcome(REF, REF, 0, 1, "TABC12"));
        assertEquals(UNRESOLVED, outcome(REF, REF, 1, 1, " "));
        // Codes 2 and 2 give FAILED even with a transaction code, while 3 and 3 stay UNRESOLVED.
        assertEquals(FAILED, outcome(REF, REF, 2, 2, "TABC12"));
        assertEquals(UNRESOLVED, outcome(REF, REF, 3, 3, "TABC12"));
    }

    @Test public void authenticationFailureNeedsVerifiedCodeEightWithoutTransaction() {
        // Code 8 alone settles nothing through outcome.
        assertEquals(UNRESOLVED, outcome(REF, REF, 8, 8, null, ""));
        // Without the final true argument no failure is reported, even for the exact login
        // message.
        assertNull(SumUpSdkCallback.authenticationFailure(REF, REF, 8, 8, null, "Log in first before proceeding"));
        // A transaction code also rules the failure out.
        assertNull(SumUpSdkCallback.authenticationFailure(REF, REF, 8, 8, "TABC12", "Log in first before proceeding", true));
        SumUpSdkCallback.AuthenticationFailure known =
                SumUpSdkCallback.authenticationFailure(REF, REF, 8, 8, null, "Log in first before proceeding", true);
        assertFalse(known.messageRedacted);
        // The known message is kept word for word in the audit text.
        assertTrue(known.auditMessage().contains("SDK result=8; message=Log in first before proceeding; message_redacted=false"));
        // An empty transaction code counts as none, but an unrecognised message is replaced whole.
        SumUpSdkCallback.AuthenticationFailure other =
                SumUpSdkCallback.authenticationFailure(REF, REF, 8, 8, "", "token sup_sk_123 expired", true);
        assertEquals("Authentication message redacted.", other.message);
        assertTrue(other.messageRedacted);
    }

    @Test public void onlyEachCodesOwnMessagePassesUnredacted() {
        assertEquals("Invalid Token", SumUpSdkCallback.safeAuthenticationMessage(5, "Invalid Token"));
        // Each code passes only its own message, so the code-8 text is redacted under code 5.
        assertEquals("Authentication message redacted.", SumUpSdkCallback.safeAuthenticationMessage(5, "Log in first before proceeding"));
        // A null message under code 8 gives a fixed fallback sentence.
        assertEquals("Authentication rejected before payment.", SumUpSdkCallback.safeAuthenticationMessage(8, null));
    }
}
