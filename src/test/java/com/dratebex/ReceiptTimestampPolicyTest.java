/*
 * Checks ReceiptTimestampPolicy.display, which formats a time as dd/MM/yyyy HH:mm in the given
 * zone. It chooses between the adjusted time string, the occurred-at string and a fallback Date.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;

public class ReceiptTimestampPolicyTest {
    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");
    private static final Date FALLBACK = new Date(1_780_000_000_000L);

    @Test public void storedUtcTimeIsShownInTheTillsLocalTime() {
        // 12:30 UTC on 1 July is 13:30 in London under summer time. The adjusted time wins over
        // the occurred-at 09:00.
        assertEquals("01/07/2026 13:30",
                ReceiptTimestampPolicy.display(true, "2026-07-01 12:30:00", "2026-07-01 09:00:00", FALLBACK, LONDON));
    }

    @Test public void blankAdjustUsesOccurredAtAndBadOrUnadjustedUseFallback() {
        // A blank adjusted time falls through to the occurred-at string. In December London is on
        // UTC, so it reads 09:05 unchanged.
        assertEquals("16/12/2026 09:05",
                ReceiptTimestampPolicy.display(true, " ", "2026-12-16 09:05:00", FALLBACK, LONDON));
        String fallback = ReceiptTimestampPolicy.display(false, "2026-07-01 12:30:00", null, FALLBACK, LONDON);
        assertEquals("28/05/2026 21:26", fallback);
        // Month 13 fails to parse, giving the same fallback result as passing false for the first
        // flag.
        assertEquals(fallback, ReceiptTimestampPolicy.display(true, "2026-13-01 12:30:00", null, FALLBACK, LONDON));
    }
}
