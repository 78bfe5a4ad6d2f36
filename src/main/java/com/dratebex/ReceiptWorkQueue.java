/*
 * Serialises receipt work on one shared worker thread and hands each job's result string to a
 * caller-supplied UI executor. A pending counter lets callers check for unfinished output.
 */
package com.dratebex;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Runs receipt output one job at a time on a dedicated thread. */
final class ReceiptWorkQueue {
    static final ReceiptWorkQueue INSTANCE = new ReceiptWorkQueue(
            java.util.concurrent.Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
                @Override public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "megal-receipt-output");
                }
            }));

    interface Work { String run() throws Exception; }

    private final Executor worker;
    private final AtomicInteger pending = new AtomicInteger();

    ReceiptWorkQueue(Executor worker) { this.worker = worker; }

    /** True while submitted output work has not finished. */
    boolean isBusy() { return pending.get() > 0; }

    void submit(final Work work, final Executor uiExecutor, final Consumer<String> callback) {
        pending.incrementAndGet();
        try {
            worker.execute(new Runnable() {
                @Override public void run() {
                    // A job that throws still reports this default message, so the callback runs
                    // exactly once for each accepted job.
                    String outcome = "Printer output failed. Check the printer before reprinting; do not take payment again.";
                    try {
                        outcome = work.run();
                    } catch (Exception failure) {
                        // The failure message above is reported instead.
                    } finally {
                        // The counter drops before the callback is queued. isBusy can therefore
                        // read false while the result is still waiting on the UI executor.
                        pending.decrementAndGet();
                    }
                    final String result = outcome;
                    uiExecutor.execute(new Runnable() {
                        @Override public void run() { callback.accept(result); }
                    });
                }
            });
        } catch (RuntimeException rejected) {
            // If the executor rejects the job, the counter is restored and the exception reaches
            // the caller. No callback is made.
            pending.decrementAndGet();
            throw rejected;
        }
    }
}
