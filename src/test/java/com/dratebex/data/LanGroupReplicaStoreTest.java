/*
 * Exercises LanGroupReplicaStore, a per-till store of versioned group documents such as orders,
 * tenders, commands, catalogue and floor-plan records, kept per scope. Store a plays the sending
 * till and b the receiving one. b's cursor tells a where to resume, a's packet carries a base64
 * chunk, and b's receive applies it, merging documents by revision, writer and state. The tests
 * cover chunked transfer, merge rules, damaged chunks, bootstrap, the priority batch and scope
 * copies.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.LanGroupReplicaPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanGroupReplicaStoreTest {
    static final String SCOPE = "loc_0123456789abcdef:3";
    private final LanGroupReplicaStore a = new LanGroupReplicaStore(RuntimeEnvironment.getApplication());
    /**
     * b opens separate database files through peer(), so the two stores share no rows.
     */
    private final LanGroupReplicaStore b = new LanGroupReplicaStore(peer());

    /** A second till's replica database in the same test application. */
    static Context peer() {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
                // Prefixing every database name keeps the peer's files apart from the
                // application's own.
                return super.openOrCreateDatabase("peer-" + name, mode, factory);
            }
        };
    }

    @After public void close() {
        a.close();
        b.close();
    }

    /**
     * Builds a document as a peer would send it, with owner equal to writer and a hash over the
     * canonical payload, so a test can break one field at a time.
     */
    static JSONObject doc(String kind, String key, long revision, String writer, String state, JSONObject payload)
            throws JSONException {
        return new JSONObject().put("scope", SCOPE).put("kind", kind).put("entity_key", key).put("revision", revision)
                .put("writer", writer).put("owner", writer).put("state", state).put("payload", payload)
                .put("hash", LanGroupReplicaPolicy.hash(LanGroupReplicaPolicy.canonical(payload)));
    }

    private int pull(String peer) throws JSONException {
        int chunks = 0;
        // Pulls packets until one arrives without data, meaning b's cursor has caught up, and
        // returns how many chunks that took.
        for (JSONObject p; (p = a.packet(SCOPE, b.cursor(SCOPE, peer))).has("data"); chunks++) b.receive(SCOPE, peer, p);
        return chunks;
    }

    @Test public void storedOrderReachesThePeerInChunks() throws Exception {
        JSONObject bill = new JSONObject().put("bill", new JSONObject().put("table_name", "T4").put("total", 12.5)
                .put("notes", "n".repeat(30_000)));
        a.putLocal(SCOPE, "ORDER", "order:till-a:17", "till-a", "till-a", "STORED", bill);
        a.putLocal(SCOPE, "ORDER", "order:till-a:18", "till-a", "till-a", "PAID", new JSONObject().put("total", 3));
        // The 30,000-character notes exceed one 24 KiB chunk, so the two orders need three chunks,
        // and a second pull finds nothing.
        assertEquals(3, pull("till-a"));
        assertEquals(0, pull("till-a"));
        // Only the STORED order counts as active; the PAID one is still replicated, as its
        // metadata shows.
        JSONArray orders = b.activeOrders(SCOPE);
        assertEquals(1, orders.length());
        assertEquals("till-a", orders.getJSONObject(0).getString("owner"));
        assertEquals(LanGroupReplicaPolicy.canonical(bill), LanGroupReplicaPolicy.canonical(orders.getJSONObject(0).getJSONObject("payload")));
        assertEquals(1, b.metadata(SCOPE, "ORDER", "order:till-a:18").getLong("revision"));
    }

    @Test public void newerRevisionsWinAndClosedOrdersStayClosed() throws Exception {
        JSONObject v1 = new JSONObject().put("total", 5);
        // Revision 2 is accepted, while an older revision 1 and an exact repeat are refused with
        // false.
        assertTrue(a.merge(SCOPE, doc("ORDER", "order:1", 2, "till-a", "STORED", v1)));
        assertFalse(a.merge(SCOPE, doc("ORDER", "order:1", 1, "till-b", "OPEN", v1)));
        assertFalse(a.merge(SCOPE, doc("ORDER", "order:1", 2, "till-a", "STORED", v1)));
        // At equal revision the till-b copy is accepted, but the same revision and writer with a
        // different payload throws as a conflict.
        assertTrue(a.merge(SCOPE, doc("ORDER", "order:1", 2, "till-b", "STORED", v1)));
        try {
            a.merge(SCOPE, doc("ORDER", "order:1", 2, "till-b", "STORED", new JSONObject().put("total", 6)));
            fail();
        } catch (JSONException expected) { }
        assertTrue(a.merge(SCOPE, doc("ORDER", "order:1", 3, "till-b", "PAID", v1)));
        // Once PAID, a higher-revision OPEN is refused, and a local putLocal that reopens the
        // order throws.
        assertFalse(a.merge(SCOPE, doc("ORDER", "order:1", 4, "till-b", "OPEN", v1)));
        assertEquals("PAID", a.get(SCOPE, "ORDER", "order:1").getString("state"));
        try {
            a.putLocal(SCOPE, "ORDER", "order:1", "till-a", "till-a", "OPEN", new JSONObject().put("total", 7));
            fail();
        } catch (IllegalStateException expected) { }
        // With the fifth argument still till-b and nothing else changed, the write keeps revision
        // 3; switching it to till-a raises the revision to 4.
        JSONObject same = a.putLocal(SCOPE, "ORDER", "order:1", "till-a", "till-b", "PAID", v1);
        assertEquals(3, same.getLong("revision"));
        assertEquals(4, a.putLocal(SCOPE, "ORDER", "order:1", "till-b", "till-a", "PAID", v1).getLong("revision"));
        // Refused documents: a wrong hash, an unknown kind, a key with a space, a lower-case state
        // and revision 0.
        for (JSONObject bad : new JSONObject[]{doc("ORDER", "order:1", 9, "till-a", "OPEN", v1).put("hash", "0".repeat(64)),
                doc("SALE", "order:2", 1, "till-a", "OPEN", v1), doc("ORDER", "order 2", 1, "till-a", "OPEN", v1),
                doc("ORDER", "order:2", 1, "till-a", "open", v1), doc("ORDER", "order:2", 0, "till-a", "OPEN", v1)}) {
            try {
                a.merge(SCOPE, bad);
                fail(bad.toString());
            } catch (JSONException expected) { }
        }
        try {
            // A document whose own scope differs from the scope it is merged into is refused.
            a.merge("loc_0123456789abcdef:4", doc("ORDER", "order:3", 1, "till-a", "OPEN", v1));
            fail();
        } catch (JSONException expected) { }
    }

    @Test public void damagedOrMisalignedChunksAreNotMerged() throws Exception {
        a.putLocal(SCOPE, "ORDER", "order:1", "till-a", "till-a", "STORED", new JSONObject().put("notes", "n".repeat(30_000)));
        JSONObject first = a.packet(SCOPE, b.cursor(SCOPE, "till-a"));
        // The first of two chunks completes nothing, so receive returns false and the cursor moves
        // to offset 24 * 1024.
        assertFalse(b.receive(SCOPE, "till-a", first));
        assertEquals(24 * 1024, b.cursor(SCOPE, "till-a").getInt("offset"));
        JSONObject second = a.packet(SCOPE, b.cursor(SCOPE, "till-a"));
        String data = second.getString("data");
        try {
            // Flipping the first base64 character damages the chunk, so it throws and the offset
            // stays where it was.
            b.receive(SCOPE, "till-a", new JSONObject(second.toString()).put("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1)));
            fail();
        } catch (JSONException expected) { }
        assertEquals(24 * 1024, b.cursor(SCOPE, "till-a").getInt("offset"));
        // A replayed first chunk and a chunk with a shifted offset are both refused without
        // merging anything.
        assertFalse(b.receive(SCOPE, "till-a", first));
        assertFalse(b.receive(SCOPE, "till-a", new JSONObject(second.toString()).put("offset", 24 * 1024 + 4).put("data", data.substring(4))));
        assertEquals(0, b.cursor(SCOPE, "till-a").getLong("seq"));
        assertNull(b.get(SCOPE, "ORDER", "order:1"));
        // Both chunks are pulled again before the order appears.
        assertEquals(2, pull("till-a"));
        assertEquals("STORED", b.get(SCOPE, "ORDER", "order:1").getString("state"));
        try {
            // Data that is not base64 throws.
            b.receive(SCOPE, "till-a", new JSONObject(first.toString()).put("data", "not base64!"));
            fail();
        } catch (JSONException expected) { }
    }

    @Test public void bootstrapReplacesTheScopeAndRestartsPeers() throws Exception {
        a.putLocal(SCOPE, "ORDER", "order:1", "till-a", "till-a", "STORED", new JSONObject().put("total", 1));
        assertEquals(1, pull("till-a"));
        String generation = a.generation();
        JSONObject floor = doc("FLOORPLAN", "floorplan", 1, "back-office", "CURRENT", new JSONObject().put("areas", 1));
        try {
            // One bad document makes the whole bootstrap fail, leaving the generation unchanged.
            a.bootstrap(SCOPE, new JSONArray().put(floor).put(doc("SALE", "x", 1, "a", "OPEN", new JSONObject())));
            fail();
        } catch (JSONException expected) { }
        assertEquals(generation, a.generation());
        a.bootstrap(SCOPE, new JSONArray().put(floor));
        // A successful bootstrap changes the generation and drops earlier documents, and the peer
        // then receives the new contents in one chunk.
        assertFalse(generation.equals(a.generation()));
        assertNull(a.get(SCOPE, "ORDER", "order:1"));
        assertEquals(1, pull("till-a"));
        assertEquals(1, b.get(SCOPE, "FLOORPLAN", "floorplan").getJSONObject("payload").getInt("areas"));
    }

    @Test public void priorityBatchCarriesCommandsOrdersAndStockOnly() throws Exception {
        a.putLocal(SCOPE, "COMMAND", "claim:1", "till-b", "till-b", "PENDING", new JSONObject().put("action", "CLAIM_ORDER"));
        a.putLocal(SCOPE, "CATALOG", "stock-count:abc", "till-a", "till-a", "CURRENT", new JSONObject().put("quantity", "4"));
        a.putLocal(SCOPE, "CATALOG", "STOCK-x", "till-a", "till-a", "CURRENT", new JSONObject());
        a.putLocal(SCOPE, "CATALOG", "voucher:9", "voucher-authority", "voucher-authority", "CURRENT", new JSONObject().put("id", 9));
        a.putLocal(SCOPE, "FLOORPLAN", "floorplan", "till-a", "till-a", "CURRENT", new JSONObject());
        // Only the command and the stock-count record qualify; the STOCK-x key, the voucher and
        // the floor plan stay out of the batch.
        JSONArray batch = a.priorityRecords(SCOPE);
        assertEquals(2, batch.length());
        b.receivePriority(SCOPE, batch);
        assertEquals(1, b.stockRecords(SCOPE).length());
        // The received stock-count shows up among b's stock records, and b's stock sequence reads
        // 2.
        assertEquals(2, b.stockSequence(SCOPE));
        assertEquals(1, a.voucherRecords(SCOPE).length());
        JSONArray big = new JSONArray();
        // A batch of 25 records is over the accepted size and throws.
        for (int i = 0; i < 25; i++) big.put(batch.get(0));
        try {
            b.receivePriority(SCOPE, big);
            fail();
        } catch (JSONException expected) { }
    }

    @Test public void copiedScopeRewritesTenderPayloads() throws Exception {
        a.putLocal(SCOPE, "TENDER", "tender:1", "till-a", "till-a", "PAID", new JSONObject().put("scope", SCOPE).put("amount", 5));
        a.putLocal(SCOPE, "ORDER", "order:1", "till-a", "till-a", "STORED", new JSONObject().put("total", 5));
        String target = "loc_0123456789abcdef:4";
        // Copying rewrites the scope field inside TENDER payloads and carries active orders over,
        // leaving the source scope unchanged.
        a.copyScope(SCOPE, target);
        assertEquals(target, a.get(target, "TENDER", "tender:1").getJSONObject("payload").getString("scope"));
        assertEquals(1, a.activeOrders(target).length());
        assertEquals(SCOPE, a.get(SCOPE, "TENDER", "tender:1").getJSONObject("payload").getString("scope"));
    }
}
