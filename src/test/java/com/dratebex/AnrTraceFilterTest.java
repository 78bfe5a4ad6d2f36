/*
 * Tests that AnrTraceFilter cuts an ANR thread dump down to threads running till code, keeping
 * only their "at" frames and lock lines. The main thread keeps its name, other kept threads are
 * renamed "worker", each block ends with a blank line, and at most seven blocks survive.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnrTraceFilterTest {
    @Test public void keepsMainAndTillThreadsFramesAndLocksOnly() {
        // Header, group, native and library lines are dropped. The OkHttp thread has no till
        // frame, so its whole block goes.
        String dump = "----- pid 123 at 2026-12-16 -----\n"
                + "\"main\" prio=5 tid=1 Sleeping\n"
                + "  | group=\"main\" sCount=1\n"
                + "  at java.lang.Thread.sleep(Native method)\n"
                + "  - sleeping on <0x0abc> (a java.lang.Object)\n"
                + "  native: #00 pc 000123 /system/lib64/libc.so\n"
                + "\"OkHttp\" prio=5 tid=9 Waiting\n"
                + "  at okhttp3.Pool.run(Pool.java:10)\n"
                + "\"DojoTraceWriter\" daemon prio=5 tid=12 Blocked\n"
                + "  at com.dratebex.DojoTraceJournal.append(DojoTraceJournal.java:55)\n"
                + "  - waiting to lock <0x0def> (a java.lang.Object) held by thread 1\n";
        // DojoTraceWriter comes out as "worker", so the thread name itself never reaches the
        // output.
        assertEquals("main\n  at java.lang.Thread.sleep(Native method)\n  - sleeping on <0x0abc> (a java.lang.Object)\n\n"
                + "worker\n  at com.dratebex.DojoTraceJournal.append(DojoTraceJournal.java:55)\n"
                + "  - waiting to lock <0x0def> (a java.lang.Object) held by thread 1\n\n", AnrTraceFilter.filter(dump));
    }

    @Test public void keepsAtMostSevenThreadBlocks() {
        StringBuilder dump = new StringBuilder();
        // Nine threads each with one till frame. Only w0 to w6 may remain, so the first seven in
        // dump order are kept.
        for (int i = 0; i < 9; i++) dump.append("\"w").append(i).append("\"\n  at com.dratebex.Job.run(Job.java:").append(i).append(")\n");
        String out = AnrTraceFilter.filter(dump.toString());
        // Splitting on the block header and subtracting one counts the worker blocks.
        assertEquals(7, out.split("worker\n").length - 1);
        assertEquals(true, out.contains("Job.java:6)") && !out.contains("Job.java:7)"));
    }

    @Test public void keepsATillThreadStoppedInAConstructor() {
        // A constructor frame names its method "<init>", yet it still marks the thread as running
        // till code.
        String frame = "  at com.dratebex.ReceiptWorkQueue.<init>(ReceiptWorkQueue.java:12)\n";
        assertEquals("worker\n" + frame + "\n", AnrTraceFilter.filter("\"receipts\" prio=5 tid=4 Blocked\n" + frame));
    }
}
