/*
 * Queues and prints kitchen tickets for one bill as a ReceiptWorkQueue job. prepare maps active
 * printers to distinct target keys and asks the database to prepare a dispatch for each key. run
 * later takes each target's jobs in order, claims each one, prints it and records the result. A
 * target stops at the first uncertain, unclaimable or failed job, while the other targets
 * continue. Failures are collected into a warning, and run reports a summary string.
 */
package com.dratebex;

import android.content.Context;

import com.dratebex.data.MegalDbManager;
import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KitchenDispatchWork implements ReceiptWorkQueue.Work
{
    private final Context context;
    private final int billId;
    private final Models.ReceiptSettings settings;
    /**
     * Maps each target key to the first active printer that produced it, in printer order.
     */
    private final Map<String, Models.KitchenPrinter> targets;
    private final List<String> failures = new ArrayList<>();
    private int printed;

    private KitchenDispatchWork(Context context, int billId,
                                Models.ReceiptSettings settings,
                                Map<String, Models.KitchenPrinter> targets)
    {
        // Only the application context is kept, because run happens later on the queue.
        this.context = context.getApplicationContext();
        this.billId = billId;
        this.settings = settings;
        this.targets = targets;
    }

    /**
     * Returns the distinct keys of active printers in first-seen order, using the same key rule as
     * prepare.
     */
    public static List<String> targetKeys(Models.ReceiptSettings settings,
                                   List<Models.KitchenPrinter> source)
    {
        List<String> result = new ArrayList<>();
        for (Models.KitchenPrinter printer : source)
        {
            if (!printer.isActive) continue;
            String key = KitchenDispatchPolicy.targetKey(printer, settings);
            if (!result.contains(key)) result.add(key);
        }
        return result;
    }

    public static KitchenDispatchWork prepare(Context context, MegalDbManager database,
                                       int billId, String creator,
                                       Models.ReceiptSettings settings,
                                       List<Models.KitchenPrinter> source)
    {
        Map<String, Models.KitchenPrinter> targets = new LinkedHashMap<>();
        for (Models.KitchenPrinter printer : source)
        {
            if (!printer.isActive) continue;
            // putIfAbsent means printers that share a physical destination produce a single target
            // and a single dispatch.
            targets.putIfAbsent(KitchenDispatchPolicy.targetKey(printer, settings), printer);
        }
        // New tickets are only queued when no outstanding ticket belongs to an unknown printer.
        boolean coveredAll = true;
        for (KitchenDispatchBatch batch : database.loadOutstandingKitchenDispatch(billId))
        {
            if (!targets.containsKey(batch.targetKey)) coveredAll = false;
        }
        if (coveredAll)
        {
            for (String key : targets.keySet())
            {
                // One prepare call is made per distinct target, attributed to the given creator.
                database.prepareKitchenDispatch(billId, key, creator);
            }
        }
        return new KitchenDispatchWork(context, billId, settings, targets);
    }

    public static KitchenDispatchWork prepareRetry(Context context, MegalDbManager database,
                                            int billId, String creator,
                                            Models.ReceiptSettings settings,
                                            List<Models.KitchenPrinter> source)
    {
        // Retrying is refused while the queue is printing, so a job is not reset while it may
        // still be in use.
        if (ReceiptWorkQueue.INSTANCE.isBusy())
        {
            throw new IllegalStateException("Wait for printing to finish before retrying.");
        }
        for (KitchenDispatchBatch warning : database.loadKitchenDispatchWarnings(billId))
        {
            boolean selected = false;
            for (Models.KitchenPrinter printer : source)
            {
                // A warning is selected only if some active printer currently resolves to its
                // target key.
                if (printer.isActive
                        && KitchenDispatchPolicy.targetKey(printer, settings)
                        .equals(warning.targetKey))
                {
                    selected = true;
                }
            }
            // Only warnings in state "UNKNOWN" are reset; other warning states are left for
            // prepare and run to handle as they are.
            if (selected && "UNKNOWN".equals(warning.state))
            {
                database.retryKitchenDispatch(warning.jobId);
            }
        }
        return prepare(context, database, billId, creator, settings, source);
    }

    @Override
    public String run()
    {
        // Each run opens its own database and closes it in finally, even after an early return.
        MegalDbManager database = new MegalDbManager(context);
        try
        {
            database.initAll();
            // The target check from prepare is repeated because printer settings may change before
            // the queued work runs. Any unmatched outstanding job stops the whole run before
            // anything prints.
            for (KitchenDispatchBatch batch : database.loadOutstandingKitchenDispatch(billId))
            {
                if (!targets.containsKey(batch.targetKey))
                {
                    failures.add("An earlier kitchen ticket belongs to a printer that is disabled or has different settings. Restore its printer settings and review the ticket before retrying.");
                    return "Kitchen print needs attention: " + warning();
                }
            }
            for (Map.Entry<String, Models.KitchenPrinter> target : targets.entrySet())
            {
                // Jobs for one target are taken one at a time until loadNextKitchenDispatch
                // returns null, so tickets print in queue order.
                for (;;)
                {
                    KitchenDispatchBatch batch = database.loadNextKitchenDispatch(billId, target.getKey());
                    if (batch == null) break;
                    // Any job that is not PENDING stops this target, so later tickets are not
                    // printed after an output whose result is unknown.
                    if (!"PENDING".equals(batch.state))
                    {
                        failures.add(name(target.getValue()) + ": previous output is uncertain. Check the kitchen before retrying.");
                        break;
                    }
                    if (!database.claimKitchenDispatch(batch.jobId))
                    {
                        failures.add(name(target.getValue()) + ": ticket is waiting for an earlier print attempt.");
                        break;
                    }
                    try
                    {
                        ReceiptPrinter.printKitchenReceipt(context, target.getValue(), settings,
                                batch.bill, batch.lines, batch.messages);
                        // Success is recorded once the transport call returns without an
                        // exception.
                        database.completeKitchenDispatch(batch.jobId, true,
                                "Printer transport completed; paper output is not independently confirmed.");
                        printed++;
                    }
                    catch (Exception exception)
                    {
                        String reason = exception.getMessage() == null
                                ? exception.getClass().getSimpleName() : exception.getMessage();
                        database.completeKitchenDispatch(batch.jobId, false, reason);
                        failures.add(name(target.getValue()) + ": " + reason
                                + ". Check for a partial ticket before retrying.");
                        // After a failure the remaining jobs for this target stay queued, while
                        // the outer loop moves on to the next target.
                        break;
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Exceptions from database access, including initAll, are recorded as a failure
            // instead of being thrown out of run.
            failures.add(exception.getMessage() == null
                    ? "Kitchen print state could not be checked." : exception.getMessage());
        }
        finally
        {
            database.close();
        }
        // Failures take priority over every other result. Otherwise the result is no targets, then
        // nothing printed, then a count; for example, printed 3 gives "3 kitchen tickets sent."
        if (!failures.isEmpty()) return "Kitchen print needs attention: " + warning();
        if (targets.isEmpty()) return "No active kitchen printer is configured.";
        if (printed == 0) return "No new kitchen items to print.";
        return printed == 1 ? "Kitchen ticket sent." : printed + " kitchen tickets sent.";
    }

    public boolean allTargetsAccepted()
    {
        // True also when nothing was printed, as long as no failure was recorded.
        return failures.isEmpty();
    }

    public int printedCount()
    {
        return printed;
    }

    public String warning()
    {
        return String.join("; ", failures);
    }

    private static String name(Models.KitchenPrinter printer)
    {
        // A blank or missing printer name falls back to the printer code.
        return printer.printerName == null || printer.printerName.trim().isEmpty()
                ? printer.printerCode : printer.printerName;
    }
}
