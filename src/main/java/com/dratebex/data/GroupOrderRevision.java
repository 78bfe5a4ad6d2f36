/*
 * Keeps a revision counter for each bill, which SQLite triggers increase whenever a row tied to
 * that bill is inserted, updated or deleted. A global sequence records the order of these changes.
 * install creates the tables and triggers in one transaction. revision reads the current count,
 * acknowledge records a revision as published under a token, and published checks that the token
 * matches and that no change has happened since.
 */
package com.dratebex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Maintains per-bill order revisions through SQLite triggers for group ordering. */
final class GroupOrderRevision {
    private GroupOrderRevision() {}

    static void install(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS group_order_revision (bill_id INTEGER PRIMARY KEY, revision INTEGER NOT NULL DEFAULT 0, published_token TEXT NOT NULL DEFAULT '')");
            // Read before the column is added, so it is true exactly when this call adds
            // change_seq, and only then are the triggers rebuilt.
            boolean orderedCursorAdded = !hasColumn(db, "change_seq");
            if (!hasColumn(db, "published_revision")) {
                db.execSQL("ALTER TABLE group_order_revision ADD COLUMN published_revision INTEGER NOT NULL DEFAULT -1");
            }
            if (orderedCursorAdded) {
                db.execSQL("ALTER TABLE group_order_revision ADD COLUMN change_seq INTEGER NOT NULL DEFAULT 0");
            }
            // CHECK(id=1) holds the clock table to one row; INSERT OR IGNORE creates that row once
            // and keeps its count on later installs.
            db.execSQL("CREATE TABLE IF NOT EXISTS group_order_revision_clock (id INTEGER PRIMARY KEY CHECK(id=1), seq INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("INSERT OR IGNORE INTO group_order_revision_clock(id,seq) VALUES(1,0)");
            db.execSQL("CREATE INDEX IF NOT EXISTS group_order_revision_changed ON group_order_revision(change_seq DESC)");

            installTable(db, "bills", "id", orderedCursorAdded);
            for (String table : new String[]{"bill_lines", "bill_tenders", "bill_kitchen_messages",
                    "booking_arrivals", "booking_counter_deposits", "voucher_requests",
                    "takeaway_checks", "card_payment_transactions", "online_cancellations",
                    "online_adjustment_refunds", "kitchen_dispatch_state", "kitchen_dispatch_jobs"}) {
                installTable(db, table, "bill_id", orderedCursorAdded);
            }
            // Modifier rows have no bill_id of their own, so their bill is found through the
            // parent bill line.
            installTable(db, "bill_line_modifiers",
                    "(SELECT bill_id FROM bill_lines WHERE id=$ROW.bill_line_id)", orderedCursorAdded);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    private static boolean hasColumn(SQLiteDatabase db, String name) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(group_order_revision)", null)) {
            while (cursor.moveToNext()) if (name.equals(cursor.getString(1))) return true;
        }
        return false;
    }

    private static void installTable(SQLiteDatabase db, String table, String keyExpression, boolean replaceExisting) {
        for (String op : new String[]{"INSERT", "UPDATE", "DELETE"}) {
            String trigger = "group_order_revision_" + table + "_" + op;
            // CREATE TRIGGER IF NOT EXISTS keeps any existing trigger body, so triggers are
            // dropped first when they need replacing.
            if (replaceExisting) db.execSQL("DROP TRIGGER IF EXISTS " + trigger);
            StringBuilder body = new StringBuilder();
            // Updates mark both the old and the new bill, so moving a row between bills changes
            // both; inserts mark only NEW, and deletes only OLD.
            if (!op.equals("INSERT")) body.append(mark(expression(keyExpression, "OLD")));
            if (!op.equals("DELETE")) body.append(mark(expression(keyExpression, "NEW")));
            // A voucher request also marks the bill of its parent request, found through
            // parent_key.
            if (table.equals("voucher_requests")) {
                if (!op.equals("INSERT")) body.append(mark("(SELECT bill_id FROM voucher_requests WHERE request_key=OLD.parent_key)"));
                if (!op.equals("DELETE")) body.append(mark("(SELECT bill_id FROM voucher_requests WHERE request_key=NEW.parent_key)"));
            }
            db.execSQL("CREATE TRIGGER IF NOT EXISTS " + trigger + " AFTER " + op + " ON " + table +
                    " BEGIN " + body + " END");
        }
    }

    private static String expression(String keyExpression, String row) {
        // A parenthesised subquery has $ROW replaced by OLD or NEW; a plain column name becomes,
        // for example, NEW.bill_id.
        return keyExpression.startsWith("(") ? keyExpression.replace("$ROW", row) : row + "." + keyExpression;
    }

    private static String mark(String value) {
        // Creates the bill's row if it is missing, advances the clock, then increases the bill's
        // revision and stamps it with the new clock value. An id of 0 or below, or a NULL lookup,
        // changes nothing.
        return "INSERT INTO group_order_revision(bill_id) SELECT " + value + " WHERE " + value +
                ">0 AND NOT EXISTS(SELECT 1 FROM group_order_revision WHERE bill_id=" + value + ");" +
                "UPDATE group_order_revision_clock SET seq=seq+1 WHERE id=1 AND " + value + ">0;" +
                "UPDATE group_order_revision SET revision=revision+1,change_seq=(SELECT seq FROM group_order_revision_clock WHERE id=1) WHERE bill_id=" + value + ";";
    }

    static long revision(SQLiteDatabase db, int billId) {
        try (Cursor cursor = db.rawQuery("SELECT revision FROM group_order_revision WHERE bill_id=?", new String[]{String.valueOf(billId)})) {
            // A bill that has never been marked reads as revision 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    static boolean published(SQLiteDatabase db, int billId, String token) {
        try (Cursor cursor = db.rawQuery("SELECT published_token,published_revision,revision FROM group_order_revision WHERE bill_id=?", new String[]{String.valueOf(billId)})) {
            return cursor.moveToFirst() && token.equals(cursor.getString(0)) &&
                    cursor.getLong(1) == cursor.getLong(2);
        }
    }

    /**
     * The update applies only when revision still equals the stored value. If a trigger moves bill
     * 5 from revision 3 to 4 before revision 3 is acknowledged, nothing is recorded and published
     * stays false.
     */
    static void acknowledge(SQLiteDatabase db, int billId, long revision, String token) {
        db.execSQL("INSERT OR IGNORE INTO group_order_revision(bill_id) VALUES(?)",
                new Object[]{billId});
        db.execSQL("UPDATE group_order_revision SET published_token=?,published_revision=? WHERE bill_id=? AND revision=?",
                new Object[]{token, revision, billId, revision});
    }
}
