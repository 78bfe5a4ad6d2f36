/*
 * Tests ExternalCardRefundPolicy, which gates refunds taken on an external card terminal.
 * requireOperator checks the selected terminal and the signed-on clerk. requireConfirmedDraft
 * checks that the draft bill, the saved-payment state and the amount in pence still match what the
 * clerk confirmed. Each refusal is an IllegalStateException whose message tells the clerk what to
 * do, and refused() returns that message. clerk() and draft() build a passing pair: user 4,
 * allowed refunds, and an open 12.50 draft owned by user 4.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;
import org.junit.Test;

public class ExternalCardRefundPolicyTest {
    private static Models.PosUser clerk() {
        Models.PosUser user = new Models.PosUser();
        user.id = 4;
        user.allowRefunds = true;
        return user;
    }

    private static Models.BillSummary draft() {
        Models.BillSummary bill = new Models.BillSummary();
        bill.userId = 4;
        bill.status = "open";
        bill.paymentMethod = ExternalCardRefundPolicy.DRAFT_METHOD;
        bill.total = 12.5;
        return bill;
    }

    private static String refused(Runnable check) {
        return assertThrows(IllegalStateException.class, check::run).getMessage();
    }

    @Test public void clerkConfirmsTheDraftForItsExactTotal() {
        assertTrue(ExternalCardRefundPolicy.isDraft(draft()));
        // Lowercase "external" is accepted, and 1250 pence matches the 12.5 total.
        ExternalCardRefundPolicy.requireConfirmedDraft("external", clerk(), draft(), 1250, false, false);
    }

    @Test public void wrongTerminalOrClerkIsRefused() {
        // Any other terminal value is refused with a message asking for External.
        assertTrue(refused(() -> ExternalCardRefundPolicy.requireOperator("SUMUP", clerk())).startsWith("Select External"));
        String clerkMessage = "Sign on with a clerk allowed to use refunds.";
        assertEquals(clerkMessage, refused(() -> ExternalCardRefundPolicy.requireOperator("EXTERNAL", null)));
        // Each clerk fails one condition: id 0, inactive, no refund right or trainee type. Each
        // gets the same message as no clerk at all.
        Models.PosUser[] users = {clerk(), clerk(), clerk(), clerk()};
        users[0].id = 0;
        users[1].isActive = false;
        users[2].allowRefunds = false;
        users[3].userType = "trainee";
        for (Models.PosUser user : users) {
            assertEquals(clerkMessage, refused(() -> ExternalCardRefundPolicy.requireOperator("EXTERNAL", user)));
        }
    }

    @Test public void changedDraftPendingPaymentOrAmountIsRefused() {
        Models.BillSummary closed = draft();
        // The draft status "open" is lowercase, yet "CLOSED" is not a draft.
        closed.status = "CLOSED";
        assertFalse(ExternalCardRefundPolicy.isDraft(closed));
        Models.BillSummary otherClerk = draft();
        otherClerk.userId = 5;
        // A missing bill, a closed bill and another clerk's bill all give the same "changed"
        // message.
        for (Models.BillSummary bill : new Models.BillSummary[] {null, closed, otherClerk}) {
            assertTrue(refused(() -> ExternalCardRefundPolicy.requireConfirmedDraft("EXTERNAL", clerk(), bill, 1250,
                    false, false)).startsWith("The clerk or external card refund changed"));
        }
        // Setting the last flag refuses an otherwise valid draft until the saved payment is
        // resolved.
        assertTrue(refused(() -> ExternalCardRefundPolicy.requireConfirmedDraft("EXTERNAL", clerk(), draft(), 1250,
                false, true)).startsWith("Resolve the saved payment"));
        Models.BillSummary zero = draft();
        // 0.004 rounds to zero pence. Confirming 0 for it is still refused, just as 1249 against
        // 1250 is.
        zero.total = 0.004;
        assertTrue(refused(() -> ExternalCardRefundPolicy.requireConfirmedDraft("EXTERNAL", clerk(), draft(), 1249,
                false, false)).startsWith("The refund amount changed"));
        assertTrue(refused(() -> ExternalCardRefundPolicy.requireConfirmedDraft("EXTERNAL", clerk(), zero, 0,
                false, false)).startsWith("The refund amount changed"));
    }
}
