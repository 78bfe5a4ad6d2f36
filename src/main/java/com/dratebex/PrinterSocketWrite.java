/*
 * Bounds a blocking socket write by scheduling a watchdog that closes the socket once the timeout
 * passes. Closing makes a stuck write fail with an IOException. A write that had already returned
 * is caught by the timedOut check instead.
 */
package com.dratebex;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Hard wall-clock bound for otherwise blocking printer socket writes. */
final class PrinterSocketWrite {
    /**
     * One shared daemon timer thread serves every write, so it never keeps the process alive.
     */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "megal-printer-write-timeout");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    static void write(final Socket socket, byte[] bytes, long timeoutMillis) throws IOException {
        // On timeout the socket is closed and the failure is reported rather than
        // retried, since part of the output may already have been printed.
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        ScheduledFuture<?> watchdog = TIMER.schedule(new Runnable() {
            @Override public void run() {
                timedOut.set(true);
                try { socket.close(); } catch (IOException ignored) { }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            // A write that completed just as the watchdog fired still fails, because the socket
            // has already been closed.
            if (timedOut.get()) throw new IOException("Printer write timed out; check the printed output before reprinting");
        } finally { watchdog.cancel(false); }
    }
}
