/*
 * Keeps, per scope, the bookings created on this device under a request key until the server
 * confirms them with its own id. accept records each incoming copy, pending lists the unconfirmed
 * ones for resending, restorePending copies them back into booking_cache, and canonical maps a
 * local id to its confirmed server id. booking_cache is shared with other code, and accept deletes
 * the row stored there under the local id once a server id arrives.
 */
package com.dratebex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.LanGroupReplicaPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalBookingStore {
    static void schema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS local_booking_requests(scope_key TEXT NOT NULL,request_key TEXT NOT NULL,local_id INTEGER NOT NULL,server_id INTEGER NOT NULL DEFAULT 0,booking_json TEXT NOT NULL,PRIMARY KEY(scope_key,request_key),UNIQUE(scope_key,local_id))");
    }

    /**
     * Returns true when the booking is stored or has no local key. Returns false when a local-only
     * copy arrives after a server id is already recorded.
     */
    static boolean accept(SQLiteDatabase db, String scope, JSONObject booking) throws JSONException {
        String key = booking.optString("local_booking_key");
        long localId = booking.optLong("local_booking_id");
        long serverId = booking.optLong("id");
        if (key.isEmpty()) return true;
        // Local ids below 1000000000000 are refused, and an id of at least 1 is required even for
        // copies the server has not confirmed.
        if (!key.matches("[A-Za-z0-9_-]{16,64}") || localId < 1000000000000L || serverId < 1)
            throw new JSONException("Invalid local booking identity.");
        // A server id equal to the local id counts as unconfirmed and is stored as 0.
        if (serverId == localId) serverId=0;
        try (Cursor row = db.rawQuery("SELECT local_id,server_id,booking_json FROM local_booking_requests WHERE scope_key=? AND request_key=?", new String[]{scope,key})) {
            if (row.moveToFirst()) {
                // A request key must keep the local id it was first saved with.
                if (row.getLong(0) != localId) throw new JSONException("Booking request identity changed.");
                // Already confirmed by the server; a local-only copy must not overwrite it.
                if (serverId == 0 && row.getLong(1) > 0) return false;
                if (serverId > 0 && row.getLong(1) > 0 && serverId != row.getLong(1)) throw new JSONException("Booking server identity changed.");
                // An unconfirmed copy may only resend the same local_details. Both sides are
                // compared in their LanGroupReplicaPolicy.canonical form.
                if (serverId == 0 && !LanGroupReplicaPolicy.canonical(new JSONObject(row.getString(2)).getJSONObject("local_details")).equals(LanGroupReplicaPolicy.canonical(booking.getJSONObject("local_details")))) throw new JSONException("Saved local booking details changed.");
            }
        }
        db.execSQL("INSERT OR REPLACE INTO local_booking_requests(scope_key,request_key,local_id,server_id,booking_json) VALUES(?,?,?,?,?)", new Object[]{scope,key,localId,serverId,booking.toString()});
        // After confirmation the cache row under the local id is dropped, and canonical then maps
        // that id to the server id.
        if (serverId > 0) db.execSQL("DELETE FROM booking_cache WHERE scope_key=? AND booking_id=?", new Object[]{scope,localId});
        return true;
    }

    static void restorePending(SQLiteDatabase db, String scope) {
        // INSERT OR IGNORE leaves any cache row that already exists for the same id untouched.
        db.execSQL("INSERT OR IGNORE INTO booking_cache(scope_key,booking_id,booking_json) SELECT scope_key,local_id,booking_json FROM local_booking_requests WHERE scope_key=? AND server_id=0", new Object[]{scope});
    }

    static JSONArray pending(SQLiteDatabase db, String scope) throws JSONException {
        JSONArray rows = new JSONArray();
        // Oldest local ids come first, at most 100 per call.
        try (Cursor cursor = db.rawQuery("SELECT booking_json FROM local_booking_requests WHERE scope_key=? AND server_id=0 ORDER BY local_id LIMIT 100", new String[]{scope})) {
            while (cursor.moveToNext()) rows.put(new JSONObject(cursor.getString(0)));
        }
        return rows;
    }

    /**
     * Returns bookingId unchanged when no confirmed mapping exists. For example, local id
     * 1700000000000 confirmed as 42 gives 42.
     */
    static long canonical(SQLiteDatabase db, String scope, long bookingId) {
        try (Cursor row = db.rawQuery("SELECT server_id FROM local_booking_requests WHERE scope_key=? AND local_id=? AND server_id>0", new String[]{scope, String.valueOf(bookingId)})) {
            if (row.moveToFirst()) return row.getLong(0);
        }
        return bookingId;
    }
}
