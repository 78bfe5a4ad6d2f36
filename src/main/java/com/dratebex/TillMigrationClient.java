/*
 * Talks to the migration service with JSON POST requests over HTTPS. Each request carries the
 * normalized token, the package name and this device's machine code, and is accepted only on a 2xx
 * status with ok=true. downloadToFile checks the begin response against this device, then fetches
 * the archive chunk by chunk, checking each chunk's SHA-256 and the whole archive's. It then
 * gunzips the archive into a part file under a size cap and renames it into place.
 */
package com.dratebex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class TillMigrationClient {
    interface Progress { void show(String message); }

    /**
     * 256 MiB cap, applied to both the declared archive size and the decompressed size.
     */
    private static final long LIMIT = 256L * 1024L * 1024L;
    private final Context context;
    private final String token;
    /**
     * Rejects a code that does not normalize, and any other package name, with the same
     * user-facing message.
     */
    TillMigrationClient(Context context, String token) throws IOException {
        String normalized = TillMigrationCode.normalize(token);
        if (!"com.dratebex.pos".equals(context.getPackageName()) || normalized == null)
            throw new IOException("Enter the migration code issued for this till.");
        // Keeps the application context rather than the caller's, because the client runs on
        // worker threads.
        this.context = context.getApplicationContext(); this.token = normalized;
    }

    JSONObject request(String action, JSONObject extra) throws Exception {
        // The extra object is copied through its string form, so the fields added below never
        // change the caller's object.
        JSONObject request = extra == null ? new JSONObject() : new JSONObject(extra.toString());
        // These identity fields are added last, so they override any same-named keys in extra.
        request.put("action", action).put("token", token).put("package_name", context.getPackageName())
                .put("destination_machine_hash", LicenseManager.machineCode(context));
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://till-transfer.example/api/till-migration.php").openConnection();
        try {
            // Redirects are not followed. A 3xx status falls outside 200–299 and is handled as a
            // failure.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(20000);
            connection.setReadTimeout(45000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            JSONObject response;
            // Error responses are parsed too, so the service's message can be shown. Either body
            // is capped at 2 MiB.
            try (InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new IOException("The migration service did not return a result.");
                response = new JSONObject(new String(readLimited(input, 2L * 1024L * 1024L), StandardCharsets.UTF_8));
            }
            // Both a 2xx status and ok=true are required. Otherwise the service's message, or a
            // default sentence, becomes the exception text.
            if (status < 200 || status >= 300 || !response.optBoolean("ok", false))
                throw new IOException(response.optString("message", "The transfer could not complete. Keep the original app closed and retry."));
            return response;
        } finally { connection.disconnect(); }
    }

    File downloadToFile(JSONObject start, Progress progress) throws Exception {
        JSONObject manifest = start.getJSONObject("manifest");
        // The response must name this device's machine code and this package, the expected format,
        // and the expected source package.
        if (!LicenseManager.machineCode(context).equals(start.getString("destination_machine_hash"))
                || !context.getPackageName().equals(start.getString("package_name"))
                || !"MEGAL_TILL_FULL_V1".equals(manifest.getString("format"))
                || !"com.dratebex".equals(manifest.getJSONObject("source").getString("package_name")))
            throw new IOException("The backup belongs to a different migration.");
        long bytes = manifest.getLong("archive_bytes"); int chunks = manifest.getInt("chunk_count");
        int size = manifest.getInt("chunk_size");
        // Chunks must be exactly 512 KiB, and the count must equal ceil(bytes/size). For example,
        // 1,200,000 bytes needs (1,200,000+524,287)/524,288 = 3 chunks.
        if (bytes <= 0 || bytes > LIMIT || size != TillFullBackup.CHUNK_SIZE
                || chunks != (bytes + size - 1) / size)
            throw new IOException("The backup size is invalid.");
        File directory = new File(context.getNoBackupFilesDir(), "migration-download");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create transfer storage.");
        // Require room for the archive, its extracted copy and a fixed reserve before writing.
        if (directory.getUsableSpace() < bytes * 3L + 32L * 1024L * 1024L)
            throw new IOException("Not enough free storage to verify this backup.");
        File archive = new File(directory, "snapshot.json.gz"); MessageDigest whole = MessageDigest.getInstance("SHA-256");
        // Reuse only an archive whose size and hash match the server manifest, so a retry
        // does not download a completed archive again.
        boolean reuseArchive = archive.isFile() && archive.length() == bytes
                && fileHash(archive).equals(manifest.getString("archive_sha256"));
        long received = 0L;
        if (!reuseArchive) {
            try (FileOutputStream output = new FileOutputStream(archive)) {
            // Chunks are fetched one at a time, in order, with progress shown before each request.
            for (int index = 0; index < chunks; index++) {
                progress.show("Downloading till data: " + (index + 1) + " of " + chunks);
                JSONObject chunk = request("chunk", new JSONObject().put("index", index));
                byte[] data = Base64.getDecoder().decode(chunk.getString("data"));
                // Every chunk is full size except the last. In the 1,200,000-byte example the
                // third chunk must hold 1,200,000 − 1,048,576 = 151,424 bytes.
                int expected = (int) Math.min(size, bytes - received);
                if (chunk.getInt("index") != index || data.length != expected || chunk.getLong("bytes") != expected
                        || !hex(MessageDigest.getInstance("SHA-256").digest(data)).equals(chunk.getString("sha256")))
                    throw new IOException("A backup download checksum did not match. Retry the transfer.");
                output.write(data); whole.update(data); received += data.length;
            }
            // Force the archive to storage before extracting it.
            output.getFD().sync();
        } }
        // Checked only after a fresh download; a reused archive was already matched by fileHash.
        if (!reuseArchive && (received != bytes || !hex(whole.digest()).equals(manifest.getString("archive_sha256"))))
            throw new IOException("The complete backup checksum did not match.");
        progress.show("Checking the downloaded backup...");
        File extracted = new File(directory, "snapshot.json");
        // Write to a private part file and rename only after the exact byte limit is verified.
        File part = new File(directory, "snapshot.json.part");
        try (InputStream gzip = new GZIPInputStream(new FileInputStream(archive));
                FileOutputStream output = new FileOutputStream(part)) {
            byte[] buffer = new byte[64 * 1024]; long total = 0L; int count;
            // Counting decompressed bytes stops a small archive from expanding past the cap.
            while ((count = gzip.read(buffer)) != -1) {
                total += count;
                if (total > LIMIT) throw new IOException("The backup exceeds the recovery limit.");
                output.write(buffer, 0, count);
            }
            if (total == 0) throw new IOException("The recovered backup is empty.");
            output.getFD().sync();
        } catch (Exception | OutOfMemoryError e) { Files.deleteIfExists(part.toPath()); throw e; }
        // The rename replaces any earlier snapshot.json, so the extracted name appears only once
        // extraction is complete.
        Files.move(part.toPath(), extracted.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        return extracted;
    }

    private static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024]; int count;
        try (InputStream input = new FileInputStream(file)) {
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /**
     * Reads the whole stream into memory, failing once the running total passes the limit.
     */
    private static byte[] readLimited(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[64 * 1024]; long total = 0L; int count;
        while ((count = input.read(buffer)) != -1) { total += count; if (total > limit) throw new IOException("The backup exceeds the recovery limit."); output.write(buffer, 0, count); }
        return output.toByteArray();
    }
    /**
     * Lowercase two-digit hex per byte. Hashes are compared with equals, so server values must
     * also be lowercase.
     */
    private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString(); }
}
