/*
 * Sums transaction counts and money amounts per currency code, keeping the currencies in the order
 * they were first added. Callers feed rows through add, then read either the per-currency totals
 * or the overall transaction count.
 */
package com.dratebex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HistoricalCurrencyAccumulator
{
    public static final class Totals
    {
        public final String currencyCode;
        public int transactionCount;
        public double subtotal;
        public double tax;
        public double total;

        private Totals(String currencyCode)
        {
            this.currencyCode = currencyCode;
        }
    }

    private final Map<String, Totals> byCurrency = new LinkedHashMap<>();

    public void add(String currencyCode, int transactionCount, double subtotal,
             double tax, double total)
    {
        // Codes are grouped after CurrencyProfile.normalize, so inputs it maps to the same code
        // share one Totals entry.
        String code = CurrencyProfile.normalize(currencyCode);
        Totals totals = byCurrency.get(code);
        if (totals == null)
        {
            totals = new Totals(code);
            byCurrency.put(code, totals);
        }

        // Negative counts are clamped to zero, but the subtotal, tax and total amounts are added
        // as given, including negatives.
        totals.transactionCount += Math.max(0, transactionCount);
        totals.subtotal += subtotal;
        totals.tax += tax;
        totals.total += total;
    }

    public List<Totals> totals()
    {
        // The list is new, but it holds the same Totals objects, so later add calls change totals
        // already returned.
        return new ArrayList<>(byCurrency.values());
    }

    public int transactionCount()
    {
        int count = 0;
        for (Totals total : byCurrency.values()) count += total.transactionCount;
        return count;
    }
}
