/*
 * Exercises VoucherStore on an in-memory SQLite database that holds only the bills and
 * bill_tenders columns the store needs; the store's own voucher_requests and voucher_cache tables
 * are then queried directly. A voucher action starts with prepare, which records a pending
 * request. It settles with complete, which must see an answer carrying the same request_key and
 * amount. A redeem that succeeds adds a voucher tender and a credit, which release, refunds and
 * importCredits later change. The last test copies cached voucher records through a
 * LanGroupReplicaStore from one database to another.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.GroupChangeBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoucherStoreTest {
    /**
     * Shares the scope used by the replica store tests; the tests expect calls made under any
     * other scope to be refused.
     */
    private static final String SCOPE = LanGroupReplicaStoreTest.SCOPE;
    /**
     * JUnit creates a new instance for each test, so each test gets its own fresh database and
     * store.
     */
    private final SQLiteDatabase db = sales();
    private final VoucherStore store = new VoucherStore(db);

    private static SQLiteDatabase sales() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE bills(id INTEGER PRIMARY KEY,status TEXT NOT NULL,total REAL NOT NULL)");
        db.execSQL("CREATE TABLE bill_tenders(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id INTEGER NOT NULL,"
                + "tender_code TEXT NOT NULL,tender_caption TEXT NOT NULL,amount REAL NOT NULL)");
        // Bills 7 and 8 are open with totals of 20.00 and 9.00, and bill 9 is closed.
        db.execSQL("INSERT INTO bills(id,status,total) VALUES(7,'OPEN',20.0),(8,'OPEN',9.0),(9,'CLOSED',5.0)");
        // Bill 7 already has 12.50 in cash, leaving 7.50, so a 750-pence voucher fits and 751 does
        // not.
        db.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,tender_caption,amount) VALUES(7,'TENDER_CASH','Cash',12.5)");
        return db;
    }

    /**
     * Builds a success answer that echoes the request's key with the given amount; the tests below
     * show that a different amount is refused.
     */
    private static JSONObject ok(JSONObject request, long pence) throws Exception {
        return new JSONObject().put("ok", true).put("request_key", request.getString("request_key")).put("amount_pence", pence);
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows.
     */
    private String one(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test public void redeemedVoucherPaysTheBillAndIsReleasedOnCancel() throws Exception {
        // The listener is registered on the bus class itself, hence the unregister in finally.
        AtomicInteger changes = new AtomicInteger();
        Runnable listener = changes::incrementAndGet;
        GroupChangeBus.register(listener);
        try {
            JSONObject request = store.prepare(SCOPE, "voucher_redeem", 7, "GIFT-1", 750, "GBP", "");
            assertTrue(store.pending(7));
            assertEquals(request.getString("request_key"), store.pending(SCOPE).getJSONObject(0).getString("request_key"));
            // The answer also carries the voucher's id and revision, which the store caches.
            store.complete(SCOPE, request, ok(request, 750).put("voucher", new JSONObject().put("id", 91).put("revision", 3)));
            assertFalse(store.pending(7));
            assertTrue(store.hasCredit(7));
            // 750 pence becomes a tender of 7.5 with the caption Voucher GIFT-1.
            assertEquals("7.5", one("SELECT amount FROM bill_tenders WHERE tender_caption='Voucher GIFT-1'"));
            assertEquals("3", one("SELECT revision FROM voucher_cache WHERE voucher_id=91"));
            JSONObject credit = store.credits(7).getJSONObject(0);
            assertEquals(750, credit.getLong("refundable_pence"));
            // Release removes the voucher tender and queues a voucher_release for the full 750,
            // linked to the redeem by parent_key.
            store.release(SCOPE, 7);
            assertFalse(store.hasCredit(7));
            assertEquals("0", one("SELECT COUNT(*) FROM bill_tenders WHERE tender_code='TENDER_VOUCHER'"));
            JSONObject release = store.pending(SCOPE).getJSONObject(0);
            assertEquals("voucher_release", release.getString("action"));
            assertEquals(credit.getString("request_key"), release.getString("parent_key"));
            assertEquals(750, release.getLong("amount_pence"));
            // Two notifications arrive across prepare, complete and release together.
            assertEquals(2, changes.get());
        } finally {
            GroupChangeBus.unregister(listener);
        }
    }

    @Test public void onlyAMatchingAnswerSettlesARequest() throws Exception {
        JSONObject request = store.prepare(SCOPE, "voucher_redeem", 7, "GIFT-1", 750, "GBP", "");
        try {
            // A second prepare for a bill that already has a pending request is refused.
            store.prepare(SCOPE, "voucher_redeem", 7, "GIFT-2", 100, "GBP", "");
            fail();
        } catch (IllegalStateException expected) { }
        // An answer without the request's key, such as this timeout, leaves the request pending.
        store.complete(SCOPE, request, new JSONObject().put("ok", false).put("message", "Timeout"));
        assertTrue(store.pending(7));
        // A rejection with the right key but 700 pence instead of 750 is ignored.
        store.complete(SCOPE, request, new JSONObject().put("ok", false).put("voucher_request_rejected", true)
                .put("request_key", request.getString("request_key")).put("amount_pence", 700));
        assertTrue(store.pending(7));
        try {
            // A success for the wrong amount is not ignored but throws.
            store.complete(SCOPE, request, ok(request, 700));
            fail();
        } catch (IllegalStateException expected) { }
        // A rejection that matches both key and amount settles the request as REJECTED and keeps
        // its message.
        store.complete(SCOPE, request, new JSONObject().put("ok", false).put("voucher_request_rejected", true)
                .put("request_key", request.getString("request_key")).put("amount_pence", 750).put("message", "Spent"));
        assertFalse(store.pending(7));
        assertEquals("Spent", one("SELECT error FROM voucher_requests WHERE state='REJECTED'"));
        // A success that arrives after the rejection adds no credit.
        store.complete(SCOPE, request, ok(request, 750));
        assertFalse(store.hasCredit(7));
        for (int bill : new int[]{7, 9}) {
            // Bill 7 has 7.50 left, so 751 overpays it, and bill 9 is closed. prepare accepts
            // both, but complete refuses the success and the request stays pending.
            JSONObject tooMuch = store.prepare(SCOPE, "voucher_redeem", bill, "GIFT-3", bill == 7 ? 751 : 100, "GBP", "");
            try {
                store.complete(SCOPE, tooMuch, ok(tooMuch, tooMuch.getLong("amount_pence")));
                fail();
            } catch (IllegalStateException expected) {
                assertTrue(store.pending(bill));
            }
        }
        // Each row breaks one rule: an empty scope, bill id 0 and an amount of 0 are each refused
        // at prepare.
        for (Object[] bad : new Object[][]{{"", 8, 100L}, {SCOPE, 0, 100L}, {SCOPE, 8, 0L}}) {
            try {
                store.prepare((String) bad[0], "voucher_redeem", (Integer) bad[1], "GIFT-1", (Long) bad[2], "GBP", "");
                fail();
            } catch (IllegalStateException expected) { }
        }
    }

    @Test public void refundsReduceWhatARedeemCanStillGiveBack() throws Exception {
        // 900 pence covers bill 8's total of 9.00 exactly.
        JSONObject redeem = store.prepare(SCOPE, "voucher_redeem", 8, "GIFT-1", 900, "GBP", "");
        store.complete(SCOPE, redeem, ok(redeem, 900));
        JSONObject refund = store.prepare(SCOPE, "voucher_refund", 8, "GIFT-1", 300, "GBP", redeem.getString("request_key"));
        // The pending refund already lowers the refundable amount from 900 to 600 before any
        // answer arrives.
        assertEquals(600, store.credits(8).getJSONObject(0).getLong("refundable_pence"));
        store.complete(SCOPE, refund, ok(refund, 300));
        assertEquals("ACK", one("SELECT state FROM voucher_requests WHERE action='voucher_refund'"));
        // After the refund is marked ACK the figure stays 600, so the refund is not counted twice.
        assertEquals(600, store.credits(8).getJSONObject(0).getLong("refundable_pence"));
        try {
            // Release under a different scope throws, and the credit stays.
            store.release("loc_0123456789abcdef:4", 8);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(store.hasCredit(8));
        }
    }

    @Test public void carriedOverCreditsBindToTheMatchingVoucherTender() throws Exception {
        JSONObject redeem = store.prepare(SCOPE, "voucher_redeem", 7, "GIFT-1", 750, "GBP", "");
        store.complete(SCOPE, redeem, ok(redeem, 750));
        JSONArray credits = store.credits(7);
        // Gives bill 8 a voucher tender with the same caption and amount as the redeemed one, so
        // the import can bind to it.
        db.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,tender_caption,amount) VALUES(8,'TENDER_VOUCHER','Voucher GIFT-1',7.5)");
        // A store on a fresh database has bill 8 but no such tender, so the import there is
        // refused.
        VoucherStore other = new VoucherStore(sales());
        try {
            other.importCredits(SCOPE, 8, credits);
            fail();
        } catch (IllegalStateException expected) { }
        try {
            store.importCredits("loc_0123456789abcdef:4", 8, credits);
            fail();
        } catch (IllegalStateException expected) { }
        // This copy has a different code and request key, so no tender on bill 8 matches it.
        JSONObject unbacked = new JSONObject(credits.getJSONObject(0).toString()).put("code", "GIFT-2").put("request_key", "gift-2");
        try {
            // The batch fails as a whole: the good credit in it does not move, and bill 7 keeps
            // its credit.
            store.importCredits(SCOPE, 8, new JSONArray().put(credits.get(0)).put(unbacked));
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(store.hasCredit(7));
        }
        store.importCredits(SCOPE, 8, credits);
        assertFalse(store.hasCredit(7));
        // The credit now belongs to bill 8 and points at the tender inserted above, which is the
        // only tender on that bill.
        assertEquals(8, store.credits(8).getJSONObject(0).getInt("local_bill_id"));
        assertEquals(one("SELECT id FROM bill_tenders WHERE bill_id=8"), String.valueOf(store.credits(8).getJSONObject(0).getLong("tender_id")));
        try {
            // The same credit twice in one batch is refused.
            store.importCredits(SCOPE, 8, new JSONArray().put(credits.get(0)).put(credits.get(0)));
            fail();
        } catch (IllegalStateException expected) { }
    }

    @Test public void cachedVouchersTravelThroughTheGroupReplica() throws Exception {
        store.cache(SCOPE, new JSONObject().put("id", 91).put("revision", 3).put("balance_pence", 500).put("status", "ACTIVE"));
        // An older revision 2 does not replace revision 3 in the cache.
        store.cache(SCOPE, new JSONObject().put("id", 91).put("revision", 2).put("balance_pence", 900));
        LanGroupReplicaStore replicas = new LanGroupReplicaStore(RuntimeEnvironment.getApplication());
        try {
            store.capture(SCOPE, replicas);
            JSONObject payload = replicas.voucherRecords(SCOPE).getJSONObject(0).getJSONObject("payload");
            assertEquals(500, payload.getInt("balance_pence"));
            // status is not carried in the replicated payload.
            assertFalse(payload.has("status"));
            SQLiteDatabase otherDb = sales();
            // A second database with no cached vouchers picks up revision 3 and a balance of 500
            // from the replica.
            new VoucherStore(otherDb).applyCopies(SCOPE, replicas);
            try (Cursor c = otherDb.rawQuery("SELECT revision,payload FROM voucher_cache WHERE scope=? AND voucher_id=91",
                    new String[]{SCOPE})) {
                assertTrue(c.moveToFirst());
                assertEquals(3, c.getLong(0));
                assertEquals(500, new JSONObject(c.getString(1)).getInt("balance_pence"));
            }
        } finally {
            replicas.close();
        }
    }
}
