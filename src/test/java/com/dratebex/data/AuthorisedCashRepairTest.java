/*
 * Checks the inspect action of AuthorisedCashRepair against the core and sales databases that
 * MegalDbManager.initAll creates. The test seeds an open cash session, a paid sale of 12.50 and a
 * cancelled zero bill with the same order number. It then runs a command whose expected values
 * match those rows, and checks both the stored result and the untouched tenders.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.LicenseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthorisedCashRepairTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Inspecting a paid sale whose bill was cancelled at zero reports it eligible, records the result and changes no money. */
    @Test public void inspectFindsTheCancelledZeroBillEligibleAndChangesNothing() throws Exception {
        MegalDbManager db = new MegalDbManager(context);
        db.initAll();
        try (SQLiteDatabase settings = context.openOrCreateDatabase("core.db", 0, null);
             SQLiteDatabase sales = context.openOrCreateDatabase("sales.db", 0, null)) {
            sales.execSQL("INSERT INTO cash_reconciliation_sessions(status,opened_at,opening_sale_id) VALUES('OPEN','2026-12-01 08:00:00',1)");
            sales.execSQL("INSERT INTO sales(id,sale_no,order_no,status,sale_datetime,subtotal,tax,total) VALUES(7,7,41,'PAID','2026-12-01 12:00:00',10.42,2.08,12.5)");
            sales.execSQL("INSERT INTO sale_lines(sale_id,product_id,product_name,qty,unit_price,line_total) VALUES(7,5,'Fish pie',1,12.5,12.5)");
            sales.execSQL("INSERT INTO bills(id,bill_no,status,closed_at,total) VALUES(3,41,'CANCELLED','2026-12-01 12:01:00',0)");
            // amount_pence 1250 matches the sale total of 12.5, the expected timestamps repeat the
            // seeded rows, and the machine hash is computed for this device.
            JSONObject command = new JSONObject().put("token", "ab".repeat(32)).put("action", "inspect")
                    .put("target_machine_hash", LicenseManager.machineCode(context)).put("customer_id", 1).put("license_id", 1)
                    .put("sale_id", 7).put("bill_id", 3).put("sale_no", 7).put("amount_pence", 1250).put("currency", "GBP")
                    .put("expected_sale_datetime", "2026-12-01 12:00:00").put("expected_bill_closed_at", "2026-12-01 12:01:00");

            JSONObject result = AuthorisedCashRepair.run(context, db, settings, sales, command);

            assertEquals("INSPECTED", result.getString("status"));
            assertTrue(result.getBoolean("financial_eligible"));
            assertTrue(result.getString("state_sha256").matches("[0-9a-f]{64}"));
            // The result is also saved in app_settings of core.db under RESULT_KEY. bill_tenders
            // stays empty, so inspect recorded no payment.
            try (Cursor saved = settings.rawQuery("SELECT v FROM app_settings WHERE k=?", new String[]{AuthorisedCashRepair.RESULT_KEY});
                 Cursor tenders = sales.rawQuery("SELECT COUNT(*) FROM bill_tenders", null)) {
                assertTrue(saved.moveToFirst() && saved.getString(0).contains("INSPECTED"));
                assertTrue(tenders.moveToFirst() && tenders.getInt(0) == 0);
            }
        } finally {
            // The manager is closed in finally even when an assertion fails; the two database
            // handles close with the try block.
            db.close();
        }
    }
}
