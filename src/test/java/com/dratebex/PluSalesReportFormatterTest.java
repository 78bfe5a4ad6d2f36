/*
 * Checks the lines produced by PluSalesReportFormatter.format: From and To headers, then PLU,
 * Addon and Option sections with empty-section messages. An Other Modifier section appears only
 * when such items exist. Per-currency totals and a closing refund warning follow a rule line.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import com.dratebex.PluSalesReportFormatter.Item;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class PluSalesReportFormatterTest {
    @Test public void reportListsEachSectionAndOneTotal() {
        // The Scone has zero quantity and is absent from the expected lines. The option item has a
        // blank code, so it prints as "Unknown code".
        List<String> lines = PluSalesReportFormatter.format("01/12/2026", "16/12/2026", Arrays.asList(
                new Item("PLU", "101", "Latte", "GBP", 20, 3.2, 64),
                new Item("option_item", "", "Oat milk", "GBP", 2.5, 0.4, 1),
                new Item("PLU", "102", "Scone", "GBP", 0, 2, 0)));
        // The single total £65.00 is the Latte's 64 plus the oat milk's 1; no currency code is
        // named because all items are GBP.
        assertEquals(Arrays.asList("From: 01/12/2026", "To: 16/12/2026", "", "PLU Sales", "101: Latte",
                "Qty 20 @ \u00A33.20 = \u00A364.00", "", "Addon Sales", "No addon sales in this period.", "",
                "Option Sales", "Unknown code: Oat milk", "Qty 2.5 @ \u00A30.40 = \u00A31.00", "",
                "------------------------------------------------", "Total value: \u00A365.00",
                PluSalesReportFormatter.REFUND_WARNING), lines);
    }

    @Test public void currenciesAreTotalledApartAndNamedWhenMixed() {
        List<String> lines = PluSalesReportFormatter.format(null, " ", Arrays.asList(
                new Item("ADDON", "A1", "Syrup", "eur", 1, 0.5, 0.5),
                new Item("PLU", "101", "Latte", "GBP", 1, 3, 3),
                new Item("PLU", "103", "Tea", "EUR", 1, 2, 2)));
        // Null and blank dates both print as "-".
        assertEquals("From: -", lines.get(0));
        assertEquals("To: -", lines.get(1));
        int end = lines.size();
        // Lower-case "eur" is grouped with "EUR", so the EUR total is 0.50 + 2 = 2.50. With two
        // currencies present, each total line names its code.
        assertEquals("Total value (GBP): \u00A33.00", lines.get(end - 3));
        assertEquals("Total value (EUR): \u20AC2.50", lines.get(end - 2));
    }

    @Test public void otherSectionShowsOnlyWhenPresentAndEmptyReportTotalsZero() {
        List<String> lines = PluSalesReportFormatter.format("a", "b", Arrays.asList(
                new Item("other", "X", "Bag", "GBP", 1, Double.NaN, 0), null));
        // A NaN unit price and a null list entry must not break formatting. The other-type item
        // brings in this section at index 12, but the section still shows its empty message.
        assertEquals("Other Modifier Sales", lines.get(12));
        assertEquals("No other modifier sales in this period.", lines.get(13));
        assertEquals("Total value: \u00A30.00", lines.get(16));
        // A null list gives a 15-line skeleton. That is three header lines, three empty sections
        // of three lines each, then the rule, the total and the warning.
        assertEquals(15, PluSalesReportFormatter.format("a", "b", null).size());
    }
}
