/*
 * The exact pre-terminal Dojo marker: a pending Dojo payment may be released without asking Dojo
 * only while it provably never reached a terminal, that is before DojoSaleStart asked for a
 * terminal session (phase SESSION_REQUESTED) and with no client transaction id recorded. A
 * RETRYABLE attempt, whose session start Dojo definitely rejected, counts only when no earlier
 * session was listed, since an earlier session did reach a terminal.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.Arrays;
import java.util.List;

public final class DojoPreTerminalPolicy {
    private static final List<String> BEFORE_SESSION =
            Arrays.asList("NEW", "INTENT_REQUESTED", "INTENT_NOT_SENT", "INTENT_READY", "REJECTED");

    private DojoPreTerminalPolicy() {}

    public static boolean canRelease(Models.PendingCardPayment payment) {
        return payment != null && "DOJO".equalsIgnoreCase(payment.provider)
                && (payment.clientTransactionId == null || payment.clientTransactionId.trim().isEmpty())
                && (BEFORE_SESSION.contains(payment.dojoPhase) || "RETRYABLE".equals(payment.dojoPhase)
                && (payment.dojoPreviousSessions == null || payment.dojoPreviousSessions.trim().isEmpty()));
    }
}
