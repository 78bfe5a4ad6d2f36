/*
 * Checks the diagnostic trace written for each Dojo HTTP call. begin() emits a REQUEST event
 * holding a redacted summary of the body. finish() emits a result event with the same call_id,
 * carrying outcome, HTTP code, error kind, trace id and a capped response summary. readHeaders and
 * readError supply trace ids and provider codes for the events that follow them. Events go to the
 * consumer passed to begin, here a list, so list order is call order.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dratebex.model.Models;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DojoHttpTraceTest {
    /**
     * A UUID-form check id is copied into each event as check_id; a value not in that form is left
     * out of the event.
     */
    private static final String CHECK = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private final List<JSONObject> events = new ArrayList<>();
    private final Models.CardPaymentSettings settings = new Models.CardPaymentSettings();

    public DojoHttpTraceTest() {
        // The environment is given in lower case and the key with spaces, yet events report
        // "LIVE".
        settings.dojoEnvironment = "live"; settings.dojoApiKey = " sk_prod_abc "; settings.dojoResellerId = "resel77";
    }

    private DojoHttpTrace begin(String method, String path, JSONObject body, String search) {
        // Every trace here shares one bill reference, so the search test can match rows against
        // it.
        return DojoHttpTrace.begin(events::add, CHECK, settings, method, path, body, "MEGAL-7-1234567890123", "2024-02-05", search);
    }

    @Test public void sessionStartIsTracedAsARedactedRequestAndResultPair() throws JSONException {
        JSONObject body = new JSONObject().put("amount", new JSONObject().put("value", 1250).put("currencyCode", "GBP"))
                .put("terminalId", "tm_counter1").put("reference", "MEGAL-7-1234567890123").put("details", new JSONObject()
                        .put("sessionType", "Sale").put("sale", new JSONObject().put("paymentIntentId", "pi_abcdef12")));
        DojoHttpTrace trace = begin("POST", "/terminal-sessions", body, null);
        // bodyReceived() stamps body_read_at_ms; no time of status arrival is recorded on this
        // path.
        trace.bodyReceived();
        trace.finish(new JSONObject().put("id", "ts_abcdef12").put("status", "initiaterequested").put("terminalId", "tm_counter1")
                .put("createdAt", "2026-12-16T12:00:00.000Z").put("notificationEvents", new JSONArray()), 201, "BODY_READ", true, null);
        JSONObject request = events.get(0), result = events.get(1);
        assertEquals("REQUEST", request.getString("phase"));
        assertEquals("SESSION_CREATE", request.getString("operation"));
        assertEquals("LIVE", request.getString("environment"));
        assertEquals(CHECK, request.getString("check_id"));
        // The request summary keeps only named fields: whether an idempotency key is present, the
        // reference, the amount in minor units with its currency, the terminal, the session type
        // and the intent.
        assertEquals("{\"idempotency_key_present\":true,\"reference\":\"MEGAL-7-1234567890123\",\"amount_minor\":1250,"
                + "\"amount_currency\":\"GBP\",\"terminal_id\":\"tm_counter1\",\"session_type\":\"Sale\",\"intent_id\":\"pi_abcdef12\"}",
                request.getJSONObject("request").toString());
        assertEquals(request.getString("call_id"), result.getString("call_id"));
        assertEquals("HTTP_OK", result.getString("outcome"));
        assertEquals(201, result.getInt("http_code"));
        assertFalse(result.has("http_status_received_at_ms"));
        assertEquals(true, result.has("body_read_at_ms"));
        // The status is recased to "InitiateRequested", the zero millisecond fraction is dropped
        // from the timestamp, and notification events are summarized as a count, a list and a
        // truncation flag.
        assertEquals("{\"session_id\":\"ts_abcdef12\",\"terminal_id\":\"tm_counter1\",\"status\":\"InitiateRequested\","
                + "\"createdAt\":\"2026-12-16T12:00:00Z\",\"notification_events_count\":0,\"notification_events\":[],"
                + "\"notification_events_truncated\":false}", result.getJSONObject("response").toString());
    }

    @Test public void failuresAreClassifiedWithTheirTraceAndProviderCode() throws Exception {
        DojoHttpTrace trace = begin("GET", "/payment-intents/pi_abcdef12", null, null);
        // The stub connection answers header lookups without any network. The spaced x-request-id
        // is not taken as a trace, so the traceparent value is used instead.
        trace.readHeaders(new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override public String getHeaderField(String name) {
                return "x-request-id".equals(name) ? "not a trace" : "traceparent".equals(name)
                        ? "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01" : null;
            }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        });
        // Each finish on this trace emits another result event that repeats the request summary,
        // so events 1 to 3 are the three results.
        trace.finish(null, 404, "RESPONSE", false, new DojoRequestException(404, "gone"));
        // The error body supplies the trace id and provider code for later finishes. The recorded
        // code is "409" from "code", not "E123", and this trace id replaces the traceparent one.
        trace.readError("{\"traceId\":\"" + CHECK + "\",\"errorCode\":\"E123\",\"code\":409}");
        // Status 0 with a SocketTimeoutException is classed IO_ERROR TIMEOUT, and a JSONException
        // after status 200 is classed CLIENT_ERROR INVALID_JSON.
        trace.finish(null, 0, "CONNECT", false, new SocketTimeoutException());
        trace.finish(null, 200, "BODY_READ", false, new JSONException("bad"));
        assertEquals("HTTP_ERROR PROVIDER_HTTP 00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01", summary(events.get(1)));
        assertEquals("pi_abcdef12", events.get(1).getJSONObject("request").getString("intent_id"));
        assertEquals("IO_ERROR TIMEOUT " + CHECK, summary(events.get(2)));
        assertEquals("409", events.get(2).getString("provider_error_code"));
        assertEquals(0, events.get(2).getInt("http_code"));
        assertEquals("CLIENT_ERROR INVALID_JSON " + CHECK, summary(events.get(3)));
    }

    private static String summary(JSONObject event) throws JSONException {
        return event.getString("outcome") + " " + event.getString("error_kind") + " " + event.getString("trace_id");
    }

    @Test public void identifiersHoldingSecretsOrCardNumbersAreLeftOut() throws JSONException {
        // With no consumer, begin returns null and no event is made.
        assertNull(DojoHttpTrace.begin(null, CHECK, settings, "POST", "/payment-intents", null, "", "", null));
        // The terminal id contains the reseller id, the reference tail is not all digits, and the
        // intent id holds a 16-digit run. All of these are dropped, as is "accepted", leaving only
        // the amount.
        JSONObject body = new JSONObject().put("terminalId", "tm_resel77xx").put("reference", "MEGAL-7-" + "1".repeat(13) + "x")
                .put("amount", 1250).put("accepted", "true")
                .put("details", new JSONObject().put("matchedRefund", new JSONObject().put("paymentIntentId", "pi_4111111111111111")));
        // PATCH and this path match no known request, so both the method and the operation are
        // reported as UNKNOWN.
        DojoHttpTrace.begin(events::add, "not-a-uuid", settings, "PATCH", "/payment-intents/pi_ab/refunds", body, "", "v", null);
        assertEquals("{\"amount_minor\":1250}", events.get(0).getJSONObject("request").toString());
        assertEquals("UNKNOWN UNKNOWN", events.get(0).getString("operation") + " " + events.get(0).getString("method"));
        assertFalse(events.get(0).has("check_id"));
    }

    @Test public void longHistoriesAndSearchesAreCappedButCounted() throws JSONException {
        JSONArray history = new JSONArray(), rows = new JSONArray();
        // There are 12 status events; the last is Captured, and the rest carry "Odd", which the
        // summary reports as UNKNOWN.
        for (int i = 0; i < 12; i++) history.put(new JSONObject().put("status", i == 11 ? "Captured" : "Odd"));
        // Of the 120 rows, every tenth carries the searched reference, giving rows 0, 10, 20 and
        // so on as matches.
        for (int i = 0; i < 120; i++) rows.put(new JSONObject().put("id", "pi_row" + (1000 + i))
                .put("reference", i % 10 == 0 ? "MEGAL-7-1234567890123" : "MEGAL-8-1234567890123").put("status", "Created"));
        begin("GET", "/payment-intents/pi_abcdef12", null, null).finish(new JSONObject().put("statusEvents", history), 200, "BODY_READ", true, null);
        begin("POST", "/payment-intents/search", new JSONObject(), "MEGAL-7-1234567890123")
                .finish(new JSONObject().put("data", rows).put("after", 5), 200, "BODY_READ", true, null);
        JSONObject read = events.get(1).getJSONObject("response");
        assertEquals(12, read.getInt("status_events_count"));
        assertEquals(true, read.getBoolean("status_events_truncated"));
        JSONArray kept = read.getJSONArray("status_events");
        // The first four and last four of the 12 events are kept, each with its original index,
        // and the count still reports 12.
        assertEquals("[0,1,2,3,8,9,10,11]", indexes(kept));
        assertEquals("Captured", kept.getJSONObject(7).getString("status"));
        assertEquals("UNKNOWN", kept.getJSONObject(0).getString("status"));
        JSONObject search = events.get(3).getJSONObject("response");
        assertEquals("MEGAL-7-1234567890123", events.get(3).getJSONObject("request").getString("reference"));
        assertEquals(120, search.getInt("result_count"));
        // Only the first 100 rows are scanned, and 10 of them match. Eight matches are kept, the
        // second being row 10, and matches_truncated is set; more_results stays false for this
        // body.
        assertEquals(100, search.getInt("scanned_rows"));
        assertEquals(10, search.getInt("matches_in_scanned_rows"));
        assertEquals(8, search.getJSONArray("matching_rows").length());
        assertEquals("pi_row1010", search.getJSONArray("matching_rows").getJSONObject(1).getString("intent_id"));
        assertEquals(true, search.getBoolean("matches_truncated"));
        assertEquals(false, search.getBoolean("more_results"));
    }

    @Test public void terminalListIsSummarisedToEightEntries() throws JSONException {
        JSONArray terminals = new JSONArray().put(new JSONObject().put("id", "tm_counter1").put("status", "online"));
        // Nine further entries carry an intent-style id and a "Sleeping" status.
        for (int i = 0; i < 9; i++) terminals.put(new JSONObject().put("id", "pi_notterm1").put("status", "Sleeping"));
        begin("GET", "/terminals", null, null).finish(terminals, 200, "BODY_READ", true, null);
        JSONObject list = events.get(1).getJSONObject("response");
        // All 10 entries are counted but only 8 are listed. The first status is recased to
        // "Online", and each other entry loses its non-terminal id and shows status UNKNOWN.
        assertEquals(10, list.getInt("terminal_count"));
        assertEquals(8, list.getJSONArray("terminals").length());
        assertEquals("{\"terminal_id\":\"tm_counter1\",\"status\":\"Online\"}", list.getJSONArray("terminals").getString(0));
        assertEquals("{\"status\":\"UNKNOWN\"}", list.getJSONArray("terminals").getString(1));
        assertEquals(true, list.getBoolean("terminals_truncated"));
    }

    /**
     * Collects each summary's "index" field so the kept positions can be compared as one string.
     */
    private static String indexes(JSONArray summaries) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < summaries.length(); i++) out.put(summaries.getJSONObject(i).getInt("index"));
        return out.toString();
    }
}
