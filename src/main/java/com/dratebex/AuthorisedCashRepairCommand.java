/*
 * Validates a remote cash-repair command before it runs. The app version, machine and session must
 * match, and every field that each action needs must be present and well formed. Any failed check
 * returns false instead of throwing.
 */
package com.dratebex;

import org.json.JSONObject;

public final class AuthorisedCashRepairCommand {
  public static final int MINIMUM_VERSION_CODE = 136;
  public static final String CAPABILITY = "AUTHORISED_CASH_REPAIR_V1";

  private AuthorisedCashRepairCommand() {}

  public static boolean accepts(
      JSONObject command,
      String liveMachine,
      String expectedMachine,
      String liveSession,
      String expectedSession,
      int versionCode) {
    // Versions below 136 always refuse the command, however well formed it is.
    if (command == null || versionCode < MINIMUM_VERSION_CODE) return false;
    // An empty live machine or session never matches, even when the expected value is also empty.
    if (empty(liveMachine) || !liveMachine.equals(expectedMachine)) return false;
    if (empty(liveSession) || !liveSession.equals(expectedSession)) return false;
    // optString gives an empty string for a missing key, and optInt gives 0. A missing field
    // therefore fails the format or "> 0" checks below.
    if (!liveMachine.equals(command.optString("target_machine_hash"))) return false;
    // The token must be exactly 64 lowercase hex characters. Uppercase hex is rejected.
    if (!command.optString("token").matches("[a-f0-9]{64}")) return false;
    if (command.optInt("customer_id") <= 0) return false;
    if (command.optInt("license_id") <= 0) return false;
    String action = command.optString("action");
    // Cancelling needs only the pending bill and its hash, with no sale fields.
    // Boolean.TRUE.equals accepts only a real JSON true, not the string "true".
    if ("cancel_pending".equals(action)) {
      return command.optInt("pending_bill_id") > 0
          && command.optString("expected_pending_sha256").matches("[a-f0-9]{64}")
          && Boolean.TRUE.equals(command.opt("cancellation_confirmed"));
    }
    // Any action other than cancel_pending, inspect or apply is refused here.
    if (!"inspect".equals(action) && !"apply".equals(action)) return false;
    if (command.optInt("sale_id") <= 0) return false;
    if (command.optInt("sale_no") <= 0) return false;
    if (command.optInt("bill_id") <= 0) return false;
    if (command.optLong("amount_pence") <= 0L) return false;
    if (!command.optString("currency").matches("[A-Z]{3}")) return false;
    if (!timestamp(command.optString("expected_sale_datetime"))) return false;
    if (!timestamp(command.optString("expected_bill_closed_at"))) return false;
    // Because && binds tighter than ||, inspect passes at this point. Apply also needs
    // cash_confirmed true and a 64-character state hash.
    return "inspect".equals(action)
        || Boolean.TRUE.equals(command.opt("cash_confirmed"))
            && command.optString("expected_state_sha256").matches("[a-f0-9]{64}");
  }

  private static boolean timestamp(String value) {
    return value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
  }

  private static boolean empty(String value) {
    return value == null || value.isEmpty();
  }
}
