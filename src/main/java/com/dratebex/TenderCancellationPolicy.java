/*
 * Checks whether a bill's partial tenders may be cleared at the till. validationError returns an
 * empty string when clearing is allowed, and otherwise the first reason that fails.
 * canClearLocally limits this to cash, cheque and legacy voucher tenders.
 */
package com.dratebex;

import java.util.Locale;

/** Rules for clearing partial tenders from a bill locally. */
public final class TenderCancellationPolicy {
    private TenderCancellationPolicy() {}

    public static boolean canClearLocally(String tenderType) {
        // Trimming and root-locale upper-casing let " tender_cash " match, while null never does.
        String type = tenderType == null ? "" : tenderType.trim().toUpperCase(Locale.ROOT);
        return "TENDER_CASH".equals(type) || "TENDER_CHEQUE".equals(type)
                || "TENDER_LEGACY_VOUCHER".equals(type);
    }

    public static String validationError(
            String status, double total, double remaining, boolean pendingCard, boolean hasRecord,
            Iterable<String> tenderTypes) {
        if (!"OPEN".equalsIgnoreCase(status) && !"STORED".equalsIgnoreCase(status)) {
            return "Select an open bill with a partial tender.";
        }
        if (pendingCard) {
            return "Resolve the pending card payment before changing this bill's tenders.";
        }
        // Amounts at or below 0.004 count as zero, which absorbs double rounding residue; NaN and
        // infinities are rejected too.
        if (!Double.isFinite(total) || !Double.isFinite(remaining) ||
                total <= .004 || remaining <= .004) {
            return "This bill has no partial tender to cancel.";
        }
        boolean any = false;
        for (String type : tenderTypes) {
            if (!canClearLocally(type)) {
                return "This bill includes a card payment, online payment, voucher or booking deposit. Resolve it through its payment or refund controls; it cannot be cleared here.";
            }
            any = true;
        }
        // An empty tender list fails even when the totals show a balance.
        if (!any) return "This bill has no partial tender to cancel.";
        return hasRecord ? "This bill has a card payment record. Resolve it before restarting payment." : "";
    }

}
