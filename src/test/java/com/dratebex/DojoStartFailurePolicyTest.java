/*
 * Checks how DojoStartFailurePolicy reacts when starting a terminal payment throws. It first asks
 * sameAttempt whether the attempt that was started is still the saved current one. If so, the HTTP
 * status and the active flag choose RETRY, REVIEW or IGNORE. attempt() returns a new object on
 * each call, so changes to current never reach the started attempt it is compared with.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.DojoStartFailurePolicy.Action;
import com.dratebex.model.Models;

import org.junit.Test;

public class DojoStartFailurePolicyTest {
    private static Models.PendingCardPayment attempt() {
        Models.PendingCardPayment p = new Models.PendingCardPayment();
        p.billId = 42; p.provider = "DOJO"; p.foreignTransactionId = "MEGAL-42-1234567890123";
        p.amount = 12.5; p.dojoAccount = "acct"; p.dojoTerminal = "tm_counter1";
        return p;
    }

    @Test public void rejectedStartIsRetriedAndAnActiveOneGoesToReview() {
        Models.PendingCardPayment current = attempt();
        current.dojoPhase = "RETRYABLE";
        // On an inactive RETRYABLE attempt a 409 gives RETRY and a 500 gives IGNORE. Once the
        // attempt is active, the same 409 gives REVIEW.
        assertEquals(Action.RETRY, DojoStartFailurePolicy.action(attempt(), current, new DojoRequestException(409, "busy")));
        assertEquals(Action.IGNORE, DojoStartFailurePolicy.action(attempt(), current, new DojoRequestException(500, "down")));
        current.active = true;
        assertEquals(Action.REVIEW, DojoStartFailurePolicy.action(attempt(), current, new DojoRequestException(409, "busy")));
    }

    @Test public void anotherAttemptIsIgnored() {
        Models.PendingCardPayment current = attempt();
        // sameAttempt ignores the case of the provider, an amount difference of 1e-9, a different
        // bill number and a different phase.
        current.provider = "dojo"; current.amount = 12.500000001; current.billNo = 9; current.dojoPhase = "REJECTED";
        assertTrue(DojoStartFailurePolicy.sameAttempt(attempt(), current));
        // A different terminal makes it another attempt, so even a 409 is ignored.
        current.dojoTerminal = "tm_other01";
        assertFalse(DojoStartFailurePolicy.sameAttempt(attempt(), current));
        assertEquals(Action.IGNORE, DojoStartFailurePolicy.action(attempt(), current, new DojoRequestException(409, "busy")));
        Models.PendingCardPayment noBill = attempt();
        noBill.billId = 0;
        // A bill id of 0 never matches, even when the same object is compared with itself.
        assertFalse(DojoStartFailurePolicy.sameAttempt(noBill, noBill));
    }
}
