/*
 * Tests DojoTerminalNotes on per-terminal notes stored as JSON objects with an environment,
 * terminal id, text, revision and edit id. merge folds a remote list into a local one, newer
 * orders two versions of a note, batch chooses which notes to send, and valid screens a single
 * note. note() builds the LIVE-environment objects used throughout.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DojoTerminalNotesTest {
    private static JSONObject note(String terminal, String text, long revision, String edit) throws Exception {
        return new JSONObject().put("environment", "LIVE").put("terminal_id", terminal).put("note", text)
                .put("revision", revision).put("edit_id", edit);
    }

    @Test public void mergeTakesNewerRemoteNotesForKnownTerminalsOnly() throws Exception {
        JSONArray local = new JSONArray().put(note("tm_bar00001", "Bar", 5, "a")).put(note("tm_door0001", "Door", 5, "b"));
        // At equal revision 5 the edit id breaks the tie: remote Bar with "b" beats local "a",
        // while remote Door with "a" loses to local "b". tm_new00001 has no local note and is
        // dropped. The revision-9 Door text contains a newline, so it is dropped and local "Door"
        // stays.
        JSONArray remote = new JSONArray().put(note("tm_bar00001", "Bar left", 5, "b"))
                .put(note("tm_door0001", "Old door", 5, "a")).put(note("tm_new00001", "New", 9, "z"))
                .put(note("tm_door0001", "Bad\nnote", 9, "z"));
        JSONArray merged = DojoTerminalNotes.merge(local, remote);
        // The result keeps the local order and count, two notes.
        assertEquals(2, merged.length());
        assertEquals("Bar left", merged.getJSONObject(0).getString("note"));
        assertEquals("b", merged.getJSONObject(0).getString("edit_id"));
        assertEquals("Door", merged.getJSONObject(1).getString("note"));
        // The local array still reads "Bar", so merge leaves its input unchanged.
        assertEquals("Bar", local.getJSONObject(0).getString("note"));
        // A higher revision wins whatever the edit ids; an identical revision and edit id is not
        // newer.
        assertTrue(DojoTerminalNotes.newer(note("tm_bar00001", "", 6, ""), note("tm_bar00001", "", 5, "z")));
        assertFalse(DojoTerminalNotes.newer(note("tm_bar00001", "", 5, "a"), note("tm_bar00001", "", 5, "a")));
    }

    @Test public void batchWrapsFromTheOffsetAndSendsValidPublicFieldsOnly() throws Exception {
        JSONArray notes = new JSONArray().put(note("tm_aaaaaaa1", "A", 1, "x").put("secret", "s"))
                .put(note("tm_short", "B", 1, "x")).put(note("tm_ccccccc1", "C", 1, "x"));
        // From offset 2 the batch starts with C, wraps to A and leaves out the note with the
        // shorter terminal id, giving two notes. Fields outside the note shape, such as "secret",
        // are not copied.
        JSONArray batch = DojoTerminalNotes.batch(notes, 2);
        assertEquals(2, batch.length());
        assertEquals("C", batch.getJSONObject(0).getString("note"));
        assertEquals("A", batch.getJSONObject(1).getString("note"));
        assertFalse(batch.getJSONObject(1).has("secret"));
        // An empty list gives an empty batch even though offset 3 is past its end.
        assertEquals(0, DojoTerminalNotes.batch(new JSONArray(), 3).length());
    }

    @Test public void aNoteWithoutAnEditIdIsStillBatchedAndMerged() throws Exception {
        JSONObject bare = note("tm_bar00001", "Bar left", 6, "");
        bare.remove("edit_id");
        // A note with no edit_id is sent with an empty one.
        assertEquals("", DojoTerminalNotes.batch(new JSONArray().put(bare), 0).getJSONObject(0).getString("edit_id"));
        // The same bare note still wins the merge on revision 6 against 5.
        JSONArray merged = DojoTerminalNotes.merge(new JSONArray().put(note("tm_bar00001", "Bar", 5, "a")), new JSONArray().put(bare));
        assertEquals("Bar left", merged.getJSONObject(0).getString("note"));
    }

    @Test public void validNotesNeedAKnownEnvironmentRevisionAndShortText() throws Exception {
        // 160 characters is the longest accepted text; 161 fails. Revision 0 is accepted, but a
        // missing revision or the TEST environment is not.
        assertTrue(DojoTerminalNotes.valid(note("tm_bar00001", "x".repeat(160), 0, "")));
        assertFalse(DojoTerminalNotes.valid(note("tm_bar00001", "x".repeat(161), 0, "")));
        assertFalse(DojoTerminalNotes.valid(note("tm_bar00001", "Bar", 0, "").put("environment", "TEST")));
        JSONObject noRevision = note("tm_bar00001", "Bar", 0, "");
        noRevision.remove("revision");
        assertFalse(DojoTerminalNotes.valid(noRevision));
    }
}
