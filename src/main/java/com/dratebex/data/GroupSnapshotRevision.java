/*
 * Keeps a change token for each kind of shared snapshot data. install creates a revision row and
 * SQLite triggers that increment it whenever a watched table changes, and token reads the current
 * value. install must run for a kind before token is asked for it, or token throws. Each row pairs
 * a random generation with the counter, so two databases with equal counters still give different
 * tokens.
 */
package com.dratebex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class GroupSnapshotRevision {
  private GroupSnapshotRevision() {}

  static void install(SQLiteDatabase db, String kind, String... tables) {
    db.beginTransaction();
    try {
      // One row per kind holds it; the generation is fixed when the row is first inserted, and the
      // triggers only ever add one to the revision.
      db.execSQL("CREATE TABLE IF NOT EXISTS group_snapshot_revision (kind TEXT PRIMARY KEY, generation TEXT NOT NULL, "
          + "revision INTEGER NOT NULL DEFAULT 0)");
      // INSERT OR IGNORE keeps an existing row, so calling install again leaves its generation and
      // revision as they are.
      db.execSQL("INSERT OR IGNORE INTO group_snapshot_revision(kind,generation,revision) VALUES(?,?,0)",
          new Object[] { kind, UUID.randomUUID().toString() });
      for (String table : tables) {
        for (String operation : new String[] { "INSERT", "UPDATE", "DELETE" }) {
          String target = operation;
          // Stock changes alone must not bump the snapshot revision of catalog tables.
          if (operation.equals("UPDATE") && (table.equals("products") || table.equals("modifiers"))) {
            List<String> columns = new ArrayList<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
              while (c.moveToNext()) {
                String column = c.getString(1);
                if (!column.equals("current_stock"))
                  columns.add("\"" + column.replace("\"", "\"\"") + "\"");
              }
            }
            target += " OF " + String.join(",", columns);
          }
          String when = "";
          // For app_settings only the floor_plan_v1 key counts; an UPDATE matches when the key
          // either was or becomes that value.
          if (table.equals("app_settings"))
            when = " WHEN " + (operation.equals("INSERT") ? "NEW.k='floor_plan_v1'"
                : operation.equals("DELETE") ? "OLD.k='floor_plan_v1'"
                    : "OLD.k='floor_plan_v1' OR NEW.k='floor_plan_v1'");
          // IF NOT EXISTS leaves any trigger of the same name untouched, so changed trigger SQL
          // does not replace triggers already in a database.
          db.execSQL("CREATE TRIGGER IF NOT EXISTS group_snapshot_" + kind + "_" + table + "_" + operation
              + " AFTER " + target + " ON " + table + when + " BEGIN UPDATE group_snapshot_revision SET revision=revision+1 WHERE kind='"
              + kind + "'; END");
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  static String token(SQLiteDatabase db, String kind) {
    try (Cursor c = db.rawQuery("SELECT generation,revision FROM group_snapshot_revision WHERE kind=?",
        new String[] { kind })) {
      if (!c.moveToFirst())
        throw new IllegalStateException("Missing shared-settings revision");
      // Example: generation abc with revision 3 gives abc:3.
      return c.getString(0) + ":" + c.getLong(1);
    }
  }
}
