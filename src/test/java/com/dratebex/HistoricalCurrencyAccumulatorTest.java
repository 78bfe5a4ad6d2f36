/*
 * Feeds HistoricalCurrencyAccumulator four rows under three codes in mixed spellings, then checks
 * the per-currency totals, their order and the overall transaction count.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class HistoricalCurrencyAccumulatorTest {
    @Test public void rowsAreSummedPerCurrencyInFirstSeenOrder() {
        HistoricalCurrencyAccumulator sums = new HistoricalCurrencyAccumulator();
        sums.add("eur", 2, 10, 2, 12);
        sums.add("GBP", 3, 20, 4, 24);
        // " EUR " is trimmed and upper-cased into the entry first created by "eur", and its
        // negative amounts reduce that entry.
        sums.add(" EUR ", -1, -5, -1, -6);
        sums.add("JPY", 1, 1, 0, 1);
        List<HistoricalCurrencyAccumulator.Totals> totals = sums.totals();
        // Only two entries come back, although three codes were added.
        assertEquals(2, totals.size());
        assertEquals("EUR", totals.get(0).currencyCode);
        assertEquals(2, totals.get(0).transactionCount);
        assertEquals(6, totals.get(0).total, 1e-9);
        assertEquals(1, totals.get(0).tax, 1e-9);
        assertEquals(21, totals.get(1).subtotal, 1e-9);
        assertEquals(6, sums.transactionCount());
    }
}
