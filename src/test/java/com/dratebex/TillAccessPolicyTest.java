/*
 * Checks TillAccessPolicy: who may sign on under the compulsory clock-in flag, which manager may
 * use the restricted end-of-day path, and when unresolved sales block a Z read.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;
import org.junit.Test;

public class TillAccessPolicyTest {
    /**
     * Sets only the type, manager and clock-in flags, and the remaining fields keep their Models
     * defaults, which the passing cases show count as active.
     */
    private static Models.PosUser user(String type, boolean manager, boolean clockIn) {
        Models.PosUser user = new Models.PosUser();
        user.userType = type;
        user.isManager = manager;
        user.compulsoryClockIn = clockIn;
        return user;
    }

    @Test public void clerkWhoMustClockInSignsOnOnlyWhenClockedOn() {
        Models.PosUser clerk = user("STANDARD", false, true);
        assertFalse(TillAccessPolicy.maySignOn(clerk, false));
        assertTrue(TillAccessPolicy.maySignOn(clerk, true));
        assertTrue(TillAccessPolicy.maySignOn(user("STANDARD", false, false), false));
        // The type is compared ignoring case, so a lower-case admin is exempt from the clock-in
        // rule.
        assertTrue(TillAccessPolicy.maySignOn(user("admin", false, true), false));
        Models.PosUser inactive = user("ADMIN", true, false);
        inactive.isActive = false;
        // An inactive user is refused even as a clocked-on manager.
        assertFalse(TillAccessPolicy.maySignOn(inactive, true));
        assertFalse(TillAccessPolicy.maySignOn(null, true));
    }

    @Test public void restrictedEndOfDayCoversOnlyTheManagerRefusedSignOn() {
        // Only a standard manager who must clock in and is not clocked on qualifies, the same user
        // that maySignOn refuses.
        assertTrue(TillAccessPolicy.mayUseRestrictedEndOfDayManager(user("STANDARD", true, true), false));
        assertFalse(TillAccessPolicy.mayUseRestrictedEndOfDayManager(user("STANDARD", true, true), true));
        assertFalse(TillAccessPolicy.mayUseRestrictedEndOfDayManager(user("STANDARD", false, true), false));
        // An admin is excluded, as are a non-manager, a user with no clock-in duty and a
        // clocked-on user.
        assertFalse(TillAccessPolicy.mayUseRestrictedEndOfDayManager(user("ADMIN", true, true), false));
        assertFalse(TillAccessPolicy.mayUseRestrictedEndOfDayManager(user("STANDARD", true, false), false));
    }

    @Test public void zReadWaitsForUnresolvedSalesUnlessOverridden() {
        // One unresolved sale blocks the Z read unless the override is set, and zero does not
        // block.
        assertTrue(TillAccessPolicy.zReadBlocked(1, false));
        assertFalse(TillAccessPolicy.zReadBlocked(1, true));
        assertFalse(TillAccessPolicy.zReadBlocked(0, false));
    }
}
