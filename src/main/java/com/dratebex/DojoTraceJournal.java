/*
 * Keeps a size-capped trace as a rotating set of JSON-lines files named prefix-index.jsonl in one
 * directory, with index 0 being the file written to. append rejects records that hold line breaks
 * or exceed maxBytes, rotates when the next line would overflow file 0, and then appends. snapshot
 * opens every existing file oldest first and fixes their lengths, so Snapshot.copyTo can later
 * stream that view; the caller must close the snapshot.
 */
package com.dratebex;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Bounded, append-only local file used as the runtime Dojo diagnostic trace for one installation. */
final class DojoTraceJournal {
    private final String prefix;
    private final File dir;
    private final int maxBytes;
    private final int segments;

    DojoTraceJournal(File dir, int maxBytes, int segments) {
        this(dir, "dojo", maxBytes, segments);
    }

    DojoTraceJournal(File dir, String prefix, int maxBytes, int segments) {
        if (maxBytes < 1 || segments < 1) throw new IllegalArgumentException();
        this.prefix = prefix;
        this.dir = dir; this.maxBytes = maxBytes; this.segments = segments;
    }

    private File part(int index) { return new File(dir, prefix + "-" + index + ".jsonl"); }

    void append(String json) throws IOException {
        byte[] line = (json + "\n").getBytes(StandardCharsets.UTF_8);
        // A record must fit inside one file and stay on one line, otherwise rotation could not
        // keep each file under maxBytes.
        if (line.length > maxBytes || json.indexOf('\n') >= 0 || json.indexOf('\r') >= 0) throw new IOException("Invalid trace record");
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("Private trace directory unavailable");
        File current = part(0);
        // Rotation shifts each file up one index from the top down, so with 8 segments file 6
        // replaces file 7 and the oldest records are lost. File 0 is left absent, and the append
        // below creates it fresh. With one segment the file is deleted instead.
        if (current.length() + line.length > maxBytes) {
            if (segments == 1) Files.deleteIfExists(current.toPath());
            for (int i = segments - 1; i >= 1; i--) {
                File old = part(i - 1);
                if (old.isFile()) Files.move(old.toPath(), part(i).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (FileOutputStream out = new FileOutputStream(current, true)) { out.write(line); }
    }

    Snapshot snapshot() throws IOException {
        Snapshot snapshot = new Snapshot();
        try {
            // Highest index first gives oldest-to-newest order.
            for (int i = segments - 1; i >= 0; i--) {
                File file = part(i);
                if (file.isFile()) {
                    FileInputStream input = new FileInputStream(file);
                    snapshot.parts.add(input);
                    // The size is recorded at open time, so bytes appended to this file afterwards
                    // are not copied.
                    snapshot.lengths.add(input.getChannel().size());
                }
            }
            return snapshot;
        } catch (IOException | RuntimeException error) {
            // Streams already opened are closed before the error propagates.
            snapshot.close();
            throw error;
        }
    }

    static final class Snapshot implements Closeable {
        private final List<FileInputStream> parts = new ArrayList<>();
        private final List<Long> lengths = new ArrayList<>();

        void copyTo(OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            for (int i = 0; i < parts.size(); i++) {
                long remaining = lengths.get(i);
                while (remaining > 0) {
                    int read = parts.get(i).read(buffer, 0, (int) Math.min(remaining, buffer.length));
                    // A file shorter than its recorded size ends the copy with an error rather
                    // than a truncated export.
                    if (read < 0) throw new EOFException("Incomplete trace snapshot");
                    out.write(buffer, 0, read); remaining -= read;
                }
            }
        }

        @Override public void close() { for (FileInputStream input : parts) try { input.close(); } catch (IOException ignored) {} }
    }
}
