/*
 * Stand-in for the SumUp SDK's payment page (the SDK is not served here). No merchant is ever
 * signed in on this stand-in, so it answers as the SDK does when logged out: code 8, "Log in first
 * before proceeding". It never reports a paid transaction.
 */
package com.sumup.merchant.reader.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sumup.merchant.reader.api.SumUpAPI;

public final class CardReaderPaymentAPIDrivenPageActivity extends Activity {
    static final int NOT_LOGGED_IN = 8;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!SumUpAPI.isLoggedIn()) {
            setResult(NOT_LOGGED_IN, new Intent()
                    .putExtra("smp-result-code", NOT_LOGGED_IN)
                    .putExtra("smp-message", "Log in first before proceeding"));
        }
        finish();
    }
}
