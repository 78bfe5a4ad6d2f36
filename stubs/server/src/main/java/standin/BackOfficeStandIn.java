/*
 * Stand-in for the back office (https://www.pos-vendor.example/api/backoffice-sync.php). It
 * writes each POST body it gets to the folder given on the command line, as 0001.json, 0002.json
 * and so on in arrival order, and answers {"ok":true}.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

final class BackOfficeStandIn implements StandInServer.Role {
    private final Path folder;
    private int count;

    BackOfficeStandIn(Path folder) throws Exception {
        this.folder = folder;
        Files.createDirectories(folder);
        // Numbering goes on after the files a previous run left.
        try (java.util.stream.Stream<Path> files = Files.list(folder)) { count = (int) files.count(); }
    }

    @Override public synchronized StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        if (!"POST".equals(call.method) || !"/api/backoffice-sync.php".equals(call.path))
            return StandInServer.Reply.json(404, Json.map("ok", false, "message", "Not found."));
        Files.write(folder.resolve(String.format("%04d.json", ++count)), call.body);
        return StandInServer.Reply.json(200, Json.map("ok", true));
    }
}
