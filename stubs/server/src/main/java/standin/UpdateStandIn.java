/*
 * Stand-in for the update server (https://www.pos-updates.example/downloads/...). It serves the
 * files of one folder given on the command line under /downloads/: the manifest
 * android-update-pos.json and the package file it names.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class UpdateStandIn implements StandInServer.Role {
    private final Path folder;

    UpdateStandIn(String folder) { this.folder = folder == null ? null : Paths.get(folder).toAbsolutePath().normalize(); }

    @Override public StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        String name = call.path.startsWith("/downloads/") ? call.path.substring("/downloads/".length()) : "";
        Path file = folder == null || !name.matches("[A-Za-z0-9._-]+") ? null : folder.resolve(name);
        if (!"GET".equals(call.method) || file == null || !Files.isRegularFile(file))
            return StandInServer.Reply.json(404, Json.map("message", "No such download."));
        String type = name.endsWith(".json") ? "application/json"
                : name.toLowerCase().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new StandInServer.Reply(200, type, Files.readAllBytes(file));
    }
}
