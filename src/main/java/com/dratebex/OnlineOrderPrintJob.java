/*
 * Builds a print job for a stored online order. Under the database lock it loads the bill, the
 * receipt settings, lines, tenders, card payments and a kitchen dispatch. run then sends kitchen
 * and receipt output, collecting each step's failure rather than throwing, so one failing printer
 * does not stop the other. The outcome is recorded through a fresh database connection. succeeded
 * and warning are only meaningful after run returns.
 */
package com.dratebex;

import android.content.Context;

import com.dratebex.data.MegalDbManager;
import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * One online-order print or deliberate retry: kitchen output plus the customer
 * receipt. The stored order remains saved whatever the printer result.
 */
final class OnlineOrderPrintJob implements ReceiptWorkQueue.Work {
    private final Context context;
    private final int billId;
    private final Models.ReceiptSettings settings;
    private final Models.BillSummary bill;
    private final List<Models.BillLine> lines;
    private final List<Models.BillTender> tenders;
    private final List<Models.CardPaymentRecord> payments;
    private final KitchenDispatchWork kitchen;
    /**
     * Set by run. It is true only when both outputs were accepted and the outcome was saved.
     * Otherwise warning holds the operator message.
     */
    private boolean succeeded;
    private String warning = "";

    private OnlineOrderPrintJob(Context context, int billId, Models.ReceiptSettings settings, Models.BillSummary bill,
                                List<Models.BillLine> lines, List<Models.BillTender> tenders, List<Models.CardPaymentRecord> payments,
                                KitchenDispatchWork kitchen) {
        // The application context is kept so the job does not hold an Activity while it waits to
        // run.
        this.context = context.getApplicationContext();
        this.billId = billId;
        this.settings = settings;
        this.bill = bill;
        // Copies are taken so later changes to the loaded lists do not alter what is printed.
        this.lines = new ArrayList<>(lines);
        this.tenders = new ArrayList<>(tenders);
        this.payments = new ArrayList<>(payments);
        this.kitchen = kitchen;
    }

    static OnlineOrderPrintJob prepare(Context context, MegalDbManager db, int billId) throws Exception {
        return prepare(context, db, billId, "", false);
    }

    static OnlineOrderPrintJob prepareRetry(Context context, MegalDbManager db, int billId, String manager) throws Exception {
        return prepare(context, db, billId, manager, true);
    }

    private static OnlineOrderPrintJob prepare(Context context, MegalDbManager db, int billId, String manager,
                                               boolean retry) throws Exception {
        // Holding the db monitor keeps every load for this job in one block, so other code
        // synchronised on the same manager cannot interleave.
        synchronized (db) {
            Models.BillSummary bill = db.loadBillSummary(billId);
            if (bill == null) throw new IllegalStateException("The stored online order could not be loaded for printing.");
            // A non-blank manager name from a retry replaces the bill's user, and that name is
            // also passed to the kitchen dispatch.
            if (manager != null && !manager.trim().isEmpty()) bill.userName = manager.trim();
            Models.ReceiptSettings settings = db.loadReceiptSettings();
            List<Models.KitchenPrinter> active = new ArrayList<>();
            for (Models.KitchenPrinter printer : db.loadKitchenPrinters()) if (printer.isActive) active.add(printer);
            if (active.isEmpty()) {
                // Without an active kitchen printer the ticket goes to the till's receipt printer.
                Models.KitchenPrinter configured = new Models.KitchenPrinter();
                configured.printerCode = "RECEIPT";
                configured.printerName = "Till receipt printer";
                configured.useReceiptPrinter = true;
                configured.isActive = true;
                active.add(configured);
            }
            KitchenDispatchWork kitchen = retry
                    ? KitchenDispatchWork.prepareRetry(context, db, billId, bill.userName, settings, active)
                    : KitchenDispatchWork.prepare(context, db, billId, bill.userName, settings, active);
            return new OnlineOrderPrintJob(context, billId, settings, bill, db.loadBillLines(billId),
                    db.loadBillTenders(billId), db.loadCardPaymentsForBill(billId), kitchen);
        }
    }

    boolean succeeded() { return succeeded; }
    String warning() { return warning; }

    @Override public String run() {
        List<String> outcomes = new ArrayList<>();
        try {
            // Kitchen output is checked for unaccepted targets as well as exceptions. A generic
            // message is used when the dispatch gives no warning.
            kitchen.run();
            if (!kitchen.allTargetsAccepted()) outcomes.add(kitchen.warning().isEmpty() ? "Kitchen output needs review before retrying." : kitchen.warning());
        } catch (Exception exception) {
            outcomes.add("Kitchen: " + detail(exception));
        }
        // The receipt is attempted even when the kitchen step failed.
        try {
            ReceiptPrinter.printBillReceipt(context, settings, bill, lines, tenders, payments, bill.balanceDue);
        } catch (Exception exception) {
            outcomes.add("Customer receipt: " + detail(exception));
        }
        String reference = bill.externalOrderNumber == null || bill.externalOrderNumber.trim().isEmpty()
                ? "bill " + bill.displayBillNo : bill.externalOrderNumber.trim();
        // succeeded is assigned inside this expression. Example: with one kitchen exception the
        // result becomes "WARNING: Kitchen: " followed by its detail.
        String result = (succeeded = outcomes.isEmpty())
                ? "Kitchen/order ticket and customer receipt accepted by their configured printers."
                : "WARNING: " + String.join("; ", outcomes);
        // A new connection is opened and initialised here instead of reusing the preparing
        // manager. It is closed in finally whatever happens.
        MegalDbManager db = new MegalDbManager(context);
        try {
            db.initAll();
            db.finishOnlineOrderPrint(billId, succeeded, result);
        } catch (Exception exception) {
            // If the outcome cannot be stored, the job counts as failed even when both printers
            // accepted output.
            succeeded = false;
            result = result + " Print outcome could not be saved: " + detail(exception);
        } finally {
            try { db.close(); } catch (Exception ignored) { }
        }
        if (!succeeded) warning = "Online order " + reference + ": " + result + ". The order remains saved. Check the kitchen and printer before a deliberate retry; it will not be printed again automatically.";
        return succeeded ? "Online order " + reference + " output completed." : warning;
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so outcome text
     * never reads null.
     */
    private static String detail(Exception exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }
}
