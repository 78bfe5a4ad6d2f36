/*
 * Sets up process-wide trading services once per process. If the till migration gate blocks
 * trading, none of them start and tradingInitialized stays false. Dojo payment outcomes reach a
 * static journal through a sink installed on DojoPaymentsClient, and paymentOutcomes exposes that
 * same journal to other code.
 */
package com.dratebex;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sumup.reader.sdk.api.SumUpState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-owned dependencies. Dojo payment outcomes are written to an
 * application-owned journal rather than to any one Activity.
 */
public final class DrateBexApplication extends Application {
    /**
     * Static and volatile so any thread can read the journal. It stays null when onCreate returned
     * early at the migration gate.
     */
    private static volatile DojoOutcomeJournal dojoOutcomes;
    private final AtomicBoolean warned = new AtomicBoolean();
    private boolean tradingInitialized;

    @Override public void onCreate() {
        super.onCreate();
        // Nothing trading-related starts while the migration gate blocks trading.
        if (TillMigrationGate.blocksTrading(this)) return;
        DojoTraceLog.install(this);
        dojoOutcomes = new DojoOutcomeJournal(this);
        DojoPaymentsClient.setOutcomeSink(outcome -> {
            // If the outcome cannot be journalled, warn once on the main thread
            // and rethrow so the failure is not silently swallowed.
            try {
                dojoOutcomes.accept(outcome);
            } catch (Exception exception) {
                // compareAndSet limits the toast to the first failure in the process. Later
                // failures still rethrow but show nothing.
                if (warned.compareAndSet(false, true)) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(this, "Dojo payment history could not be saved. Tell a manager; do not repeat the payment because of this warning.", Toast.LENGTH_LONG).show());
                }
                throw exception;
            }
        });
        ResponsivenessMonitor.start(this);
        SumUpState.init(this);
        tradingInitialized = true;
    }

    static DojoOutcomeJournal paymentOutcomes() { return dojoOutcomes; }

    /** True once onCreate has passed the migration gate and finished setup. */
    boolean tradingInitialized() { return tradingInitialized; }
}
