/*
 * Turns typed cash amounts into whole pence. normalise strips currency symbols and spaces, decides
 * whether '.' or ',' is the decimal mark, and removes thousands grouping, producing plain decimal
 * text. BigDecimal then scales that text by 100 exactly. Blank input counts as zero, while
 * ambiguous or malformed text throws IllegalArgumentException with one shared message.
 */
package com.dratebex;

import java.math.BigDecimal;
import java.util.regex.Pattern;

final class CashAmountParser {

    private CashAmountParser() { }

    /**
     * Parses common UK/EU/US currency text into integer pence without locale rounding.
     * More than two decimal digits, malformed grouping, and non-currency text fail closed.
     */
    static long parsePence(String rawInput) {
        String input = normalise(rawInput);
        // Null, blank or symbol-only input such as "£" reaches this point empty and yields 0
        // rather than an error.
        if (input.isEmpty()) return 0L;
        try {
            BigDecimal amount = new BigDecimal(input);
            // normalise keeps a leading sign, so "-5" arrives here as "-5" and is rejected as
            // negative.
            if (amount.signum() < 0) throw new IllegalArgumentException("Enter a positive amount");
            // longValueExact throws ArithmeticException, reported as "Enter a currency amount", if
            // the pence value does not fit in a long. For example, "12.5" becomes 1250.
            return amount.movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            throw new IllegalArgumentException("Enter a currency amount");
        }
    }

    private static String normalise(String rawInput) {
        String value = rawInput == null ? "" : rawInput.trim()
            .replace("\u00A3", "").replace("$", "")
            .replace("\u20AC", "").replace(" ", "");
        if (value.isEmpty()) return "";
        // Rejects a value that is only a sign, such as "-" or "+".
        if (signOffset(value) == value.length()) {
            throw new IllegalArgumentException("Enter a currency amount");
        }
        for (int i = signOffset(value); i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != ',') {
                throw new IllegalArgumentException("Enter a currency amount");
            }
        }

        int dots = count(value, '.');
        int commas = count(value, ',');
        if (dots > 0 && commas > 0) {
            // When both marks appear, the later one is the decimal mark. "1.234,56" takes ',' as
            // decimal and '.' as grouping, giving "1234.56", and "1,234.56" gives the same.
            char decimal = value.lastIndexOf('.') > value.lastIndexOf(',') ? '.' : ',';
            char group = decimal == '.' ? ',' : '.';
            if (count(value, decimal) != 1) {
                throw new IllegalArgumentException("Enter a currency amount");
            }
            int decimalStart = value.lastIndexOf(decimal);
            String fraction = value.substring(decimalStart + 1);
            if (!isDigits(fraction) || fraction.length() > 2) {
                throw new IllegalArgumentException("Enter a currency amount");
            }
            return normaliseWhole(value.substring(0, decimalStart), group) + "." + fraction;
        }

        char separator = 0;
        if (dots > 0) separator = '.';
        else if (commas > 0) separator = ',';
        int separatorCount = dots + commas;
        // With no separator the text must be digits with an optional sign. If a single kind of
        // mark appears several times, every copy is treated as grouping, so "1,234,567" and
        // "1.234.567" both become "1234567".
        if (separator == 0) return normaliseWhole(value, separator);
        if (separatorCount > 1) return normaliseWhole(value, separator);

        int separatorStart = value.indexOf(separator);
        String fraction = value.substring(separatorStart + 1);
        // A single mark followed by one or two digits is the decimal point, so "12,5" becomes
        // "12.5" and "12.50" stays "12.50".
        if (isDigits(fraction) && fraction.length() <= 2) {
            return normaliseWhole(value.substring(0, separatorStart), (char) 0)
                + "." + fraction;
        }
        // Exactly three digits after a lone mark are read as thousands grouping, so "1.234" means
        // 1234, not 1.234. Other tails such as "12." (empty fraction) or "1.2345" are rejected.
        if (fraction.length() == 3) return normaliseWhole(value, separator);
        throw new IllegalArgumentException("Enter a currency amount");
    }

    private static String normaliseWhole(String value, char group) {
        String sign = "";
        int signOffset = signOffset(value);
        if (signOffset == 1) {
            sign = value.substring(0, 1);
            value = value.substring(1);
        }
        // An empty whole part becomes "0", so ".5" becomes "0.5" and "-.5" becomes "-0.5", which
        // BigDecimal can parse.
        if (value.isEmpty()) return sign + "0";
        if (group == 0 || value.indexOf(group) < 0) {
            if (!isDigits(value)) throw new IllegalArgumentException("Enter a currency amount");
            return sign + value;
        }
        String[] groups = value.split(Pattern.quote(String.valueOf(group)), -1);
        // The first group may have one to three digits, and every later group must have exactly
        // three. "12,345" passes, while "1234,567" and "1,23" are rejected.
        if (groups.length < 2 || groups[0].isEmpty()
            || groups[0].length() > 3 || !isDigits(groups[0])) {
            throw new IllegalArgumentException("Enter a currency amount");
        }
        StringBuilder whole = new StringBuilder(sign).append(groups[0]);
        for (int i = 1; i < groups.length; i++) {
            if (groups[i].length() != 3 || !isDigits(groups[i])) {
                throw new IllegalArgumentException("Enter a currency amount");
            }
            whole.append(groups[i]);
        }
        return whole.toString();
    }

    private static int signOffset(String value) {
        return value.isEmpty() || (value.charAt(0) != '+'
            && value.charAt(0) != '-') ? 0 : 1;
    }

    private static int count(String value, char target) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) == target) count++;
        return count;
    }

    private static boolean isDigits(String value) {
        if (value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }
}
