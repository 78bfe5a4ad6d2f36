/*
 * Builds and reads button action strings for percentage discounts. A prefix marks whether manager
 * approval is needed, and the remainder is a normalized percentage. function produces the string
 * that isDiscount and requiresManager later test.
 */
package com.dratebex;

import java.math.BigDecimal;

final class DiscountButtonValue {

    static final String STANDARD_PREFIX = "DISCOUNT:";
    static final String MANAGER_PREFIX = "DISCOUNT_MANAGER:";

    private DiscountButtonValue() { }

    static boolean isDiscount(String onPress) {
        // The two prefixes differ at their ninth character (':' versus '_'), so a manager value
        // never matches STANDARD_PREFIX.
        return onPress != null && (onPress.startsWith(STANDARD_PREFIX)
            || onPress.startsWith(MANAGER_PREFIX));
    }

    static boolean requiresManager(String onPress) {
        return onPress != null && onPress.startsWith(MANAGER_PREFIX);
    }

    static String function(String percent, boolean requiresManager) {
        return (requiresManager ? MANAGER_PREFIX : STANDARD_PREFIX)
            + normalize(percent);
    }

    static String normalize(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.endsWith("%")) clean = clean.substring(0, clean.length() - 1).trim();
        // Only unsigned plain decimals pass, after trimming and removing one trailing '%'. Signs,
        // exponents and commas are rejected.
        if (!clean.matches("[0-9]+(?:\\.[0-9]+)?")) throw invalid();
        BigDecimal percent = new BigDecimal(clean).stripTrailingZeros();
        // Checked after trailing zeros are stripped. " 12.50 %" gives "12.5", "100.00" gives "100"
        // through toPlainString, and "0.00001" fails the four-decimal limit.
        if (percent.signum() <= 0 || percent.compareTo(new BigDecimal("100")) > 0
                || percent.scale() > 4) throw invalid();
        return percent.toPlainString();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Enter a percentage above 0 and up to 100, with up to four decimal places.");
    }
}
