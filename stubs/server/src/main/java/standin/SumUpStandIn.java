/*
 * Stand-in for the SumUp REST API (https://api.sumup.com). It keeps real state for the readers
 * paired, the reader checkouts sent (each a transaction that reads PENDING once and then FAILED,
 * as when no card is presented) and the hosted checkouts created (PENDING, with no transaction).
 * Nothing is ever paid, so refunds are refused. Unknown things answer 404 with NOT_FOUND.
 */
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Routes each call by turning its method and path into a pattern and keeps all state in three
 * in-memory collections, guarded by the synchronized handle. Readers and checkouts are keyed by
 * id, and a reader is found only under the merchant that paired it. Transactions are a list in
 * creation order, searched linearly. A transaction changes status only in read, when the
 * transaction lookup returns it.
 */
final class SumUpStandIn implements StandInServer.Role {
    private final Map<String, Map<String, Object>> readers = new LinkedHashMap<>();
    private final List<Map<String, Object>> transactions = new ArrayList<>();
    private final Map<String, Map<String, Object>> checkouts = new LinkedHashMap<>();

    @Override public synchronized StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        String[] p = call.path.substring(1).split("/");
        if (!call.header("Authorization").startsWith("Bearer ") || call.header("Authorization").length() < 8)
            return error(401, "NOT_AUTHORIZED", "The access token is missing.");
        Map<String, Object> body = call.json();
        String merchant = p.length > 2 && p[1].equals("merchants") ? p[2] : "";
        String route = call.method + " " + String.join("/", p).replace("/" + merchant + "/", "/*/")
                .replaceAll("readers/[^/]+", "readers/*").replaceAll("^(v0\\.1/(checkouts|me/refund))/.+", "$1/*");
        switch (route) {
            case "POST v0.1/merchants/*/readers": {
                if (!Json.string(body, "pairing_code").matches("[A-Z0-9]{8,9}"))
                    return error(422, "INVALID", "The pairing code is not valid.");
                String id = "rdr_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
                Map<String, Object> reader = Json.map("id", id, "name", Json.string(body, "name"), "status", "paired",
                        "device", Json.map("identifier", "STANDIN-" + id.substring(4, 12), "model", "solo"),
                        "merchant_code", merchant, "created_at", Instant.now().toString());
                readers.put(id, reader);
                return StandInServer.Reply.json(201, reader);
            }
            case "POST v0.1/merchants/*/readers/*/checkout": {
                if (reader(merchant, p[4]) == null) return error(404, "NOT_FOUND", "No such reader.");
                Map<String, Object> total = Json.object(body.get("total_amount"));
                long value = Json.number(total, "value", 0), unit = Json.number(total, "minor_unit", 2);
                if (value <= 0) return error(422, "INVALID", "total_amount.value must be positive.");
                Map<String, Object> transaction = Json.map("id", UUID.randomUUID().toString(),
                        "transaction_code", "TSTANDIN" + (transactions.size() + 1),
                        "client_transaction_id", UUID.randomUUID().toString(),
                        "foreign_transaction_id", Json.string(Json.object(body.get("affiliate")), "foreign_transaction_id"),
                        "merchant_code", merchant, "reader_id", p[4], "status", "PENDING", "simple_status", "PENDING",
                        "amount", value / Math.pow(10, unit), "refunded_amount", 0.0, "currency", Json.string(total, "currency"),
                        "card_type", "", "timestamp", Instant.now().toString(), "links", new ArrayList<>());
                transactions.add(transaction);
                return StandInServer.Reply.json(201, Json.map("data", Json.map("client_transaction_id", transaction.get("client_transaction_id"))));
            }
            case "GET v0.1/merchants/*/readers/*/status": {
                if (reader(merchant, p[4]) == null) return error(404, "NOT_FOUND", "No such reader.");
                boolean waiting = false;
                for (Map<String, Object> t : transactions) waiting |= p[4].equals(t.get("reader_id")) && "PENDING".equals(t.get("status"));
                return StandInServer.Reply.json(200, Json.map("data", Json.map("status", "ONLINE", "state", waiting ? "WAITING_FOR_CARD" : "IDLE",
                        "connection_type", "wifi", "firmware_version", "standin-1", "battery_level", 80L)));
            }
            case "GET v2.1/merchants/*/transactions": {
                for (Map<String, Object> t : transactions) {
                    if (!merchant.equals(t.get("merchant_code"))) continue;
                    for (Map.Entry<String, String> q : call.query.entrySet())
                        if (!q.getValue().isEmpty() && q.getValue().equals(t.get(q.getKey()))) return read(t);
                }
                return error(404, "NOT_FOUND", "Resource not found");
            }
            case "GET v2.1/merchants/*/transactions/history": {
                List<Object> items = new ArrayList<>();
                long limit = Long.parseLong(call.query.getOrDefault("limit", "10"));
                for (int i = transactions.size() - 1; i >= 0 && items.size() < limit; i--)
                    if (merchant.equals(transactions.get(i).get("merchant_code"))) items.add(transactions.get(i));
                return StandInServer.Reply.json(200, Json.map("items", items, "links", new ArrayList<>()));
            }
            case "POST v0.1/me/refund/*":
                for (Map<String, Object> t : transactions)
                    if (p[3].equals(t.get("id")))
                        return error(409, "INVALID_STATE", "Only a successful transaction can be refunded; this one is " + t.get("status") + ".");
                return error(404, "NOT_FOUND", "Resource not found");
            case "POST v0.1/checkouts": {
                String reference = Json.string(body, "checkout_reference");
                for (Map<String, Object> c : checkouts.values())
                    if (reference.equals(c.get("checkout_reference"))) return error(409, "DUPLICATED_CHECKOUT", "Checkout with this checkout reference already exists.");
                if (reference.isEmpty() || !(body.get("amount") instanceof Number)) return error(400, "MISSING", "checkout_reference and amount are required.");
                String id = UUID.randomUUID().toString();
                Map<String, Object> checkout = Json.map("id", id, "checkout_reference", reference, "amount", body.get("amount"),
                        "currency", Json.string(body, "currency"), "merchant_code", Json.string(body, "merchant_code"),
                        "description", Json.string(body, "description"), "status", "PENDING", "date", Instant.now().toString(),
                        "hosted_checkout_url", "https://api.sumup.com/pay/" + id, "transactions", new ArrayList<>());
                checkouts.put(id, checkout);
                return StandInServer.Reply.json(201, checkout);
            }
            case "GET v0.1/checkouts/*": {
                Map<String, Object> checkout = checkouts.get(p[2]);
                return checkout == null ? error(404, "NOT_FOUND", "Resource not found") : StandInServer.Reply.json(200, checkout);
            }
            default:
                return error(404, "NOT_FOUND", "No such endpoint.");
        }
    }

    private Map<String, Object> reader(String merchant, String id) {
        Map<String, Object> reader = readers.get(id);
        return reader != null && merchant.equals(reader.get("merchant_code")) ? reader : null;
    }

    /** A pending transaction is shown once as PENDING and fails after that: no card is presented. */
    private static StandInServer.Reply read(Map<String, Object> t) {
        StandInServer.Reply reply = StandInServer.Reply.json(200, t);
        if ("PENDING".equals(t.get("status"))) { t.put("status", "FAILED"); t.put("simple_status", "FAILED"); }
        return reply;
    }

    private static StandInServer.Reply error(int status, String code, String message) {
        return StandInServer.Reply.json(status, Json.map("error_code", code, "message", message));
    }
}
