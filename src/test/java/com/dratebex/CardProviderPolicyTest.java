package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests that CardProviderPolicy keeps five picker labels, stored ids and picker positions lined
 * up. It also checks that the active provider is resolved with a default chosen by a flag, and
 * that SumUp payment records and the Dojo sandbox banner are recognised.
 */
public class CardProviderPolicyTest {
    @Test public void pickerPositionsLabelsAndStoredIdsLineUp() {
        String[] labels = CardProviderPolicy.providerLabels();
        assertEquals(5, labels.length);
        for (int i = 0; i < labels.length; i++) {
            String id = CardProviderPolicy.providerIdAt(i);
            // Each id maps back to its own position even when padded and lower-cased, and to the
            // label at that position.
            assertEquals(i, CardProviderPolicy.selectionIndex(" " + id.toLowerCase() + " "));
            assertEquals(labels[i], CardProviderPolicy.displayName(id));
        }
        assertEquals("Dojo", CardProviderPolicy.displayName(" dojo"));
        // Position 5 is past the end and gives an empty id, and null gives −1.
        assertEquals("", CardProviderPolicy.providerIdAt(5));
        assertEquals(-1, CardProviderPolicy.selectionIndex(null));
        // Writing into the returned array does not change what the next call returns.
        labels[0] = "changed";
        assertEquals("External terminal (manual)", CardProviderPolicy.providerLabels()[0]);
    }

    @Test public void activeProviderDefaultsOnlyWhenNoneIsStored() {
        // A blank or null stored value falls back to SUMUP when the flag is true and EXTERNAL when
        // it is false. An unknown stored value is upper-cased and kept.
        assertEquals("SUMUP", CardProviderPolicy.resolveActiveProvider(" ", true));
        assertEquals("EXTERNAL", CardProviderPolicy.resolveActiveProvider(null, false));
        assertEquals("ACME", CardProviderPolicy.resolveActiveProvider("acme", true));
        assertEquals("WORLDPAY", CardProviderPolicy.requireKnownProvider(" worldpay "));
        // requireKnownProvider refuses the same "acme" that resolveActiveProvider kept, and
        // displayName shows an unknown id upper-cased.
        assertThrows(IllegalArgumentException.class, () -> CardProviderPolicy.requireKnownProvider("acme"));
        assertEquals("ACME", CardProviderPolicy.displayName("acme"));
        assertEquals("Card provider", CardProviderPolicy.displayName(null));
    }

    @Test public void sumUpRecordsAndDojoSandboxBannerAreRecognised() {
        // "sumup_sdk" counts as a SumUp payment record, though it is not a known provider id.
        assertTrue(CardProviderPolicy.isSumUpPaymentRecord("sumup_sdk"));
        assertFalse(CardProviderPolicy.isKnownProvider("SUMUP_SDK"));
        assertFalse(CardProviderPolicy.isSumUpPaymentRecord("DOJO"));
        // The banner needs Dojo and a sandbox environment, matched without regard to case or outer
        // spaces.
        assertTrue(CardProviderPolicy.showDojoTestModeBanner("Dojo", " sandbox"));
        assertFalse(CardProviderPolicy.showDojoTestModeBanner("DOJO", "PRODUCTION"));
        assertFalse(CardProviderPolicy.showDojoTestModeBanner("SUMUP", "SANDBOX"));
    }
}
