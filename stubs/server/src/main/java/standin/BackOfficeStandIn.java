/*
 * Stand-in for the back office (https://www.pos-vendor.example/api/backoffice-sync.php). It
 * writes each POST body it gets to the folder given on the command line, as 0001.json, 0002.json
 * and so on in arrival order, and answers {"ok":true}. A lan_sync_provisioning request gets the
 * LAN sync provisioning of the till group it names: one site and one CURRENT key of 32 random
 * bytes per till group, made at the group's first request and kept in lan-rings.json beside that
 * folder, so every till that asks for a group gets the same ring.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BackOfficeStandIn implements StandInServer.Role {
    private final Path folder, rings;
    private int count;

    BackOfficeStandIn(Path folder) throws Exception {
        this.folder = folder;
        rings = folder.toAbsolutePath().resolveSibling("lan-rings.json");
        Files.createDirectories(folder);
        // Numbering goes on after the files a previous run left.
        try (java.util.stream.Stream<Path> files = Files.list(folder)) { count = (int) files.count(); }
    }

    @Override public synchronized StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        if (!"POST".equals(call.method) || !"/api/backoffice-sync.php".equals(call.path))
            return StandInServer.Reply.json(404, Json.map("ok", false, "message", "Not found."));
        Files.write(folder.resolve(String.format("%04d.json", ++count)), call.body);
        Map<String, Object> request = call.json();
        if ("lan_sync_provisioning".equals(Json.string(request, "action")))
            return StandInServer.Reply.json(200, Json.map("ok", true,
                    "provisioning", provisioning(Json.number(request, "till_group_number", 0))));
        return StandInServer.Reply.json(200, Json.map("ok", true));
    }

    /** The group's provisioning in the shape the till's LanGroupKeyStore takes. */
    private Map<String, Object> provisioning(long group) throws Exception {
        Map<String, Object> all = Json.object(Files.exists(rings)
                ? Json.parse(new String(Files.readAllBytes(rings), StandardCharsets.UTF_8)) : null);
        Map<String, Object> ring = Json.object(all.get(String.valueOf(group)));
        if (ring.isEmpty()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            ring = Json.map("site_id", "site-" + UUID.randomUUID().toString().replace("-", ""),
                    "key_id", UUID.randomUUID().toString(), "key_base64", Base64.getEncoder().encodeToString(key));
            all.put(String.valueOf(group), ring);
            Files.write(rings, Json.write(all).getBytes(StandardCharsets.UTF_8));
        }
        return Json.map("available", true, "protocol_version", 1, "till_group_number", group,
                "site_id", ring.get("site_id"), "keys", List.of(Json.map("key_id", ring.get("key_id"),
                        "role", "CURRENT", "key_base64", ring.get("key_base64"), "expires_at", null)));
    }
}
