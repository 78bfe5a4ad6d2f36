/*
 * Enforces a per-device licence for the till app by combining a server check with an encrypted
 * local cache. The till is identified by a SHA-256 hash of device identifiers. Controller posts
 * JSON actions (verify, trial, activate, accept_agreement, agreement) to the licence server on a
 * background pool and handles each reply on the main thread. Allowed replies are folded into
 * Cache, which is serialized to JSON, encrypted with an Android Keystore AES-GCM key and kept in
 * SharedPreferences. When the server can't be reached, localDecision judges that cache against
 * offline and grace deadlines. The shared enforcementActive flag stops in-use rechecks from
 * stacking a second controller while a blocking dialog is up.
 */
package com.dratebex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points plus nested state and UI helpers; the private constructor means it is never
 * instantiated, and all persistent state lives in the encrypted preference entry.
 */
public final class LicenseManager {
    /**
     * Two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms, public so callers can space out
     * recheckDuringUse calls.
     */
    public static final long RECHECK_INTERVAL_MS = 2L * 60L * 60L * 1000L;

    /**
     * Preference file and key that hold the Base64 text of the encrypted cache; loadCache,
     * saveCache, installMigrationLicence and captureRecoveryState all read or write this one
     * entry.
     */
    private static final String PREFS_NAME = "megal_epos_licence";
    private static final String PREFS_CACHE = "encrypted_cache";
    /**
     * Keystore provider and alias of the AES key; cacheKey creates the key the first time it is
     * needed, so the first encrypt on a device also generates it.
     */
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "DrateBexLicenceCacheKey";
    /**
     * GCM needs no padding, and a 128-bit tag is checked on every decrypt, so any change to the
     * stored bytes makes decrypt throw.
     */
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    /**
     * Six hours, 21,600,000 ms: the device clock may sit this far behind the last successful check
     * before localDecision refuses offline use.
     */
    private static final long CLOCK_ROLLBACK_TOLERANCE_MS = 6L * 60L * 60L * 1000L;
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * Thirty days, 30 × 86,400,000 = 2,592,000,000 ms, added to the last server time when the
     * server gave no explicit offline_until.
     */
    private static final long OFFLINE_GRACE_MS = 30L * DAY_MS;

    /**
     * Dark theme colours shared by every dialog the Controller builds.
     */
    private static final int COLOR_APP_BG = Color.rgb(18, 23, 31);
    private static final int COLOR_SURFACE = Color.rgb(29, 35, 48);
    private static final int COLOR_FIELD = Color.rgb(38, 46, 64);
    private static final int COLOR_BUTTON = Color.rgb(72, 72, 72);
    private static final int COLOR_TEXT = Color.WHITE;
    private static final int COLOR_MUTED = Color.rgb(160, 167, 181);
    private static final int COLOR_ERROR = Color.rgb(255, 107, 107);
    private static final int COLOR_BLUE = Color.rgb(21, 149, 248);

    /**
     * Each network request runs as one task on this pool; the threads are reused between requests.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Set while a required controller shows a blocking licence or grace dialog and cleared by
     * deliverAllowed or exitApplication; volatile so every thread sees the latest value.
     */
    private static volatile boolean enforcementActive = false;

    private LicenseManager() {}

    /**
     * Blocking check for app start: the controller is required, so its dialogs cannot be
     * cancelled, Close exits the app, and onAllowed runs at most once after an allowed result.
     */
    public static void enforceAtStartup(Activity activity, Runnable onAllowed) {
        new Controller(activity, true, onAllowed).start();
    }

    /**
     * Non-blocking status view: the dialog can be closed, no callback is run, and the global
     * enforcement flag is never touched.
     */
    public static void showManager(Activity activity) {
        new Controller(activity, false, null).showManagerStatus();
    }

    /**
     * Skipped while a required dialog is already up, so repeated rechecks cannot stack dialogs.
     * With no callback, an allowed offline result ends in a toast instead of a dialog.
     */
    public static void recheckDuringUse(Activity activity) {
        if (!enforcementActive && !activity.isFinishing()) {
            new Controller(activity, true, null).monitor();
        }
    }

    /**
     * Builds the till code by hashing ANDROID_ID, several Build fields and the package name behind
     * a fixed prefix. The result is "EPOS-" followed by 64 upper-case hex digits, 69 characters in
     * all. Any change to one of those inputs yields a new code, and every cache check then treats
     * the saved licence as belonging to another device.
     */
    public static String machineCode(Context context) {
        String androidId = safe(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        String fingerprint = androidId + "|" + safe(Build.BOARD) + "|" + safe(Build.BRAND) + "|"
                + safe(Build.DEVICE) + "|" + safe(Build.MANUFACTURER) + "|" + safe(Build.MODEL) + "|"
                + safe(Build.PRODUCT) + "|" + context.getPackageName();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("MEGAL-EPOS|ANDROID|" + fingerprint).getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder("EPOS-");
            for (byte value : digest) {
                // Each byte always gives two hex digits: -1 formats as FF and 10 as 0A, so the
                // code length never varies.
                code.append(String.format(Locale.ROOT, "%02X", value));
            }
            return code.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("Could not create the till code.", exception);
        }
    }

    public static String machineDisplayName() {
        return machineName();
    }

    /**
     * Returns the saved location only when the cache was written for this till code; otherwise,
     * including when no cache exists, it returns an empty string.
     */
    public static String tillLocation(Context context) {
        String machine = machineCode(context);
        Cache cache = loadCache(context.getApplicationContext());
        return machine.equalsIgnoreCase(cache.machineHash) ? cache.locationName : "";
    }

    /**
     * When the cache belongs to another till code, it is replaced by a blank Cache before the
     * location is stored, so the old licence fields are dropped. The name is trimmed and cut to
     * 160 characters before it is saved.
     */
    public static void setTillLocation(Context context, String locationName) {
        Context applicationContext = context.getApplicationContext();
        String machine = machineCode(applicationContext);
        Cache cache = loadCache(applicationContext);
        if (!machine.equalsIgnoreCase(cache.machineHash)) cache = new Cache();
        cache.machineHash = machine;
        cache.locationName = cleanLocation(locationName);
        saveCache(applicationContext, cache);
    }

    /**
     * Decides purely from the local cache and never contacts the server: an identity with an
     * email, a code and a till code is required, and then the same offline rules used at startup
     * apply.
     */
    public static boolean lanLicenceAllowed(Context context) {
        SyncIdentity identity = syncIdentity(context);
        return identity.isValid() && localDecision(loadCache(context.getApplicationContext())).allowed;
    }

    /**
     * Returns blank email, code and location when the cache was written under another till code,
     * so isValid is false; the current till code is always filled in.
     */
    public static SyncIdentity syncIdentity(Context context) {
        String machine = machineCode(context);
        Cache cache = loadCache(context.getApplicationContext());
        if (!machine.equalsIgnoreCase(cache.machineHash)) {
            return new SyncIdentity("", "", machine, "");
        }
        return new SyncIdentity(cache.email, cache.licenceCode, machine, cache.locationName);
    }

    /**
     * Only proceeds when TillMigrationRestore.hasImported returns true, the reply says allowed,
     * its machine_hash matches this till code exactly (case-sensitive, unlike the other checks)
     * and it carries an email and a licence code. The reply is applied through a throwaway
     * Controller, written synchronously, then read back and checked, and any failure is thrown as
     * IOException.
     */
    static void installMigrationLicence(Activity activity, JSONObject reply) throws Exception {
        if (!TillMigrationRestore.hasImported(activity) || !reply.optBoolean("allowed", false)
                || !machineCode(activity).equals(reply.optString("machine_hash"))
                || reply.optString("email").isEmpty() || reply.optString("license_code").isEmpty()) {
            throw new IOException("The migration licence was not verified for this till.");
        }
        Controller controller = new Controller(activity, false, null);
        controller.applyAllowedReply(reply, reply.getString("email"), reply.getString("license_code"));
        // Encrypts here instead of calling saveCache so that key or cipher errors reach the caller
        // rather than being swallowed.
        byte[] encrypted = encrypt(controller.cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and reports success, unlike saveCache's apply, so a failed
        // write is thrown instead of silently lost.
        if (!prefs.edit().putString(PREFS_CACHE, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit()) {
            throw new IOException("The restored licence could not be saved durably.");
        }
        // Reads the entry back through loadCache and localDecision to prove that it decrypts and
        // that its deadlines allow use on this device now.
        if (!LicenseManager.syncIdentity(activity).isValid() || !LicenseManager.lanLicenceAllowed(activity)) {
            throw new IOException("The restored licence could not be verified locally.");
        }
    }

    /**
     * Turns null into an empty string and trims, so the rest of the code can compare strings
     * without null checks.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    private static String cleanLocation(String value) { String clean = safe(value); return clean.length() > 160 ? clean.substring(0, 160) : clean; }
    /**
     * Manufacturer and model joined by a space; when both are blank, it falls back to a fixed
     * generic name.
     */
    private static String machineName() {
        String name = (safe(Build.MANUFACTURER) + " " + safe(Build.MODEL)).trim();
        return name.isEmpty() ? "Android till" : name;
    }

    /**
     * Makes one blocking POST, so it must run on a worker thread, which requestAsync provides. A
     * network error, a body that is not JSON, an empty body or any status of 500 or more comes
     * back as a connection failure, and callers then fall back to the cache. A 4xx status with a
     * JSON body comes back as real data, so its message is shown and the licence is treated as
     * refused rather than unreachable.
     */
    private static ServerReply postJson(JSONObject payload) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://www.vendor.example/api/license.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Northwind EPOS Android/2.067");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact UTF-8 byte length up front, which matters when the email or
            // location holds multi-byte characters.
            connection.setFixedLengthStreamingMode(body.length);
            connection.getOutputStream().write(body);
            int status = connection.getResponseCode();
            // Error bodies for 4xx and 5xx are read from the error stream, so a server message can
            // still be shown.
            String raw = readStream(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // A body that is not JSON throws here and is reported through the catch below as an
            // unreachable server.
            JSONObject json = raw.isEmpty() ? null : new JSONObject(raw);
            String message = json == null ? "" : json.optString("message", "");
            if (status >= 500 || json == null) {
                return ServerReply.failure(message.isEmpty()
                        ? "The Northwind EPOS licence server is temporarily unavailable." : message);
            }
            ServerReply reply = new ServerReply();
            reply.data = json;
            reply.message = message;
            return reply;
        } catch (Exception exception) {
            return ServerReply.failure("The Northwind EPOS licence server could not be reached.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Joins the lines without separators, which leaves a JSON body intact; a null stream, as some
     * error responses give, reads as an empty string.
     */
    private static String readStream(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line; while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Both statuses share the grace rules: locally they are allowed only while licenseActive holds
     * and the grace deadline has not passed.
     */
    private static boolean isBillingGrace(String status) {
        return "grace".equalsIgnoreCase(status) || "payment_failed".equalsIgnoreCase(status);
    }

    /**
     * Picks one block by priority: VIP type first, then a grace status, then trial, then a paid
     * till licence, and otherwise not activated. An offline deadline line and the last server
     * message are appended, with lines joined by newlines for the status panel.
     */
    private static String licenceStatusText(Cache cache) {
        List<String> lines = new ArrayList<>();
        if ("vip".equalsIgnoreCase(cache.licenceType)) {
            lines.add("Licence: VIP" + vipScopeLabel(cache.vipScope));
            lines.add("Status: Active");
            lines.add(cache.licenseNotice.isEmpty()
                    ? "License Has No Expiry, Subject To Northwind Software Limited's Discretion."
                    : cache.licenseNotice);
        } else if (isBillingGrace(cache.status)) {
            lines.add("Licence: 30-Day Grace Period");
            lines.add("Reason: " + ("vip_revoked".equalsIgnoreCase(cache.graceReason)
                    ? "VIP Access Removed" : "Billing Problem"));
            lines.add("Grace started: " + formatDate(cache.graceStartedAtMs));
            lines.add("Grace expires: " + formatDate(cache.graceUntilMs));
        } else if ("trial".equalsIgnoreCase(cache.licenceType) || "trial".equalsIgnoreCase(cache.status)) {
            lines.add("Licence: 14-Day Trial");
            lines.add("Status: " + ("trial".equalsIgnoreCase(cache.status) ? "Trial Active" : displayStatus(cache.status)));
            lines.add("Trial expires: " + formatDate(cache.trialEndsAtMs));
        } else if ("till".equalsIgnoreCase(cache.licenceType)) {
            lines.add("Licence: Paid Subscription");
            // Subscribed when the subscription status is ACTIVE, or when it is empty and the
            // overall status is active; && binds tighter than ||, so the fallback applies only to
            // an empty subscription status.
            boolean subscribed = "ACTIVE".equalsIgnoreCase(cache.subscriptionStatus)
                    || cache.subscriptionStatus.isEmpty() && "active".equalsIgnoreCase(cache.status);
            lines.add("Subscription: " + (subscribed ? "Subscribed"
                    : displayStatus(cache.subscriptionStatus.isEmpty() ? cache.status : cache.subscriptionStatus)));
            // Prefers the end of the current billing period and uses the plain expiry only when
            // the period end is unknown (0).
            lines.add("Licence expires: " + formatDate(cache.currentPeriodEndMs > 0 ? cache.currentPeriodEndMs : cache.expiresAtMs));
            lines.add("Next billing date/time: " + (cache.nextBillingAtMs > 0
                    ? formatDate(cache.nextBillingAtMs)
                    : "CANCELLED".equalsIgnoreCase(cache.subscriptionStatus) ? "Not scheduled" : "Not available"));
        } else {
            lines.add("Licence: Not Activated");
            lines.add("Status: " + (cache.status.isEmpty() ? "No licence saved" : displayStatus(cache.status)));
        }
        long offlineUntil = effectiveOfflineUntil(cache);
        // Grace blocks already show their own deadline, so the offline line appears only outside
        // grace and only for an active licence.
        if (!isBillingGrace(cache.status) && cache.licenseActive && offlineUntil > 0) {
            lines.add("Offline use available until: " + formatDate(offlineUntil));
        }
        if (!cache.message.isEmpty()) { lines.add(""); lines.add(cache.message); }
        return String.join("\n", lines);
    }

    private static String vipScopeLabel(String scope) {
        if ("device_and_email".equalsIgnoreCase(scope)) return " (Device and Email)";
        if ("email".equalsIgnoreCase(scope)) return " (Email)";
        if ("device".equalsIgnoreCase(scope)) return " (Device)";
        return "";
    }

    /**
     * Turns server codes into title case: "payment_failed" becomes "Payment Failed", and "PAST
     * DUE" becomes "Past Due" because runs of underscores or spaces split words. Null, blank or
     * separator-only input gives "Unknown".
     */
    private static String displayStatus(String value) {
        if (value == null || value.trim().isEmpty()) return "Unknown";
        String[] words = value.trim().toLowerCase(Locale.UK).split("[_\\s]+");
        StringBuilder output = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (output.length() > 0) output.append(' ');
            output.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return output.length() == 0 ? "Unknown" : output.toString();
    }

    private static String graceDialogTitle(Cache cache) {
        return "vip_revoked".equalsIgnoreCase(cache.graceReason)
                ? "Northwind EPOS 30-Day Grace Period"
                : "Northwind EPOS Billing Grace";
    }

    /**
     * Prefers the removed-VIP wording, then the server's own message, then generic billing text,
     * and appends the grace dates; a grace start of 0 omits that line, while an unknown end prints
     * "Not available".
     */
    private static String graceDialogMessage(Cache cache) {
        StringBuilder message = new StringBuilder();
        if ("vip_revoked".equalsIgnoreCase(cache.graceReason)) {
            message.append("VIP access has been removed. You are in a 30-day grace period.");
        } else if (!cache.message.isEmpty()) {
            message.append(cache.message);
        } else {
            message.append("Northwind EPOS is operating in its 30-day billing grace period.");
        }
        if (cache.graceStartedAtMs > 0) {
            message.append("\n\nGrace started: ").append(formatDate(cache.graceStartedAtMs));
        }
        message.append("\nGrace expires: ").append(formatDate(cache.graceUntilMs));
        return message.toString();
    }

    /**
     * Judges offline use from the cache alone, in a fixed order: a clock rollback check, then the
     * grace rules, then the general rules. Every path returns a message, even when use is refused,
     * so callers can always show why.
     */
    private static LocalDecision localDecision(Cache cache) {
        LocalDecision decision = new LocalDecision();
        long now = System.currentTimeMillis();
        // Refuses when the device time is more than six hours before the last successful check.
        // Example: last check at T and now at T minus 7 h is refused, while T minus 5 h goes on to
        // the deadline checks.
        if (cache.lastCheckedMs > 0 && now < cache.lastCheckedMs - CLOCK_ROLLBACK_TOLERANCE_MS) {
            decision.message = "The tablet clock appears to have moved backwards. Connect to the licence server to continue.";
            return decision;
        }
        long offlineUntil = effectiveOfflineUntil(cache);
        if (isBillingGrace(cache.status)) {
            // Grace needs the server's licenseActive flag as well as an unexpired deadline; a
            // status alone is not enough.
            decision.allowed = cache.licenseActive && offlineUntil > 0 && now <= offlineUntil;
            if (decision.allowed) {
                decision.message = "vip_revoked".equalsIgnoreCase(cache.graceReason)
                        ? "VIP access was removed. The 30-day grace period ends " + formatDate(offlineUntil) + "."
                        : "Billing grace period. Grace ends " + formatDate(offlineUntil) + ".";
            } else {
                decision.message = "The saved billing grace period has expired. Connect this till to the internet and fix the licence or billing problem to continue.";
            }
            return decision;
        }
        // At least one sign of an active licence must be present, and the effective deadline must
        // be known (above 0) and not yet passed.
        decision.allowed = (cache.licenseActive || "active".equalsIgnoreCase(cache.status)
                || "trial".equalsIgnoreCase(cache.status)
                || "vip".equalsIgnoreCase(cache.licenceType) && "active".equalsIgnoreCase(cache.status))
                && offlineUntil > 0 && now <= offlineUntil;
        if (decision.allowed) {
            decision.message = "Northwind EPOS is operating offline. The last approved licence permits offline use until "
                    + formatDate(offlineUntil)
                    + ". Connect this till before that deadline; queued Back Office data will upload automatically when the connection returns.";
        } else if (offlineUntil > 0) {
            decision.message = "The 30-day offline licence allowance expired on " + formatDate(offlineUntil)
                    + ". Connect this till to the internet so Northwind EPOS can check the licence.";
        } else {
            decision.message = "This till has no saved offline licence allowance. Connect it to the Northwind EPOS licence server to continue.";
        }
        return decision;
    }

    /**
     * Works out how long the till may run without the server. The base is the server's
     * offline_until, or the last server time plus 30 days when that is missing, with the last
     * local check used when the server time is missing too. A committed end (grace end, trial end,
     * or the period end of a cancelled subscription) caps it. Example: server time at day 0 with
     * no offline_until gives day 30, and a trial ending at day 14 returns day 14. A result of 0
     * means no allowance.
     */
    private static long effectiveOfflineUntil(Cache cache) {
        long offlineUntil = cache.offlineUntilMs;
        if (offlineUntil <= 0) {
            long lastServer = cache.lastServerMs > 0 ? cache.lastServerMs : cache.lastCheckedMs;
            if (lastServer > 0) {
                // Saturates at Long.MAX_VALUE instead of wrapping negative when a very large
                // timestamp is stored.
                offlineUntil = lastServer > Long.MAX_VALUE - OFFLINE_GRACE_MS ? Long.MAX_VALUE : lastServer + OFFLINE_GRACE_MS;
            }
        }
        long committedUntil = 0L;
        if (isBillingGrace(cache.status) && cache.graceUntilMs > 0) {
            committedUntil = cache.graceUntilMs;
        } else if (("trial".equalsIgnoreCase(cache.status) || "trial".equalsIgnoreCase(cache.licenceType))
                && cache.trialEndsAtMs > 0) {
            committedUntil = cache.trialEndsAtMs;
        } else if ("CANCELLED".equalsIgnoreCase(cache.subscriptionStatus)) {
            committedUntil = cache.currentPeriodEndMs > 0 ? cache.currentPeriodEndMs : cache.expiresAtMs;
        }
        // The earlier of the two dates wins; a committed date is also used alone when there is no
        // offline base.
        return committedUntil > 0 && (offlineUntil <= 0 || committedUntil < offlineUntil)
                ? committedUntil : offlineUntil;
    }

    /**
     * Any blank, the text "null" that optString yields for a JSON null, or a string Instant.parse
     * rejects becomes 0, which everywhere here means unknown.
     */
    private static long parseIso(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) return 0;
        try { return Instant.parse(value).toEpochMilli(); } catch (Exception exception) { return 0; }
    }

    /**
     * Values of 0 or below print "Not available". Other values use day/month/year, 24-hour time
     * and the zone name in the device's default zone, with a new formatter per call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String formatDate(long millis) {
        if (millis <= 0) return "Not available";
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm z", Locale.UK);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(millis));
    }

    /**
     * Returns the decrypted cache as plain JSON for a backup, always marked as needing a new
     * server check after restore. When nothing is stored, it reports unavailable; when data exists
     * but the key is gone, it throws instead of quietly leaving the licence out.
     */
    public static JSONObject captureRecoveryState(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encoded = preferences.getString(PREFS_CACHE, "");
        if (encoded == null || encoded.isEmpty()) {
            return new JSONObject().put("available", false).put("requires_server_revalidation", true);
        }
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        store.load(null);
        if (!store.containsAlias(KEY_ALIAS)) throw new GeneralSecurityException("The licence recovery key is unavailable; full backup cannot silently omit protected licence data.");
        byte[] plain = decrypt(Base64.decode(encoded, Base64.NO_WRAP));
        try {
            return new JSONObject().put("available", true)
                    .put("requires_server_revalidation", true)
                    .put("logical_cache", new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    /**
     * Encrypts with a fresh IV on each call and writes asynchronously with apply. Any exception is
     * swallowed, so callers never learn whether the save happened.
     */
    private static void saveCache(Context context, Cache cache) {
        try {
            byte[] encrypted = encrypt(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFS_CACHE, Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a blank Cache when nothing is stored. When the Base64, the decryption (wrong key or
     * a failed tag check) or the JSON parse fails, it also deletes the stored entry, so the till
     * starts again as not activated and must reach the server.
     */
    private static Cache loadCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encoded = prefs.getString(PREFS_CACHE, "");
        if (encoded == null || encoded.isEmpty()) return new Cache();
        try {
            byte[] encrypted = Base64.decode(encoded, Base64.NO_WRAP);
            byte[] plain = decrypt(encrypted);
            return Cache.fromJson(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            prefs.edit().remove(PREFS_CACHE).apply();
            return new Cache();
        }
    }

    // Output layout: one byte IV length, the IV, then the ciphertext with its GCM tag.
    private static byte[] encrypt(byte[] plain) throws Exception {
        // The Keystore key requires randomized encryption, so no IV is passed; the cipher makes
        // one, and it is read back below. Example: a 12-byte IV and 100 bytes of plaintext give 1
        // + 12 + 116 = 129 bytes, since the tag adds 16.
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, cacheKey());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plain);
        byte[] output = new byte[1 + iv.length + cipherText.length];
        output[0] = (byte) iv.length;
        System.arraycopy(iv, 0, output, 1, iv.length);
        System.arraycopy(cipherText, 0, output, 1 + iv.length, cipherText.length);
        return output;
    }

    /**
     * Reverses encrypt's layout and checks it before use. Example: 129 bytes with a first byte of
     * 12 give the IV from bytes 1 to 12 and 116 bytes of ciphertext with the tag. A tag mismatch
     * makes doFinal throw, which loadCache treats as a corrupt cache.
     */
    private static byte[] decrypt(byte[] encrypted) throws Exception {
        // 14 is the smallest size accepted: one length byte, a 12-byte IV and at least one byte
        // after it.
        if (encrypted.length < 14) throw new IllegalArgumentException("Invalid encrypted licence cache.");
        // Masking reads the length byte as 0 to 255, so a high byte cannot give a negative length.
        int ivLength = encrypted[0] & 0xFF;
        if (ivLength < 12 || encrypted.length <= 1 + ivLength) {
            throw new IllegalArgumentException("Invalid encrypted licence cache.");
        }
        byte[] iv = new byte[ivLength];
        byte[] cipherText = new byte[encrypted.length - 1 - ivLength];
        System.arraycopy(encrypted, 1, iv, 0, iv.length);
        System.arraycopy(encrypted, 1 + iv.length, cipherText, 0, cipherText.length);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, cacheKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(cipherText);
    }

    /**
     * Loads the AES key from the Android Keystore, or generates it there on first use. It is
     * limited to GCM without padding, and each encryption must use a random IV, which is why
     * encrypt lets the cipher pick the IV.
     */
    private static SecretKey cacheKey() throws Exception {
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    /**
     * Callback that requestAsync runs on the main thread with the server result.
     */
    private interface ReplyHandler { void handle(ServerReply reply); }

    /**
     * Immutable snapshot of the cached identity for sync callers; every field is trimmed and never
     * null.
     */
    public static final class SyncIdentity {
        public final String email;
        public final String licenceCode;
        public final String machineHash;
        public final String locationName;

        private SyncIdentity(String email, String licenceCode, String machineHash, String locationName) {
            this.email = safe(email);
            this.licenceCode = safe(licenceCode);
            this.machineHash = safe(machineHash);
            this.locationName = safe(locationName);
        }

        /**
         * The location is optional, while email, licence code and till code must all be non-empty.
         */
        public boolean isValid() {
            return !email.isEmpty() && !licenceCode.isEmpty() && !machineHash.isEmpty();
        }
    }

    /**
     * Either a connection failure (flag set, no data) or a parsed server body (data set, flag
     * clear); the message is never null.
     */
    private static final class ServerReply {
        JSONObject data;
        String message = "";
        boolean connectionFailure = false;

        static ServerReply failure(String message) {
            ServerReply reply = new ServerReply();
            reply.connectionFailure = true;
            reply.message = message == null ? "" : message;
            return reply;
        }

        /**
         * Only an explicit "allowed": true in a parsed body counts; failures and refused replies
         * are both false.
         */
        boolean allowed() {
            return data != null && data.optBoolean("allowed", false);
        }
    }

    /**
     * Result of localDecision; it defaults to refused, so every path must set allowed on purpose.
     */
    private static final class LocalDecision { boolean allowed = false; String message = ""; }

    /**
     * Agreement state from the server; it stays unavailable with an empty version until
     * loadAgreement gets a reply.
     */
    private static final class Agreement {
        boolean available = false;
        String version = "";
        String title = "Northwind EPOS Licensing and Usage Agreement";
        String text = "";
    }

    /**
     * Decrypted licence state for one till code. Strings default to empty, with vipScope "none";
     * timestamps are epoch milliseconds where 0 means unknown; the show flags default to true so
     * all controls appear until the server says otherwise. A blank instance reads as not
     * activated.
     */
    private static final class Cache {
        String email = "", licenceCode = "", machineHash = "", status = "", licenceType = "", vipScope = "none", subscriptionStatus = "", licenseNotice = "", locationName = "";
        String graceReason = "", message = "", agreementVersion = "", manageBillingUrl = "", checkoutUrl = "";
        boolean trialUsed = false, agreementAccepted = false, licenseActive = false;
        boolean showTrialButton = true, showActivateButton = true, showSubscribeButton = true, showAgreementCheckbox = true;
        int monthlyPricePence = 0;
        long lastCheckedMs = 0, lastServerMs = 0, expiresAtMs = 0, trialEndsAtMs = 0, currentPeriodStartMs = 0, currentPeriodEndMs = 0, nextBillingAtMs = 0, graceStartedAtMs = 0, graceUntilMs = 0, offlineUntilMs = 0;

        /**
         * Key names must match fromJson exactly; a field added to one and not the other is lost at
         * the next save or load.
         */
        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("email", email).put("licence_code", licenceCode).put("machine_hash", machineHash);
            object.put("status", status).put("licence_type", licenceType).put("vip_scope", vipScope);
            object.put("subscription_status", subscriptionStatus).put("license_notice", licenseNotice);
            object.put("location_name", locationName).put("grace_reason", graceReason).put("message", message);
            object.put("agreement_version", agreementVersion).put("manage_billing_url", manageBillingUrl);
            object.put("checkout_url", checkoutUrl).put("trial_used", trialUsed);
            object.put("agreement_accepted", agreementAccepted).put("license_active", licenseActive);
            object.put("show_trial_button", showTrialButton).put("show_activate_button", showActivateButton);
            object.put("show_subscribe_button", showSubscribeButton).put("show_agreement_checkbox", showAgreementCheckbox);
            object.put("monthly_price_pence", monthlyPricePence);
            object.put("last_checked_ms", lastCheckedMs).put("last_server_ms", lastServerMs);
            object.put("expires_at_ms", expiresAtMs).put("trial_ends_at_ms", trialEndsAtMs);
            object.put("current_period_start_ms", currentPeriodStartMs).put("current_period_end_ms", currentPeriodEndMs);
            object.put("next_billing_at_ms", nextBillingAtMs).put("grace_started_at_ms", graceStartedAtMs).put("grace_until_ms", graceUntilMs);
            object.put("offline_until_ms", offlineUntilMs);
            return object;
        }

        /**
         * Missing keys get the same defaults as a new Cache, so a cache written before a field
         * existed still loads.
         */
        static Cache fromJson(JSONObject object) {
            Cache cache = new Cache();
            cache.email = object.optString("email", "");
            cache.licenceCode = object.optString("licence_code", "");
            cache.machineHash = object.optString("machine_hash", "");
            cache.status = object.optString("status", "");
            cache.licenceType = object.optString("licence_type", "");
            cache.vipScope = object.optString("vip_scope", "none");
            cache.subscriptionStatus = object.optString("subscription_status", "");
            cache.licenseNotice = object.optString("license_notice", "");
            cache.locationName = object.optString("location_name", "");
            cache.graceReason = object.optString("grace_reason", "");
            cache.message = object.optString("message", "");
            cache.agreementVersion = object.optString("agreement_version", "");
            cache.manageBillingUrl = object.optString("manage_billing_url", "");
            cache.checkoutUrl = object.optString("checkout_url", "");
            cache.trialUsed = object.optBoolean("trial_used", false);
            cache.agreementAccepted = object.optBoolean("agreement_accepted", false);
            cache.licenseActive = object.optBoolean("license_active", false);
            cache.showTrialButton = object.optBoolean("show_trial_button", true);
            cache.showActivateButton = object.optBoolean("show_activate_button", true);
            cache.showSubscribeButton = object.optBoolean("show_subscribe_button", true);
            cache.showAgreementCheckbox = object.optBoolean("show_agreement_checkbox", true);
            cache.monthlyPricePence = object.optInt("monthly_price_pence", 0);
            cache.lastCheckedMs = object.optLong("last_checked_ms", 0);
            cache.lastServerMs = object.optLong("last_server_ms", 0);
            cache.expiresAtMs = object.optLong("expires_at_ms", 0);
            cache.trialEndsAtMs = object.optLong("trial_ends_at_ms", 0);
            cache.currentPeriodStartMs = object.optLong("current_period_start_ms", 0);
            cache.currentPeriodEndMs = object.optLong("current_period_end_ms", 0);
            cache.nextBillingAtMs = object.optLong("next_billing_at_ms", 0);
            cache.graceStartedAtMs = object.optLong("grace_started_at_ms", 0);
            cache.graceUntilMs = object.optLong("grace_until_ms", 0);
            cache.offlineUntilMs = object.optLong("offline_until_ms", 0);
            return cache;
        }
    }

    /**
     * One controller per entry call, holding its own copy of the cache and the views of its
     * dialogs. With required set, its dialogs block, Close exits the app and enforcementActive is
     * set and cleared; all of its methods run on the main thread.
     */
    private static final class Controller {
        private final Activity activity;
        private final boolean required;
        private final Runnable onAllowed;
        private final String machineHash;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Buttons that setBusy enables and disables together while a request is in flight.
         */
        private final List<Button> actionButtons = new ArrayList<>();

        private Cache cache;
        private Agreement agreement;
        private Dialog licenceDialog, progressDialog;
        private CheckBox agreementCheck;
        private EditText emailEdit, codeEdit;
        private TextView statusView;
        private Button trialButton, activateButton, subscribeButton;
        /**
         * delivered guarantees onAllowed runs at most once per controller, even if Continue, a
         * reply and a retry all reach deliverAllowed.
         */
        private boolean busy = false, delivered = false;
        /**
         * Set while the code changes the checkbox itself, so its listener does not start an online
         * acceptance.
         */
        private boolean updatingAgreementCheck = false;
        /**
         * Keeps the checkbox ticked and disabled while the acceptance request is still in flight.
         */
        private boolean agreementAcceptancePending = false;

        /**
         * Loads and decrypts the cache on the calling thread. A cache written under another till
         * code is replaced by a blank one stamped with this code, so later saves overwrite it.
         */
        Controller(Activity activity, boolean required, Runnable onAllowed) {
            this.activity = activity; this.required = required; this.onAllowed = onAllowed;
            this.machineHash = machineCode(activity);
            this.cache = loadCache(activity);
            if (!machineHash.equalsIgnoreCase(cache.machineHash)) cache = new Cache();
            cache.machineHash = machineHash;
        }

        /**
         * Without a saved email and code there is nothing to verify, so the licence dialog opens
         * at once; otherwise a blocking progress dialog covers the verify request.
         */
        void start() {
            if (cache.email.isEmpty() || cache.licenceCode.isEmpty()) {
                showLicenceDialog("");
                return;
            }
            showProgress("Checking the Northwind EPOS licence...");
            requestLicence("verify", cache.email, cache.licenceCode, "", false, this::handleStartupReply);
        }

        /**
         * Same verify path as start but without a progress dialog, so dismissProgress in the
         * handler has nothing to close.
         */
        void monitor() {
            if (cache.email.isEmpty() || cache.licenceCode.isEmpty()) {
                showLicenceDialog("This till does not have an active Northwind EPOS licence.");
                return;
            }
            requestLicence("verify", cache.email, cache.licenceCode, "", false, this::handleStartupReply);
        }

        /**
         * On a connection failure it shows the saved status with the reason. Any reply carrying
         * data, allowed or not, is written into the cache and saved before the dialog shows, so
         * the panel reflects the server's latest answer.
         */
        void showManagerStatus() {
            if (cache.email.isEmpty() || cache.licenceCode.isEmpty()) {
                showLicenceDialog("This till does not currently have a saved licence.");
                return;
            }
            showProgress("Loading the current Northwind EPOS licence status...");
            requestLicence("verify", cache.email, cache.licenceCode, "", false, reply -> {
                dismissProgress();
                if (reply.connectionFailure) {
                    showLicenceDialog(reply.message.isEmpty()
                            ? "The licence server could not be reached. Showing the last saved status."
                            : reply.message + " Showing the last saved status.");
                    return;
                }
                if (reply.data != null) {
                    applyAllowedReply(reply.data, cache.email, cache.licenceCode);
                    saveCache(activity, cache);
                }
                showLicenceDialog(reply.allowed() ? "" : reply.message);
            });
        }

        /**
         * On a connection failure the cached decision is used. Offline grace gets the grace
         * dialog, a controller without a callback shows a toast and delivers, and a startup
         * controller shows the offline dialog with Continue and Retry. A server refusal opens the
         * licence dialog with the server's reason.
         */
        private void handleStartupReply(ServerReply reply) {
            dismissProgress();
            if (reply.connectionFailure) {
                LocalDecision local = localDecision(cache);
                if (local.allowed) {
                    String message = reply.message.isEmpty() ? local.message : reply.message + "\n\n" + local.message;
                    if (isBillingGrace(cache.status)) showGraceDialog(graceDialogTitle(cache), message, true);
                    else if (onAllowed == null) { Toast.makeText(activity, local.message, Toast.LENGTH_LONG).show(); deliverAllowed(); }
                    else showGraceDialog("Northwind EPOS Offline Mode", message, false);
                } else {
                    showLicenceDialog(local.message.isEmpty()
                            ? "Northwind EPOS could not contact the licence server. Connect this till to the internet to continue."
                            : local.message);
                }
                return;
            }
            if (reply.allowed()) {
                applyAllowedReply(reply.data, cache.email, cache.licenceCode);
                saveCache(activity, cache);
                if (isBillingGrace(cache.status)) showGraceDialog(graceDialogTitle(cache), graceDialogMessage(cache), true);
                else deliverAllowed();
                return;
            }
            showLicenceDialog(reply.message);
        }

        /**
         * Builds the blocking licence panel: the status text, email and code fields, the read-only
         * till code, the agreement checkbox and buttons, a status line and the trial, activate and
         * checkout actions. It ends by fetching the agreement, since the checkbox stays disabled
         * until one is loaded.
         */
        void showLicenceDialog(String notice) {
            if (!isActivityUsable()) return;
            // When the dialog is already up, only the status line changes; an empty notice leaves
            // it unchanged, because setStatus ignores empty text.
            if (licenceDialog != null && licenceDialog.isShowing()) { setStatus(notice, !notice.isEmpty()); return; }
            if (required) enforcementActive = true;
            actionButtons.clear();
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(22), dp(18), dp(22), dp(18));
            panel.setBackground(background(COLOR_APP_BG, 1, Color.WHITE, 7));

            panel.addView(text("Northwind EPOS Licensing", 21, true, COLOR_TEXT));
            TextView statusTitle = text("Current Licence Status", 15, true, COLOR_TEXT);
            statusTitle.setPadding(0, dp(10), 0, dp(6));
            panel.addView(statusTitle);
            TextView statusText = text(licenceStatusText(cache), 14, false, COLOR_TEXT);
            statusText.setPadding(dp(14), dp(12), dp(14), dp(12));
            statusText.setBackground(background(COLOR_SURFACE, 0, 0, 4));
            statusText.setTextIsSelectable(true);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
            statusParams.setMargins(0, 0, 0, dp(12));
            panel.addView(statusText, statusParams);

            emailEdit = edit(cache.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Leaving the email field with a different address clears any stored acceptance, which
            // was recorded for the old email.
            emailEdit.setOnFocusChangeListener((view, focused) -> {
                if (!focused) handleEmailIdentityChange();
            });
            addField(panel, "Billing email", emailEdit);
            codeEdit = edit(cache.licenceCode, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            addField(panel, "Licence code", codeEdit);
            EditText machineField = edit(machineHash, InputType.TYPE_CLASS_TEXT);
            machineField.setFocusable(false); machineField.setTextIsSelectable(true);
            addField(panel, "Till code", machineField);

            agreementCheck = new CheckBox(activity); agreementCheck.setText("I have read and agree to the Licensing and Usage Agreement");
            // Starts disabled; updateLicenceControls enables it once an agreement is loaded and no
            // acceptance is stored or pending.
            agreementCheck.setTextColor(COLOR_TEXT); agreementCheck.setEnabled(false);
            agreementCheck.setPadding(0, dp(5), 0, dp(2));
            // Only a user's tick starts the online acceptance; programmatic changes and unticking
            // do nothing.
            agreementCheck.setOnCheckedChangeListener((button, checked) -> {
                if (!updatingAgreementCheck && checked) acceptAgreementOnline();
            });
            panel.addView(agreementCheck);

            Button agreement = button("View Agreement", COLOR_BUTTON, COLOR_TEXT);
            agreement.setOnClickListener(view -> loadAgreement(true));
            panel.addView(agreement, fullButtonParams()); actionButtons.add(agreement);

            Button privacyPolicy = button("Privacy Policy", COLOR_BUTTON, COLOR_TEXT);
            privacyPolicy.setOnClickListener(view -> openExternalPage("https://www.vendor.example/privacy.html", "privacy policy"));
            Button deleteAccount = button("Request Account Deletion", COLOR_BUTTON, COLOR_TEXT);
            deleteAccount.setOnClickListener(view -> openExternalPage("https://www.vendor.example/account-deletion.html", "account deletion page"));
            addButtonRow(panel, privacyPolicy, deleteAccount);
            actionButtons.add(privacyPolicy); actionButtons.add(deleteAccount);

            // An explicit notice shows in the error colour; otherwise the last server message, or
            // a prompt to accept the agreement, shows muted.
            statusView = text(notice.isEmpty()
                    ? (cache.message.isEmpty() ? "View and accept the agreement before starting a trial or activating this till." : cache.message)
                    : notice, 13, false, notice.isEmpty() ? COLOR_MUTED : COLOR_ERROR);
            statusView.setMinHeight(dp(58)); statusView.setPadding(0, dp(10), 0, dp(6));
            panel.addView(statusView);

            trialButton = button("Start 14-Day Trial", COLOR_BUTTON, COLOR_TEXT);
            activateButton = button("Activate Licence", COLOR_BLUE, COLOR_TEXT);
            trialButton.setOnClickListener(view -> startTrial());
            activateButton.setOnClickListener(view -> activate());
            addButtonRow(panel, trialButton, activateButton); actionButtons.add(trialButton); actionButtons.add(activateButton);

            subscribeButton = button("Open Licence Checkout Website", COLOR_BUTTON, COLOR_TEXT);
            subscribeButton.setOnClickListener(view -> openLicenseCheckout());
            panel.addView(subscribeButton, fullButtonParams()); actionButtons.add(subscribeButton);

            Button closeButton = button(required ? "Exit Northwind EPOS" : "Close", Color.WHITE, Color.BLACK);
            closeButton.setOnClickListener(view -> { if (required) exitApplication(); else licenceDialog.dismiss(); });
            LinearLayout.LayoutParams closeParams = fullButtonParams(); closeParams.setMargins(0, dp(12), 0, 0);
            panel.addView(closeButton, closeParams);

            ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(panel);
            // updateLicenceControls runs before show so the hidden buttons never flash, and the
            // window is sized after show.
            licenceDialog = panelDialog(scroll, required); updateLicenceControls(); licenceDialog.show(); sizeDialog(licenceDialog, 680, true);
            loadAgreement(false);
        }

        /**
         * Needs a plausible email and a current online acceptance first. The trial request sends
         * no code, so the cached code stays empty unless the server returns license_code.
         */
        private void startTrial() {
            String email = emailEdit.getText().toString().trim();
            if (!validEmail(email)) { setStatus("Enter the customer billing email before starting the trial.", true); return; }
            if (!acceptedAgreement()) return;
            setBusy(true, "Starting the 14-day trial...");
            requestLicence("trial", email, "", agreement.version, true, reply -> handleActivationReply(reply, email, ""));
        }

        private void activate() {
            String email = emailEdit.getText().toString().trim();
            // Codes are trimmed and upper-cased with the root locale, so locale-specific case
            // rules cannot change the letters.
            String code = codeEdit.getText().toString().trim().toUpperCase(Locale.ROOT);
            if (!validEmail(email) || code.isEmpty()) { setStatus("Enter the billing email and licence code.", true); return; }
            if (!acceptedAgreement()) return;
            setBusy(true, "Checking the till licence...");
            requestLicence("activate", email, code, agreement.version, true, reply -> handleActivationReply(reply, email, code));
        }

        /**
         * On success it saves the cache, closes the licence dialog, then shows the grace dialog or
         * delivers. On failure the dialog stays open, showing the server reason or a default one.
         */
        private void handleActivationReply(ServerReply reply, String email, String code) {
            setBusy(false, "");
            if (reply.connectionFailure) { setStatus(reply.message.isEmpty() ? "The licence server could not be reached. Check the internet connection." : reply.message, true); return; }
            if (!reply.allowed()) { setStatus(reply.message.isEmpty() ? "The licence could not be activated." : reply.message, true); return; }
            applyAllowedReply(reply.data, email, code); saveCache(activity, cache); if (licenceDialog != null) licenceDialog.dismiss();
            if (isBillingGrace(cache.status)) showGraceDialog(graceDialogTitle(cache), graceDialogMessage(cache), true);
            else { if (!required) Toast.makeText(activity, "Northwind EPOS licence activated.", Toast.LENGTH_SHORT).show(); deliverAllowed(); }
        }

        /**
         * Saves the email before leaving the app so it is filled in on return. The fragment is
         * cleared and set again after the query parameters, so they come before it in the URL.
         */
        private void openLicenseCheckout() {
            String email = emailEdit.getText().toString().trim();
            if (!validEmail(email)) {
                setStatus("Enter the customer billing email before opening licence checkout.", true);
                return;
            }
            cache.email = email;
            cache.machineHash = machineHash;
            saveCache(activity, cache);
            Uri.Builder builder = Uri.parse("https://www.vendor.example/#LicenseCheckout").buildUpon().fragment(null)
                    .appendQueryParameter("machine", machineHash)
                    .appendQueryParameter("platform", "ANDROID")
                    .appendQueryParameter("machine_name", machineName())
                    .appendQueryParameter("location_name", cache.locationName)
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("agreement_version", agreement == null ? "" : agreement.version)
                    .fragment("LicenseCheckout");
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
                setStatus("Complete licence checkout on the website, then return here and enter the licence code shown.", false);
            } catch (ActivityNotFoundException exception) {
                setStatus("No web browser is available to open the licence checkout website.", true);
            }
        }

        /**
         * A blank URL or a device with no browser shows a status message instead of throwing.
         */
        private void openExternalPage(String url, String label) {
            if (url == null || url.trim().isEmpty()) { setStatus("The " + label + " is not currently available.", true); return; }
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (ActivityNotFoundException exception) { setStatus("No web browser is available to open the " + label + ".", true); }
        }

        /**
         * Needs a loaded agreement with a version and a valid email, and unticks the box
         * otherwise. The box stays ticked and locked while the request runs. Success needs both ok
         * and agreement_recorded in the reply. If the reply also allows the licence, the licence
         * is applied with the code from the field, and a required controller then proceeds without
         * further input.
         */
        private void acceptAgreementOnline() {
            if (agreement == null || !agreement.available || agreement.version.isEmpty()) {
                setAgreementChecked(false);
                setStatus("Open the Licensing and Usage Agreement before accepting it.", true);
                loadAgreement(false);
                return;
            }
            String email = emailEdit.getText().toString().trim();
            if (!validEmail(email)) {
                setAgreementChecked(false);
                setStatus("Enter the customer billing email before accepting the agreement.", true);
                return;
            }
            agreementAcceptancePending = true;
            setBusy(true, "Recording the agreement acceptance online...");
            requestLicence("accept_agreement", email, "", agreement.version, true, reply -> {
                agreementAcceptancePending = false;
                setBusy(false, "");
                if (reply.connectionFailure || reply.data == null || !reply.data.optBoolean("ok", false)
                        || !reply.data.optBoolean("agreement_recorded", false)) {
                    setAgreementChecked(false);
                    setStatus(reply.message.isEmpty()
                            ? "The agreement acceptance could not be recorded online." : reply.message, true);
                    return;
                }
                cache.email = email;
                cache.machineHash = machineHash;
                cache.agreementVersion = agreement.version;
                applyUiState(reply.data);
                // applyAllowedReply, which runs next when the reply is allowed, can still
                // overwrite this flag and the agreement version from the same reply.
                cache.agreementAccepted = true;
                if (reply.allowed()) applyAllowedReply(reply.data, email,
                        codeEdit == null ? cache.licenceCode : codeEdit.getText().toString().trim());
                saveCache(activity, cache);
                updateLicenceControls();
                if (reply.allowed() && required) {
                    if (licenceDialog != null) licenceDialog.dismiss();
                    if (isBillingGrace(cache.status)) showGraceDialog(graceDialogTitle(cache), graceDialogMessage(cache), true);
                    else deliverAllowed();
                } else {
                    setStatus(reply.allowed() && !cache.message.isEmpty()
                            ? cache.message : "Agreement acceptance recorded online.", false);
                }
            });
        }

        /**
         * Passes only when an agreement is loaded and the cache records an acceptance for the same
         * email (case ignored) and the same version; a newer agreement version forces a new
         * acceptance.
         */
        private boolean acceptedAgreement() {
            if (agreement == null || !agreement.available) {
                setStatus("Open the Licensing and Usage Agreement before continuing.", true);
                loadAgreement(false);
                return false;
            }
            if (!cache.agreementAccepted
                    || !emailEdit.getText().toString().trim().equalsIgnoreCase(cache.email)
                    || !agreement.version.equals(cache.agreementVersion)) {
                setStatus("Tick the agreement box and wait for its online confirmation before continuing.", true);
                return false;
            }
            return true;
        }

        /**
         * Does nothing until an acceptance is stored, and does nothing when the email still
         * matches; otherwise it clears the acceptance and shows the checkbox again.
         */
        private void handleEmailIdentityChange() {
            if (agreementCheck == null || !cache.agreementAccepted
                    || emailEdit.getText().toString().trim().equalsIgnoreCase(cache.email)) return;
            cache.agreementAccepted = false;
            cache.agreementVersion = "";
            cache.showAgreementCheckbox = true;
            updateLicenceControls();
        }

        /**
         * Reuses an agreement already loaded by this controller. Otherwise it posts an "agreement"
         * action with the current identity, stores the result and server UI flags, saves the cache
         * and refreshes the controls; a reply with no version or text counts as unpublished.
         */
        private void loadAgreement(boolean showDialog) {
            if (agreement != null && agreement.available) {
                updateLicenceControls();
                if (showDialog) showAgreementText();
                return;
            }
            setStatus("Loading the Licensing and Usage Agreement...", false);
            JSONObject payload = new JSONObject();
            try { payload.put("action", "agreement"); payload.put("email", emailEdit == null ? cache.email : emailEdit.getText().toString().trim()); payload.put("license_code", cache.licenceCode); payload.put("machine_hash", machineHash); payload.put("platform", "ANDROID"); payload.put("machine_name", machineName()); payload.put("location_name", cache.locationName); }
            catch (JSONException ignored) {}
            requestAsync(payload, reply -> {
                if (reply.connectionFailure || reply.data == null) {
                    setStatus(reply.message.isEmpty() ? "The Licensing and Usage Agreement could not be loaded." : reply.message, true);
                    return;
                }
                agreement = new Agreement(); agreement.available = reply.data.optBoolean("available", false); agreement.version = reply.data.optString("version", ""); agreement.title = reply.data.optString("title", agreement.title); agreement.text = reply.data.optString("text", ""); applyUiState(reply.data);
                // The if covers only the version stamp; saveCache and updateLicenceControls run
                // after every successful load.
                if (cache.agreementAccepted) cache.agreementVersion = agreement.version; saveCache(activity, cache); updateLicenceControls();
                if (!agreement.available || agreement.version.isEmpty() || agreement.text.isEmpty()) { setStatus("The Northwind EPOS Licensing and Usage Agreement has not been published yet.", true); return; }
                setStatus(cache.agreementAccepted ? (cache.message.isEmpty() ? "Agreement acceptance is recorded online." : cache.message) : "Read and accept the Licensing and Usage Agreement to continue.", false);
                if (showDialog) showAgreementText();
            });
        }

        /**
         * A zero height with weight 1 lets the scrolling body take the space left above the Close
         * button; this dialog can be cancelled with back.
         */
        private void showAgreementText() {
            if (agreement == null || !agreement.available) return;
            LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(20), dp(16), dp(20), dp(16)); panel.setBackground(background(COLOR_APP_BG, 1, Color.WHITE, 7));
            panel.addView(text(agreement.title, 19, true, COLOR_TEXT));
            TextView body = text(agreement.text, 13, false, COLOR_TEXT); body.setTextIsSelectable(true); body.setPadding(0, dp(10), 0, dp(12));
            ScrollView scroll = new ScrollView(activity); scroll.addView(body); panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            Button close = button("Close", Color.WHITE, Color.BLACK); panel.addView(close, fullButtonParams());
            Dialog dialog = panelDialog(panel, false); close.setOnClickListener(view -> dialog.dismiss()); dialog.show(); sizeDialog(dialog, 760, false);
        }

        /**
         * Blocking dialog whose Continue always delivers. In billing mode the second button opens
         * the billing page and keeps the dialog up; in offline mode it closes the dialog and runs
         * start again, which re-verifies with a progress dialog.
         */
        private void showGraceDialog(String title, String message, boolean fixBilling) {
            if (required) enforcementActive = true;
            LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(22), dp(18), dp(22), dp(18)); panel.setBackground(background(COLOR_APP_BG, 1, Color.WHITE, 7));
            panel.addView(text(title, 20, true, COLOR_TEXT)); TextView body = text(message, 14, false, COLOR_TEXT); body.setPadding(0, dp(10), 0, dp(14)); panel.addView(body);
            Button continueButton = button("Continue", COLOR_BLUE, COLOR_TEXT); Button retryButton = button(fixBilling ? "Fix Billing" : "Retry", COLOR_BUTTON, COLOR_TEXT); addButtonRow(panel, continueButton, retryButton);
            Button exitButton = button("Exit Northwind EPOS", Color.WHITE, Color.BLACK); panel.addView(exitButton, fullButtonParams());
            Dialog dialog = panelDialog(panel, true);
            continueButton.setOnClickListener(view -> { dialog.dismiss(); deliverAllowed(); });
            // Falls back to a fixed external billing page when the server gave no billing URL.
            retryButton.setOnClickListener(view -> { if (fixBilling) openUrl(cache.manageBillingUrl.isEmpty() ? "https://www.paypal.com/myaccount/autopay/" : cache.manageBillingUrl); else { dialog.dismiss(); start(); } });
            exitButton.setOnClickListener(view -> exitApplication()); dialog.show(); sizeDialog(dialog, 620, true);
        }

        private void openUrl(String url) { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException exception) { Toast.makeText(activity, "No browser is available.", Toast.LENGTH_SHORT).show(); } }

        /**
         * Non-cancellable, so the user waits for the reply; the reply handler dismisses it.
         */
        private void showProgress(String message) {
            LinearLayout panel = new LinearLayout(activity); panel.setPadding(dp(24), dp(22), dp(24), dp(22)); panel.setBackground(background(COLOR_APP_BG, 1, Color.WHITE, 7));
            TextView view = text(message, 15, true, COLOR_TEXT); view.setGravity(Gravity.CENTER); panel.addView(view, new LinearLayout.LayoutParams(-1, -2));
            progressDialog = panelDialog(panel, true); progressDialog.show(); sizeDialog(progressDialog, 440, true);
        }

        private void dismissProgress() { if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; } }

        /**
         * Sends this till's code, name and cached location with every action. A JSON build error
         * is reported straight to the handler on the current thread, with no network call.
         */
        private void requestLicence(String action, String email, String code, String agreementVersion, boolean agreementAccepted, ReplyHandler handler) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("action", action); payload.put("email", email); payload.put("license_code", code); payload.put("machine_hash", machineHash);
                payload.put("platform", "ANDROID"); payload.put("machine_name", machineName());
                payload.put("location_name", cache.locationName);
                payload.put("agreement_version", agreementVersion); payload.put("agreement_accepted", agreementAccepted);
            } catch (JSONException exception) { handler.handle(ServerReply.failure("Could not prepare the licence request.")); return; }
            requestAsync(payload, handler);
        }

        /**
         * Runs the POST on the pool and posts the result back to the main looper. The handler is
         * skipped when the activity is finishing or destroyed, so views are never touched after
         * teardown.
         */
        private void requestAsync(JSONObject payload, ReplyHandler handler) {
            EXECUTOR.execute(() -> { ServerReply reply = postJson(payload); mainHandler.post(() -> { if (isActivityUsable()) handler.handle(reply); }); });
        }

        /**
         * Replaces nearly every licence field from the reply. Missing strings become blank, except
         * that the status defaults to active, the code to fallbackCode and the location to the
         * cached one. lastCheckedMs takes the device time, while lastServerMs takes the server's
         * time.
         */
        private void applyAllowedReply(JSONObject json, String email, String fallbackCode) {
            cache.email = email; cache.licenceCode = json.optString("license_code", fallbackCode); cache.machineHash = machineHash;
            cache.status = json.optString("status", "active"); cache.licenceType = json.optString("license_type", ""); cache.vipScope = json.optString("vip_scope", "none");
            cache.locationName = json.optString("location_name", cache.locationName);
            cache.subscriptionStatus = json.optString("subscription_status", ""); cache.licenseNotice = json.optString("license_notice", "");
            cache.message = json.optString("message", "Northwind EPOS licence active."); cache.agreementVersion = json.optString("agreement_version", "");
            cache.manageBillingUrl = json.optString("manage_billing_url", ""); cache.checkoutUrl = json.optString("checkout_url", "https://www.vendor.example/#LicenseCheckout");
            cache.monthlyPricePence = json.optInt("monthly_price_pence", 0); cache.lastCheckedMs = System.currentTimeMillis();
            cache.lastServerMs = parseIso(json.optString("server_time", "")); cache.expiresAtMs = parseIso(json.optString("expires_at", ""));
            cache.trialEndsAtMs = parseIso(json.optString("trial_ends_at", "")); cache.currentPeriodStartMs = parseIso(json.optString("current_period_start", ""));
            cache.currentPeriodEndMs = parseIso(json.optString("current_period_end", "")); cache.nextBillingAtMs = parseIso(json.optString("next_billing_at", ""));
            cache.graceStartedAtMs = parseIso(json.optString("grace_started_at", "")); cache.graceUntilMs = parseIso(json.optString("grace_until", ""));
            cache.graceReason = json.optString("grace_reason", ""); cache.offlineUntilMs = parseIso(json.optString("offline_until", ""));
            // Must follow all the deadline fields above; it stores the already capped deadline, so
            // later reads start from the earlier date.
            cache.offlineUntilMs = effectiveOfflineUntil(cache);
            applyUiState(json);
        }

        /**
         * Only keys present in the reply change the cache, so a partial reply keeps the earlier
         * flags.
         */
        private void applyUiState(JSONObject json) {
            if (json == null) return;
            if (json.has("trial_used")) cache.trialUsed = json.optBoolean("trial_used", cache.trialUsed);
            if (json.has("agreement_accepted")) cache.agreementAccepted = json.optBoolean("agreement_accepted", cache.agreementAccepted);
            if (json.has("license_active")) cache.licenseActive = json.optBoolean("license_active", cache.licenseActive);
            if (json.has("show_trial_button")) cache.showTrialButton = json.optBoolean("show_trial_button", cache.showTrialButton);
            if (json.has("show_activate_button")) cache.showActivateButton = json.optBoolean("show_activate_button", cache.showActivateButton);
            if (json.has("show_subscribe_button")) cache.showSubscribeButton = json.optBoolean("show_subscribe_button", cache.showSubscribeButton);
            if (json.has("show_agreement_checkbox")) cache.showAgreementCheckbox = json.optBoolean("show_agreement_checkbox", cache.showAgreementCheckbox);
        }

        private void setAgreementChecked(boolean checked) {
            if (agreementCheck == null) return;
            updatingAgreementCheck = true;
            agreementCheck.setChecked(checked);
            updatingAgreementCheck = false;
        }

        /**
         * Applies the server's show flags and the busy state. The acceptance counts as stored when
         * no agreement version is known yet or it matches the cached one. Example: accepted for
         * version "2" with "3" loaded leaves the box unticked and enabled, so the user must accept
         * again.
         */
        private void updateLicenceControls() {
            if (trialButton != null) {
                trialButton.setVisibility(cache.showTrialButton ? View.VISIBLE : View.GONE);
                trialButton.setEnabled(!busy);
            }
            if (activateButton != null) {
                activateButton.setVisibility(cache.showActivateButton ? View.VISIBLE : View.GONE);
                activateButton.setEnabled(!busy);
            }
            if (subscribeButton != null) {
                subscribeButton.setVisibility(cache.showSubscribeButton ? View.VISIBLE : View.GONE);
                subscribeButton.setEnabled(!busy);
            }
            if (agreementCheck != null) {
                boolean currentAgreementStored = cache.agreementAccepted
                        && (agreement == null || agreement.version.isEmpty()
                        || agreement.version.equals(cache.agreementVersion));
                agreementCheck.setVisibility(cache.showAgreementCheckbox ? View.VISIBLE : View.GONE);
                setAgreementChecked(currentAgreementStored || agreementAcceptancePending);
                agreementCheck.setEnabled(cache.showAgreementCheckbox && agreement != null && agreement.available
                        && !busy && !currentAgreementStored && !agreementAcceptancePending);
            }
        }

        /**
         * Disables every action button, then lets updateLicenceControls set the agreement box; an
         * empty message leaves the status line as it is.
         */
        private void setBusy(boolean value, String message) { busy = value; for (Button button : actionButtons) button.setEnabled(!value); updateLicenceControls(); if (!message.isEmpty()) setStatus(message, false); }
        /**
         * Ignores null or empty text and any call before the dialog exists, so callers can pass
         * blank server messages.
         */
        private void setStatus(String message, boolean error) { if (statusView != null && message != null && !message.isEmpty()) { statusView.setText(message); statusView.setTextColor(error ? COLOR_ERROR : COLOR_MUTED); } }
        /**
         * Runs the callback once per controller and releases the global flag first, so a later
         * recheck can start.
         */
        private void deliverAllowed() { if (!delivered) { delivered = true; if (required) enforcementActive = false; if (onAllowed != null) onAllowed.run(); } }
        private void exitApplication() { if (required) enforcementActive = false; activity.finishAndRemoveTask(); }
        private boolean isActivityUsable() { return !activity.isFinishing() && !activity.isDestroyed(); }
        private boolean validEmail(String email) { int at = email.indexOf('@'); return at > 0 && at < email.length() - 1 && email.indexOf('.', at) > at + 1; }

        /**
         * Sizes are in sp; a null value shows as empty text.
         */
        private TextView text(String value, int sp, boolean bold, int color) { TextView view = new TextView(activity); view.setText(value == null ? "" : value); view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(true); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
        private EditText edit(String value, int inputType) { EditText edit = new EditText(activity); edit.setInputType(inputType); edit.setText(value == null ? "" : value); edit.setTextColor(COLOR_TEXT); edit.setHintTextColor(COLOR_MUTED); edit.setSelectAllOnFocus(true); edit.setSingleLine(true); edit.setPadding(dp(10), dp(7), dp(10), dp(7)); edit.setBackground(background(COLOR_FIELD, 0, 0, 0)); return edit; }
        private void addField(LinearLayout parent, String label, View field) { TextView title = text(label, 12, true, COLOR_MUTED); title.setPadding(0, dp(7), 0, dp(3)); parent.addView(title); parent.addView(field, new LinearLayout.LayoutParams(-1, dp(44))); }
        /**
         * Clears the platform minimum sizes and the elevation animator so buttons keep the flat
         * look and the 48dp row height.
         */
        private Button button(String label, int background, int textColor) { Button button = new Button(activity); button.setText(label); button.setTextSize(14); button.setTextColor(textColor); button.setAllCaps(false); button.setGravity(Gravity.CENTER); button.setPadding(dp(5), dp(2), dp(5), dp(2)); button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0); button.setStateListAnimator(null); button.setBackground(background(background, 0, 0, 0)); return button; }
        /**
         * Two buttons of equal weight share a row, with a 4dp gap on each inner side.
         */
        private void addButtonRow(LinearLayout panel, Button first, Button second) { LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(48), 1); left.setMargins(0, dp(6), dp(4), 0); LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(48), 1); right.setMargins(dp(4), dp(6), 0, 0); row.addView(first, left); row.addView(second, right); panel.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
        private LinearLayout.LayoutParams fullButtonParams() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48)); params.setMargins(0, dp(6), 0, 0); return params; }
        /**
         * With keepFullscreen true the dialog ignores back; no dialog closes on an outside tap. A
         * transparent window lets the rounded panel background show.
         */
        private Dialog panelDialog(View content, boolean keepFullscreen) { Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(content); dialog.setCancelable(!keepFullscreen); dialog.setCanceledOnTouchOutside(false); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.68f); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); } return dialog; }
        /**
         * Width is the smaller of maxDp and the screen width less 28dp; fixed height is capped at
         * 700dp or the screen height less 36dp.
         */
        private void sizeDialog(Dialog dialog, int maxDp, boolean wrapHeight) { Window window = dialog.getWindow(); if (window == null) return; int screenWidth = activity.getResources().getDisplayMetrics().widthPixels; int width = Math.min(dp(maxDp), screenWidth - dp(28)); int height = wrapHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.min(dp(700), activity.getResources().getDisplayMetrics().heightPixels - dp(36)); window.setLayout(width, height); }
        /**
         * Example: at density 2.0, dp(22) is 44 pixels; values are rounded to whole pixels.
         */
        private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
        /**
         * A stroke is drawn only when strokeDp is above 0; the radius is converted to pixels too.
         */
        private GradientDrawable background(int fill, int strokeDp, int strokeColor, int radiusDp) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radiusDp)); if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor); return drawable; }
    }
}
