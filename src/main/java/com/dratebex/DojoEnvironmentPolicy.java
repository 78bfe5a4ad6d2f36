/*
 * Decides whether Dojo payments, stored records and settings belong to the sandbox or to live
 * trading, using environment fields, API key prefixes and identifier prefixes. The boolean
 * predicates are the building blocks for the require* guards, which throw IllegalStateException
 * instead of returning false so callers cannot carry on by mistake. Both capture guards finish
 * with requireSameAccount, which checks the saved terminal and account against the current
 * settings. Every string passes through value(), so null and blank fields behave the same and
 * surrounding spaces never hide a prefix.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.util.Locale;

/** Keeps Dojo sandbox/test data strictly separate from every real till operation. */
public final class DojoEnvironmentPolicy {
    private DojoEnvironmentPolicy() {}

    /** True when any of the identifiers carries a Dojo sandbox prefix. */
    public static boolean isSandboxIdentifiers(String... identifiers) {
        // A null varargs array and an empty array both give false. Null elements become "" and can
        // never match a prefix.
        if (identifiers == null) return false;
        for (String identifier : identifiers) {
            // Trimming and Locale.ROOT lowercasing let " PI_SANDBOX_1" match, whatever the device
            // locale.
            String value = value(identifier).toLowerCase(Locale.ROOT);
            if (value.startsWith("pi_sandbox_") || value.startsWith("ts_sandbox_")
                    || value.startsWith("tm_sandbox_") || value.startsWith("rf_sandbox_")) return true;
        }
        return false;
    }

    /** A pending Dojo charge is sandbox when its environment or any of its identifiers says so. */
    public static boolean isSandboxPayment(Models.PendingCardPayment payment) {
        // Identifiers override the environment field: provider "dojo", environment "LIVE" and
        // checkoutId "pi_sandbox_1" still give true.
        return payment != null && "DOJO".equalsIgnoreCase(value(payment.provider))
                && ("SANDBOX".equalsIgnoreCase(value(payment.dojoEnvironment))
                || isSandboxIdentifiers(payment.checkoutId, payment.clientTransactionId, payment.dojoTerminal));
    }

    /** Recognises completed sandbox/test sales from their stored record. */
    public static boolean isSandboxPayment(Models.CardPaymentRecord record) {
        // Stored records are also recognised by the "test_successful" status and by the
        // sumUpTransactionId and transactionCode fields, not only by the environment.
        return record != null && "DOJO".equalsIgnoreCase(value(record.provider))
                && ("SANDBOX".equalsIgnoreCase(value(record.environment))
                || "test_successful".equalsIgnoreCase(value(record.status))
                || isSandboxIdentifiers(record.checkoutId, record.clientTransactionId,
                        record.sumUpTransactionId, record.transactionCode));
    }

    /** A configuration is usable for real payments only when every piece agrees. */
    public static boolean isLiveConfiguration(Models.CardPaymentSettings settings) {
        // The environment must equal LIVE ignoring case, with no trimming. The key is trimmed
        // before its prefix check, and a sandbox-prefixed terminal id disqualifies the
        // configuration.
        return settings != null
                && "LIVE".equalsIgnoreCase(settings.dojoEnvironment)
                && value(settings.dojoApiKey).startsWith("sk_prod_")
                && !isSandboxIdentifiers(settings.dojoTerminalId);
    }

    /**
     * This is not the negation of isLiveConfiguration. For example, LIVE with an sk_sandbox_ key
     * is neither live nor sandbox, so both capture guards refuse it.
     */
    public static boolean isSandboxConfiguration(Models.CardPaymentSettings settings) {
        return settings != null && "SANDBOX".equalsIgnoreCase(settings.dojoEnvironment)
                && value(settings.dojoApiKey).startsWith("sk_sandbox_");
    }

    /** The environment to store on a new pending Dojo charge. */
    public static String savedEnvironment(Models.PendingCardPayment payment) {
        // Sandbox detection wins over a LIVE field. A payment with no recognised environment is
        // saved with "".
        if (isSandboxPayment(payment)) return "SANDBOX";
        return payment != null && "LIVE".equalsIgnoreCase(payment.dojoEnvironment) ? "LIVE" : "";
    }

    /** Status values treated as a successful Dojo payment. */
    public static boolean isSuccessfulStatus(String status) {
        // Trimmed and case-insensitive; null or blank is never successful.
        return "SUCCESSFUL".equalsIgnoreCase(value(status))
                || "SUCCESS".equalsIgnoreCase(value(status))
                || "PAID".equalsIgnoreCase(value(status));
    }

    /** Refuses anything but a verified live Dojo payment. Sandbox cannot pay a real bill. */
    public static void requireLiveCapture(Models.PendingCardPayment payment,
                                          Models.CardPaymentSettings settings, String... providerReferences) {
        // && binds tighter than ||, so an empty environment passes that clause while any other
        // non-LIVE value, such as "TEST", refuses. References returned by the provider are checked
        // too, so a sandbox-prefixed id refuses even when the payment's own fields look live.
        if (payment == null || !"DOJO".equalsIgnoreCase(value(payment.provider))
                || isSandboxPayment(payment)
                || DojoEnvironmentPolicy.isSandboxIdentifiers(providerReferences)
                || !value(payment.dojoEnvironment).isEmpty()
                && !"LIVE".equalsIgnoreCase(payment.dojoEnvironment)
                || !isLiveConfiguration(settings)) {
            throw new IllegalStateException("Dojo sandbox/test approval cannot pay a real bill. "
                    + "No real tender or sale was recorded; the saved payment is retained.");
        }
        // Reached only after every check above passed, so payment and settings are both non-null
        // here.
        requireSameAccount(payment, settings);
    }

    /** Refuses anything but a verified Dojo sandbox test payment. */
    public static void requireSandboxCapture(Models.PendingCardPayment payment,
                                             Models.CardPaymentSettings settings,
                                             String... providerReferences) {
        // The configuration must be sandbox. Either the payment itself or one of the provider
        // references must carry a sandbox marker.
        if (payment == null || !"DOJO".equalsIgnoreCase(value(payment.provider))
                || !isSandboxConfiguration(settings)
                || !(isSandboxPayment(payment) || isSandboxIdentifiers(providerReferences))) {
            throw new IllegalStateException("This payment is not verified as a Dojo sandbox test. "
                    + "Keep the saved payment for review.");
        }
        requireSameAccount(payment, settings);
    }

    /** Sandbox records are fixtures and must not create real money movements. */
    public static void requireRealRefund(Models.CardPaymentRecord record) {
        // A null record is not sandbox, so it passes without an exception.
        if (isSandboxPayment(record)) throw new IllegalStateException(
                "A Dojo sandbox/test payment cannot create a real refund. No refund or stock movement was recorded.");
    }

    /**
     * An empty saved terminal or account skips that comparison. The saved terminal is compared
     * exactly with the trimmed settings id. Any exception from accountIdentity ends in the same
     * refusal as a mismatch.
     */
    private static void requireSameAccount(Models.PendingCardPayment payment,
                                           Models.CardPaymentSettings settings) {
        if (!value(payment.dojoTerminal).isEmpty()
                && !payment.dojoTerminal.equals(value(settings.dojoTerminalId))) {
            throw new IllegalStateException("The saved Dojo terminal differs. Keep this payment pending for review.");
        }
        if (!value(payment.dojoAccount).isEmpty()) {
            try {
                if (payment.dojoAccount.equals(DojoPaymentsClient.accountIdentity(settings))) return;
            } catch (Exception ignored) {
                // Fall through to a conservative refusal when the account cannot be proven.
            }
            throw new IllegalStateException("The saved Dojo account or environment differs. "
                    + "Keep this payment pending for review.");
        }
    }

    private static String value(String value) {
        return value == null ? "" : value.trim();
    }
}
