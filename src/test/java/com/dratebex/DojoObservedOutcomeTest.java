/*
 * Checks the outcome rows recorded from Dojo traffic and from local payment steps. observe() turns
 * a response into rows for the intent, each payment event and each session in its history.
 * unconfirmed() records calls that got no usable reply. capture() records validated captures and
 * failed local saves, and missingFinal() records payments where neither side reached a final
 * result. row() strips time, account fingerprint and check id so the remaining JSON can be
 * compared exactly, field order included.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import com.dratebex.model.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DojoObservedOutcomeTest {
    private static final String CHECK = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String REF = "MEGAL-7-1234567890123";
    private static final String TX = "6ba7b810-9dad-11d1-80b4-00c04fd430c8";
    private final List<DojoObservedOutcome> rows = new ArrayList<>();
    private final Models.CardPaymentSettings settings = new Models.CardPaymentSettings();

    public DojoObservedOutcomeTest() {
        // The reseller id matters later, when a session id that contains it must not be recorded.
        settings.dojoEnvironment = "LIVE"; settings.dojoApiKey = "sk_prod_abc"; settings.dojoResellerId = "resel77";
    }

    /**
     * Drops the per-run time and the two fields that the tests check separately, leaving stable
     * text to compare.
     */
    private String row(int index) throws JSONException {
        JSONObject json = rows.get(index).toJson();
        json.remove("observed_at_ms"); json.remove("account_fingerprint"); json.remove("check_id");
        return json.toString();
    }

    private void observe(String method, String path, JSONObject request, String reference, Object body, int status) {
        // Rows go straight into the list through its add method, so their order follows the order
        // of calls.
        DojoObservedOutcome.observe(rows::add, CHECK, settings, method, path, request, reference, body, status);
    }

    private static JSONObject money(long value) throws JSONException {
        return new JSONObject().put("value", value).put("currencyCode", "GBP");
    }

    @Test public void intentReadGivesIntentEventAndSessionRows() throws Exception {
        // One intent response yields three rows: the intent itself, its one payment event and its
        // one session from history. The upper-case "CAPTURED" is recased to "Captured".
        observe("GET", "/payment-intents/pi_abcdef12", null, null, new JSONObject().put("id", "pi_abcdef12")
                .put("status", "CAPTURED").put("reference", REF).put("amount", money(1250)).put("tipsAmount", money(150))
                .put("totalAmount", money(1400)).put("updatedAt", "2026-12-16T12:00:00.000Z")
                .put("paymentEvents", new JSONArray().put(new JSONObject().put("eventType", "Captured").put("transactionId", TX)))
                .put("terminalSessionHistory", new JSONArray().put(new JSONObject().put("terminalSession", new JSONObject()
                        .put("id", "ts_abcdef12").put("status", "Captured").put("terminalId", "tm_counter1")))), 200);
        assertEquals(3, rows.size());
        assertEquals(DojoPaymentsClient.accountIdentity(settings), rows.get(0).toJson().getString("account_fingerprint"));
        assertEquals(CHECK, rows.get(0).toJson().getString("check_id"));
        assertEquals("{\"kind\":\"INTENT\",\"subject_id\":\"pi_abcdef12\",\"status\":\"Captured\",\"source\":\"INTENT_RESPONSE\","
                + "\"identity_basis\":\"RESPONSE\",\"environment\":\"LIVE\",\"intent_id\":\"pi_abcdef12\",\"response_received\":true,"
                + "\"status_supplied\":true,\"reference\":\"" + REF + "\",\"amount_minor\":1250,\"currency\":\"GBP\",\"tip_minor\":150,"
                + "\"tip_currency\":\"GBP\",\"total_minor\":1400,\"total_currency\":\"GBP\",\"provider_at\":\"2026-12-16T12:00:00Z\"}", row(0));
        assertEquals("{\"kind\":\"INTENT\",\"subject_id\":\"pi_abcdef12\",\"status\":\"Captured\",\"source\":\"INTENT_PAYMENT_EVENT\","
                + "\"identity_basis\":\"RESPONSE\",\"environment\":\"LIVE\",\"intent_id\":\"pi_abcdef12\",\"reference\":\"" + REF + "\","
                + "\"transaction_id\":\"" + TX + "\"}", row(1));
        assertEquals("{\"kind\":\"SESSION\",\"subject_id\":\"ts_abcdef12\",\"status\":\"Captured\",\"source\":\"INTENT_SESSION_HISTORY\","
                + "\"identity_basis\":\"RESPONSE\",\"environment\":\"LIVE\",\"session_id\":\"ts_abcdef12\",\"response_received\":true,"
                + "\"status_supplied\":true,\"terminal_id\":\"tm_counter1\",\"intent_id\":\"pi_abcdef12\",\"reference\":\"" + REF + "\"}", row(2));
    }

    @Test public void sessionResponseKeepsTheIntentItNamesAndFlagsTheRequestedOne() throws Exception {
        // The request names pi_abcdef12 but the response names pi_other001. Each row keeps the
        // response's intent and records the requested one as requested_intent_id, and the status
        // event adds a second session row.
        observe("POST", "/terminal-sessions", new JSONObject().put("details", new JSONObject().put("sale",
                new JSONObject().put("paymentIntentId", "pi_abcdef12"))), REF, new JSONObject().put("id", "ts_abcdef12")
                .put("status", "InitiateRequested").put("details", new JSONObject().put("sessionType", "Sale")
                        .put("sale", new JSONObject().put("paymentIntentId", "pi_other001")))
                .put("statusEvents", new JSONArray().put(new JSONObject().put("status", "Initiated"))), 201);
        assertEquals(2, rows.size());
        assertEquals("{\"kind\":\"SESSION\",\"subject_id\":\"ts_abcdef12\",\"status\":\"InitiateRequested\",\"source\":"
                + "\"SESSION_RESPONSE\",\"identity_basis\":\"RESPONSE\",\"environment\":\"LIVE\",\"session_id\":\"ts_abcdef12\","
                + "\"response_received\":true,\"status_supplied\":true,\"session_type\":\"Sale\",\"intent_id\":\"pi_other001\","
                + "\"requested_intent_id\":\"pi_abcdef12\"}", row(0));
        assertEquals("Initiated pi_other001 pi_abcdef12", rows.get(1).status() + " " + rows.get(1).toJson().getString("intent_id")
                + " " + rows.get(1).toJson().getString("requested_intent_id"));
    }

    @Test public void responsesWithoutAUsableOutcomeAreRecordedAsUnresolvedRequests() throws Exception {
        // This search yields no outcome, so it is recorded as an unresolved attempt keyed by the
        // reference. The empty search that follows, with no reference, adds no row, which is why
        // six calls give five rows.
        observe("POST", "/payment-intents/search", null, REF, new JSONObject().put("data", new JSONArray()
                .put(new JSONObject().put("id", "pi_ab").put("reference", REF))), 200);
        observe("POST", "/payment-intents/search", null, null, new JSONObject(), 200);
        // The refund id becomes a REFUND row with status Accepted, and the intent is taken from
        // the path.
        observe("POST", "/payment-intents/pi_abcdef12/refunds", null, null, new JSONObject().put("refundId", "rfnd_abcdef12"), 201);
        // An empty refund body gives an INVALID_RESPONSE attempt keyed by the intent taken from
        // the path.
        observe("POST", "/payment-intents/pi_abcdef12/refunds", null, null, new JSONObject(), 201);
        // A timeout with code 0 is keyed by the intent in the request body, and the row shows that
        // no response was received.
        DojoObservedOutcome.unconfirmed(rows::add, CHECK, settings, "POST", "/terminal-sessions", new JSONObject()
                .put("details", new JSONObject().put("sale", new JSONObject().put("paymentIntentId", "pi_abcdef12"))), REF, 0, "TIMEOUT");
        // A failed cancel with status 504 becomes a SESSION row keyed by the session id taken from
        // the path.
        DojoObservedOutcome.unconfirmed(rows::add, CHECK, settings, "PUT", "/terminal-sessions/ts_abcdef12/cancel", null, null, 504, "HTTP_ERROR");
        assertEquals(5, rows.size());
        assertEquals("{\"kind\":\"ATTEMPT\",\"subject_id\":\"" + REF + "\",\"status\":\"Unresolved\",\"source\":\"REQUEST_UNCONFIRMED\","
                + "\"identity_basis\":\"REQUEST_ONLY\",\"environment\":\"LIVE\",\"reference\":\"" + REF + "\",\"response_received\":true,"
                + "\"http_code\":200,\"observation_error\":\"NO_OUTCOME\",\"operation\":\"INTENT_SEARCH\"}", row(0));
        assertEquals("{\"kind\":\"REFUND\",\"subject_id\":\"rfnd_abcdef12\",\"status\":\"Accepted\",\"source\":\"REFUND_RESPONSE\","
                + "\"identity_basis\":\"RESPONSE\",\"environment\":\"LIVE\",\"refund_id\":\"rfnd_abcdef12\",\"intent_id\":\"pi_abcdef12\"}", row(1));
        assertEquals("ATTEMPT pi_abcdef12 INVALID_RESPONSE REFUND_CREATE", brief(2));
        assertEquals("ATTEMPT pi_abcdef12 TIMEOUT SESSION_CREATE", brief(3));
        assertEquals(false, rows.get(3).toJson().getBoolean("response_received"));
        assertEquals("SESSION ts_abcdef12 HTTP_ERROR SESSION_CANCEL", brief(4));
    }

    private String brief(int index) throws JSONException {
        JSONObject json = rows.get(index).toJson();
        return rows.get(index).kind() + " " + rows.get(index).subjectId() + " " + json.getString("observation_error")
                + " " + json.getString("operation");
    }

    @Test public void identifiersHoldingSecretsOrCardNumbersAreNotRecorded() throws Exception {
        // The session id contains the reseller id and the first intent id holds a 16-digit run, so
        // neither is recorded. The 12-digit intent id is kept, with status Unknown.
        observe("GET", "/terminal-sessions/ts_resel77ab", null, null, new JSONObject().put("id", "ts_resel77ab"), 200);
        observe("GET", "/payment-intents/pi_4111111111111111", null, null, new JSONObject(), 200);
        observe("GET", "/payment-intents/pi_411111111111", null, null, new JSONObject(), 200);
        assertEquals(1, rows.size());
        assertEquals("INTENT pi_411111111111 Unknown", rows.get(0).kind() + " " + rows.get(0).subjectId() + " " + rows.get(0).status());
    }

    private static Models.PendingCardPayment pending() {
        Models.PendingCardPayment p = new Models.PendingCardPayment();
        p.active = true; p.billId = 42; p.provider = "DOJO"; p.amount = 12.5; p.dojoEnvironment = "LIVE";
        p.checkoutId = "pi_abcdef12"; p.clientTransactionId = "ts_abcdef12"; p.foreignTransactionId = REF;
        // The account is stored in upper case; the recorded fingerprint reads lower case.
        p.dojoTerminal = "tm_counter1"; p.dojoAccount = "AB".repeat(32);
        return p;
    }

    @Test public void verifiedCaptureAndLocalTenderResultsAreRecorded() throws Exception {
        DojoPaymentsClient.PaymentIntent intent = new DojoPaymentsClient.PaymentIntent();
        intent.id = "pi_abcdef12"; intent.status = "Captured"; intent.reference = REF; intent.amountMinor = 1250;
        intent.tipMinor = 150; intent.totalMinor = 1400; intent.currency = intent.tipCurrency = intent.totalCurrency = "GBP";
        DojoPaymentsClient.TerminalSession session = new DojoPaymentsClient.TerminalSession();
        session.id = "ts_abcdef12"; session.status = "Captured"; session.terminalId = "tm_counter1";
        // The first call validates a matching capture and gives a VERIFIED_CAPTURE row. The four
        // calls together give exactly two rows, the second being LOCAL_RECORD_FAILED.
        DojoObservedOutcome.capture(rows::add, CHECK, pending(), intent, session, "CAPTURE_VALIDATION");
        DojoObservedOutcome.capture(rows::add, CHECK, pending(), intent, session, "SALE_SAVE");
        session.terminalId = "tm_other01";
        DojoObservedOutcome.capture(rows::add, CHECK, pending(), intent, session, "CAPTURE_VALIDATION");
        session.terminalId = "";
        Models.PendingCardPayment sandbox = pending();
        sandbox.dojoEnvironment = "SANDBOX";
        DojoObservedOutcome.capture(rows::add, CHECK, sandbox, intent, session, "LOCAL_TENDER_COMMIT");
        assertEquals(2, rows.size());
        assertEquals("ab".repeat(32), rows.get(0).toJson().getString("account_fingerprint"));
        // The amounts come from the intent, and the local bill 42 and the terminal come from the
        // payment and the session.
        assertEquals("{\"kind\":\"VERIFIED_CAPTURE\",\"subject_id\":\"pi_abcdef12\",\"status\":\"Captured\",\"source\":\"CAPTURE_VALIDATION\","
                + "\"identity_basis\":\"VALIDATED\",\"environment\":\"LIVE\",\"intent_id\":\"pi_abcdef12\",\"session_id\":\"ts_abcdef12\","
                + "\"local_bill_id\":42,\"terminal_id\":\"tm_counter1\",\"reference\":\"" + REF + "\",\"amount_minor\":1250,"
                + "\"tip_minor\":150,\"total_minor\":1400,\"currency\":\"GBP\"}", row(0));
        assertEquals("LOCAL_RECORD_FAILED FailedToRecord", rows.get(1).kind() + " " + rows.get(1).status());
    }

    @Test public void missingFinalIsRecordedOnlyWhileNeitherSideIsFinal() throws Exception {
        // A final "Captured" intent adds no row, and neither does a final "Cancelled" session.
        // Only the third call, with both sides open, adds one.
        DojoObservedOutcome.missingFinal(rows::add, CHECK, pending(), "Captured", null, "RECEIVED", 200, "RECEIVED", 200);
        DojoObservedOutcome.missingFinal(rows::add, CHECK, pending(), "Created", "Cancelled", "RECEIVED", 200, "RECEIVED", 200);
        DojoObservedOutcome.missingFinal(rows::add, CHECK, pending(), "created", null, "RECEIVED", 200, "weird", 0);
        assertEquals(1, rows.size());
        // The lower-case "created" is recased, a null session status becomes "Unknown", and the
        // unrecognized read "weird" becomes CLIENT_ERROR. The zero session HTTP code is left out.
        assertEquals("{\"kind\":\"ATTEMPT\",\"subject_id\":\"pi_abcdef12\",\"status\":\"NoFinalResult\",\"source\":\"MISSING_FINAL\","
                + "\"identity_basis\":\"REQUEST_ONLY\",\"environment\":\"LIVE\",\"label\":\"Final Result Not Supplied by Dojo\","
                + "\"intent_status\":\"Created\",\"session_status\":\"Unknown\",\"intent_read\":\"RECEIVED\",\"session_read\":\"CLIENT_ERROR\","
                + "\"intent_http\":200,\"intent_id\":\"pi_abcdef12\",\"session_id\":\"ts_abcdef12\",\"reference\":\"" + REF + "\","
                + "\"local_bill_id\":42}", row(0));
    }
}
