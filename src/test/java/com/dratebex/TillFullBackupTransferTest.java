/*
 * Uploads a two-chunk archive through TillFullBackupTransfer with a sender that records each
 * request's action and index and then forwards it to BackOfficeSyncManager. The check is that
 * requests go begin, then each chunk in order, then finish.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-in servers (stubs/host-setup.sh start): www.pos-vendor.example is the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TillFullBackupTransferTest {
    @Test public void uploadSendsEveryChunkToTheBackOfficeAndFinishes() throws Exception {
        // 600,000 bytes at a chunk size of 524,288 give 2 chunks: 524,288 bytes and 75,712 bytes.
        byte[] data = new byte[600_000];
        // A fixed seed keeps the data, and so its SHA-256, the same on every run.
        new Random(7).nextBytes(data);
        File archive = File.createTempFile("backup", ".json.gz");
        archive.deleteOnExit();
        Files.write(archive.toPath(), data);
        StringBuilder sha = new StringBuilder();
        // b & 0xff turns each signed byte into 0 to 255, so each one formats as exactly two
        // lower-case hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sha.append(String.format("%02x", b & 0xff));
        JSONObject manifest = new JSONObject().put("chunk_size", 524288).put("chunk_count", 2)
                .put("archive_bytes", data.length).put("archive_sha256", sha.toString());
        StringBuilder actions = new StringBuilder();
        BackOfficeSyncManager backOffice = new BackOfficeSyncManager();
        TillFullBackupTransfer.upload(archive, manifest, "ab".repeat(32), request -> {
            // optInt gives -1 when a request has no index, as begin and finish show.
            actions.append(request.getString("action")).append(request.optInt("index", -1)).append(' ');
            return backOffice.send(request);
        });
        assertEquals("till_backup_full_begin-1 till_backup_full_chunk0 till_backup_full_chunk1 till_backup_full_finish-1 ",
                actions.toString());
    }
}
