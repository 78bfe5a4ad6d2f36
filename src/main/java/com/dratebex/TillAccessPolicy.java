/*
 * Decides till sign-on and restricted end-of-day access from user flags; an ADMIN userType
 * bypasses the clock-in rules.
 */
package com.dratebex;

import com.dratebex.model.Models;

public final class TillAccessPolicy {
    private TillAccessPolicy() {}

    public static boolean maySignOn(Models.PosUser user, boolean clockedOn) {
        if (user == null || !user.isActive) return false;
        if (isAdmin(user) || !user.compulsoryClockIn) return true;
        return clockedOn;
    }

    public static boolean mayUseRestrictedEndOfDayManager(
            Models.PosUser user, boolean clockedOn) {
        // Covers exactly the case maySignOn refuses: an active manager who is not an admin, must
        // clock in and has not.
        return user != null && user.isActive && user.isManager &&
                !isAdmin(user) && user.compulsoryClockIn && !clockedOn;
    }

    private static boolean isAdmin(Models.PosUser user) {
        return user != null && "ADMIN".equalsIgnoreCase(user.userType);
    }

    public static boolean zReadBlocked(int unresolvedSales, boolean override) {
        return !override && unresolvedSales > 0;
    }
}
