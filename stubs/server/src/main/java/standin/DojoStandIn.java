/*
 * Stand-in for the Dojo API (https://api.dojo.tech), which commands card terminals. It keeps real
 * state for the payment intents, terminal sessions and terminals that requests create and read,
 * but no terminal ever takes a card: a sale session moves from InitiateRequested to Initiated and
 * then ends Declined on later reads (or Expired after two minutes unread), so nothing is captured
 * and refunds are refused. Intents can be cancelled (DELETE) and then read Canceled.
 */
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class DojoStandIn implements StandInServer.Role {
    /**
     * Only these two fixed terminals exist, and GET terminals always lists both, whereas the live
     * API lists the terminals of the account the key belongs to.
     */
    private static final String[][] TERMINALS = {{"tm_standin00000001", "STANDIN-1"}, {"tm_standin00000002", "STANDIN-2"}};
    private final Map<String, Intent> intents = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Object> idempotent = new HashMap<>();

    private static final class Intent {
        String id, status = "Created", reference, description, currency; long value; Instant created = Instant.now();
        final List<Session> sessions = new ArrayList<>();
    }

    private static final class Session {
        String id, status = "InitiateRequested", terminalId, type; Intent intent;
        Instant created = Instant.now();
        final List<Object> events = new ArrayList<>();
        boolean pending() { return status.equals("InitiateRequested") || status.equals("Initiated") || status.equals("CancelRequested"); }
    }

    @Override public synchronized StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        // Any non-empty value after "Basic " passes and the key itself is never checked, while the
        // live API answers 401 to a key it does not know.
        if (!call.header("Authorization").startsWith("Basic ") || call.header("Authorization").length() < 7)
            return error(401, "Unauthorized", "The API key is missing.");
        String[] p = call.path.substring(1).split("/");
        String route = call.method + " " + p[0] + (p.length > 2 ? "/*/" + p[2]
                : p.length > 1 ? (p[1].equals("search") ? "/search" : "/*") : "");
        String key = call.header("IdempotencyKey");
        if (!key.isEmpty() && call.method.equals("POST") && idempotent.containsKey(route + key))
            return StandInServer.Reply.json(200, json(idempotent.get(route + key)));
        Intent intent = p.length > 1 && p[0].equals("payment-intents") ? intents.get(p[1]) : null;
        Session session = p.length > 1 && p[0].equals("terminal-sessions") ? sessions.get(p[1]) : null;
        Map<String, Object> body = call.json();
        Object result;
        switch (route) {
            case "POST payment-intents": {
                Map<String, Object> amount = Json.object(body.get("amount"));
                if (Json.number(amount, "value", 0) <= 0 || Json.string(amount, "currencyCode").length() != 3)
                    return error(400, "Invalid request", "amount: value and currencyCode are required.");
                intent = new Intent();
                intent.id = "pi_sandbox_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
                intent.value = Json.number(amount, "value", 0); intent.currency = Json.string(amount, "currencyCode");
                intent.reference = Json.string(body, "reference"); intent.description = Json.string(body, "description");
                intents.put(intent.id, intent);
                result = intent;
                break;
            }
            case "POST payment-intents/search": {
                Instant start = Instant.parse(Json.string(body, "startDate"));
                long limit = Json.number(Json.object(body.get("cursor")), "limit", 100);
                List<Object> data = new ArrayList<>();
                String after = "";
                for (Intent each : intents.values()) {
                    if (each.created.isBefore(start)) continue;
                    if (data.size() == limit) { after = ((Map<?, ?>) data.get(data.size() - 1)).get("id").toString(); break; }
                    data.add(json(each));
                }
                return StandInServer.Reply.json(200, Json.map("data", data, "after", after));
            }
            case "GET payment-intents/*":
                if (intent == null || intent.status.equals("Canceled") && !"true".equals(call.query.get("returnCanceled")))
                    return error(404, "Not found", "No such payment intent.");
                result = intent;
                break;
            case "DELETE payment-intents/*":
                if (intent == null) return error(404, "Not found", "No such payment intent.");
                for (Session each : intent.sessions)
                    if (each.pending()) return error(409, "Conflict", "A terminal session for this intent is in progress.");
                if (!intent.status.equals("Created") && !intent.status.equals("Canceled"))
                    return error(409, "Conflict", "Only an uncaptured payment intent can be cancelled.");
                intent.status = "Canceled";
                result = intent;
                break;
            case "POST payment-intents/*/refunds":
                if (intent == null) return error(404, "Not found", "No such payment intent.");
                // Every refund gets 409 because no intent here is ever captured, while the live
                // API refunds a captured intent.
                return error(409, "Conflict", "Only a captured payment can be refunded; this intent is " + intent.status + ".");
            case "POST terminal-sessions": {
                String terminal = Json.string(body, "terminalId");
                Map<String, Object> details = Json.object(body.get("details"));
                String type = Json.string(details, "sessionType");
                Map<String, Object> part = Json.object(details.get(type.equals("Sale") ? "sale" : "matchedRefund"));
                intent = intents.get(Json.string(part, "paymentIntentId"));
                if (!terminal.equals(TERMINALS[0][0]) && !terminal.equals(TERMINALS[1][0]))
                    return error(404, "Not found", "No such terminal.");
                if (busy(terminal)) return error(409, "Conflict", "The terminal is busy with another session.");
                if (intent == null) return error(404, "Not found", "No such payment intent.");
                if (type.equals("Sale") && !intent.status.equals("Created"))
                    return error(409, "Conflict", "The payment intent is " + intent.status + ".");
                // A matchedRefund session is always refused with 409 here, while the live API
                // starts one against a captured intent.
                if (!type.equals("Sale"))
                    return error(409, "Conflict", "Only a captured payment can be refunded; this intent is " + intent.status + ".");
                session = new Session();
                session.id = "ts_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
                session.terminalId = terminal; session.type = type; session.intent = intent;
                sessions.put(session.id, session); intent.sessions.add(session);
                result = session;
                break;
            }
            case "GET terminal-sessions/*":
                if (session == null) return error(404, "Not found", "No such terminal session.");
                advance(session);
                result = session;
                break;
            case "PUT terminal-sessions/*/cancel":
                if (session == null) return error(404, "Not found", "No such terminal session.");
                if (!session.pending()) return error(409, "Conflict", "The terminal session has ended: " + session.status + ".");
                session.status = "CancelRequested";
                result = session;
                break;
            case "PUT terminal-sessions/*/signature":
                if (session == null) return error(404, "Not found", "No such terminal session.");
                return error(409, "Conflict", "The terminal session is not waiting for a signature check.");
            case "GET terminals": {
                List<Object> list = new ArrayList<>();
                for (String[] t : TERMINALS)
                    list.add(Json.map("id", t[0], "status", busy(t[0]) ? "Busy" : "Available", "properties", Json.map("tid", t[1])));
                return StandInServer.Reply.json(200, list);
            }
            default:
                return error(404, "Not found", "No such endpoint.");
        }
        if (!key.isEmpty() && call.method.equals("POST")) idempotent.put(route + key, result);
        return StandInServer.Reply.json(200, json(result));
    }

    private boolean busy(String terminal) {
        for (Session each : sessions.values()) if (each.terminalId.equals(terminal) && each.pending()) return true;
        return false;
    }

    /** Each read moves a pending session one step on; none ever reaches a capture. */
    private static void advance(Session s) {
        String now = Instant.now().toString();
        if (s.pending() && s.created.plusSeconds(120).isBefore(Instant.now())) s.status = "Expired";
        else if (s.status.equals("CancelRequested")) s.status = "Canceled";
        else if (s.status.equals("Initiated")) s.status = "Declined";
        else if (s.status.equals("InitiateRequested")) s.status = "Initiated";
        else return;
        s.events.add(Json.map("notificationType", s.status.equals("Initiated") ? "PresentCard" : s.status, "createdAt", now));
    }

    private static Object json(Object value) {
        if (value instanceof Session) {
            Session s = (Session) value;
            Map<String, Object> details = Json.map("sessionType", s.type);
            details.put("sale", Json.map("paymentIntentId", s.intent.id));
            return Json.map("id", s.id, "status", s.status, "terminalId", s.terminalId, "details", details,
                    "notificationEvents", new ArrayList<>(s.events), "createdAt", s.created.toString());
        }
        Intent i = (Intent) value;
        List<Object> history = new ArrayList<>();
        for (Session s : i.sessions) history.add(Json.map("terminalSession", json(s)));
        Map<String, Object> amount = Json.map("value", i.value, "currencyCode", i.currency);
        return Json.map("id", i.id, "captureMode", "Auto", "status", i.status, "paymentMethods", List.of("Card"),
                "amount", amount, "totalAmount", amount, "refundedAmount", 0L, "reference", i.reference,
                "description", i.description, "createdAt", i.created.toString(), "terminalSessionHistory", history);
    }

    private static StandInServer.Reply error(int status, String title, String detail) {
        return StandInServer.Reply.json(status, Json.map("title", title, "status", (long) status, "detail", detail,
                "traceId", "standin-" + UUID.randomUUID().toString().substring(0, 8)));
    }
}
