/*
 * Checks the static functions of WorldpayIpsSettingsPolicy. endpoint builds the secure WebSocket
 * address for a terminal link, or returns an empty string when the settings cannot form one.
 * validOnPremiseHost accepts only a bare host name or address. validationError returns a message
 * for the first failing setting, or an empty string when everything passes.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldpayIpsSettingsPolicyTest {
    @Test public void settingsBecomeTheTerminalLinkUrl() {
        // A null mode means on-premises; the host and paypoint ID are trimmed and the given port
        // is kept.
        assertEquals("wss://192.168.1.20:8080/ipc-app/payment/PP_01",
                WorldpayIpsSettingsPolicy.endpoint(null, null, " 192.168.1.20 ", 8080, " PP_01 ", ""));
        // An IPv6 host gains brackets, already bracketed hosts are kept, and port 0 or 70000 falls
        // back to 7080.
        assertEquals("wss://[fe80::1]:7080/ipc-app/payment/PP1",
                WorldpayIpsSettingsPolicy.endpoint("on_premise", "", "fe80::1", 0, "PP1", ""));
        assertEquals("wss://[fe80::1]:7080/ipc-app/payment/PP1",
                WorldpayIpsSettingsPolicy.endpoint("", "", "[fe80::1]", 70000, "PP1", ""));
        // Cloud mode is matched after trimming and regardless of case. It ignores host and port,
        // uses 443, takes its host from the environment and ends the path with the reference.
        assertEquals("wss://ipscloud.worldpay.com:443/ipc-app/payment/REF-1",
                WorldpayIpsSettingsPolicy.endpoint(" cloud ", "production", "ignored", 8080, "", "REF-1"));
        assertEquals("wss://ws.muat.worldpaypp.com:443/ipc-app/payment/REF-1",
                WorldpayIpsSettingsPolicy.endpoint("CLOUD", "staging", "", 0, "", "REF-1"));
        // A reference containing a space, a host carrying its own port, and a missing paypoint ID
        // each give an empty address.
        assertEquals("", WorldpayIpsSettingsPolicy.endpoint("CLOUD", "MUAT", "", 0, "", "REF 1"));
        assertEquals("", WorldpayIpsSettingsPolicy.endpoint("", "", "till:8080", 8080, "PP1", ""));
        assertEquals("", WorldpayIpsSettingsPolicy.endpoint("", "", "till.local", 8080, "", ""));
        assertEquals(443, WorldpayIpsSettingsPolicy.normalizedPort("Cloud", 8080));
    }

    @Test public void onPremiseHostMustBeAPlainNameOrAddress() {
        // Accepted: dotted names with hyphens, a single label, a dotted IPv4 address and a
        // bracketed IPv6 address.
        for (String good : new String[] {"till-01.local", "POS", "10.0.0.255", "[::1]"}) {
            assertTrue(good, WorldpayIpsSettingsPolicy.validOnPremiseHost(good));
        }
        // Refused: spaces, schemes, slashes, user parts, broken or zoned IPv6, empty or
        // hyphen-edged labels, a 64-character label, three-part or out-of-range IPv4, and
        // underscores; 63 characters still pass.
        for (String bad : new String[] {"", "a b", "http://till", "till/x", "user@till", "[fe80::1",
                "fe80:::1", "fe80::1%", ".till", "till.", "a..b", "-till", "till-", "x".repeat(64), "10.0.0", "10.0.0.256", "till_1"}) {
            assertFalse(bad, WorldpayIpsSettingsPolicy.validOnPremiseHost(bad));
        }
        assertTrue(WorldpayIpsSettingsPolicy.validOnPremiseHost("x".repeat(63)));
    }

    @Test public void firstFailingSettingIsReported() {
        // With the integration disabled nothing is checked, so blank settings pass.
        assertEquals("", WorldpayIpsSettingsPolicy.validationError(false, "", "", "", 0, "", "", "", "", "", 0, 0));
        // A lower-case currency passes, and together with the cloud case below, timeouts of 1,
        // 120, 15 and 3600 are accepted.
        assertEquals("", WorldpayIpsSettingsPolicy.validationError(true, "ON_PREMISE", "", "10.0.0.5", 7080, "PP1", "",
                "ABC123", "TILL1", "gbp", 1, 3600));
        assertEquals("", WorldpayIpsSettingsPolicy.validationError(true, "cloud", " production ", "", 0, "", "REF",
                "ABC123", "TILL1", "EUR", 120, 15));
        // Each call breaks exactly one setting, and the message must name it: a bad host, port
        // 65536, a paypoint ID with a space, an unknown environment, a 21-character reference, a
        // five-character POS ID, a hyphen in the POS reference, an unsupported currency, a
        // connection timeout of 121, and response timeouts of 14 and 3601.
        String[] expected = {"on-premises host", "port must", "paypoint ID", "Cloud environment", "paypoint reference",
                "POS ID", "POS reference", "currency", "connection timeout", "response timeout", "response timeout"};
        String[] messages = {
            WorldpayIpsSettingsPolicy.validationError(true, "", "", "bad host", 7080, "PP1", "", "ABC123", "T", "GBP", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "", "", "till", 65536, "PP1", "", "ABC123", "T", "GBP", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "", "", "till", 7080, "P P", "", "ABC123", "T", "GBP", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "TEST", "", 0, "", "REF", "ABC123", "T", "GBP", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "MUAT", "", 0, "", "x".repeat(21), "ABC123", "T", "GBP", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "MUAT", "", 0, "", "REF", "ABC12", "T", "GBP", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "MUAT", "", 0, "", "REF", "ABC123", "T-1", "GBP", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "MUAT", "", 0, "", "REF", "ABC123", "T", "JPY", 5, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "MUAT", "", 0, "", "REF", "ABC123", "T", "GBP", 121, 60),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "MUAT", "", 0, "", "REF", "ABC123", "T", "GBP", 5, 14),
            WorldpayIpsSettingsPolicy.validationError(true, "CLOUD", "MUAT", "", 0, "", "REF", "ABC123", "T", "GBP", 5, 3601)};
        for (int i = 0; i < expected.length; i++) assertTrue(messages[i], messages[i].contains(expected[i]));
    }
}
