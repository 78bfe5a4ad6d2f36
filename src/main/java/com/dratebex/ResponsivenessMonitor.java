/*
 * Detects main-thread stalls in the live process and salvages system-recorded traces from an
 * earlier process exit. Whichever it finds is kept as a single JSON report under "latest" in
 * private preferences. start registers lifecycle callbacks that count resumed activities, runs a
 * one-off thread for the previous-exit scan, and schedules tick every second on a daemon thread.
 * tick posts a probe runnable to the main looper, and on later ticks measures how long the probe
 * has gone unrun. Both writers synchronize on the monitor, and report reads the stored JSON back.
 */
package com.dratebex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ResponsivenessMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String PREFS = "megal_responsiveness";
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the main-thread probe clears it while the scheduler thread reads it.
     */
    private volatile boolean awaiting;
    private volatile long postedAt;
    /**
     * Touched only on the scheduler thread; it limits each outstanding probe to one report.
     */
    private boolean recorded;
    /**
     * Changed by lifecycle callbacks on the main thread and read by tick, so stalls are reported
     * only while an activity is in the foreground.
     */
    private volatile int resumed;

    private ResponsivenessMonitor(Application application) {
        context = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    static void start(Application application) {
        ResponsivenessMonitor monitor = new ResponsivenessMonitor(application);
        new Thread(monitor::previousSystemTrace, "megal-previous-anr").start();
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "megal-responsiveness");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(monitor::tick, 1, 1, TimeUnit.SECONDS);
    }

    private void tick() {
        try {
            // When no probe is outstanding, this stamps the post time and posts a runnable that
            // clears awaiting once the main looper reaches it. Resetting recorded lets a later
            // stall be reported again.
            if (!awaiting) {
                recorded = false;
                postedAt = SystemClock.uptimeMillis();
                awaiting = true;
                main.post(() -> awaiting = false);
                return;
            }
            // awaiting still being set means the main thread has not run the probe yet. Example:
            // posted at 10000ms and checked at 14200ms gives 4200ms blocked, which passes the
            // 4000ms threshold.
            long blocked = SystemClock.uptimeMillis() - postedAt;
            if (recorded || blocked < 4_000 || resumed <= 0 || Debug.isDebuggerConnected()) return;
            recorded = true;
            StringBuilder trace = new StringBuilder("main\n");
            append(trace, Looper.getMainLooper().getThread());
            int workers = 0;
            // Includes only other threads with at least one com.dratebex. frame. Just the first
            // six are appended, though the counter keeps rising.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                if (thread == Thread.currentThread() || thread == Looper.getMainLooper().getThread()) continue;
                boolean related = false;
                for (StackTraceElement frame : entry.getValue()) {
                    if (frame.getClassName().startsWith("com.dratebex.")) { related = true; break; }
                }
                if (!related) continue;
                if (workers++ < 6) {
                    trace.append("\nworker ").append(thread.getState()).append('\n');
                    append(trace, thread);
                }
            }
            // The trace is cut to 16000 characters before it is stored.
            JSONObject report = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("occurred_at", Instant.now().toString())
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("source", "MAIN_THREAD_STALL")
                    .put("blocked_ms", blocked)
                    .put("trace", trace.substring(0, Math.min(trace.length(), 16_000)));
            // Holding the monitor keeps this write from landing between the read and write in
            // previousSystemTrace.
            synchronized (this) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("latest", report.toString()).apply();
            }
        } catch (Exception ignored) { }
    }

    private void previousSystemTrace() {
        // The exit-reason API used below exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Holds the timestamp of the last exit already handled, so restarts do not process it
            // again.
            long seen = preferences.getLong("exit_seen", 0);
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 8)) {
                // Skips exits already seen, exits older than seven days, and native crashes.
                if (exit.getTimestamp() <= seen
                        || exit.getTimestamp() < System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1_000L
                        || exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
                try (InputStream input = exit.getTraceInputStream()) {
                    if (input == null) continue;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4_096];
                    int read;
                    // The copy is capped at 500 KiB. Each read asks only for the remaining room,
                    // so the buffer never exceeds the cap, and the loop ends at end of stream.
                    while (output.size() < 500 * 1024 && (read = input.read(buffer, 0,
                            Math.min(buffer.length, 500 * 1024 - output.size()))) > 0) {
                        output.write(buffer, 0, read);
                    }
                    String trace = AnrTraceFilter.filter(output.toString("UTF-8"));
                    // Only traces that still contain a main-thread section after filtering become
                    // reports.
                    if (!trace.contains("main\n")) continue;
                    JSONObject report = new JSONObject()
                        .put("id", UUID.nameUUIDFromBytes(
                            (context.getPackageName() + exit.getTimestamp()).getBytes(StandardCharsets.UTF_8)).toString())
                        .put("occurred_at", Instant.ofEpochMilli(exit.getTimestamp()).toString())
                        .put("version", BuildConfig.VERSION_NAME)
                        .put("source", "PREVIOUS_PROCESS_TRACE")
                        .put("blocked_ms", 0)
                        .put("trace", trace);
                    synchronized (this) {
                        JSONObject current = report(context);
                        // occurred_at values are compared as strings. A missing stored value is
                        // empty, sorts first, and so is always replaced.
                        if (current.optString("occurred_at", "")
                                .compareTo(report.getString("occurred_at")) < 0) {
                            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putString("latest", report.toString()).apply();
                        }
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putLong("exit_seen", exit.getTimestamp()).apply();
                        // Stops after the first qualifying exit, and exit_seen advances only to
                        // that exit's timestamp.
                        return;
                    }
                }
            }
        } catch (Exception ignored) { }
    }

    private static void append(StringBuilder target, Thread thread) {
        StackTraceElement[] frames = thread.getStackTrace();
        // Keeps at most 28 frames per thread.
        for (int index = 0, count = Math.min(frames.length, 28); index < count; index++) {
            target.append("  ").append(frames[index]).append('\n');
        }
    }

    static JSONObject report(Context context) {
        // Returns an empty object when nothing is stored or the stored text fails to parse.
        try { return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("latest", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    @Override public void onActivityResumed(Activity activity) { resumed++; }
    /**
     * Floored at zero so a pause without a matching resume cannot drive the count negative.
     */
    @Override public void onActivityPaused(Activity activity) { resumed = Math.max(0, resumed - 1); }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
