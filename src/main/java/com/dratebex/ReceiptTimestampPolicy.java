/*
 * Formats a receipt date as dd/MM/yyyy HH:mm in the given zone, or in the default zone when none
 * is given. When adjust is set it prefers a stored UTC timestamp. Otherwise it uses the supplied
 * Date, or the current time when that is null.
 */
package com.dratebex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Keeps operator-visible receipt dates in the till's local wall-clock time. */
public final class ReceiptTimestampPolicy {
    private ReceiptTimestampPolicy() { }

    public static String display(boolean adjust, String adjustTimestampUtc, String occurredAtUtc,
                                 Date fallback, TimeZone zone) {
        Date value = fallback == null ? new Date() : fallback;
        if (adjust) {
            // The adjust timestamp is used unless it is blank, in which case occurredAt is used.
            // An unparseable value leaves the fallback in place.
            Date parsed = parseSqlUtc(firstNonBlank(adjustTimestampUtc, occurredAtUtc));
            if (parsed != null) value = parsed;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
        format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return format.format(value);
    }

    private static Date parseSqlUtc(String stored) {
        if (stored == null || stored.trim().isEmpty()) return null;
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
        parser.setLenient(false);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try { return parser.parse(stored.trim()); } catch (ParseException invalid) { return null; }
    }

    private static String firstNonBlank(String first, String second) {
        return first == null || first.trim().isEmpty() ? second : first;
    }
}
