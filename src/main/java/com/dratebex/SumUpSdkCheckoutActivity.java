/*
 * Launches one SumUp SDK checkout for a reference, amount, currency and title, then passes the
 * SDK's public result fields back to its caller. While the SDK runs, an application-wide lifecycle
 * observer watches for the SDK payment activity in the same task. It checks that this activity
 * started it with the same foreign transaction id and records what it sees in a
 * SumUpSdkEntryProof. Any later start, resume or state save of that SDK activity voids the proof.
 * On return, the proof decides whether the result may carry AUTH_NOT_STARTED. onDestroy
 * unregisters the observer.
 */
package com.dratebex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpPayment;

import java.math.BigDecimal;

/**
 * Hosts a single SumUp SDK checkout and returns its public callback fields. If
 * Android recreates this activity before control returns, the recreated
 * instance reports incomplete rather than presenting a second checkout.
 */
public final class SumUpSdkCheckoutActivity extends Activity {
  static final String REFERENCE = "com.dratebex.sumup.checkoutReference";
  /**
   * Boolean extra added only when the entry proof allows it; callers see it as absent otherwise.
   */
  static final String AUTH_NOT_STARTED =
      "com.dratebex.sumup.authenticationNotStarted";
  private static final String AMOUNT = "amount";
  private static final String CURRENCY = "currency";
  private static final String TITLE = "title";
  /**
   * SDK activities are matched by this exact class name string, not by type.
   */
  private static final String SDK_PAYMENT_ACTIVITY =
      "com.sumup.merchant.reader.ui.activities.CardReaderPaymentAPIDrivenPageActivity";
  private static final int CHECKOUT = 1;
  private SumUpSdkEntryProof entryProof;
  private Application.ActivityLifecycleCallbacks entryObserver;
  /**
   * Compared by identity, so lifecycle events of any other activity never void the proof.
   */
  private Activity observedEntry;

  static Intent create(
      Activity activity,
      String reference,
      String amount,
      String currency,
      String title
  ) {
    return new Intent(activity, SumUpSdkCheckoutActivity.class)
        .putExtra(REFERENCE, reference)
        .putExtra(AMOUNT, amount)
        .putExtra(CURRENCY, currency)
        .putExtra(TITLE, title);
  }

  private Intent result() {
    return new Intent().putExtra(REFERENCE, getIntent().getStringExtra(REFERENCE));
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A recreated instance never starts a second checkout.
    entryProof = new SumUpSdkEntryProof(state != null);
    // Any finish without an SDK result, through the back button or a launch failure, reports
    // CANCELLED with the reference.
    setResult(RESULT_CANCELED, result());
    Button back = new Button(this);
    back.setText("Return to till and check payment");
    back.setOnClickListener(view -> finish());
    setContentView(back);
    // A recreated instance starts no checkout; the button only lets the user return to the till.
    if (state != null) {
      return;
    }
    Intent start = getIntent();
    try {
      // Registered before SDK launch so the SDK payment activity's creation is seen.
      observeNativeEntry();
      // A null or malformed amount or an unknown currency code throws a RuntimeException here,
      // which ends in the cancelled result below.
      SumUpPayment payment = SumUpPayment.builder()
          .total(new BigDecimal(start.getStringExtra(AMOUNT)))
          .currency(SumUpPayment.Currency.valueOf(start.getStringExtra(CURRENCY)))
          .title(start.getStringExtra(TITLE))
          .foreignTransactionId(start.getStringExtra(REFERENCE))
          .configureRetryPolicy(2_000L, 60_000L, false)
          .skipSuccessScreen()
          .skipFailedScreen()
          .build();
      SumUpDiagnostics.checkout(start.getStringExtra(REFERENCE));
      SumUpAPI.checkout(this, payment, CHECKOUT);
    } catch (RuntimeException exception) {
      // The proof is voided so no authentication failure can later be released for this attempt.
      entryProof.invalidate();
      finish();
    }
  }

  private void observeNativeEntry() {
    entryObserver = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle state) {
        if (!SDK_PAYMENT_ACTIVITY.equals(activity.getClass().getName())
            || activity.getTaskId() != getTaskId()) {
          return;
        }
        try {
          String expected = getIntent().getStringExtra(REFERENCE);
          String actual = activity.getIntent().getStringExtra("foreign-tx-id");
          // getCallingActivity is set only for a start-for-result, so the check requires that this
          // activity launched the SDK entry for the same reference.
          if (!getComponentName().equals(activity.getCallingActivity())
              || expected == null || expected.isEmpty() || !expected.equals(actual)) {
            entryProof.invalidate();
            return;
          }
          observedEntry = activity;
          // Records whether the SDK activity was itself recreated and whether the SDK reported
          // logged out when it was created.
          entryProof.entryCreated(state != null, !SumUpAPI.isLoggedIn());
        } catch (RuntimeException ignored) {
          entryProof.invalidate();
        }
      }

      @Override
      public void onActivityStarted(Activity activity) {
        // Once the SDK entry goes past creation, it can no longer count as a rejection before
        // payment.
        if (activity == observedEntry) entryProof.invalidate();
      }

      @Override
      public void onActivityResumed(Activity activity) {
        if (activity == observedEntry) entryProof.invalidate();
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        if (activity == observedEntry) entryProof.invalidate();
      }

      @Override
      public void onActivityPaused(Activity activity) {}

      @Override
      public void onActivityStopped(Activity activity) {}

      @Override
      public void onActivityDestroyed(Activity activity) {}
    };
    getApplication().registerActivityLifecycleCallbacks(entryObserver);
  }

  @Override
  protected void onDestroy() {
    if (entryObserver != null) {
      getApplication().unregisterActivityLifecycleCallbacks(entryObserver);
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == CHECKOUT) {
      SumUpDiagnostics.callback(getIntent().getStringExtra(REFERENCE), resultCode, data);
      Intent outcome = result();
      if (data != null) {
        // Copy only the public SumUp callback fields; never forward the SDK Intent.
        if (data.hasExtra("smp-result-code")) {
          outcome.putExtra(
              "smp-result-code", data.getIntExtra("smp-result-code", 0));
        }
        outcome.putExtra("smp-message", data.getStringExtra("smp-message"));
        outcome.putExtra("smp-tx-code", data.getStringExtra("smp-tx-code"));
        // The proof is asked with the raw callback values; only then is the flag added and the
        // rejection traced.
        if (entryProof != null && entryProof.canReleaseAuthenticationFailure(
            resultCode, data.getIntExtra("smp-result-code", 0),
            data.getStringExtra("smp-tx-code"), data.getStringExtra("smp-message"))) {
          // The SDK entry was observed logged out and never started a payment.
          outcome.putExtra(AUTH_NOT_STARTED, true);
          SumUpDiagnostics.nativeEntryAuthenticationRejected(
              getIntent().getStringExtra(REFERENCE));
        }
      }
      // The SDK's activity result code is passed through unchanged, with only the copied fields
      // attached.
      setResult(resultCode, outcome);
      finish();
    }
  }
}
