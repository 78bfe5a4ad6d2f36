/*
 * Supplies symbols, names, number formatting, parsing and cash denominations for GBP, USD and EUR.
 * Most methods go through normalize, which maps any null or unsupported code to GBP, so they never
 * fail on a bad code. isSupported and sameSupportedCurrency are the checks that reject unknown
 * codes. Amounts are carried as long minor units (pence or cents) except in format.
 */
package com.dratebex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public final class CurrencyProfile {

    public static final String GBP = "GBP";
    public static final String USD = "USD";
    public static final String EUR = "EUR";

    private CurrencyProfile() {}

    public static boolean isSupported(String code) {
        String normal = code == null ? "" : code.trim().toUpperCase(Locale.UK);
        return GBP.equals(normal) || USD.equals(normal) || EUR.equals(normal);
    }

    public static boolean sameSupportedCurrency(String expected, String actual) {
        // Both codes must be supported before they are compared. Without this check, two different
        // unknown codes would both normalize to GBP and match.
        return isSupported(expected) && isSupported(actual)
            && normalize(expected).equals(normalize(actual));
    }

    public static String normalize(String code) {
        String normal = code == null ? "" : code.trim().toUpperCase(Locale.UK);
        // For example, "usd " becomes "USD", while "JPY" or null becomes "GBP".
        return USD.equals(normal) || EUR.equals(normal) ? normal : GBP;
    }

    public static String symbol(String code) {
        switch (normalize(code)) {
            case USD:
                return "$";
            case EUR:
                return "\u20AC";
            case GBP:
            default:
                return "\u00A3";
        }
    }

    /** Amount prefix for receipts; euros are written as the currency code. */
    public static String receiptPrefix(String code) {
        // EUR gives "EUR " with a trailing space, while GBP gives "£" and USD gives "$".
        return EUR.equals(normalize(code)) ? EUR + " " : symbol(code);
    }

    public static String displayName(String code) {
        switch (normalize(code)) {
            case USD:
                return "US Dollars ($)";
            case EUR:
                return "Euros (\u20AC)";
            case GBP:
            default:
                return "British Pounds (\u00A3)";
        }
    }

    public static String format(double amount, String code) {
        // Locale.UK fixes a grouping comma and a decimal point for every currency. Because the
        // absolute value is formatted, the sign comes before the symbol: format(-1234.5, "EUR")
        // gives "-€1,234.50".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.UK);
        nf.setGroupingUsed(true);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        String sign = amount < 0 ? "-" : "";
        return sign + symbol(code) + nf.format(Math.abs(amount));
    }

    public static String formatMinor(long minor, String code) {
        // Converts through a double, so 12345 becomes 123.45 and "£123.45".
        return format(minor / 100.0, code);
    }

    public static long parseMinorUnits(String value) {
        // Unlike CashAmountParser, commas here are always dropped as grouping, empty input throws
        // instead of returning 0, negatives are accepted, and extra decimals are rounded HALF_UP:
        // "1,234.565" gives 123457.
        String clean = value == null ? "" : value.trim()
            .replace("\u00A3", "").replace("$", "").replace("\u20AC", "")
            .replace(",", "").trim();
        if (clean.isEmpty()) throw new IllegalArgumentException("Enter an amount.");
        try {
            return new BigDecimal(clean).setScale(2, RoundingMode.HALF_UP)
                .movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            throw new IllegalArgumentException("Enter a valid amount.");
        }
    }

    /**
     * Values are minor units, largest first, and line up index for index with
     * cashDenominationLabels for the same code. A new array is built on every call.
     */
    public static int[] cashDenominationsMinor(String code) {
        switch (normalize(code)) {
            case USD:
                return new int[]{10000, 5000, 2000, 1000, 500, 200, 100, 50, 25, 10, 5, 1};
            case EUR:
                return new int[]{5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};
            case GBP:
            default:
                return new int[]{5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};
        }
    }

    public static String[] cashDenominationLabels(String code) {
        switch (normalize(code)) {
            case USD:
                return new String[]{"$100", "$50", "$20", "$10", "$5", "$2", "$1",
                    "50\u00A2", "25\u00A2", "10\u00A2", "5\u00A2", "1\u00A2"};
            case EUR:
                return new String[]{"\u20AC50", "\u20AC20", "\u20AC10", "\u20AC5", "\u20AC2", "\u20AC1",
                    "50c", "20c", "10c", "5c", "2c", "1c"};
            case GBP:
            default:
                return new String[]{"\u00A350", "\u00A320", "\u00A310", "\u00A35", "\u00A32", "\u00A31",
                    "50p", "20p", "10p", "5p", "2p", "1p"};
        }
    }
}
