/*
 * Maps tender types and descriptions to report categories and display labels, comparing trimmed,
 * upper-cased text.
 */
package com.dratebex;

import java.util.Locale;

/** Classification and labels for tenders. */
public final class TenderReportingPolicy {
    private TenderReportingPolicy() {}

    public static String category(String tenderType, String description) {
        String type = text(tenderType);
        String text = type + " " + text(description);
        // Exact type matches for deposits and vouchers win first. After that, keywords are
        // searched across both type and description in the order ONLINE, CASH, CARD, so a
        // description holding both ONLINE and CARD reports as ONLINE.
        if (type.equals("TENDER_BOOKING_DEPOSIT")) return "DEPOSIT";
        if (type.equals("TENDER_VOUCHER") || type.equals("TENDER_LEGACY_VOUCHER") || type.equals("VOUCHER") ||
                type.equals("REFUND_VOUCHER")) return "VOUCHER";
        if (text.contains("ONLINE")) return "ONLINE";
        if (text.contains("CASH")) return "CASH";
        if (text.contains("CARD") || text.contains("SUMUP") || text.contains("DOJO") ||
                text.contains("WORLDPAY") || text.contains("PDQ") || text.contains("VISA") ||
                text.contains("MASTERCARD")) return "CARD";
        return "OTHER";
    }

    public static String cardCaption(String terminalLabel) {
        String label = text(terminalLabel);
        if (label.startsWith("DOJO")) return "DOJO Card";
        if (label.startsWith("SUMUP")) return "SUMUP Card";
        return "Card";
    }

    /** Removes a leading "Android " and turns a leading "External Card" into "Card". */
    public static String presentation(String label) {
        String clean = label == null ? "" : label.trim();
        // The lookahead keeps the following word, so "android card" becomes "card" while "Android
        // Pay" is left unchanged; both patterns ignore case.
        return clean.replaceFirst("(?i)^Android (?=Cash\\b|Card\\b|Cheque\\b|Voucher\\b)", "")
                .replaceFirst("(?i)^External Card\\b", "Card");
    }

    private static String text(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }
}
