/*
 * Runs two tills, a and b, in one Robolectric process through LanTills. Their UDP presence ports
 * point at each other, and a started sync manager serves TCP 47778 on loopback, which the tests
 * poll until it accepts connections. The tests check that shift events cross both ways and advance
 * the per-peer cursors, that the exchange endpoint answers a reused request sequence with 409 and
 * a foreign ring with 401, and that a stored order on one till can be claimed by the other.
 * envelope and post build exchange requests by hand, so they can probe till a's server without
 * till b's sync manager.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two tills in one process over loopback: till a serves TCP 47778, till b reaches it. */
@RunWith(RobolectricTestRunner.class)
public class LanAttendanceSyncManagerTest {
    /**
     * The path appears both in the HTTP request line and in the sealed AAD, so both must match
     * what the server expects.
     */
    private static final String PATH = "/megal-lan/v1/events/exchange";
    private LanTills.Till a, b;

    @Before public void setUp() throws Exception {
        // Provisioning runs before either till is opened.
        LanTills.provision();
        int portA = LanTills.freeUdpPort(), portB = LanTills.freeUdpPort();
        // Each till gets its own UDP port first and its peer's second, so a and b point at each
        // other.
        a = new LanTills.Till("a").open(portA, portB);
        b = new LanTills.Till("b").open(portB, portA);
    }

    @After public void tearDown() {
        // Both tills are closed so the fixed TCP port is free for the next test.
        a.close(); b.close();
    }

    @Test public void shiftEventsCrossEachWayAndTheCursorsAdvance() throws Exception {
        addLocalShift(a, "shift-a-000000000001", "Ann");
        addLocalShift(b, "shift-b-000000000001", "Ben");
        // Till a starts first, and b starts only once a's port accepts connections.
        startBoth();
        // Each till's attendance_entries must end up with the other till's shift.
        LanTills.waitFor(() -> shifts(a).contains("Ben") && shifts(b).contains("Ann"));
        String instanceA = a.presence.localSyncIdentity().instanceId;
        LanTills.waitFor(() -> {
            try {
                com.dratebex.data.MegalDbManager.LanPeerSyncState state = b.db.loadLanPeerSyncState(instanceA);
                // Each till inserted its shift with event_seq 1, so b's stored state for a's
                // instance should reach 1 for both received and acknowledged sequences.
                return state.receivedThroughSequence == 1 && state.localAckedThroughSequence == 1;
            } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void aReusedRequestSequenceGets409AndAnotherGroupsRing401() throws Exception {
        assertTrue(a.sync.start());
        // Waits until a listens and its presence list holds exactly one peer, till b, before
        // posting as b.
        LanTills.waitFor(() -> listening() && a.presence.snapshot().size() == 1);
        byte[] first = envelope(5, LanTills.ring);
        assertEquals(200, post(first));
        // Resending the identical bytes, nonce included, is answered with 200 again.
        assertEquals(200, post(first)); // an exact resend is answered again
        // A new envelope with sequence 5 has a fresh random nonce and is therefore a different
        // request, so it is refused with 409; the lower sequence 4 is refused too.
        assertEquals(409, post(envelope(5, LanTills.ring)));
        assertEquals(409, post(envelope(4, LanTills.ring)));
        // Till group 2 gets a ring of its own from the back office, which till a refuses.
        JSONObject other = BackOfficeSyncManager.lanProvisioning(b, 2);
        assertNotEquals(LanTills.site(), other.getString("site_id"));
        assertEquals(other.toString(), BackOfficeSyncManager.lanProvisioning(a, 2).toString());
        // Sequence 6 has not been used, so the 401 comes only from the ring till a does not
        // accept.
        assertEquals(401, post(envelope(6, other)));
    }

    @Test public void aStoredOrderIsClaimedByTheOtherTill() throws Exception {
        // The stored bill is written straight into a's sales.db before either till starts.
        try (SQLiteDatabase sales = a.file("sales.db")) {
            sales.execSQL("INSERT INTO bills(bill_no,status,table_name,total) VALUES(1,'STORED','Table 4',12.5)");
            sales.execSQL("INSERT INTO bill_lines(bill_id,product_name,qty,line_total) VALUES(1,'Soup',1,12.5)");
        }
        startBoth();
        // The group replica scope combines the site and till group 1.
        String scope = LanGroupReplicaPolicy.scope(LanTills.site(), 1), deviceA = LicenseManager.machineCode(a);
        // Waits until b's replica lists an active order naming till a's device.
        LanTills.waitFor(() -> orders(b, scope).contains(deviceA));
        String key = b.db.groupReplicas().activeOrders(scope).getJSONObject(0).getString("entity_key");
        // One-element arrays let the callback hand its results back to the test thread.
        JSONObject[] claimed = new JSONObject[1];
        String[] message = {null};
        // An empty unavailable message means the claim succeeded, and the replica passed in is the
        // claimed order.
        b.sync.requestTableOrder(3, key, (replica, unavailable, system) -> { claimed[0] = replica; message[0] = unavailable; });
        LanTills.waitFor(() -> message[0] != null);
        assertEquals("", message[0]);
        assertEquals(key, claimed[0].getString("_group_key"));
        // Ownership of the order moves to till b's machine code.
        assertEquals(LicenseManager.machineCode(b), b.db.groupReplicas().get(scope, "ORDER", key).getString("owner"));
        try (SQLiteDatabase sales = a.file("sales.db"); Cursor c = sales.rawQuery("SELECT status FROM bills WHERE id=1", null)) {
            c.moveToFirst();
            // Till a keeps its bill but marks it TRANSFERRED.
            assertEquals("TRANSFERRED", c.getString(0));
        }
        // Till b must gain exactly one stored bill for Table 4, linked to the claimed order key
        // through group_order_links.
        LanTills.waitFor(() -> count(b, "SELECT COUNT(*) FROM bills b JOIN group_order_links l ON l.bill_id=b.id WHERE b.status='STORED' AND b.table_name='Table 4' AND l.order_key=?", key) == 1);
    }

    private void startBoth() throws Exception {
        assertTrue(a.sync.start());
        LanTills.waitFor(this::listening);
        assertTrue(b.sync.start());
    }

    private static void addLocalShift(LanTills.Till till, String shift, String name) {
        // Uses the till's own event_generation from lan_sync_meta and event_seq 1, so the
        // hand-inserted event is part of that till's sequence.
        try (SQLiteDatabase db = till.file("attendance.db"); Cursor c = db.rawQuery("SELECT v FROM lan_sync_meta WHERE k='event_generation'", null)) {
            c.moveToFirst();
            // The origin device is the till's own machine code, so the event counts as local to
            // it.
            db.execSQL("INSERT INTO lan_attendance_events(event_id,origin_device_id,event_generation,event_seq,shift_id,user_id,user_number,user_name,clock_in_at,till_group_number,occurred_at) VALUES(?,?,?,1,?,1,1,?,'2026-12-16T09:00:00Z',1,'2026-12-16T09:00:00Z')",
                    new Object[]{"event-" + shift, LicenseManager.machineCode(till), c.getString(0), shift, name});
        }
    }

    private static String shifts(LanTills.Till till) {
        StringBuilder names = new StringBuilder();
        // Names are joined with commas; callers only test whether a name is contained.
        try (SQLiteDatabase db = till.file("attendance.db"); Cursor c = db.rawQuery("SELECT user_name FROM attendance_entries", null)) {
            while (c.moveToNext()) names.append(c.getString(0)).append(',');
        }
        return names.toString();
    }

    private static long count(LanTills.Till till, String sql, String arg) {
        try (SQLiteDatabase db = till.file("sales.db"); Cursor c = db.rawQuery(sql, new String[]{arg})) {
            // Returns 0 when the query yields no row.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private static String orders(LanTills.Till till, String scope) {
        // Checked exceptions are turned into AssertionError so the method can be called inside a
        // waitFor lambda.
        try { return till.db.groupReplicas().activeOrders(scope).toString(); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    private boolean listening() {
        // A connection that succeeds means till a's server is listening on the port.
        try (Socket ignored = new Socket("127.0.0.1", 47778)) { return true; }
        catch (Exception notYet) { return false; }
    }

    /** A request from till b to till a, sealed as LanAttendanceSyncManager seals it under the ring's key, with a test boot nonce. */
    private byte[] envelope(long sequence, JSONObject ring) throws Exception {
        // The request is sent from till b to till a, using their live identities.
        LanPeerPresenceManager.LocalSyncIdentity from = b.presence.localSyncIdentity(), to = a.presence.localSyncIdentity();
        // The route fields follow the argument order of buildAad and the envelope fields below;
        // only the sender boot nonce is a fixed test string.
        String[] route = {from.deviceId, from.instanceId, "replay-test-boot", from.eventGeneration, to.deviceId, to.bootNonce};
        String site = ring.getString("site_id"), keyId = ring.getJSONArray("keys").getJSONObject(0).getString("key_id");
        int group = ring.getInt("till_group_number");
        // Only the first key of the ring is used for sealing.
        byte[] key = Base64.getDecoder().decode(ring.getJSONArray("keys").getJSONObject(0).getString("key_base64"));
        // A fresh random 12-byte nonce makes every envelope different, even for the same sequence.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        byte[] aad = LanSyncCrypto.buildAad("POST", PATH, site, group, route[0], route[1], route[2], route[3], route[4], route[5], sequence, keyId);
        // The transport key is derived from the ring key, site, group and key id; the sealed body
        // is an exchange request with no events and a limit of 50.
        LanSyncCrypto.Sealed sealed = LanSyncCrypto.encrypt(LanSyncCrypto.deriveTransportKey(key, site, group, keyId), nonce, aad,
                "{\"after\":{\"event_generation\":null,\"event_seq\":0},\"events\":[],\"limit\":50}".getBytes(StandardCharsets.UTF_8));
        // Every AAD field travels in the clear beside the base64 nonce, ciphertext and tag, so the
        // server can rebuild the AAD and check the tag.
        return new JSONObject().put("protocol_version", 1).put("site_id", site).put("till_group_number", group)
                .put("sender_device_id", route[0]).put("sender_instance_id", route[1]).put("sender_boot_nonce", route[2])
                .put("sender_event_generation", route[3]).put("receiver_device_id", route[4]).put("receiver_boot_nonce", route[5])
                .put("request_seq", sequence).put("key_id", keyId)
                .put("nonce_base64", Base64.getEncoder().encodeToString(sealed.nonce))
                .put("ciphertext_base64", Base64.getEncoder().encodeToString(sealed.ciphertext))
                .put("tag_base64", Base64.getEncoder().encodeToString(sealed.tag)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int post(byte[] body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 47778)) {
            OutputStream out = socket.getOutputStream();
            // A minimal HTTP/1.1 request: only Content-Length and Connection: close headers before
            // the body.
            out.write(("POST " + PATH + " HTTP/1.1\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Reads bytes up to the first newline, which is the status line.
            for (int value; (value = in.read()) >= 0 && value != '\n'; ) line.write(value);
            // The second space-separated token of the status line is the numeric status code.
            return Integer.parseInt(line.toString("US-ASCII").split(" ")[1]);
        }
    }
}
