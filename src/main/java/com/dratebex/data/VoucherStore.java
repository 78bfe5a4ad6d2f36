/*
 * Tracks voucher requests raised against local bills, caches voucher records, and ties applied
 * voucher credits to tender rows on bills. prepare saves a request as PENDING and returns it for
 * sending. complete later settles it to REJECTED, ACK or APPLIED, and a redeem adds a
 * TENDER_VOUCHER row to bill_tenders in the same transaction. release reverses applied credits by
 * queuing voucher_release requests and deleting their tenders, while importCredits rebinds
 * carried-over credits to another bill. capture and applyCopies move cached vouchers to and from
 * LanGroupReplicaStore.
 */
package com.dratebex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.GroupChangeBus;
import com.dratebex.LanGroupReplicaPolicy;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoucherStore {
    /**
     * Every method uses this connection, and the constructor creates the tables on it before any
     * query runs.
     */
    private final SQLiteDatabase db;

    public VoucherStore(SQLiteDatabase database) {
        db = database;
        // request_key is the primary key, so each request is stored once. state starts as PENDING,
        // and tender_id stays 0 until a redeem is applied.
        database.execSQL("CREATE TABLE IF NOT EXISTS voucher_requests(" +
                "request_key TEXT PRIMARY KEY,scope TEXT NOT NULL,bill_id INTEGER NOT NULL," +
                "action TEXT NOT NULL,code TEXT NOT NULL,amount_pence INTEGER NOT NULL," +
                "parent_key TEXT NOT NULL DEFAULT '',payload TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'PENDING'," +
                "tender_id INTEGER NOT NULL DEFAULT 0,error TEXT NOT NULL DEFAULT '')");
        database.execSQL("CREATE TABLE IF NOT EXISTS voucher_cache(scope TEXT NOT NULL," +
                "voucher_id INTEGER NOT NULL,revision INTEGER NOT NULL,payload TEXT NOT NULL," +
                "PRIMARY KEY(scope,voucher_id))");
        database.execSQL("CREATE TABLE IF NOT EXISTS voucher_refund_drafts(" +
                "bill_id INTEGER PRIMARY KEY,original_key TEXT NOT NULL,original_sale_id INTEGER NOT NULL," +
                "original_sale_no INTEGER NOT NULL)");
    }

    /**
     * True while any request for the bill still waits for a server result. prepare and release
     * refuse to continue while this holds.
     */
    public boolean pending(int billId) {
        try (Cursor r = db.rawQuery("SELECT 1 FROM voucher_requests WHERE bill_id=? AND state='PENDING' LIMIT 1",
                new String[]{String.valueOf(billId)})) { return r.moveToFirst(); }
    }

    /**
     * Only APPLIED redeems count. Released ones have moved to RELEASED and no longer match.
     */
    public boolean hasCredit(int billId) {
        try (Cursor r = db.rawQuery("SELECT 1 FROM voucher_requests WHERE bill_id=? AND action='voucher_redeem' " +
                "AND state='APPLIED' LIMIT 1", new String[]{String.valueOf(billId)})) { return r.moveToFirst(); }
    }

    /**
     * Fails before writing anything if the scope is empty, the bill id is below 1, the amount is
     * not positive, or a request for the bill is still pending. The random key is both the row key
     * and the value the server must echo back to complete. For example, redeeming 1250 pence
     * stores amount_pence 1250 and returns that payload for sending.
     */
    public JSONObject prepare(String scope, String action, int billId, String code, long pence,
                              String currency, String parent) throws JSONException {
        if (scope.isEmpty() || billId < 1 || pence < 1) throw new IllegalStateException("Connect this till to its location and add items first.");
        if (pending(billId)) throw new IllegalStateException("A voucher request is pending. Check its result before continuing.");
        String key = UUID.randomUUID().toString();
        JSONObject payload = new JSONObject().put("action", action).put("code", code).put("local_bill_id", billId)
                .put("amount_pence", pence).put("currency_code", currency).put("parent_key", parent).put("request_key", key);
        db.execSQL("INSERT INTO voucher_requests(request_key,scope,bill_id,action,code,amount_pence,parent_key,payload) " +
                "VALUES(?,?,?,?,?,?,?,?)", new Object[]{key, scope, billId, action, code, pence, parent, payload.toString()});
        return payload;
    }

    /**
     * Ordered by rowid, so requests are resent in the order they were raised.
     */
    public JSONArray pending(String scope) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT payload FROM voucher_requests WHERE scope=? AND state='PENDING' ORDER BY rowid",
                new String[]{scope})) { while (c.moveToNext()) out.put(new JSONObject(c.getString(0))); }
        return out;
    }

    /**
     * Keeps only the newest revision of each voucher. An empty scope is ignored.
     */
    public void cache(String scope, JSONObject voucher) throws JSONException {
        if (scope.isEmpty()) return;
        long id = voucher.getLong("id"), revision = voucher.getLong("revision");
        try (Cursor c = db.rawQuery("SELECT revision FROM voucher_cache WHERE scope=? AND voucher_id=?",
                new String[]{scope, String.valueOf(id)})) { if (c.moveToFirst() && c.getLong(0) >= revision) return; }
        db.execSQL("INSERT OR REPLACE INTO voucher_cache(scope,voucher_id,revision,payload) VALUES(?,?,?,?)",
                new Object[]{scope, id, revision, voucher.toString()});
    }

    /**
     * Publishes each cached voucher to the replica store as a CURRENT CATALOG record keyed
     * "voucher:<id>". Each record carries the cached revision and a hash of the canonical payload.
     */
    public void capture(String scope, LanGroupReplicaStore replicas) throws JSONException {
        try (Cursor c = db.rawQuery("SELECT voucher_id,revision,payload FROM voucher_cache WHERE scope=?", new String[]{scope})) {
            while (c.moveToNext()) {
                JSONObject voucher = new JSONObject(c.getString(2));
                // status is removed before hashing, so neither the replicated payload nor its hash
                // includes it.
                voucher.remove("status");
                replicas.merge(scope, new JSONObject().put("scope", scope).put("kind", "CATALOG")
                        .put("entity_key", "voucher:" + c.getLong(0)).put("revision", c.getLong(1)).put("writer", "voucher-authority")
                        .put("owner", "voucher-authority").put("state", "CURRENT").put("payload", voucher)
                        .put("hash", LanGroupReplicaPolicy.hash(LanGroupReplicaPolicy.canonical(voucher))));
            }
        }
    }

    /**
     * The reverse of capture. Each replica payload goes through cache, so the revision rule
     * decides which copy wins, and a payload without id or revision throws JSONException.
     */
    public void applyCopies(String scope, LanGroupReplicaStore replicas) throws JSONException {
        JSONArray rows = replicas.voucherRecords(scope);
        for (int i = 0; i < rows.length(); i++) cache(scope, rows.getJSONObject(i).getJSONObject("payload"));
    }

    /**
     * Settles a saved request from the server's response inside one transaction. GroupChangeBus is
     * told only after a successful commit.
     */
    public void complete(String scope, JSONObject request, JSONObject response) throws JSONException {
        String key = request.getString("request_key");
        db.beginTransaction();
        boolean success = false;
        long newTenderId = 0;
        try {
            int billId = 0;
            String action = "";
            long pence = 0;
            try (Cursor c = db.rawQuery("SELECT state,action,bill_id,amount_pence FROM voucher_requests WHERE request_key=? AND scope=?",
                    new String[]{key, scope})) {
                // An unknown key, or a request already settled, commits as a no-op, so a repeated
                // response changes nothing.
                if (!c.moveToFirst() || !"PENDING".equals(c.getString(0))) {
                    db.setTransactionSuccessful();
                    return;
                }
                action = c.getString(1);
                billId = c.getInt(2);
                pence = c.getLong(3);
            }
            if (!response.optBoolean("ok")) {
                // A failure marks the request REJECTED only when the response names this key and
                // the same amount. Any other failure leaves it PENDING, which keeps the bill
                // blocked.
                if (response.optBoolean("voucher_request_rejected") && key.equals(response.optString("request_key"))
                        && response.optLong("amount_pence") == pence) {
                    db.execSQL("UPDATE voucher_requests SET state='REJECTED',error=? WHERE request_key=?",
                            new Object[]{response.optString("message"), key});
                }
                db.setTransactionSuccessful();
                return;
            }
            // A success must echo the saved key and amount. Throwing here rolls back and leaves
            // the request PENDING.
            if (!key.equals(response.optString("request_key")) || response.optLong("amount_pence") != pence)
                throw new IllegalStateException("Voucher confirmation does not match the saved request.");
            if (action.equals("voucher_redeem")) {
                // The second column is the unpaid balance: the bill total minus the sum of its
                // tenders, with no tenders counting as 0.
                try (Cursor c = db.rawQuery("SELECT status,total-COALESCE((SELECT SUM(amount) FROM bill_tenders WHERE bill_id=b.id),0) FROM bills b WHERE id=?",
                        new String[]{String.valueOf(billId)})) {
                    // The balance is held in pounds and rounded to pence. A total of 20.00 with
                    // 12.50 tendered leaves 750 pence, so a 1000 pence redeem is refused and
                    // rolled back while a 750 pence one is accepted.
                    if (!c.moveToFirst() || (!"OPEN".equals(c.getString(0)) && !"STORED".equals(c.getString(0))) || Math.round(c.getDouble(1)*100) < pence)
                        throw new IllegalStateException("Voucher accepted but the bill changed. Keep this request pending for recovery.");
                }
                db.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,tender_caption,amount) VALUES(?,'TENDER_VOUCHER',?,?)",
                        new Object[]{billId, "Voucher " + request.getString("code"), pence / 100.0});
                // Reads the id of the tender just inserted on this connection, so it can be stored
                // as tender_id for a later release.
                try (Cursor lastInsert = db.rawQuery("SELECT last_insert_rowid()", null)) { lastInsert.moveToFirst(); newTenderId = lastInsert.getLong(0); }
            }
            // A redeem becomes APPLIED with its tender id. Any other action becomes ACK with
            // tender id 0.
            db.execSQL("UPDATE voucher_requests SET state=?,tender_id=? WHERE request_key=?",
                    new Object[]{action.equals("voucher_redeem") ? "APPLIED" : "ACK", newTenderId, key});
            JSONObject voucher = response.optJSONObject("voucher");
            if (voucher != null) cache(scope, voucher);
            success = true;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (success) GroupChangeBus.changed();
    }

    /**
     * Lists the APPLIED redeems on a bill, each with the amount still refundable. That amount is
     * its own amount minus the non-rejected refunds and releases whose parent_key is this request.
     * A 1000 pence redeem with a 300 pence refund gives 700, and overspending clamps to 0.
     */
    public JSONArray credits(int billId) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT payload,request_key,amount_pence,scope,tender_id FROM voucher_requests WHERE bill_id=? AND action='voucher_redeem' AND state='APPLIED'",
                new String[]{String.valueOf(billId)})) {
            while (c.moveToNext()) {
                JSONObject credit = new JSONObject(c.getString(0));
                long used;
                try (Cursor used_cursor = db.rawQuery("SELECT COALESCE(SUM(amount_pence),0) FROM voucher_requests WHERE parent_key=? " +
                        "AND action IN ('voucher_refund','voucher_release') AND state<>'REJECTED'", new String[]{c.getString(1)})) {
                    used_cursor.moveToFirst(); used = used_cursor.getLong(0);
                }
                credit.put("refundable_pence", Math.max(0, c.getLong(2) - used)).put("scope", c.getString(3))
                        .put("tender_id", c.getLong(4));
                out.put(credit);
            }
        }
        return out;
    }

    /**
     * Reverses every applied credit on the bill in one transaction. For each one it queues a
     * release for the refundable part, removes the tender row and marks the redeem RELEASED.
     */
    public void release(String scope, int billId) throws JSONException {
        if (pending(billId)) throw new IllegalStateException("Check the pending voucher result before cancelling.");
        db.beginTransaction();
        boolean success = false;
        try {
            // credits runs inside the open transaction, so its reads see the writes made earlier
            // in this loop's transaction.
            JSONArray applied = credits(billId);
            for (int i = 0; i < applied.length(); i++) {
                JSONObject credit = applied.getJSONObject(i);
                // A credit from another scope throws, which rolls back every release already made
                // for this bill.
                if (!scope.equals(credit.getString("scope"))) throw new IllegalStateException("Return to the original voucher location and till group.");
                long pence = credit.getLong("refundable_pence");
                if (pence > 0) {
                    String key = UUID.randomUUID().toString();
                    // Copies the credit payload and replaces action, parent, key and amount. The
                    // copy also keeps the refundable_pence, scope and tender_id fields that
                    // credits added.
                    JSONObject release = new JSONObject(credit.toString()).put("action", "voucher_release")
                            .put("parent_key", credit.getString("request_key")).put("request_key", key).put("amount_pence", pence);
                    db.execSQL("INSERT INTO voucher_requests(request_key,scope,bill_id,action,code,amount_pence,parent_key,payload) " +
                            "VALUES(?,?,?,'voucher_release',?,?,?,?)", new Object[]{key, scope, billId, credit.getString("code"),
                            pence, credit.getString("request_key"), release.toString()});
                }
                // The tender is deleted even when nothing is left to refund, so the bill stops
                // counting this voucher as paid.
                db.execSQL("DELETE FROM bill_tenders WHERE id=?", new Object[]{credit.getLong("tender_id")});
                db.execSQL("UPDATE voucher_requests SET state='RELEASED' WHERE request_key=?",
                        new Object[]{credit.getString("request_key")});
            }
            db.setTransactionSuccessful(); success = true;
        } finally { db.endTransaction(); }
        if (success) GroupChangeBus.changed();
    }

    /**
     * Rebinds credits carried over to this bill. Each credit must come from this scope and match a
     * voucher tender already on the bill with the same caption and amount.
     */
    public void importCredits(String scope, int billId, JSONArray credits) throws JSONException {
        if (credits == null || credits.length() == 0) return;
        Set<Long> used = new HashSet<>();
        db.beginTransaction();
        try {
            for (int i = 0; i < credits.length(); i++) {
                JSONObject credit = new JSONObject(credits.getJSONObject(i).toString());
                if (!scope.equals(credit.optString("scope"))) throw new IllegalStateException("Voucher belongs to another location or till group.");
                long tenderId = 0;
                // Amounts are compared within 0.001 because tenders store pounds as floating point.
                // Candidates come in id order, so the lowest unused matching row is picked.
                try (Cursor c = db.rawQuery("SELECT id FROM bill_tenders WHERE bill_id=? AND tender_code='TENDER_VOUCHER' " +
                        "AND tender_caption=? AND ABS(amount-?)<0.001 ORDER BY id", new String[]{String.valueOf(billId),
                        "Voucher " + credit.getString("code"), String.valueOf(credit.getLong("amount_pence") / 100.0)})) {
                    // Each matching tender row may back only one transferred credit.
                    while (c.moveToNext()) if (used.add(c.getLong(0))) { tenderId = c.getLong(0); break; }
                }
                // With no unused matching tender, the credit cannot be attached and the import stops
                // with an error.
                if (tenderId == 0) throw new IllegalStateException("Transferred voucher tender is missing.");
                credit.put("local_bill_id", billId);
                // INSERT OR REPLACE on request_key means importing the same credit again overwrites
                // its row with the new bill and tender instead of adding a second one.
                db.execSQL("INSERT OR REPLACE INTO voucher_requests(request_key,scope,bill_id,action,code,amount_pence,parent_key,payload,state,tender_id) " +
                        "VALUES(?,?,?,'voucher_redeem',?,?,'',?,'APPLIED',?)", new Object[]{credit.getString("request_key"), scope,
                        billId, credit.getString("code"), credit.getLong("amount_pence"), credit.toString(), tenderId});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
