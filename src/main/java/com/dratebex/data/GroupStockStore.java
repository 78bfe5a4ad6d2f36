/*
 * Tracks local stock movements of either products or modifiers and exchanges them with a LAN group
 * replica store, so that tills agree on one quantity per item. SQLite triggers record each local
 * change as a running delta per normalized code. capture publishes those deltas as stock-origin
 * records, along with pending stock counts. apply rebuilds current_stock from the latest count or
 * base record plus every origin's delta since that count. bind or bootstrap must set a scope
 * first; capture, apply and configurationApplied return early while it is empty.
 */
package com.dratebex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.LanGroupReplicaPolicy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupStockStore {
  private final SQLiteDatabase db;
  private final String table;
  private final String codeColumn;
  private final String kind;

  /**
   * products selects the products table and plu_code, otherwise modifiers and modifier_code;
   * building the store also creates its tables and triggers when they are missing.
   */
  public GroupStockStore(SQLiteDatabase db, boolean products) {
    this.db = db;
    table = products ? "products" : "modifiers";
    codeColumn = products ? "plu_code" : "modifier_code";
    kind = products ? "PRODUCT" : "MODIFIER";
    // The CHECK on id keeps meta to the single row id 1, which every query here addresses; an
    // empty scope means the store is unbound.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS group_stock_meta("
            + "id INTEGER PRIMARY KEY CHECK(id=1),"
            + "scope TEXT NOT NULL DEFAULT '',"
            + "device TEXT NOT NULL DEFAULT '',"
            + "generation TEXT NOT NULL,"
            + "suspended INTEGER NOT NULL DEFAULT 0,"
            + "replica_generation TEXT NOT NULL DEFAULT '',"
            + "applied_sequence INTEGER NOT NULL DEFAULT 0"
            + ")");
    // The generation is random per database and is part of every origin key, so deltas from
    // different database lifetimes never share a key; INSERT OR IGNORE keeps it when the store is
    // built again.
    db.execSQL(
        "INSERT OR IGNORE INTO group_stock_meta(id,generation) VALUES(1,?)",
        new Object[] { UUID.randomUUID().toString() });
    // initial_qty is the quantity when tracking began, delta the net local movement since then,
    // seen_qty the last quantity folded into delta; seq counts recorded movements and
    // published_seq holds the last one sent, -1 meaning never.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS group_stock_items("
            + "scope TEXT NOT NULL,"
            + "code TEXT NOT NULL,"
            + "initial_qty REAL NOT NULL,"
            + "delta REAL NOT NULL DEFAULT 0,"
            + "seen_qty REAL NOT NULL,"
            + "seed INTEGER NOT NULL DEFAULT 1,"
            + "seq INTEGER NOT NULL DEFAULT 0,"
            + "published_seq INTEGER NOT NULL DEFAULT -1,"
            + "PRIMARY KEY(scope,code)"
            + ")");
    // Pending stock counts per item: payload holds the count as JSON, revision rises with each new
    // count, and published_revision, -1 at first, marks what capture has already merged.
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS group_stock_counts("
            + "scope TEXT NOT NULL,"
            + "code TEXT NOT NULL,"
            + "revision INTEGER NOT NULL,"
            + "payload TEXT NOT NULL,"
            + "published_revision INTEGER NOT NULL DEFAULT -1,"
            + "PRIMARY KEY(scope,code)"
            + ")");
    // Codes are compared trimmed and upper-cased throughout, so ' ab' and 'AB' are one item.
    String code = "UPPER(TRIM(NEW." + codeColumn + "))";
    // Local stock movements are accumulated as a delta per item while the store is bound and not suspended.
    db.execSQL(
        "CREATE TRIGGER IF NOT EXISTS group_stock_update "
            + "AFTER UPDATE OF current_stock," + codeColumn + " ON " + table + " "
            + "WHEN (SELECT suspended=0 AND scope<>'' FROM group_stock_meta WHERE id=1) "
            + "BEGIN "
            + "INSERT OR IGNORE INTO group_stock_items(scope,code,initial_qty,seen_qty) VALUES("
            + "(SELECT scope FROM group_stock_meta WHERE id=1)," + code + ",OLD.current_stock,OLD.current_stock);"
            + " UPDATE group_stock_items SET delta=delta+NEW.current_stock-seen_qty,seen_qty=NEW.current_stock,seq=seq+1"
            + " WHERE scope=(SELECT scope FROM group_stock_meta WHERE id=1) AND code=" + code
            + " AND seen_qty<>NEW.current_stock;"
            + " END");
    // A new row is recorded with its own quantity as both initial and seen, so the UPDATE that
    // follows matches nothing and delta stays 0. In the update trigger, seen 10 and a new stock of
    // 7 add -3 to delta, set seen to 7 and bump seq.
    db.execSQL(
        "CREATE TRIGGER IF NOT EXISTS group_stock_insert "
            + "AFTER INSERT ON " + table + " "
            + "WHEN (SELECT suspended=0 AND scope<>'' FROM group_stock_meta WHERE id=1) "
            + "BEGIN "
            + "INSERT OR IGNORE INTO group_stock_items(scope,code,initial_qty,seen_qty) VALUES("
            + "(SELECT scope FROM group_stock_meta WHERE id=1)," + code + ",NEW.current_stock,NEW.current_stock);"
            + " UPDATE group_stock_items SET delta=delta+NEW.current_stock-seen_qty,seen_qty=NEW.current_stock,seq=seq+1"
            + " WHERE scope=(SELECT scope FROM group_stock_meta WHERE id=1) AND code=" + code
            + " AND seen_qty<>NEW.current_stock;"
            + " END");
  }

  /**
   * Reads one column of the singleton meta row as text; integer columns such as applied_sequence
   * come back as their decimal text.
   */
  private String meta(String column) {
    try (Cursor c = db.rawQuery("SELECT " + column + " FROM group_stock_meta WHERE id=1", null)) {
      c.moveToFirst();
      return c.getString(0);
    }
  }

  /**
   * Rebinding to the same scope and device does nothing. A change resets applied_sequence so the
   * next apply runs in full, and it seeds items in the same transaction.
   */
  public void bind(String scope, String device) {
    if (scope.equals(meta("scope")) && device.equals(meta("device")))
      return;
    db.beginTransaction();
    try {
      db.execSQL("UPDATE group_stock_meta SET scope=?,device=?,applied_sequence=0 WHERE id=1",
          new Object[] { scope, device });
      seed(scope, true);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * INSERT OR IGNORE only adds items missing for this scope, starting at delta 0 with the current
   * quantity as initial and seen; existing items keep their delta. Rows with blank codes are
   * skipped, and the flag lands in seed, which capture publishes.
   */
  private void seed(String scope, boolean seed) {
    db.execSQL(
        "INSERT OR IGNORE INTO group_stock_items(scope,code,initial_qty,seen_qty,seed) "
            + "SELECT ?,UPPER(TRIM(" + codeColumn + ")),current_stock,current_stock,? "
            + "FROM " + table + " WHERE TRIM(" + codeColumn + ")<>''",
        new Object[] { scope, seed ? 1 : 0 });
  }

  /**
   * While suspended, the triggers record nothing; apply sets this so that its own writes to
   * current_stock are not taken as local movement.
   */
  public void suspend(boolean suspended) {
    db.execSQL("UPDATE group_stock_meta SET suspended=? WHERE id=1", new Object[] { suspended ? 1 : 0 });
  }

  /**
   * Starts the scope afresh. It drops the scope's items and counts and draws a new generation,
   * which gives this till new origin keys. It clears the replica generation so capture republishes
   * everything, then reseeds from current stock.
   */
  public void bootstrap(String scope, String device) {
    db.beginTransaction();
    try {
      db.delete("group_stock_items", "scope=?", new String[] { scope });
      db.delete("group_stock_counts", "scope=?", new String[] { scope });
      db.execSQL(
          "UPDATE group_stock_meta SET scope=?,device=?,generation=?,replica_generation='',applied_sequence=0 WHERE id=1",
          new Object[] { scope, device, UUID.randomUUID().toString() });
      seed(scope, true);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Trims, then upper-cases only ASCII a-z, matching the UPPER used in the SQL here, and hashes
   * kind:code; item kind PRODUCT with code ' ab1' hashes PRODUCT:AB1.
   */
  public static String itemKey(String itemKind, String code) {
    StringBuilder b = new StringBuilder();
    for (char ch : code.trim().toCharArray())
      b.append(ch >= 'a' && ch <= 'z' ? (char) (ch - 32) : ch);
    return LanGroupReplicaPolicy.hash(itemKind + ":" + b);
  }

  /**
   * Key of this till's origin record for an item; it carries the current generation, so bootstrap
   * starts a fresh set of keys.
   */
  private String originKey(String code) {
    return "stock-origin:" + itemKey(kind, code) + ":" + meta("generation");
  }

  /**
   * Formats finite values within ±1e14 as plain decimals without trailing zeros, so 2.50 gives 2.5
   * and 1E+3 gives 1000; anything else throws, which aborts capture or rolls back apply.
   */
  private static String number(double value) {
    if (!Double.isFinite(value) || Math.abs(value) > 100_000_000_000_000d)
      throw new IllegalStateException("Stock quantity is outside the supported range.");
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  /**
   * Wraps a payload as a CURRENT CATALOG record that the given device both writes and owns, with a
   * hash of the payload's canonical form.
   */
  private static JSONObject record(String scope, String key, long revision, String writer, JSONObject payload)
      throws JSONException {
    return new JSONObject()
        .put("scope", scope)
        .put("kind", "CATALOG")
        .put("entity_key", key)
        .put("revision", revision)
        .put("writer", writer)
        .put("owner", writer)
        .put("state", "CURRENT")
        .put("hash", LanGroupReplicaPolicy.hash(LanGroupReplicaPolicy.canonical(payload)))
        .put("payload", payload);
  }

  /**
   * Publishes unsent local state: items whose seq differs from published_seq become this till's
   * stock-origin records, and counts whose revision differs from published_revision are merged as
   * stock-count records.
   */
  public void capture(LanGroupReplicaStore replicas) throws JSONException {
    String scope = meta("scope"), device = meta("device");
    if (scope.isEmpty())
      return;
    // A different replica generation means the replica store does not hold what was published
    // before, so everything is marked unsent and applied_sequence is reset to force a full apply.
    if (!replicas.generation().equals(meta("replica_generation"))) {
      db.execSQL("UPDATE group_stock_items SET published_seq=-1");
      db.execSQL("UPDATE group_stock_counts SET published_revision=-1");
      db.execSQL("UPDATE group_stock_meta SET replica_generation=?,applied_sequence=0 WHERE id=1",
          new Object[] { replicas.generation() });
    }
    try (Cursor c = db.rawQuery(
        "SELECT code,initial_qty,delta,seed,seq FROM group_stock_items WHERE scope=? AND seq<>published_seq",
        new String[] { scope })) {
      while (c.moveToNext()) {
        String key = originKey(c.getString(0));
        JSONObject current = replicas.get(scope, "CATALOG", key);
        // A replica origin sequence above the local seq means the replica saw later movements than
        // this database holds, as after restoring an older copy; capture stops rather than publish
        // a lower sequence.
        if (current != null && current.getJSONObject("payload").optLong("sequence") > c.getLong(4))
          throw new IllegalStateException("Stock history was restored to an older copy. Reconcile stock before sharing this till.");
        replicas.putLocal(scope, "CATALOG", key, device, device, "CURRENT",
            new JSONObject()
                .put("stock_version", 1)
                .put("item_kind", kind)
                .put("code", c.getString(0))
                .put("initial", number(c.getDouble(1)))
                .put("delta", number(c.getDouble(2)))
                .put("seed", c.getInt(3) == 1)
                .put("sequence", c.getLong(4)));
        // The seq=? guard marks the row published only while seq is unchanged, so a movement
        // recorded in the meantime stays pending for the next capture.
        db.execSQL("UPDATE group_stock_items SET published_seq=? WHERE scope=? AND code=? AND seq=?",
            new Object[] { c.getLong(4), scope, c.getString(0), c.getLong(4) });
      }
    }
    try (Cursor c = db.rawQuery(
        "SELECT code,revision,payload FROM group_stock_counts WHERE scope=? AND revision<>published_revision",
        new String[] { scope })) {
      while (c.moveToNext()) {
        String key = "stock-count:" + itemKey(kind, c.getString(0));
        long revision = c.getLong(1);
        JSONObject payload = new JSONObject(c.getString(2));
        replicas.merge(scope, record(scope, key, revision, device, payload));
        // Guarded by revision in the same way, so a newer count written in the meantime is still
        // published later.
        db.execSQL(
            "UPDATE group_stock_counts SET published_revision=? WHERE scope=? AND code=? AND revision=?",
            new Object[] { c.getLong(1), scope, c.getString(0), c.getLong(1) });
      }
    }
  }

  /**
   * Runs after a catalog configuration is applied. With preserve false, quantities that differ
   * from seen_qty or belong to newly imported items become new stock counts. In both modes
   * seen_qty is then set to the current quantity, so the import is never counted as a local delta.
   */
  public void configurationApplied(boolean preserve, LanGroupReplicaStore replicas) throws JSONException {
    String scope = meta("scope");
    if (scope.isEmpty())
      return;
    Set<String> imported = new HashSet<>();
    // Codes that have no item yet are the imported ones, and they must be collected before seed
    // adds them.
    if (!preserve) {
      try (Cursor c = db.rawQuery(
          "SELECT UPPER(TRIM(p."
              + codeColumn + ")) FROM " + table + " p LEFT JOIN group_stock_items i "
              + "ON i.scope=? AND i.code=UPPER(TRIM(p." + codeColumn + ")) WHERE i.code IS NULL "
              + "AND TRIM(p." + codeColumn + ")<>''",
          new String[] { scope })) {
        while (c.moveToNext())
          imported.add(c.getString(0));
      }
    }
    // New items are marked as seeds only when quantities are not preserved.
    seed(scope, !preserve);
    db.execSQL("UPDATE group_stock_meta SET applied_sequence=0 WHERE id=1");
    JSONArray rows = replicas.stockRecords(scope);
    try (Cursor c = db.rawQuery(
        "SELECT i.code,i.seen_qty,p.current_stock FROM group_stock_items i JOIN " + table
            + " p ON UPPER(TRIM(p." + codeColumn + "))=i.code WHERE i.scope=?",
        new String[] { scope })) {
      while (c.moveToNext()) {
        String code = c.getString(0);
        double seen = c.getDouble(1), current = c.getDouble(2);
        // Imported quantities become a new stock count, recorded against the origin deltas known so far.
        if (!preserve && (seen != current || imported.contains(code))) {
          // The count records the delta each origin had reached, taken from replicated origin
          // records plus this till's live delta, so that apply adds only movement made after it.
          JSONObject seenMap = components(rows, kind, code);
          seenMap.put(originKey(code), number(localDelta(scope, code)));
          JSONObject existing = replicas.get(scope, "CATALOG",
              "stock-count:" + itemKey(kind, code));
          // The next revision lies above both the replicated count and any local pending one;
          // replica 4 and local 2 give 5.
          long revision = existing == null ? 0 : existing.getLong("revision");
          try (Cursor r = db.rawQuery("SELECT revision FROM group_stock_counts WHERE scope=? AND code=?",
              new String[] { scope, code })) {
            if (r.moveToFirst())
              revision = Math.max(revision, r.getLong(0));
          }
          db.execSQL(
              "INSERT OR REPLACE INTO group_stock_counts(scope,code,revision,payload) VALUES(?,?,?,?)",
              new Object[] { scope, code, revision + 1, new JSONObject()
                  .put("stock_version", 1)
                  .put("item_kind", kind)
                  .put("code", code)
                  .put("quantity", number(current))
                  .put("seen", seenMap)
                  .toString() });
        }
        // Runs for every joined item, so that later trigger deltas start from the imported
        // quantity.
        db.execSQL("UPDATE group_stock_items SET seen_qty=? WHERE scope=? AND code=?", new Object[] { current, scope, code });
      }
    }
  }

  /**
   * Copies local current_stock into incoming configuration rows whose code matches
   * case-insensitively, so an import keeps local quantities; rows with no local match keep their
   * own value, and codeKey falls back to modifier_code.
   */
  public void preserveConfigurationStock(JSONArray records, String codeKey) throws JSONException {
    if (records == null || meta("scope").isEmpty())
      return;
    for (int i = 0; i < records.length(); i++) {
      JSONObject row = records.getJSONObject(i);
      String code = row.optString(codeKey, row.optString("modifier_code")).trim();
      try (Cursor c = db.rawQuery(
          "SELECT current_stock FROM " + table + " WHERE UPPER(TRIM(" + codeColumn + "))=UPPER(?)",
          new String[] { code })) {
        if (c.moveToFirst())
          row.put("current_stock", c.getDouble(0));
      }
    }
  }

  /**
   * Net local movement for an item, or 0 when it has no row.
   */
  private double localDelta(String scope, String code) {
    try (Cursor c = db.rawQuery(
        "SELECT delta FROM group_stock_items WHERE scope=? AND code=?", new String[] { scope, code })) {
      return c.moveToFirst() ? c.getDouble(0) : 0;
    }
  }

  /**
   * Collects the delta strings of version-1 stock-origin records for one item kind and code, keyed
   * by entity key.
   */
  private static JSONObject components(JSONArray rows, String itemKind, String code) throws JSONException {
    JSONObject out = new JSONObject();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      JSONObject p = row.getJSONObject("payload");
      if (row.getString("entity_key").startsWith("stock-origin:") && p.optInt("stock_version") == 1
          && itemKind.equals(p.optString("item_kind")) && code.equals(p.optString("code")))
        out.put(row.getString("entity_key"), p.getString("delta"));
    }
    return out;
  }

  /**
   * Rebuilds current_stock when the replica's stock sequence differs from applied_sequence. For
   * each item, the count record, or the base record when there is no count, gives a quantity.
   * Every origin then adds its current delta minus the delta the count had seen.
   */
  public void apply(LanGroupReplicaStore replicas) throws JSONException {
    String scope = meta("scope");
    if (scope.isEmpty())
      return;
    long sequence = replicas.stockSequence(scope);
    if (sequence == Long.parseLong(meta("applied_sequence")))
      return;
    JSONArray rows = replicas.stockRecords(scope);
    // Groups origin deltas of this item kind by code; unlike components, it does not check
    // stock_version.
    Map<String, JSONObject> origins = new HashMap<>();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      JSONObject p = row.getJSONObject("payload");
      if (!row.getString("entity_key").startsWith("stock-origin:") || !kind.equals(p.optString("item_kind")))
        continue;
      String code = p.getString("code");
      JSONObject component = origins.get(code);
      if (component == null)
        origins.put(code, component = new JSONObject());
      component.put(row.getString("entity_key"), p.getString("delta"));
    }
    db.beginTransaction();
    try {
      // Suspension is written inside the transaction, so a throw rolls it back together with any
      // stock updates.
      suspend(true);
      try (Cursor c = db.rawQuery("SELECT code,seq FROM group_stock_items WHERE scope=?", new String[] { scope })) {
        while (c.moveToNext()) {
          String code = c.getString(0), key = itemKey(kind, code);
          JSONObject countRecord = replicas.get(scope, "CATALOG", "stock-count:" + key);
          JSONObject initial = replicas.get(scope, "CATALOG", "stock-base:" + key);
          JSONObject origin = replicas.get(scope, "CATALOG", originKey(code));
          if (origin != null && origin.getJSONObject("payload").optLong("sequence") > c.getLong(1))
            throw new IllegalStateException("Stock history was restored to an older copy. Reconcile stock before sharing this till.");
          // Items with neither a count nor a base record keep their local quantity.
          if (countRecord == null && initial == null)
            continue;
          JSONObject base = countRecord == null ? initial : countRecord, p = base.getJSONObject("payload");
          JSONObject seen = p.optJSONObject("seen");
          BigDecimal total = new BigDecimal(p.getString("quantity"));
          JSONObject component = origins.get(code);
          if (component == null)
            component = new JSONObject();
          // This till's own entry is replaced by the live local delta, which may be newer than its
          // replicated record.
          component.put(originKey(code), number(localDelta(scope, code)));
          // Counted quantity plus every origin's delta accrued since the count was taken.
          for (Iterator<String> it = component.keys(); it.hasNext();) {
            String keyName = it.next();
            total = total.add(new BigDecimal(component.getString(keyName)))
                .subtract(new BigDecimal(seen == null ? "0" : seen.optString(keyName, "0")));
          }
          // Example: a count of 20 with seen A -3 and B 0, and current deltas A -5 and B -2, gives
          // 20 + (-5 - -3) + (-2 - 0) = 16; an origin missing from seen counts from 0.
          double value = total.doubleValue();
          // Called only for its range check, whose throw rolls back the whole apply.
          number(value);
          // The current_stock<>? guard skips rows whose stock is already equal.
          db.execSQL(
              "UPDATE " + table + " SET current_stock=? WHERE UPPER(TRIM(" + codeColumn + "))=? AND current_stock<>?",
              new Object[] { value, code, value });
          // seen_qty follows the applied value, so later local movements are measured from it.
          db.execSQL("UPDATE group_stock_items SET seen_qty=? WHERE scope=? AND code=?", new Object[] { value, scope, code });
        }
      }
      // Storing the sequence lets the next apply return early until the replica changes.
      db.execSQL("UPDATE group_stock_meta SET applied_sequence=? WHERE id=1", new Object[] { sequence });
      suspend(false);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
