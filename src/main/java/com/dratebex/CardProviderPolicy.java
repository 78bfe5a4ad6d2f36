/*
 * Maps card-provider IDs to picker positions and display labels, and applies the defaulting and
 * validation rules for stored provider settings. The two private arrays share indexes, so picker
 * position i pairs PROVIDER_IDS[i] with PROVIDER_LABELS[i]. Every lookup first passes its input
 * through normalize, so callers may pass mixed-case, padded or null IDs.
 */
package com.dratebex;

import java.util.Locale;

/** Pure source-of-truth rules for card-provider behaviour shown or selected in the UI. */
public final class CardProviderPolicy {
    public static final String WORLDPAY = "WORLDPAY";
    public static final String SUMUP = "SUMUP";
    public static final String DOJO = "DOJO";
    public static final String BARCLAYCARD = "BARCLAYCARD";
    public static final String EXTERNAL = "EXTERNAL";

    /**
     * The order here defines the picker positions and must stay aligned with PROVIDER_LABELS.
     * Reordering changes which ID a given position resolves to.
     */
    private static final String[] PROVIDER_IDS = new String[] {
        EXTERNAL, SUMUP, WORLDPAY, DOJO, BARCLAYCARD
    };

    private static final String[] PROVIDER_LABELS = new String[] {
        "External terminal (manual)",
        "SumUp",
        "Worldpay Integrated",
        "Dojo",
        "Barclaycard (planned)"
    };

    private CardProviderPolicy() { }

    public static String[] providerLabels() {
        // Returns a copy, so callers cannot alter the shared label array.
        return PROVIDER_LABELS.clone();
    }

    /** Stored provider ID at a picker position, or empty when the position is out of range. */
    public static String providerIdAt(int position) {
        return position >= 0 && position < PROVIDER_IDS.length ? PROVIDER_IDS[position] : "";
    }

    /** Current provider ID's picker position; -1 when the ID is not a known provider. */
    public static int selectionIndex(String storedProviderId) {
        String id = normalize(storedProviderId);
        // For example, " sumup " normalizes to "SUMUP" and returns 1, while null normalizes to ""
        // and returns -1.
        for (int i = 0; i < PROVIDER_IDS.length; i++) if (PROVIDER_IDS[i].equals(id)) return i;
        return -1;
    }

    /**
     * An omitted preference defaults to SumUp where it is available,
     * otherwise to the manual external terminal.
     */
    public static String resolveActiveProvider(String storedProviderId, boolean sumUpAvailable) {
        String id = normalize(storedProviderId);
        // Only a null or blank ID gets the default. An unrecognised non-empty ID is returned
        // normalized rather than replaced, so callers that need a valid ID should use
        // requireKnownProvider.
        return id.isEmpty() ? (sumUpAvailable ? SUMUP : EXTERNAL) : id;
    }

    /** Returns the normalized provider ID, or throws if it is not a known provider. */
    public static String requireKnownProvider(String providerId) {
        String id = normalize(providerId);
        if (!isKnownProvider(id)) {
            throw new IllegalArgumentException("Unsupported card provider: " + providerId);
        }
        return id;
    }

    public static boolean isKnownProvider(String providerId) {
        String id = normalize(providerId);
        for (String known : PROVIDER_IDS) if (known.equals(id)) return true;
        return false;
    }

    public static boolean isSumUpPaymentRecord(String providerId) {
        String id = normalize(providerId);
        // Also accepts "SUMUP_SDK", which is not in PROVIDER_IDS, so isKnownProvider returns false
        // for that same value.
        return SUMUP.equals(id) || "SUMUP_SDK".equals(id);
    }

    /** Shown only for Dojo in the SANDBOX environment. */
    public static boolean showDojoTestModeBanner(String providerId, String environment) {
        return DOJO.equals(normalize(providerId)) && "SANDBOX".equals(normalize(environment));
    }

    /** Provider label; empty input yields a neutral name, unknown input is returned normalized. */
    public static String displayName(String providerId) {
        String id = normalize(providerId);
        for (int i = 0; i < PROVIDER_IDS.length; i++) {
            if (PROVIDER_IDS[i].equals(id)) return PROVIDER_LABELS[i];
        }
        return id.isEmpty() ? "Card provider" : id;
    }

    private static String normalize(String providerId) {
        // A fixed Locale.UK keeps upper-casing the same whatever the device locale is.
        return providerId == null ? "" : providerId.trim().toUpperCase(Locale.UK);
    }
}
