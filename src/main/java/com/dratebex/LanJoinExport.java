/*
 * Serves a group's join export to a joining device in slices of at most 256 KiB. The export is
 * built once per token, group and scope, written to a private temp file and synced to disk. Its
 * binding and SHA-256 go into preferences. Later calls with the same binding reuse the file and
 * only read at the requested offset. Each reply carries the offset, the total length and the
 * whole-export hash, so the receiver can reassemble and check it.
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratebex.data.MegalDbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class LanJoinExport {
    private final File file; private final SharedPreferences prefs;
    public LanJoinExport(Context context) {
        file = new File(context.getFilesDir(), "lan-join-source.tmp");
        prefs = context.getSharedPreferences("lan_join_source", Context.MODE_PRIVATE);
    }
    public JSONObject chunk(JSONObject request, MegalDbManager db, int group, String scope)
            throws Exception {
        String token = request.getString("token");
        if (!token.matches("[a-f0-9]{64}")) throw new IOException("Invalid source request.");
        String binding = token + ":" + group + ":" + scope;
        // Rebuilds when the binding changed or the file is missing; without this a new token or
        // scope would be served an export built for a different request.
        if (!binding.equals(prefs.getString("binding", "")) || !file.exists()) {
            byte[] bytes = db.buildLanJoinExport(group, scope).toString()
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 64 * 1024 * 1024)
                throw new IOException("Group source is too large.");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes); out.getFD().sync();
            }
            if (!prefs.edit().putString("binding", binding)
                    .putString("sha256", LanGroupReplicaPolicy.hash(
                            new String(bytes, StandardCharsets.UTF_8))).commit())
                throw new IOException("Cannot save source progress.");
        }
        // An offset equal to total is accepted and yields empty data, marking the end. For
        // example, total 600,000 with offset 524,288 returns 75,712 bytes.
        long offset = request.optLong("offset", 0), total = file.length();
        if (offset < 0 || offset > total) throw new IOException("Invalid source offset.");
        byte[] data = new byte[(int) Math.min(256 * 1024, total - offset)];
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            source.seek(offset); source.readFully(data);
        }
        return new JSONObject().put("token", token).put("offset", offset)
                .put("total", total).put("sha256", prefs.getString("sha256", ""))
                .put("data", Base64.getEncoder().encodeToString(data));
    }
}
