/*
 * Turns one Dojo API call into two redacted JSON events, a REQUEST event when begin succeeds and a
 * RESULT event from finish, and hands both to a caller-supplied sink. Every copied value must pass
 * an allowlist: ids need a known prefix and shape, statuses and types map onto fixed word lists,
 * amounts must be whole numbers in range, and times must parse as instants. Anything containing
 * the configured API key or reseller id is dropped. Between begin and finish the caller may call
 * readHeaders, bodyReceived and readError, which set fields that finish reads, so finish has to
 * come last for them to appear. Tracing failures are swallowed so they never interrupt the call.
 */
package com.dratebex;

import com.dratebex.model.Models;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Builds redacted diagnostic events for Dojo API calls; only allowlisted values are recorded.
final class DojoHttpTrace {
    /**
     * Caps every summarized list (terminals, search matches, histories) at 8 entries, while the
     * count and truncated fields still report the full size.
     */
    private static final int HISTORY_LIMIT = 8;
    private static final String UUID_TEXT = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    private static final Pattern UUID_FORMAT = Pattern.compile(UUID_TEXT);
    /**
     * Accepts a trace id in one of three shapes: a dashed UUID, 32 bare hex digits, or a
     * traceparent-style value of 2, 32, 16 and 2 hex digits.
     */
    private static final Pattern TRACE = Pattern.compile(
            "(?:" + UUID_TEXT + "|[0-9a-fA-F]{32}|[0-9a-fA-F]{2}-[0-9a-fA-F]{32}-[0-9a-fA-F]{16}-[0-9a-fA-F]{2})");
    /**
     * Shape every provider id must have: a known lowercase prefix, an underscore, then 6 to 110
     * letters, digits, underscores or dashes; id() adds the per-field prefix check on top.
     */
    private static final Pattern PROVIDER =
            Pattern.compile("(?:pi|ts|tm|rfnd|rf)_[A-Za-z0-9_-]{6,110}");
    /**
     * Only references of this form are copied into events: MEGAL-, an optional TEST-, up to ten
     * digits, then either a UUID or a 13-digit number.
     */
    private static final Pattern REFERENCE = Pattern.compile(
            "MEGAL-(?:TEST-)?[0-9]{1,10}-(?:" + UUID_TEXT + "|[0-9]{13})");
    /**
     * Found anywhere in an id, this vetoes it: key-like prefixes in any letter case, or a run of
     * 13 to 19 digits not followed by another digit.
     */
    private static final Pattern SECRET_OR_PAN = Pattern.compile(
            "(?i)(?:sk_|pk_|secret_|bearer_|basic_|[0-9]{13,19}(?![0-9]))");

    /**
     * Matching in choice() is case-insensitive, and the listed spelling is what gets recorded, so
     * Canceled and Cancelled stay distinct.
     */
    private static final String[] STATUS = {"Created", "Authorized", "Captured", "Reversed", "Refunded",
            "Canceled", "Cancelled", "InitiateRequested", "Initiated", "CancelRequested",
            "SignatureVerificationRequired", "SignatureVerificationAccepted", "SignatureVerificationRejected",
            "Expired", "Declined", "Available", "Unavailable", "Busy", "Offline", "Online"};
    private static final String[] TYPES = {"Sale", "MatchedRefund", "UnlinkedRefund"};
    private static final String[] NOTICES = {"PresentCard", "InsertCard", "SwipeCard", "TapCard",
            "CardPresented", "CardInserted", "CardRemoved", "RemoveCard", "EnterPin", "PinEntered",
            "PleaseWait", "Processing", "Authorising", "Authorizing", "Approved", "Declined",
            "SignatureRequired", "PaymentComplete", "WaitingForCard"};
    private static final String[] EVENTS = {"Created", "Authorized", "Captured", "Refunded", "Reversed",
            "Canceled", "Cancelled", "Declined", "AuthChallenged"};

    private final DojoPaymentsClient.TraceSink sink;
    /**
     * Random per instance, so the REQUEST and RESULT events of one call can be paired by call_id.
     */
    private final String callId = UUID.randomUUID().toString();
    private final String checkId;
    private final String method;
    private final String op;
    private final String version;
    private final String env;
    /**
     * Both secrets are used only by containsSecret to screen outgoing values and are never put
     * into an event.
     */
    private final String apiSecret;
    private final String resellerSecret;
    private final String searchReference;
    /**
     * Monotonic start time for duration_ms; the two wall-clock fields below stay 0 until their
     * callbacks run, and finish leaves them out while they are 0.
     */
    private final long started = System.nanoTime();
    private final JSONObject req;
    private long firstHttpStatusAt;
    private long responseBodyAt;
    /**
     * Empty means not found; readHeaders and readError overwrite these, and finish writes them
     * only when non-empty.
     */
    private String traceId = "";
    private String providerErrorCode = "";

    private DojoHttpTrace(DojoPaymentsClient.TraceSink sink, String checkId, Models.CardPaymentSettings settings,
                          String method, String path, JSONObject body, String idempotencyKey,
                          String versionIso, String searchReference) throws JSONException {
        this.sink = sink;
        // A check id that is not a dashed UUID becomes empty, and base() then leaves check_id out
        // of every event.
        this.checkId = checkId != null && UUID_FORMAT.matcher(checkId).matches() ? checkId : "";
        // choice() maps an unlisted or null method to UNKNOWN, while operation() below still
        // classifies using the raw method.
        this.method = choice(method, new String[]{"GET", "POST", "PUT", "DELETE"});
        op = operation(method, path);
        version = versionIso;
        env = choice(settings == null ? null : settings.dojoEnvironment, new String[]{"LIVE", "SANDBOX"});
        apiSecret = settings != null && settings.dojoApiKey != null ? settings.dojoApiKey.trim() : "";
        resellerSecret = settings != null && settings.dojoResellerId != null ? settings.dojoResellerId.trim() : "";
        this.searchReference = searchReference;
        // The redacted request summary is built once here, and base() copies it into each event.
        req = request(path, body, idempotencyKey);
        // A search's reference arrives as a separate argument, so it is screened and added here
        // for INTENT_SEARCH; the same value drives match counting in response().
        if ("INTENT_SEARCH".equals(op) && searchReference != null) safeReference(req, searchReference);
    }

    static DojoHttpTrace begin(DojoPaymentsClient.TraceSink sink, String checkId,
                               Models.CardPaymentSettings settings, String method, String path,
                               JSONObject body, String idempotencyKey, String versionIso,
                               String searchReference) {
        // With no sink, tracing is off and begin returns null, so callers must check for null
        // before calling readHeaders, readError or finish.
        if (sink == null) return null;
        try {
            DojoHttpTrace trace = new DojoHttpTrace(sink, checkId, settings, method, path, body,
                    idempotencyKey, versionIso, searchReference);
            trace.emit(trace.base("REQUEST"));
            return trace;
        } catch (Exception ignored) {
            return null;
        }
    }

    private JSONObject base(String phase) throws JSONException {
        JSONObject out = new JSONObject()
                .put("kind", "DOJO_API").put("phase", phase).put("call_id", callId)
                .put("at_ms", System.currentTimeMillis()).put("operation", op)
                .put("method", method).put("environment", env).put("version", version)
                .put("request", new JSONObject(req.toString()));
        if (!checkId.isEmpty()) out.put("check_id", checkId);
        return out;
    }

    private void emit(JSONObject event) {
        // Unchecked exceptions from the sink are ignored so diagnostics cannot break payment
        // handling.
        try { sink.record(event); } catch (RuntimeException ignored) { }
    }

    /**
     * Exact paths are tested before prefixes, so POST /payment-intents/search becomes
     * INTENT_SEARCH, while POST /payment-intents/pi_x/refunds falls past the read and cancel
     * checks to REFUND_CREATE; anything unmatched is UNKNOWN.
     */
    private static String operation(String method, String path) {
        if ("POST".equals(method) && "/payment-intents".equals(path)) return "INTENT_CREATE";
        if ("POST".equals(method) && "/payment-intents/search".equals(path)) return "INTENT_SEARCH";
        if ("GET".equals(method) && path.startsWith("/payment-intents/")) return "INTENT_READ";
        if ("DELETE".equals(method) && path.startsWith("/payment-intents/")) return "INTENT_CANCEL";
        if ("POST".equals(method) && path.startsWith("/payment-intents/") && path.endsWith("/refunds")) return "REFUND_CREATE";
        if ("POST".equals(method) && "/terminal-sessions".equals(path)) return "SESSION_CREATE";
        if ("GET".equals(method) && path.startsWith("/terminal-sessions/")) return "SESSION_READ";
        if ("PUT".equals(method) && path.startsWith("/terminal-sessions/") && path.endsWith("/cancel")) return "SESSION_CANCEL";
        if ("PUT".equals(method) && path.startsWith("/terminal-sessions/") && path.endsWith("/signature")) return "SIGNATURE";
        if ("GET".equals(method) && "/terminals".equals(path)) return "TERMINALS_LIST";
        return "UNKNOWN";
    }

    private JSONObject request(String path, JSONObject body, String idempotencyKey) throws JSONException {
        JSONObject req = new JSONObject();
        // Splitting on slash or question mark keeps the id at index 2:
        // /terminal-sessions/ts_abc/cancel gives an empty first part, then terminal-sessions,
        // ts_abc and cancel.
        String[] parts = path.split("[/?]", 5);
        if (parts.length > 2) {
            if ("payment-intents".equals(parts[1])) id(req, "intent_id", parts[2], "pi_");
            if ("terminal-sessions".equals(parts[1])) id(req, "session_id", parts[2], "ts_");
        }
        // Only the presence of an idempotency key is recorded, never its value.
        if (idempotencyKey != null && !idempotencyKey.isEmpty()) req.put("idempotency_key_present", true);
        if (body == null) return req;
        safeReference(req, string(body, "reference"));
        // The amount may be an object with value and currency or a bare integer; money() handles
        // the first shape, integer() the second, and each ignores the other.
        money(req, "amount", body.optJSONObject("amount"));
        integer(req, "amount_minor", body.opt("amount"));
        id(req, "terminal_id", string(body, "terminalId"), "tm_");
        JSONObject details = body.optJSONObject("details");
        if (details != null) {
            enumIf(req, "session_type", details, "sessionType", TYPES);
            JSONObject sale = details.optJSONObject("sale");
            JSONObject refund = details.optJSONObject("matchedRefund");
            // Sale and matched-refund details both name an intent; if both carry a valid id, the
            // refund's is written last and wins.
            if (sale != null) id(req, "intent_id", string(sale, "paymentIntentId"), "pi_");
            if (refund != null) {
                id(req, "intent_id", string(refund, "paymentIntentId"), "pi_");
                money(req, "amount", refund.optJSONObject("amount"));
            }
        }
        Object accepted = body.opt("accepted");
        // Only a real JSON boolean is copied, so the string "true" is skipped.
        if (accepted instanceof Boolean) req.put("accepted", body.optBoolean("accepted"));
        // time() returns early on the empty string that string() gives when startDate is absent or
        // not text.
        time(req, "search_start", string(body, "startDate"));
        return req;
    }

    /**
     * Call once the status line has arrived; it stamps the receive time and keeps the first
     * header, in the listed order, whose value passes trace().
     */
    void readHeaders(HttpURLConnection connection) {
        firstHttpStatusAt = System.currentTimeMillis();
        try {
            for (String name : new String[]{"x-request-id", "x-correlation-id", "request-id", "traceparent"}) {
                String value = trace(connection.getHeaderField(name));
                if (!value.isEmpty()) {
                    traceId = value;
                    return;
                }
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Stamps the time the response body finished reading, reported by finish as body_read_at_ms.
     */
    void bodyReceived() { responseBodyAt = System.currentTimeMillis(); }

    /**
     * Texts over 32768 characters or that are not JSON are ignored; a valid trace id found here
     * replaces one taken from the headers.
     */
    void readError(String text) {
        if (text == null || text.length() > 32768) return;
        try {
            JSONObject json = new JSONObject(text);
            for (String key : new String[]{"traceId", "correlationId", "requestId"}) {
                String value = trace(string(json, key));
                if (!value.isEmpty()) {
                    traceId = value;
                    break;
                }
            }
            for (String key : new String[]{"errorCode", "code"}) {
                Object value = json.opt(key);
                if (value instanceof String || value instanceof Number) {
                    String code = String.valueOf(value);
                    // An error code must be one to five digits, so 400 as text or number is kept
                    // and E123 is not; errorCode is tried before code.
                    if (code.matches("[0-9]{1,5}") && !containsSecret(code)) {
                        providerErrorCode = code;
                        return;
                    }
                }
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Emits the RESULT event; a status outside 100 to 599 is reported as 0, and a non-null body is
     * summarized by response().
     */
    void finish(Object body, int status, String phase, boolean writeStarted, Exception error) {
        try {
            // Outcome order matters: no error is HTTP_OK, any IOException is IO_ERROR, and
            // otherwise a received non-2xx status gives HTTP_ERROR, so a 404 with a provider
            // exception is HTTP_ERROR while a 200 with a JSONException is CLIENT_ERROR.
            JSONObject event = base("RESULT")
                    .put("duration_ms", Math.max(0L, (System.nanoTime() - started) / 1_000_000L))
                    .put("http_code", status >= 100 && status <= 599 ? status : 0)
                    .put("transport_stage", phase)
                    .put("body_write_started", writeStarted)
                    .put("outcome", error == null ? "HTTP_OK"
                            : error instanceof IOException ? "IO_ERROR"
                            : status >= 100 && (status < 200 || status >= 300) ? "HTTP_ERROR" : "CLIENT_ERROR");
            if (error != null) event.put("error_kind", errorKind(error));
            if (firstHttpStatusAt > 0) event.put("http_status_received_at_ms", firstHttpStatusAt);
            if (responseBodyAt > 0) event.put("body_read_at_ms", responseBodyAt);
            if (!traceId.isEmpty()) event.put("trace_id", traceId);
            if (!providerErrorCode.isEmpty()) event.put("provider_error_code", providerErrorCode);
            if (body != null) event.put("response", response(body));
            emit(event);
        } catch (Exception ignored) {
        }
    }

    /**
     * Summarizes by operation: a terminal array, a search page, or a single intent or session
     * object; any other body gives an empty object.
     */
    private JSONObject response(Object body) throws JSONException {
        JSONObject out = new JSONObject();
        if ("TERMINALS_LIST".equals(op) && body instanceof JSONArray) {
            JSONArray terminals = (JSONArray) body;
            out.put("terminal_count", terminals.length());
            JSONArray summaries = new JSONArray();
            for (int i = 0; i < Math.min(HISTORY_LIMIT, terminals.length()); i++) {
                JSONObject item = terminals.optJSONObject(i);
                if (item == null) continue;
                JSONObject summary = new JSONObject();
                id(summary, "terminal_id", string(item, "id"), "tm_");
                enumIf(summary, "status", item, "status", STATUS);
                summaries.put(summary);
            }
            out.put("terminals", summaries).put("terminals_truncated", terminals.length() > HISTORY_LIMIT);
            return out;
        }
        if (!(body instanceof JSONObject)) return out;
        JSONObject json = (JSONObject) body;
        if ("INTENT_SEARCH".equals(op)) {
            JSONArray rows = json.optJSONArray("data");
            if (rows != null) {
                out.put("result_count", rows.length());
                // At most 100 rows are checked for a reference equal to the searched one, and
                // every match is counted but only 8 are described; with 150 rows and 10 matches in
                // the first 100, result_count is 150, scanned_rows 100, 8 rows are listed and
                // matches_truncated is true.
                int scanned = Math.min(rows.length(), 100);
                JSONArray matches = new JSONArray();
                int matchCount = 0;
                for (int i = 0; i < scanned; i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null || searchReference == null || searchReference.isEmpty()
                            || !searchReference.equals(string(row, "reference"))) continue;
                    matchCount++;
                    if (matches.length() >= HISTORY_LIMIT) continue;
                    JSONObject match = new JSONObject();
                    id(match, "intent_id", string(row, "id"), "pi_");
                    enumIf(match, "status", row, "status", STATUS);
                    money(match, "amount", row.optJSONObject("amount"));
                    matches.put(match);
                }
                out.put("matching_rows", matches).put("matches_in_scanned_rows", matchCount)
                        .put("scanned_rows", scanned)
                        .put("matches_truncated", matchCount > HISTORY_LIMIT || rows.length() > scanned);
            }
            // more_results is true only when after is a non-empty string, so a numeric or null
            // cursor reads as false.
            out.put("more_results", json.has("after") && !json.isNull("after") && !string(json, "after").isEmpty());
            return out;
        }
        // The same id field is offered as intent_id and as session_id, and the prefix check keeps
        // it under exactly one; a valid paymentIntentId then overrides intent_id.
        id(out, "intent_id", string(json, "id"), "pi_");
        id(out, "session_id", string(json, "id"), "ts_");
        id(out, "intent_id", string(json, "paymentIntentId"), "pi_");
        // Refund ids are accepted with either the rfnd_ or the rf_ prefix.
        id(out, "refund_id", string(json, "refundId"), "rfnd_", "rf_");
        id(out, "terminal_id", string(json, "terminalId"), "tm_");
        safeReference(out, string(json, "reference"));
        enumIf(out, "status", json, "status", STATUS);
        for (String key : new String[]{"createdAt", "updatedAt", "expireAt"}) time(out, key, string(json, key));
        money(out, "amount", json.optJSONObject("amount"));
        money(out, "tip", json.optJSONObject("tipsAmount"));
        money(out, "total", json.optJSONObject("totalAmount"));
        integer(out, "refunded_minor", json.opt("refundedAmount"));
        JSONObject details = json.optJSONObject("details");
        if (details != null) {
            enumIf(out, "session_type", details, "sessionType", TYPES);
            for (String key : new String[]{"sale", "matchedRefund"}) {
                JSONObject nested = details.optJSONObject(key);
                if (nested != null) id(out, "intent_id", string(nested, "paymentIntentId"), "pi_");
            }
        }
        // Only session history entries wrap their data in a terminalSession object, hence the
        // flag.
        addHistory(out, "session_history", json.optJSONArray("terminalSessionHistory"), true);
        addHistory(out, "status_events", json.optJSONArray("statusEvents"), false);
        addHistory(out, "notification_events", json.optJSONArray("notificationEvents"), false);
        addHistory(out, "payment_events", json.optJSONArray("paymentEvents"), false);
        JSONObject card = json.optJSONObject("paymentDetails");
        if (card != null) {
            uuid(out, "transaction_id", string(card, "transactionId"));
            time(out, "transaction_at", string(card, "transactionDateTime"));
        }
        return out;
    }

    // Keeps the first and last half of a long history, recording each entry's original index.
    private void addHistory(JSONObject out, String name, JSONArray values, boolean terminalSession) throws JSONException {
        if (values == null) return;
        out.put(name + "_count", values.length());
        JSONArray summaries = new JSONArray();
        for (int i = 0; i < Math.min(HISTORY_LIMIT, values.length()); i++) {
            // With 12 entries and a limit of 8, i from 0 to 3 reads indices 0 to 3 and i from 4 to
            // 7 reads indices 8 to 11; with 8 or fewer entries every index is read in order.
            int index = values.length() > HISTORY_LIMIT && i >= HISTORY_LIMIT / 2
                    ? values.length() - HISTORY_LIMIT + i : i;
            JSONObject item = values.optJSONObject(index);
            // Non-object entries are skipped, so fewer than 8 summaries can appear even in a long
            // list.
            if (item == null) continue;
            if (terminalSession) item = item.optJSONObject("terminalSession");
            if (item == null) continue;
            JSONObject summary = new JSONObject().put("index", index);
            if (terminalSession) {
                id(summary, "session_id", string(item, "id"), "ts_");
                id(summary, "terminal_id", string(item, "terminalId"), "tm_");
            }
            enumIf(summary, "status", item, "status", STATUS);
            // Both status keys feed the same field, so a terminalSessionStatus, when present,
            // replaces status.
            enumIf(summary, "status", item, "terminalSessionStatus", STATUS);
            enumIf(summary, "notification", item, "notificationType", NOTICES);
            enumIf(summary, "event_type", item, "eventType", EVENTS);
            // Transaction id and time are read only for payment events.
            if ("payment_events".equals(name)) {
                uuid(summary, "transaction_id", string(item, "transactionId"));
                time(summary, "transaction_at", string(item, "transactionDateTime"));
            }
            for (String key : new String[]{"createdAt", "updatedAt"}) time(summary, key, string(item, key));
            summaries.put(summary);
        }
        out.put(name, summaries).put(name + "_truncated", values.length() > HISTORY_LIMIT);
    }

    private static void money(JSONObject out, String name, JSONObject amount) throws JSONException {
        if (amount == null) return;
        integer(out, name + "_minor", amount.opt("value"));
        enumIf(out, name + "_currency", amount, "currencyCode", new String[]{"GBP", "EUR"});
    }

    /**
     * Only Integer or Long values count; decimals, strings, negatives and values above
     * 99,999,999,999 are dropped rather than clamped.
     */
    private static void integer(JSONObject out, String name, Object value) throws JSONException {
        if (!(value instanceof Integer || value instanceof Long)) return;
        long amount = ((Number) value).longValue();
        if (amount >= 0 && amount <= 99_999_999_999L) out.put(name, amount);
    }

    private static void time(JSONObject out, String name, String value) throws JSONException {
        // Accepts only values of 20 to 35 characters that Instant.parse reads, and stores the
        // normalized form; an empty value is skipped by the length test.
        if (value.length() < 20 || value.length() > 35) return;
        try {
            String normalized = Instant.parse(value).toString();
            if (normalized.length() <= 35) out.put(name, normalized);
        } catch (DateTimeException ignored) { }
    }

    private void safeReference(JSONObject out, String value) throws JSONException {
        // References over 60 characters, off the MEGAL pattern, or holding a configured secret are
        // left out.
        if (value.length() <= 60 && REFERENCE.matcher(value).matches() && !containsSecret(value)) {
            out.put("reference", value);
        }
    }

    /**
     * An id is stored only if it fits PROVIDER, has no key-like prefix or long digit run anywhere,
     * holds no configured secret, and starts with one of the given prefixes; for terminal_id,
     * tm_abc123 passes but pi_abc123 does not.
     */
    private void id(JSONObject out, String name, String value, String... prefixes) throws JSONException {
        if (!PROVIDER.matcher(value).matches() || SECRET_OR_PAN.matcher(value).find() || containsSecret(value)) return;
        for (String prefix : prefixes) {
            if (value.startsWith(prefix)) {
                out.put(name, value);
                return;
            }
        }
    }

    private void uuid(JSONObject out, String name, String value) throws JSONException {
        if (!UUID_FORMAT.matcher(value).matches() || containsSecret(value)) return;
        out.put(name, value);
    }

    /**
     * Screens by containment, so a value that merely embeds the API key or reseller id is
     * rejected; blank secrets are skipped.
     */
    private boolean containsSecret(String value) {
        return !apiSecret.isEmpty() && value.contains(apiSecret)
                || !resellerSecret.isEmpty() && value.contains(resellerSecret);
    }

    private String trace(String value) {
        // Returns the value when it has at most 64 characters, fits TRACE and holds no secret;
        // otherwise it returns empty, which callers treat as not found.
        return value == null || value.length() > 64 || !TRACE.matcher(value).matches() || containsSecret(value)
                ? "" : value;
    }

    private static void enumIf(JSONObject out, String name, JSONObject object, String key, String[] values)
            throws JSONException {
        String value = string(object, key);
        // Absent or non-string keys add nothing, but any unlisted text becomes UNKNOWN, so raw
        // provider text never reaches an event.
        if (!value.isEmpty()) out.put(name, choice(value, values));
    }

    private static String choice(String value, String[] values) {
        // A null value matches nothing and also yields UNKNOWN.
        for (String allowed : values) if (allowed.equalsIgnoreCase(value)) return allowed;
        return "UNKNOWN";
    }

    /**
     * Missing keys and non-string values both read as empty, which every helper here treats as
     * absent.
     */
    private static String string(JSONObject source, String name) {
        Object value = source.opt(name);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Subclasses are tested before IOException, so a SocketTimeoutException is reported as TIMEOUT
     * rather than IO.
     */
    private static String errorKind(Exception error) {
        if (error instanceof UnknownHostException) return "DNS";
        if (error instanceof SocketTimeoutException) return "TIMEOUT";
        if (error instanceof SSLException) return "TLS";
        if (error instanceof ConnectException || error instanceof NoRouteToHostException)
            return "CONNECT";
        if (error instanceof IOException) return "IO";
        if (error instanceof JSONException) return "INVALID_JSON";
        if (error instanceof DojoRequestException) return "PROVIDER_HTTP";
        return "CLIENT";
    }
}
