/*
 * Stand-in for the SumUp card-reader SDK's entry point (the SDK is not served here). There is no
 * card reader and no sign-in service: the till is never logged in, a checkout opens the SDK's
 * payment page, which answers "not logged in", and the login page signs no merchant in. It never
 * reports a paid transaction.
 */
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import com.sumup.merchant.reader.models.Merchant;
import com.sumup.merchant.reader.ui.activities.CardReaderPaymentAPIDrivenPageActivity;
import com.sumup.merchant.reader.ui.activities.LoginActivity;

public final class SumUpAPI {
    private SumUpAPI() {}

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CardReaderPaymentAPIDrivenPageActivity.class)
                .putExtra("foreign-tx-id", payment.foreignTransactionId)
                .putExtra("total", payment.total.toPlainString())
                .putExtra("currency", payment.currency.name()), requestCode);
    }

    public static boolean isLoggedIn() { return false; }

    public static Merchant getCurrentMerchant() { return null; }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class)
                .putExtra("affiliate-key", login.affiliateKey), requestCode);
    }
}
