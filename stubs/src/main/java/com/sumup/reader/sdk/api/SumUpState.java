/* Stand-in for the SumUp SDK's process set-up (the SDK is not served here): it keeps the context. */
package com.sumup.reader.sdk.api;

import android.content.Context;

public final class SumUpState {
    private static Context application;

    private SumUpState() {}

    public static void init(Context context) { application = context.getApplicationContext(); }
}
