/*
 * Records Dojo and SumUp diagnostic events as JSON lines in two DojoTraceJournal instances under
 * the app's no-backup directory. The writes run on one daemon thread with a queue of 512 tasks.
 * install must run first; until then record does nothing. Events that cannot be queued or written
 * are counted per journal, and the next write first appends a trace_gap_events record with that
 * count. exportTo and flushForBackup run on the same writer thread, so they follow every write
 * queued before them.
 */
package com.dratebex;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** Asynchronous diagnostic-event writer; callers never wait for file I/O when recording. */
final class DojoTraceLog {
    private static final int MIB = 1_048_576;
    private static volatile DojoTraceJournal journal;
    private static volatile DojoTraceJournal sumUpJournal;
    private static final ThreadPoolExecutor writer = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(512), runnable -> {
                Thread thread = new Thread(runnable, "DojoTraceWriter");
                thread.setDaemon(true);
                return thread;
            });
    private static final AtomicLong missed = new AtomicLong();
    private static final AtomicLong missedSumUp = new AtomicLong();

    private DojoTraceLog() {}

    static void install(Context context) {
        try {
            // Dojo keeps up to 8 files and SumUp up to 4, each capped at MIB bytes.
            journal = new DojoTraceJournal(new File(context.getNoBackupFilesDir(), "dojo-trace"), MIB, 8);
            sumUpJournal = new DojoTraceJournal(new File(context.getNoBackupFilesDir(), "sumup-trace"), "sumup", MIB, 4);
            DojoPaymentsClient.setTraceSink(DojoTraceLog::record);
        } catch (RuntimeException ignored) {
            // Tracing stays disabled if the private file store is unavailable.
        }
    }

    static String beginCheck(int localBillId) {
        String id = UUID.randomUUID().toString();
        decision(id, "CHECK_REQUESTED", localBillId);
        return id;
    }

    static void decision(String checkId, String decision, int localBillId) {
        // Ids that are not lowercase UUID text, and decisions that are not short upper-case codes,
        // are dropped without being counted as missed.
        if (checkId == null || checkId.length() != 36
                || !checkId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || decision == null || !decision.matches("[A-Z][A-Z0-9_]{0,79}")) return;
        try {
            record(new JSONObject().put("phase", "DECISION").put("check_id", checkId).put("decision", decision).put("local_bill_id", localBillId));
        } catch (Exception ignored) { missed.incrementAndGet(); }
    }

    private static void record(JSONObject event) { record(journal, missed, event); }

    static void recordSumUp(JSONObject event) { record(sumUpJournal, missedSumUp, event); }

    private static void record(DojoTraceJournal target, AtomicLong lostCounter, JSONObject event) {
        if (target == null) return;
        try {
            String line = new JSONObject().put("utc", Instant.now().toString())
                    .put("version", BuildConfig.VERSION_NAME).put("event", event).toString();
            // An oversized line is counted as lost instead of being queued.
            if (line.length() > 32_768) { lostCounter.incrementAndGet(); return; }
            // When 512 tasks are already waiting, execute rejects the task and the outer catch
            // counts it as lost, so callers never block.
            writer.execute(() -> {
                try {
                    writeGap(target, lostCounter); target.append(line);
                } catch (IOException | RuntimeException ignored) { lostCounter.incrementAndGet(); }
            });
        } catch (Exception ignored) { lostCounter.incrementAndGet(); }
    }

    private static void writeGap(DojoTraceJournal target, AtomicLong lostCounter) throws IOException {
        // getAndSet clears the count before the write, so increments made meanwhile are kept for
        // the next gap record; on failure the taken count is added back.
        long lost = lostCounter.getAndSet(0);
        if (lost <= 0) return;
        try {
            target.append("{\"utc\":\"" + Instant.now() + "\",\"trace_gap_events\":" + lost + "}");
        } catch (IOException | RuntimeException error) { lostCounter.addAndGet(lost); throw error; }
    }

    static void exportTo(OutputStream out) throws Exception {
        DojoTraceJournal target = journal;
        if (target == null) throw new IOException("Trace unavailable");
        // The snapshot is taken on the writer thread and copied on the calling thread after get
        // returns; its fixed lengths keep later appends out of the export.
        try (DojoTraceJournal.Snapshot snapshot = writer.submit((Callable<DojoTraceJournal.Snapshot>) () -> {
            writeGap(target, missed);
            return target.snapshot();
        }).get()) { snapshot.copyTo(out); }
    }

    static void flushForBackup() throws Exception {
        // Waits at most 15 seconds for pending gap records to be written; get throws if the writer
        // does not finish in time.
        if (journal != null) writer.submit(() -> {
            writeGap(journal, missed);
            if (sumUpJournal != null) writeGap(sumUpJournal, missedSumUp);
            return null;
        }).get(15, TimeUnit.SECONDS);
    }
}
