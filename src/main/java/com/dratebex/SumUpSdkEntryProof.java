/*
 * Decides whether one authentication failure may be released: that needs exactly one new entry
 * created while logged out, and invalidate or any other entry pattern spoils it for good.
 */
package com.dratebex;

final class SumUpSdkEntryProof {
    private int entries;
    private boolean observedLoggedOut;
    private boolean ambiguous;

    SumUpSdkEntryProof(boolean ambiguous) {
        this.ambiguous = ambiguous;
    }

    void entryCreated(boolean existing, boolean loggedOutAtProvisioning) {
        entries++;
        observedLoggedOut = loggedOutAtProvisioning;
        if (existing || entries != 1 || !loggedOutAtProvisioning) ambiguous = true;
    }

    void invalidate() { ambiguous = true; }

    boolean canReleaseAuthenticationFailure(
            int errorCode, int loginState, String foreignCode, String userMessage) {
        // Every condition must hold, including the exact message text; a null or blank foreignCode
        // counts as absent.
        return !ambiguous
                && entries == 1
                && observedLoggedOut
                && errorCode == 8
                && loginState == 8
                && (foreignCode == null || foreignCode.trim().isEmpty())
                && "Log in first before proceeding".equals(userMessage);
    }
}
