/*
 * Stand-in for the licence server (https://www.vendor.example/api/license.php). It refuses every
 * action: each reply says allowed:false with a message and carries no licence code, key or
 * deadline. The agreement the licence dialog asks for is published, and an acceptance of it is
 * recorded, so the dialog can go on to send trial and activate requests, which are refused.
 */
package standin;

import java.util.Map;

final class LicenceStandIn implements StandInServer.Role {
    static final String REFUSAL = "The stand-in licence server grants no licence to this till.";
    private static final String VERSION = "standin-1";

    @Override public StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        if (!"POST".equals(call.method) || !"/api/license.php".equals(call.path))
            return StandInServer.Reply.json(404, Json.map("allowed", false, "message", "Not found."));
        Map<String, Object> request = call.json();
        String action = Json.string(request, "action");
        Map<String, Object> reply = Json.map("allowed", false, "status", "refused", "message", REFUSAL,
                "license_active", false);
        if ("agreement".equals(action)) {
            reply.put("available", true); reply.put("version", VERSION);
            reply.put("title", "Stand-in Licensing and Usage Agreement");
            reply.put("text", "This agreement is served by a stand-in licence server. Accepting it grants no licence.");
            return StandInServer.Reply.json(200, reply);
        }
        if ("accept_agreement".equals(action)) {
            boolean current = VERSION.equals(Json.string(request, "agreement_version"));
            reply.put("ok", current); reply.put("agreement_recorded", current);
            if (!current) reply.put("message", "Load the current agreement before accepting it.");
            return StandInServer.Reply.json(current ? 200 : 409, reply);
        }
        return StandInServer.Reply.json(403, reply);
    }
}
