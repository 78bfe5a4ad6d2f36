/*
 * Holds the shared, stateless rules for replicating data inside a till group. A scope string joins
 * a location key to a group number. Record kinds and terminal states are fixed whitelists. Events
 * sort by time and then by device. Canonical JSON gives a stable text for SHA-256 hashing. Every
 * method depends only on its arguments, so each device compares scopes, sorts events and hashes
 * documents the same way.
 */
package com.dratebex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LanGroupReplicaPolicy {
    public static final int MAX_DOCUMENT_BYTES = 8_388_608;
    public static final int CHUNK_CHARS = 24_576;
    public static final String CAPABILITY = "group_operations_v1";

    private LanGroupReplicaPolicy() {}

    /**
     * Checks that the key is 16 to 100 letters, digits, underscores or hyphens and that the group
     * is 1 to 9999, then returns "key:group". For example, a 16-character key K with group 3 gives
     * "K:3". Null or out-of-range input throws instead of giving a partial scope.
     */
    public static String scope(String locationKey, int tillGroup) {
        if (locationKey == null || !locationKey.matches("[A-Za-z0-9_-]{16,100}") ||
                tillGroup < 1 || tillGroup > 9999)
            throw new IllegalArgumentException("A verified location and till group are required.");
        return locationKey + ":" + tillGroup;
    }

    /**
     * True only when both scope strings are equal, both groups are equal and the group lies in
     * 1..9999; a null own scope always gives false.
     */
    public static boolean sameScope(String ownScope, int ownGroup,
                                    String remoteScope, int remoteGroup) {
        return ownScope != null && ownScope.equals(remoteScope) &&
                ownGroup == remoteGroup && ownGroup >= 1 && ownGroup <= 9999;
    }

    public static boolean validKind(String kind) {
        return "TENDER".equals(kind) || "ORDER".equals(kind) ||
                "BOOKING".equals(kind) || "DEPOSIT".equals(kind) ||
                "FLOORPLAN".equals(kind) || "CATALOG".equals(kind) ||
                "COMMAND".equals(kind);
    }

    public static boolean terminal(String state) {
        return "PAID".equals(state) || "CANCELLED".equals(state) ||
                "CLOSED".equals(state) || "REFUND".equals(state);
    }

    /**
     * Ties on time fall back to the device id string, so two devices writing in the same
     * millisecond still sort the same way everywhere. For example, (100,"B") against (100,"A") is
     * positive. A null device id throws when the times tie.
     */
    public static int compare(long leftTime, String leftDevice,
                              long rightTime, String rightDevice) {
        int time = Long.compare(leftTime, rightTime);
        return time != 0 ? time : leftDevice.compareTo(rightDevice);
    }

    /**
     * True only for a STORED state whose owner and recovery device match and that has no recorded
     * approval; a null ownerDevice throws.
     */
    public static boolean mayTransfer(String derivedState, String ownerDevice,
                                      String recoveryDevice, boolean approved) {
        return "STORED".equals(derivedState) &&
                ownerDevice.equals(recoveryDevice) && !approved;
    }

    /**
     * Returns 64 lowercase hex characters; masking with 255 makes a negative byte such as -1 print
     * as "ff" rather than a sign-extended value.
     */
    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte item : bytes)
                hex.append(String.format(Locale.ROOT, "%02x", item & 255));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Object keys are sorted, so two objects with the same content but different insertion order
     * give the same string and hash; arrays keep their order and recurse element by element.
     */
    public static String canonical(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> i = object.keys(); i.hasNext();) keys.add(i.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number) return JSONObject.numberToString((Number) value);
        if (value instanceof Boolean) return value.toString();
        // Strings and any other remaining type are emitted as quoted JSON text of String.valueOf.
        return JSONObject.quote(String.valueOf(value));
    }
}
