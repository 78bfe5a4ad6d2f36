/*
 * Decides how an offered LAN stream identity relates to the stored one. An offered id must be 16
 * to 100 characters after trimming, with no line breaks, and its epoch must be between 1 and
 * 9,999, or the call throws. With nothing stored, the identity is bound only when initial pairing
 * is authorised. An exact match of id and epoch is unchanged, and every other case rotates.
 */
package com.dratebex.data;

/**
 * Pure identity transition rules for LAN replication streams.
 */
public final class LanStreamIdentityPolicy {
    private LanStreamIdentityPolicy() {}

    public enum Decision { INITIAL_BIND, UNCHANGED, ROTATE }

    public static Decision decide(
            String storedId,
            int storedEpoch,
            String offeredId,
            int offeredEpoch,
            boolean hasInitialPairingAuthorization) {
        String current = clean(storedId);
        String offered = clean(offeredId);
        if (offered.length() < 16 || offered.length() > 100 ||
                offered.indexOf('\r') >= 0 || offered.indexOf('\n') >= 0 ||
                offeredEpoch < 1 || offeredEpoch > 9_999) {
            throw new IllegalArgumentException("Invalid LAN stream identity.");
        }
        // Nothing is stored only when the trimmed id is blank and the epoch is 0 or less. Without
        // pairing authorisation, this case rotates instead of binding.
        if (current.isEmpty() && storedEpoch <= 0) {
            return hasInitialPairingAuthorization
                    ? Decision.INITIAL_BIND
                    : Decision.ROTATE;
        }
        if (current.equals(offered) && storedEpoch == offeredEpoch) {
            return Decision.UNCHANGED;
        }
        return Decision.ROTATE;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
