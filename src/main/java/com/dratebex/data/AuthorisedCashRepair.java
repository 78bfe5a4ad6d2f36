/*
 * Replays one authorised remote command against this till's settings and sales databases, and
 * records the outcome. The "cancel_pending" action archives and clears one pending card marker,
 * chosen by bill id and state hash. The "inspect" and "apply" actions snapshot and fingerprint a
 * sale and its cancelled zero-value bill, then test whether the bill may be rewritten. On a
 * matching "apply", the bill is rewritten as paid in cash and logged in the
 * authorised_cash_repairs journal, then finish clears matching markers and re-queues sync. Every
 * outcome, whether applied or refused, passes through save, and a command token is honoured at
 * most once.
 */
package com.dratebex.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.DojoPreTerminalPolicy;
import com.dratebex.LanGroupReplicaPolicy;
import com.dratebex.LicenseManager;
import com.dratebex.model.Models;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fail-closed, one-use remote replay for a proved cardless cancelled bill or the exact pre-terminal Dojo marker. */
final class AuthorisedCashRepair {
    /**
     * Key in app_settings where save writes the latest result JSON. INSERT OR REPLACE means each
     * call overwrites the previous outcome.
     */
    static final String RESULT_KEY = "authorised_cash_repair_result";
    private AuthorisedCashRepair() {}

    /**
     * Pairs a pending payment with its location: ACTIVE, DEFERRED or PARKED. clearCandidate uses
     * the location to choose which storage to delete from.
     */
    private static final class Candidate {
        final String location; final Models.PendingCardPayment payment;
        Candidate(String location, Models.PendingCardPayment payment) { this.location = location; this.payment = payment; }
        /**
         * The hash covers the location and every public field of the payment, so any change alters
         * it, such as a new phase. Callers must quote this value to select a marker or to prove it
         * unchanged.
         */
        String hash() throws Exception { return LanGroupReplicaPolicy.hash(LanGroupReplicaPolicy.canonical(new JSONObject().put("location", location).put("payment", paymentJson(payment)))); }
        /**
         * Amount is rounded to pence, so 12.5 becomes 1250. can_cancel reflects only the release
         * policy here; run overwrites it with a stricter value.
         */
        JSONObject summary() throws Exception { return new JSONObject().put("location", location).put("bill_id", payment.billId).put("bill_no", payment.billNo).put("amount_pence", Math.round(payment.amount*100)).put("currency", payment.currency).put("phase", payment.dojoPhase).put("state_sha256", hash()).put("can_cancel", DojoPreTerminalPolicy.canRelease(payment)); }
    }

    /**
     * Returns the result JSON that save also persisted. An invalid identity throws before any
     * table is created or any result is saved.
     */
    static JSONObject run(Context context, MegalDbManager db, SQLiteDatabase settings, SQLiteDatabase sales,
                          JSONObject command) throws Exception {
        String token = command.getString("token"), action = command.getString("action");
        // The token must be exactly 64 lowercase hex characters, so an uppercase token is
        // rejected. The machine hash is compared ignoring case. A missing customer_id or
        // license_id reads as 0 and fails.
        if (!token.matches("[a-f0-9]{64}") || !command.getString("target_machine_hash").equalsIgnoreCase(LicenseManager.machineCode(context))
                || command.optInt("customer_id") <= 0 || command.optInt("license_id") <= 0) {
            throw new IllegalArgumentException("Cash repair command does not identify this licensed till.");
        }
        // These values may be 0 for "cancel_pending". Every other action, including an unknown
        // one, needs all of them positive and a three-letter uppercase currency.
        int saleId = command.optInt("sale_id"), billId = command.optInt("bill_id"), saleNo = command.optInt("sale_no");
        long amount = command.optLong("amount_pence"); String currency = command.optString("currency");
        if (!"cancel_pending".equals(action) && (saleId <= 0 || billId <= 0 || saleNo <= 0 || amount <= 0 || !currency.matches("[A-Z]{3}"))) {
            throw new IllegalArgumentException("Incomplete cash repair identity.");
        }
        // The result echoes the command's identity so the stored outcome can be tied back to the
        // command that produced it.
        JSONObject result = new JSONObject().put("token", token).put("action", action)
                .put("sale_id", saleId).put("bill_id", billId).put("sale_no", saleNo)
                .put("amount_pence", amount).put("currency", currency);
        // In this journal, token is the primary key and sale_id is UNIQUE, so a sale can carry at
        // most one repair whatever the token.
        sales.execSQL("CREATE TABLE IF NOT EXISTS authorised_cash_repairs(token TEXT PRIMARY KEY,sale_id INTEGER NOT NULL UNIQUE,bill_id INTEGER NOT NULL,before_hash TEXT NOT NULL,before_json TEXT NOT NULL,state TEXT NOT NULL,created_at TEXT NOT NULL DEFAULT(datetime('now')));");
        // Candidates are loaded once, before branching, and are listed in every result, including
        // refusals, so a reviewer can read the hashes needed for a later command.
        List<Candidate> pending = candidates(db, settings);
        JSONArray candidateList = new JSONArray();
        // can_cancel is overridden to also require that no successful transaction exists for the
        // payment.
        for (Candidate c : pending) candidateList.put(c.summary().put("can_cancel", DojoPreTerminalPolicy.canRelease(c.payment) && !successful(sales, c.payment)));
        result.put("pending_candidates", candidateList);

        // This branch touches only the settings database and never changes a bill, tender or sale.
        if ("cancel_pending".equals(action)) {
            result.put("pending_bill_id", command.optInt("pending_bill_id"));
            if (!command.optBoolean("cancellation_confirmed")) return save(settings, result, "REVIEW", "Explicit cancellation confirmation is missing.");
            settings.execSQL("CREATE TABLE IF NOT EXISTS authorised_pending_cancellations(token TEXT PRIMARY KEY,pending_hash TEXT NOT NULL,bill_id INTEGER NOT NULL,created_at TEXT NOT NULL DEFAULT(datetime('now')));");
            // A token that was used before is detected here. The reply is ALREADY_APPLIED only if
            // the recorded bill and hash equal the command's; otherwise it is REVIEW. Either way
            // nothing changes.
            JSONArray previous = rows(settings, "SELECT * FROM authorised_pending_cancellations WHERE token=?", token);
            if (previous.length() > 0) {
                JSONObject r = previous.getJSONObject(0);
                String status = r.optString("pending_hash").equals(command.optString("expected_pending_sha256")) && r.optInt("bill_id") == command.optInt("pending_bill_id") ? "ALREADY_APPLIED" : "REVIEW";
                return save(settings, result, status, "The recorded cancellation is preserved; no payment was taken or tender added.");
            }
            Candidate selected = null;
            // A match needs both the bill id and the exact hash. If more than one candidate
            // matches, the command is refused rather than picking one.
            for (Candidate c : pending) if (c.payment.billId == command.optInt("pending_bill_id") && c.hash().equals(command.optString("expected_pending_sha256"))) {
                if (selected != null) return save(settings, result, "REVIEW", "More than one pending candidate matched.");
                selected = c;
            }
            if (selected == null) return save(settings, result, "REVIEW", "The selected pending attempt changed or is no longer present.");
            // The release policy and success check run again on the selected candidate before
            // anything is deleted.
            if (!DojoPreTerminalPolicy.canRelease(selected.payment) || successful(sales, selected.payment)) return save(settings, result, "REVIEW", "This attempt may have reached the terminal or has a successful result; it was preserved.");
            // Clearing the marker and recording the token commit together. If the insert fails,
            // the deletion rolls back, and the lookup at the top stays exact.
            settings.beginTransaction();
            try { clearCandidate(settings, selected, "Authorised remote pre-terminal cancellation " + token);
                settings.execSQL("INSERT INTO authorised_pending_cancellations(token,pending_hash,bill_id) VALUES(?,?,?)", new Object[]{token, selected.hash(), selected.payment.billId}); settings.setTransactionSuccessful(); }
            finally { settings.endTransaction(); }
            return save(settings, result, "APPLIED", "The exact pre-terminal marker was archived and cleared. No payment or financial record was changed.");
        }

        // The journal is looked up by sale id, not token, so a different token for an already
        // repaired sale is caught.
        JSONArray repairs = rows(sales, "SELECT * FROM authorised_cash_repairs WHERE sale_id=?", saleId);
        if (repairs.length() > 0) {
            JSONObject r = repairs.getJSONObject(0); if (!token.equals(r.getString("token"))) return save(settings, result, "REVIEW", "This sale already has an authorised repair; no second cash tender was added.");
            JSONObject before = new JSONObject(r.getString("before_json"));
            if ("inspect".equals(action)) return save(settings, result, "ALREADY_APPLIED", "The existing repair journal was found. Inspection made no further financial changes.");
            // A resume needs the stored before_hash, not the current fingerprint, because the bill
            // has already changed since the snapshot. The bill and the cash confirmation must also
            // match.
            if ("apply".equals(action) && command.optBoolean("cash_confirmed") && r.getInt("bill_id") == billId && r.getString("before_hash").equals(command.optString("expected_state_sha256"))) {
                if ("COMPLETE".equals(r.optString("state"))) return save(settings, result, "ALREADY_APPLIED", "The completed cash repair is unchanged; no further payment or sync reset was made.");
                // When finish throws, the state stays ACCOUNTING_APPLIED, so a later replay with
                // the same token can try the cleanup again.
                try { finish(settings, sales, db, command, before); } catch (IllegalStateException stillReview) { result.put("accounting_applied", true); return save(settings, result, "REVIEW", stillReview.getMessage()); }
                return save(settings, result, "ALREADY_APPLIED", "The existing cash repair was retained and its sync/cleanup resumed without adding a payment.");
            }
            return save(settings, result, "REVIEW", "The replay differs from the authorised repair identity or fingerprint.");
        }

        // The snapshot is taken before any write. Its hash is the fingerprint that a later "apply"
        // must quote.
        JSONObject before = snapshot(sales, pending, saleId, billId);
        Models.PendingCardPayment active = db.loadPendingCardPayment();
        // True when the active non-DOJO pending payment is on this bill. It is also true when a
        // parked non-DOJO provider has its bill-id key equal to this bill and its own active flag
        // set to '1'; the self-join pairs those two rows by provider.
        before.put("other_provider_pending", active.active && active.billId == billId && !"DOJO".equalsIgnoreCase(active.provider)
                || scalar(settings, "SELECT COUNT(*) FROM parked_card_payments b JOIN parked_card_payments a ON a.provider=b.provider AND a.k='pending_card_active' AND a.v='1' WHERE b.provider<>'DOJO' AND b.k='pending_card_bill_id' AND b.v=?", billId) > 0);
        // The fingerprint is computed after other_provider_pending is added, so a change in
        // another provider's pending state also changes the hash.
        String fingerprint = LanGroupReplicaPolicy.hash(LanGroupReplicaPolicy.canonical(before));
        result.put("state_sha256", fingerprint);
        // eligible returns an empty string when every check passes, otherwise the first failing
        // reason.
        String reason = eligible(sales, before, command, pending);
        result.put("financial_eligible", reason.isEmpty());
        result.put("cash_period", before.getJSONArray("cash_period")).put("closed_z_period", before.getJSONArray("closed_z_period"));
        JSONArray saleRows=before.getJSONArray("sales"), bills=before.getJSONArray("bills"), lines=before.getJSONArray("sale_lines");
        // The sale and bill summaries are added only when exactly one row was found.
        if (saleRows.length()==1) { JSONObject sale=saleRows.getJSONObject(0); result.put("sale", new JSONObject().put("status",sale.optString("status")).put("datetime",sale.optString("sale_datetime")).put("total_pence",pence(sale,"total")).put("tender_count",before.getJSONArray("tenders").length()).put("line_count",lines.length())); }
        if (bills.length()==1) { JSONObject b=bills.getJSONObject(0); result.put("bill", new JSONObject().put("status",b.optString("status")).put("closed_at",b.optString("closed_at")).put("total_pence",pence(b,"total")).put("payment_method",b.optString("payment_method")).put("line_count",before.getJSONArray("bill_lines").length())); }
        JSONArray summaryLines=new JSONArray(); for(int i=0;i<lines.length();i++){JSONObject l=lines.getJSONObject(i); summaryLines.put(new JSONObject().put("product_code",l.optString("product_id")).put("name",l.optString("product_name")).put("qty",l.optDouble("qty")).put("line_total_pence",pence(l,"line_total")));} result.put("sale_lines",summaryLines);
        // "inspect" stops here after saving the result and writes no financial data.
        if ("inspect".equals(action)) return save(settings, result, "INSPECTED", reason.isEmpty() ? "Local state is eligible for a separately reviewed, fingerprint-bound cash repair." : reason);
        // "apply" must quote the fingerprint returned by an earlier inspect. Any change in
        // between, such as a new tender or an edited bill, yields a different hash and REVIEW.
        // Unknown actions also end here.
        if (!"apply".equals(action) || !command.optBoolean("cash_confirmed") || !fingerprint.equals(command.optString("expected_state_sha256"))) return save(settings, result, "REVIEW", "Cash confirmation or the reviewed local-state fingerprint is missing or changed.");
        if (!reason.isEmpty()) return save(settings, result, "REVIEW", reason);

        // eligible has already required exactly one sale row and one bill row, so index 0 exists.
        JSONObject before_sale = before.getJSONArray("sales").getJSONObject(0), before_bill = before.getJSONArray("bills").getJSONObject(0);
        // The journal row, bill lines, modifiers, tender, bill update and upload queue entry
        // commit together. The journal insert comes first, so a UNIQUE sale_id conflict aborts
        // before any bill edit.
        sales.beginTransaction();
        try {
            sales.execSQL("INSERT INTO authorised_cash_repairs(token,sale_id,bill_id,before_hash,before_json,state) VALUES(?,?,?,?,?,'ACCOUNTING_APPLIED')", new Object[]{token,saleId,billId,fingerprint,before.toString()});
            // Each sale line is copied onto the bill. last_insert_rowid gives the new bill line's
            // id, which the copied modifiers of the original sale line are attached to.
            for (int i=0;i<lines.length();i++) { JSONObject l=lines.getJSONObject(i); sales.execSQL("INSERT INTO bill_lines(bill_id,product_id,product_name,qty,unit_price,stock_multiplier,tax_rate,discount_amount,discount_caption,line_total,original_sale_line_id) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{billId,l.getInt("product_id"),l.getString("product_name"),l.getDouble("qty"),l.getDouble("unit_price"),l.optDouble("stock_multiplier",1),l.optDouble("tax_rate",0),l.optDouble("discount_amount",0),l.optString("discount_caption"),l.getDouble("line_total"),l.optInt("original_sale_line_id")}); long billLineId=scalar(sales,"SELECT last_insert_rowid()"); sales.execSQL("INSERT INTO bill_line_modifiers(bill_line_id,modifier_id,modifier_code,modifier_name,qty,price_delta,line_total) SELECT ?,modifier_id,modifier_code,modifier_name,qty,price_delta,line_total FROM sale_line_modifiers WHERE sale_line_id=?", new Object[]{billLineId,l.getInt("id")}); }
            // The tender comes from the confirmed pence, so 1250 becomes 12.5. eligible already
            // required this to equal the sale total.
            sales.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,tender_caption,amount) VALUES(?,'TENDER_CASH','Cash',?)", new Object[]{billId,amount/100.0});
            // The bill takes the sale's totals, and the sale time becomes closed_at. The token is
            // appended to the notes. OR IGNORE keeps an already-queued sale from being queued
            // twice.
            sales.execSQL("UPDATE bills SET status='PAID',closed_at=?,payment_method='CASH',subtotal=?,tax=?,total=?,discount_amount=?,notes=? WHERE id=?",
                new Object[]{before_sale.getString("sale_datetime"),before_sale.getDouble("subtotal"),before_sale.getDouble("tax"),before_sale.getDouble("total"),before_sale.optDouble("discount_amount",0),(before_bill.isNull("notes")?"":before_bill.optString("notes"))+" [AUTHORISED_CASH_REPAIR:"+token+"] Cash received confirmed; original cancelled state retained in repair history.",billId}); sales.execSQL("INSERT OR IGNORE INTO backoffice_upload_queue(sale_id) VALUES(?)",new Object[]{saleId}); sales.setTransactionSuccessful();
        } finally { sales.endTransaction(); }
        // finish runs after the sales commit. If it fails, the accounting stays applied and the
        // result is REVIEW with accounting_applied set.
        try { finish(settings, sales, db, command, before); } catch (IllegalStateException stillReview) { result.put("accounting_applied", true); return save(settings, result, "REVIEW", stillReview.getMessage()); }
        return save(settings, result, "APPLIED", "Existing sale restored as cash with one tender; original cancelled evidence preserved. No new sale, stock movement or card payment was created.");
    }

    /**
     * The ORDER BY clauses keep row order stable, so the fingerprint repeats. cash_period is the
     * single latest reconciliation session opened before the sale, by id and time. closed_z_period
     * lists the Z reads whose sale range covers this sale.
     */
    private static JSONObject snapshot(SQLiteDatabase sales, List<Candidate> pending, int sale, int bill) throws Exception {
        JSONObject o = new JSONObject().put("sales", rows(sales,"SELECT * FROM sales WHERE id=?",sale)).put("bills", rows(sales,"SELECT * FROM bills WHERE id=?",bill))
                .put("sale_lines", rows(sales,"SELECT * FROM sale_lines WHERE sale_id=? ORDER BY id",sale)).put("sale_modifiers", rows(sales,"SELECT m.* FROM sale_line_modifiers m JOIN sale_lines l ON l.id=m.sale_line_id WHERE l.sale_id=? ORDER BY m.id",sale))
                .put("bill_lines", rows(sales,"SELECT * FROM bill_lines WHERE bill_id=? ORDER BY id",bill)).put("tenders", rows(sales,"SELECT * FROM bill_tenders WHERE bill_id=? ORDER BY id",bill))
                .put("bill_audit", rows(sales,"SELECT * FROM bill_audit WHERE local_bill_id=?",bill)).put("provider_rows", rows(sales,"SELECT * FROM card_payment_transactions WHERE bill_id=? OR sale_id=? ORDER BY id",bill,sale))
                .put("cash_period", rows(sales,"SELECT id,status,opened_at,opening_sale_id,closed_at,z_read_id,currency_code FROM cash_reconciliation_sessions WHERE opening_sale_id<? AND opened_at<=(SELECT sale_datetime FROM sales WHERE id=?) ORDER BY opening_sale_id DESC,id DESC LIMIT 1",sale,sale))
                .put("closed_z_period", rows(sales,"SELECT id,read_at,from_sale_id,to_sale_id FROM z_reads WHERE from_sale_id<=? AND to_sale_id>=? ORDER BY id",sale,sale));
        // The pending markers on this bill are stored with their hashes, and finish later accepts
        // only markers whose hash appears here.
        JSONArray pendingMarkers=new JSONArray(); for(Candidate c:pending) if(c.payment.billId==bill) pendingMarkers.put(new JSONObject().put("location",c.location).put("payment",paymentJson(c.payment)).put("state_sha256",c.hash()));
        return o.put("pending", pendingMarkers);
    }

    private static String eligible(SQLiteDatabase sales, JSONObject before, JSONObject command, List<Candidate> pending) throws Exception {
        if (before.optBoolean("other_provider_pending")) return "This bill has a saved payment from another provider; cash repair is blocked pending review.";
        // Exactly one OPEN period is required, in the command's currency, and no Z read may cover
        // the sale.
        JSONArray period=before.getJSONArray("cash_period"); if(period.length()!=1 || !"OPEN".equals(period.getJSONObject(0).optString("status")) || !command.getString("currency").equals(period.getJSONObject(0).optString("currency_code")) || before.getJSONArray("closed_z_period").length()>0) return "The affected cash/Z period is closed or unavailable; its frozen reconciliation requires a separate reviewed correction.";
        JSONArray sale_rows=before.getJSONArray("sales"), bill_rows=before.getJSONArray("bills"); if(sale_rows.length()!=1||bill_rows.length()!=1) return "The exact local sale or bill is missing.";
        // The sale must be PAID and match the command's sale number, total in pence, currency and
        // time. For example, a total of 12.50 gives 1250, which must equal amount_pence. order_no
        // must equal bill_no, and each must occur exactly once.
        JSONObject s=sale_rows.getJSONObject(0), b=bill_rows.getJSONObject(0); int billId=command.getInt("bill_id"); if(!"PAID".equals(s.optString("status")) || s.optInt("sale_no")!=command.getInt("sale_no") || pence(s,"total")!=command.getLong("amount_pence") || !command.getString("currency").equals(s.optString("currency_code")) || !command.getString("expected_sale_datetime").equals(s.optString("sale_datetime")) || s.optInt("order_no")!=b.optInt("bill_no") || scalar(sales,"SELECT COUNT(*) FROM bills WHERE bill_no=?",b.optInt("bill_no"))!=1 || scalar(sales,"SELECT COUNT(*) FROM sales WHERE order_no=?",s.optInt("order_no"))!=1) return "Local sale identity, amount, currency, time or unique bill link differs.";
        // The bill must be CLOSED or CANCELLED, with a total of zero, no payment method, the
        // expected closed_at and the command's currency.
        if((!"CLOSED".equals(b.optString("status")) && !"CANCELLED".equals(b.optString("status"))) || pence(b,"total")!=0 || !b.optString("payment_method").isEmpty() || !command.getString("expected_bill_closed_at").equals(b.optString("closed_at")) || !command.getString("currency").equals(b.optString("currency_code"))) return "The expected cancelled zero-value bill changed.";
        if(before.getJSONArray("tenders").length()!=0 || before.getJSONArray("bill_lines").length()!=0 || before.getJSONArray("sale_lines").length()==0) return "The bill already contains tender/item evidence, or the original sale has no lines; review is required.";
        if(pence(s,"discount_amount")!=0) return "A discounted sale requires a separately reviewed correction.";
        // Each line needs a positive quantity and a product_id that is a positive integer with no
        // leading zero. Line totals are rounded to pence one by one and summed, so 5.00 and 7.50
        // give 500 + 750 = 1250, which must equal amount_pence.
        JSONArray lines=before.getJSONArray("sale_lines"); long total=0; for(int i=0;i<lines.length();i++){JSONObject l=lines.getJSONObject(i); if(l.optDouble("qty")<=0 || !l.optString("product_id").matches("[1-9][0-9]*")) return "The original sale contains refund or special financial lines."; total+=pence(l,"line_total");} if(total!=command.getLong("amount_pence")) return "Original sale lines do not match the confirmed amount.";
        // Blocks on any successful card transaction for the bill or sale, any sale whose
        // original_sale_id is this one, or any card refund on the bill.
        if(scalar(sales,"SELECT COUNT(*) FROM card_payment_transactions WHERE (bill_id=? OR sale_id=?) AND LOWER(status) IN ('successful','success','paid','captured','approved','test_successful')",billId,command.getInt("sale_id"))>0 || scalar(sales,"SELECT COUNT(*) FROM sales WHERE original_sale_id=?",command.getInt("sale_id"))>0 || scalar(sales,"SELECT COUNT(*) FROM card_payment_refunds WHERE refund_bill_id=?",billId)>0) return "Existing card/refund evidence requires review before adding cash.";
        // Every pending marker on this bill must be releasable, have no successful result, and
        // carry the same pence amount and currency.
        for(Candidate pc:pending) if(pc.payment.billId==billId && (!DojoPreTerminalPolicy.canRelease(pc.payment)||successful(sales,pc.payment)||Math.round(pc.payment.amount*100)!=command.getLong("amount_pence")||!pc.payment.currency.equals(command.getString("currency")))) return "A saved payment on this bill is not proved safe for pre-terminal cancellation.";
        return "";
    }

    /**
     * Runs after the first apply and again on each resume, so every step must tolerate repetition.
     */
    private static void finish(SQLiteDatabase settings, SQLiteDatabase sales, MegalDbManager db, JSONObject command, JSONObject before) throws Exception {
        // Candidates are reloaded because markers may have changed since the snapshot was taken.
        JSONArray snapshotMarkers=before.getJSONArray("pending"); List<Candidate> currentCandidates=candidates(db,settings);
        // Rewinds the back-office cursor so this sale is sent again; a cursor of 120 with sale 118
        // becomes 117. A cursor below the sale is left alone. This runs before the marker check,
        // so it persists even if finish then throws.
        if(scalar(settings,"SELECT COALESCE(CAST(v AS INTEGER),0) FROM app_settings WHERE k='backoffice_last_sale_id'")>=command.getInt("sale_id")) settings.execSQL("INSERT OR REPLACE INTO app_settings(k,v) VALUES('backoffice_last_sale_id',?)",new Object[]{String.valueOf(command.getInt("sale_id")-1)});
        // Each current marker on this bill must hash-match a snapshot marker and still be
        // releasable with no success. Otherwise the throw rolls back any clears already made in
        // this loop. Markers on other bills are untouched.
        settings.beginTransaction(); try { for(Candidate candidate: currentCandidates) if(candidate.payment.billId==command.getInt("bill_id")){ boolean matched=false; for(int i=0;i<snapshotMarkers.length();i++) if(candidate.hash().equals(snapshotMarkers.getJSONObject(i).getString("state_sha256")))matched=true; if(!matched || !DojoPreTerminalPolicy.canRelease(candidate.payment)||successful(sales,candidate.payment)) throw new IllegalStateException("Cash repair is recorded and queued to sync, but a changed pending payment remains for review."); clearCandidate(settings,candidate,"Authorised cash repair "+command.getString("token"));} settings.setTransactionSuccessful(); } finally { settings.endTransaction(); }
        // Flags the open cash sessions that began before this sale for re-sync.
        sales.execSQL("UPDATE cash_reconciliation_sessions SET sync_pending=1,updated_at=datetime('now') WHERE status='OPEN' AND opening_sale_id<?",new Object[]{command.getInt("sale_id")});
        // COMPLETE is written only after every earlier step succeeded, and run checks for it to
        // refuse repeated cleanup.
        sales.execSQL("UPDATE authorised_cash_repairs SET state='COMPLETE' WHERE token=?",new Object[]{command.getString("token")});
    }

    /**
     * Three sources are read: the active payment, but only when its provider is DOJO; every
     * deferred DOJO payment; and a parked DOJO payment rebuilt from key/value rows when
     * pending_card_active is '1'. In the parked payment, missing text keys become empty strings
     * and missing ids become 0.
     */
    private static List<Candidate> candidates(MegalDbManager db, SQLiteDatabase settings) throws Exception { List<Candidate> out=new ArrayList<>(); Models.PendingCardPayment a=db.loadPendingCardPayment(); if(a.active&&"DOJO".equalsIgnoreCase(a.provider)) out.add(new Candidate("ACTIVE",a)); for(Models.PendingCardPayment d:db.loadDeferredDojoPayments()) out.add(new Candidate("DEFERRED",d)); JSONArray r=rows(settings,"SELECT k,v FROM parked_card_payments WHERE provider='DOJO' ORDER BY k"); JSONObject m=new JSONObject(); for(int i=0;i<r.length();i++){JSONObject x=r.getJSONObject(i); m.put(x.getString("k"),x.getString("v"));} if("1".equals(m.optString("pending_card_active"))){Models.PendingCardPayment p=new Models.PendingCardPayment(); p.active=true; p.provider="DOJO"; p.billId=m.optInt("pending_card_bill_id"); p.billNo=m.optInt("pending_card_bill_no"); p.amount=m.optDouble("pending_card_amount"); p.currency=m.optString("pending_card_currency"); p.foreignTransactionId=m.optString("pending_card_foreign_transaction_id"); p.checkoutId=m.optString("pending_card_checkout_id"); p.clientTransactionId=m.optString("pending_card_client_transaction_id"); p.createdAt=m.optString("pending_card_created_at"); p.dojoPhase=m.optString("pending_dojo_phase"); p.dojoAccount=m.optString("pending_dojo_account"); p.dojoTerminal=m.optString("pending_dojo_terminal"); p.dojoPreviousSessions=m.optString("pending_dojo_previous_sessions"); p.dojoEnvironment=m.optString("pending_dojo_environment"); p.dojoCloseTestBill="1".equals(m.optString("pending_dojo_close_test_bill")); out.add(new Candidate("PARKED",p)); }
        return out;
    }
    /**
     * Every public field is copied by reflection, so adding a field to the model changes every
     * hash.
     */
    private static JSONObject paymentJson(Models.PendingCardPayment p) throws Exception { JSONObject o=new JSONObject(); for(Field f:Models.PendingCardPayment.class.getFields()) o.put(f.getName(),f.get(p)); return o; }
    /**
     * Matches by bill id or foreign transaction id. Status is compared in lowercase, so "Approved"
     * also counts.
     */
    private static boolean successful(SQLiteDatabase sales,Models.PendingCardPayment p){return scalar(sales,"SELECT COUNT(*) FROM card_payment_transactions WHERE (bill_id=? OR foreign_transaction_id=?) AND LOWER(status) IN ('successful','success','paid','captured','approved','test_successful')",p.billId,p.foreignTransactionId)>0;}
    /**
     * Writes three history rows under one random event id, holding the payment JSON, the reason
     * and the action, before deleting. ACTIVE removes all pending_card_ and pending_dojo_
     * settings, PARKED removes all DOJO parked rows, and DEFERRED removes the row whose
     * attempt_key equals foreignTransactionId.
     */
    private static void clearCandidate(SQLiteDatabase db,Candidate c,String reason) throws Exception{ String id="authorised-clear-"+UUID.randomUUID(); db.execSQL("CREATE TABLE IF NOT EXISTS card_payment_recovery_history(event_id TEXT NOT NULL,setting_key TEXT NOT NULL,setting_value TEXT,saved_at TEXT NOT NULL,PRIMARY KEY(event_id,setting_key));");db.execSQL("INSERT INTO card_payment_recovery_history VALUES(?,?,?,datetime('now'))",new Object[]{id,"original_payment_json",paymentJson(c.payment).toString()});db.execSQL("INSERT INTO card_payment_recovery_history VALUES(?,?,?,datetime('now'))",new Object[]{id,"release_reason",reason});db.execSQL("INSERT INTO card_payment_recovery_history VALUES(?,?,?,datetime('now'))",new Object[]{id,"release_action","LOCAL_UNSUBMITTED_DOJO_CANCEL_NO_PAYMENT"});if("ACTIVE".equals(c.location)) db.execSQL("DELETE FROM app_settings WHERE k LIKE 'pending_card_%' OR k LIKE 'pending_dojo_%'"); else if("PARKED".equals(c.location)) db.execSQL("DELETE FROM parked_card_payments WHERE provider='DOJO'"); else db.execSQL("DELETE FROM deferred_dojo_payments WHERE attempt_key=?",new Object[]{c.payment.foreignTransactionId}); }
    /**
     * Returns the same object it persisted, so callers can return it directly.
     */
    private static JSONObject save(SQLiteDatabase db,JSONObject r,String st,String reason)throws Exception{r.put("status",st).put("reason",reason); db.execSQL("INSERT OR REPLACE INTO app_settings(k,v) VALUES(?,?)",new Object[]{RESULT_KEY,r.toString()}); return r;}
    /**
     * A missing key counts as 0. A value of 12.5 becomes 1250.
     */
    private static long pence(JSONObject r,String k){return Math.round(r.optDouble(k,0)*100.0);}
    /**
     * Returns the first column of the first row, or 0 when the query returns no rows.
     */
    private static long scalar(SQLiteDatabase db,String sql,Object...a){try(Cursor c=db.rawQuery(sql,strings(a))){return c.moveToFirst()?c.getLong(0):0L;}}
    /**
     * Each column keeps its SQLite storage type: integers as long, reals as double, NULL as
     * JSONObject.NULL. Fingerprints hash these values, so the typing affects them.
     */
    private static JSONArray rows(SQLiteDatabase db,String sql,Object...a)throws Exception{JSONArray out=new JSONArray();try(Cursor c=db.rawQuery(sql,strings(a))){while(c.moveToNext()){JSONObject r=new JSONObject(); for(int i=0;i<c.getColumnCount();i++) r.put(c.getColumnName(i), c.isNull(i)?JSONObject.NULL:(c.getType(i)==Cursor.FIELD_TYPE_INTEGER?c.getLong(i):c.getType(i)==Cursor.FIELD_TYPE_FLOAT?c.getDouble(i):c.getString(i))); out.put(r);} } return out;}
    /**
     * All arguments are bound as text via String.valueOf.
     */
    private static String[] strings(Object[] s){String[] o=new String[s.length];for(int i=0;i<s.length;i++)o[i]=String.valueOf(s[i]);return o;}
}
