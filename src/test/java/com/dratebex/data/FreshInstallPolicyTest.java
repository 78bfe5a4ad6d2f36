/*
 * Checks the fresh-install decisions: isBrandNewInstallation is true for three false flags and
 * false once one is true, and shouldCreateInitialMenu needs both flags true.
 */
package com.dratebex.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreshInstallPolicyTest {
    @Test public void anyExistingDatabaseMeansAnExistingTill() {
        assertTrue(FreshInstallPolicy.isBrandNewInstallation(false, false, false));
        assertFalse(FreshInstallPolicy.isBrandNewInstallation(false, true, false));
        assertTrue(FreshInstallPolicy.shouldCreateInitialMenu(true, true));
        assertFalse(FreshInstallPolicy.shouldCreateInitialMenu(true, false));
        assertFalse(FreshInstallPolicy.shouldCreateInitialMenu(false, true));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyInventoryIsRefused() {
        // Calling with no flags at all is an error rather than a new installation.
        FreshInstallPolicy.isBrandNewInstallation();
    }
}
