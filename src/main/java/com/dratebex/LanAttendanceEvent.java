/*
 * An immutable attendance shift record exchanged between tills, with every field validated in the
 * constructor so an instance only exists in a checked state. Required text is trimmed, must be
 * non-empty and within a length cap, and may not contain line breaks. Numbers are range-checked,
 * and clock-out time, the only optional field, becomes an empty string when absent.
 */
package com.dratebex;

import java.util.Objects;

/**
 * Attendance shift record exchanged between tills in a group. It carries no
 * payroll or wage data.
 */
public final class LanAttendanceEvent {
    public static final String ATTENDANCE_SHIFT_UPSERT = "ATTENDANCE_SHIFT_UPSERT";

    public final String eventId;
    public final String originDeviceId;
    public final String eventGeneration;
    public final long eventSequence;
    public final String shiftId;
    public final int userId;
    public final int userNumber;
    public final String userName;
    public final String clockInAt;
    public final String clockOutAt;
    public final int tillGroupNumber;
    public final String occurredAt;

    public LanAttendanceEvent(String eventId, String originDeviceId, String eventGeneration,
                       long eventSequence, String shiftId, int userId, int userNumber,
                       String userName, String clockInAt, String clockOutAt,
                       int tillGroupNumber, String occurredAt) {
        // Null required text throws NullPointerException carrying the field label; every other
        // rejection throws IllegalArgumentException.
        this.eventId = strict(eventId, 200, "event id");
        this.originDeviceId = strict(originDeviceId, 160, "origin device id");
        this.eventGeneration = strict(eventGeneration, 100, "event generation");
        // Zero is rejected along with negatives, so sequences start at 1.
        if (eventSequence <= 0) throw new IllegalArgumentException("Event sequence must be positive.");
        this.eventSequence = eventSequence;
        this.shiftId = strict(shiftId, 100, "shift id");
        if (userId < 0) throw new IllegalArgumentException("Staff id cannot be negative.");
        this.userId = userId;
        if (userNumber < 0) throw new IllegalArgumentException("Staff number cannot be negative.");
        this.userNumber = userNumber;
        this.userName = strict(userName, 160, "staff name");
        this.clockInAt = strict(clockInAt, 40, "clock-in time");
        // A null or blank clock-out is stored as an empty string; a non-blank one must pass the
        // same checks as required fields.
        this.clockOutAt = optional(clockOutAt, 40, "clock-out time");
        // Group numbers are limited to 1 to 9999, the same range LanGroupKeyStore enforces for
        // provisioning.
        if (tillGroupNumber < 1 || tillGroupNumber > 9999) {
            throw new IllegalArgumentException("Invalid till group number.");
        }
        this.tillGroupNumber = tillGroupNumber;
        this.occurredAt = strict(occurredAt, 40, "event time");
    }

    private static String strict(String raw, int max, String label) {
        // Length is measured after trimming, so "  abc  " counts as 3 characters and is stored as
        // "abc".
        String value = Objects.requireNonNull(raw, label).trim();
        if (value.isEmpty() || value.length() > max
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid " + label + ".");
        }
        return value;
    }

    private static String optional(String raw, int max, String label) {
        // Blankness is tested on the trimmed text, so all-whitespace input is treated as absent
        // rather than invalid.
        return raw == null || raw.trim().isEmpty() ? "" : strict(raw, max, label);
    }
}
