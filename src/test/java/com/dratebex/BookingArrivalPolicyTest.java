/*
 * Tests BookingArrivalPolicy: a 64-hex guest identity key built from email, phone and birth date,
 * bounds on booked item values, whether a deposit in pence exceeds a bill total, and matching an
 * arrival by id and sequence.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BookingArrivalPolicyTest {
    @Test public void guestIdentityKeyIgnoresEmailCaseAndOuterSpaces() {
        String key = BookingArrivalPolicy.identityKey("Guest@Example.com ", " 07700900123", "14/03/1990");
        assertTrue(key.matches("[0-9a-f]{64}"));
        // Email case and outer spaces on any field don't change the key, but one changed phone
        // digit does.
        assertEquals(key, BookingArrivalPolicy.identityKey("guest@example.com", "07700900123", "14/03/1990 "));
        assertNotEquals(key, BookingArrivalPolicy.identityKey("guest@example.com", "07700900124", "14/03/1990"));
        // Null fields give the same key as empty strings.
        assertEquals(BookingArrivalPolicy.identityKey("", "", ""), BookingArrivalPolicy.identityKey(null, null, null));
    }

    @Test public void itemValuesOutsideTheirBoundsAreRefused() {
        // Each value at its upper bound is accepted. Below, the first value fails at 0, 10,000.5
        // and NaN, the second at −1 and 100,000,001, and the third at 1.2 and −0.1.
        BookingArrivalPolicy.validateItem(10_000, 100_000_000L, 1);
        double[][] bad = {{0, 100, 0.2}, {10_000.5, 100, 0.2}, {Double.NaN, 100, 0.2}, {1, -1, 0.2},
                {1, 100_000_001L, 0.2}, {1, 100, 1.2}, {1, 100, -0.1}};
        for (double[] item : bad) {
            assertThrows(IllegalArgumentException.class,
                    () -> BookingArrivalPolicy.validateItem(item[0], (long) item[1], item[2]));
        }
    }

    @Test public void depositExceedsBillOnlyAboveTheRoundedTotal() {
        // 1234 pence equals 12.34 and so does not exceed it, while 1235 does.
        assertFalse(BookingArrivalPolicy.depositExceedsBill(1234, 12.34));
        assertTrue(BookingArrivalPolicy.depositExceedsBill(1235, 12.34));
    }

    @Test public void arrivalMatchesOnlyTheSamePositiveIdAndSequence() {
        assertTrue(BookingArrivalPolicy.matchesArrival(42, 3, 42, 3));
        assertFalse(BookingArrivalPolicy.matchesArrival(42, 3, 42, 4));
        // Ids and sequences must both be equal, and a zero id never matches even against itself.
        assertFalse(BookingArrivalPolicy.matchesArrival(0, 0, 0, 0));
    }
}
