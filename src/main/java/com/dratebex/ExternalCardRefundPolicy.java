/*
 * Checks that a card refund recorded on the till, with the money returned on a standalone
 * terminal, may go ahead. isDraft recognises the open bill used for such a refund, and
 * requireOperator checks the terminal choice and the clerk. requireConfirmedDraft repeats those
 * checks and adds ownership, payment-state and amount checks right before settlement.
 */
package com.dratebex;

import com.dratebex.model.Models;

/** Guards an operator-confirmed card refund that moves no processor funds. */
public final class ExternalCardRefundPolicy {
    public static final String DRAFT_METHOD = "EXTERNAL_CARD_REFUND_DRAFT";
    public static final String AUDIT_NOTE = "External card refund confirmed by clerk; recorded on till only; "
            + "money returned using standalone terminal";
    public static final String REASON = "External card refund";
    private ExternalCardRefundPolicy() {}

    /** Whether the open bill is an operator-created external-card refund draft. */
    public static boolean isDraft(Models.BillSummary openBill) {
        return openBill != null && DRAFT_METHOD.equals(openBill.paymentMethod)
                && "OPEN".equalsIgnoreCase(openBill.status);
    }

    /** Requires the one selected non-integrated terminal and a current allowed clerk. */
    public static void requireOperator(String selectedTerminalName, Models.PosUser user) {
        if (!"EXTERNAL".equalsIgnoreCase(selectedTerminalName)) {
            throw new IllegalStateException("Select External terminal (manual) before recording an external card refund.");
        }
        // The clerk must be saved, active, allowed to refund and not a trainee.
        if (user == null || user.id <= 0 || !user.isActive || !user.allowRefunds
                || "TRAINEE".equalsIgnoreCase(user.userType)) {
            throw new IllegalStateException("Sign on with a clerk allowed to use refunds.");
        }
    }

    /** Revalidates the draft, operator, pending-safety and exact amount immediately before settlement. */
    public static void requireConfirmedDraft(String selectedTerminalName, Models.PosUser user,
            Models.BillSummary openBill, long amountMinor, boolean pendingCardPayment, boolean startingCardCharge) {
        requireOperator(selectedTerminalName, user);
        // The draft must still belong to the clerk who is confirming it.
        if (!isDraft(openBill) || openBill.userId != user.id) {
            throw new IllegalStateException("The clerk or external card refund changed. Open the refund again.");
        }
        // Any saved or starting card charge blocks the refund until it is resolved.
        if (pendingCardPayment || startingCardCharge) {
            throw new IllegalStateException("Resolve the saved payment before recording this refund.");
        }
        // The confirmed amountMinor must equal the bill total in pence, so 12.50 needs exactly
        // 1250; non-finite or near-zero totals fail.
        if (!Double.isFinite(openBill.total) || openBill.total <= 0.004 || amountMinor <= 0
                || Math.round(openBill.total * 100d) != amountMinor) {
            throw new IllegalStateException("The refund amount changed. Confirm the current total again.");
        }
    }
}
