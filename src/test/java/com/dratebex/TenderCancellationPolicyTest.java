/*
 * Checks TenderCancellationPolicy.validationError, which returns an empty string when a bill's
 * partial tenders may be cleared and otherwise the first blocking reason, checked in a fixed
 * order.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class TenderCancellationPolicyTest {
    private static final String NONE = "This bill has no partial tender to cancel.";

    @Test public void cashPartTenderOnOpenBillMayBeCleared() {
        // A lower-case status is accepted, tender codes are matched ignoring case and surrounding
        // spaces, and cash, cheque and legacy voucher codes may all be cleared.
        assertEquals("", TenderCancellationPolicy.validationError("stored", 20, 5, false, false,
                Arrays.asList(" tender_cash ", "TENDER_CHEQUE", "TENDER_LEGACY_VOUCHER")));
        // A null code is not clearable.
        assertFalse(TenderCancellationPolicy.canClearLocally(null));
    }

    @Test public void eachBlockingReasonIsReportedFirstFirst() {
        // A closed bill is reported first, even though both card flags are also set.
        assertTrue(TenderCancellationPolicy.validationError("CLOSED", 20, 5, true, true, null).startsWith("Select an open bill"));
        assertTrue(TenderCancellationPolicy.validationError("OPEN", 20, 5, true, true, null).startsWith("Resolve the pending card"));
        // A paid amount of 0.004, or a NaN total, counts as no partial tender, and this check
        // comes before the card-record flag.
        assertEquals(NONE, TenderCancellationPolicy.validationError("OPEN", 20, 0.004, false, true, null));
        assertEquals(NONE, TenderCancellationPolicy.validationError("OPEN", Double.NaN, 5, false, true, null));
        // One card tender in the list blocks clearing.
        assertTrue(TenderCancellationPolicy.validationError("OPEN", 20, 5, false, false,
                Arrays.asList("TENDER_CASH", "TENDER_CARD")).contains("cannot be cleared here"));
        assertEquals(NONE, TenderCancellationPolicy.validationError("OPEN", 20, 5, false, false, Collections.emptyList()));
        // The card-record flag blocks even a list of cash only.
        assertTrue(TenderCancellationPolicy.validationError("OPEN", 20, 5, false, true,
                Arrays.asList("TENDER_CASH")).startsWith("This bill has a card payment record"));
    }
}
