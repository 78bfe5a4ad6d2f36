/*
 * Decides from database-existence flags whether a till is brand new, and whether the initial menu
 * should be created.
 */
package com.dratebex.data;

/** Pure rules that distinguish a brand-new till from an existing database. */
final class FreshInstallPolicy {
    private FreshInstallPolicy() {}

    /**
     * At least one flag is required, and any existing database means the till is not new; (false,
     * false) is new, (false, true) is not.
     */
    static boolean isBrandNewInstallation(boolean... managedDatabaseExists) {
        if (managedDatabaseExists == null || managedDatabaseExists.length == 0) {
            throw new IllegalArgumentException("Managed database inventory is required");
        }
        for (boolean exists : managedDatabaseExists) {
            if (exists) return false;
        }
        return true;
    }

    static boolean shouldCreateInitialMenu(boolean freshInstallation, boolean menuPageTableIsEmpty) {
        return freshInstallation && menuPageTableIsEmpty;
    }
}
