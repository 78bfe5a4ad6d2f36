/*
 * Hosts the SumUp SDK login screen for one checkout reference and nonce, and returns a single
 * decision to the caller. onCreate checks the extras, sets a CANCELLED result first, arms a
 * sixty-second deadline and opens the SDK login. Every exit path ends in complete(): timeout, the
 * cancel button, back, the SDK callback, recreation or an SDK error. complete() runs at most once,
 * guarded by the completed flag and by SumUpAuthenticationRecovery.Completion. Only AUTHENTICATED
 * maps to RESULT_OK, and every reply echoes the reference and nonce so the caller can match it to
 * its attempt.
 */
package com.dratebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.models.Merchant;

/** Restores the SumUp SDK sign-in before any checkout is dispatched. */
public final class SumUpSdkAuthenticationActivity extends Activity {
  static final String REFERENCE = "com.dratebex.sumup.authReference";
  static final String NONCE = "com.dratebex.sumup.authNonce";
  static final String DECISION = "com.dratebex.sumup.authDecision";
  static final String EXPECTED_MERCHANT = "com.dratebex.sumup.authExpectedMerchant";
  static final String AUTHENTICATED = "AUTHENTICATED";
  private static final String AFFILIATE_KEY = "com.dratebex.sumup.authAffiliateKey";
  /**
   * Request code used both to match the SDK login result and to close that activity through
   * finishActivity.
   */
  private static final int LOGIN = 1;
  private static final long TIMEOUT_MILLIS = 60_000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable timeout = () -> complete("TIMED_OUT", 0, 0);
  private SumUpAuthenticationRecovery.Completion completion;
  private String reference;
  private String nonce;
  private String expectedMerchant;
  /**
   * Measured on elapsedRealtime. It stays zero when no login was launched (invalid input or
   * recreation), and onResume relies on that.
   */
  private long deadline;
  private boolean completed;
  private boolean loginOpened;

  static Intent create(
      Activity activity,
      String reference,
      String nonce,
      String affiliateKey,
      String expectedMerchant
  ) {
    return new Intent(activity, SumUpSdkAuthenticationActivity.class)
        .putExtra(REFERENCE, reference)
        .putExtra(NONCE, nonce)
        .putExtra(AFFILIATE_KEY, affiliateKey)
        .putExtra(EXPECTED_MERCHANT, expectedMerchant);
  }

  private Intent reply(String decision) {
    return new Intent()
        .putExtra(REFERENCE, reference)
        .putExtra(NONCE, nonce)
        .putExtra(DECISION, decision);
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    Intent start = getIntent();
    reference = start.getStringExtra(REFERENCE);
    nonce = start.getStringExtra(NONCE);
    expectedMerchant = start.getStringExtra(EXPECTED_MERCHANT);
    completion = new SumUpAuthenticationRecovery.Completion(reference, nonce);
    // Set first, so any finish that skips complete() still reports CANCELLED with the reference
    // and nonce.
    setResult(RESULT_CANCELED, reply("CANCELLED"));
    buildContent();
    String affiliateKey = start.getStringExtra(AFFILIATE_KEY);
    // Missing input ends the activity without calling complete(), so the Completion is never
    // consumed. Setting completed makes any later callback be ignored.
    if (SumUpAuthenticationRecovery.empty(reference) || SumUpAuthenticationRecovery.empty(nonce)
        || SumUpAuthenticationRecovery.empty(affiliateKey)
        || SumUpAuthenticationRecovery.empty(expectedMerchant)) {
      SumUpDiagnostics.authenticationRecovery(
          reference, "FINAL", "INVALID_INPUT", 0, 0);
      setResult(RESULT_CANCELED, reply("INVALID_INPUT"));
      completed = true;
      finish();
      return;
    }
    if (state != null) {
      // Do not launch a second SDK activity after Android recreates this host.
      loginOpened = true;
      complete("RECREATED", 0, 0);
      return;
    }
    // Handler delays use uptime, which stops in deep sleep, so onResume and onActivityResult also
    // compare against this elapsedRealtime deadline.
    deadline = SystemClock.elapsedRealtime() + TIMEOUT_MILLIS;
    handler.postDelayed(timeout, TIMEOUT_MILLIS);
    try {
      SumUpLogin login = SumUpLogin.builder(affiliateKey.trim()).build();
      SumUpDiagnostics.authenticationRecovery(
          reference, "LAUNCH", "REQUESTED", 0, 0);
      // Set before the launch, so if openLoginActivity throws, the SDK_ERROR path still tries to
      // close it.
      loginOpened = true;
      SumUpAPI.openLoginActivity(this, login, LOGIN);
    } catch (RuntimeException exception) {
      complete("SDK_ERROR", 0, 0);
    }
  }

  private void buildContent() {
    final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(pad, pad, pad, pad);

    TextView title = new TextView(this);
    title.setText("Restoring SumUp sign-in");
    title.setTextSize(24);
    root.addView(title);

    TextView message = new TextView(this);
    message.setText(
        "SumUp may ask you to sign in. No payment has started. You can cancel "
            + "and pay another way.");
    message.setTextSize(18);
    message.setPadding(0, pad, 0, pad);
    root.addView(message);

    Button cancel = new Button(this);
    cancel.setText("Cancel card attempt");
    cancel.setOnClickListener(view -> complete("CANCELLED", 0, 0));
    root.addView(cancel);
    setContentView(root);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Catches a deadline that passed while the posted timeout was delayed.
    if (!completed && deadline > 0 && SystemClock.elapsedRealtime() >= deadline) {
      timeout.run();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != LOGIN) return;
    // Stays 0 when there is no data or no result-code extra.
    int code = 0;
    boolean malformed = false;
    if (data != null) {
      try {
        code = data.getIntExtra("smp-result-code", 0);
      } catch (RuntimeException ignored) {
        // A failure to read the extra is treated as SDK_ERROR below, but only after the completion
        // and deadline checks.
        malformed = true;
      }
    }
    if (completed) {
      SumUpDiagnostics.authenticationRecovery(
          reference, "CALLBACK", "IGNORED_AFTER_COMPLETION", resultCode, code);
      return;
    }
    // A late callback is reported as TIMED_OUT even if the login itself succeeded.
    if (SystemClock.elapsedRealtime() >= deadline) {
      SumUpDiagnostics.authenticationRecovery(
          reference, "CALLBACK", "IGNORED_AFTER_DEADLINE", resultCode, code);
      complete("TIMED_OUT", resultCode, code);
      return;
    }
    if (malformed) {
      complete("SDK_ERROR", resultCode, code);
      return;
    }
    try {
      boolean loggedIn = SumUpAPI.isLoggedIn();
      Merchant merchant = loggedIn ? SumUpAPI.getCurrentMerchant() : null;
      String actual = merchant == null ? null : merchant.getMerchantCode();
      // When the SDK is not logged in, actual is null. classify compares it with the merchant the
      // caller expected.
      String decision = SumUpAuthenticationRecovery.classify(
          resultCode, code, loggedIn, expectedMerchant, actual);
      SumUpDiagnostics.authenticationRecovery(
          reference, "CALLBACK", decision, resultCode, code);
      complete(decision, resultCode, code);
    } catch (RuntimeException exception) {
      complete("SDK_ERROR", resultCode, code);
    }
  }

  private void complete(String decision, int activityCode, int sdkCode) {
    if (completed) return;
    // Both guards must pass. If tryComplete refuses, nothing is written, the timer stays armed and
    // the activity keeps running.
    if (completion == null || !completion.tryComplete(reference, nonce)) return;
    completed = true;
    handler.removeCallbacks(timeout);
    SumUpDiagnostics.authenticationRecovery(
        reference, "FINAL", decision, activityCode, sdkCode);
    setResult(AUTHENTICATED.equals(decision) ? RESULT_OK : RESULT_CANCELED, reply(decision));
    closeLogin();
    finish();
  }

  private void closeLogin() {
    if (!loginOpened) return;
    // Cleared before the call, so complete() followed by onDestroy calls finishActivity only once.
    loginOpened = false;
    try {
      finishActivity(LOGIN);
    } catch (RuntimeException ignored) {
      // The SDK activity is already gone; this Activity still terminates.
    }
  }

  @Override
  public void onBackPressed() {
    complete("CANCELLED", 0, 0);
  }

  @Override
  protected void onDestroy() {
    // No FINAL decision is traced here. If nothing completed before destruction, the caller gets
    // whatever result was last set, normally CANCELLED.
    completed = true;
    handler.removeCallbacks(timeout);
    closeLogin();
    super.onDestroy();
  }
}
