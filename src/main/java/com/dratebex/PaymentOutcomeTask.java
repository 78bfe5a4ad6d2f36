/*
 * Captures the arguments of one card payment outcome so that MainActivity.handlePaymentOutcome can
 * be deferred and run wherever a Runnable is accepted. The fields are final and public. run passes
 * them through unchanged, in constructor order.
 */
package com.dratebex;

import com.dratebex.model.Models;

/** Runs MainActivity's handling of one card payment outcome. */
public final class PaymentOutcomeTask implements Runnable {
    public final MainActivity activity;
    public final long timestampMillis;
    public final Models.PendingCardPayment payment;
    public final Exception error;
    public final String note;
    public final boolean frontBack;
    public final DojoCheckEvidence evidence;

    public PaymentOutcomeTask(MainActivity activity, long timestampMillis,
            Models.PendingCardPayment payment, Exception error, String note,
            boolean frontBack, DojoCheckEvidence evidence) {
        this.activity = activity;
        this.timestampMillis = timestampMillis;
        this.payment = payment;
        this.error = error;
        this.note = note;
        this.frontBack = frontBack;
        this.evidence = evidence;
    }

    @Override public void run() {
        MainActivity.handlePaymentOutcome(activity, timestampMillis, payment, error, note, frontBack, evidence);
    }
}
