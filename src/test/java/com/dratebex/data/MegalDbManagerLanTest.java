/*
 * Checks how MegalDbManager handles LAN attendance streams and group order handover on a single
 * till. Robolectric's application lets the manager and the test open the same database files. Each
 * test gets a new manager from initAll. The helpers read the current event generation straight
 * from attendance.db, so every call targets the stream the manager holds at that moment.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.LanAttendanceEvent;
import com.dratebex.LanGroupReplicaPolicy;
import com.dratebex.LicenseManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The LAN members' rules on one till. */
@RunWith(RobolectricTestRunner.class)
public class MegalDbManagerLanTest {
    private static final String SITE = "site-lan-test-0001";
    private MegalDbManager db;

    /**
     * initAll must run before any helper opens attendance.db or sales.db, because the helpers read
     * files it creates.
     */
    @Before public void setUp() { db = new MegalDbManager(RuntimeEnvironment.getApplication()); db.initAll(); }

    @After public void tearDown() { db.close(); }

    @Test public void theStreamBindsToItsFirstSiteAndGroupAndRotatesForAnother() throws Exception {
        String first = generation();
        assertTrue(db.lanAttendanceStreamMatches(SITE, 1, first));
        MegalDbManager.LanPeerSyncState state = new MegalDbManager.LanPeerSyncState();
        state.peerInstanceId = "peer-instance"; state.receivedThroughSequence = 5;
        db.recordLanPeerSyncStateForStream(SITE, 1, first, state);
        assertEquals(5, db.loadLanPeerSyncState("peer-instance").receivedThroughSequence);
        // Group 2 with the group-1 generation does not match, and after this call generation()
        // returns a new value, so the stream has rotated.
        assertFalse(db.lanAttendanceStreamMatches(SITE, 2, first));
        String second = generation();
        assertNotEquals(first, second);
        assertTrue(db.lanAttendanceStreamMatches(SITE, 2, second));
        // The cursor recorded for the old stream reads back as 0 after the rotation, so received
        // sequences do not carry over to the new generation.
        assertEquals(0, db.loadLanPeerSyncState("peer-instance").receivedThroughSequence);
    }

    @Test public void peerEventsApplyOnceWithAGapFreeCursorAndAStableClockIn() throws Exception {
        assertTrue(db.lanAttendanceStreamMatches(SITE, 1, generation()));
        LanAttendanceEvent out = event(2, "2026-12-16T09:00:00Z", "2026-12-16T17:00:00Z");
        // Sequence 2 arrives before sequence 1, and the call returns 0. The result is the peer's
        // received-through sequence, which cannot pass a gap.
        assertEquals(0, apply(out));
        // Sequence 1 fills the gap and the result jumps to 2, so event 2 from the previous call is
        // counted as well.
        assertEquals(2, apply(event(1, "2026-12-16T09:00:00Z", "")));
        // Replaying sequence 2 leaves the cursor at 2.
        assertEquals(2, apply(out));
        // Sequence 3 is for the same shift but has clock-in 10:00 instead of 09:00, and it is
        // refused rather than moving the clock-in.
        assertThrows(IllegalArgumentException.class, () -> apply(event(3, "2026-12-16T10:00:00Z", "")));
        // An empty batch changes nothing and still reports the cursor of 2.
        assertEquals(2, db.applyLanAttendanceEventsForStream(SITE, 1, generation(), "peer-device", "g1", Collections.emptyList()));
        // The shift row holds the clock-in from sequence 1 and the clock-out from sequence 2.
        try (SQLiteDatabase file = open("attendance.db");
             Cursor c = file.rawQuery("SELECT clock_in_at,clock_out_at FROM attendance_entries WHERE shift_id='shift-peer-0000000001'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2026-12-16T09:00:00Z", c.getString(0));
            assertEquals("2026-12-16T17:00:00Z", c.getString(1));
        }
    }

    @Test public void aClaimAtAStaleRevisionIsRefusedAndTheOrderStays() throws Exception {
        // The order comes from a bill stored in sales.db and is captured under site and group 1
        // with this device's machine code, so this device owns it.
        String device = LicenseManager.machineCode(RuntimeEnvironment.getApplication()), scope = LanGroupReplicaPolicy.scope(SITE, 1);
        try (SQLiteDatabase sales = open("sales.db")) {
            sales.execSQL("INSERT INTO bills(bill_no,status,table_name,total) VALUES(1,'STORED','Table 7',3)");
        }
        db.captureGroupOperationsInBackground(SITE, 1, device);
        JSONObject order = db.groupReplicas().activeOrders(scope).getJSONObject(0);
        // Another till asks to claim the order at one revision below its current revision.
        db.groupReplicas().putLocal(scope, "COMMAND", "claim-1", "other-till", "other-till", "PENDING", new JSONObject()
                .put("action", "CLAIM_ORDER").put("order_key", order.getString("entity_key")).put("revision", order.getLong("revision") - 1)
                .put("target_device", device).put("clerk_user_number", 3).put("selection", "TABLE"));
        // The command completes with ok false, and the owner stays this device.
        db.processGroupHandoverCommands(SITE, 1, device);
        JSONObject command = db.groupReplicas().get(scope, "COMMAND", "claim-1");
        assertEquals("COMPLETE", command.getString("state"));
        assertFalse(command.getJSONObject("payload").getBoolean("ok"));
        assertEquals(device, db.groupReplicas().get(scope, "ORDER", order.getString("entity_key")).getString("owner"));
    }

    private long apply(LanAttendanceEvent event) throws Exception {
        // Re-reads the generation on every call, so each apply targets the current stream.
        return db.applyLanAttendanceEventsForStream(SITE, 1, generation(), "peer-device", "g1", List.of(event));
    }

    /**
     * Every event comes from the same peer device and group and is for the same shift. The event
     * id is built from the sequence number, so each sequence is a distinct event.
     */
    private static LanAttendanceEvent event(long sequence, String in, String out) {
        return new LanAttendanceEvent("peer-event-" + sequence, "peer-device", "g1", sequence, "shift-peer-0000000001",
                4, 4, "Dee", in, out, 1, in);
    }

    private static SQLiteDatabase open(String file) {
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(file).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Expects initAll to have written the event_generation row.
     */
    private static String generation() {
        try (SQLiteDatabase file = open("attendance.db"); Cursor c = file.rawQuery("SELECT v FROM lan_sync_meta WHERE k='event_generation'", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
