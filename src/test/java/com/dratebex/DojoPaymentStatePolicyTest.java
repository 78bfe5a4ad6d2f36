/*
 * Pins down two decisions of DojoPaymentStatePolicy, each taken from a terminal-session status and
 * a payment-intent status. One is which Action the pair yields; the other is whether an unpaid
 * bill may be released. The cases show that matching ignores case ("Captured" with "captured",
 * "EXPIRED") and accepts both spellings of cancelled. Null or unrecognised pairs stay PENDING.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DojoPaymentStatePolicyTest {
    @Test public void actionIsFinalOnlyForCaptureOrAnEndedUncapturedSession() {
        assertEquals(DojoPaymentStatePolicy.Action.COMPLETE, DojoPaymentStatePolicy.action("Captured", "captured"));
        assertEquals(DojoPaymentStatePolicy.Action.FAILED, DojoPaymentStatePolicy.action("Declined", "Created"));
        assertEquals(DojoPaymentStatePolicy.Action.FAILED, DojoPaymentStatePolicy.action("Cancelled", "Canceled"));
        // An expired session is not final while its intent reads Authorized or Captured, so these
        // pairs stay PENDING rather than FAILED.
        assertEquals(DojoPaymentStatePolicy.Action.PENDING, DojoPaymentStatePolicy.action("Expired", "Authorized"));
        assertEquals(DojoPaymentStatePolicy.Action.PENDING, DojoPaymentStatePolicy.action("Expired", "Captured"));
        // A captured session is COMPLETE only when the intent agrees; an intent still reading
        // Created keeps the pair PENDING.
        assertEquals(DojoPaymentStatePolicy.Action.PENDING, DojoPaymentStatePolicy.action("Captured", "Created"));
        assertEquals(DojoPaymentStatePolicy.Action.PENDING, DojoPaymentStatePolicy.action("Initiated", "Created"));
        assertEquals(DojoPaymentStatePolicy.Action.PENDING, DojoPaymentStatePolicy.action(null, null));
    }

    @Test public void unpaidReleaseNeedsAnEndedSessionAndAnIntentHoldingNoMoney() {
        assertTrue(DojoPaymentStatePolicy.canReleaseUnpaid("EXPIRED", "Created"));
        assertTrue(DojoPaymentStatePolicy.canReleaseUnpaid("Declined", "Cancelled"));
        // Release is refused for an Authorized or Reversed intent even after the session ended; a
        // session still Initiated is refused too.
        assertFalse(DojoPaymentStatePolicy.canReleaseUnpaid("Expired", "Authorized"));
        assertFalse(DojoPaymentStatePolicy.canReleaseUnpaid("Expired", "Reversed"));
        assertFalse(DojoPaymentStatePolicy.canReleaseUnpaid("Initiated", "Created"));
    }
}
