/*
 * Checks how TenderReportingPolicy maps tender codes and labels to report categories, receipt
 * captions and presentation text.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TenderReportingPolicyTest {
    @Test public void tendersFallIntoReportCategories() {
        // The code is trimmed and its case ignored, and deposit and voucher codes win over
        // whatever the label says.
        assertEquals("DEPOSIT", TenderReportingPolicy.category(" tender_booking_deposit ", "Cash deposit"));
        assertEquals("VOUCHER", TenderReportingPolicy.category("REFUND_VOUCHER", "card"));
        assertEquals("ONLINE", TenderReportingPolicy.category("TENDER_CARD", "Online card"));
        // A cash code also outweighs a label that mentions cards.
        assertEquals("CASH", TenderReportingPolicy.category("TENDER_CASH", "Card reader offline"));
        // For a generic code a card-like label gives CARD, while no code and a non-card label give
        // OTHER.
        assertEquals("CARD", TenderReportingPolicy.category("TENDER_OTHER", "Visa debit"));
        assertEquals("OTHER", TenderReportingPolicy.category(null, "Cheque"));
    }

    @Test public void terminalLabelsBecomeReceiptCaptions() {
        // The caption is the label's first word in upper case plus " Card", or just "Card" for
        // null.
        assertEquals("DOJO Card", TenderReportingPolicy.cardCaption(" dojo go"));
        assertEquals("SUMUP Card", TenderReportingPolicy.cardCaption("SumUp Air"));
        assertEquals("Card", TenderReportingPolicy.cardCaption(null));
        // presentation turns " android card" into "card" and drops a leading "External ", but
        // keeps "Android Pay" whole. Null gives an empty string.
        assertEquals("card", TenderReportingPolicy.presentation(" android card"));
        assertEquals("Android Pay", TenderReportingPolicy.presentation("Android Pay"));
        assertEquals("Card (Worldpay)", TenderReportingPolicy.presentation("External Card (Worldpay)"));
        assertEquals("", TenderReportingPolicy.presentation(null));
    }
}
