/*
 * Wraps the Dojo REST API for a till's card payments: it creates, reads, searches and cancels
 * payment intents and terminal sessions, submits signature decisions, issues refunds and lists
 * terminals. Every call funnels through exchange, which opens one HttpURLConnection per request,
 * adds the auth, version and idempotency headers, and turns the JSON reply into the mutable
 * PaymentIntent and TerminalSession holders through readIntent and readSession. Two static
 * volatile sinks, shared by every instance, receive a per-request trace and the observed or
 * unconfirmed outcome. The checkId given at construction tags every trace and outcome record from
 * that instance.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DojoPaymentsClient {
  public static final String SOFTWARE_HOUSE_ID = "YOUR_SOFTWARE_HOUSE_ID";
  private static final String BASE_URL = "https://api.dojo.tech";
  private static final String API_VERSION = "2026-02-27";
  /**
   * Used as both connect and read timeout for GETs under /payment-intents/ or /terminal-sessions/;
   * every other call gets a 15 s connect timeout and a read timeout taken from settings.
   */
  private static final int STATUS_TIMEOUT_MS = 4000;
  /**
   * Both sinks are static, so setting one swaps it for all clients at once; volatile lets other
   * threads see the swap without locking.
   */
  private static volatile TraceSink traceSink;
  private static volatile DojoObservedOutcome.Sink outcomeSink;
  private final String checkId;
  private final ConnectionFactory connections;

  public interface TraceSink { void record(JSONObject entry); }
  public static void setTraceSink(TraceSink sink) { traceSink = sink; }
  public static void setOutcomeSink(DojoObservedOutcome.Sink sink) { outcomeSink = sink; }
  /**
   * The three capture recorders differ only in the stage label they hand to
   * DojoObservedOutcome.capture.
   */
  public static void recordVerifiedCapture(String checkId, Models.PendingCardPayment p,
      PaymentIntent i, TerminalSession s) { DojoObservedOutcome.capture(outcomeSink, checkId, p, i, s, "CAPTURE_VALIDATION"); }
  public static void recordLocalCaptureApplied(String checkId, Models.PendingCardPayment p,
      PaymentIntent i, TerminalSession s) { DojoObservedOutcome.capture(outcomeSink, checkId, p, i, s, "LOCAL_TENDER_COMMIT"); }
  public static void recordLocalCaptureFailed(String checkId, Models.PendingCardPayment p,
      PaymentIntent i, TerminalSession s) { DojoObservedOutcome.capture(outcomeSink, checkId, p, i, s, "LOCAL_TENDER_FAILURE"); }
  public static void recordMissingFinal(String checkId, Models.PendingCardPayment p, String intentId,
      String sessionId, String detail, int attempts, String phase, int status) {
    DojoObservedOutcome.missingFinal(outcomeSink, checkId, p, intentId, sessionId, detail, attempts, phase, status); }
  /**
   * Lets package code supply its own connections in place of URL.openConnection.
   */
  interface ConnectionFactory { HttpURLConnection open(URL url) throws Exception; }
  /**
   * The no-argument form tags every trace and outcome with an empty checkId.
   */
  public DojoPaymentsClient() { this(""); }
  public DojoPaymentsClient(String checkId) {
    this((url) -> (HttpURLConnection) url.openConnection(), checkId);
  }
  DojoPaymentsClient(ConnectionFactory connections) { this(connections, ""); }
  DojoPaymentsClient(ConnectionFactory connections, String checkId) {
    this.connections = connections; this.checkId = checkId;
  }

  /**
   * Prefers properties.tid and falls back to the top-level id when properties is missing or has no
   * tid, e.g. {"id":"tm_x","properties":{}} gives "tm_x".
   */
  public static String terminalName(JSONObject terminal) {
    JSONObject properties = terminal.optJSONObject("properties");
    if (properties == null) return terminal.optString("id");
    return properties.optString("tid", terminal.optString("id"));
  }

  /**
   * All strings default to empty and amountMinor to -1, which stays when the session is not a
   * matched refund or its amount has no value.
   */
  public static final class TerminalSession {
    public String id = "", status = "", terminalId = "", notification = "", type = "", intentId = "";
    public String currency = ""; public long amountMinor = -1;
    public boolean captured() { return "CAPTURED".equalsIgnoreCase(status); }
    /**
     * Uppercased with a fixed locale so the comparison does not depend on the machine's default;
     * an empty or unknown status is neither pending nor captured.
     */
    public boolean pending() { String s = status.toUpperCase(Locale.UK);
      return "INITIATEREQUESTED".equals(s) || "INITIATED".equals(s) || "CANCELREQUESTED".equals(s); }
    public boolean signatureRequired() { return "SIGNATUREVERIFICATIONREQUIRED".equalsIgnoreCase(status); }
  }

  /**
   * Absent totals and refunded amounts stay -1; amountMinor stays 0 when the reply has no amount
   * object but becomes -1 when the object lacks a value.
   */
  public static final class PaymentIntent {
    public String id = "", status = "", reference = "", currency = "", tipCurrency = "";
    public String totalCurrency = "";
    public long amountMinor, tipMinor, totalMinor = -1, refundedMinor = -1;
    public final List<TerminalSession> sessions = new ArrayList<>();
    public boolean captured() { return "CAPTURED".equalsIgnoreCase(status); }
  }

  /**
   * The body carries at most the first 60 characters of reference, while the full reference is
   * sent as the idempotency key, e.g. a 75-character reference gives a 60-character body field and
   * a 75-character key.
   */
  public PaymentIntent createPaymentIntent(Models.CardPaymentSettings s, long total,
      String reference, String description) throws Exception {
    JSONObject amount = new JSONObject().put("value", total).put("currencyCode", s.dojoCurrency);
    JSONObject body = new JSONObject()
        .put("captureMode", "Auto").put("amount", amount)
        .put("reference", reference.substring(0, Math.min(60, reference.length())))
        .put("description", description).put("paymentMethods", new JSONArray().put("Card"));
    return readIntent(request(s, "POST", "/payment-intents", body, reference));
  }

  public TerminalSession createTerminalSession(Models.CardPaymentSettings s, String intentId) throws Exception {
    JSONObject details = new JSONObject().put("sessionType", "Sale")
        .put("sale", new JSONObject().put("paymentIntentId", intentId));
    JSONObject body = new JSONObject().put("terminalId", s.dojoTerminalId).put("details", details);
    // The intent id doubles as the idempotency key, so repeating the call for the same intent
    // sends the same key.
    return readSession(request(s, "POST", "/terminal-sessions", body, intentId));
  }

  public TerminalSession createMatchedRefund(Models.CardPaymentSettings s, String intentId,
      long minor, String currency) throws Exception {
    JSONObject details = new JSONObject().put("sessionType", "MatchedRefund")
        .put("matchedRefund", new JSONObject().put("paymentIntentId", intentId)
            .put("amount", new JSONObject().put("value", minor).put("currencyCode", currency)));
    JSONObject body = new JSONObject().put("terminalId", s.dojoTerminalId).put("details", details);
    // No idempotency key is sent, so the IdempotencyKey header is left off.
    return readSession(request(s, "POST", "/terminal-sessions", body, ""));
  }

  public TerminalSession getTerminalSession(Models.CardPaymentSettings s, String id) throws Exception {
    // pathId rejects a bad id before any connection is opened; this GET counts as a live status
    // call and so gets the short timeouts.
    return readSession(request(s, "GET", "/terminal-sessions/" + pathId(id), null, ""));
  }

  public PaymentIntent getPaymentIntent(Models.CardPaymentSettings s, String id) throws Exception {
    // returnCanceled=true is part of the path, which still starts with /payment-intents/, so the
    // short status timeouts apply here too.
    return readIntent(request(s, "GET", "/payment-intents/" + pathId(id) + "?returnCanceled=true", null, ""));
  }

  /**
   * Hashes environment plus the trimmed key, so keys differing only by surrounding whitespace give
   * the same identity; the result is 64 lowercase hex characters.
   */
  public static String accountIdentity(Models.CardPaymentSettings s) throws Exception {
    byte[] raw = MessageDigest.getInstance("SHA-256")
        .digest((s.dojoEnvironment + ":" + s.dojoApiKey.trim()).getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // Masking with 0xff formats each byte as unsigned, so a byte of -1 becomes "ff" and not a
    // sign-extended value.
    for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  /**
   * Searches from five minutes before the pending payment's createdAt, read as epoch millis and
   * clamped at zero, e.g. createdAt "1000000" gives a start of 700000 ms; a non-numeric createdAt
   * makes parseLong throw.
   */
  public PaymentIntent findPaymentIntent(Models.CardPaymentSettings s,
      Models.PendingCardPayment p) throws Exception {
    long created = Long.parseLong(p.createdAt);
    JSONObject body = new JSONObject()
        .put("startDate", Instant.ofEpochMilli(Math.max(0, created - 5 * 60_000)).toString())
        .put("cursor", new JSONObject().put("limit", 100));
    // Calls exchange directly so the foreign transaction id reaches the trace and outcome records
    // as the reference; no idempotency key is sent.
    JSONObject page = (JSONObject) exchange(s, "POST", "/payment-intents/search",
        body, "", false, p.foreignTransactionId);
    // Only one page of up to 100 is read, so any next-page cursor other than empty or the literal
    // "null" aborts, because a match could sit on a later page.
    String after = page.optString("after", "");
    if (!after.isEmpty() && !"null".equals(after))
      throw new Exception("Dojo recovery search has more results. Keep pending for review.");
    JSONArray data = page.optJSONArray("data");
    if (data == null) throw new Exception("Dojo recovery search response is incomplete. Keep pending.");
    PaymentIntent found = null;
    for (int i = 0; i < data.length(); i++) {
      JSONObject item = data.optJSONObject(i);
      // Matching needs the reference to equal foreignTransactionId exactly; the same intent listed
      // twice is accepted, and two different ids throw.
      if (item == null || !p.foreignTransactionId.equals(item.optString("reference", ""))) continue;
      if (found != null && !found.id.equals(item.optString("id", "")))
        throw new Exception("Multiple Dojo intents match. Keep pending for review.");
      found = readIntent(item);
    }
    if (found == null) return null;
    // The match is fetched again by id so its full session history and refund figures come from a
    // direct read instead of the search item.
    return getPaymentIntent(s, found.id);
  }
  public void cancelPaymentIntent(Models.CardPaymentSettings s, String id) throws Exception {
    request(s, "DELETE", "/payment-intents/" + pathId(id), null, "");
  }
  public void cancelTerminalSession(Models.CardPaymentSettings s, String id) throws Exception {
    // An empty JSON object is still a body, so it is written as "{}" and the not-dispatched
    // handling in exchange applies.
    request(s, "PUT", "/terminal-sessions/" + pathId(id) + "/cancel", new JSONObject(), "");
  }
  public void submitSignature(Models.CardPaymentSettings s, String id, boolean accepted) throws Exception {
    request(s, "PUT", "/terminal-sessions/" + pathId(id) + "/signature",
        new JSONObject().put("accepted", accepted), "");
  }

  public String refund(Models.CardPaymentSettings s, String intentId, long minor,
      String idempotencyKey) throws Exception {
    JSONObject body = new JSONObject().put("amount", minor)
        .put("refundReason", "Customer refund").put("notes", "Example Till refund");
    // Unlike intent creation, amount here is a bare minor-unit number; an empty string is returned
    // when the reply has no refundId.
    return request(s, "POST", "/payment-intents/" + pathId(intentId) + "/refunds",
        body, idempotencyKey).optString("refundId", "");
  }

  public JSONArray getTerminals(Models.CardPaymentSettings s) throws Exception {
    JSONArray result = (JSONArray) exchange(s, "GET", "/terminals", null, "", true, "");
    // Lists longer than 500 are refused outright.
    if (result.length() > 500)
      throw new Exception("Dojo returned too many terminals. Contact support.");
    // Each id must be "tm_" plus 8 to 188 letters, digits, underscores or hyphens, so "tm_abc"
    // fails; an element that is not an object makes getJSONObject throw.
    for (int i = 0; i < result.length(); i++)
      if (!result.getJSONObject(i).optString("id").matches("tm_[A-Za-z0-9_-]{8,188}"))
        throw new Exception("Dojo returned an invalid terminal ID.");
    return result;
  }

  private JSONObject request(Models.CardPaymentSettings s, String method, String path,
      JSONObject body, String key) throws Exception {
    return (JSONObject) exchange(s, method, path, body, key, false, "");
  }

  /**
   * phase records the last stage reached and dispatched whether the body may have reached the
   * server; both go to trace.finish so a failure can be placed.
   */
  private Object exchange(Models.CardPaymentSettings s, String method, String path,
      JSONObject body, String key, boolean array, String reference) throws Exception {
    DojoHttpTrace trace = DojoHttpTrace.begin(traceSink, checkId, s, method,
        path, body, key, API_VERSION, reference);
    String phase = "CONFIGURE";
    HttpURLConnection c = null; boolean dispatched = false; int code = 0;
    Exception failure = null; Object result = null;
    try {
      // Checked before any connection opens, so a missing key ends in phase CONFIGURE with reason
      // CLIENT.
      if (s.dojoApiKey == null || s.dojoApiKey.trim().isEmpty())
        throw new Exception("Dojo API key is not set.");
      phase = "OPEN";
      c = connections.open(new URL(BASE_URL + path));
      phase = "CONFIGURE";
      boolean liveStatus = "GET".equals(method)
          && (path.startsWith("/payment-intents/") || path.startsWith("/terminal-sessions/"));
      int connectTimeout = liveStatus ? STATUS_TIMEOUT_MS : 15_000;
      c.setConnectTimeout(connectTimeout);
      // The configured poll timeout has a 15 s floor, e.g. 30 gives 30000 ms and 5 gives 15000 ms.
      c.setReadTimeout(liveStatus ? STATUS_TIMEOUT_MS
          : Math.max(15, s.dojoPollTimeoutSeconds) * 1000);
      // Redirects are not followed, so a 3xx reply falls into the non-2xx error branch.
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod(method);
      c.setRequestProperty("Authorization", "Basic " + s.dojoApiKey.trim());
      c.setRequestProperty("Version", API_VERSION);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("software-house-id", SOFTWARE_HOUSE_ID);
      if (!s.dojoResellerId.trim().isEmpty())
        c.setRequestProperty("reseller-id", s.dojoResellerId.trim());
      // The header is sent only for a non-empty key; request passes an empty key for most calls.
      if (key != null && !key.isEmpty()) c.setRequestProperty("IdempotencyKey", key);
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text in the
        // body is sized correctly.
        c.setFixedLengthStreamingMode(bytes.length);
        phase = "OPEN_OUTPUT";
        try (OutputStream out = c.getOutputStream()) {
          phase = "WRITE_BODY";
          // Once the output stream is open the body may already have reached the server.
          dispatched = true;
          out.write(bytes);
        }
      }
      phase = "WAIT_RESPONSE";
      // Blocks until the status line arrives; an IOException here lands in the transport handler
      // with dispatched already set whenever there was a body.
      code = c.getResponseCode();
      phase = "READ_RESPONSE";
      if (trace != null) trace.readHeaders(c);
      // getErrorStream can return null, which readAll turns into an empty string.
      InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
      String raw = readAll(stream);
      if (trace != null) trace.bodyReceived();
      if (code < 200 || code >= 300) {
        if (trace != null) trace.readError(raw);
        // The first non-empty request id header becomes the trace id.
        String requestId = "";
        for (String name : new String[] {"x-request-id", "x-correlation-id", "request-id"})
          if (!(requestId = DojoErrorDiagnostics.safeTrace(c.getHeaderField(name),
              s.dojoApiKey.trim())).isEmpty()) break;
        DojoErrorDiagnostics.Details details = DojoErrorDiagnostics.read(raw,
            requestId, s.dojoApiKey.trim());
        throw new DojoRequestException(code, DojoErrorMessage.describe(code, method, path,
            details.summary), DojoErrorDiagnostics.operation(method, path), details.summary,
            details.traceId);
      }
      phase = "PARSE_RESPONSE";
      // A blank object reply, such as from a cancel, becomes an empty JSONObject; malformed JSON
      // throws JSONException, which outcomeReason reports as INVALID_RESPONSE.
      result = array ? new JSONArray(raw)
          : raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
      // Only a parsed 2xx reply is recorded as observed; every failure path records it as
      // unconfirmed instead.
      DojoObservedOutcome.observe(outcomeSink, checkId, s, method, path, body,
          reference, result, code);
      phase = "FINISHED";
      return result;
    } catch (IOException ex) {
      failure = ex;
      DojoObservedOutcome.unconfirmed(outcomeSink, checkId, s, method, path, body,
          reference, code, "TRANSPORT");
      // With a body whose output stream never opened, the request is known not to have been sent,
      // so it is wrapped as notDispatched; bodiless calls rethrow the raw IOException.
      if (body != null && !dispatched) throw DojoRequestException.notDispatched(ex);
      throw ex;
    } catch (Exception ex) {
      failure = ex;
      DojoObservedOutcome.unconfirmed(outcomeSink, checkId, s, method, path, body,
          reference, code, outcomeReason(ex));
      throw ex;
    } finally {
      // The nested finally makes trace.finish run even when disconnect throws; result is still
      // null on any failure.
      try {
        if (c != null) c.disconnect();
      } finally {
        if (trace != null) trace.finish(result, code, phase, dispatched, failure);
      }
    }
  }

  private static PaymentIntent readIntent(JSONObject o) {
    PaymentIntent p = new PaymentIntent();
    p.id = o.optString("id", ""); p.status = o.optString("status", "");
    p.reference = o.optString("reference", "");
    JSONObject a = o.optJSONObject("amount");
    if (a != null) { p.amountMinor = a.optLong("value", -1); p.currency = a.optString("currencyCode", ""); }
    JSONObject tip = o.optJSONObject("tipsAmount");
    JSONObject total = o.optJSONObject("totalAmount");
    // With no tipsAmount object the tip is 0 in the intent's currency; an object lacking a value
    // gives -1.
    p.tipMinor = tip == null ? 0 : tip.optLong("value", -1);
    p.tipCurrency = tip == null ? p.currency : tip.optString("currencyCode", "");
    p.totalMinor = total == null ? -1 : total.optLong("value", -1);
    p.totalCurrency = total == null ? "" : total.optString("currencyCode", "");
    p.refundedMinor = o.optLong("refundedAmount", -1);
    JSONArray items = o.optJSONArray("terminalSessionHistory");
    LinkedHashMap<String, TerminalSession> sessions = new LinkedHashMap<>();
    // Sessions are deduplicated by id, keeping first-seen order.
    if (items != null) for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      JSONObject session = item == null ? null : item.optJSONObject("terminalSession");
      if (session == null) continue;
      TerminalSession mapped = readSession(session);
      // A later duplicate replaces the stored session's data but keeps the first one's position;
      // sessions without an id are dropped.
      if (!mapped.id.isEmpty()) sessions.put(mapped.id, mapped);
    }
    p.sessions.addAll(sessions.values());
    return p;
  }

  private static TerminalSession readSession(JSONObject o) {
    TerminalSession s = new TerminalSession();
    s.id = o.optString("id", ""); s.status = o.optString("status", "");
    s.terminalId = o.optString("terminalId", "");
    JSONObject d = o.optJSONObject("details");
    if (d != null) {
      s.type = d.optString("sessionType", "");
      JSONObject sale = d.optJSONObject("sale");
      if (sale != null) s.intentId = sale.optString("paymentIntentId", "");
      JSONObject refund = d.optJSONObject("matchedRefund");
      // Read after sale, so when both blocks are present the matched refund's intent id wins.
      if (refund != null) {
        s.intentId = refund.optString("paymentIntentId", "");
        JSONObject amount = refund.optJSONObject("amount");
        if (amount != null) {
          s.amountMinor = amount.optLong("value", -1);
          s.currency = amount.optString("currencyCode", "");
        }
      }
    }
    JSONArray events = o.optJSONArray("notificationEvents");
    if (events != null) {
      // The parallel arrays keep event positions aligned; an element that is not an object leaves
      // null at its index.
      String[] types = new String[events.length()];
      String[] times = new String[events.length()];
      for (int i = 0; i < types.length; i++) {
        JSONObject event = events.optJSONObject(i);
        if (event == null) continue;
        types[i] = event.optString("notificationType", "");
        times[i] = event.optString("createdAt", "");
      }
      s.notification = DojoTerminalProgress.latest(types, times);
    }
    return s;
  }

  private static String pathId(String value) throws Exception {
    // Allows 8 to 191 letters, digits, underscores or hyphens, so characters such as '/' or '?'
    // can never alter the request path.
    if (value == null || !value.matches("[A-Za-z0-9_-]{8,191}"))
      throw new Exception("Dojo reference is invalid.");
    return value;
  }

  private static String readAll(InputStream stream) throws Exception {
    if (stream == null) return "";
    StringBuilder out = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      // Lines are joined without separators, so any line breaks in the body are dropped.
      for (String line; (line = reader.readLine()) != null;) out.append(line);
    }
    return out.toString();
  }

  private static String outcomeReason(Exception ex) {
    // Any other exception that is neither malformed JSON nor an HTTP error, such as a missing key
    // or a bad id, is reported as CLIENT.
    return ex instanceof JSONException ? "INVALID_RESPONSE"
        : ex instanceof DojoRequestException ? "HTTP" : "CLIENT";
  }
}
