/*
 * Decides what a SumUp SDK return means for the till by comparing it with the reference the till
 * expected. outcome() is the single classifier; the shorter overloads pass an empty message and
 * avsVerified false. authenticationFailure() builds an AuthenticationFailure only when outcome()
 * gives AUTH_REQUIRED. safeAuthenticationMessage() lets only three exact code-and-message pairs
 * through unchanged.
 */
package com.dratebex;

/** Verifies that a SumUp return belongs to the exact payment it returns to. */
public final class SumUpSdkCallback {
  enum Outcome { STALE, UNRESOLVED, PAID, FAILED, AUTH_REQUIRED }

  static Outcome outcome(
      String expectedReference,
      String responseReference,
      int activityResultCode,
      int sdkResultCode,
      String transactionCode
  ) {
    return outcome(expectedReference, responseReference, activityResultCode,
        sdkResultCode, transactionCode, "");
  }

  static Outcome outcome(
      String expectedReference,
      String responseReference,
      int activityResultCode,
      int sdkResultCode,
      String transactionCode,
      String message
  ) {
    return outcome(expectedReference, responseReference, activityResultCode,
        sdkResultCode, transactionCode, message, false);
  }

  static Outcome outcome(
      String expectedReference,
      String responseReference,
      int activityResultCode,
      int sdkResultCode,
      String transactionCode,
      String message,
      boolean avsVerified
  ) {
    // Checked first, so a return for another reference is STALE even if it carries a transaction
    // code.
    if (expectedReference == null
        || expectedReference.isEmpty()
        || !expectedReference.equals(responseReference)) {
      return Outcome.STALE;
    }
    // The activity result must mirror the SDK code. For example, activity 0 with SDK code 1 gives
    // UNRESOLVED, not PAID.
    if (activityResultCode != sdkResultCode) {
      return Outcome.UNRESOLVED;
    }
    // Needs code 8, avsVerified and no transaction code. With the default overloads avsVerified is
    // false, so code 8 falls through to UNRESOLVED.
    if (sdkResultCode == 8 && avsVerified && !hasTransactionCode(transactionCode)) {
      return Outcome.AUTH_REQUIRED;
    }
    // Code 2 is FAILED whatever transaction code is present.
    if (sdkResultCode == 2) {
      return Outcome.FAILED;
    }
    // Code 1 with a blank or whitespace-only transaction code is UNRESOLVED.
    if (sdkResultCode == 1 && hasTransactionCode(transactionCode)) {
      return Outcome.PAID;
    }
    // Unknown or one-sided SDK evidence is never accepted as payment proof.
    return Outcome.UNRESOLVED;
  }

  /** Evidence that SumUp rejected authentication before checkout began. */
  public static final class AuthenticationFailure {
    /** Checkout reference carried across the SDK boundary. */
    public final String reference;
    /** Parent Android Activity result, mirrored from the SDK result code. */
    public final int activityCode;
    /** Public SumUp callback result-code extra. */
    public final int sdkCode;
    /**
     * Already passed through safeAuthenticationMessage, so it is one of the known texts or a fixed
     * placeholder.
     */
    public final String message;
    public final boolean messageRedacted;

    private AuthenticationFailure(
        String reference,
        int activityCode,
        int sdkCode,
        String rawMessage
    ) {
      this.reference = reference;
      this.activityCode = activityCode;
      this.sdkCode = sdkCode;
      message = safeAuthenticationMessage(sdkCode, rawMessage);
      // A null raw message counts as empty, so it gets the default text and messageRedacted is
      // true.
      messageRedacted = !message.equals(rawMessage == null ? "" : rawMessage);
    }

    /** Compact operator-facing evidence. */
    public String auditMessage() {
      return "Verified SumUp authentication rejection before payment started. "
          + "Activity result=" + activityCode
          + "; SDK result=" + sdkCode
          + "; message=" + message
          + "; message_redacted=" + messageRedacted
          + "; payment_not_started=true";
    }
  }

  public static AuthenticationFailure authenticationFailure(
      String expectedReference,
      String responseReference,
      int activityResultCode,
      int sdkResultCode,
      String transactionCode,
      String message
  ) {
    // With avsVerified false, outcome() cannot return AUTH_REQUIRED, so this overload returns
    // null.
    return authenticationFailure(expectedReference, responseReference,
        activityResultCode, sdkResultCode, transactionCode, message, false);
  }

  public static AuthenticationFailure authenticationFailure(
      String expectedReference,
      String responseReference,
      int activityResultCode,
      int sdkResultCode,
      String transactionCode,
      String message,
      boolean avsVerified
  ) {
    if (outcome(expectedReference, responseReference, activityResultCode,
        sdkResultCode, transactionCode, message, avsVerified) != Outcome.AUTH_REQUIRED) {
      return null;
    }
    return new AuthenticationFailure(
        expectedReference, activityResultCode, sdkResultCode, message);
  }

  /** Passes known SumUp authentication messages through and redacts any other. */
  public static String safeAuthenticationMessage(int sdkResultCode, String message) {
    if (message == null || message.isEmpty()) return "Authentication rejected before payment.";
    // && binds tighter than ||, so each code is paired only with its own text. Code 5 with "Log in
    // first before proceeding" is redacted.
    boolean known = sdkResultCode == 8 && "Log in first before proceeding".equals(message)
        || sdkResultCode == 5 && "Invalid Token".equals(message)
        || sdkResultCode == 2 && "Access token invalid".equals(message);
    return known ? message : "Authentication message redacted.";
  }

  private static boolean hasTransactionCode(String transactionCode) {
    // Whitespace-only codes count as absent.
    return transactionCode != null && !transactionCode.trim().isEmpty();
  }
}
