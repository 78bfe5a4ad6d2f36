/*
 * Robolectric tests of MegalDbManager start-up and saving against the application's real database
 * files. They cover menu seeding on first run, a floor-plan save that fails without side effects,
 * and an initAll that can be retried after it fails.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MegalDbManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Only a brand-new till gets the starting menu; a till whose pages were removed keeps none after a restart. */
    @Test public void startingMenuIsSeededOnlyOnABrandNewTill() {
        MegalDbManager db = new MegalDbManager(context);
        db.initAll();
        assertEquals("MAIN", db.getDefaultPageCode());
        // A new till starts on page MAIN, whose landscape layout has 21 buttons.
        assertEquals(21, db.loadButtonsForPage("main", "LANDSCAPE").size());
        db.close();
        try (SQLiteDatabase catalog = context.openOrCreateDatabase("catalog.db", 0, null)) {
            // Emptying menu_pages directly stands for a till whose pages were all removed.
            catalog.execSQL("DELETE FROM menu_pages");
        }
        MegalDbManager restarted = new MegalDbManager(context);
        restarted.initAll();
        // initAll runs twice to show that repeated start-ups still seed nothing once the till is
        // no longer new.
        restarted.initAll();
        assertTrue(restarted.loadMenuPages().isEmpty());
        restarted.close();
    }

    /** A plan that fails validation is refused before the tables it staged are created. */
    @Test public void invalidFloorPlanCreatesNoTables() throws Exception {
        MegalDbManager db = new MegalDbManager(context);
        db.initAll();
        JSONObject plan = db.loadFloorPlan();
        plan.getJSONArray("areas").getJSONObject(0).getJSONArray("tables")
                .put(new JSONObject().put("id", 1).put("x", 0.95).put("y", 0.1).put("w", 0.12).put("h", 0.12));
        // _new_tables stages table 1 for creation, and the check below shows it is not created
        // when saveFloorPlan throws.
        plan.put("_new_tables", new JSONArray().put(new JSONObject().put("id", 1).put("table_name", "T1")));
        assertThrows(JSONException.class, () -> db.saveFloorPlan(plan));
        assertTrue(db.loadRestaurantTables().isEmpty());
        db.close();
    }

    /** An initAll that fails part way leaves nothing open, close is harmless, and a later initAll succeeds. */
    @Test public void failedInitAllClosesAndCanBeRetried() throws Exception {
        File attendance = context.getDatabasePath("attendance.db");
        // A directory in place of attendance.db makes initAll fail when it opens that database.
        assertTrue(attendance.mkdirs());
        MegalDbManager db = new MegalDbManager(context);
        assertThrows(RuntimeException.class, db::initAll);
        // close after the failed initAll must not throw.
        db.close();
        assertTrue(attendance.delete());
        // The same instance initialises cleanly once the directory is gone.
        db.initAll();
        assertNotNull(db.groupReplicas());
        db.close();
    }
}
