package com.dratebex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DojoErrorDiagnosticsTest {
    @Test public void errorBodyGivesHeadlineKnownFieldMessagesAndItsOwnTraceId() {
        DojoErrorDiagnostics.Details details = DojoErrorDiagnostics.read("{\"title\":\"Bad Request\","
                + "\"detail\":\"Invalid request\",\"traceId\":\"pi_abcdef12\",\"correlationId\":\"corr-77ab\","
                + "\"errors\":{\"$.Amount\":[\"must be positive\",7],\"$.cardNumber\":[\"bad\"],"
                + "\"TerminalId\":\"unknown terminal\",\"currency\":[\"a\",\"b\"]}}", "hdr-1234", "sk_prod_key");
        assertEquals("Invalid request amount: must be positive terminalId: unknown terminal currency: a", details.summary);
        assertEquals("corr-77ab", details.traceId);
        DojoErrorDiagnostics.Details gateway = DojoErrorDiagnostics.read("<html>502</html>", " hdr-1234 ", null);
        assertEquals("", gateway.summary);
        assertEquals("hdr-1234", gateway.traceId);
    }

    @Test public void providerTextLosesCredentialsReferencesNumbersAndIdentityDetail() {
        assertEquals("Key [redacted] for [redacted] on [redacted] see [redacted] card [redacted] or [redacted] [redacted]",
                DojoErrorDiagnostics.safeText("Key sk_prod_abc123 for pi_12345678 on tm_abc see https://x.y/z card 4111xxxx1111 or 0123 456 789 s3cr3t", "s3cr3t"));
        assertEquals("Provider detail omitted because it may contain sensitive information.",
                DojoErrorDiagnostics.safeText("Customer email is invalid"));
        assertEquals("Field [redacted] is invalid", DojoErrorDiagnostics.safeText("Field \"customer phone\" is\u0000 invalid"));
        assertEquals("a".repeat(509) + "...", DojoErrorDiagnostics.safeText("a".repeat(600)));
    }

    @Test public void traceIdsMustBeShortTokensWithALetter() {
        assertEquals("abc-123-def", DojoErrorDiagnostics.safeTrace(" abc-123-def "));
        assertEquals("", DojoErrorDiagnostics.safeTrace("123456"));
        assertEquals("", DojoErrorDiagnostics.safeTrace("abc 123 def"));
        assertEquals("", DojoErrorDiagnostics.safeTrace("trace-secret9", "secret9"));
    }

    @Test public void operationKeepsOnlyTheKindOfRequest() {
        assertEquals("refund-create", DojoErrorDiagnostics.operation("POST", "/payment-intents/pi_abc/refunds"));
        assertEquals("payment-intent-read", DojoErrorDiagnostics.operation("GET", "/payment-intents/pi_abc"));
        assertEquals("terminal-session-create", DojoErrorDiagnostics.operation("POST", "/terminal-sessions"));
        assertEquals("dojo-request", DojoErrorDiagnostics.operation("POST", "/terminal-sessions?x=1"));
    }
}
