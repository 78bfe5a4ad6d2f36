/*
 * Turns Dojo payment API responses and local payment events into JSON observation rows and hands
 * each row to a Sink. observe picks a branch by request path and builds intent, session or refund
 * rows. When no usable response exists, unconfirmed records just the request. capture and
 * missingFinal build rows from a pending card payment. Every identifier passes through
 * Observations.id or ref, and any value that fails their checks becomes empty and is left out of
 * the row. All exceptions are swallowed, so callers never see a failure from this class.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable result handed to a Sink, keeping the three key fields plus the whole row as serialized
 * text.
 */
public final class DojoObservedOutcome {
  /**
   * The constant's name() becomes the row's "kind" value.
   */
  private enum Type {
    INTENT,
    SESSION,
    REFUND,
    ATTEMPT,
    VERIFIED_CAPTURE,
    LOCAL_CAPTURE_RECORDED,
    LOCAL_RECORD_FAILED
  }

  /**
   * Used with matches(), so the whole string must be a hyphenated 8-4-4-4-12 hex UUID; it
   * validates check ids and transaction ids.
   */
  private static final Pattern UUID = Pattern.compile(
      "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
  /**
   * Accepts whole references such as MEGAL-12-<uuid> or MEGAL-TEST-12-<13 digits>.
   */
  private static final Pattern REF = Pattern.compile(
      "MEGAL-(?:TEST-)?[0-9]{1,10}-(?:" + UUID.pattern() + "|[0-9]{13})");
  /**
   * Checks only the shape; id() then requires one of the caller's prefixes, so a valid "ts_abc123"
   * still gives "" when only "pi_" is allowed.
   */
  private static final Pattern PROVIDER = Pattern.compile("(?:pi|ts|tm|rfnd|rf)_[A-Za-z0-9_-]{6,120}");
  /**
   * Used with find(), so a match anywhere rejects the value. Any run of 13 or more digits matches:
   * a 20-digit run fails at its first digit but matches from the second. So "pi_" followed by 12
   * digits passes and 13 digits is rejected.
   */
  private static final Pattern UNSAFE = Pattern.compile(
      "(?i)(?:sk_|pk_|secret_|bearer_|basic_|[0-9]{13,19}(?![0-9]))");
  /**
   * An account value is emitted as a fingerprint only if it is exactly 64 hex characters.
   */
  private static final Pattern HASH = Pattern.compile("[a-fA-F0-9]{64}");
  /**
   * Canonical spellings; status() returns these exact casings, so rows always carry one of them or
   * "Unknown".
   */
  private static final String[] INTENT_STATES = {
      "Created", "Authorized", "Captured", "Reversed", "Refunded", "Canceled"};
  private static final String[] SESSION_STATES = {
      "InitiateRequested", "Initiated", "Authorized", "Captured", "CancelRequested", "Canceled",
      "SignatureVerificationRequired", "SignatureVerificationAccepted",
      "SignatureVerificationRejected", "Expired", "Declined"};
  private static final String[] PAYMENT_EVENTS = {
      "Created", "Authorized", "Captured", "Reversed", "Refunded", "Canceled", "Declined",
      "AuthChallenged"};

  /**
   * Exceptions thrown here are caught in deliver, so one failing row does not stop later rows from
   * the same call.
   */
  public interface Sink {
    void accept(DojoObservedOutcome outcome) throws Exception;
  }

  private final String kind;
  private final String subject;
  private final String status;
  private final String json;

  /**
   * getString throws if a key is absent; rows built by row() always carry all three.
   */
  private DojoObservedOutcome(JSONObject outcome) throws JSONException {
    kind = outcome.getString("kind");
    subject = outcome.getString("subject_id");
    status = outcome.getString("status");
    // Stored as text so toJson builds a fresh object on every call, and a caller editing it cannot
    // change this instance.
    json = outcome.toString();
  }

  public String kind() { return kind; }
  public String subjectId() { return subject; }
  public String status() { return status; }
  public JSONObject toJson() throws JSONException { return new JSONObject(json); }

  /**
   * Only JSONObject response bodies are observed. The branch order matters: "/refunds" is tested
   * before the "/payment-intents" prefix, so a refund under an intent path is not treated as an
   * intent read. Paths matching no branch produce no row.
   */
  static void observe(Sink sink, String checkId, Models.CardPaymentSettings settings, String method,
      String path, JSONObject request, String reference, Object value, int status) {
    if (sink == null || settings == null || !(value instanceof JSONObject)) return;
    try {
      Observations out = forSettings(sink, checkId, settings);
      JSONObject body = (JSONObject) value;
      String providerId = pathId(path);
      if ("/payment-intents/search".equals(path)) {
        JSONArray data = body.optJSONArray("data");
        boolean matched = false;
        // With no reference, search results are not recorded at all.
        if (reference != null && !reference.isEmpty()) {
          if (data == null) {
            unconfirmed(out, method, path, request, reference, status, "INVALID_RESPONSE");
            return;
          }
          for (int i = 0; i < data.length(); i++) {
            JSONObject intent = data.optJSONObject(i);
            // Only entries whose reference equals the requested one are recorded. A matching entry
            // without a valid pi_ id yields no row and leaves matched false, which leads to
            // NO_OUTCOME.
            if (intent != null && reference.equals(str(intent, "reference"))) {
              out.intent(intent, "", "INTENT_SEARCH_MATCH");
              matched |= !out.id(str(intent, "id"), "pi_").isEmpty();
            }
          }
          if (!matched) {
            unconfirmed(out, method, path, request, reference, status, "NO_OUTCOME");
            return;
          }
        }
      } else if (path.endsWith("/refunds")) {
        // Both the "rfnd_" and "rf_" prefixes are accepted for the refund id.
        String refundId = out.id(str(body, "refundId"), "rfnd_", "rf_");
        if (refundId.isEmpty()) {
          unconfirmed(out, method, path, request, reference, status, "INVALID_RESPONSE");
          return;
        }
        // The refund id is the subject, and the intent id comes from the path segment when it is a
        // valid pi_ id.
        JSONObject refund = out.row(Type.REFUND, refundId, "Accepted", "REFUND_RESPONSE", "RESPONSE")
            .put("refund_id", refundId);
        put(refund, "intent_id", out.id(providerId, "pi_"));
        out.deliver(refund);
      } else if (path.startsWith("/payment-intents")) {
        // An empty body counts as no outcome except on GET. An empty GET body still reaches
        // intent(), which emits an "Unknown" REQUEST_ONLY row if the path holds a valid intent id.
        if (body.length() == 0 && !"GET".equals(method)) {
          unconfirmed(out, method, path, request, reference, status, "NO_OUTCOME");
          return;
        }
        // Runs before the validity check. When neither the path nor the body has a valid pi_ id,
        // intent() delivers nothing, so only the unconfirmed row follows and no duplicate is
        // emitted.
        out.intent(body, out.id(providerId, "pi_"), "INTENT_RESPONSE");
        if (out.id(providerId, "pi_").isEmpty() && out.id(str(body, "id"), "pi_").isEmpty()) {
          unconfirmed(out, method, path, request, reference, status, "INVALID_RESPONSE");
          return;
        }
      } else if (path.startsWith("/terminal-sessions")) {
        // Read from the request before the response is handled, so the session row can carry the
        // intent the request named.
        String requestedIntent = requestedIntent(out, request);
        if (out.id(providerId, "ts_").isEmpty() && out.id(str(body, "id"), "ts_").isEmpty()) {
          unconfirmed(out, method, path, request, reference, status, "INVALID_RESPONSE");
          return;
        }
        // The reference is passed as "", so session rows from this branch never carry one.
        out.session(body, out.id(providerId, "ts_"), requestedIntent, "", "SESSION_RESPONSE");
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Entry point for requests that got no usable response, such as transport errors; it builds the
   * same context as observe.
   */
  static void unconfirmed(Sink sink, String checkId, Models.CardPaymentSettings settings,
      String method, String path, JSONObject request, String reference, int status, String error) {
    if (sink == null || settings == null) return;
    try {
      unconfirmed(forSettings(sink, checkId, settings), method, path, request, reference, status,
          error);
    } catch (Exception ignored) {
    }
  }

  private static void unconfirmed(Observations out, String method, String path, JSONObject request,
      String reference, int status, String error) throws JSONException {
    String provider = pathId(path);
    String intent = out.id(provider, "pi_");
    String session = out.id(provider, "ts_");
    // When a request body exists, the reference is taken from it and the reference argument is
    // ignored; search always uses the argument.
    String foreign = out.ref(request == null ? reference : str(request, "reference"));
    if ("/payment-intents/search".equals(path)) foreign = out.ref(reference);
    String requestedIntent = requestedIntent(out, request);
    if (intent.isEmpty()) intent = requestedIntent;
    // Example: POST "/terminal-sessions" whose details.sale.paymentIntentId is "pi_abc123". The
    // path id is empty, so session is "", intent becomes "pi_abc123", and the exact path forces
    // ATTEMPT with subject "pi_abc123".
    Type kind =
        !session.isEmpty() ? Type.SESSION
            : intent.isEmpty() || "/terminal-sessions".equals(path) || path.endsWith("/refunds")
            ? Type.ATTEMPT : Type.INTENT;
    String subject = !session.isEmpty() ? session : !intent.isEmpty() ? intent : foreign;
    // Without any valid session, intent or reference, nothing is recorded.
    if (subject.isEmpty()) return;
    JSONObject row = out.row(kind, subject, "Unresolved", "REQUEST_UNCONFIRMED", "REQUEST_ONLY");
    put(row, "session_id", session);
    put(row, "intent_id", intent);
    put(row, "reference", foreign);
    // A code outside 100–599, such as 0 for no response, gives response_received false and no
    // http_code.
    row.put("response_received", status >= 100 && status <= 599);
    if (status >= 100 && status <= 599) row.put("http_code", status);
    row.put("observation_error", error).put("operation", requestOperation(method, path));
    out.deliver(row);
  }

  /**
   * Records a capture only for an active DOJO payment with a positive bill id, a captured session
   * whose id equals clientTransactionId, and a matching terminal. The terminal check is skipped
   * when the session reports no terminal.
   */
  static void capture(Sink sink, String checkId, Models.PendingCardPayment pending,
      DojoPaymentsClient.PaymentIntent intent, DojoPaymentsClient.TerminalSession session,
      String source) {
    try {
      if (sink == null || pending == null || intent == null || session == null || !pending.active
          || pending.billId <= 0 || !"DOJO".equalsIgnoreCase(pending.provider)
          || !session.captured() || !session.id.equals(pending.clientTransactionId)
          || session.terminalId != null && !session.terminalId.isEmpty()
          && !session.terminalId.equals(pending.dojoTerminal)) return;
      long capturedTip = DojoCaptureAmounts.verifiedTip(intent, pending);
      boolean test = DojoEnvironmentPolicy.isSandboxPayment(pending)
          || DojoEnvironmentPolicy.isSandboxIdentifiers(session.id, intent.id);
      // Any source other than the two named values becomes LOCAL_RECORD_FAILED.
      Type type = "CAPTURE_VALIDATION".equals(source) ? Type.VERIFIED_CAPTURE
          : "LOCAL_TENDER_COMMIT".equals(source) ? Type.LOCAL_CAPTURE_RECORDED
          : Type.LOCAL_RECORD_FAILED;
      // Sandbox payments are recorded only as verified captures, never as local tender results.
      if (type != Type.VERIFIED_CAPTURE && test) return;
      // The API key and reseller id are passed as empty here, so permitted() accepts everything
      // and only the pattern checks apply.
      Observations out = new Observations(sink, checkId,
          test ? "SANDBOX" : pending.dojoEnvironment, pending.dojoAccount, "", "");
      String intentId = out.id(intent.id, "pi_");
      String sessionId = out.id(session.id, "ts_");
      if (intentId.isEmpty() || sessionId.isEmpty()) return;
      JSONObject row = out.row(type, intentId,
          type == Type.LOCAL_RECORD_FAILED ? "FailedToRecord" : "Captured", source, "VALIDATED")
          .put("intent_id", intentId).put("session_id", sessionId).put("local_bill_id", pending.billId);
      put(row, "terminal_id", out.id(session.terminalId, "tm_"));
      put(row, "reference", out.ref(intent.reference));
      // minor() drops values that are not Integer or Long or that fall outside its range, so a
      // field may be absent.
      minor(row, "amount_minor", intent.amountMinor);
      minor(row, "tip_minor", capturedTip);
      minor(row, "total_minor", intent.totalMinor);
      put(row, "currency", currency(intent.currency));
      out.deliver(row);
    } catch (Exception ignored) {
    }
  }

  /**
   * Records that neither the intent read nor the session read reached a final state; any final
   * state on either side returns without a row.
   */
  static void missingFinal(Sink sink, String checkId, Models.PendingCardPayment pending,
      String intentStatus, String sessionStatus, String intentRead, int intentHttp,
      String sessionRead, int sessionHttp) {
    if (sink == null || pending == null || !"DOJO".equalsIgnoreCase(pending.provider)) return;
    try {
      // A null status becomes "", and status() maps that to "Unknown".
      String intent = status(intentStatus == null ? "" : intentStatus, INTENT_STATES);
      String session = status(sessionStatus == null ? "" : sessionStatus, SESSION_STATES);
      if ("Captured".equals(intent) || "Refunded".equals(intent) || "Reversed".equals(intent)
          || "Canceled".equals(intent) || "Captured".equals(session) || "Canceled".equals(session)
          || "Declined".equals(session)) return;
      Observations out = new Observations(sink, checkId,
          DojoEnvironmentPolicy.isSandboxPayment(pending) ? "SANDBOX" : pending.dojoEnvironment,
          pending.dojoAccount, "", "");
      String intentId = out.id(pending.checkoutId, "pi_");
      String sessionId = out.id(pending.clientTransactionId, "ts_");
      String foreign = out.ref(pending.foreignTransactionId);
      // The subject is chosen in this order: intent id first, then session id, then reference.
      String subject = !intentId.isEmpty() ? intentId : !sessionId.isEmpty() ? sessionId : foreign;
      if (subject.isEmpty()) return;
      JSONObject row = out.row(Type.ATTEMPT, subject, "NoFinalResult", "MISSING_FINAL",
          "REQUEST_ONLY").put("label", "Final Result Not Supplied by Dojo").put("intent_status", intent)
          .put("session_status", session).put("intent_read", readEnum(intentRead))
          .put("session_read", readEnum(sessionRead));
      // HTTP codes are written only when they are plausible status codes (100–599).
      if (intentHttp >= 100 && intentHttp <= 599) row.put("intent_http", intentHttp);
      if (sessionHttp >= 100 && sessionHttp <= 599) row.put("session_http", sessionHttp);
      put(row, "intent_id", intentId);
      put(row, "session_id", sessionId);
      put(row, "reference", foreign);
      if (pending.billId > 0) row.put("local_bill_id", pending.billId);
      out.deliver(row);
    } catch (Exception ignored) {
    }
  }

  /**
   * Any value not in the list, null included, is reported as CLIENT_ERROR.
   */
  private static String readEnum(String value) {
    for (String item : new String[] {"NOT_REQUESTED", "RECEIVED", "EMPTY", "INVALID_RESPONSE",
        "HTTP_ERROR", "TIMEOUT", "DNS", "TLS", "CONNECT", "IO_ERROR", "CLIENT_ERROR"}) {
      if (item.equals(value)) return item;
    }
    return "CLIENT_ERROR";
  }

  /**
   * Suffixes are checked before the session prefix, so "/terminal-sessions/ts_x/cancel" gives
   * SESSION_CANCEL. Paths that are not session paths fall to intent operations by method; for
   * example, DELETE gives INTENT_CANCEL.
   */
  private static String requestOperation(String method, String path) {
    if (path.endsWith("/refunds")) return "REFUND_CREATE";
    if (path.endsWith("/search")) return "INTENT_SEARCH";
    if (path.endsWith("/cancel")) return "SESSION_CANCEL";
    if (path.endsWith("/signature")) return "SIGNATURE";
    if (path.startsWith("/terminal-sessions")) return "GET".equals(method)
        ? "SESSION_READ" : "SESSION_CREATE";
    return "GET".equals(method) ? "INTENT_READ"
        : "DELETE".equals(method) ? "INTENT_CANCEL" : "INTENT_CREATE";
  }

  /**
   * The account identity is computed only when an API key is set. The raw key and reseller id go
   * into the context so permitted() can reject any value containing them.
   */
  private static Observations forSettings(Sink sink, String checkId,
      Models.CardPaymentSettings settings) throws Exception {
    String account = settings.dojoApiKey == null || settings.dojoApiKey.trim().isEmpty() ? ""
        : DojoPaymentsClient.accountIdentity(settings);
    return new Observations(sink, checkId, settings.dojoEnvironment, account,
        settings.dojoApiKey, settings.dojoResellerId);
  }

  /**
   * "sale" is checked before "matchedRefund". The first object present decides the result, so an
   * invalid sale id returns "" without looking at matchedRefund.
   */
  private static String requestedIntent(Observations out, JSONObject request) {
    JSONObject details = request == null ? null : request.optJSONObject("details");
    if (details == null) return "";
    for (String key : new String[] {"sale", "matchedRefund"}) {
      JSONObject value = details.optJSONObject(key);
      if (value != null) return out.id(str(value, "paymentIntentId"), "pi_");
    }
    return "";
  }

  /**
   * Per-call context: "at" is read once, so every row from one call shares the same
   * observed_at_ms.
   */
  private static final class Observations {
    final long at = System.currentTimeMillis();
    final Sink sink;
    final String check;
    final String env;
    final String account;
    final String secret;
    final String reseller;

    Observations(Sink sink, String checkId, String env, String account, String secret,
        String reseller) {
      this.sink = sink;
      check = checkId == null ? "" : checkId;
      // Any environment other than SANDBOX or LIVE, null included, is recorded as UNKNOWN.
      this.env = "SANDBOX".equalsIgnoreCase(env) ? "SANDBOX"
          : "LIVE".equalsIgnoreCase(env) ? "LIVE" : "UNKNOWN";
      this.account = account == null ? "" : account;
      this.secret = secret == null ? "" : secret.trim();
      this.reseller = reseller == null ? "" : reseller.trim();
    }

    JSONObject row(Type kind, String subject, String status, String source, String basis)
        throws JSONException {
      JSONObject row = new JSONObject().put("kind", kind.name()).put("subject_id", subject)
          .put("status", status).put("source", source).put("identity_basis", basis)
          .put("observed_at_ms", at).put("environment", env);
      // check_id is added only when it is a UUID, and the account only when it is a 64-hex value;
      // the account is lowercased so its fingerprint has one spelling.
      if (UUID.matcher(check).matches() && permitted(check)) row.put("check_id", check);
      if (HASH.matcher(account).matches() && permitted(account))
        row.put("account_fingerprint", account.toLowerCase(Locale.ROOT));
      return row;
    }

    // Rejects values that contain the configured API key or reseller id.
    boolean permitted(String value) {
      return (secret.isEmpty() || !value.contains(secret))
          && (reseller.isEmpty() || !value.contains(reseller));
    }

    /**
     * Example: id("pi_abc123", "pi_") returns "pi_abc123", but id("pi_ab", "pi_") returns ""
     * because PROVIDER needs at least 6 characters after the underscore.
     */
    String id(String value, String... prefixes) {
      if (value == null || !PROVIDER.matcher(value).matches()
          || UNSAFE.matcher(value).find() || !permitted(value)) return "";
      for (String prefix : prefixes) if (value.startsWith(prefix)) return value;
      return "";
    }

    /**
     * References longer than 60 characters are rejected before the pattern is tried.
     */
    String ref(String value) {
      return value != null && value.length() <= 60 && REF.matcher(value).matches()
          && permitted(value) ? value : "";
    }

    /**
     * A row missing kind, subject_id or status would fail in the constructor and be dropped
     * silently.
     */
    void deliver(JSONObject row) {
      try { sink.accept(new DojoObservedOutcome(row)); } catch (Exception ignored) { }
    }

    /**
     * Without a valid pi_ id in the body, the row falls back to requestedId with status "Unknown",
     * the parsed status goes into reported_status, and events and session history are skipped.
     */
    void intent(JSONObject intent, String requestedId, String source) throws JSONException {
      String providerId = id(str(intent, "id"), "pi_");
      String subject = providerId.isEmpty() ? requestedId : providerId;
      if (subject.isEmpty()) return;
      String reported = status(str(intent, "status"), INTENT_STATES);
      String foreign = ref(str(intent, "reference"));
      JSONObject row = row(Type.INTENT, subject, providerId.isEmpty() ? "Unknown" : reported, source,
          providerId.isEmpty() ? "REQUEST_ONLY" : "RESPONSE");
      row.put("intent_id", subject).put("response_received", true)
          .put("status_supplied", !str(intent, "status").isEmpty());
      put(row, "reference", foreign);
      if (providerId.isEmpty()) {
        row.put("reported_status", reported);
      } else if (!requestedId.isEmpty() && !requestedId.equals(providerId)) {
        row.put("request_subject_id", requestedId);
      }
      money(row, "amount_minor", "currency", intent.optJSONObject("amount"));
      money(row, "tip_minor", "tip_currency", intent.optJSONObject("tipsAmount"));
      money(row, "total_minor", "total_currency", intent.optJSONObject("totalAmount"));
      minor(row, "refunded_minor", intent.opt("refundedAmount"));
      // updatedAt is preferred, and createdAt is used only when updatedAt does not parse.
      timestamp(row, str(intent, "updatedAt"), str(intent, "createdAt"));
      JSONObject paymentDetails = intent.optJSONObject("paymentDetails");
      if (paymentDetails != null) transaction(row, str(paymentDetails, "transactionId"));
      deliver(row);
      if (providerId.isEmpty()) return;
      JSONArray events = intent.optJSONArray("paymentEvents");
      if (events != null) for (int i = 0; i < events.length(); i++) {
        JSONObject event = events.optJSONObject(i);
        if (event == null) continue;
        // Each payment event becomes its own row under the same intent subject, with the event
        // type as its status.
        JSONObject eventRow = row(Type.INTENT, subject, status(str(event, "eventType"), PAYMENT_EVENTS),
            "INTENT_PAYMENT_EVENT", "RESPONSE").put("intent_id", subject);
        put(eventRow, "reference", foreign);
        transaction(eventRow, str(event, "transactionId"));
        timestamp(eventRow, str(event, "transactionDateTime"));
        deliver(eventRow);
      }
      JSONArray history = intent.optJSONArray("terminalSessionHistory");
      if (history != null) for (int i = 0; i < history.length(); i++) {
        JSONObject entry = history.optJSONObject(i);
        JSONObject session = entry == null ? null : entry.optJSONObject("terminalSession");
        // Nested sessions get no requested id, so an entry without a valid ts_ id is dropped. The
        // parent intent and reference are passed down.
        if (session != null) session(session, "", subject, foreign, "INTENT_SESSION_HISTORY");
      }
    }

    void session(JSONObject session, String requestedId, String salePaymentIntentId, String foreign,
        String source) throws JSONException {
      String providerId = id(str(session, "id"), "ts_");
      String subject = providerId.isEmpty() ? requestedId : providerId;
      if (subject.isEmpty()) return;
      String reported = status(str(session, "status"), SESSION_STATES);
      String terminalId = id(str(session, "terminalId"), "tm_");
      JSONObject details = session.optJSONObject("details");
      String type = "";
      String saleIntent = "";
      if (details != null) {
        // Only Sale and MatchedRefund details name an intent; UnlinkedRefund and unknown types
        // leave saleIntent empty.
        type = status(str(details, "sessionType"), new String[] {"Sale", "MatchedRefund", "UnlinkedRefund"});
        JSONObject detail = "Sale".equals(type) ? details.optJSONObject("sale")
            : "MatchedRefund".equals(type) ? details.optJSONObject("matchedRefund") : null;
        saleIntent = detail == null ? "" : id(str(detail, "paymentIntentId"), "pi_");
      }
      JSONObject row = row(Type.SESSION, subject, providerId.isEmpty() ? "Unknown" : reported, source,
          providerId.isEmpty() ? "REQUEST_ONLY" : "RESPONSE");
      row.put("session_id", subject).put("response_received", true)
          .put("status_supplied", !str(session, "status").isEmpty());
      put(row, "terminal_id", terminalId);
      put(row, "session_type", type);
      if (providerId.isEmpty()) {
        row.put("reported_status", reported);
      } else {
        // For sessions nested in an intent's history, the parent intent is used when the details
        // name none. Otherwise a parent that differs is recorded as requested_intent_id.
        String resolvedIntent =
            saleIntent.isEmpty() && "INTENT_SESSION_HISTORY".equals(source) ? salePaymentIntentId : saleIntent;
        put(row, "intent_id", resolvedIntent);
        if (!salePaymentIntentId.isEmpty() && !salePaymentIntentId.equals(resolvedIntent)) {
          row.put("requested_intent_id", salePaymentIntentId);
        }
        // Reassigned so the status-event rows below carry the same resolved intent as the main
        // row.
        saleIntent = resolvedIntent;
        put(row, "reference", foreign);
        if (!requestedId.isEmpty() && !requestedId.equals(providerId))
          row.put("request_subject_id", requestedId);
      }
      timestamp(row, str(session, "updatedAt"), str(session, "createdAt"));
      deliver(row);
      if (providerId.isEmpty()) return;
      JSONArray statusEvents = session.optJSONArray("statusEvents");
      if (statusEvents != null) for (int i = 0; i < statusEvents.length(); i++) {
        JSONObject event = statusEvents.optJSONObject(i);
        if (event == null) continue;
        JSONObject eventRow = row(Type.SESSION, subject,
            status(str(event, "status"), SESSION_STATES), "SESSION_STATUS_EVENT", "RESPONSE")
            .put("session_id", subject);
        put(eventRow, "session_type", type);
        put(eventRow, "terminal_id", terminalId);
        put(eventRow, "intent_id", saleIntent);
        if (!salePaymentIntentId.isEmpty() && !salePaymentIntentId.equals(saleIntent)) {
          eventRow.put("requested_intent_id", salePaymentIntentId);
        }
        timestamp(eventRow, str(event, "createdAt"));
        deliver(eventRow);
      }
    }

    /**
     * Transaction ids are kept only when they are UUIDs.
     */
    private void transaction(JSONObject row, String value) throws JSONException {
      if (UUID.matcher(value).matches() && permitted(value)) row.put("transaction_id", value);
    }
  }

  /**
   * Example: "/payment-intents/pi_abc/refunds" splits into "", "payment-intents", "pi_abc",
   * "refunds", and the result is "pi_abc". A path with fewer than three parts gives "".
   */
  private static String pathId(String path) {
    String[] parts = path.split("[/?]", 5);
    return parts.length >= 3 ? parts[2] : "";
  }

  private static String status(String value, String[] allowed) {
    // The spelling "Cancelled" is folded into "Canceled" before matching; anything not in the list
    // becomes "Unknown".
    if ("Cancelled".equalsIgnoreCase(value)) value = "Canceled";
    for (String item : allowed) if (item.equalsIgnoreCase(value)) return item;
    return "Unknown";
  }

  /**
   * Missing or non-string values become "", which the id, ref and status helpers treat as invalid.
   */
  private static String str(JSONObject object, String name) {
    Object value = object.opt(name);
    return value instanceof String ? (String) value : "";
  }

  /**
   * Empty values are left out, so rejected identifiers never appear as blank fields.
   */
  private static void put(JSONObject object, String name, String value) throws JSONException {
    if (value != null && !value.isEmpty()) object.put(name, value);
  }

  /**
   * The first value of 20–35 characters that Instant.parse accepts wins and is rewritten in
   * Instant's canonical form; values that do not parse are skipped.
   */
  private static void timestamp(JSONObject row, String... values) throws JSONException {
    for (String value : values) if (value.length() >= 20 && value.length() <= 35) try {
      row.put("provider_at", Instant.parse(value).toString());
      return;
    } catch (DateTimeException ignored) { }
  }

  /**
   * Only Integer or Long values are kept; doubles, strings and negatives are ignored, and the
   * value must lie between 0 and 99999999999 inclusive.
   */
  private static void minor(JSONObject row, String name, Object value) throws JSONException {
    if (value instanceof Integer || value instanceof Long) {
      long amount = ((Number) value).longValue();
      if (amount >= 0 && amount <= 99999999999L) row.put(name, amount);
    }
  }

  /**
   * Only GBP and EUR are recorded, case-insensitively; any other code yields "" and is then
   * omitted.
   */
  private static String currency(String value) {
    if ("GBP".equalsIgnoreCase(value)) return "GBP";
    if ("EUR".equalsIgnoreCase(value)) return "EUR";
    return "";
  }

  /**
   * The amount and its currency are checked separately, so a row can hold an amount without a
   * currency.
   */
  private static void money(JSONObject row, String amountName, String currencyName,
      JSONObject amount) throws JSONException {
    if (amount == null) return;
    minor(row, amountName, amount.opt("value"));
    put(row, currencyName, currency(str(amount, "currencyCode")));
  }
}
