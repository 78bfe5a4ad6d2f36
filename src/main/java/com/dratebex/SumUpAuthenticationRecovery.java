/*
 * Maps a SumUp authentication callback to one of the fixed string codes. It checks cancellation,
 * request and result code agreement, the expected merchant, then session presence, and the first
 * failing check decides the result. Completion separately lets exactly one callback with matching
 * reference and hash succeed.
 */
package com.dratebex;

/** Classifies SumUp authentication results. */
public final class SumUpAuthenticationRecovery {
    public static final String AUTHENTICATED = "AUTHENTICATED";
    public static final String RECREATED = "RECREATED";
    public static final String CANCELLED = "CANCELLED";
    public static final String MERCHANT_MISMATCH = "MERCHANT_MISMATCH";
    public static final String SESSION_UNAVAILABLE = "SESSION_UNAVAILABLE";
    public static final String TIMED_OUT = "TIMED_OUT";
    public static final String INVALID_INPUT = "INVALID_INPUT";
    public static final String SDK_ERROR = "SDK_ERROR";

    private SumUpAuthenticationRecovery() { }

    /**
     * A result code of 0 is a cancellation. Otherwise the request code must be
     * 1 or 11 and the result code must match it.
     */
    public static String classify(int resultCode, int requestCode, boolean authenticationResult,
            String expectedMerchant, String activeMerchant) {
        if (resultCode == 0) return CANCELLED;
        if ((requestCode != 1 && requestCode != 11) || resultCode != requestCode) return SDK_ERROR;
        if (empty(expectedMerchant)) return INVALID_INPUT;
        if (!authenticationResult || empty(activeMerchant)) return SESSION_UNAVAILABLE;
        // Both merchants are trimmed, then compared case-sensitively.
        if (!expectedMerchant.trim().equals(activeMerchant.trim())) return MERCHANT_MISMATCH;
        return AUTHENTICATED;
    }

    /**
     * A null or whitespace-only string counts as empty.
     */
    static boolean empty(String value) { return value == null || value.trim().isEmpty(); }

    /** Accepts a single completion whose reference and hash both match. */
    public static final class Completion {
        private final String reference;
        private final String settingsHash;
        private boolean completed;

        public Completion(String reference, String settingsHash) {
            this.reference = reference;
            this.settingsHash = settingsHash;
        }

        public synchronized boolean tryComplete(String callbackReference, String callbackHash) {
            // Once completed, later calls return false even when they match. An empty reference or
            // hash can never complete, and synchronization stops two concurrent callbacks from
            // both succeeding.
            if (completed || empty(reference) || empty(settingsHash)) return false;
            if (!reference.equals(callbackReference) || !settingsHash.equals(callbackHash)) return false;
            completed = true;
            return true;
        }
    }
}
