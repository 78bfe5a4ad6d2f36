/*
 * Keeps replicated documents in a private SQLite database, one row per scope, kind and entity key,
 * and moves them between devices. merge is the single write path: it validates a document, lets
 * only a newer revision replace the stored one, and stamps each accepted write with the next value
 * of a global change counter. packet serves peers one document at a time in change order, as
 * base64 chunks of up to 24 KiB. receive rebuilds those chunks per peer, records progress in a
 * cursor row, and merges the document once the whole encoded string matches its hash. A generation
 * id names the current dataset, and bootstrap replaces it so that peers holding an older
 * generation start again from the beginning.
 */
package com.dratebex.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.LanGroupReplicaPolicy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores location/group replica documents per scope.
 * Local devices write documents; peers only receive verified, complete
 * documents.
 */
public final class LanGroupReplicaStore {
    private final SQLiteDatabase db;

    public LanGroupReplicaStore(Context context) {
        db = context.openOrCreateDatabase("lan_group_replicas.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS replica_meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        // The primary key holds one row per scope, kind and entity key, so a newer revision
        // replaces the row rather than adding one, and change_seq records when that row was last
        // written.
        db.execSQL("CREATE TABLE IF NOT EXISTS replica_docs(scope TEXT NOT NULL,kind TEXT NOT NULL,entity_key TEXT NOT NULL,revision INTEGER NOT NULL,writer TEXT NOT NULL,owner TEXT NOT NULL,state TEXT NOT NULL,hash TEXT NOT NULL,payload TEXT NOT NULL,change_seq INTEGER NOT NULL,PRIMARY KEY(scope,kind,entity_key))");
        db.execSQL("CREATE INDEX IF NOT EXISTS replica_changes ON replica_docs(scope,change_seq)");
        db.execSQL("CREATE INDEX IF NOT EXISTS replica_active_orders ON replica_docs(scope,kind,state,change_seq)");
        // Each row records a peer's progress within a generation: seq is the change number being
        // received and offset is how many encoded characters of it are already buffered, with 0
        // meaning that document is finished.
        db.execSQL("CREATE TABLE IF NOT EXISTS replica_cursors(scope TEXT NOT NULL,peer TEXT NOT NULL,generation TEXT NOT NULL DEFAULT '',seq INTEGER NOT NULL DEFAULT 0,offset INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(scope,peer))");
        // Only one partly received document is buffered per scope and peer, and its header column
        // holds the generation that the chunks came from.
        db.execSQL("CREATE TABLE IF NOT EXISTS replica_chunks(scope TEXT NOT NULL,peer TEXT NOT NULL,seq INTEGER NOT NULL,hash TEXT NOT NULL,header TEXT NOT NULL,data TEXT NOT NULL,PRIMARY KEY(scope,peer))");
        // INSERT OR IGNORE keeps the existing generation and sequence when the database is
        // reopened, so only bootstrap ever changes the generation.
        db.execSQL("INSERT OR IGNORE INTO replica_meta(k,v) VALUES('generation',?)", new Object[]{UUID.randomUUID().toString()});
        db.execSQL("INSERT OR IGNORE INTO replica_meta(k,v) VALUES('sequence','0')");
    }

    public synchronized void close() {
        db.close();
    }

    /** Package-only access to the underlying database for backups. */
    synchronized SQLiteDatabase backupDatabase() {
        return db;
    }

    /** Atomically replaces all documents of a scope and starts a new generation. */
    public synchronized void bootstrap(String scope, JSONArray records) throws JSONException {
        // Every record is validated before anything is deleted, so one bad record throws while the
        // old scope is still untouched.
        for (int i = 0; i < records.length(); i++) validate(scope, records.getJSONObject(i));
        db.beginTransaction();
        try {
            db.delete("replica_docs", "scope=?", new String[]{scope});
            db.delete("replica_cursors", "scope=?", new String[]{scope});
            db.delete("replica_chunks", "scope=?", new String[]{scope});
            for (int i = 0; i < records.length(); i++) merge(scope, records.getJSONObject(i));
            // A new generation makes packet treat every older peer request as starting from seq 0
            // with offset 0.
            db.execSQL("UPDATE replica_meta SET v=? WHERE k='generation'", new Object[]{UUID.randomUUID().toString()});
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
    }

    /**
     * Copies all documents of one scope into another. Tender payloads carry
     * their scope, so they are rewritten and rehashed.
     */
    public synchronized void copyScope(String fromScope, String toScope) throws JSONException {
        db.beginTransaction();
        try {
            // Only these kinds are copied, and a row of any other kind stays in the source scope.
            String[] kinds = {"ORDER", "BOOKING", "DEPOSIT", "FLOORPLAN", "CATALOG", "COMMAND", "TENDER"};
            for (String kind : kinds) {
                // list returns rows newest first, so the copied rows get fresh change numbers in
                // reverse of their source order.
                JSONArray rows = list(fromScope, kind);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    row.put("scope", toScope);
                    if ("TENDER".equals(kind)) {
                        row.getJSONObject("payload").put("scope", toScope);
                        // validate hashes the payload itself, so a tender payload whose scope
                        // field has changed needs a new hash, while other kinds keep their stored
                        // hash.
                        row.put("hash", LanGroupReplicaPolicy.hash(
                                LanGroupReplicaPolicy.canonical(row.getJSONObject("payload"))));
                    }
                    // If a target row has the same revision and writer but different content,
                    // merge throws and the whole copy is rolled back.
                    merge(toScope, row);
                }
            }
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
    }

    /** Collects recent command, order and stock records without exceeding 48 KiB. */
    public synchronized JSONArray priorityRecords(String scope) throws JSONException {
        JSONArray out = new JSONArray();
        int total = 0;
        String[] kinds = {"COMMAND", "ORDER", "CATALOG"};
        for (String kind : kinds) {
            JSONArray picked = new JSONArray();
            try (Cursor c = db.rawQuery("SELECT * FROM replica_docs WHERE scope=? AND kind=?" +
                            (kind.equals("CATALOG") ? " AND entity_key LIKE 'stock-%'" : "") +
                            " ORDER BY change_seq DESC LIMIT 8",
                    new String[]{scope, kind})) {
                while (c.moveToNext()) picked.put(row(c));
            }
            // No more than 8 rows are taken per kind. The second stock- check removes rows that
            // SQLite's case-insensitive LIKE matched with a different case, such as STOCK-1.
            for (int i = 0, taken = 0; i < picked.length() && taken < 8; i++) {
                if (kind.equals("CATALOG") && !picked.getJSONObject(i).getString("entity_key").startsWith("stock-")) continue;
                taken++;
                JSONObject row = picked.getJSONObject(i);
                int size = row.toString().getBytes(StandardCharsets.UTF_8).length;
                // A row that does not fit is skipped but still counts as taken, so a smaller row
                // after it can still go in; with 40,000 bytes used, a 10,000-byte row makes
                // 50,000, which is over 49,152 and is dropped.
                if (total + size > 49_152) continue;
                out.put(row);
                total += size;
            }
        }
        return out;
    }

    /** Validates and merges a bounded priority batch. */
    public synchronized void receivePriority(String scope, JSONArray records) throws JSONException {
        // A null batch is ignored. Otherwise the batch may hold at most 24 records and 53,248
        // bytes of serialised JSON.
        if (records == null) return;
        if (records.length() > 24 || records.toString().getBytes(StandardCharsets.UTF_8).length > 53_248)
            throw new JSONException("Priority replica batch too large.");
        // Records are merged one at a time with no transaction around them, so when a later record
        // throws, the earlier ones stay stored.
        for (int i = 0; i < records.length(); i++) merge(scope, records.getJSONObject(i));
    }

    public synchronized JSONObject get(String scope, String kind, String key) throws JSONException {
        try (Cursor c = db.rawQuery("SELECT * FROM replica_docs WHERE scope=? AND kind=? AND entity_key=?",
                new String[]{scope, kind, key})) {
            return c.moveToFirst() ? row(c) : null;
        }
    }

    /**
     * Reads only the ordering and integrity columns, so the payload is never parsed.
     */
    public JSONObject metadata(String scope, String kind, String key) throws JSONException {
        synchronized (this) {
            try (Cursor cursor = db.rawQuery(
                    "SELECT revision,writer,owner,state,hash FROM replica_docs WHERE scope=? AND kind=? AND entity_key=?",
                    new String[]{scope, kind, key})) {
                if (!cursor.moveToFirst()) return null;
                return new JSONObject().put("revision", cursor.getLong(0))
                        .put("writer", cursor.getString(1)).put("owner", cursor.getString(2))
                        .put("state", cursor.getString(3)).put("hash", cursor.getString(4));
            }
        }
    }

    public synchronized JSONArray voucherRecords(String scope) throws JSONException {
        JSONArray out = new JSONArray();
        // Only voucher catalogue rows whose writer is voucher-authority are returned, newest
        // first.
        try (Cursor c = db.rawQuery("SELECT * FROM replica_docs WHERE scope=? AND kind='CATALOG' AND entity_key LIKE 'voucher:%' AND writer='voucher-authority' ORDER BY change_seq DESC", new String[]{scope})) {
            while (c.moveToNext()) out.put(row(c));
        }
        return out;
    }

    public synchronized String generation() {
        try (Cursor c = db.rawQuery("SELECT v FROM replica_meta WHERE k='generation'", null)) {
            // The constructor always inserts the generation row, so this cursor is never empty.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    public synchronized long stockSequence(String scope) {
        // Gives the highest change number among stock rows, or 0 when there are none, so any stock
        // write raises the result.
        try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(change_seq),0) FROM replica_docs WHERE scope=? AND kind='CATALOG' AND entity_key LIKE 'stock-%'", new String[]{scope})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Returns the stock catalogue records in change order. */
    public synchronized JSONArray stockRecords(String scope) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT * FROM replica_docs WHERE scope=? AND kind='CATALOG' AND entity_key LIKE 'stock-%' ORDER BY change_seq", new String[]{scope})) {
            while (c.moveToNext()) out.put(row(c));
        }
        return out;
    }

    /** Returns open and stored orders, newest first. */
    public synchronized JSONArray activeOrders(String scope) throws JSONException {
        JSONArray out = new JSONArray();
        // Only orders in the OPEN or STORED state are returned, newest first.
        try (Cursor c = db.rawQuery("SELECT * FROM replica_docs WHERE scope=? AND kind='ORDER' AND state IN ('OPEN','STORED') ORDER BY change_seq DESC", new String[]{scope})) {
            while (c.moveToNext()) out.put(row(c));
        }
        return out;
    }

    public synchronized JSONArray list(String scope, String kind) throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT * FROM replica_docs WHERE scope=? AND kind=? ORDER BY change_seq DESC", new String[]{scope, kind})) {
            while (c.moveToNext()) out.put(row(c));
        }
        return out;
    }

    /**
     * Builds the document shape that validate and merge accept: change_seq is left out, and the
     * payload text is parsed back into an object.
     */
    private JSONObject row(Cursor c) throws JSONException {
        JSONObject o = new JSONObject();
        for (String column : new String[]{"scope", "kind", "entity_key", "writer", "owner", "state", "hash"}) {
            o.put(column, c.getString(c.getColumnIndexOrThrow(column)));
        }
        return o.put("revision", c.getLong(c.getColumnIndexOrThrow("revision")))
                .put("payload", new JSONObject(c.getString(c.getColumnIndexOrThrow("payload"))));
    }

    /** Creates or replaces a document written by this location/station. */
    public synchronized JSONObject putLocal(String scope, String kind, String key, String writer,
                                            String owner, String state, JSONObject payload) throws JSONException {
        JSONObject existing = get(scope, kind, key);
        String hash = LanGroupReplicaPolicy.hash(LanGroupReplicaPolicy.canonical(payload));
        // If the hash, owner and state all match the stored row, the stored row is returned
        // without raising the revision or the change number.
        if (existing != null && hash.equals(existing.getString("hash")) &&
                owner.equals(existing.getString("owner")) && state.equals(existing.getString("state"))) return existing;
        // Only the till named as the current owner of an existing order may write a new revision
        // of it.
        if ("ORDER".equals(kind) && existing != null && !writer.equals(existing.getString("owner")))
            throw new IllegalStateException("This order belongs to another till. Request its handover before changing it.");
        // The revision is 1 for a new key and the stored revision plus 1 otherwise. For example, a
        // stored revision of 4 makes this document revision 5.
        JSONObject doc = new JSONObject().put("scope", scope).put("kind", kind).put("entity_key", key)
                .put("revision", existing == null ? 1L : existing.getLong("revision") + 1L)
                .put("writer", writer).put("owner", owner).put("state", state).put("hash", hash)
                .put("payload", payload);
        if (!merge(scope, doc)) return existing;
        return doc;
    }

    /** Stores a newer document. Older or identical documents are ignored. */
    public boolean merge(String scope, JSONObject doc) throws JSONException {
        synchronized (this) {
        validate(scope, doc);
        // The call to get re-enters the same monitor, which a thread already inside this block can
        // do.
        JSONObject current = get(scope, doc.getString("kind"), doc.getString("entity_key"));
        if (current != null) {
            // LanGroupReplicaPolicy.compare orders the incoming revision and writer against the
            // stored ones. A negative result means the incoming document is older and is dropped.
            int order = LanGroupReplicaPolicy.compare(doc.getLong("revision"), doc.getString("writer"),
                    current.getLong("revision"), current.getString("writer"));
            if (order < 0) return false;
            if (order == 0) {
                if (doc.getString("hash").equals(current.getString("hash")) &&
                        doc.getString("owner").equals(current.getString("owner")) &&
                        doc.getString("state").equals(current.getString("state"))) return false;
                // The same revision and writer with different content is a conflict: this throws,
                // and the stored row is kept.
                throw new JSONException("Conflicting replica revision; original retained.");
            }
            // A terminal order is never reopened by a later non-terminal revision.
            if ("ORDER".equals(doc.getString("kind")) && LanGroupReplicaPolicy.terminal(current.getString("state"))
                    && !LanGroupReplicaPolicy.terminal(doc.getString("state"))) return false;
        }
        // The change number is drawn inside the same transaction as the row write, so the counter
        // and the row are committed or rolled back together.
        db.beginTransaction();
        try {
            // The new row takes a fresh change_seq higher than any before it, so a peer whose
            // cursor is behind that number will be sent it again.
            db.execSQL("INSERT OR REPLACE INTO replica_docs(scope,kind,entity_key,revision,writer,owner,state,hash,payload,change_seq) VALUES(?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{scope, doc.getString("kind"), doc.getString("entity_key"), doc.getLong("revision"),
                            doc.getString("writer"), doc.getString("owner"), doc.getString("state"), doc.getString("hash"),
                            doc.getJSONObject("payload").toString(), nextSequence()});
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
        return true;
        }
    }

    /**
     * Static and free of database access, so a document can be checked before any transaction
     * starts. The revision limit 9,007,199,254,740,991 is 2^53−1, the largest integer a double can
     * hold exactly.
     */
    public static void validate(String scope, JSONObject doc) throws JSONException {
        if (!scope.equals(doc.getString("scope")) || !LanGroupReplicaPolicy.validKind(doc.getString("kind")) ||
                !doc.getString("entity_key").matches("[A-Za-z0-9_:.\\-]{1,180}") ||
                doc.getLong("revision") < 1 || doc.getLong("revision") > 9_007_199_254_740_991L ||
                !doc.getString("writer").matches("[A-Za-z0-9_-]{1,100}") ||
                !doc.getString("owner").matches("[A-Za-z0-9_-]{1,100}") ||
                !doc.getString("state").matches("[A-Z_]{1,40}"))
            throw new JSONException("Invalid location/group replica.");
        // The canonical payload must stay within 8 MiB and match the declared hash.
        String payload = LanGroupReplicaPolicy.canonical(doc.getJSONObject("payload"));
        if (payload.getBytes(StandardCharsets.UTF_8).length > LanGroupReplicaPolicy.MAX_DOCUMENT_BYTES ||
                !LanGroupReplicaPolicy.hash(payload).equals(doc.getString("hash")))
            throw new JSONException("Replica integrity check failed.");
    }

    /**
     * Raises the stored counter and reads it back; the counter starts at 0, so the first write
     * gets 1. It must run under the instance lock and inside the caller's transaction.
     */
    private long nextSequence() {
        db.execSQL("UPDATE replica_meta SET v=CAST(v AS INTEGER)+1 WHERE k='sequence'");
        try (Cursor c = db.rawQuery("SELECT v FROM replica_meta WHERE k='sequence'", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * When this peer has no row, this returns seq 0, offset 0 and a blank generation.
     */
    public synchronized JSONObject cursor(String scope, String peer) throws JSONException {
        try (Cursor c = db.rawQuery("SELECT generation,seq,offset FROM replica_cursors WHERE scope=? AND peer=?", new String[]{scope, peer})) {
            if (c.moveToFirst()) return new JSONObject().put("generation", c.getString(0)).put("seq", c.getLong(1)).put("offset", c.getInt(2));
        }
        return new JSONObject().put("generation", "").put("seq", 0).put("offset", 0);
    }

    /** Returns one bounded replica packet for a peer cursor. */
    public synchronized JSONObject packet(String scope, JSONObject req) throws JSONException {
        String generation;
        try (Cursor c = db.rawQuery("SELECT v FROM replica_meta WHERE k='generation'", null)) {
            c.moveToFirst();
            generation = c.getString(0);
        }
        // A request from another generation, or one with no generation, starts again at seq 0 and
        // offset 0. Negative values are raised to 0.
        long seq = generation.equals(req.optString("generation")) ? Math.max(0, req.optLong("seq")) : 0;
        int offset = generation.equals(req.optString("generation")) ? Math.max(0, req.optInt("offset")) : 0;
        // A nonzero offset means a document is still being sent, so >= fetches that same change
        // number again. Otherwise the first row after seq is fetched. For example, seq 5 with
        // offset 0 asks for the first row above 5.
        String sql = "SELECT * FROM replica_docs WHERE scope=? AND change_seq " + (offset > 0 ? ">=" : ">") + "? ORDER BY change_seq LIMIT 1";
        try (Cursor c = db.rawQuery(sql, new String[]{scope, String.valueOf(seq)})) {
            // When nothing is newer, only the generation is returned. It has no data field, so
            // receive ignores it.
            if (!c.moveToFirst()) return new JSONObject().put("generation", generation);
            seq = c.getLong(c.getColumnIndexOrThrow("change_seq"));
            // If the requested document has since been rewritten, it carries a new change number,
            // so the offset no longer applies and restarts at 0.
            if (seq != (generation.equals(req.optString("generation")) ? Math.max(0, req.optLong("seq")) : 0)) offset = 0;
            JSONObject row = row(c);
            String encoded = Base64.getEncoder().encodeToString(row.toString().getBytes(StandardCharsets.UTF_8));
            // An offset past the end of the encoded document restarts the transfer from 0.
            if (offset >= encoded.length()) offset = 0;
            int end = Math.min(encoded.length(), offset + LanGroupReplicaPolicy.CHUNK_CHARS);
            // The hash and length cover the whole encoded string, not this chunk. For example, a
            // length of 60,000 is sent as chunks at offsets 0, 24,576 and 49,152, and the last
            // chunk holds 10,848 characters.
            return new JSONObject().put("generation", generation).put("seq", seq).put("offset", offset)
                    .put("length", encoded.length()).put("hash", LanGroupReplicaPolicy.hash(encoded))
                    .put("data", encoded.substring(offset, end));
        }
    }

    /** Buffers a chunk and atomically merges a fully verified document. */
    public synchronized boolean receive(String scope, String peer, JSONObject p) throws JSONException {
        if (p == null || !p.has("data")) return false;
        String gen = p.getString("generation"), hash = p.getString("hash"), data = p.getString("data");
        long seq = p.getLong("seq");
        int offset = p.getInt("offset"), length = p.getInt("length");
        // These limits match the sender: a chunk holds at most 24 KiB of base64 characters and may
        // not run past the declared total, which can be up to 12 MiB.
        if (!gen.matches("[A-Za-z0-9_-]{1,100}") || seq < 1 || offset < 0 || length < 1 ||
                length > 12 * 1024 * 1024 || offset >= length || !hash.matches("[a-f0-9]{64}") ||
                data.isEmpty() || data.length() > LanGroupReplicaPolicy.CHUNK_CHARS || data.length() + offset > length ||
                !data.matches("[A-Za-z0-9+/=]+")) throw new JSONException("Invalid replica chunk.");
        db.beginTransaction();
        boolean merged = false;
        try {
            JSONObject cursor = cursor(scope, peer);
            // Within the same generation, a chunk is ignored when its change number is below the
            // cursor, or when it is for the cursor's change number and that document is already
            // complete (offset 0) or the chunk starts before the buffered offset. Nothing is
            // written.
            if (gen.equals(cursor.optString("generation")) && (seq < cursor.optLong("seq") ||
                    (seq == cursor.optLong("seq") && (cursor.optInt("offset") == 0 || offset < cursor.optInt("offset"))))) {
                db.setTransactionSuccessful();
                return false;
            }
            String current = "";
            if (offset > 0) {
                // A continuation is accepted only when the buffered data has the same change
                // number, hash and generation, and its length equals this chunk's offset.
                try (Cursor c = db.rawQuery("SELECT data,header FROM replica_chunks WHERE scope=? AND peer=? AND seq=? AND hash=?", new String[]{scope, peer, String.valueOf(seq), hash})) {
                    if (c.moveToFirst() && gen.equals(c.getString(1))) current = c.getString(0);
                }
                if (current.length() != offset) {
                    // When the chunk does not line up with the buffer, the cursor for this peer is
                    // set back to seq 0 and offset 0 in the chunk's generation.
                    db.execSQL("INSERT OR REPLACE INTO replica_cursors(scope,peer,generation,seq,offset) VALUES(?,?,?,0,0)", new Object[]{scope, peer, gen});
                    db.setTransactionSuccessful();
                    return false;
                }
            }
            current += data;
            boolean done = current.length() == length;
            if (done) {
                // A hash mismatch throws before the transaction is marked successful, so the
                // buffer and the cursor keep their earlier values.
                if (!hash.equals(LanGroupReplicaPolicy.hash(current))) throw new JSONException("Incomplete or corrupt replica.");
                // merge returns false for an older or identical document. Even so, the buffer is
                // cleared and the cursor moves past this change number.
                merged = merge(scope, new JSONObject(new String(Base64.getDecoder().decode(current), StandardCharsets.UTF_8)));
                db.execSQL("DELETE FROM replica_chunks WHERE scope=? AND peer=?", new Object[]{scope, peer});
            } else {
                db.execSQL("INSERT OR REPLACE INTO replica_chunks(scope,peer,seq,hash,header,data) VALUES(?,?,?,?,?,?)", new Object[]{scope, peer, seq, hash, gen, current});
            }
            // After a complete document the cursor stores its change number with offset 0.
            // Otherwise it stores the buffered length, for example 24,576 after the first of three
            // chunks.
            db.execSQL("INSERT OR REPLACE INTO replica_cursors(scope,peer,generation,seq,offset) VALUES(?,?,?,?,?)", new Object[]{scope, peer, gen, seq, done ? 0 : current.length()});
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
        return merged;
    }
}
