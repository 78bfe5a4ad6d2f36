/*
 * Chooses how to treat the current bill when a card payment is still pending, based on whether it
 * belongs to this bill and which provider took it.
 */
package com.dratebex;

import com.dratebex.model.Models;

public final class CardPaymentBillPolicy {
  private CardPaymentBillPolicy() {}

  public static Action action(int currentBillId, Models.PendingCardPayment payment) {
    if (payment == null || !payment.active) return Action.CONTINUE;
    // A current bill id of zero or less never counts as a match, even if the payment's billId is
    // also zero.
    if (payment.billId == currentBillId && currentBillId > 0) return Action.REVIEW_CURRENT_BILL;
    if ("DOJO".equalsIgnoreCase(payment.provider)) return Action.DEFER_OTHER_DOJO;
    return Action.BLOCK_OTHER_PROVIDER;
  }

  public enum Action {
    CONTINUE,
    REVIEW_CURRENT_BILL,
    DEFER_OTHER_DOJO,
    BLOCK_OTHER_PROVIDER
  }
}
