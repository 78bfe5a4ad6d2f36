/*
 * Rebuilds a printable bill from a stored JSON package with StoredBillPrint and checks the derived
 * money figures, the notice chosen by the reprint flag, the fallbacks for missing keys, and the
 * exceptions for a missing total or lines array. Each test starts from a fresh stored() package
 * and edits it, so a change made in one case does not leak into another.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredBillPrintTest {
    /**
     * The package has a total of 25 with 4.17 tax, one line with a modifier, cash 10 and card 20
     * tenders, and one card payment record.
     */
    private static JSONObject stored() throws JSONException {
        return new JSONObject().put("till_name", "Bar till").put("clerk_name", "Ann")
                .put("bill", new JSONObject().put("source_bill_no", 118).put("table_name", "T4").put("covers", 2)
                        .put("total", 25.0).put("tax", 4.17).put("currency_code", "EUR"))
                .put("lines", new JSONArray().put(new JSONObject().put("product_id", 7).put("product_name", "Burger")
                        .put("qty", 2).put("unit_price", 10).put("line_total", 21).put("modifiers", new JSONArray()
                                .put(new JSONObject().put("modifier_name", "Cheese").put("qty", 2).put("price_delta", 0.5)))))
                .put("tenders", new JSONArray().put(new JSONObject().put("tender_code", "CASH").put("amount", 10))
                        .put(new JSONObject().put("tender_code", "CARD").put("amount", 20)))
                .put("card_payments", new JSONArray().put(new JSONObject().put("provider", "DOJO").put("amount", 20)
                        .put("checkout_id", "pi_abcdef12")));
    }

    @Test public void storedPackageIsRebuiltForAReprint() throws JSONException {
        // Passing true selects the shared-copy notice, which names the till taken from till_name.
        StoredBillPrint print = new StoredBillPrint(stored(), true);
        assertEquals("SHARED BILL COPY - last received from Bar till", print.bill.printNotice);
        assertEquals(118, print.bill.displayBillNo);
        assertEquals("EUR", print.bill.currencyCode);
        assertEquals("STORED", print.bill.status);
        // The subtotal is the total minus tax: 25 - 4.17 = 20.83.
        assertEquals(20.83, print.bill.subtotal, 1e-9);
        // Paid is the sum of the tenders, 10 + 20 = 30, so the balance is 25 - 30 = -5, and an
        // overpayment is left negative rather than clamped.
        assertEquals(30.0, print.bill.paidAmount, 1e-9);
        assertEquals(-5.0, print.bill.balanceDue, 1e-9);
        assertEquals("Burger", print.lines.get(0).productName);
        // The line has no multiplier key, so the multiplier defaults to 1.
        assertEquals(1.0, print.lines.get(0).stockMultiplier, 0);
        assertEquals("Cheese", print.lines.get(0).modifiers.get(0).modifierName);
        assertEquals(2, print.tenders.size());
        assertEquals("pi_abcdef12", print.cards.get(0).checkoutId);
    }

    @Test public void localCopyAndTakeawayCheckNumberFallback() throws JSONException {
        // The takeaway object supplies a check number because the bill has none of its own.
        JSONObject stored = stored().put("takeaway", new JSONObject().put("check_number", 31));
        stored.remove("tenders");
        StoredBillPrint print = new StoredBillPrint(stored, false);
        // false gives the plain BILL notice.
        assertEquals("BILL", print.bill.printNotice);
        assertEquals(31, print.bill.checkNumber);
        // With the tenders removed nothing counts as paid, so the whole total of 25 stays due.
        assertEquals(25.0, print.bill.balanceDue, 1e-9);
        // A check_number on the bill takes precedence over the takeaway one.
        stored.getJSONObject("bill").put("check_number", 12);
        assertEquals(12, new StoredBillPrint(stored, false).bill.checkNumber);
        // Without tax, the subtotal equals the full total.
        stored.getJSONObject("bill").remove("tax");
        assertEquals(25.0, new StoredBillPrint(stored, false).bill.subtotal, 1e-9);
    }

    @Test public void billTotalAndLinesAreRequired() throws JSONException {
        JSONObject noTotal = stored();
        noTotal.getJSONObject("bill").remove("total");
        // The total is required, and its absence throws instead of defaulting to zero.
        assertThrows(JSONException.class, () -> new StoredBillPrint(noTotal, false));
        JSONObject noLines = stored();
        noLines.remove("lines");
        // A package without lines throws in the same way.
        assertThrows(JSONException.class, () -> new StoredBillPrint(noLines, false));
    }
}
