/*
 * Performs a one-off, guarded cleanup of a single held bill on one till. It first checks that the
 * bill and its saved DOJO card markers still match fixed identity constants. It then deletes the
 * bill's lines, modifiers, tenders, kitchen messages and unsuccessful card rows, and closes the
 * bill at zero. The work spans two databases in two phases: the bills changes and an
 * ACCOUNTING_APPLIED journal row commit together in one transaction, then finish clears the
 * settings-side markers and recovery history and moves the journal to COMPLETE. A later call that
 * finds ACCOUNTING_APPLIED resumes at finish instead of repeating the bill change. Every outcome
 * except a thrown exception or a NOT_APPLICABLE gate is stored by save.
 */
package com.dratebex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.LanGroupReplicaPolicy;
import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeyondBill47DeadBillCleanup {
    /**
     * Must equal the release passed in, and is written into the journal; a journal row with
     * another release_name stops the run without changes.
     */
    static final String RELEASE = "2.044";
    /**
     * The app_settings key for the latest JSON result. It starts with neither pending_card_ nor
     * pending_dojo_, so the ACTIVE marker deletion never removes it.
     */
    static final String RESULT_KEY = "beyond_bill_2_unpaid_bill_cleanup_result";
    /**
     * Primary key of the journal row, so at most one row can exist for this repair and a second
     * INSERT would fail inside the transaction.
     */
    static final String REPAIR_KEY = "BEYOND_BILL2_20261107_2044";

    /**
     * These constants are the exact identity the bill must still have. identityRejection, the
     * UPDATE guard and the post-checks all compare against them, so any change must be made
     * consistently in all three places.
     */
    private static final String TILL_NAME = "Harbour Tea Rooms";
    private static final int BILL_ID = 5729;
    /**
     * The internal number, used to match bills.bill_no, sales.order_no and
     * card_payment_transactions.bill_no.
     */
    private static final int INTERNAL_BILL_NO = 5662;
    /**
     * Compared with display_bill_no when that is positive, otherwise with bill_no.
     */
    private static final int DISPLAY_BILL_NO = 2;
    private static final String CURRENCY = "GBP";
    /**
     * Totals are stored in currency units and compared after multiplying by 100 and rounding, e.g.
     * 29.90 becomes 2990.
     */
    private static final long BILL_TOTAL_PENCE = 2_990L;
    private static final String OPENED_AT = "2026-11-07 08:19:43";

    private BeyondBill47DeadBillCleanup() {
    }

    static JSONObject run(
        MegalDbManager db,
        SQLiteDatabase settings,
        SQLiteDatabase bills,
        String release
    ) throws Exception {
        // Trims the stored till name before the exact comparison, so surrounding spaces in
        // preferences don't block the match; all exceptions propagate to the caller.
        return runForTarget(db.loadPreferences().tillName.trim(), settings, bills, release);
    }

    static JSONObject runForTarget(
        String activeTillName,
        SQLiteDatabase settings,
        SQLiteDatabase bills,
        String release
    ) throws Exception {
        // Decision order: release gate, till gate, journal resume, fresh snapshot checks, atomic
        // bill change, then finish. Both gates return before ensureJournal and save, so another
        // release or till gets no table and no stored result.
        JSONObject result = baseResult();
        if (!RELEASE.equals(release)) {
            return result.put("status", "NOT_APPLICABLE").put("reason", "This repair is enabled only in Android 2.044.");
        }
        if (!TILL_NAME.equals(activeTillName)) {
            return result.put("status", "NOT_APPLICABLE").put("reason", "This till is not the authorised Harbour Tea Rooms target.");
        }
        // Runs only after both gates pass, so a non-matching till never gets the journal table.
        ensureJournal(bills);
        // An existing journal row means the bill side was already applied; only the saved card markers may remain.
        JSONArray journals = rows(bills, "SELECT * FROM authorised_dead_bill_repairs WHERE repair_key=?", REPAIR_KEY);
        if (journals.length() == 1) {
            JSONObject journal = journals.getJSONObject(0);
            // A journal row for another release or bill id is not trusted; the run stops without
            // touching bills or markers.
            if (!RELEASE.equals(journal.optString("release_name")) || BILL_ID != journal.optInt("bill_id")) {
                return save(settings, result, "REVIEW", "The existing repair journal has a different identity; nothing was changed.");
            }
            if ("COMPLETE".equals(journal.optString("state"))) {
                return save(settings, result.put("before_state_sha256", journal.optString("before_hash")), "ALREADY_APPLIED", "The unpaid held bill was already cancelled on the active till.");
            }
            // ACCOUNTING_APPLIED means the bills transaction committed but finish did not reach
            // COMPLETE. finish is re-run, and the bill identity checks are skipped because the
            // bill has already been closed.
            if (!"ACCOUNTING_APPLIED".equals(journal.optString("state"))) {
                return save(settings, result, "REVIEW", "The repair journal is in an unknown state; nothing further was changed.");
            }
            finish(settings, bills, journal);
            return save(settings, result.put("before_state_sha256", journal.getString("before_hash")), "APPLIED", "The interrupted cleanup was safely completed without creating a sale or refund.");
        }
        // Any journal count other than zero or one stops the run.
        if (journals.length() != 0) {
            return save(settings, result, "REVIEW", "More than one repair journal matched; nothing was changed.");
        }
        // This first snapshot is taken outside any transaction. Its hash goes into the result even
        // on rejection, so a NO_CHANGE outcome still records the state that was seen.
        JSONObject before = snapshot(settings, bills);
        String rejection = identityRejection(before);
        String beforeHash = hash(before);
        result.put("before_state_sha256", beforeHash);
        // identityRejection returns an empty string only when every check passes.
        if (!rejection.isEmpty()) {
            return save(settings, result, "NO_CHANGE", rejection);
        }
        // Only the bills database is in this transaction; settings markers are read here but
        // changed only later, in finish.
        bills.beginTransaction();
        try {
            // Second snapshot inside the transaction. If anything changed since the first read,
            // the hashes differ and the throw rolls back. The exception leaves runForTarget
            // without calling save, so that run stores no result.
            JSONObject current = snapshot(settings, bills);
            if (!beforeHash.equals(hash(current)) || !identityRejection(current).isEmpty()) {
                throw new IllegalStateException("Bill 2 or its saved Dojo identity changed before cleanup; nothing was changed.");
            }
            // The journal row is inserted first in the same transaction, so it commits only
            // together with the deletions. pending_hash is set to the before hash, and before_json
            // holds a short instruction note rather than the snapshot.
            bills.execSQL(
                "INSERT INTO authorised_dead_bill_repairs(repair_key,release_name,bill_id,before_hash,before_json,pending_hash,state) VALUES(?,?,?,?,?,?,'ACCOUNTING_APPLIED')",
                new Object[]{
                    REPAIR_KEY, RELEASE, BILL_ID, beforeHash,
                    new JSONObject()
                        .put("authorised_date", "2026-11-07")
                        .put("bill_id", BILL_ID)
                        .put("before_state_sha256", beforeHash)
                        .put("instruction", "Cancel confirmed unpaid held bill; no provider payment exists.")
                        .toString(),
                    beforeHash
                }
            );
            bills.execSQL("DELETE FROM bill_tenders WHERE bill_id=?", new Object[]{BILL_ID});
            bills.execSQL("DELETE FROM bill_kitchen_messages WHERE bill_id=?", new Object[]{BILL_ID});
            // Modifiers are found through a subquery on bill_lines, so this must run before the
            // bill_lines delete; otherwise the subquery would match nothing and the modifiers
            // would remain.
            bills.execSQL("DELETE FROM bill_line_modifiers WHERE bill_line_id IN (SELECT id FROM bill_lines WHERE bill_id=?)", new Object[]{BILL_ID});
            bills.execSQL("DELETE FROM bill_lines WHERE bill_id=?", new Object[]{BILL_ID});
            // Deletes only rows whose lowercased status is outside the successful set.
            // identityRejection already refused successful rows, and the post-check below requires
            // zero card rows, so a successful row appearing mid-run fails that check and rolls
            // back.
            bills.execSQL(
                "DELETE FROM card_payment_transactions WHERE (bill_id=? OR bill_no=?) "
                    + "AND LOWER(status) NOT IN ('successful','success','paid','captured','approved','test_successful')",
                new Object[]{BILL_ID, INTERNAL_BILL_NO}
            );
            // The WHERE clause repeats the identity guards (id, bill_no, visible number,
            // opened_at, OPEN or STORED, total 2990 pence), so the update touches nothing if the
            // row has drifted. closed_at comes from SQLite datetime('now').
            bills.execSQL(
                "UPDATE bills SET subtotal=0,tax=0,total=0,discount_amount=0,discount_caption='',status='CLOSED',closed_at=datetime('now'),payment_method='',notes=? "
                    + "WHERE id=? AND bill_no=? AND (CASE WHEN display_bill_no>0 THEN display_bill_no ELSE bill_no END)=? "
                    + "AND opened_at=? AND status IN ('OPEN','STORED') AND ROUND(total*100)=?",
                new Object[]{
                    "Authorised unpaid held Bill 2 cancellation on 7 November 2026. Dojo showed only a cancelled GBP 4.00 attempt and no GBP 29.90 payment. No till sale, tender, refund or stock movement was created.",
                    BILL_ID, INTERNAL_BILL_NO, DISPLAY_BILL_NO, OPENED_AT, BILL_TOTAL_PENCE
                }
            );
            // changes() is evaluated first, right after the UPDATE, and must be exactly 1. The
            // counts then confirm lines, tenders and card rows are gone, the bill is CLOSED at
            // zero, and no sale exists. Any failure throws before setTransactionSuccessful, so
            // endTransaction also rolls back the journal row.
            if (scalar(bills, "SELECT changes()") != 1L
                || scalar(bills, "SELECT COUNT(*) FROM bill_lines WHERE bill_id=?", BILL_ID) != 0L
                || scalar(bills, "SELECT COUNT(*) FROM bill_tenders WHERE bill_id=?", BILL_ID) != 0L
                || scalar(bills, "SELECT COUNT(*) FROM bills WHERE id=? AND status='CLOSED' AND ROUND(total*100)=0", BILL_ID) != 1L
                || scalar(bills, "SELECT COUNT(*) FROM card_payment_transactions WHERE bill_id=? OR bill_no=?", BILL_ID, INTERNAL_BILL_NO) != 0L
                || scalar(bills, "SELECT COUNT(*) FROM sales WHERE order_no=?", INTERNAL_BILL_NO) != 0L) {
                throw new IllegalStateException("The exact dead bill could not be removed atomically; nothing was changed.");
            }
            bills.setTransactionSuccessful();
        } finally {
            bills.endTransaction();
        }
        // The committed journal row is reloaded for finish. If finish throws here, the journal
        // stays ACCOUNTING_APPLIED and the next run takes the resume branch.
        finish(settings, bills, rows(bills, "SELECT * FROM authorised_dead_bill_repairs WHERE repair_key=?", REPAIR_KEY).getJSONObject(0));
        return save(settings, result, "APPLIED", "Unpaid held Bill 2 and its local cancelled card attempt were removed from the active till. No sale, tender, stock movement or refund was created.");
    }

    private static void ensureJournal(SQLiteDatabase bills) {
        // bill_id is UNIQUE as well as repair_key being the primary key, so one journal row exists
        // per bill. CREATE TABLE IF NOT EXISTS leaves an existing table as it is.
        bills.execSQL("CREATE TABLE IF NOT EXISTS authorised_dead_bill_repairs(repair_key TEXT PRIMARY KEY,release_name TEXT NOT NULL,bill_id INTEGER NOT NULL UNIQUE,before_hash TEXT NOT NULL,before_json TEXT NOT NULL,pending_hash TEXT NOT NULL,state TEXT NOT NULL,result_text TEXT NOT NULL DEFAULT '',created_at TEXT NOT NULL DEFAULT(datetime('now')),updated_at TEXT NOT NULL DEFAULT(datetime('now')))");
    }

    /**
     * Gathers every row tied to the bill across the related tables, plus all saved DOJO markers
     * and the subset targeting the bill. The whole object is hashed for the before-versus-inside
     * comparison, so any changed row, column or marker alters the hash; ORDER BY keeps row order
     * fixed where it is given.
     */
    private static JSONObject snapshot(SQLiteDatabase settings, SQLiteDatabase bills) throws Exception {
        JSONArray candidates = candidates(settings);
        JSONArray target = new JSONArray();
        for (int index = 0; index < candidates.length(); index++) {
            JSONObject candidate = candidates.getJSONObject(index);
            // bill_id comes from integer(), which yields 0 for blank or unparseable text, so such
            // markers stay in pending_candidates but are never targeted.
            if (candidate.getJSONObject("payment").optInt("bill_id") == BILL_ID) {
                target.put(candidate);
            }
        }
        return new JSONObject()
            .put("bill", rows(bills, "SELECT * FROM bills WHERE id=? ORDER BY id", BILL_ID))
            .put("bill_lines", rows(bills, "SELECT * FROM bill_lines WHERE bill_id=? ORDER BY id", BILL_ID))
            .put("bill_modifiers", rows(bills, "SELECT m.* FROM bill_line_modifiers m JOIN bill_lines l ON l.id=m.bill_line_id WHERE l.bill_id=? ORDER BY m.id", BILL_ID))
            .put("bill_tenders", rows(bills, "SELECT * FROM bill_tenders WHERE bill_id=? ORDER BY id", BILL_ID))
            .put("cancelled_tenders", rows(bills, "SELECT * FROM cancelled_bill_tenders WHERE bill_id=? ORDER BY id", BILL_ID))
            .put("kitchen_messages", rows(bills, "SELECT * FROM bill_kitchen_messages WHERE bill_id=? ORDER BY id", BILL_ID))
            .put("kitchen_state", rows(bills, "SELECT * FROM kitchen_dispatch_state WHERE bill_id=? ORDER BY target_key", BILL_ID))
            .put("kitchen_jobs", rows(bills, "SELECT * FROM kitchen_dispatch_jobs WHERE bill_id=? ORDER BY id", BILL_ID))
            .put("bill_audit", rows(bills, "SELECT * FROM bill_audit WHERE local_bill_id=?", BILL_ID))
            .put("sales", rows(bills, "SELECT * FROM sales WHERE order_no=? ORDER BY id", INTERNAL_BILL_NO))
            .put("card_payments", rows(bills, "SELECT * FROM card_payment_transactions WHERE bill_id=? OR bill_no=? ORDER BY id", BILL_ID, INTERNAL_BILL_NO))
            .put("card_refunds", rows(bills, "SELECT * FROM card_payment_refunds WHERE refund_bill_id=? ORDER BY id", BILL_ID))
            .put("booking_arrivals", rows(bills, "SELECT * FROM booking_arrivals WHERE bill_id=?", BILL_ID))
            .put("booking_deposits", rows(bills, "SELECT * FROM booking_counter_deposits WHERE bill_id=?", BILL_ID))
            .put("voucher_requests", rows(bills, "SELECT * FROM voucher_requests WHERE bill_id=? ORDER BY request_key", BILL_ID))
            .put("takeaway_checks", rows(bills, "SELECT * FROM takeaway_checks WHERE bill_id=?", BILL_ID))
            .put("online_receipts", rows(bills, "SELECT * FROM online_order_receipts WHERE local_bill_id=?", BILL_ID))
            .put("online_cancellations", rows(bills, "SELECT * FROM online_cancellations WHERE bill_id=?", BILL_ID))
            .put("online_adjustments", rows(bills, "SELECT * FROM online_adjustment_refunds WHERE bill_id=?", BILL_ID))
            .put("group_link", rows(bills, "SELECT * FROM group_order_links WHERE bill_id=?", BILL_ID))
            .put("group_transfers", rows(bills, "SELECT * FROM group_order_transfers WHERE bill_id=?", BILL_ID))
            .put("group_tenders", rows(bills, "SELECT * FROM group_tender_movements WHERE bill_id=? AND active=1", BILL_ID))
            .put("pending_candidates", candidates)
            .put("target_pending", target);
    }

    /**
     * Returns the first failing reason, or an empty string when the snapshot still matches the
     * held bill. runForTarget turns a reason into NO_CHANGE before the transaction, or into a
     * rollback inside it.
     */
    static String identityRejection(JSONObject snapshot) throws Exception {
        JSONArray billRows = snapshot.getJSONArray("bill");
        if (billRows.length() != 1) {
            return "The exact local Bill 2 is missing; nothing was changed.";
        }
        JSONObject bill = billRows.getJSONObject(0);
        // Example: display_bill_no 2 gives 2; display_bill_no 0 falls back to bill_no 5662, which
        // then fails the DISPLAY_BILL_NO check.
        int visibleBill = bill.optInt("display_bill_no") > 0 ? bill.optInt("display_bill_no") : bill.optInt("bill_no");
        // The clerk name is trimmed and compared case-insensitively. nullableText maps SQL NULL,
        // which rows() delivers as JSONObject.NULL, to empty, so payment_method and closed_at pass
        // only when NULL or blank. The total 29.9 becomes 2990 after multiplying by 100 and
        // rounding; 29.89 gives 2989 and is rejected.
        if (bill.optInt("id") != BILL_ID
            || bill.optInt("bill_no") != INTERNAL_BILL_NO
            || visibleBill != DISPLAY_BILL_NO
            || !OPENED_AT.equals(bill.optString("opened_at"))
            || (!"OPEN".equalsIgnoreCase(bill.optString("status")) && !"STORED".equalsIgnoreCase(bill.optString("status")))
            || !"Rowan".equalsIgnoreCase(bill.optString("user_name").trim())
            || !CURRENCY.equalsIgnoreCase(bill.optString("currency_code"))
            || !nullableText(bill, "payment_method").isEmpty()
            || Math.round(bill.optDouble("total") * 100D) != BILL_TOTAL_PENCE
            || !nullableText(bill, "closed_at").isEmpty()) {
            return "Bill 2 identity, clerk, state, currency, date or total changed; nothing was changed.";
        }
        if (!bill.optString("online_order_key").trim().isEmpty()
            || !bill.optString("external_order_number").trim().isEmpty()) {
            return "Bill 2 is now linked to an online order; nothing was changed.";
        }
        JSONArray billLines = snapshot.getJSONArray("bill_lines");
        for (int index = 0; index < billLines.length(); index++) {
            JSONObject line = billLines.getJSONObject(index);
            // Every line must belong to the bill and have a positive quantity. An empty list
            // passes this loop but is rejected just below.
            if (line.optInt("bill_id") != BILL_ID || line.optDouble("qty") <= 0D) {
                return "Bill 2 line identity changed; nothing was changed.";
            }
        }
        if (billLines.length() == 0) {
            return "Bill 2 no longer has items to cancel; nothing was changed.";
        }
        // A single row in any of these tables rejects the run. Kitchen, audit and card rows are
        // not in this list: kitchen and audit rows only affect the hash, and card rows are checked
        // by status below.
        for (String key : new String[]{"bill_tenders", "cancelled_tenders", "sales", "card_refunds", "booking_arrivals", "booking_deposits", "voucher_requests", "takeaway_checks", "online_receipts", "online_cancellations", "online_adjustments", "group_transfers", "group_tenders"}) {
            if (snapshot.getJSONArray(key).length() != 0) {
                return "Bill 2 now has financial, booking, online or transfer links; nothing was changed.";
            }
        }
        JSONArray groupLink = snapshot.getJSONArray("group_link");
        // Zero or one group link is allowed; a single link must match the id, bill_no and
        // opened_at and have a non-empty scope and order_key.
        if (groupLink.length() > 1) {
            return "Bill 2 has conflicting group links; nothing was changed.";
        }
        if (groupLink.length() == 1) {
            JSONObject link = groupLink.getJSONObject(0);
            if (link.optInt("bill_id") != BILL_ID
                || link.optInt("bill_no") != INTERNAL_BILL_NO
                || !OPENED_AT.equals(link.optString("opened_at"))
                || link.optString("scope").isEmpty()
                || link.optString("order_key").isEmpty()) {
                return "Bill 2 group identity changed; nothing was changed.";
            }
            // An empty remote_order_key is accepted; a non-empty one must equal the link's
            // order_key.
            String remote = bill.optString("remote_order_key");
            if (!remote.isEmpty() && !remote.equals(link.optString("order_key"))) {
                return "Bill 2 remote identity changed; nothing was changed.";
            }
        } else if (!bill.optString("remote_order_key").trim().isEmpty()) {
            // Without a group link, any non-blank remote key rejects the run.
            return "Bill 2 has an unmatched remote identity; nothing was changed.";
        }
        JSONArray cardRows = snapshot.getJSONArray("card_payments");
        for (int index = 0; index < cardRows.length(); index++) {
            // Lowercased with Locale.ROOT so the match doesn't depend on the device locale; the
            // status set mirrors the NOT IN list in the card delete.
            String status = cardRows.getJSONObject(index).optString("status").toLowerCase(Locale.ROOT);
            if ("successful".equals(status) || "success".equals(status) || "paid".equals(status)
                || "captured".equals(status) || "approved".equals(status) || "test_successful".equals(status)) {
                return "A successful local card record now exists for Bill 2; nothing was changed.";
            }
        }
        // At least one saved marker must still point at the bill; with none left, the run stops.
        JSONArray target = snapshot.getJSONArray("target_pending");
        if (target.length() == 0) {
            return "Bill 2 is no longer held by a saved Dojo attempt; nothing was changed.";
        }
        for (int index = 0; index < target.length(); index++) {
            JSONObject payment = target.getJSONObject(index).getJSONObject("payment");
            // Each targeted marker must be active, name this bill and have provider DOJO.
            // addCandidate builds only active DOJO entries, so this rechecks the parsed values.
            if (!payment.optBoolean("active") || payment.optInt("bill_id") != BILL_ID
                || !"DOJO".equalsIgnoreCase(payment.optString("provider"))) {
                return "A saved card marker no longer belongs to the exact unpaid Bill 2; nothing was changed.";
            }
        }
        return "";
    }

    /**
     * Targets are chosen before the transaction. Deletions and both verifications share one
     * settings transaction, so a failed check rolls back every marker and history removal. The
     * journal is updated afterwards, on the bills database.
     */
    private static void finish(SQLiteDatabase settings, SQLiteDatabase bills, JSONObject journal) throws Exception {
        JSONArray candidates = candidates(settings);
        List<JSONObject> target = new ArrayList<>();
        for (int index = 0; index < candidates.length(); index++) {
            JSONObject candidate = candidates.getJSONObject(index);
            if (candidate.getJSONObject("payment").optInt("bill_id") == BILL_ID) {
                target.add(candidate);
            }
        }
        settings.beginTransaction();
        try {
            deleteLocalRecoveryHistory(settings, target);
            for (JSONObject candidate : target) {
                deleteCandidate(settings, candidate);
            }
            // Re-reads all markers; any that still parses to BILL_ID throws and rolls back the
            // settings transaction.
            JSONArray after = candidates(settings);
            for (int index = 0; index < after.length(); index++) {
                if (after.getJSONObject(index).getJSONObject("payment").optInt("bill_id") == BILL_ID) {
                    throw new IllegalStateException("The saved card marker was not removed exactly; it was preserved.");
                }
            }
            // Uses the same selection as the deletion, so zero means every matched event was
            // removed.
            if (localRecoveryHistoryCount(settings, target) != 0L) {
                throw new IllegalStateException("The saved card recovery history was not removed exactly; it was preserved.");
            }
            settings.setTransactionSuccessful();
        } finally {
            settings.endTransaction();
        }
        // Moves only an ACCOUNTING_APPLIED row to COMPLETE, then requires exactly one COMPLETE
        // row. If that fails it throws, but the settings commit has already happened, so the
        // markers stay removed.
        bills.execSQL(
            "UPDATE authorised_dead_bill_repairs SET state='COMPLETE',result_text=?,updated_at=datetime('now') WHERE repair_key=? AND state='ACCOUNTING_APPLIED'",
            new Object[]{"Unpaid held bill and local cancelled card evidence removed.", REPAIR_KEY}
        );
        if (scalar(bills, "SELECT COUNT(*) FROM authorised_dead_bill_repairs WHERE repair_key=? AND state='COMPLETE'", REPAIR_KEY) != 1L) {
            throw new IllegalStateException("The completed cleanup journal could not be finalised.");
        }
    }

    private static void deleteLocalRecoveryHistory(SQLiteDatabase settings, List<JSONObject> target) throws Exception {
        // When the history table does not exist, no history is removed.
        if (scalar(settings, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='card_payment_recovery_history'") == 0L) {
            return;
        }
        // Removes whole events: an event_id with any bill id or bill number row loses all its
        // rows, not just the matching one. Values are bound as decimal strings, e.g. BILL_ID
        // becomes "5729".
        settings.execSQL(
            "DELETE FROM card_payment_recovery_history WHERE event_id IN (SELECT DISTINCT event_id FROM card_payment_recovery_history WHERE (setting_key='pending_card_bill_id' AND setting_value=?) OR (setting_key='pending_card_bill_no' AND setting_value=?))",
            new Object[]{String.valueOf(BILL_ID), String.valueOf(INTERNAL_BILL_NO)}
        );
        for (JSONObject candidate : target) {
            JSONObject payment = candidate.getJSONObject("payment");
            // Also removes events found by each target's checkout id and foreign transaction id.
            deleteRecoveryHistoryByValue(settings, "pending_card_checkout_id", payment.optString("checkout_id"));
            deleteRecoveryHistoryByValue(settings, "pending_card_foreign_transaction_id", payment.optString("foreign_transaction_id"));
        }
    }

    private static void deleteRecoveryHistoryByValue(SQLiteDatabase settings, String key, String value) {
        // Blank ids are skipped, so a marker without an id does not match every event that stores
        // a blank value.
        if (value.trim().isEmpty()) {
            return;
        }
        settings.execSQL("DELETE FROM card_payment_recovery_history WHERE event_id IN (SELECT DISTINCT event_id FROM card_payment_recovery_history WHERE setting_key=? AND setting_value=?)", new Object[]{key, value});
    }

    /**
     * Counts rows still in any event that deleteLocalRecoveryHistory targets, so both selections
     * must change together. An event matched by several criteria is counted more than once; that
     * only matters for the non-zero test.
     */
    private static long localRecoveryHistoryCount(SQLiteDatabase settings, List<JSONObject> target) throws Exception {
        if (scalar(settings, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='card_payment_recovery_history'") == 0L) {
            return 0L;
        }
        long count = scalar(settings, "SELECT COUNT(*) FROM card_payment_recovery_history WHERE event_id IN (SELECT DISTINCT event_id FROM card_payment_recovery_history WHERE (setting_key='pending_card_bill_id' AND setting_value=?) OR (setting_key='pending_card_bill_no' AND setting_value=?))", String.valueOf(BILL_ID), String.valueOf(INTERNAL_BILL_NO));
        for (JSONObject candidate : target) {
            JSONObject payment = candidate.getJSONObject("payment");
            // Maps checkout_id to pending_card_checkout_id and foreign_transaction_id to
            // pending_card_foreign_transaction_id, matching the keys the deletion uses.
            for (String field : new String[]{"checkout_id", "foreign_transaction_id"}) {
                String value = payment.optString(field).trim();
                if (!value.isEmpty()) {
                    count += scalar(
                        settings,
                        "SELECT COUNT(*) FROM card_payment_recovery_history WHERE event_id IN "
                            + "(SELECT DISTINCT event_id FROM card_payment_recovery_history WHERE setting_key=? AND setting_value=?)",
                        "checkout_id".equals(field) ? "pending_card_checkout_id" : "pending_card_foreign_transaction_id",
                        value
                    );
                }
            }
        }
        return count;
    }

    private static void deleteCandidate(SQLiteDatabase settings, JSONObject candidate) throws Exception {
        // ACTIVE removes every pending_card_ and pending_dojo_ key in app_settings. PARKED deletes
        // all parked rows for the provider held in source_key, which candidates always sets to
        // "DOJO". DEFERRED removes only that attempt_key. Any other location throws, rolling back
        // finish's transaction.
        String location = candidate.getString("location");
        String key = candidate.optString("source_key");
        if ("ACTIVE".equals(location)) {
            settings.execSQL("DELETE FROM app_settings WHERE k LIKE 'pending_card_%' OR k LIKE 'pending_dojo_%'");
        } else if ("PARKED".equals(location)) {
            settings.execSQL("DELETE FROM parked_card_payments WHERE provider=?", new Object[]{key});
        } else if ("DEFERRED".equals(location)) {
            settings.execSQL("DELETE FROM deferred_dojo_payments WHERE attempt_key=?", new Object[]{key});
        } else {
            throw new IllegalStateException("Unknown saved Dojo marker location.");
        }
    }

    // Saved Dojo attempts can live in the active settings, the parked store or the deferred store.
    private static JSONArray candidates(SQLiteDatabase settings) throws Exception {
        // Sources are read in order: active settings, parked DOJO rows, then each deferred
        // attempt_key in sorted order. Each source yields at most one candidate.
        JSONArray result = new JSONArray();
        addCandidate(result, "ACTIVE", "app_settings", rows(settings, "SELECT k,v FROM app_settings WHERE k LIKE 'pending_card_%' OR k LIKE 'pending_dojo_%' ORDER BY k"));
        addCandidate(result, "PARKED", "DOJO", rows(settings, "SELECT k,v FROM parked_card_payments WHERE provider='DOJO' ORDER BY k"));
        JSONArray attempts = rows(settings, "SELECT DISTINCT attempt_key FROM deferred_dojo_payments ORDER BY attempt_key");
        for (int index = 0; index < attempts.length(); index++) {
            String attempt = attempts.getJSONObject(index).getString("attempt_key");
            addCandidate(result, "DEFERRED", attempt, rows(settings, "SELECT k,v FROM deferred_dojo_payments WHERE attempt_key=? ORDER BY k", attempt));
        }
        return result;
    }

    /**
     * Builds a key-to-value map from the rows; a repeated key keeps the last value. Only markers
     * with pending_card_active exactly "1" and a trimmed provider equal to DOJO in any case are
     * added; all others are skipped silently.
     */
    private static void addCandidate(JSONArray result, String location, String sourceKey, JSONArray rawRows) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        for (int index = 0; index < rawRows.length(); index++) {
            JSONObject row = rawRows.getJSONObject(index);
            settings.put(row.getString("k"), row.optString("v", ""));
        }
        if (!"1".equals(settings.get("pending_card_active"))) {
            return;
        }
        if (!"DOJO".equalsIgnoreCase(text(settings.get("pending_card_provider")))) {
            return;
        }
        Models.PendingCardPayment pending = new Models.PendingCardPayment();
        pending.active = true;
        // integer and decimal return 0 for blank or unparseable text, so a marker with no bill id
        // gets bill_id 0.
        pending.billId = integer(settings.get("pending_card_bill_id"));
        pending.billNo = integer(settings.get("pending_card_bill_no"));
        pending.amount = decimal(settings.get("pending_card_amount"));
        pending.currency = text(settings.get("pending_card_currency"));
        pending.provider = text(settings.get("pending_card_provider"));
        pending.foreignTransactionId = text(settings.get("pending_card_foreign_transaction_id"));
        pending.checkoutId = text(settings.get("pending_card_checkout_id"));
        pending.clientTransactionId = text(settings.get("pending_card_client_transaction_id"));
        pending.createdAt = text(settings.get("pending_card_created_at"));
        pending.dojoPhase = text(settings.get("pending_dojo_phase"));
        pending.dojoAccount = text(settings.get("pending_dojo_account"));
        pending.dojoTerminal = text(settings.get("pending_dojo_terminal"));
        pending.dojoPreviousSessions = text(settings.get("pending_dojo_previous_sessions"));
        pending.dojoEnvironment = text(settings.get("pending_dojo_environment"));
        // True only for exactly "1"; any other text, including a missing key, gives false.
        pending.dojoCloseTestBill = "1".equals(settings.get("pending_dojo_close_test_bill"));
        JSONObject item = new JSONObject()
            .put("location", location)
            .put("source_key", sourceKey)
            .put("raw_settings", rawRows)
            .put("payment", paymentJson(pending));
        // Hashed before the field itself is added, so it covers location, source key, raw rows and
        // the parsed payment.
        item.put("state_sha256", hash(item));
        result.put(item);
    }

    private static JSONObject paymentJson(Models.PendingCardPayment pending) throws Exception {
        // The parsed values are copied into JSON so that snapshot hashing and the bill_id lookups
        // read them.
        return new JSONObject()
            .put("active", pending.active)
            .put("bill_id", pending.billId)
            .put("bill_no", pending.billNo)
            .put("amount", pending.amount)
            .put("currency", pending.currency)
            .put("provider", pending.provider)
            .put("foreign_transaction_id", pending.foreignTransactionId)
            .put("checkout_id", pending.checkoutId)
            .put("client_transaction_id", pending.clientTransactionId)
            .put("created_at", pending.createdAt)
            .put("dojo_phase", pending.dojoPhase)
            .put("dojo_account", pending.dojoAccount)
            .put("dojo_terminal", pending.dojoTerminal)
            .put("dojo_previous_sessions", pending.dojoPreviousSessions)
            .put("dojo_environment", pending.dojoEnvironment)
            .put("dojo_close_test_bill", pending.dojoCloseTestBill);
    }

    private static JSONObject save(SQLiteDatabase settings, JSONObject result, String status, String message) throws Exception {
        // INSERT OR REPLACE overwrites any earlier stored result, so only the latest run's outcome
        // remains. The same result object is returned to the caller.
        result.put("status", status).put("reason", message);
        settings.execSQL("INSERT OR REPLACE INTO app_settings(k,v) VALUES(?,?)", new Object[]{RESULT_KEY, result.toString()});
        return result;
    }

    private static JSONObject baseResult() throws Exception {
        // The creation flags are false on every path, since no path here creates a sale, tender,
        // refund or stock movement.
        return new JSONObject()
            .put("repair_key", REPAIR_KEY)
            .put("release", RELEASE)
            .put("bill_id", BILL_ID)
            .put("internal_bill_no", INTERNAL_BILL_NO)
            .put("display_bill_no", DISPLAY_BILL_NO)
            .put("sale_created", false)
            .put("tender_created", false)
            .put("refund_created", false)
            .put("stock_movement_created", false);
    }

    private static String hash(JSONObject object) throws Exception {
        // The before-versus-inside comparison relies on equal content giving equal hash strings
        // through this canonical form.
        return LanGroupReplicaPolicy.hash(LanGroupReplicaPolicy.canonical(object));
    }

    /**
     * Each row becomes a JSONObject keyed by column name: SQL NULL becomes JSONObject.NULL,
     * integers become Long, floats become Double, and everything else a string. The cursor is
     * closed by try-with-resources.
     */
    private static JSONArray rows(SQLiteDatabase database, String sql, Object... values) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = database.rawQuery(sql, strings(values))) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    Object value;
                    if (cursor.isNull(column)) {
                        value = JSONObject.NULL;
                    } else if (cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER) {
                        value = cursor.getLong(column);
                    } else if (cursor.getType(column) == Cursor.FIELD_TYPE_FLOAT) {
                        value = cursor.getDouble(column);
                    } else {
                        value = cursor.getString(column);
                    }
                    row.put(cursor.getColumnName(column), value);
                }
                result.put(row);
            }
        }
        return result;
    }

    private static long scalar(SQLiteDatabase database, String sql, Object... values) {
        try (Cursor cursor = database.rawQuery(sql, strings(values))) {
            // Returns the first column of the first row, or 0 when there is no row.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    private static String[] strings(Object[] values) {
        // rawQuery accepts only String arguments, so each value is converted with String.valueOf;
        // a null becomes the text "null".
        String[] result = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            result[index] = String.valueOf(values[index]);
        }
        return result;
    }

    private static String text(String value) {
        // null becomes an empty string; anything else is trimmed.
        return value == null ? "" : value.trim();
    }

    private static String nullableText(JSONObject object, String key) {
        Object value = object.opt(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    }

    private static int integer(String value) {
        try {
            // Example: " 5729 " gives 5729; "" or "abc" gives 0.
            return Integer.parseInt(text(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static double decimal(String value) {
        try {
            // Same fallback as integer: blank or unparseable text gives 0.0.
            return Double.parseDouble(text(value));
        } catch (NumberFormatException ignored) {
            return 0D;
        }
    }
}
