/*
 * Keeps a small private record of how far a till transfer got, what error stopped it and whether
 * Android later reported the process dying, so that a later launch can explain an unfinished
 * transfer. Callers record each step with checkpoint and report errors with failure. On a later
 * launch, collectPreviousExit copies in a new exit record, and previousProblem turns what is
 * stored into a message for the user. completed marks the end, and its timestamp hides every
 * earlier failure and exit. Every method shares one preferences file and writes with commit, so
 * each write is on disk before the call returns.
 */
package com.dratebex;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class TillMigrationDiagnostics {
    /**
     * Only these names may be saved as a stage. previousProblem also uses this set to decide
     * whether a stored stage gets a step label.
     */
    private static final Set<String> STAGES = new HashSet<>(Arrays.asList(
            "RECOVERING", "READY", "CONNECTING", "DOWNLOADING", "RESTORING",
            "INSTALLING", "IMPORTED", "ACTIVATING", "SAVING_LICENCE", "ACTIVATED"
    ));
    private final Context context;
    private final SharedPreferences saved;

    TillMigrationDiagnostics(Context context) {
        // Holding the application context means this object does not keep an activity alive.
        this.context = context.getApplicationContext();
        saved = this.context.getSharedPreferences("megal_migration_diagnostics", Context.MODE_PRIVATE);
    }

    /**
     * Saves the stage, its time and the heap limit in one commit. An unknown stage is rejected
     * before anything is written, and a false commit result is raised as an IOException so the
     * failed save reaches the caller.
     */
    void checkpoint(String stage) throws IOException {
        if (!STAGES.contains(stage)) {
            throw new IllegalArgumentException("Unknown migration stage.");
        }
        if (!saved.edit()
                .putString("stage", stage)
                .putLong("stage_at_ms", System.currentTimeMillis())
                .putString("version", BuildConfig.VERSION_NAME)
                .putLong("heap_limit_bytes", Runtime.getRuntime().maxMemory())
                .commit()) {
            throw new IOException("Could not save transfer progress. Check the till's available storage.");
        }
    }

    /**
     * Only OUT_OF_MEMORY is kept as a code; any other value, including null, is saved as
     * OPERATION_FAILED. The simple class name is kept only if it is 1 to 80 letters, digits or
     * underscores, so an anonymous class, whose simple name is empty, is saved as Unknown.
     * failure_stage copies whatever stage was last checkpointed.
     */
    void failure(String code, Throwable cause) {
        try {
            String type = cause == null ? "Unknown" : cause.getClass().getSimpleName();
            saved.edit()
                    .putString("failure_code", "OUT_OF_MEMORY".equals(code)
                            ? code : "OPERATION_FAILED")
                    .putString("failure_class", type.matches("[A-Za-z0-9_]{1,80}")
                            ? type : "Unknown")
                    .putString("failure_stage", saved.getString("stage", ""))
                    .putString("failure_version", BuildConfig.VERSION_NAME)
                    .putLong("failed_at_ms", System.currentTimeMillis())
                    .commit();
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Recording a failure must never mask the transfer's primary error.
        }
    }

    /**
     * Needs API 30 for exit history and returns without writing on older releases. It reads up to
     * eight recent exits of this package and keeps only crash, native crash, ANR, low-memory and
     * excessive-resource exits that are newer than the stored one and no more than one day
     * (86,400,000 ms) old.
     */
    void collectPreviousExit() {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ActivityManager manager =
                    context.getSystemService(ActivityManager.class);
            if (manager == null) return;
            long lastSeen = saved.getLong("exit_at_ms", 0L);
            ApplicationExitInfo newest = null;
            for (ApplicationExitInfo exitInfo :
                    manager.getHistoricalProcessExitReasons(
                            context.getPackageName(), 0, 8)) {
                // Because lastSeen moves to each match, a later entry replaces newest only if it
                // is strictly newer, so newest ends as the latest qualifying exit whatever the
                // list order.
                if (exitInfo.getTimestamp() <= lastSeen ||
                        exitInfo.getTimestamp() <
                                System.currentTimeMillis() - 86_400_000L) {
                    continue;
                }
                int reason = exitInfo.getReason();
                if (reason == ApplicationExitInfo.REASON_LOW_MEMORY
                        || reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) {
                    newest = exitInfo;
                    lastSeen = exitInfo.getTimestamp();
                }
            }
            // Storing exit_at_ms makes the same exit fail the lastSeen test on the next call, so
            // each exit is recorded only once.
            if (newest != null) {
                saved.edit()
                        .putLong("exit_at_ms", newest.getTimestamp())
                        .putInt("exit_reason", newest.getReason())
                        .putInt("exit_status", newest.getStatus())
                        .putLong("exit_pss_kb", newest.getPss())
                        .putLong("exit_rss_kb", newest.getRss())
                        .commit();
            }
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Exit history is diagnostic only.
        }
    }

    /**
     * Returns an empty string when there is nothing to report. A stage other than READY, IMPORTED
     * or ACTIVATED counts with no age limit, while a failure or exit counts only if it is newer
     * than completed_at_ms and less than a day old. Example: stage DOWNLOADING with no failure or
     * exit gives "The previous transfer did not finish. Last saved step: downloading and checking
     * backup."
     */
    String previousProblem() {
        String stage = saved.getString("stage", "");
        boolean open = !stage.isEmpty()
                && !Arrays.asList("READY", "IMPORTED", "ACTIVATED")
                .contains(stage);
        long completed = saved.getLong("completed_at_ms", 0L);
        long failure = saved.getLong("failed_at_ms", 0L);
        long exitAt = saved.getLong("exit_at_ms", 0L);
        boolean failed = failure > completed
                && failure > System.currentTimeMillis() - 86_400_000L;
        boolean killed = exitAt > completed
                && exitAt > System.currentTimeMillis() - 86_400_000L;
        if (!open && !failed && !killed) return "";
        StringBuilder message = new StringBuilder("The previous transfer did not finish.");
        if (failed) {
            // A recorded failure's own stage takes precedence; if failure_stage is absent, the
            // current stage is kept.
            stage = saved.getString("failure_stage", stage);
        }
        // An empty or unknown stage gets no step sentence.
        if (STAGES.contains(stage)) {
            message.append(" Last saved step: ").append(label(stage)).append('.');
        }
        if (failed) {
            if ("OUT_OF_MEMORY".equals(saved.getString("failure_code", ""))) {
                message.append(" The app ran out of memory.");
            } else {
                message.append(" The transfer stopped with a recorded error.");
            }
        }
        if (killed) {
            // exit_reason defaults to 0, which exitLabel turns into the generic wording.
            message.append(" Android recorded ")
                    .append(exitLabel(saved.getInt("exit_reason", 0)))
                    .append(" at ")
                    .append(Instant.ofEpochMilli(exitAt).toString())
                    .append('.');
        }
        return message.toString();
    }

    /**
     * Writes ACTIVATED and then the completion time. Once both are saved, previousProblem sees a
     * closed stage and older timestamps and returns an empty string. Any failure here is
     * swallowed.
     */
    void completed() {
        try {
            checkpoint("ACTIVATED");
            saved.edit().putLong("completed_at_ms", System.currentTimeMillis()).commit();
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            // Diagnostics are best effort.
        }
    }

    /**
     * READY and any unlisted value fall through to the default label.
     */
    private static String label(String stage) {
        switch (stage) {
            case "RECOVERING": return "checking interrupted transfer";
            case "CONNECTING": return "connecting to backup service";
            case "DOWNLOADING": return "downloading and checking backup";
            case "RESTORING": return "restoring and checking records";
            case "INSTALLING": return "installing restored files";
            case "IMPORTED": return "backup restored";
            case "ACTIVATING": return "activating transferred till";
            case "SAVING_LICENCE": return "saving transferred licence";
            case "ACTIVATED": return "transfer complete";
            default: return "ready";
        }
    }

    private static String exitLabel(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "a low-memory process exit";
            case ApplicationExitInfo.REASON_CRASH: return "an app crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "a native app crash";
            case ApplicationExitInfo.REASON_ANR: return "an app-not-responding exit";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "a resource-limit exit";
            default: return "an unexpected process exit";
        }
    }
}
