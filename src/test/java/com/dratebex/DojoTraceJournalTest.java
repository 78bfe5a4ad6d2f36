/*
 * Tests DojoTraceJournal, a size-capped log of one-line JSON records kept in a fixed number of
 * rotating segment files in one directory. It also tests DojoTraceLog, which the application
 * installs on top of such a journal. export() shows the order callers need: take a Snapshot, copy
 * it out, then close it in try-with-resources.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DojoTraceJournalTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static String export(DojoTraceJournal journal) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DojoTraceJournal.Snapshot snapshot = journal.snapshot()) { snapshot.copyTo(out); }
        return out.toString("UTF-8");
    }

    @Test public void recordsAreExportedOldestFirstAndTheOldestFileIsDroppedOnRotation() throws IOException {
        File dir = new File(folder.getRoot(), "dojo-trace");
        // Each record here is 5 characters plus a newline, 6 bytes, so two records fill 12. a and
        // b fill one segment and c and d the second. e then forces a rotation that drops a and b,
        // leaving c, d and e in append order.
        DojoTraceJournal journal = new DojoTraceJournal(dir, 12, 2);
        for (String record : new String[] {"{\"a\"}", "{\"b\"}", "{\"c\"}", "{\"d\"}", "{\"e\"}"}) journal.append(record);
        assertEquals("{\"c\"}\n{\"d\"}\n{\"e\"}\n", export(journal));
        assertFalse(new File(dir, "dojo-2.jsonl").exists());
    }

    @Test public void snapshotKeepsItsLengthsWhileLaterRecordsArrive() throws IOException {
        DojoTraceJournal journal = new DojoTraceJournal(folder.getRoot(), "sumup", 100, 4);
        journal.append("{\"a\"}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DojoTraceJournal.Snapshot snapshot = journal.snapshot()) {
            // This record arrives after the snapshot was taken. The snapshot keeps the lengths it
            // captured, so b is not exported.
            journal.append("{\"b\"}");
            snapshot.copyTo(out);
        }
        assertEquals("{\"a\"}\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test public void rejectsMultiLineOrOversizedRecordsAndOneSegmentStartsAfresh() throws IOException {
        DojoTraceJournal journal = new DojoTraceJournal(folder.getRoot(), 10, 1);
        // A newline inside a record is refused. {"abcdefg"} is 11 characters plus a newline, 12
        // bytes against a limit of 10, so it is refused too.
        assertThrows(IOException.class, () -> journal.append("{\"a\":\n1}"));
        assertThrows(IOException.class, () -> journal.append("{\"abcdefg\"}"));
        // Two 6-byte records never fit in 10 bytes, so with one segment each append starts it
        // afresh and only c remains.
        journal.append("{\"a\"}");
        journal.append("{\"b\"}");
        journal.append("{\"c\"}");
        assertEquals("{\"c\"}\n", export(journal));
        // A segment count of 0 is rejected when the journal is built.
        assertThrows(IllegalArgumentException.class, () -> new DojoTraceJournal(folder.getRoot(), 10, 0));
    }

    /** The application installs the trace log; an export holds what was recorded before it. */
    @Test public void traceLogExportsTheDecisionsRecordedBeforeIt() throws Exception {
        // beginCheck returns a check id and records a CHECK_REQUESTED event for local bill 7. The
        // export is parsed as one JSONObject whose "event" must carry that id.
        String check = DojoTraceLog.beginCheck(7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DojoTraceLog.exportTo(out);
        JSONObject event = new JSONObject(out.toString("UTF-8")).getJSONObject("event");
        assertEquals(check, event.getString("check_id"));
        assertEquals("CHECK_REQUESTED", event.getString("decision"));
        assertEquals(7, event.getInt("local_bill_id"));
    }
}
