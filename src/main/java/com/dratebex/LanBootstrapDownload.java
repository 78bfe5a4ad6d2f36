/*
 * Receives a group snapshot in chunks for a joining till, appending each chunk to a staging file
 * and remembering the server's download token in preferences. request() builds the next ask from
 * the saved token and the staging file's length, so after a restart the download resumes where the
 * file ends. receive() validates a chunk, empties the file when the token changes, appends and
 * syncs. Once the file reaches the announced total, it checks the bytes' hash against the
 * response's sha256 before returning a copy of the response with the snapshot text. Chunks must
 * arrive strictly in order, because each offset must equal the current file length.
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Resumable download of a group snapshot for a joining till, staged in a
 * temporary file and checked against its SHA-256 once complete.
 */
public final class LanBootstrapDownload {
    private final File stagingFile;
    private final SharedPreferences prefs;
    public LanBootstrapDownload(Context context) {
        stagingFile = new File(context.getFilesDir(), "lan-join-download.tmp");
        prefs = context.getSharedPreferences("lan_join_download", Context.MODE_PRIVATE);
    }

    public JSONObject request() throws Exception {
        // With no saved token this sends an empty token together with whatever length the staging
        // file has.
        return new JSONObject()
                .put("token", prefs.getString("token", ""))
                .put("offset", stagingFile.exists() ? stagingFile.length() : 0L);
    }

    public JSONObject receive(JSONObject response) throws Exception {
        String token = response.getString("token");
        // Exactly 64 lowercase hex characters; anything else is rejected before any file or
        // preference changes.
        if (!token.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid joining download identifier.");
        }
        long offset = response.getLong("offset"), total = response.getLong("total");
        byte[] data = Base64.getDecoder().decode(response.getString("data"));
        // The total may range from 1 byte to 64 MiB and each chunk is capped at 256 KiB. A chunk
        // may not run past the total: offset 65,536 with 262,144 bytes needs a total of at least
        // 327,680.
        if (offset < 0 || total < 1 || total > 64 * 1024 * 1024
                || data.length > 256 * 1024 || offset + data.length > total) {
            throw new IOException("Invalid joining download size.");
        }
        boolean changedToken = !token.equals(prefs.getString("token", ""));
        if (changedToken) {
            if (offset != 0) {
                // A download under a new token must start from byte zero.
                throw new IOException("Restart the group download.");
            }
            // A new token must begin from byte zero, never append to a stale
            // partial file left under a previous token.
            try (FileOutputStream output = new FileOutputStream(stagingFile)) {
                output.getFD().sync();
            }
            // commit is synchronous; if the new token cannot be saved, receive aborts rather than
            // appending progress that request() would report under the old token.
            if (!prefs.edit().putString("token", token).commit()) {
                throw new IOException("Cannot save group download progress.");
            }
        }
        // Rejects duplicate or out-of-order chunks, for example a resent chunk at offset 0 after
        // 262,144 bytes are already written.
        if (offset != stagingFile.length()) {
            throw new IOException("Group download offset changed; retry required.");
        }
        try (FileOutputStream output = new FileOutputStream(stagingFile, true)) {
            output.write(data);
            // The sync makes the bytes durable before the file length is used as the resume
            // offset.
            output.getFD().sync();
        }
        // A null result means more chunks are needed; the caller asks again through request().
        if (stagingFile.length() != total) return null;
        byte[] snapshot = Files.readAllBytes(stagingFile.toPath());
        String snapshotJson = new String(snapshot, StandardCharsets.UTF_8);
        // Exact bytes are the unit of correctness. Do not trim/canonicalize them
        // before hashing, and do not keep a corrupt full file for a resume.
        if (!LanGroupReplicaPolicy.hash(snapshotJson).equals(response.getString("sha256"))) {
            // Truncating keeps the token, so the next request() asks for the same download from
            // offset 0.
            try (FileOutputStream output = new FileOutputStream(stagingFile)) {
                output.getFD().sync();
            }
            throw new IOException("Incomplete group download; restarting.");
        }
        // A copy is built from the response text, so the caller's object is not modified.
        return new JSONObject(response.toString()).put("snapshot_json", snapshotJson);
    }

}
