/*
 * Three pure functions over the master lock, the presence and value of an automatic setting, and
 * the current online state. None of them reads stored data itself.
 */
package com.dratebex;

/** Decides the automatic target, effective state and changeability of the online-orders switch. */
public final class OnlineOrdersSwitchPolicy {
    private OnlineOrdersSwitchPolicy() {}

    public static boolean automaticTarget(boolean automaticEnabledExists, boolean automaticEnabled,
                                          boolean masterLockOnline, boolean currentlyOnline) {
        if (!automaticEnabledExists) return currentlyOnline;
        // Under the master lock the automatic value is applied directly. Otherwise automation can
        // only switch off, never on. Example: not locked, automatic true and currently offline
        // gives false.
        return masterLockOnline ? automaticEnabled : automaticEnabled && currentlyOnline;
    }

    public static boolean effectiveEnabled(boolean masterLockOnline, boolean automaticEnabledExists,
                                           boolean storedEnabled) {
        return (!masterLockOnline || automaticEnabledExists) && storedEnabled;
    }

    public static boolean operatorCanChange(boolean masterLockOnline, boolean automaticEnabledExists,
                                            boolean targetOnline) {
        return !masterLockOnline || automaticEnabledExists;
    }
}
