/*
 * Tests that CurrencyProfile formats and parses amounts for GBP, USD and EUR. Any other code falls
 * back to pounds for display, yet it is never reported as supported or as matching another code.
 * Each currency lists its cash denominations with labels in step.
 */
package com.dratebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CurrencyProfileTest {
    @Test public void amountsAreFormattedAndParsedForTheTillCurrency() {
        assertEquals("\u00A31,234.56", CurrencyProfile.formatMinor(123456, "GBP"));
        // The code is trimmed and read without case, and the minus sign goes before the euro
        // symbol.
        assertEquals("-\u20AC1,234.50", CurrencyProfile.format(-1234.5, " eur"));
        // Euro receipts use the code "EUR " as a prefix, while dollars use the symbol.
        assertEquals("EUR ", CurrencyProfile.receiptPrefix("EUR"));
        assertEquals("$", CurrencyProfile.receiptPrefix("usd"));
        // Three decimals are rounded: .565 gives 123457. "-2.5" gives −250.
        assertEquals(123457L, CurrencyProfile.parseMinorUnits("\u00A31,234.565"));
        assertEquals(-250L, CurrencyProfile.parseMinorUnits("-2.5"));
    }

    @Test public void unknownCodesFallBackToPoundsButNeverMatch() {
        // JPY is shown as pounds but is not supported, and two unsupported codes never match each
        // other.
        assertEquals("GBP", CurrencyProfile.normalize("JPY"));
        assertEquals("British Pounds (\u00A3)", CurrencyProfile.displayName(null));
        assertFalse(CurrencyProfile.isSupported("JPY"));
        assertFalse(CurrencyProfile.sameSupportedCurrency("JPY", "CHF"));
        assertFalse(CurrencyProfile.sameSupportedCurrency("GBP", "EUR"));
        assertTrue(CurrencyProfile.sameSupportedCurrency(" usd", "USD"));
    }

    @Test public void denominationsLineUpWithTheirLabels() {
        assertArrayEquals(new int[]{10000, 5000, 2000, 1000, 500, 200, 100, 50, 25, 10, 5, 1},
                CurrencyProfile.cashDenominationsMinor("USD"));
        for (String code : new String[] {"GBP", "USD", "EUR"}) {
            int[] values = CurrencyProfile.cashDenominationsMinor(code);
            String[] labels = CurrencyProfile.cashDenominationLabels(code);
            assertEquals(values.length, labels.length);
            for (int i = 0; i < values.length; i++) {
                // Values of 100 minor units or more read as the symbol and whole units, so 2000
                // gives symbol + "20". Smaller values are the number followed by ¢, c or p.
                String expected = values[i] >= 100 ? CurrencyProfile.symbol(code) + values[i] / 100
                        : values[i] + ("USD".equals(code) ? "\u00A2" : "EUR".equals(code) ? "c" : "p");
                assertEquals(expected, labels[i]);
            }
        }
    }

    @Test public void emptyOrNonNumericAmountsAreRefused() {
        // Symbol-only input and text with a unit letter get different messages.
        assertEquals("Enter an amount.", assertThrows(IllegalArgumentException.class,
                () -> CurrencyProfile.parseMinorUnits(" \u00A3 ")).getMessage());
        assertEquals("Enter a valid amount.", assertThrows(IllegalArgumentException.class,
                () -> CurrencyProfile.parseMinorUnits("12p")).getMessage());
    }
}
