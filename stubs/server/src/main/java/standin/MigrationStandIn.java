/*
 * Stand-in for the till migration service (https://till-transfer.example/api/till-migration.php).
 * It serves one backup made by TillFullBackup on a source till: the gzipped archive and its
 * manifest (receipt) file, at paths given on the command line and read at each request, so a run
 * may place a backup there after the stand-in started. begin describes the transfer, chunk cuts
 * 512 KiB pieces from the archive, and activate records the activation but grants no licence:
 * its license object says allowed:false. Without a backup, every action answers ok:false.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class MigrationStandIn implements StandInServer.Role {
    private static final int CHUNK = 512 * 1024;
    private final String archiveFile, manifestFile;
    private byte[] archive;
    private Map<String, Object> manifest;
    private String integrity, migrationId;
    /** The archive_sha256 of the backup whose transfer was activated. */
    private String activated = "";

    MigrationStandIn(String archiveFile, String manifestFile) {
        this.archiveFile = archiveFile;
        this.manifestFile = manifestFile;
    }

    /** Reads the backup the two files hold now; archive stays null while there is none. */
    private void load() throws Exception {
        archive = null;
        if (archiveFile == null || manifestFile == null || !Files.isRegularFile(Paths.get(archiveFile))
                || !Files.isRegularFile(Paths.get(manifestFile))) return;
        byte[] archive = Files.readAllBytes(Paths.get(archiveFile));
        manifest = Json.object(Json.parse(new String(Files.readAllBytes(Paths.get(manifestFile)), StandardCharsets.UTF_8)));
        if (archive.length != Json.number(manifest, "archive_bytes", -1) || !hex(archive).equals(Json.string(manifest, "archive_sha256")))
            throw new IllegalArgumentException("The migration manifest does not describe the archive.");
        // The source's own integrity hash is read from inside the archive, as the service would.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(archive))) {
            Map<String, Object> backup = Json.object(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            integrity = Json.string(Json.object(backup.get("integrity")), "sha256");
        }
        migrationId = "mig_" + Json.string(manifest, "archive_sha256").substring(0, 24);
        this.archive = archive;
    }

    @Override public synchronized StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        if (!"POST".equals(call.method) || !"/api/till-migration.php".equals(call.path))
            return failure(404, "Not found.");
        load();
        if (archive == null) return failure(404, "No till backup is waiting for this migration code.");
        Map<String, Object> request = call.json();
        switch (Json.string(request, "action")) {
            case "begin":
                return StandInServer.Reply.json(200, Json.map("ok", true, "migration_id", migrationId,
                        "source_integrity_sha256", integrity,
                        "destination_machine_hash", Json.string(request, "destination_machine_hash"),
                        "package_name", Json.string(request, "package_name"), "manifest", manifest,
                        "status", activated.equals(Json.string(manifest, "archive_sha256")) ? "ACTIVATED" : "READY"));
            case "chunk": {
                long index = Json.number(request, "index", -1);
                if (index < 0 || index * CHUNK >= archive.length) return failure(400, "No such chunk.");
                byte[] data = Arrays.copyOfRange(archive, (int) index * CHUNK, (int) Math.min(archive.length, (index + 1) * CHUNK));
                return StandInServer.Reply.json(200, Json.map("ok", true, "index", index,
                        "data", Base64.getEncoder().encodeToString(data), "bytes", (long) data.length, "sha256", hex(data)));
            }
            case "activate":
                if (!Json.string(manifest, "archive_sha256").equals(Json.string(request, "archive_sha256"))
                        || !integrity.equals(Json.string(request, "source_integrity_sha256")))
                    return failure(409, "The activation does not match this transfer.");
                activated = Json.string(manifest, "archive_sha256");
                return StandInServer.Reply.json(200, Json.map("ok", true, "status", "ACTIVATED",
                        "license", Json.map("allowed", false, "message", LicenceStandIn.REFUSAL)));
            default:
                return failure(400, "Unknown action.");
        }
    }

    private static StandInServer.Reply failure(int status, String message) {
        return StandInServer.Reply.json(status, Json.map("ok", false, "message", message));
    }

    private static String hex(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
