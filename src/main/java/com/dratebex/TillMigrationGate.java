/*
 * Keeps trading blocked once a restore has started until activation reads as complete; an
 * activation check that throws counts as not activated, so trading stays blocked.
 */
package com.dratebex;

import android.content.Context;

final class TillMigrationGate {
    private TillMigrationGate() {}

    static boolean blocksTrading(Context context) {
        return TillMigrationRestore.hasStarted(context)
                && !activated(context);
    }

    static boolean activated(Context context) {
        try {
            return TillMigrationRestore.isActivated(context);
        } catch (Exception ignored) {
            // An unreadable activation state counts as not activated.
            return false;
        }
    }
}
