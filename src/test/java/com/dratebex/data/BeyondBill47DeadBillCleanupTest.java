/*
 * Checks BeyondBill47DeadBillCleanup, which closes one held bill at zero and clears the saved card
 * attempt that keeps it held. Before each test the schema is created, a named till and two bills
 * are seeded in sales.db, the attempt markers are written to core.db, and a recovery history table
 * is added. Each run returns a status and, when it declines, a reason. Repair progress is kept in
 * authorised_dead_bill_repairs, and the last test edits that state to replay an interrupted or
 * paused repair.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeyondBill47DeadBillCleanupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MegalDbManager manager = new MegalDbManager(context);
    private SQLiteDatabase core, sales;

    @Before public void heldBill2() {
        manager.initAll();
        core = context.openOrCreateDatabase("core.db", Context.MODE_PRIVATE, null);
        sales = context.openOrCreateDatabase("sales.db", Context.MODE_PRIVATE, null);
        core.execSQL("INSERT INTO app_settings(k,v) VALUES('till_name',' Harbour Tea Rooms ')");
        // Bill 5729 is the held target, with a line, a modifier, a kitchen message and a cancelled
        // card record. Bill 5730 and its line and modifier are the control rows that must survive.
        sales.execSQL("INSERT INTO bills(id,bill_no,display_bill_no,status,opened_at,subtotal,total,user_name,currency_code) "
                + "VALUES(5729,5662,2,'STORED','2026-11-07 08:19:43',29.9,29.9,'Rowan','GBP'),(5730,5663,3,'OPEN','2026-11-07 09:00:00',4,4,'Rowan','GBP')");
        sales.execSQL("INSERT INTO bill_lines(id,bill_id,product_name,qty,line_total) VALUES(1,5729,'Cream tea',2,29.9),(2,5730,'Scone',1,4)");
        sales.execSQL("INSERT INTO bill_line_modifiers(bill_line_id,modifier_name) VALUES(1,'Extra jam'),(2,'Butter')");
        sales.execSQL("INSERT INTO bill_kitchen_messages(bill_id,message) VALUES(5729,'Table 4')");
        sales.execSQL("INSERT INTO card_payment_transactions(bill_id,bill_no,provider,amount,status) VALUES(5729,5662,'DOJO',4,'Canceled')");
        marker("app_settings(k,v) VALUES", "");
        // In the history, event e1 names bill 5729, e2 the attempt's checkout ID and e3 the other
        // bill; after a repair only one of the four rows remains.
        core.execSQL("CREATE TABLE card_payment_recovery_history(event_id TEXT NOT NULL,setting_key TEXT NOT NULL,"
                + "setting_value TEXT,saved_at TEXT NOT NULL,PRIMARY KEY(event_id,setting_key))");
        core.execSQL("INSERT INTO card_payment_recovery_history VALUES('e1','pending_card_bill_id','5729','now'),"
                + "('e1','release_reason','x','now'),('e2','pending_card_checkout_id','pi_2','now'),('e3','pending_card_bill_id','5730','now')");
    }

    @After public void close() {
        core.close();
        sales.close();
        manager.close();
    }

    /** A saved Dojo attempt for bill 5729 in the given marker table. */
    private void marker(String into, String prefix) {
        // With into "app_settings(k,v) VALUES" and an empty prefix this yields
        // ('pending_card_active','1'),('pending_card_provider','Dojo') and so on. A prefix such as
        // 'DOJO', adds a leading column value to each row.
        core.execSQL("INSERT INTO " + into + "(" + prefix + "'pending_card_active','1'),(" + prefix + "'pending_card_provider','Dojo'),("
                + prefix + "'pending_card_bill_id','5729'),(" + prefix + "'pending_card_bill_no','5662'),(" + prefix
                + "'pending_card_checkout_id','pi_2')");
    }

    /**
     * Reads the first column of the first row, which suits a single COUNT query.
     */
    private static long count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private JSONObject run() throws Exception {
        return BeyondBill47DeadBillCleanup.run(manager, core, sales, BeyondBill47DeadBillCleanup.RELEASE);
    }

    @Test public void heldBillIsClosedAtZeroAndItsDojoMarkerCleared() throws Exception {
        JSONObject result = run();
        assertEquals(result.toString(), "APPLIED", result.getString("status"));
        // The bill is closed rather than deleted, with a zero total and a close time set.
        assertEquals(1, count(sales, "SELECT COUNT(*) FROM bills WHERE id=5729 AND status='CLOSED' AND total=0 AND closed_at<>''"));
        // Only bill 5730's line and modifier remain, and no sale is created for the closed bill.
        assertEquals(1, count(sales, "SELECT COUNT(*) FROM bill_lines"));
        assertEquals(1, count(sales, "SELECT COUNT(*) FROM bill_line_modifiers"));
        assertEquals(0, count(sales, "SELECT COUNT(*) FROM bill_kitchen_messages"));
        assertEquals(0, count(sales, "SELECT COUNT(*) FROM card_payment_transactions"));
        assertEquals(0, count(sales, "SELECT COUNT(*) FROM sales"));
        assertEquals(0, count(core, "SELECT COUNT(*) FROM app_settings WHERE k LIKE 'pending_card_%'"));
        assertEquals(1, count(core, "SELECT COUNT(*) FROM card_payment_recovery_history"));
        assertEquals(1, count(sales, "SELECT COUNT(*) FROM authorised_dead_bill_repairs WHERE state='COMPLETE'"));
        // A second run finds the completed repair and reports ALREADY_APPLIED, which is also saved
        // under RESULT_KEY.
        assertEquals("ALREADY_APPLIED", run().getString("status"));
        assertTrue(count(core, "SELECT COUNT(*) FROM app_settings WHERE k='" + BeyondBill47DeadBillCleanup.RESULT_KEY
                + "' AND v LIKE '%ALREADY_APPLIED%'") == 1);
    }

    @Test public void otherReleasesAndTillsAreLeftAlone() throws Exception {
        // A different release string or a different till name each give NOT_APPLICABLE, without
        // creating the repair table or saving a result.
        assertEquals("NOT_APPLICABLE", BeyondBill47DeadBillCleanup.run(manager, core, sales, "2.045").getString("status"));
        core.execSQL("UPDATE app_settings SET v='Harbour Tea Room' WHERE k='till_name'");
        assertEquals("NOT_APPLICABLE", run().getString("status"));
        assertEquals(0, count(sales, "SELECT COUNT(*) FROM sqlite_master WHERE name='authorised_dead_bill_repairs'"));
        assertEquals(0, count(core, "SELECT COUNT(*) FROM app_settings WHERE k='" + BeyondBill47DeadBillCleanup.RESULT_KEY + "'"));
    }

    @Test public void aChangedBillIsNotTouched() throws Exception {
        // Each change is paired with a phrase the reason must contain: a captured card record, a
        // cash tender, a cleared display number, a remote order key with no link, and a bill with
        // no lines.
        String[][] changes = {
                {"UPDATE card_payment_transactions SET status='Captured'", "A successful local card record"},
                {"INSERT INTO bill_tenders(bill_id,tender_code,amount) VALUES(5729,'TENDER_CASH',5)", "financial, booking"},
                {"UPDATE bills SET display_bill_no=0 WHERE id=5729", "identity, clerk"},
                {"UPDATE bills SET remote_order_key='ord-1' WHERE id=5729", "unmatched remote identity"},
                {"DELETE FROM bill_lines WHERE bill_id=5729", "no longer has items"}};
        for (String[] change : changes) {
            // The transaction ends without being marked successful, so each change is rolled back
            // before the next case, along with anything run writes through the same connection.
            sales.beginTransaction();
            try {
                sales.execSQL(change[0]);
                JSONObject result = run();
                assertEquals(change[0], "NO_CHANGE", result.getString("status"));
                assertTrue(result.getString("reason"), result.getString("reason").contains(change[1]));
                assertEquals(1, count(sales, "SELECT COUNT(*) FROM bills WHERE id=5729 AND status='STORED'"));
            } finally {
                sales.endTransaction();
            }
        }
        // With no saved attempt left, the bill is no longer held, and no repair row is written at
        // any point in this test.
        core.execSQL("DELETE FROM app_settings WHERE k LIKE 'pending_card_%'");
        assertTrue(run().getString("reason").contains("no longer held by a saved Dojo attempt"));
        assertEquals(0, count(sales, "SELECT COUNT(*) FROM authorised_dead_bill_repairs"));
    }

    @Test public void parkedMarkersAndAnInterruptedFinishAreCompleted() throws Exception {
        core.execSQL("DELETE FROM app_settings WHERE k LIKE 'pending_card_%'");
        // The markers now sit in parked_card_payments, with a provider column in front.
        marker("parked_card_payments(provider,k,v) VALUES", "'DOJO',");
        // A group order link with the same order key makes the remote key matched, unlike the bare
        // remote key refused in the previous test.
        sales.execSQL("INSERT INTO group_order_links(bill_id,bill_no,opened_at,scope,order_key) VALUES(5729,5662,'2026-11-07 08:19:43','s','ord-1')");
        sales.execSQL("UPDATE bills SET remote_order_key='ord-1' WHERE id=5729");
        assertEquals("APPLIED", run().getString("status"));
        assertEquals(0, count(core, "SELECT COUNT(*) FROM parked_card_payments"));
        // Setting ACCOUNTING_APPLIED stands for a repair that stopped part way. The next run
        // finishes it, mentions the interruption in its reason, and clears the deferred markers.
        sales.execSQL("UPDATE authorised_dead_bill_repairs SET state='ACCOUNTING_APPLIED'");
        marker("deferred_dojo_payments(attempt_key,k,v) VALUES", "'attempt-1',");
        JSONObject result = run();
        assertEquals("APPLIED", result.getString("status"));
        assertTrue(result.getString("reason").contains("interrupted"));
        assertEquals(0, count(core, "SELECT COUNT(*) FROM deferred_dojo_payments"));
        // A repair whose state is PAUSED gives REVIEW.
        sales.execSQL("UPDATE authorised_dead_bill_repairs SET state='PAUSED'");
        assertEquals("REVIEW", run().getString("status"));
    }
}
