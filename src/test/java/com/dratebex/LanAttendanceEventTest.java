/*
 * Checks that the LanAttendanceEvent constructor trims its text fields and turns a blank or null
 * clock-out into "". It must refuse out-of-range or malformed values with
 * IllegalArgumentException, and a null event id with a NullPointerException whose message names
 * the field.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LanAttendanceEventTest {
    /**
     * The device id and user name are padded, so every event built here also tests trimming.
     */
    private static LanAttendanceEvent event(String eventId, long sequence, String clockIn, String clockOut, int group) {
        return new LanAttendanceEvent(eventId, " till-a ", "gen-1", sequence, "shift-7", 4, 12, " Sam ",
                clockIn, clockOut, group, "2026-12-16T09:00:00Z");
    }

    @Test public void shiftRecordIsTrimmedAndClockOutIsOptional() {
        LanAttendanceEvent event = event("e1", 1, " 2026-12-16T09:00 ", "  ", 3);
        assertEquals("till-a", event.originDeviceId);
        assertEquals("Sam", event.userName);
        assertEquals("2026-12-16T09:00", event.clockInAt);
        assertEquals("", event.clockOutAt);
        assertEquals("", event("e1", 1, "2026-12-16T09:00", null, 3).clockOutAt);
    }

    @Test public void invalidFieldsAreRefused() {
        // Refused cases: sequence 0, till group 10000, a line break inside a timestamp, a
        // 41-character clock-out and a blank event id.
        Runnable[] bad = {() -> event("e1", 0, "2026-12-16T09:00", "", 3),
                () -> event("e1", 1, "2026-12-16T09:00", "", 10_000),
                () -> event("e1", 1, "2026-12-16\n09:00", "", 3),
                () -> event("e1", 1, "2026-12-16T09:00", "x".repeat(41), 3),
                () -> event(" ", 1, "2026-12-16T09:00", "", 3)};
        for (int i = 0; i < bad.length; i++) {
            try {
                bad[i].run();
                // The index in the failure message identifies which bad case was accepted.
                fail("accepted case " + i);
            } catch (IllegalArgumentException expected) { }
        }
        try {
            event(null, 1, "2026-12-16T09:00", "", 3);
            fail();
        } catch (NullPointerException e) {
            // The message "event id" names the null argument.
            assertEquals("event id", e.getMessage());
        }
    }
}
