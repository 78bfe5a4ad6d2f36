/*
 * Checks LocalBookingStore, which holds bookings made on the till under a local key and id until
 * the server returns a real id. accept stores or confirms a booking, and pending lists the
 * unconfirmed ones. restorePending copies them into booking_cache, and canonical maps a local id
 * to the server id once known.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalBookingStoreTest {
    private static final String SCOPE = LanGroupReplicaStoreTest.SCOPE;
    private static final String KEY = "bk_0123456789abcdef";
    private static final long LOCAL = 1_700_000_000_000L;
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    {
        // The test creates booking_cache itself, and schema then sets up the store's own tables on
        // the same database.
        db.execSQL("CREATE TABLE booking_cache(scope_key TEXT NOT NULL,booking_id INTEGER NOT NULL,"
                + "booking_json TEXT NOT NULL,UNIQUE(scope_key,booking_id))");
        LocalBookingStore.schema(db);
    }

    /**
     * In these tests an unconfirmed booking's id equals its local id, and a different id stands
     * for the server's confirmation.
     */
    private static JSONObject booking(String key, long local, long id, String name) throws JSONException {
        return new JSONObject().put("local_booking_key", key).put("local_booking_id", local).put("id", id)
                .put("local_details", new JSONObject().put("name", name).put("covers", 4));
    }

    private int cached() {
        // Counts cache rows still filed under the local id.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM booking_cache WHERE booking_id=?", new String[]{String.valueOf(LOCAL)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test public void localBookingWaitsUntilTheServerConfirmsIt() throws Exception {
        assertTrue(LocalBookingStore.accept(db, SCOPE, booking(KEY, LOCAL, LOCAL, "Ada")));
        // Resending the identical pending booking is accepted again.
        assertTrue(LocalBookingStore.accept(db, SCOPE, booking(KEY, LOCAL, LOCAL, "Ada")));
        assertEquals(KEY, LocalBookingStore.pending(db, SCOPE).getJSONObject(0).getString("local_booking_key"));
        // restorePending puts the pending booking into booking_cache under its local id.
        LocalBookingStore.restorePending(db, SCOPE);
        assertEquals(1, cached());
        assertEquals(LOCAL, LocalBookingStore.canonical(db, SCOPE, LOCAL));
        // Confirmation with id 42 removes the cached local row, maps LOCAL to 42 and clears the
        // pending list.
        assertTrue(LocalBookingStore.accept(db, SCOPE, booking(KEY, LOCAL, 42, "Ada Lovelace")));
        assertEquals(0, cached());
        assertEquals(42, LocalBookingStore.canonical(db, SCOPE, LOCAL));
        assertEquals(0, LocalBookingStore.pending(db, SCOPE).length());
        // A late copy of the unconfirmed booking is ignored with false and does not undo the
        // mapping.
        assertFalse(LocalBookingStore.accept(db, SCOPE, booking(KEY, LOCAL, LOCAL, "Ada")));
        assertEquals(42, LocalBookingStore.canonical(db, SCOPE, LOCAL));
        // A booking without local fields is accepted as is.
        assertTrue(LocalBookingStore.accept(db, SCOPE, new JSONObject().put("id", 43)));
    }

    @Test public void changedIdentitiesOrDetailsAreRefused() throws Exception {
        LocalBookingStore.accept(db, SCOPE, booking(KEY, LOCAL, LOCAL, "Ada"));
        // Refused: changed details or a changed local id under the same key, a malformed key, a
        // local id of 999,999,999,999, and a server id of 0.
        JSONObject[] bad = {booking(KEY, LOCAL, LOCAL, "Grace"), booking(KEY, LOCAL + 1, LOCAL + 1, "Ada"),
                booking("short", LOCAL, LOCAL, "Ada"), booking("bk_0123456789abcdeg", 999_999_999_999L, 5, "Ada"),
                booking("bk_0123456789abcdeg", LOCAL + 2, 0, "Ada")};
        for (JSONObject booking : bad) {
            try {
                LocalBookingStore.accept(db, SCOPE, booking);
                fail(booking.toString());
            } catch (JSONException expected) { }
        }
        // Once confirmed as 42, a different server id for the same key throws and the mapping
        // stays 42.
        LocalBookingStore.accept(db, SCOPE, booking(KEY, LOCAL, 42, "Ada"));
        try {
            LocalBookingStore.accept(db, SCOPE, booking(KEY, LOCAL, 44, "Ada"));
            fail();
        } catch (JSONException expected) { }
        assertEquals(42, LocalBookingStore.canonical(db, SCOPE, LOCAL));
    }
}
