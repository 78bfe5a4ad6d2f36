/*
 * Keeps at most one pending join choice per till group in private shared preferences. The key is a
 * SHA-256 of the licence identity and group, so other licences or groups never see that choice.
 * choose validates and saves the choice, request reads it back as JSON, or as an empty object when
 * none is saved, and clear removes it.
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

public final class LanJoinChoice {
    public static final String CAPABILITY = "LAN_JOIN_CHOICE_V1";
    private final SharedPreferences prefs;
    private final String key;
    public LanJoinChoice(Context context, int group) {
        LicenseManager.SyncIdentity identity = LicenseManager.syncIdentity(context);
        key = LanGroupReplicaPolicy.hash(identity.email + "|" + identity.licenceCode +
                "|" + identity.machineHash + "|" + group);
        prefs = context.getSharedPreferences("lan_join_choice", Context.MODE_PRIVATE);
    }
    public JSONObject request() throws Exception { return new JSONObject(prefs.getString(key, "{}")); }
    /**
     * membership must be 64 lowercase hex characters, and source must be "backoffice" or a
     * positive decimal with no leading zero. Each save stores a fresh random request_id, and a
     * failed synchronous commit throws.
     */
    public void choose(String membership, String source) throws Exception {
        if (!membership.matches("[a-f0-9]{64}") ||
                (!source.equals("backoffice") && !source.matches("[1-9][0-9]*")))
            throw new IllegalArgumentException("Refresh the joining choices before selecting a source.");
        JSONObject value = new JSONObject().put("membership", membership).put("source", source)
                .put("request_id", UUID.randomUUID().toString());
        if (!prefs.edit().putString(key, value.toString()).commit())
            throw new IllegalStateException("Cannot save the selected source.");
    }
    public void clear() { prefs.edit().remove(key).commit(); }
}
