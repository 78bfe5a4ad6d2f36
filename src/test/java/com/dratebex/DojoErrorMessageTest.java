/*
 * Checks how describe() turns a failed Dojo call into a clerk message from its status, method,
 * path and provider detail. Some status and request pairs get their own guidance, which hides the
 * detail. Every other case gets a generic sentence followed by the trimmed detail and "(HTTP n)".
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DojoErrorMessageTest {
    @Test public void providerDetailIsShownWithTheStatusWhenNoSpecificBranchApplies() {
        // The detail is trimmed, and a blank detail leaves only the status suffix after the
        // sentence.
        assertEquals("Dojo could not complete this request. amount: bad (HTTP 400)",
                DojoErrorMessage.describe(400, "POST", "/payment-intents", " amount: bad "));
        assertEquals("Dojo could not complete this request. (HTTP 400)",
                DojoErrorMessage.describe(400, "POST", "/payment-intents", " "));
    }

    @Test public void terminalSessionStartGetsItsOwnGuidanceBeforeTheGenericBranches() {
        // Busy and not-found guidance apply only to a POST on "/terminal-sessions". A GET, or a
        // path that carries a session id, falls through to other text.
        assertTrue(DojoErrorMessage.describe(409, "POST", "/terminal-sessions", "x").startsWith("Dojo terminal is busy"));
        assertTrue(DojoErrorMessage.describe(409, "GET", "/terminal-sessions", "x").endsWith("request. x (HTTP 409)"));
        assertTrue(DojoErrorMessage.describe(404, "POST", "/terminal-sessions", "").startsWith("Dojo terminal was not found"));
        assertTrue(DojoErrorMessage.describe(404, "GET", "/terminal-sessions/ts_abcdef", "").startsWith("Dojo could not find the payment"));
    }

    @Test public void statusSpecificGuidanceHidesProviderDetail() {
        assertTrue(DojoErrorMessage.describe(401, "GET", "/terminals", "key sk_x").startsWith("Dojo rejected the API key"));
        assertTrue(DojoErrorMessage.describe(422, "PUT", "/terminal-sessions/ts_abcdef/cancel", "d").startsWith("Dojo cannot cancel"));
        // Status 422 gets cancel guidance only on the cancel path; a POST elsewhere gets the
        // generic text with its detail.
        assertTrue(DojoErrorMessage.describe(422, "POST", "/payment-intents", "d").endsWith("request. d (HTTP 422)"));
        // Status 408 and status 503 produce identical messages apart from the code itself.
        assertEquals(DojoErrorMessage.describe(408, "GET", "/x", "d").replace("408", "503"),
                DojoErrorMessage.describe(503, "GET", "/x", "d"));
    }
}
