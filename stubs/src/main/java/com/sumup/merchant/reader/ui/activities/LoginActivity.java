/*
 * Stand-in for the SumUp SDK's sign-in page (the SDK is not served here). There is no sign-in
 * service to reach, so it signs no merchant in and answers failed (code 2).
 */
package com.sumup.merchant.reader.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class LoginActivity extends Activity {
    static final int FAILED = 2;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(FAILED, new Intent()
                .putExtra("smp-result-code", FAILED)
                .putExtra("smp-message", "SumUp sign-in is not available on this till"));
        finish();
    }
}
