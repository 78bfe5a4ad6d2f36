/*
 * Returns why a forced update must wait. It checks refund, cash entry, keypad and card start in
 * that order, so the first applicable message wins.
 */
package com.dratebex;

/** Decides synchronously whether an update can be downloaded immediately or must wait for the cashier. */
final class ForcedUpdatePolicy {
    /** Returns the reason to wait, or an empty string when no user-entered work can be destroyed. */
    static String blocked(boolean refundVisible, boolean cashTenderVisible, boolean cashPaymentVisible,
                          boolean keypadEntryInProgress, boolean cardRequestStarting,
                          boolean cardStartUncertain) {
        if (refundVisible) return "Finish or leave the refund screen before the forced update.";
        if (cashTenderVisible || cashPaymentVisible) return "Finish or cancel the cash entry before the forced update.";
        if (keypadEntryInProgress) return "Save or clear the keypad entry before the forced update.";
        // A card request whose start is uncertain does not block, so the update can go ahead.
        if (cardRequestStarting && !cardStartUncertain) return "Waiting for the current payment request to be saved before updating.";
        return "";
    }
}
