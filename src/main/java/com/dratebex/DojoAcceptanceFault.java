/*
 * Provides hooks around a Dojo payment flow that currently change nothing. holdSignature and
 * signaturePollHeld always return false, so callers never hold a signature step, and the void
 * hooks do nothing with their arguments.
 */
package com.dratebex;

import android.content.Context;

import com.dratebex.model.Models;

/** No-op fault hooks. */
public final class DojoAcceptanceFault {
    private DojoAcceptanceFault() { }

    public static void afterIntentCreated(Context context, Models.CardPaymentSettings settings,
            DojoPaymentsClient.PaymentIntent intent) { }

    public static boolean holdSignature(Context context, Models.CardPaymentSettings settings,
            String referenceId) {
        return false;
    }

    public static boolean signaturePollHeld(String referenceId) {
        return false;
    }

    public static void releaseSignature(String referenceId) { }
}
