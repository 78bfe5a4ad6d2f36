/*
 * Tests that CashAmountParser.parsePence turns typed cash with currency symbols and either a comma
 * or a dot as the decimal mark into whole pence. The digit groups decide which mark is the decimal
 * one.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CashAmountParserTest {
    @Test public void typedCashBecomesWholePence() {
        assertEquals(1250L, CashAmountParser.parsePence("\u00A312.50"));
        // A comma followed by one digit is a decimal mark: "12,5" is 1250.
        assertEquals(1250L, CashAmountParser.parsePence("12,5"));
        assertEquals(2000L, CashAmountParser.parsePence(" \u20AC 20 "));
    }

    @Test public void decimalMarkAndGroupingAreWorkedOut() {
        // With both marks, the last one is decimal. Repeated dots, or a single comma before three
        // digits, are grouping: "1,234" gives 123400. A lone ".5" gives 50.
        assertEquals(123456L, CashAmountParser.parsePence("1.234,56"));
        assertEquals(123456L, CashAmountParser.parsePence("$1,234.56"));
        assertEquals(123456700L, CashAmountParser.parsePence("1.234.567"));
        assertEquals(123400L, CashAmountParser.parsePence("1,234"));
        assertEquals(50L, CashAmountParser.parsePence(".5"));
    }

    @Test public void blankOrSymbolOnlyCountsAsZero() {
        // Null or symbol-only input counts as zero instead of failing.
        assertEquals(0L, CashAmountParser.parsePence(null));
        assertEquals(0L, CashAmountParser.parsePence(" \u00A3 "));
    }

    @Test public void negativeAmbiguousAndMalformedTextIsRefused() {
        // A negative amount gets its own message, apart from malformed text.
        assertEquals("Enter a positive amount",
                assertThrows(IllegalArgumentException.class, () -> CashAmountParser.parsePence("-5")).getMessage());
        // Refused: a bare sign or letters, a trailing mark, more than two decimals, misplaced
        // groups, mixed marks in the wrong pattern, and a number too large.
        for (String bad : new String[] {"-", "12a", "12.", "1.2345", "1234,567", "1,23,456", "1,234.5.6",
                "1.234,567", "99999999999999999999"}) {
            assertEquals(bad, "Enter a currency amount",
                    assertThrows(IllegalArgumentException.class, () -> CashAmountParser.parsePence(bad)).getMessage());
        }
    }
}
