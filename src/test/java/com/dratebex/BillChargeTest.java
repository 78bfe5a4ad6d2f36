/*
 * Tests that BillCharge recognises charge captions, reads a service-charge percentage written
 * after the SERVICE prefix, and prices a charge to the penny.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BillChargeTest {
    @Test public void serviceChargeIsReadFromItsCaptionAndPricedToThePenny() {
        String caption = BillCharge.SERVICE + "12.5";
        assertTrue(BillCharge.isCharge(caption));
        assertEquals(12.5, BillCharge.serviceRate(caption), 0);
        // 12.5% of 45.67 is 5.70875, which rounds to 5.71.
        assertEquals(5.71, BillCharge.amount(45.67, BillCharge.serviceRate(caption)), 0);
    }

    @Test public void captionsThatAreNotServiceChargesGiveNoRate() {
        // "[GRATUITY]" is a charge only as the whole caption, and it carries no rate. A
        // non-numeric rate also reads as 0.
        assertTrue(BillCharge.isCharge("[GRATUITY]"));
        assertFalse(BillCharge.isCharge("[GRATUITY] extra"));
        assertFalse(BillCharge.isCharge(null));
        assertEquals(0, BillCharge.serviceRate("[GRATUITY]"), 0);
        assertEquals(0, BillCharge.serviceRate(BillCharge.SERVICE + "ten"), 0);
    }

    @Test public void negativeBaseChargesNothingAndBadPercentagesAreRefused() {
        // A negative base charges nothing and 100% is allowed. A rate of 0, a rate over 100, a NaN
        // rate and an infinite base are all refused.
        assertEquals(0, BillCharge.amount(-10, 10), 0);
        assertEquals(10.0, BillCharge.amount(10, 100), 0);
        for (double bad : new double[] {0, 100.5, Double.NaN}) {
            assertThrows(IllegalArgumentException.class, () -> BillCharge.amount(10, bad));
        }
        assertThrows(IllegalArgumentException.class, () -> BillCharge.amount(Double.POSITIVE_INFINITY, 10));
    }
}
