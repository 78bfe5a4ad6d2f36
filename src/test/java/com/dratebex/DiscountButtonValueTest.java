/*
 * Checks the text code that a discount button stores. function() builds "DISCOUNT:" or
 * "DISCOUNT_MANAGER:" followed by a normalized percent, isDiscount and requiresManager read that
 * code back, and normalize refuses any percent outside its allowed form or range.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiscountButtonValueTest {
    @Test public void buttonCodeCarriesPercentAndManagerFlag() {
        // Spaces and the percent sign are stripped and trailing zeros are dropped, so " 12.50 %"
        // becomes 12.5 and "100.00" becomes 100.
        String manager = DiscountButtonValue.function(" 12.50 %", true);
        assertEquals("DISCOUNT_MANAGER:12.5", manager);
        assertTrue(DiscountButtonValue.isDiscount(manager));
        assertTrue(DiscountButtonValue.requiresManager(manager));
        String standard = DiscountButtonValue.function("100.00", false);
        assertEquals("DISCOUNT:100", standard);
        assertTrue(DiscountButtonValue.isDiscount(standard));
        assertFalse(DiscountButtonValue.requiresManager(standard));
        assertFalse(DiscountButtonValue.isDiscount("SUBTOTAL"));
        assertFalse(DiscountButtonValue.isDiscount(null));
    }

    @Test public void percentOutsideRangeOrFormIsRefused() {
        assertEquals("0.0001", DiscountButtonValue.normalize("0.0001"));
        // Zero, anything above 100, a fifth decimal place, exponent form and null are all refused,
        // while four decimal places are accepted.
        for (String bad : new String[] {"0", "100.01", "0.00001", "1e2", null}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> DiscountButtonValue.normalize(bad));
        }
    }
}
