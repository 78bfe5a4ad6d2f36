/*
 * Builds small JSON trace events for each stage of a SumUp card attempt and passes each one to
 * DojoTraceLog.recordSumUp. Every public method runs inside a catch-all, so a failed build or
 * write is dropped and the caller goes on. Every event starts in event(), which sets the source
 * and adds the checkout reference only when it fits the expected shape. Other free-form inputs are
 * matched against fixed patterns or word lists and left out if they fail, or are redacted first.
 * The class keeps no state, so its methods may be called in any order.
 */
package com.dratebex;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounded SumUp lifecycle diagnosis with no credentials, tokens, receipts, or
 * user-entered amount text. A failed trace write must never affect payment.
 */
final class SumUpDiagnostics {
  private SumUpDiagnostics() {}

  static void authentication(
      String source,
      String decision,
      int activityResultCode,
      int sdkResultCode
  ) {
    try {
      // Only these five sources write an event; any other value writes nothing. A null source
      // throws inside the try, and that is swallowed too.
      if (source.matches("PREFLIGHT|TOKEN|LOGIN|RENEWAL|PAYMENT_AUTH_FAILURE")) {
        // These events carry no checkout reference. A decision that fails the pattern is stored as
        // UNKNOWN, so "token expired" becomes UNKNOWN.
        DojoTraceLog.recordSumUp(
            event("SDK_AUTH_" + source, null)
                .put("decision", decision == null || !decision.matches("[A-Z_]{1,48}")
                    ? "UNKNOWN"
                    : decision)
                .put("activity_result_code", activityResultCode)
                .put("sdk_result_code", sdkResultCode)
        );
      }
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  /**
   * The reference must be MEGAL-, one to ten digits, a dash, then exactly thirteen digits. For
   * example "MEGAL-7-1234567890123" is stored, but "MEGAL-7" or null is left out, so an event may
   * lack checkout_reference.
   */
  private static JSONObject event(String source, String reference) throws JSONException {
    JSONObject event = new JSONObject().put("source", source);
    if (reference != null && reference.matches("MEGAL-[0-9]{1,10}-[0-9]{13}")) {
      event.put("checkout_reference", reference);
    }
    return event;
  }

  static void checkout(String reference) {
    try {
      DojoTraceLog.recordSumUp(event("CHECKOUT_LAUNCH", reference));
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void authenticationNotStarted(String reference) {
    try {
      DojoTraceLog.recordSumUp(
          event("CHECKOUT_AUTH_NOT_STARTED", reference)
              .put("decision", "SDK_NOT_LOGGED_IN")
              .put("checkout_dispatched", false)
      );
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void nativeEntryAuthenticationRejected(String reference) {
    try {
      DojoTraceLog.recordSumUp(
          event("SDK_ENTRY_AUTH_REJECTED", reference)
              .put("decision", "SDK_NOT_LOGGED_IN")
              .put("native_sdk_invoked", true)
              .put("sdk_entry_fresh", true)
              .put("sdk_entry_observed_logged_out", true)
              .put("sdk_entry_started", false)
              .put("payment_not_started", true)
      );
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void prepared(String reference, String retryOfReference) {
    prepared(reference, retryOfReference, false);
  }

  static void prepared(String reference, String retryOfReference, boolean automaticSdkRetry) {
    try {
      // explicit_retry only needs a non-empty retryOfReference, so it can be true while retry_of
      // is absent because the value failed the pattern. When automaticSdkRetry is true,
      // explicit_retry is false but retry_of is still recorded.
      JSONObject event = event("TILL_ATTEMPT_SAVED", reference)
          .put("explicit_retry", !automaticSdkRetry
              && retryOfReference != null && !retryOfReference.isEmpty())
          .put("automatic_auth_retry", automaticSdkRetry);
      if (retryOfReference != null && retryOfReference.matches("MEGAL-[0-9]{1,10}-[0-9]{13}")) {
        event.put("retry_of", retryOfReference);
      }
      DojoTraceLog.recordSumUp(event);
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void authenticationRetry(String reference, String decision) {
    try {
      // Unlike authentication(), a null or malformed decision drops the whole event instead of
      // writing UNKNOWN.
      if (decision != null && decision.matches("[A-Z_]{1,48}")) {
        DojoTraceLog.recordSumUp(event("SDK_AUTH_RETRY", reference).put("decision", decision));
      }
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void authenticationRecovery(
      String reference,
      String phase,
      String decision,
      int activityResultCode,
      int sdkResultCode
  ) {
    try {
      // Both phase and decision must pass before anything is written; a phase outside LAUNCH,
      // CALLBACK and FINAL silently writes no event.
      if (phase != null && phase.matches("LAUNCH|CALLBACK|FINAL")
          && decision != null && decision.matches("[A-Z_]{1,48}")) {
        DojoTraceLog.recordSumUp(
            event("SDK_AUTH_RECOVERY_" + phase, reference)
                .put("decision", decision)
                .put("activity_result_code", activityResultCode)
                .put("sdk_result_code", sdkResultCode)
                .put("checkout_dispatched", false)
        );
      }
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void checkoutNotOpened(String reference) {
    try {
      DojoTraceLog.recordSumUp(event("CHECKOUT_NOT_OPENED", reference));
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void lookupNotFound(String reference) {
    try {
      DojoTraceLog.recordSumUp(
          event("MERCHANT_LOOKUP", reference).put("http_status", 404).put("decision", "NOT_FOUND")
      );
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void lookupError(String reference, int httpStatus) {
    try {
      JSONObject event =
          event("MERCHANT_LOOKUP", reference).put("decision", "UNRESOLVED");
      // A zero or negative status, for example when no HTTP response arrived, leaves http_status
      // out of the event.
      if (httpStatus > 0) event.put("http_status", httpStatus);
      DojoTraceLog.recordSumUp(event);
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void callback(String reference, int activityResultCode, Intent data) {
    try {
      JSONObject event = event("SDK_CALLBACK", reference)
          .put("activity_result_code", activityResultCode)
          .put("data_present", data != null);
      // If there are no extras, the event holds only activity_result_code and data_present.
      if (data != null && data.getExtras() != null) {
        // Only an Integer code is kept. A code of any other type is omitted here and also sends
        // the message down the generic redaction branch below.
        Object sdkCode = data.getExtras().get("smp-result-code");
        if (sdkCode instanceof Integer) event.put("sdk_result_code", sdkCode);
        String message = data.getStringExtra("smp-message");
        if (message != null) {
          // For codes 5 and 8 the message is checked against the fixed allow-list in
          // SumUpSdkCallback, and any other text is replaced. For all other codes, tokens shaped
          // like sup_sk_ or sup_pk_ keys become [redacted], case-insensitively, before safeText
          // runs.
          String safe = (sdkCode instanceof Integer
                  && ((Integer) sdkCode == 5 || (Integer) sdkCode == 8))
              ? SumUpSdkCallback.safeAuthenticationMessage((Integer) sdkCode, message)
              : DojoErrorDiagnostics.safeText(message.replaceAll(
                  "(?i)\\bsup_(?:sk|pk)_[a-z0-9_-]+", "[redacted]"));
          // message_redacted is true whenever the stored text differs from the raw SDK message in
          // any way.
          event.put("message", safe).put("message_redacted", !safe.equals(message));
        }
        String transactionCode = data.getStringExtra("smp-tx-code");
        putTransactionCode(event, transactionCode);
      }
      DojoTraceLog.recordSumUp(event);
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void callbackDecision(String reference, String decision) {
    try {
      // This list matches the names of SumUpSdkCallback.Outcome; any other value writes nothing.
      if (decision != null
          && decision.matches("STALE|UNRESOLVED|PAID|FAILED|AUTH_REQUIRED")) {
        DojoTraceLog.recordSumUp(
            event("SDK_CALLBACK_DECISION", reference).put("decision", decision)
        );
      }
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  static void lookup(
      String reference,
      JSONObject payload,
      SumUpSdkRecovery.Result result
  ) {
    try {
      // A null result throws here, and the event is dropped by the catch.
      JSONObject event = event("MERCHANT_LOOKUP", reference)
          .put("decision", result.outcome.name());
      for (String key : new String[]{"status", "simple_status"}) {
        // A missing key gives an empty string, which fails the match. A null payload also fails
        // it, so no status fields are written.
        String value = payload == null ? "" : payload.optString(key);
        if (value.matches(
            "SUCCESSFUL|FAILED|CANCELLED|PENDING|REFUNDED|CHARGEBACK|PAID_OUT")) {
          event.put(key, value);
        }
      }
      if (payload != null) {
        // This is true only when foreign_transaction_id is a string equal to the reference; a
        // number or a missing key gives false.
        event.put("reference_matches", reference.equals(payload.opt("foreign_transaction_id")));
        putTransactionCode(event, payload.optString("transaction_code"));
      }
      DojoTraceLog.recordSumUp(event);
    } catch (Exception ignored) {
      // Diagnosis must never affect checkout.
    }
  }

  private static void putTransactionCode(JSONObject event, String transactionCode)
      throws JSONException {
    // Keeps codes made of T plus 5 to 23 uppercase letters or digits, so "TABC12" is stored while
    // lowercase or shorter codes are dropped.
    if (transactionCode != null && transactionCode.matches("T[A-Z0-9]{5,23}")) {
      event.put("transaction_code", transactionCode);
    }
  }
}
