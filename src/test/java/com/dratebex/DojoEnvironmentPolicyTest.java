/*
 * Checks the rules that keep a saved Dojo card payment and the current card settings in the same
 * environment and account before a capture or refund is accepted. Settings count as live or
 * sandbox from both the environment field and the API key. A payment's environment comes from its
 * own field and from sandbox markers in its references. Any extra reference strings passed to the
 * require methods are searched for those markers too, so one sandbox reference is enough to block
 * a live capture.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratebex.model.Models;

import org.junit.Test;

public class DojoEnvironmentPolicyTest {
    /**
     * The terminal id carries surrounding spaces but still matches the payment's "tm_counter1" in
     * the live capture check, so the comparison is made on trimmed text.
     */
    private static Models.CardPaymentSettings settings(String env, String key) {
        Models.CardPaymentSettings s = new Models.CardPaymentSettings();
        s.dojoEnvironment = env; s.dojoApiKey = key; s.dojoTerminalId = " tm_counter1 ";
        return s;
    }

    private static Models.PendingCardPayment payment(String env, String checkout, Models.CardPaymentSettings s) throws Exception {
        Models.PendingCardPayment p = new Models.PendingCardPayment();
        p.provider = "DOJO"; p.dojoEnvironment = env; p.checkoutId = checkout; p.clientTransactionId = "ts_live0001";
        // The account is derived from the same settings by accountIdentity, so it matches until a
        // later step swaps it for 64 zeros to force an account mismatch.
        p.dojoTerminal = "tm_counter1"; p.dojoAccount = DojoPaymentsClient.accountIdentity(s);
        return p;
    }

    @Test public void liveCaptureNeedsLiveSettingsPaymentAndReferencesOfTheSameAccount() throws Exception {
        Models.CardPaymentSettings live = settings("LIVE", " sk_prod_abc ");
        Models.PendingCardPayment p = payment("LIVE", "pi_live0001", live);
        DojoEnvironmentPolicy.requireLiveCapture(p, live, "pi_live0001");
        // An empty saved environment still passes live capture. An extra reference " PI_SANDBOX_1"
        // is refused, so the marker is found regardless of case and spaces.
        p.dojoEnvironment = "";
        DojoEnvironmentPolicy.requireLiveCapture(p, live);
        assertThrows(IllegalStateException.class, () -> DojoEnvironmentPolicy.requireLiveCapture(p, live, " PI_SANDBOX_1"));
        // "TEST" is neither live nor sandbox, so live capture refuses it.
        p.dojoEnvironment = "TEST";
        assertThrows(IllegalStateException.class, () -> DojoEnvironmentPolicy.requireLiveCapture(p, live));
        p.dojoEnvironment = "LIVE"; p.dojoTerminal = "tm_other01";
        assertTrue(assertThrows(IllegalStateException.class, () -> DojoEnvironmentPolicy.requireLiveCapture(p, live))
                .getMessage().contains("terminal differs"));
        p.dojoTerminal = "tm_counter1"; p.dojoAccount = "0".repeat(64);
        assertTrue(assertThrows(IllegalStateException.class, () -> DojoEnvironmentPolicy.requireLiveCapture(p, live))
                .getMessage().contains("account or environment differs"));
    }

    @Test public void sandboxCaptureNeedsSandboxSettingsAndASandboxMarker() throws Exception {
        Models.CardPaymentSettings sandbox = settings("SANDBOX", "sk_sandbox_abc");
        // The checkout id looks live and the environment is empty, so sandbox capture passes only
        // when a reference carrying a sandbox marker is supplied.
        Models.PendingCardPayment p = payment("", "pi_live0001", sandbox);
        DojoEnvironmentPolicy.requireSandboxCapture(p, sandbox, "ts_sandbox_9");
        assertThrows(IllegalStateException.class, () -> DojoEnvironmentPolicy.requireSandboxCapture(p, sandbox));
        // A LIVE environment paired with a sandbox key counts as neither configuration, so these
        // settings block capture even with a sandbox marker.
        Models.CardPaymentSettings mixed = settings("LIVE", "sk_sandbox_abc");
        assertFalse(DojoEnvironmentPolicy.isLiveConfiguration(mixed));
        assertFalse(DojoEnvironmentPolicy.isSandboxConfiguration(mixed));
        assertThrows(IllegalStateException.class, () -> DojoEnvironmentPolicy.requireSandboxCapture(p, mixed, "ts_sandbox_9"));
    }

    @Test public void sandboxMarkersWinOverALiveField() throws Exception {
        Models.PendingCardPayment p = payment("LIVE", "pi_sandbox_1", settings("LIVE", "sk_prod_abc"));
        // A sandbox marker in the checkout id outweighs a "LIVE" field. Without a marker the field
        // is read regardless of case, and an unknown value gives "".
        assertEquals("SANDBOX", DojoEnvironmentPolicy.savedEnvironment(p));
        p.checkoutId = "pi_live0001"; p.dojoEnvironment = "live";
        assertEquals("LIVE", DojoEnvironmentPolicy.savedEnvironment(p));
        p.dojoEnvironment = "TEST";
        assertEquals("", DojoEnvironmentPolicy.savedEnvironment(p));
        Models.CardPaymentRecord record = new Models.CardPaymentRecord();
        // A Dojo record with status "test_successful" is refused for refund, while "SUCCESSFUL"
        // passes.
        record.provider = "DOJO"; record.status = "test_successful";
        assertThrows(IllegalStateException.class, () -> DojoEnvironmentPolicy.requireRealRefund(record));
        record.status = "SUCCESSFUL";
        DojoEnvironmentPolicy.requireRealRefund(record);
        // isSuccessfulStatus trims and ignores case; "paid" counts as successful but "Captured"
        // does not.
        assertTrue(DojoEnvironmentPolicy.isSuccessfulStatus(" paid "));
        assertFalse(DojoEnvironmentPolicy.isSuccessfulStatus("Captured"));
    }
}
