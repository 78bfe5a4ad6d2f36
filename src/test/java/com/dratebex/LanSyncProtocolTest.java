/*
 * Covers the in-memory sync protocol pieces. Routes must match the receiving boot and a key held
 * in the ring. The ring resolves current and previous keys by trimmed id. A replay window
 * classifies each sequence, a peer directory ages entries out, a cursor tracks contiguous
 * sequences per generation, and a reducer folds attendance events into shifts.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dratebex.LanSyncProtocol.KeyMaterial;
import com.dratebex.LanSyncProtocol.KeyRing;
import com.dratebex.LanSyncProtocol.Route;

import java.util.Arrays;

import org.junit.Test;

public class LanSyncProtocolTest {
    private static final String SITE = "megal-local-network-v2";
    private static final KeyMaterial OLD = new KeyMaterial("k1", new byte[32]);
    /**
     * The padded " k2 " id resolves as "k2" below, so key ids are trimmed.
     */
    private static final KeyMaterial NEW = new KeyMaterial(" k2 ", new byte[32]);

    private static Route route(String receiverBoot, long sequence, String keyId) {
        // The arguments run site, group, sender device, sender instance, sender boot, generation,
        // receiver device, receiver boot, sequence and key id; only the receiver boot, sequence
        // and key id vary here.
        return new Route(SITE, 3, "till-a", "inst-a", "boot-a", "gen-1", "till-b", receiverBoot, sequence, keyId);
    }

    @Test public void requestIsRoutedOnlyToThisBootUnderAHeldKey() {
        KeyRing ring = new KeyRing(SITE, 3, NEW, OLD);
        assertTrue(route("boot-b", 1, "k2").matchesReceiver(SITE, 3, "till-b", "boot-b", ring));
        // Messages under the previous key still route while the ring holds it; an unknown id "k0"
        // does not.
        assertTrue(route("boot-b", 1, "k1").matchesReceiver(SITE, 3, "till-b", "boot-b", ring));
        assertFalse(route("boot-b", 1, "k0").matchesReceiver(SITE, 3, "till-b", "boot-b", ring));
        // A request addressed to an earlier boot, sequence 0, a different group, a null local boot
        // or a ring for another site is each rejected.
        assertFalse(route("boot-old", 1, "k2").matchesReceiver(SITE, 3, "till-b", "boot-b", ring));
        assertFalse(route("boot-b", 0, "k2").matchesReceiver(SITE, 3, "till-b", "boot-b", ring));
        assertFalse(route("boot-b", 1, "k2").matchesReceiver(SITE, 4, "till-b", "boot-b", ring));
        assertFalse(route("boot-b", 1, "k2").matchesReceiver(SITE, 3, "till-b", null, ring));
        assertFalse(route("boot-b", 1, "k2").matchesReceiver(SITE, 3, "till-b", "boot-b",
                new KeyRing(SITE + "-other", 3, NEW, null)));
    }

    @Test public void keyRingResolvesCurrentThenPreviousAndRefusesDuplicates() {
        KeyRing ring = new KeyRing(SITE, 3, NEW, OLD);
        assertSame(NEW, ring.resolve("k2"));
        assertSame(OLD, ring.resolve("k1"));
        assertNull(ring.resolve(null));
        // "k1 " counts as a duplicate of "k1" after trimming. A short site, group 0, a blank key
        // id and a 16-byte key are also refused.
        for (Runnable bad : new Runnable[]{() -> new KeyRing(SITE, 3, OLD, new KeyMaterial("k1 ", new byte[32])),
                () -> new KeyRing("short-site", 3, NEW, null), () -> new KeyRing(SITE, 0, NEW, null),
                () -> new KeyMaterial(" ", new byte[32]), () -> new KeyMaterial("k3", new byte[16])}) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void replayWindowAcceptsNewSequencesAndExactResendsOnly() {
        LanSyncProtocol.ReplayWindow window = new LanSyncProtocol.ReplayWindow();
        // Returns 1 for a new sequence, 0 for an exact resend with the same digest, and -1 for a
        // reused sequence with another digest or any older sequence.
        assertEquals(1, window.accept("till-a", "boot-1", 5, "d"));
        assertEquals(0, window.accept("till-a", "boot-1", 5, "d"));
        assertEquals(-1, window.accept("till-a", "boot-1", 5, "e"));
        assertEquals(-1, window.accept("till-a", "boot-1", 4, "d"));
        // Windows are kept per device and boot, so a new boot or another device starts fresh even
        // at a lower sequence. An empty boot or sequence 0 is refused.
        assertEquals(1, window.accept("till-a", "boot-2", 1, "d"));
        assertEquals(1, window.accept("till-b", "boot-1", 2, "d"));
        assertEquals(-1, window.accept("till-a", "", 9, "d"));
        assertEquals(-1, window.accept("till-a", "boot-1", 0, "d"));
        // The two-argument form is simply first-seen: true once, false for the repeat.
        assertTrue(window.accept("till-c", 3));
        assertFalse(window.accept("till-c", 3));
    }

    @Test public void peersExpireAfterTheirTimeToLive() {
        LanSyncProtocol.PeerDirectory peers = new LanSyncProtocol.PeerDirectory();
        peers.observe("till-c", 1000);
        peers.observe("till-a", 5000);
        peers.observe("", 5000);
        // "till-c", seen at 1000, is still listed at 11,000 and gone at 11,001, so entries stay up
        // to 10,000 ms inclusive. The empty id is never recorded, and the order is not the order
        // of observation.
        assertEquals(Arrays.asList("till-a", "till-c"), peers.snapshot(11_000));
        assertEquals(Arrays.asList("till-a"), peers.snapshot(11_001));
    }

    @Test public void cursorAdvancesOverContiguousSequencesPerGeneration() {
        LanSyncProtocol.ContiguousCursor cursor = new LanSyncProtocol.ContiguousCursor();
        // Reports the highest sequence reached without gaps from 1. Sequence 2 alone gives 0,
        // adding 1 gives 2, 4 waits, and 3 closes the gap to 4.
        assertEquals(0, cursor.observe("gen-1", 2));
        assertEquals(2, cursor.observe("gen-1", 1));
        assertEquals(2, cursor.observe("gen-1", 4));
        assertEquals(4, cursor.observe("gen-1", 3));
        // An empty generation is ignored and keeps the old position. A new generation restarts the
        // count, so gen-2 with sequence 1 reports 1.
        assertEquals(4, cursor.observe("", 5));
        assertEquals(1, cursor.observe("gen-2", 1));
        assertEquals("gen-2", cursor.generation());
    }

    private static LanAttendanceEvent event(String id, int userNumber, String clockIn, String clockOut) {
        return new LanAttendanceEvent(id, "till-a", "gen-1", 1, "shift-7", 4, userNumber, "Sam",
                clockIn, clockOut, 3, "2026-12-16T09:00:00Z");
    }

    @Test public void reducerFoldsShiftEventsOnceAndOnlyMovesClockOutForward() {
        LanSyncProtocol.AttendanceReducer reducer = new LanSyncProtocol.AttendanceReducer();
        assertTrue(reducer.apply(event("e1", 12, "2026-12-16T09:00", "")));
        // User number 0 with a clock-out is accepted, but it leaves user 12 in place, as the
        // assertion on userNumber shows.
        assertTrue(reducer.apply(event("e2", 0, "2026-12-16T09:00", "2026-12-16T17:00")));
        // An event id already applied returns false even though its content differs; it is not
        // applied again.
        assertFalse(reducer.apply(event("e2", 12, "2026-12-16T09:00", "2026-12-16T18:00")));
        // An earlier clock-out (16:00) and an empty one are accepted but do not move the stored
        // 17:00 back or clear it.
        assertTrue(reducer.apply(event("e3", 12, "2026-12-16T09:00", "2026-12-16T16:00")));
        assertTrue(reducer.apply(event("e4", 12, "2026-12-16T09:00", "")));
        LanSyncProtocol.Shift shift = reducer.get("shift-7");
        assertEquals("2026-12-16T17:00", shift.clockOutAt);
        assertEquals(12, shift.userNumber);
        // get() returns a copy, so editing it here does not change the reducer's shift.
        shift.clockOutAt = "";
        assertEquals("2026-12-16T17:00", reducer.get("shift-7").clockOutAt);
        assertNull(reducer.get("shift-8"));
        // A conflicting event sent again is refused again, not taken as already applied.
        for (LanAttendanceEvent conflict : new LanAttendanceEvent[]{event("e5", 13, "2026-12-16T09:00", ""),
                event("e5", 13, "2026-12-16T09:00", ""), event("e6", 12, "2026-12-16T10:00", "")}) {
            try {
                // A different user (13) or a different clock-in time for the same shift throws
                // IllegalArgumentException. Resending the same e5 throws again because a refused
                // event is not recorded as applied.
                reducer.apply(conflict);
                fail();
            } catch (IllegalArgumentException expected) { }
        }
    }
}
