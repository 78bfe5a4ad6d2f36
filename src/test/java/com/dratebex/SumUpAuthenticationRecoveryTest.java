/*
 * Checks SumUpAuthenticationRecovery.classify, which maps an activity result code, an SDK result
 * code, a session flag and the expected and reported merchant codes to a status string. It also
 * checks Completion, which accepts just one callback that matches both its reference and its hash.
 */
package com.dratebex;

import static com.dratebex.SumUpAuthenticationRecovery.classify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SumUpAuthenticationRecoveryTest {
    @Test public void loginForTheExpectedMerchantIsAuthenticated() {
        // Spaces around the reported merchant code are ignored, but case is not, so "mc8h2k" is a
        // mismatch.
        assertEquals("AUTHENTICATED", classify(11, 11, true, "MC8H2K", " MC8H2K "));
        assertEquals("MERCHANT_MISMATCH", classify(1, 1, true, "MC8H2K", "mc8h2k"));
    }

    @Test public void checksRunInOrderAndTheFirstFailureDecides() {
        // Several of these inputs fail more than one check, and the expected string is the
        // earliest in the chain: cancellation, then the SDK codes, then the input, then the
        // session.
        assertEquals("CANCELLED", classify(0, 5, false, "", ""));
        // An activity code of 1 with an SDK code of 11 disagree, so the call counts as an SDK
        // error even though 11 alone is accepted.
        assertEquals("SDK_ERROR", classify(1, 11, true, "MC8H2K", "MC8H2K"));
        assertEquals("SDK_ERROR", classify(2, 2, true, "MC8H2K", "MC8H2K"));
        assertEquals("INVALID_INPUT", classify(1, 1, false, " ", "MC8H2K"));
        assertEquals("SESSION_UNAVAILABLE", classify(1, 1, false, "MC8H2K", "MC8H2K"));
        assertEquals("SESSION_UNAVAILABLE", classify(1, 1, true, "MC8H2K", null));
    }

    @Test public void completionAcceptsOneMatchingCallback() {
        SumUpAuthenticationRecovery.Completion completion = new SumUpAuthenticationRecovery.Completion("ref-1", "hash-1");
        // A wrong hash is refused without using up the completion, so the correct call afterwards
        // still succeeds once.
        assertFalse(completion.tryComplete("ref-1", "hash-2"));
        assertTrue(completion.tryComplete("ref-1", "hash-1"));
        assertFalse(completion.tryComplete("ref-1", "hash-1"));
        // A blank reference never completes, even when both values match.
        assertFalse(new SumUpAuthenticationRecovery.Completion(" ", "hash-1").tryComplete(" ", "hash-1"));
    }
}
