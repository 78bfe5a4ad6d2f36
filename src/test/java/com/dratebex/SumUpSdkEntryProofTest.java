/*
 * Checks SumUpSdkEntryProof, which records entry creations and lets an authentication failure be
 * released only after a single fresh, logged-out entry, and only for exact codes, no transaction
 * and the exact message.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SumUpSdkEntryProofTest {
    private static final String LOG_IN = "Log in first before proceeding";

    @Test public void oneFreshLoggedOutEntryReleasesTheExactAuthenticationFailure() {
        // false here together with entryCreated(false, true) is the only pattern these tests
        // accept.
        SumUpSdkEntryProof proof = new SumUpSdkEntryProof(false);
        proof.entryCreated(false, true);
        // Both codes must be 8 and the transaction code blank (a single space counts as blank).
        assertTrue(proof.canReleaseAuthenticationFailure(8, 8, " ", LOG_IN));
        assertFalse(proof.canReleaseAuthenticationFailure(8, 8, "E1", LOG_IN));
        // A shortened form of the message is not enough.
        assertFalse(proof.canReleaseAuthenticationFailure(8, 8, null, "Log in first"));
        assertFalse(proof.canReleaseAuthenticationFailure(2, 8, null, LOG_IN));
        // After invalidate, the same valid arguments are refused.
        proof.invalidate();
        assertFalse(proof.canReleaseAuthenticationFailure(8, 8, null, LOG_IN));
    }

    @Test public void anyOtherEntryPatternSpoilsTheProof() {
        SumUpSdkEntryProof twice = new SumUpSdkEntryProof(false);
        twice.entryCreated(false, true);
        // A second entry spoils the proof.
        twice.entryCreated(false, true);
        assertFalse(twice.canReleaseAuthenticationFailure(8, 8, null, LOG_IN));
        SumUpSdkEntryProof restored = new SumUpSdkEntryProof(false);
        // restored, loggedIn and recreated each change one argument from the accepted pattern, and
        // each is refused.
        restored.entryCreated(true, true);
        assertFalse(restored.canReleaseAuthenticationFailure(8, 8, null, LOG_IN));
        SumUpSdkEntryProof loggedIn = new SumUpSdkEntryProof(false);
        loggedIn.entryCreated(false, false);
        assertFalse(loggedIn.canReleaseAuthenticationFailure(8, 8, null, LOG_IN));
        SumUpSdkEntryProof recreated = new SumUpSdkEntryProof(true);
        recreated.entryCreated(false, true);
        assertFalse(recreated.canReleaseAuthenticationFailure(8, 8, null, LOG_IN));
    }
}
