/*
 * Keeps remote-update state in a private SharedPreferences file: the command's token, target
 * version, raw job, identity and installer session, plus a status with its message and update
 * time. accept stores a command, the receiver and report advance the status, and report builds the
 * JSON the back office receives.
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Stores one pending remote-update command and its status. */
final class RemoteUpdateState {
    static final String CAPABILITY = "REMOTE_UPDATE_V1";
    static final String MANUAL_CAPABILITY = "MANUAL_UPDATE_ONLY_V1";
    static final String MANUAL_MESSAGE = "Updates are optional. Use Admin > Check for Updates on the till to choose whether to install.";

    /** Remote installation is never offered by this version. */
    static boolean eligible(Context context) { return false; }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("megal_remote_update", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so the status is on disk before the caller continues, for
     * example before a report is sent.
     */
    static void status(Context context, String status, String message) {
        prefs(context).edit().putString("status", status).putString("message", message)
                .putLong("updated", System.currentTimeMillis()).commit();
    }

    static boolean terminal(String status) {
        return "COMPLETE".equals(status) || "FAILED".equals(status) || "ACTION_REQUIRED".equals(status);
    }

    static JSONObject report(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        long pendingVersion = prefs.getLong("version", 0L);
        if (pendingVersion > 0L && BuildConfig.VERSION_CODE >= pendingVersion
                && !"COMPLETE".equals(prefs.getString("status", ""))) {
            status(context, "COMPLETE", "Updated version verified on this till.");
        }
        // The capability fields are fixed: force is unsupported and updates are manual only,
        // whatever the command asked for.
        return new JSONObject().put("sdk", Build.VERSION.SDK_INT)
                .put("version_code", BuildConfig.VERSION_CODE).put("permission", context.getPackageManager().canRequestPackageInstalls())
                .put("direct", true).put("force_supported", false).put("manual_only", true).put("token", prefs.getString("token", ""))
                .put("status", prefs.getString("status", "NONE"))
                .put("message", prefs.getString("message", ""));
    }

    static void accept(Context context, JSONObject command, String identity) throws Exception {
        // The token must be exactly 64 lowercase hex characters, and the command must confirm a
        // saved backup. getString and getLong throw when their fields are missing.
        if (!command.optBoolean("backup_saved")
                || !command.getString("token").matches("[a-f0-9]{64}")) {
            throw new SecurityException("The required backup or update identity is missing.");
        }
        // Every accepted command starts as ACTION_REQUIRED with no session, replacing any earlier
        // command's values.
        prefs(context).edit().putString("token", command.getString("token"))
                .putLong("version", command.getLong("version_code"))
                .putString("job", command.toString()).putString("identity", identity)
                .putInt("session", -1).putString("status", "ACTION_REQUIRED")
                .putString("message", MANUAL_MESSAGE).commit();
    }

    static String identity(Context context) {
        LicenseManager.SyncIdentity sync = LicenseManager.syncIdentity(context);
        // Returns an empty string when there is no valid sync identity.
        if (sync == null || !sync.isValid()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (sync.machineHash + "|" + sync.email + "|" + sync.licenceCode)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
            // characters in total.
            for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }
}
