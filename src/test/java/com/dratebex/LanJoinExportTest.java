/*
 * Covers a till joining a group. A source till snapshots its group's stored bills into a chunk,
 * and a new till receives the chunk and rebuilds the active orders from it. It also checks that
 * the join choice is validated, saved per group and cleared. Each till gets its own database
 * folder from the LanTills fixture, and tearDown closes whichever tills were opened.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanJoinExportTest {
    private static final String SITE = "site-lan-test-0001";
    private LanTills.Till source, joiner;

    @After public void tearDown() {
        if (source != null) source.close();
        if (joiner != null) joiner.close();
    }

    @Test public void aJoiningTillDownloadsTheGroupsOrdersFromTheSource() throws Exception {
        source = new LanTills.Till("a").database();
        joiner = new LanTills.Till("b").database();
        // The handle to sales.db is closed by try-with-resources before the group capture reads
        // the bill, so both never hold the file open together.
        try (SQLiteDatabase sales = source.file("sales.db")) {
            sales.execSQL("INSERT INTO bills(bill_no,status,table_name,total) VALUES(1,'STORED','Table 2',8)");
        }
        String scope = LanGroupReplicaPolicy.scope(SITE, 1);
        // The capture must run before chunk(); otherwise the snapshot has no records and the
        // joiner finds no orders.
        source.db.captureGroupOperationsInBackground(SITE, 1, LicenseManager.machineCode(source));
        // The token is 64 lowercase hex characters and offset 0 asks for the first chunk, which
        // here already finishes the download, because receive() returns the completed
        // snapshot_json.
        JSONObject chunk = new LanJoinExport(source).chunk(new JSONObject().put("token", "ab".repeat(32)).put("offset", 0), source.db, 1, scope);
        JSONObject done = new LanBootstrapDownload(joiner).receive(chunk);
        JSONArray records = new JSONObject(done.getString("snapshot_json")).getJSONArray("records");
        // Bootstrapping under the same scope string is what makes activeOrders(scope) find the
        // copied bill; the table name travels nested under payload.bill.
        joiner.db.groupReplicas().bootstrap(scope, records);
        JSONArray orders = joiner.db.groupReplicas().activeOrders(scope);
        assertEquals(1, orders.length());
        assertEquals("Table 2", orders.getJSONObject(0).getJSONObject("payload").getJSONObject("bill").getString("table_name"));
    }

    @Test public void theJoinChoiceIsCheckedKeptForItsGroupAndCleared() throws Exception {
        LanJoinChoice choice = new LanJoinChoice(RuntimeEnvironment.getApplication(), 1);
        // Both pairs are refused: an uppercase membership with a named source, and a valid
        // membership with a zero-padded source number.
        assertThrows(IllegalArgumentException.class, () -> choice.choose("AB".repeat(32), "backoffice"));
        assertThrows(IllegalArgumentException.class, () -> choice.choose("ab".repeat(32), "03"));
        choice.choose("ab".repeat(32), "3");
        // A fresh instance for group 1 reads back what was chosen, which shows the choice is
        // persisted. The group 2 instance below sees nothing, so choices are kept separately per
        // group.
        JSONObject saved = new LanJoinChoice(RuntimeEnvironment.getApplication(), 1).request();
        assertEquals("ab".repeat(32), saved.getString("membership"));
        assertEquals("3", saved.getString("source"));
        assertEquals(0, new LanJoinChoice(RuntimeEnvironment.getApplication(), 2).request().length());
        choice.clear();
        assertEquals(0, choice.request().length());
    }
}
