/*
 * Runs a user-started update cycle on the UI thread, with two worker threads. A check thread
 * fetches and validates a JSON manifest. A download thread then streams the package into the cache
 * folder, checks its SHA-256, package name, version and signer against the installed app, and
 * renames it to its final name. Results come back through runOnUiThread, where dialogs take the
 * user from the check, to the offer, to progress, to the system installer, with a detour through
 * the unknown-sources settings screen when needed. Shared flags (stopped, checking, downloading,
 * the cancel flag and the check generation) keep runs from overlapping and let stop() or Cancel
 * abandon work already in flight.
 */
package com.dratebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Downloads, verifies and hands over Android POS updates only in direct response to a
 * deliberate Admin > Check for Updates action on the till.
 */
final class AppUpdateManager {

    /**
     * Hook the host supplies to veto or prepare an install; a null SafetyCheck passed to the
     * constructor skips both calls.
     */
    interface SafetyCheck {
        /**
         * Returns a non-blank message when updating must wait; null, empty or whitespace-only
         * means go ahead. It is consulted when Download and Install is pressed and again just
         * before the installer opens.
         */
        String blockedReason();
        /**
         * Called on the UI thread immediately before the installer intent starts, after every
         * other check has passed; an exception here is reported as Update Failed and the installer
         * is not launched.
         */
        void beforeInstall();
    }

    /**
     * Supplies the manifest for a check. It is called on the check worker thread, so it may block,
     * and any exception is shown as a failed check. When none is given, the built-in HTTPS fetch
     * is used.
     */
    interface UpdateSource {
        UpdateInfo fetch() throws Exception;
    }

    /**
     * Cap on the manifest text as counted by readText, which charges two bytes per character.
     */
    private static final long MAX_MANIFEST_BYTES = 64L * 1024L;
    /**
     * Ceiling of 200 MiB for the package, applied to the declared Content-Length and again to the
     * bytes actually streamed.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    private final Activity activity;
    private final SafetyCheck safetyCheck;
    private final UpdateSource updateSource;

    /**
     * Set by the progress dialog's Cancel button and by stop(). The download thread reads it
     * between buffers, and the UI callbacks read it to decide whether to discard a finished file.
     * It is reset to false at the start of each download.
     */
    private final AtomicBoolean downloadCancelled = new AtomicBoolean(false);

    /**
     * Read from worker threads, hence volatile. stopped is set only by stop() and never cleared,
     * so the manager stays inert afterwards.
     */
    private volatile boolean stopped;
    private volatile boolean checking;
    private volatile boolean downloading;
    /**
     * True only between opening the unknown-sources settings screen and the next onResume or
     * clearPendingUpdate; while true, new checks are refused.
     */
    private boolean waitingForUnknownSourcesPermission;

    // Incremented to invalidate the result of an outdated background check.
    private long checkGeneration;

    /**
     * Dialog references kept so later steps can dismiss or test them; they are touched only on the
     * UI thread.
     */
    private AlertDialog checkDialog;
    private AlertDialog updateDialog;
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * The verified package and its manifest entry, held from a finished download until the
     * installer launches, including across the trip to the permission settings screen.
     */
    private File pendingApk;
    private UpdateInfo pendingInfo;

    /**
     * Uses the built-in network fetch as the update source.
     */
    AppUpdateManager(Activity activity, SafetyCheck safetyCheck) {
        this(activity, safetyCheck, null);
    }

    AppUpdateManager(Activity activity, SafetyCheck safetyCheck, UpdateSource updateSource) {
        this.activity = activity;
        this.safetyCheck = safetyCheck;
        // fetchUpdateInfo is bound to this instance, so the default source makes its network call
        // on the check thread.
        this.updateSource = updateSource != null ? updateSource : this::fetchUpdateInfo;
    }

    /**
     * Entry point for the admin action. It must run on the UI thread, since it builds dialogs and
     * changes unsynchronised state.
     */
    void checkForUpdatesFromAdmin() {
        // Silently ignores a repeat tap while a check is running or while waiting for the user to
        // return from permission settings.
        if (!canUseActivity() || checking || waitingForUnknownSourcesPermission) return;
        // An offer or permission dialog on screen also blocks a new check, so two offers cannot
        // stack.
        if (updateDialog != null && updateDialog.isShowing()) return;
        // A running download is reported rather than ignored. The wording depends on whether
        // Cancel was pressed but the worker has not yet cleared downloading.
        if (downloading) {
            showError("Update In Progress", downloadCancelled.get()
                    ? "The cancelled download is stopping. Please try again in a moment."
                    : "An update is already downloading. Please wait for it to finish or cancel it.");
            return;
        }

        // Discards any verified package left from an earlier run, deleting its file, before
        // starting over.
        clearPendingUpdate();
        checking = true;
        // The worker captures this value so its result can be matched against the current
        // generation. Cancelling or starting another check raises the counter and makes this
        // result stale.
        long generation = ++checkGeneration;
        checkDialog = new AlertDialog.Builder(activity)
                .setTitle("Checking for Updates")
                .setMessage("Checking for a newer version of Megal EPOS\u2026")
                .setNegativeButton("Cancel", (dialog, which) -> cancelCheck())
                .setOnCancelListener(dialog -> cancelCheck())
                .create();
        // Touches outside do not dismiss, so the only exits are Cancel, back, or a result
        // arriving.
        checkDialog.setCanceledOnTouchOutside(false);
        checkDialog.show();

        // The network work runs on a plain thread. Each outcome is posted back to the UI thread
        // and applied only if finishCheck accepts it.
        new Thread(() -> {
            try {
                UpdateInfo info = updateSource.fetch();
                activity.runOnUiThread(() -> {
                    // A stale or cancelled check drops its result here; for example, generation 3
                    // returning after Cancel raised the counter to 4 is ignored.
                    if (!finishCheck(generation)) return;
                    // A manifest version at or below 168 counts as no update; the same value is
                    // sent as installed in the default manifest request, and a custom source is
                    // held to this test too.
                    if (info.versionCode <= BuildConfig.VERSION_CODE) {
                        showError("No Updates Available",
                                "Megal EPOS 2.067 is up to date.");
                        return;
                    }
                    showUpdateAvailable(info);
                });
            } catch (Exception e) {
                Log.w("DrateBex", "Update check failed", e);
                activity.runOnUiThread(() -> {
                    if (!finishCheck(generation)) return;
                    showError("Could Not Check for Updates",
                            "Check the internet connection and try again from Admin > Check for Updates.\n\n"
                                    + safeMessage(e, "The update service could not be reached."));
                });
            }
        }, "DrateBex-UpdateCheck").start();
    }

    /**
     * Accepts a check result only once. It must belong to the latest generation, a check must
     * still be marked running, and the activity must be usable. On success it clears checking and
     * closes the check dialog, so a second call with the same generation returns false.
     */
    private boolean finishCheck(long generation) {
        if (!canUseActivity() || !checking || generation != checkGeneration) return false;
        checking = false;
        if (checkDialog != null) checkDialog.dismiss();
        checkDialog = null;
        return true;
    }

    /**
     * Raising the generation invalidates any worker still running; the thread itself is not
     * interrupted, and its network call runs to completion.
     */
    private void cancelCheck() {
        checking = false;
        checkGeneration++;
    }

    /**
     * Call from the activity's onResume. It acts only after the user was sent to the
     * unknown-sources settings screen and a verified package still exists.
     */
    void onResume() {
        if (stopped || !waitingForUnknownSourcesPermission) return;
        if (pendingApk == null || pendingInfo == null || !pendingApk.isFile()) return;
        // Cleared before branching so a later resume does not repeat the prompt or the install.
        waitingForUnknownSourcesPermission = false;
        // If the permission is still denied after returning from settings, the package is deleted
        // rather than kept for a retry.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            installPendingUpdate();
        } else {
            clearPendingUpdate();
            showError("Update Not Installed",
                    "Android permission was not enabled. You can try again from Admin > Check for Updates.");
        }
    }

    /**
     * Call when the activity is going away. It marks the manager stopped for good, invalidates a
     * running check, closes dialogs and signals the download thread to abort at its next buffer.
     */
    void stop() {
        stopped = true;
        cancelCheck();
        if (checkDialog != null) checkDialog.dismiss();
        if (updateDialog != null) updateDialog.dismiss();
        waitingForUnknownSourcesPermission = false;
        // The download loop also checks stopped directly, so either flag ends it.
        downloadCancelled.set(true);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Default UpdateSource: a single GET of the manifest that rejects a non-2xx status, an
     * oversized body and incomplete or malformed fields, and validates the package address before
     * returning.
     */
    private UpdateInfo fetchUpdateInfo() throws Exception {
        // The timestamp query parameter, together with no-cache headers and disabled caches, keeps
        // an old manifest from being served from a cache.
        String manifestUrl = "https://www.pos-updates.example/downloads/android-update-pos.json?installed=" + BuildConfig.VERSION_CODE + "&t="
                + System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(manifestUrl).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "Megal EPOS Android/2.067");
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Update service returned HTTP " + status);
            }
            // Bounded read: an oversized body throws before JSON parsing.
            String body = readText(c.getInputStream(), MAX_MANIFEST_BYTES);
            JSONObject json = new JSONObject(body);
            UpdateInfo info = new UpdateInfo();
            info.versionCode = json.optLong("version_code", 0);
            info.versionName = json.optString("version_name", "").trim();
            info.apkUrl = json.optString("apk_url", "").trim();
            // Colons are stripped and case folded, so a fingerprint written as AB:CD:… becomes
            // abcd…; the result must then be exactly 64 hex digits.
            info.sha256 = json.optString("sha256", "").trim()
                    .replace(":", "").toLowerCase(Locale.UK);
            info.notes = json.optString("notes", "").trim();
            // Missing keys take the optLong/optString defaults of zero or empty, which this test
            // rejects; apk_url is checked separately next.
            if (info.versionCode <= 0 || info.versionName.isEmpty()
                    || !info.sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalStateException("The update information is incomplete.");
            }
            // The same rule is applied again after download, to the final URL the connection
            // reached.
            validateTrustedApkUrl(info.apkUrl);
            return info;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Offers the update. Download and Install goes through the safety check first; Not Now just
     * closes the dialog.
     */
    private void showUpdateAvailable(UpdateInfo info) {
        // Guards again, so this is a no-op after stop, during a download, or for a version that is
        // not newer.
        if (!canUseActivity() || downloading || info.versionCode <= BuildConfig.VERSION_CODE) return;
        StringBuilder message = new StringBuilder()
                .append("Version ").append(info.versionName).append(" is available.\n\n");
        if (!info.notes.isEmpty()) message.append(info.notes).append("\n\n");
        message.append("Would you like to download and install this update? Android will ask you to confirm installation. Your data and settings will be retained.\n\n")
                .append("You can choose Not Now and keep using this version. Updates are only checked when you choose Check for Updates in Admin.");

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Megal EPOS Update Available")
                .setMessage(message.toString())
                .setPositiveButton("Download and Install", null)
                .setNegativeButton("Not Now", null)
                .create();
        updateDialog = dialog;
        // The positive button's listener is replaced after show, so a blocked tap leaves the offer
        // open; a listener given to the builder would dismiss the dialog on any tap.
        dialog.setOnShowListener(ignored ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // A blocked reason opens a separate dialog on top, and the user can tap again
                    // once the current operation has finished.
                    String blocked = safetyCheck == null ? "" : safetyCheck.blockedReason();
                    if (blocked != null && !blocked.trim().isEmpty()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Finish Current Operation")
                                .setMessage(blocked)
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    dialog.dismiss();
                    downloadUpdate(info);
                }));
        dialog.show();
    }

    /**
     * Starts the background download after the caller has dismissed the offer. Only one download
     * runs at a time; downloading enforces this and is cleared on the UI thread when the worker
     * ends.
     */
    private void downloadUpdate(UpdateInfo info) {
        if (downloading || stopped) return;
        downloading = true;
        // Resets any cancel left over from an earlier download before the new progress dialog
        // appears.
        downloadCancelled.set(false);
        showDownloadProgress(info);

        new Thread(() -> {
            // Files are named by version under an updates folder in the app cache; for example,
            // version 170 downloads to DrateBex-170.apk.part and becomes DrateBex-170.apk.
            File updateDirectory = new File(activity.getCacheDir(), "updates");
            File partial = null;
            File verified = null;
            try {
                if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
                    throw new IllegalStateException("The update folder could not be created.");
                }
                partial = new File(updateDirectory, "DrateBex-" + info.versionCode + ".apk.part");
                verified = new File(updateDirectory, "DrateBex-" + info.versionCode + ".apk");
                // Leftovers from an earlier attempt at the same version are removed, so writing
                // starts from an empty file and an old package cannot be taken for the new one.
                deleteFile(partial);
                deleteFile(verified);
                downloadApk(info, partial);
                // Catches a Cancel pressed after the last buffer was read, before time is spent on
                // hashing.
                if (downloadCancelled.get()) throw new DownloadCancelledException();
                verifyDownloadedApk(info, partial);
                // The final name is given only after verification succeeds, and a failed rename
                // aborts the update.
                if (!partial.renameTo(verified)) {
                    throw new IllegalStateException("The downloaded update could not be prepared.");
                }
                File completed = verified;
                // The hand-off happens on the UI thread, which owns pendingApk and pendingInfo.
                activity.runOnUiThread(() -> {
                    dismissProgress();
                    // A Cancel or stop that arrives after verification deletes the finished
                    // package instead of installing it.
                    if (downloadCancelled.get() || !canUseActivity()) {
                        deleteFile(completed);
                        return;
                    }
                    pendingApk = completed;
                    pendingInfo = info;
                    installPendingUpdate();
                });
            } catch (DownloadCancelledException cancelled) {
                deleteFile(partial);
                activity.runOnUiThread(this::dismissProgress);
            } catch (Exception e) {
                // Failures delete the partial file; the verified name is reached only after every
                // check has passed.
                deleteFile(partial);
                Log.e("DrateBex", "Update download failed", e);
                activity.runOnUiThread(() -> {
                    dismissProgress();
                    // Once Cancel has been pressed, failures are not reported.
                    if (downloadCancelled.get()) return;
                    showError("Update Failed",
                            safeMessage(e, "The update could not be downloaded or verified."));
                });
            } finally {
                // Posted rather than set directly, so downloading clears after the success or
                // error callbacks queued before it, and no new check starts while they still run.
                activity.runOnUiThread(() -> downloading = false);
            }
        }, "DrateBex-UpdateDownload").start();
    }

    /**
     * Streams the package into target while reporting progress. It throws
     * DownloadCancelledException on cancel or stop, and IllegalStateException on HTTP errors, size
     * overruns or a short body.
     */
    private void downloadApk(UpdateInfo info, File target) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(info.apkUrl).openConnection();
        try {
            c.setConnectTimeout(12000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/vnd.android.package-archive");
            c.setRequestProperty("User-Agent", "Megal EPOS Android/2.067");
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Update download returned HTTP " + status);
            }
            // Checks the URL the connection finally reached after any redirects, so a redirect to
            // another host or path is refused before the body is read.
            validateTrustedApkUrl(c.getURL().toString());
            // This is -1 when the server sends no length; progress then falls back to megabyte
            // counts and the completeness test below is skipped.
            long contentLength = c.getContentLengthLong();
            if (contentLength > MAX_APK_BYTES) {
                throw new IllegalStateException("The update file is unexpectedly large.");
            }

            byte[] buffer = new byte[32 * 1024];
            long downloaded = 0;
            int lastPercent = -1;
            try (InputStream in = new BufferedInputStream(c.getInputStream());
                 FileOutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after each read, so cancellation takes effect within one 32 KiB
                    // buffer, though a read that blocks can wait up to the 30-second read timeout.
                    if (downloadCancelled.get() || stopped) throw new DownloadCancelledException();
                    downloaded += read;
                    if (downloaded > MAX_APK_BYTES) {
                        throw new IllegalStateException("The update file is unexpectedly large.");
                    }
                    out.write(buffer, 0, read);
                    // Whole percent, capped at 100; for example, 5,000,000 of 20,000,000 bytes
                    // gives 25. Progress is posted only when the percent changes or, with no known
                    // length, the tenth of a megabyte shown changes, rather than once per buffer.
                    int percent = contentLength > 0
                            ? (int) Math.min(100, downloaded * 100 / contentLength) : -1;
                    int step = percent >= 0 ? percent : (int) (downloaded * 10 / 1048576);
                    if (step != lastPercent) {
                        lastPercent = step;
                        updateDownloadProgress(percent, downloaded, contentLength);
                    }
                }
                out.flush();
            }
            // A stream that ends before the declared length is rejected rather than hashed.
            if (contentLength > 0 && downloaded != contentLength) {
                throw new IllegalStateException("The update download was incomplete.");
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Runs four checks in order: SHA-256 against the manifest, package name, version code against
     * both the manifest and the 168 threshold, then at least one signer digest shared with the
     * installed app. Any mismatch throws SecurityException, which the download thread reports
     * after deleting the partial file.
     */
    private void verifyDownloadedApk(UpdateInfo info, File apk) throws Exception {
        String actualSha = sha256(apk);
        if (!actualSha.equalsIgnoreCase(info.sha256)) {
            throw new SecurityException("The update checksum did not match.");
        }

        PackageManager pm = activity.getPackageManager();
        // Android 9 (API 28) and later report signers through signingInfo; older releases fill the
        // signatures array instead.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
            throw new SecurityException("The update is not a Megal EPOS package.");
        }
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode()
                : archive.versionCode;
        // The package's own version must equal the one the manifest advertised, so the manifest
        // cannot offer one version and deliver another.
        if (archiveVersion != info.versionCode || archiveVersion <= BuildConfig.VERSION_CODE) {
            throw new SecurityException("The update version does not match the published release.");
        }

        Set<String> archiveSigners = signerDigests(archive);
        Set<String> installedSigners = signerDigests(installed);
        // Intersection of the two digest sets: the package passes if any one of its certificates
        // matches one of the installed app's.
        archiveSigners.retainAll(installedSigners);
        if (archiveSigners.isEmpty()) {
            throw new SecurityException("The update signing certificate does not match Megal EPOS.");
        }
    }

    /**
     * Builds a set of lowercase hex SHA-256 digests, one per certificate. With no signature data
     * the set is empty, which then fails the intersection check.
     */
    private Set<String> signerDigests(PackageInfo packageInfo) throws Exception {
        Signature[] signatures;
        // For a single signer the whole certificate history is used, so a rotated key still
        // matches an install made with an earlier certificate in that lineage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = packageInfo.signatures;
        }

        Set<String> digests = new HashSet<>();
        if (signatures == null) return digests;
        for (Signature signature : signatures) {
            digests.add(hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        }
        return digests;
    }

    /**
     * Launches the system installer for the verified package, or instead detours to the permission
     * dialog or stops on a safety block. It is called right after download and again from
     * onResume.
     */
    private void installPendingUpdate() {
        if (pendingApk == null || pendingInfo == null || !pendingApk.isFile() || !canUseActivity()) {
            return;
        }
        // Asked again because time may have passed since the offer, for example while the user was
        // in settings; a block now deletes the package, and the user must check again.
        String blocked = safetyCheck == null ? "" : safetyCheck.blockedReason();
        if (blocked != null && !blocked.trim().isEmpty()) {
            clearPendingUpdate();
            showError("Update Not Installed",
                    blocked + "\n\nUse Admin > Check for Updates when you are ready.");
            return;
        }
        // Without the permission, the package is kept and the permission dialog is shown; onResume
        // picks it up again from pendingApk.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            showUnknownSourcesPermission();
            return;
        }

        try {
            if (safetyCheck != null) safetyCheck.beforeInstall();
            // The authority must match a FileProvider configured for the app whose paths cover the
            // cache updates folder; otherwise getUriForFile throws and the error dialog is shown.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    "com.dratebex.pos.updates", pendingApk);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(apkUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // References are dropped once the installer opens, but the file itself stays in the
            // cache; on failure the pending state is kept.
            pendingApk = null;
            pendingInfo = null;
        } catch (Exception e) {
            Log.e("DrateBex", "Could not open Android update installer", e);
            showError("Update Failed", safeMessage(e, "Android could not open the update installer."));
        }
    }

    /**
     * Handles an update request pushed from outside the Admin flow without downloading anything.
     * It records the request through RemoteUpdateState and marks it ACTION_REQUIRED, leaving
     * installation to a manual check. Missing or mistyped fields throw from getLong or getString
     * and are logged and ignored.
     */
    void handleRemoteUpdate(JSONObject request) {
        if (request == null || !canUseActivity()) return;
        try {
            long versionCode = request.getLong("version_code");
            // Requests for a version at or below the threshold are dropped before any state is
            // written.
            if (versionCode <= BuildConfig.VERSION_CODE) return;
            String identity = RemoteUpdateState.identity(activity);
            if (identity.isEmpty()) return;

            String token = request.getString("token");
            // Only a token that differs from the stored one is passed to accept, so repeated
            // deliveries of one request are not recorded again.
            boolean newToken = !token.equals(RemoteUpdateState.prefs(activity).getString("token", ""));
            if (newToken) RemoteUpdateState.accept(activity, request, identity);
            String status = RemoteUpdateState.prefs(activity).getString("status", "");
            // When RemoteUpdateState.terminal reports the stored status as final, the status is
            // left untouched.
            if (RemoteUpdateState.terminal(status)) return;

            RemoteUpdateState.status(activity, "ACTION_REQUIRED",
                    "Updates are optional. Use Admin > Check for Updates on the till to choose whether to install.");
        } catch (Exception e) {
            Log.w("DrateBex", "Ignored remote update request; updates require an Admin check", e);
        }
    }

    /**
     * Also clears the permission wait so a later check is not refused; with nothing pending it
     * only resets fields, since deleteFile ignores null.
     */
    private void clearPendingUpdate() {
        waitingForUnknownSourcesPermission = false;
        deleteFile(pendingApk);
        pendingApk = null;
        pendingInfo = null;
    }

    /**
     * Stored in updateDialog, so checkForUpdatesFromAdmin refuses a new check while this dialog
     * shows.
     */
    private void showUnknownSourcesPermission() {
        updateDialog = new AlertDialog.Builder(activity)
                .setTitle("Allow Megal EPOS Updates")
                .setMessage("Android needs one-time permission to install Megal EPOS updates. On the next screen, enable Allow from this source, then return to Megal EPOS.")
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    // Set before launching settings so onResume knows to continue; if settings
                    // cannot open, clearPendingUpdate resets it.
                    waitingForUnknownSourcesPermission = true;
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    try {
                        activity.startActivity(settings);
                    } catch (Exception e) {
                        clearPendingUpdate();
                        showError("Update Not Installed", "Android could not open the installation permission settings. Try again from Admin > Check for Updates.");
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> clearPendingUpdate())
                .setOnCancelListener(dialog -> clearPendingUpdate())
                .show();
    }

    /**
     * Builds the progress dialog in code: a text line and a horizontal bar, padded by 20dp
     * converted to pixels (60 px at density 3.0). Back and outside taps are disabled, so Cancel is
     * the only way to stop a download from the UI.
     */
    private void showDownloadProgress(UpdateInfo info) {
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        progressText = new TextView(activity);
        progressText.setText("Preparing version " + info.versionName + "...");
        layout.addView(progressText, new LinearLayout.LayoutParams(-1, -2));
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Starts indeterminate until the first percent arrives.
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, -2);
        barParams.topMargin = pad;
        layout.addView(progressBar, barParams);
        progressDialog = new AlertDialog.Builder(activity)
                .setTitle("Downloading Megal EPOS Update")
                .setView(layout)
                .setNegativeButton("Cancel", (dialog, which) -> downloadCancelled.set(true))
                .setCancelable(false)
                .create();
        progressDialog.show();
    }

    /**
     * Called from the download thread. The change runs on the UI thread and is dropped once
     * dismissProgress has cleared the views.
     */
    private void updateDownloadProgress(int percent, long downloaded, long total) {
        activity.runOnUiThread(() -> {
            if (progressBar == null || progressText == null || !canUseActivity()) return;
            // percent is -1 when the size is unknown; for example, 3,670,016 bytes then shows as
            // Downloaded 3.5 MB.
            if (percent >= 0) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(percent);
                progressText.setText("Downloaded " + percent + "%");
            } else {
                progressBar.setIndeterminate(true);
                progressText.setText(String.format(Locale.UK, "Downloaded %.1f MB",
                        downloaded / 1048576.0));
            }
        });
    }

    /**
     * Clearing the views also makes any progress update still queued do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
        progressBar = null;
        progressText = null;
    }

    /**
     * Does nothing once stopped or while the activity is finishing, so late callbacks never show
     * dialogs on a dead activity.
     */
    private void showError(String title, String message) {
        if (!canUseActivity()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Gate for every UI action; stopped alone keeps it false for good.
     */
    private boolean canUseActivity() {
        return !stopped && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Reads UTF-8 text and counts each character as two bytes toward limit, so the 64 KiB manifest
     * cap allows 32,768 characters. The test runs before appending, so it throws on the first
     * buffer that crosses the limit.
     */
    private static String readText(InputStream in, long limit) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buffer = new char[2048];
            int read;
            long total = 0;
            while ((read = reader.read(buffer)) != -1) {
                total += read * 2L;
                if (total > limit) {
                    throw new IllegalStateException("The update information was unexpectedly large.");
                }
                out.append(buffer, 0, read);
            }
        }
        return out.toString();
    }

    /**
     * Accepts only HTTPS to one fixed host, under /downloads/, with a path ending in .apk in any
     * letter case; a query string does not affect the suffix test. A malformed string makes the
     * URL constructor throw, which also aborts.
     */
    private static void validateTrustedApkUrl(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"www.pos-updates.example".equalsIgnoreCase(url.getHost())
                || !url.getPath().startsWith("/downloads/")
                || !url.getPath().toLowerCase(Locale.UK).endsWith(".apk")) {
            throw new SecurityException("The update download address is not trusted.");
        }
    }

    /**
     * Hashes the whole file in 32 KiB chunks and returns lowercase hex.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        int read;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Writes two lowercase digits per byte; masking off the sign makes byte -1 print as ff rather
     * than ffffffff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Prefers the exception's trimmed message, so users see text such as Update service returned
     * HTTP 404; a null or blank message falls back.
     */
    private static String safeMessage(Exception e, String fallback) {
        if (e == null || e.getMessage() == null || e.getMessage().trim().isEmpty()) return fallback;
        return e.getMessage().trim();
    }

    /**
     * Best effort: a failed delete is logged by file name only and never throws.
     */
    private static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w("DrateBex", "Could not delete temporary update file " + file.getName());
        }
    }

    /**
     * Plain holder for manifest fields; the string fields default to empty rather than null.
     */
    static final class UpdateInfo {
        long versionCode;
        String versionName = "";
        String apkUrl = "";
        String sha256 = "";
        String notes = "";
    }

    /**
     * Signal used to unwind the download thread on cancel; it is caught separately so no error
     * dialog appears.
     */
    private static final class DownloadCancelledException extends Exception {}
}
