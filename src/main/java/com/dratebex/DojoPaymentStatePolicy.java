/*
 * Reads a Dojo terminal session status together with its payment intent status. Money is taken
 * only when both say Captured; a session that ended without capture, on an intent that holds no
 * money, has failed; everything else, pending states and contradictions alike, is not final.
 * Status words compare without case, and "Cancelled" is read as "Canceled".
 */
package com.dratebex;

import java.util.Locale;

public final class DojoPaymentStatePolicy {
    enum Action { COMPLETE, FAILED, PENDING }

    private DojoPaymentStatePolicy() {}

    static Action action(String sessionStatus, String intentStatus) {
        String session = word(sessionStatus);
        String intent = word(intentStatus);
        if ("captured".equals(session) && "captured".equals(intent)) return Action.COMPLETE;
        if (endedUncaptured(session) && !"captured".equals(intent) && !"authorized".equals(intent)) {
            return Action.FAILED;
        }
        return Action.PENDING;
    }

    /** True only for an ended, uncaptured session whose intent is still Created or already Canceled. */
    static boolean canReleaseUnpaid(String sessionStatus, String intentStatus) {
        String intent = word(intentStatus);
        return endedUncaptured(word(sessionStatus)) && ("created".equals(intent) || "canceled".equals(intent));
    }

    private static boolean endedUncaptured(String session) {
        return "declined".equals(session) || "canceled".equals(session) || "expired".equals(session);
    }

    private static String word(String status) {
        String word = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        return "cancelled".equals(word) ? "canceled" : word;
    }
}
