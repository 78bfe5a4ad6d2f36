/*
 * Validates, pages and merges short notes on payment terminals, keyed by environment and terminal
 * id. An incoming note replaces a local one only when its revision is higher, or equal with a
 * greater edit_id.
 */
package com.dratebex;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DojoTerminalNotes {
    public static final String CAPABILITY = "DOJO_TERMINAL_NOTES_V1";
    private DojoTerminalNotes() { }

    /**
     * A missing revision reads as -1 and fails. The note may hold up to 160 characters with no
     * control characters, and edit_id may be empty.
     */
    public static boolean valid(JSONObject note) {
        return note != null && note.optString("terminal_id").matches("tm_[A-Za-z0-9_-]{8,188}")
                && ("SANDBOX".equals(note.optString("environment"))
                || "LIVE".equals(note.optString("environment")))
                && note.optString("note").length() <= 160
                && !note.optString("note").matches("(?s).*[\\p{Cntrl}].*")
                && note.optLong("revision", -1) >= 0 && note.optLong("revision") <= 32_503_680_000_000L
                && note.optString("edit_id").matches("[a-zA-Z0-9-]{0,64}");
    }

    public static String key(JSONObject note) {
        return note.optString("environment") + ":" + note.optString("terminal_id");
    }

    public static JSONArray batch(JSONArray notes, int offset) throws Exception {
        JSONArray out = new JSONArray();
        // Takes at most 32 notes from offset, wrapping round the array. An empty array skips the
        // loop, so floorMod never divides by zero. Invalid notes are dropped, so a batch can be
        // shorter.
        for (int i = 0; i < Math.min(32, notes.length()); i++) {
            JSONObject note = notes.getJSONObject(Math.floorMod(offset + i, notes.length()));
            if (!valid(note)) continue;
            JSONObject public_note = new JSONObject();
            for (String field : new String[]{"environment", "terminal_id", "note", "revision", "edit_id"})
                public_note.put(field, note.has(field) ? note.get(field) : "");
            out.put(public_note);
        }
        return out;
    }

    public static boolean newer(JSONObject candidate, JSONObject local) {
        long candidateRevision = candidate.optLong("revision"),
                localRevision = local.optLong("revision");
        // Example: revisions 5 and 5 with edit ids b and a make b newer. Equal revisions with
        // equal edit ids are not newer.
        return candidateRevision > localRevision
                || (candidateRevision == localRevision
                && candidate.optString("edit_id").compareTo(local.optString("edit_id")) > 0);
    }

    public static JSONArray merge(JSONArray local, JSONArray remote) throws Exception {
        // Works on a copy parsed from local's text, leaving local unchanged. A null or over-500
        // remote returns that copy, and remote keys not already present are never added.
        JSONArray result = new JSONArray(local.toString());
        if (remote == null || remote.length() > 500) return result;
        for (int i = 0; i < remote.length(); i++) {
            JSONObject incoming = remote.optJSONObject(i);
            if (!valid(incoming)) continue;
            for (int j = 0; j < result.length(); j++) {
                JSONObject current = result.getJSONObject(j);
                if (key(current).equals(key(incoming)) && newer(incoming, current)) {
                    current.put("note", incoming.optString("note"))
                            .put("revision", incoming.getLong("revision"))
                            .put("edit_id", incoming.optString("edit_id"));
                }
            }
        }
        return result;
    }
}
