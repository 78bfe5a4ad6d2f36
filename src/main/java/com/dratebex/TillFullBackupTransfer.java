/*
 * The upload runs in a strict order: a begin request carrying the manifest, one chunk request per
 * index from zero, then a finish request. Each request must be acknowledged with ok true, or the
 * upload aborts by exception. While the file streams through one reused buffer, a whole-archive
 * hash and a byte count build up, and both must match the manifest before finish is sent.
 */
package com.dratebex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/** Uploads a backup archive in ordered chunks, hashing each chunk and the whole file. */
final class TillFullBackupTransfer {
    interface Transport {
        JSONObject send(JSONObject request) throws Exception;
    }

    static void upload(TillFullBackup.Archive archive, String token, Transport transport)
            throws Exception {
        upload(archive.file, archive.manifest, token, transport);
    }

    static void upload(File file, JSONObject manifest, String token, Transport transport)
            throws Exception {
        int chunkSize = manifest.getInt("chunk_size");
        int chunkCount = manifest.getInt("chunk_count");
        // Any other chunk size, or a count below one, is refused before the server is contacted.
        if (chunkSize != 524288 || chunkCount < 1)
            throw new IOException("Unsupported backup chunk layout.");
        acknowledged(transport, new JSONObject().put("action", "till_backup_full_begin")
                .put("token", token).put("manifest", manifest));

        MessageDigest archiveHash = MessageDigest.getInstance("SHA-256");
        long uploadedBytes = 0L;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[chunkSize];
            for (int index = 0; index < chunkCount; index++) {
                int read = 0;
                // A single read may return fewer bytes than asked, so this loop fills the chunk
                // until it is full or the file ends.
                while (read < chunkSize) {
                    int count = in.read(buffer, read, chunkSize - read);
                    if (count == -1) break;
                    read += count;
                }
                // Every chunk except the last must be full, and the last must hold at least one
                // byte.
                if (read == 0 || (index < chunkCount - 1 && read != chunkSize))
                    throw new IOException("Backup archive is incomplete.");
                // A full chunk reuses the buffer directly, which works because it is hashed and
                // Base64-encoded before the next read overwrites it.
                byte[] chunk = read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
                archiveHash.update(chunk); uploadedBytes += read;
                String chunkHash = hex(MessageDigest.getInstance("SHA-256").digest(chunk));
                acknowledged(transport, new JSONObject().put("action", "till_backup_full_chunk")
                        .put("token", token).put("index", index).put("sha256", chunkHash)
                        .put("data", Base64.getEncoder().encodeToString(chunk)));
            }
            // A trailing byte, a size mismatch or a different SHA-256 means the file changed after
            // its manifest was made.
            if (in.read() != -1 || uploadedBytes != manifest.getLong("archive_bytes") ||
                    !hex(archiveHash.digest()).equals(manifest.getString("archive_sha256")))
                throw new IOException("Backup archive changed during upload.");
        }
        acknowledged(transport, new JSONObject().put("action", "till_backup_full_finish")
                .put("token", token));
    }

    private static void acknowledged(Transport transport, JSONObject request) throws Exception {
        JSONObject response = transport.send(request);
        if (response == null || !response.optBoolean("ok", false))
            throw new IOException("The backup server did not acknowledge " +
                    request.getString("action") + ".");
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff prints each byte as two lowercase hex digits rather than a
        // sign-extended value.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
