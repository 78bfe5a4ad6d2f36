/*
 * Tests that BookingDepositAccounting reads pence from deposit markers at the start of a caption,
 * adds a redeemed deposit back into a bill's payment basis, and splits a settlement into three
 * totals. Inconsistent settlement inputs are refused.
 */
package com.dratebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BookingDepositAccountingTest {
    @Test public void depositMarkersAreReadFromCaptions() {
        assertEquals(2500L, BookingDepositAccounting.receivedPence("[BOOKING_DEPOSIT_RECEIPT:2500] Table 4"));
        assertEquals(2000L, BookingDepositAccounting.redeemedPence("[BOOKING_DEPOSIT_REDEEMED:2000:17]"));
        // The marker must open the caption. A leading zero, a ten-digit value or a null caption
        // gives 0.
        assertEquals(0L, BookingDepositAccounting.receivedPence("Deposit [BOOKING_DEPOSIT_RECEIPT:2500]"));
        assertEquals(0L, BookingDepositAccounting.receivedPence("[BOOKING_DEPOSIT_RECEIPT:0250]"));
        assertEquals(0L, BookingDepositAccounting.receivedPence("[BOOKING_DEPOSIT_RECEIPT:1234567890]"));
        assertEquals(0L, BookingDepositAccounting.redeemedPence(null));
    }

    @Test public void paymentBasisAddsRedeemedDepositToTheTotal() {
        // −500 plus a redeemed 2000 gives 2500, while a receipt marker leaves 500 unchanged.
        assertEquals(2500L, BookingDepositAccounting.paymentBasis(-500, "[BOOKING_DEPOSIT_REDEEMED:2000:5]"));
        assertEquals(500L, BookingDepositAccounting.paymentBasis(500, "[BOOKING_DEPOSIT_RECEIPT:2000]"));
    }

    @Test public void settlementSplitsRevenueAndRetainedDeposit() {
        // 12000 less 2000 is 10000, 3000 less 500 is 2500, and 10000 − 2500 is 7500. With zeros,
        // 12000 splits into 9000 and 3000.
        assertArrayEquals(new long[] {7500, 2500, 10000}, BookingDepositAccounting.settlement(12000, 3000, 2000, 500));
        assertArrayEquals(new long[] {9000, 3000, 12000}, BookingDepositAccounting.settlement(12000, 3000, 0, 0));
    }

    @Test public void inconsistentDepositOrVatIsRefused() {
        // Refused: a negative first value, a second or third above the first, a negative third,
        // and a fourth that is negative or equal to the third.
        long[][] bad = {{-1, 0, 0, 0}, {1000, 1001, 0, 0}, {1000, 0, 1001, 0}, {1000, 0, -1, 0},
                {1000, 500, 200, 200}, {1000, 500, 200, -1}};
        for (long[] row : bad) {
            assertThrows(IllegalArgumentException.class,
                    () -> BookingDepositAccounting.settlement(row[0], row[1], row[2], row[3]));
        }
    }
}
