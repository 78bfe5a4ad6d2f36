/*
 * Queue work for a finished sale. For cash sales with the drawer enabled it opens the cash drawer,
 * then prints the bill receipt, then optionally runs kitchen dispatch. It returns one status
 * sentence that joins every outcome. The lists are copied at construction, so later changes by the
 * caller do not reach the queued job.
 */
package com.dratebex;

import android.content.Context;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.List;

final class SaleReceiptJob implements ReceiptWorkQueue.Work {
    private final Context context;
    private final Models.ReceiptSettings settings;
    private final Models.BillSummary bill;
    private final List<Models.BillLine> lines;
    private final List<Models.BillTender> tenders;
    private final List<Models.CardPaymentRecord> payments;
    private final double balance;
    private final boolean cash;
    private final KitchenDispatchWork kitchen;

    SaleReceiptJob(Context context, Models.ReceiptSettings settings, Models.BillSummary bill,
                   List<Models.BillLine> lines, List<Models.BillTender> tenders,
                   List<Models.CardPaymentRecord> payments, double balance, boolean cash,
                   KitchenDispatchWork kitchen) {
        this.context = context;
        this.settings = settings;
        this.bill = bill;
        this.lines = new ArrayList<>(lines);
        this.tenders = new ArrayList<>(tenders);
        this.payments = new ArrayList<>(payments);
        this.balance = balance;
        this.cash = cash;
        this.kitchen = kitchen;
    }

    @Override
    public String run() {
        // Without a bill nothing is attempted, and not even the drawer opens.
        if (bill == null) return "Receipt not printed.";
        StringBuilder result = new StringBuilder();
        if (cash && settings.cashDrawerEnabled) {
            // A drawer failure is recorded but does not stop the receipt from printing.
            try { ReceiptPrinter.openCashDrawer(context, settings); }
            catch (Exception exception) { result.append("Cash drawer failed: ").append(detail(exception)).append(". "); }
        }
        try {
            ReceiptPrinter.printBillReceipt(context, settings, bill, lines, tenders, payments, balance);
            result.append("Receipt printed.");
        } catch (Exception exception) {
            result.append("Receipt print failed: ").append(detail(exception));
        }
        // Kitchen dispatch runs whether printing succeeded or not, and its text is appended after
        // a space.
        if (kitchen != null) result.append(" ").append(kitchen.run());
        return result.toString();
    }

    private static String detail(Exception exception) {
        // Falls back to the exception's simple class name when it has no message.
        return exception.getMessage() == null
                ? exception.getClass().getSimpleName()
                : exception.getMessage();
    }
}
