/*
 * Keeps at most one listener and runs it when shared data changes, so SQL writers can first ask
 * whether a statement touches a watched table. Registration replaces any earlier listener, and the
 * check returns false whenever no listener is set.
 */
package com.dratebex;

import java.util.Locale;

public final class GroupChangeBus
{
    private static volatile Runnable listener;

    private GroupChangeBus()
    {
    }

    public static void register(Runnable runnable)
    {
        listener = runnable;
    }

    public static void unregister(Runnable runnable)
    {
        // The listener is cleared only if it is still the one passed in, so stale unregistering
        // cannot remove a newer registration.
        if (listener == runnable)
            listener = null;
    }

    public static void changed()
    {
        Runnable current = listener;
        if (current != null)
            current.run();
    }

    public static boolean relevant(String sql)
    {
        if (listener == null)
            return false;

        String normalized = sql.trim().toLowerCase(Locale.ROOT);
        if(!normalized.startsWith("insert ") && !normalized.startsWith("update ") && !normalized.startsWith("delete "))
        {
            return false;
        }
        // For example, "UPDATE bills SET ..." matches because "update" is followed by whitespace
        // and the whole table name, while "update bills_archive" fails the word boundary.
        return normalized.matches("(?s).*(?:into|update|from)\\s+(?:bills|bill_lines|bill_line_modifiers|bill_tenders|products|modifiers|users|menu_pages|menu_buttons|modifier_pages|modifier_buttons|option_menus|product_departments|sales_departments|floorplan_settings|restaurant_tables|booking_cache|booking_arrivals|booking_counter_deposits|attendance_entries|stock_in_lines|waste_lines|stock_transfer_lines)\\b.*");
    }
}
