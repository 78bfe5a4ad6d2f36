/*
 * Exercises GroupStockStore, which keeps a product or modifier stock column in step across tills
 * through a shared LanGroupReplicaStore. Each till binds to a scope and till id, captures local
 * stock changes as records in the replica store, and applies the group's changes back to its own
 * table. Catalogue imports replace rows while the store is suspended and are then reported through
 * configurationApplied. A non-preserving import on till A publishes a new stock count that later
 * sales are taken from.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupStockStoreTest {
    private static final String SCOPE = LanGroupReplicaStoreTest.SCOPE;
    /** Both tills see one replica store, as after a complete LAN sync. */
    private final LanGroupReplicaStore replicas = new LanGroupReplicaStore(RuntimeEnvironment.getApplication());
    /**
     * Each till gets its own in-memory database holding a minimal products table.
     */
    private final SQLiteDatabase dbA = catalog(), dbB = catalog();
    /**
     * The true flag goes with the products table; the modifier test passes false with a modifiers
     * table.
     */
    private final GroupStockStore a = new GroupStockStore(dbA, true), b = new GroupStockStore(dbB, true);

    private static SQLiteDatabase catalog() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE products(id INTEGER PRIMARY KEY,plu_code TEXT NOT NULL,current_stock REAL NOT NULL DEFAULT 0)");
        return db;
    }

    @After public void close() {
        replicas.close();
    }

    /** A catalogue import writes the product while the store is suspended, then reports it. */
    private void importCola(SQLiteDatabase db, GroupStockStore store, double quantity, boolean preserve) throws Exception {
        store.suspend(true);
        db.execSQL("DELETE FROM products WHERE plu_code='cola'");
        db.execSQL("INSERT INTO products(plu_code,current_stock) VALUES('cola',?)", new Object[]{quantity});
        store.suspend(false);
        store.configurationApplied(preserve, replicas);
    }

    private static void sell(SQLiteDatabase db, double quantity) {
        db.execSQL("UPDATE products SET current_stock=current_stock-? WHERE plu_code='cola'", new Object[]{quantity});
    }

    private static double stock(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT current_stock FROM products WHERE plu_code='cola'", null)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    /**
     * Both tills start from 20 cola, and only A's import is non-preserving. The final captures
     * publish each till's starting state before any sale.
     */
    private void twoTillsSharingCola() throws Exception {
        a.bind(SCOPE, "till-a");
        b.bind(SCOPE, "till-b");
        importCola(dbA, a, 20, false);
        importCola(dbB, b, 20, true);
        a.capture(replicas);
        b.capture(replicas);
    }

    @Test public void salesOnEachTillReachTheGroupQuantity() throws Exception {
        twoTillsSharingCola();
        sell(dbA, 3);
        // A's sale of 3 reaches B as 20 - 3 = 17.
        a.capture(replicas);
        b.apply(replicas);
        assertEquals(17, stock(dbB), 0);
        sell(dbB, 2);
        b.capture(replicas);
        // After B's sale of 2, A shows 20 - 3 - 2 = 15. Reapplying on B, and capturing A again
        // with no new sale, both leave 15, so nothing is counted twice.
        a.apply(replicas);
        assertEquals(15, stock(dbA), 0);
        b.apply(replicas);
        assertEquals(15, stock(dbB), 0);
        a.capture(replicas);
        b.apply(replicas);
        assertEquals(15, stock(dbB), 0);
    }

    @Test public void aNewCountReplacesTheGroupQuantityFromThatPointOn() throws Exception {
        twoTillsSharingCola();
        sell(dbB, 2);
        b.capture(replicas);
        a.apply(replicas);
        assertEquals(18, stock(dbA), 0);
        // A second non-preserving import of 30 on A starts a fresh count, published as stock-count
        // revision 2 after the first count from setup.
        importCola(dbA, a, 30, false);
        a.capture(replicas);
        assertEquals(2, replicas.get(SCOPE, "CATALOG", "stock-count:" + GroupStockStore.itemKey("PRODUCT", "COLA"))
                .getLong("revision"));
        sell(dbB, 1);
        b.capture(replicas);
        b.apply(replicas);
        // B's later sale of 1 is taken from the new count, giving 30 - 1 = 29, and B's earlier
        // sale of 2 no longer applies.
        assertEquals(29, stock(dbB), 0);
        a.apply(replicas);
        assertEquals(29, stock(dbA), 0);
    }

    @Test public void restoredOlderStockHistoryIsNotShared() throws Exception {
        twoTillsSharingCola();
        sell(dbA, 3);
        a.capture(replicas);
        // Rewinding the store's own bookkeeping rows, as restoring older data would, makes both
        // capture and apply throw instead of sharing that history.
        dbA.execSQL("UPDATE group_stock_items SET seq=0,published_seq=-1,delta=0");
        try {
            a.capture(replicas);
            fail();
        } catch (IllegalStateException expected) { }
        try {
            a.apply(replicas);
            fail();
        } catch (IllegalStateException expected) { }
    }

    @Test public void unboundStoresStayOutOfTheGroup() throws Exception {
        dbA.execSQL("INSERT INTO products(plu_code,current_stock) VALUES('cola',20)");
        sell(dbA, 3);
        // Without bind, capture and configurationApplied publish nothing, and
        // preserveConfigurationStock leaves imported quantities as they are.
        a.capture(replicas);
        a.configurationApplied(false, replicas);
        assertEquals(0, replicas.stockRecords(SCOPE).length());
        JSONArray records = new JSONArray().put(new JSONObject().put("plu_code", " Cola").put("current_stock", 99));
        a.preserveConfigurationStock(records, "plu_code");
        assertEquals(99, records.getJSONObject(0).getDouble("current_stock"), 0);
        a.bind(SCOPE, "till-a");
        // Once bound, the imported 99 for " Cola" is replaced by the local 20 - 3 = 17, matched by
        // normalised code, while the unknown NEW keeps its imported 5.
        a.preserveConfigurationStock(records.put(new JSONObject().put("plu_code", "NEW").put("current_stock", 5)), "plu_code");
        assertEquals(17, records.getJSONObject(0).getDouble("current_stock"), 0);
        assertEquals(5, records.getJSONObject(1).getDouble("current_stock"), 0);
    }

    @Test public void itemsAreKeyedByKindAndNormalisedCode() throws Exception {
        // Keys ignore padding and case of the code, but differ by item kind.
        assertEquals(GroupStockStore.itemKey("PRODUCT", "AB1"), GroupStockStore.itemKey("PRODUCT", " ab1 "));
        assertFalse(GroupStockStore.itemKey("PRODUCT", "AB1").equals(GroupStockStore.itemKey("MODIFIER", "AB1")));
        SQLiteDatabase modifiersDb = SQLiteDatabase.create(null);
        modifiersDb.execSQL("CREATE TABLE modifiers(id INTEGER PRIMARY KEY,modifier_code TEXT NOT NULL,current_stock REAL NOT NULL)");
        // The row with a blank code is never published, so capture yields a single record.
        modifiersDb.execSQL("INSERT INTO modifiers(modifier_code,current_stock) VALUES(' ice ',40),('',3)");
        GroupStockStore modifiers = new GroupStockStore(modifiersDb, false);
        // Binding takes 40 as the initial quantity, and the later change to 37.5 is captured as
        // delta -2.5.
        modifiers.bind(SCOPE, "till-a");
        modifiersDb.execSQL("UPDATE modifiers SET current_stock=37.5 WHERE modifier_code=' ice '");
        modifiers.capture(replicas);
        JSONArray records = replicas.stockRecords(SCOPE);
        assertEquals(1, records.length());
        JSONObject payload = records.getJSONObject(0).getJSONObject("payload");
        assertTrue(records.getJSONObject(0).getString("entity_key").startsWith("stock-origin:" + GroupStockStore.itemKey("MODIFIER", "ICE")));
        assertEquals("MODIFIER", payload.getString("item_kind"));
        assertEquals("ICE", payload.getString("code"));
        // Quantities travel as decimal strings, and the first record from an origin is flagged as
        // seed.
        assertEquals("40", payload.getString("initial"));
        assertEquals("-2.5", payload.getString("delta"));
        assertTrue(payload.getBoolean("seed"));
        String origin = records.getJSONObject(0).getString("entity_key");
        // Bootstrapping again starts a new origin, so the next capture adds a second record under
        // a different key.
        modifiers.bootstrap(SCOPE, "till-a");
        modifiers.capture(replicas);
        assertEquals(2, replicas.stockRecords(SCOPE).length());
        assertFalse(origin.equals(replicas.stockRecords(SCOPE).getJSONObject(1).getString("entity_key")));
        // A stock of 1e15 is outside the range capture accepts, so it throws.
        modifiersDb.execSQL("UPDATE modifiers SET current_stock=1e15 WHERE modifier_code=' ice '");
        try {
            modifiers.capture(replicas);
            fail();
        } catch (IllegalStateException expected) { }
    }
}
