/*
 * Checks ForcedUpdatePolicy.blocked, which takes six flags and returns "" when a forced update may
 * proceed, or a message naming the reason it must wait. When several flags block, the message
 * comes from the one checked first.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ForcedUpdatePolicyTest {
    @Test public void updateGoesAheadOnlyWhenNoEntryWouldBeLost() {
        assertEquals("", ForcedUpdatePolicy.blocked(false, false, false, false, false, false));
        // With the fifth flag set, the sixth flag decides whether the update waits for the current
        // payment.
        assertEquals("", ForcedUpdatePolicy.blocked(false, false, false, false, true, true));
        assertTrue(ForcedUpdatePolicy.blocked(false, false, false, false, true, false).startsWith("Waiting for the current payment"));
    }

    @Test public void firstBlockingReasonWins() {
        // With every blocking flag set, the refund screen reason is the one reported.
        assertTrue(ForcedUpdatePolicy.blocked(true, true, true, true, true, false).contains("refund screen"));
        assertTrue(ForcedUpdatePolicy.blocked(false, false, true, true, true, false).contains("cash entry"));
        assertTrue(ForcedUpdatePolicy.blocked(false, true, false, false, false, false).contains("cash entry"));
        assertTrue(ForcedUpdatePolicy.blocked(false, false, false, true, true, false).contains("keypad entry"));
    }
}
