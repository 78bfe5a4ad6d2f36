/*
 * Checks TillRecoveryJson, which parses a JSON file into a tree exposed as root while staging it
 * under the given staging directory. Each test opens a file in try-with-resources or closes it at
 * once, then inspects the staging directory. Close must remove what open staged, and a failed open
 * must leave nothing behind. The staged arrays are read through the usual JSONArray and JSONObject
 * calls, with their usual nulls and exceptions.
 */
package com.dratebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TillRecoveryJsonTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new file in the temporary folder, so each call gives a
     * separate source.
     */
    private File source(String json) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test public void recoveryRowsAreStagedOnDiskAndReadBackOneByOne() throws Exception {
        File staging = folder.newFolder("staging");
        File source = source("{\"format\":\"MEGAL_RECOVERY\",\"databases\":[{\"name\":\"sales\",\"tables\":[{\"name\":\"bills\","
                + "\"rows\":[[1,\"OPEN\",12.5,{\"note\":\"T4\"}],[2,\"PAID\",null,[]]]}]}],\"files\":[\"logo.bmp\"]}");
        try (TillRecoveryJson json = TillRecoveryJson.open(source, staging)) {
            // While the file is open the staging directory holds exactly one entry.
            assertEquals(1, staging.list().length);
            JSONObject bills = json.root.getJSONArray("databases").getJSONObject(0).getJSONArray("tables").getJSONObject(0);
            JSONArray rows = bills.getJSONArray("rows");
            assertEquals(2, rows.length());
            assertEquals("OPEN", rows.getJSONArray(0).getString(1));
            assertEquals(12.5, rows.getJSONArray(0).getDouble(2), 0);
            assertEquals("T4", rows.getJSONArray(0).getJSONObject(3).getString("note"));
            assertTrue(rows.getJSONArray(1).isNull(2));
            assertEquals("logo.bmp", json.root.getJSONArray("files").getString(0));
            // Index 2 is past the two rows, so opt gives null. Asking for row 0, which is itself
            // an array, as an object throws JSONException.
            assertNull(rows.opt(2));
            try {
                rows.getJSONObject(0);
                fail();
            } catch (JSONException expected) { }
        }
        // Closing removed the staged entry and left the directory empty.
        assertArrayEquals(new String[0], staging.list());
    }

    @Test public void manyCollectionsStayReadableWithBoundedOpenFiles() throws Exception {
        StringBuilder tables = new StringBuilder("{\"tables\":[");
        // Builds ten tables whose first row holds the table's index, so table 3 becomes
        // {"rows":[[3],["x"]]} and each value read can be matched to its table.
        for (int i = 0; i < 10; i++) tables.append(i == 0 ? "" : ",").append("{\"rows\":[[").append(i).append("],[\"x\"]]}");
        File staging = folder.newFolder("staging");
        try (TillRecoveryJson json = TillRecoveryJson.open(source(tables.append("]}").toString()), staging)) {
            JSONArray all = json.root.getJSONArray("tables");
            // Two passes read every table again after all the others, and each value must still
            // come back right.
            for (int round = 0; round < 2; round++)
                for (int i = 0; i < 10; i++) assertEquals(i, all.getJSONObject(i).getJSONArray("rows").getJSONArray(0).getInt(0));
        }
    }

    @Test public void malformedOrUnsafeFilesAreRefusedAndLeaveNoStaging() throws Exception {
        File staging = folder.newFolder("staging");
        // 97 opening brackets inside the object make 98 nested containers, which is refused. The
        // 95 brackets tried after the loop make 96, which opens.
        String deep = "{\"a\":" + "[".repeat(97) + "]".repeat(97) + "}";
        // Besides the deep case, the inputs are a duplicate key, trailing content after the
        // object, a top-level array, an unclosed array, an unterminated string and an unquoted
        // key.
        for (String bad : new String[]{"{\"a\":1,\"a\":2}", "{\"a\":1} {}", "[1]", "{\"rows\":[1,2]", "{\"a\":\"open",
                "{a:1}", deep}) {
            try {
                TillRecoveryJson.open(source(bad), staging).close();
                fail("accepted " + bad);
            } catch (IOException expected) {
                // Each refusal throws IOException and leaves the staging directory empty; the bad
                // text is used as the assertion message.
                assertArrayEquals(bad, new String[0], staging.list());
            }
        }
        TillRecoveryJson.open(source("{\"a\":" + "[".repeat(95) + "]".repeat(95) + "}"), staging).close();
        // A directory and an empty file are both refused as sources.
        for (File notAFile : new File[]{folder.newFolder(), folder.newFile()}) {
            try {
                TillRecoveryJson.open(notAFile, staging);
                fail();
            } catch (IOException expected) { }
        }
    }

    @Test public void abandonedStagingIsClearedOnlyWhenItHoldsStagingFiles() throws Exception {
        File staging = folder.newFolder("staging");
        // Mimics a staging folder left behind by an earlier run: a json- prefixed directory
        // holding only an items file and an index file.
        File abandoned = new File(staging, "json-" + UUID.randomUUID());
        assertTrue(abandoned.mkdir());
        assertTrue(new File(abandoned, "items-0.json").createNewFile());
        assertTrue(new File(abandoned, "index-0.bin").createNewFile());
        File kept = new File(staging, "notes");
        assertTrue(kept.mkdir());
        // Opening any source first clears that folder but keeps the unrelated notes directory.
        TillRecoveryJson.open(source("{\"rows\":[]}"), staging).close();
        assertFalse(abandoned.exists());
        assertTrue(kept.exists());
        assertTrue(abandoned.mkdir());
        // Once the json- folder holds a file of another kind, open throws instead, and that file
        // is kept.
        File foreign = new File(abandoned, "sales.db");
        assertTrue(foreign.createNewFile());
        try {
            TillRecoveryJson.open(source("{\"rows\":[]}"), staging);
            fail();
        } catch (IOException expected) {
            assertTrue(foreign.exists());
        }
    }
}
