/*
 * The application's Dojo payment history: every observed outcome is one JSON line appended to a
 * file under getNoBackupFilesDir(), synced to disk before accept returns. Nothing is rotated away.
 */
package com.dratebex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class DojoOutcomeJournal implements DojoObservedOutcome.Sink {
    private final File dir;

    DojoOutcomeJournal(Context context) {
        dir = new File(context.getNoBackupFilesDir(), "dojo-outcomes");
    }

    @Override public synchronized void accept(DojoObservedOutcome outcome) throws Exception {
        String json = outcome.toJson().toString();
        if (json.indexOf('\n') >= 0 || json.indexOf('\r') >= 0) throw new IOException("Invalid payment history record");
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("Payment history folder unavailable");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "outcomes.jsonl"), true)) {
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }
}
