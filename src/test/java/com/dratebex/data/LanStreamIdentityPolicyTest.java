/*
 * Checks decide, which compares a stored stream id and epoch with an offered pair and answers
 * INITIAL_BIND, UNCHANGED or ROTATE, throwing for malformed offers.
 */
package com.dratebex.data;

import static com.dratebex.data.LanStreamIdentityPolicy.Decision.INITIAL_BIND;
import static com.dratebex.data.LanStreamIdentityPolicy.Decision.ROTATE;
import static com.dratebex.data.LanStreamIdentityPolicy.Decision.UNCHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LanStreamIdentityPolicyTest {
    private static final String ID = "stream-0123456789abcdef";

    @Test public void bindsOnceAndThenKeepsOrRotates() {
        // With nothing stored and the last flag true, the offer binds. The same id, trimmed, with
        // the same epoch is unchanged, while a new epoch or a different id rotates.
        assertEquals(INITIAL_BIND, LanStreamIdentityPolicy.decide(null, 0, ID, 1, true));
        assertEquals(UNCHANGED, LanStreamIdentityPolicy.decide(ID, 1, " " + ID + " ", 1, false));
        assertEquals(ROTATE, LanStreamIdentityPolicy.decide(ID, 1, ID, 2, true));
        assertEquals(ROTATE, LanStreamIdentityPolicy.decide(ID, 1, ID + "x", 1, true));
    }

    @Test public void unpairedFirstOfferRotatesInsteadOfBinding() {
        // With the last flag false, a blank stored id rotates rather than binding.
        assertEquals(ROTATE, LanStreamIdentityPolicy.decide(" ", 0, ID, 1, false));
    }

    @Test public void malformedOffersThrow() {
        // Refused offers: an id that is too short, one with a control character, one over 100
        // characters, and epochs 0 and 10,000.
        String[] ids = {"short-id", "stream\n0123456789abcdef", "x".repeat(101), ID, ID};
        int[] epochs = {1, 1, 1, 0, 10_000};
        for (int i = 0; i < ids.length; i++) {
            try {
                LanStreamIdentityPolicy.decide(ID, 1, ids[i], epochs[i], true);
                fail("accepted offer " + i);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
