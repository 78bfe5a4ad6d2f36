/*
 * Parses a migration recovery JSON file into an org.json tree while charging each value against a
 * memory estimate. Arrays stored under the keys rows, rowids, files, external_assets or
 * diagnostics are written item by item to files in a fresh staging directory instead of being held
 * in memory. open clears leftover staging and creates the directory, and the constructor
 * pre-checks string sizes, then parses with readValue, which hands those arrays to spill. Each
 * spilled collection reads one item from disk per get, with at most eight collections' files open
 * at once, and close deletes everything.
 */
package com.dratebex;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class TillRecoveryJson implements AutoCloseable {
    /**
     * Deepest nesting that readValue accepts; one level deeper fails before the value is read.
     */
    private static final int MAX_DEPTH = 96;
    /**
     * An array is spilled only when it is the value of one of these keys, and only during the
     * top-level parse.
     */
    private static final Set<String> SPILLED = new HashSet<>(Arrays.asList(
            "rows", "rowids", "files", "external_assets", "diagnostics"));
    /**
     * Running memory estimate for one parse. The top-level parse shares one instance across the
     * whole tree, while each spilled item and each get starts a fresh one.
     */
    private final class Budget {
        long used;
        void add(long bytes) throws IOException {
            // The check is written as a subtraction so that used plus bytes cannot overflow, and
            // it also rejects a negative size. Example with an 8 MiB budget: with 8,388,000 bytes
            // used, adding 1,000 fails.
            if (bytes < 0 || bytes > memoryBudget - used) {
                throw new IOException("A recovery record exceeds this till's safe memory budget. No data was omitted.");
            }
            used += bytes;
        }
    }

    /**
     * A JSONArray whose items live in two files. The items file holds each item as a four-byte
     * length followed by the item wrapped in brackets. The index file holds each item's start
     * offset as an eight-byte long, so item n's offset is at byte n*8. A collection is written
     * once through append and finish, then read through get.
     */
    private final class SpilledArray extends JSONArray implements Closeable {
        private final File dataPath;
        private final File indexPath;
        private RandomAccessFile data;
        private RandomAccessFile index;
        private int count;
        private long maxItemBytes;
        private boolean finished;

        /**
         * number picks the file names, so each collection in one directory needs a distinct
         * number. If the index file cannot be opened, the data file is closed before the error is
         * rethrown.
         */
        SpilledArray(int number) throws IOException {
            dataPath = new File(directory, "items-" + number + ".json");
            indexPath = new File(directory, "index-" + number + ".bin");
            try {
                data = new RandomAccessFile(dataPath, "rw");
                index = new RandomAccessFile(indexPath, "rw");
            } catch (IOException e) {
                try { close(); } catch (IOException closeFailure) { e.addSuppressed(closeFailure); }
                throw e;
            }
        }

        void append(Object value) throws Exception {
            if (count == Integer.MAX_VALUE) {
                throw new IOException("Recovery collection is too long.");
            }
            // The length prefix starts as a zero placeholder and is patched once the item's size
            // is known, because the item is streamed straight to disk.
            long start = data.getFilePointer();
            index.writeLong(start);
            data.writeInt(0);
            OutputStream itemOutput = new OutputStream() {
                private long written;

                @Override public void write(int b) throws IOException {
                    reserve(1);
                    data.write(b);
                }

                @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                    reserve(length);
                    data.write(buffer, offset, length);
                }

                // Limits one item to twice the memory budget and all staged bytes to 512 MiB
                // (536,870,912). Both limits are checked before each write, so no over-limit bytes
                // reach the file.
                private void reserve(int length) throws IOException {
                    if (length < 0 || written + length > memoryBudget * 2L) {
                        throw new IOException("Recovery record exceeds its staging bound.");
                    }
                    written += length;
                    if (spillBytes + length > 536_870_912L) {
                        throw new IOException("Recovery staging exceeds its bound.");
                    }
                    spillBytes += length;
                }
            };
            // The brackets give get a frame that it can open with beginArray and check for exactly
            // one value.
            itemOutput.write('[');
            TillFullBackup.writeJson(value, itemOutput, null);
            itemOutput.write(']');
            long end = data.getFilePointer();
            // The length excludes the four prefix bytes: if the bracketed item took 10 bytes, the
            // length is 10 and end is start + 14.
            long length = end - start - 4;
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new IOException("Recovery record is too long.");
            }
            data.seek(start);
            data.writeInt((int) length);
            data.seek(end);
            // maxItemBytes later lets get reject a length prefix that no written item could have.
            maxItemBytes = Math.max(maxItemBytes, length);
            count++;
            // At every 1024th item, staging stops if less than 32 MiB of usable space remains.
            if ((count & 1023) == 0
                    && directory.getUsableSpace() < 33_554_432L) {
                throw new IOException("Not enough private storage to stage recovery data.");
            }
        }

        /**
         * Syncs both files to storage and closes the writable handles. get refuses to read until
         * this has run, then reopens the files read-only.
         */
        void finish() throws IOException {
            data.getFD().sync();
            index.getFD().sync();
            close();
            finished = true;
        }

        @Override public int length() { return count; }

        /**
         * Reads one item: it reopens the files through openReader if needed, looks up the offset,
         * checks the length prefix against the file size and maxItemBytes, and parses only that
         * frame. Every failure, including an out-of-range position, is raised as a JSONException
         * with the cause attached.
         */
        @Override public synchronized Object get(int position) throws JSONException {
            synchronized (TillRecoveryJson.this) {
                try {
                    if (!finished || closed || position < 0 || position >= count) {
                        throw new IOException("Recovery collection is unavailable.");
                    }
                    openReader(this);
                    index.seek((long) position * Long.BYTES);
                    long start = index.readLong();
                    if (start < 0 || start + Integer.BYTES > data.length()) {
                        throw new IOException("Recovery index is damaged.");
                    }
                    data.seek(start);
                    int length = data.readInt();
                    if (length < 0 || length > maxItemBytes
                            || start + Integer.BYTES + length > data.length()) {
                        throw new IOException("Recovery record is damaged.");
                    }
                    long end = start + Integer.BYTES + length;
                    // Stops reading at the end of this frame, so the JSON reader cannot run into the
                    // next item.
                    InputStream bounded = new InputStream() {
                        @Override public int read() throws IOException {
                            return data.getFilePointer() < end ? data.read() : -1;
                        }

                        @Override public int read(byte[] buffer, int offset, int request)
                                throws IOException {
                            long remaining = end - data.getFilePointer();
                            if (remaining <= 0) return -1;
                            return data.read(buffer, offset, (int) Math.min(request, remaining));
                        }
                    };
                    // Items are parsed with allowSpill false and a fresh Budget, so each item must fit
                    // the budget on its own. The frame must hold exactly one value, with nothing after
                    // the closing bracket.
                    try (JsonReader reader = rowReader(bounded)) {
                        reader.beginArray();
                        if (!reader.hasNext()) {
                            throw new IOException("Empty recovery record frame.");
                        }
                        Object value = readValue(reader, "", 0, new Budget(), false);
                        if (reader.hasNext()) {
                            throw new IOException("Recovery record frame has extra values.");
                        }
                        reader.endArray();
                        if (reader.peek() != JsonToken.END_DOCUMENT) {
                            throw new IOException("Trailing recovery record data.");
                        }
                        return value;
                    }
                } catch (Exception e) {
                    JSONException failure = new JSONException("Cannot read the staged recovery collection.");
                    failure.initCause(e);
                    throw failure;
                }
            }
        }

        /**
         * Any read failure, including an out-of-range position, gives null.
         */
        @Override public Object opt(int position) {
            try { return get(position); } catch (JSONException ignored) { return null; }
        }

        @Override public JSONObject getJSONObject(int position) throws JSONException {
            Object value = get(position);
            if (!(value instanceof JSONObject)) throw new JSONException("Recovery collection item is not an object.");
            return (JSONObject) value;
        }

        @Override public JSONArray getJSONArray(int position) throws JSONException {
            Object value = get(position);
            if (!(value instanceof JSONArray)) throw new JSONException("Recovery collection item is not an array.");
            return (JSONArray) value;
        }

        @Override public String getString(int position) throws JSONException {
            Object value = get(position);
            if (!(value instanceof String)) throw new JSONException("Recovery collection item is not a string.");
            return (String) value;
        }

        /**
         * Both handles are set to null even when a close throws, which is how openReader tells
         * that a collection must be reopened. The first failure is rethrown.
         */
        @Override public void close() throws IOException {
            IOException first = null;
            try { if (data != null) data.close(); } catch (IOException e) { first = e; }
            finally { data = null; }
            try { if (index != null) index.close(); } catch (IOException e) { if (first == null) first = e; }
            finally { index = null; }
            if (first != null) throw first;
        }
    }

    /**
     * One twelfth of the heap limit, kept between 2 MiB and 16 MiB: a 96 MiB heap gives 8 MiB, and
     * a 512 MiB heap is capped at 16 MiB.
     */
    private final long memoryBudget =
            Math.min(16_777_216L,
                    Math.max(2_097_152L, Runtime.getRuntime().maxMemory() / 12L));
    final JSONObject root;
    private final File directory;
    /**
     * Every spilled collection in creation order. Its size numbers the next collection's files,
     * and close walks it to release them all.
     */
    private final List<SpilledArray> arrays = new ArrayList<>();
    /**
     * Collections whose read handles are open, least recently used first.
     */
    private final LinkedHashSet<SpilledArray> openReaders = new LinkedHashSet<>();
    private boolean closed;
    /**
     * Bytes staged across all collections, checked against the 512 MiB limit in append.
     */
    private long spillBytes;

    /**
     * The source must be a regular, non-link file of 1 byte to 256 MiB, and the whole document
     * must be one JSON object with nothing after it. Any failure deletes what was staged so far
     * before it is rethrown.
     */
    private TillRecoveryJson(File source, File stagingDirectory) throws Exception {
        directory = stagingDirectory;
        try {
            if (!source.isFile() || Files.isSymbolicLink(source.toPath())
                    || source.length() <= 0
                    || source.length() > 256L * 1024L * 1024L) {
                throw new IOException("Invalid migration recovery file.");
            }
            checkStrings(source);
            Object value;
            try (JsonReader reader = reader(new FileInputStream(source))) {
                value = readValue(reader, "", 0, new Budget(), true);
                if (!(value instanceof JSONObject) || reader.peek() != JsonToken.END_DOCUMENT) {
                    throw new IOException("Invalid recovery JSON document.");
                }
            }
            root = (JSONObject) value;
        } catch (Exception | Error e) {
            try { close(); } catch (Exception cleanup) { e.addSuppressed(cleanup); }
            throw e;
        }
    }

    /**
     * Removes directories named json- plus a UUID that earlier instances left behind, then creates
     * a new one for this instance. A leftover directory is deleted only after every child has been
     * checked as an items or index file directly inside it; anything else stops open before
     * anything in that directory is deleted.
     */
    static TillRecoveryJson open(File source, File stagingParent) throws Exception {
        if (!stagingParent.isDirectory()
                || Files.isSymbolicLink(stagingParent.toPath())) {
            throw new IOException("Recovery staging parent is unavailable.");
        }
        File[] abandoned = stagingParent.listFiles();
        if (abandoned == null) {
            throw new IOException("Cannot inspect recovery staging.");
        }
        for (File path : abandoned) {
            if (!path.isDirectory() || !path.getName().matches(
                    "json-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
                continue;
            }
            // The canonical parent comparison rejects an entry that resolves outside
            // stagingParent.
            if (Files.isSymbolicLink(path.toPath())
                    || !path.getCanonicalFile().getParentFile().equals(
                    stagingParent.getCanonicalFile())) {
                throw new IOException("Invalid abandoned recovery staging directory.");
            }
            File[] children = path.listFiles();
            if (children == null) {
                throw new IOException("Cannot inspect abandoned recovery staging.");
            }
            for (File child : children) {
                if (!child.isFile() || Files.isSymbolicLink(child.toPath())
                        || !child.getCanonicalFile().getParentFile().equals(
                        path.getCanonicalFile())
                        || !child.getName().matches(
                        "(?:items-[0-9]+\\.json|index-[0-9]+\\.bin)")) {
                    throw new IOException("Unexpected abandoned recovery staging entry.");
                }
            }
            for (File child : children) {
                Files.delete(child.toPath());
            }
            Files.delete(path.toPath());
        }
        // Because the name is random, mkdir fails rather than reusing an existing directory.
        File directory = new File(stagingParent, "json-" + UUID.randomUUID());
        if (!directory.mkdir()
                || !directory.getCanonicalFile().getParentFile().equals(
                stagingParent.getCanonicalFile())) {
            throw new IOException("Cannot create private recovery JSON staging.");
        }
        return new TillRecoveryJson(source, directory);
    }

    /**
     * Strict mode rejects lenient syntax such as comments or unquoted names.
     */
    private static JsonReader reader(InputStream stream) {
        JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8), 32 * 1024));
        reader.setLenient(false);
        return reader;
    }

    /**
     * Reads one framed item; the bounded stream in get keeps the reads inside that frame.
     */
    private static JsonReader rowReader(InputStream stream) {
        JsonReader reader = new JsonReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8));
        reader.setLenient(false);
        return reader;
    }

    /**
     * name is the object key this value sits under, or empty for an array element, and it alone
     * decides spilling. The costs charged are 512 per object, 2 per key character plus 128, 128
     * per array, 32 per element, 2 per string character plus 64, and 16 per boolean.
     */
    private Object readValue(JsonReader reader, String name, int depth,
                             Budget budget, boolean allowSpill) throws Exception {
        if (depth > MAX_DEPTH) {
            throw new IOException("Recovery JSON nesting exceeds its limit.");
        }
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_OBJECT: {
                budget.add(512);
                JSONObject object = new JSONObject();
                HashSet<String> names = new HashSet<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // Duplicate keys are rejected rather than letting the last one overwrite the
                    // first.
                    budget.add((long) key.length() * 2 + 128);
                    if (!names.add(key)) throw new IOException("Duplicate recovery JSON field.");
                    object.put(key, readValue(reader, key, depth + 1, budget, allowSpill));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                budget.add(128);
                // Only the 128 bytes already charged stay in memory for a spilled array.
                if (allowSpill && SPILLED.contains(name)) {
                    return spill(reader, depth + 1);
                }
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    budget.add(32);
                    array.put(readValue(reader, "", depth + 1, budget, allowSpill));
                }
                reader.endArray();
                return array;
            }
            case STRING: {
                String value = reader.nextString();
                budget.add((long) value.length() * 2 + 64);
                return value;
            }
            case NUMBER: {
                // The number is read as its literal text, which JSONTokener then converts to a
                // Number; the literal is charged like a string.
                String literal = reader.nextString();
                budget.add((long) literal.length() * 2 + 64);
                Object number = new JSONTokener(literal).nextValue();
                if (!(number instanceof Number)) {
                    throw new IOException("Invalid recovery JSON number.");
                }
                return number;
            }
            case BOOLEAN:
                budget.add(16);
                return reader.nextBoolean();
            case NULL:
                // null costs nothing against the budget and becomes JSONObject.NULL, so the key is
                // kept.
                reader.nextNull();
                return JSONObject.NULL;
            default:
                throw new IOException("Invalid recovery JSON value.");
        }
    }

    /**
     * Allows at most 8,192 spilled collections. The collection joins arrays before any item is
     * written, so close still deletes its files if reading fails part way. Each item gets its own
     * Budget, so a collection may exceed the memory budget in total while no single item does.
     */
    private SpilledArray spill(JsonReader reader, int depth) throws Exception {
        if (arrays.size() >= 8_192) {
            throw new IOException("Too many recovery collections.");
        }
        SpilledArray collection = new SpilledArray(arrays.size());
        arrays.add(collection);
        reader.beginArray();
        while (reader.hasNext()) {
            collection.append(readValue(reader, "", depth, new Budget(), false));
        }
        reader.endArray();
        collection.finish();
        return collection;
    }

    // Rejects any string literal longer than half the memory budget, in raw
    // bytes, before the file is parsed.
    private void checkStrings(File source) throws IOException {
        // Example: with an 8 MiB budget, a string is rejected once its bytes after the opening
        // quote pass 4,194,304. Keys are counted the same way, and an escape counts as two bytes.
        long limit = memoryBudget / 2;
        try (InputStream input = new BufferedInputStream(
                new FileInputStream(source), 64 * 1024)) {
            byte[] buffer = new byte[64 * 1024];
            boolean string = false;
            boolean escaped = false;
            long current = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                for (int position = 0; position < read; position++) {
                    int value = buffer[position] & 0xff;
                    if (!string) {
                        if (value == '"') {
                            string = true;
                            current = 0;
                        }
                    } else if (++current > limit) {
                        throw new IOException("A recovery value exceeds this till's safe memory budget. No data was omitted.");
                    } else if (escaped) {
                        escaped = false;
                    } else if (value == '\\') {
                        escaped = true;
                    } else if (value == '"') {
                        string = false;
                    }
                }
            }
            // An opening quote with no closing quote before the end of the file is rejected here.
            if (string) {
                throw new IOException("Incomplete recovery JSON string.");
            }
        }
    }

    /**
     * Keeps the read handles of at most eight collections open. A collection that is already open
     * moves to the most recent end; otherwise the least recently used collections are closed until
     * there is room, and the files are reopened read-only.
     */
    private synchronized void openReader(SpilledArray collection) throws IOException {
        if (closed) throw new IOException("Recovery JSON staging is closed.");
        if (collection.data != null && collection.index != null) {
            openReaders.remove(collection);
            openReaders.add(collection);
            return;
        }
        while (openReaders.size() >= 8) {
            SpilledArray eldest = openReaders.iterator().next();
            openReaders.remove(eldest);
            eldest.close();
        }
        try {
            collection.data = new RandomAccessFile(collection.dataPath, "r");
            collection.index = new RandomAccessFile(collection.indexPath, "r");
            openReaders.add(collection);
        } catch (IOException e) {
            collection.close();
            throw e;
        }
    }

    /**
     * Calling this twice does nothing the second time. It closes every collection, then deletes
     * the regular files directly in the staging directory, remembering any other entry or failed
     * delete. The directory is removed only when nothing failed; otherwise the first failure is
     * thrown.
     */
    @Override public void close() throws IOException {
        if (closed) return;
        // Setting closed first makes any later get or openReader fail.
        closed = true;
        IOException failure = null;
        for (SpilledArray collection : arrays) {
            try { collection.close(); } catch (IOException e) { if (failure == null) failure = e; }
        }
        openReaders.clear();
        File[] entries = directory.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.getCanonicalFile().getParentFile()
                        .equals(directory.getCanonicalFile())
                        && !Files.isSymbolicLink(entry.toPath())
                        && entry.isFile()) {
                    try {
                        Files.delete(entry.toPath());
                    } catch (IOException e) {
                        if (failure == null) failure = e;
                    }
                } else if (failure == null) {
                    failure = new IOException("Recovery spill directory contains an unexpected entry.");
                }
            }
        }
        if (failure == null) Files.deleteIfExists(directory.toPath());
        if (failure != null) throw failure;
    }
}
