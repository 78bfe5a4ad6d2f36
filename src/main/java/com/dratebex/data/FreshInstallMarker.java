/*
 * Keeps a marker file in the database directory that records that the directory is being set up as
 * a new installation, so this fact survives until setup finishes. prepare writes the marker when
 * FreshInstallPolicy reports that no managed database exists. isValid checks that the file holds
 * exactly the signature bytes. clear deletes the marker once setup is done. prepare must run
 * before clear, because clear throws when no valid marker is present.
 */
package com.dratebex.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Atomically persists, in the database directory, that it belongs to a brand-new installation. */
final class FreshInstallMarker {
    static final String SIGNATURE = "MEGAL_EPOS_FRESH_INSTALL_V1";
    static final String FILE_NAME = ".megal-fresh-install.pending";

    private static final String TEMP_SUFFIX = ".tmp";
    private static final byte[] SIGNATURE_BYTES = SIGNATURE.getBytes(StandardCharsets.US_ASCII);

    private FreshInstallMarker() {}

    /** Returns whether the directory may seed a brand-new installation. */
    static boolean prepare(File databaseDirectory, boolean... managedDatabaseExists) throws IOException {
        if (databaseDirectory == null) throw new IllegalArgumentException("Database directory is required");
        if (FreshInstallPolicy.isBrandNewInstallation(managedDatabaseExists)) {
            if (!isValid(databaseDirectory)) writeAtomically(databaseDirectory);
            return true;
        }
        // When databases already exist, a marker left by an earlier prepare whose setup never
        // reached clear still counts as a new installation.
        return isValid(databaseDirectory);
    }

    static boolean isValid(File databaseDirectory) throws IOException {
        File marker = markerFile(databaseDirectory);
        // Checking the length first rejects files of the wrong size without reading them.
        if (!marker.isFile() || marker.length() != SIGNATURE_BYTES.length) return false;
        try (FileInputStream input = new FileInputStream(marker);
             ByteArrayOutputStream content = new ByteArrayOutputStream(SIGNATURE_BYTES.length)) {
            byte[] buffer = new byte[64];
            int read;
            while ((read = input.read(buffer)) != -1) content.write(buffer, 0, read);
            return Arrays.equals(SIGNATURE_BYTES, content.toByteArray());
        }
    }

    static void clear(File databaseDirectory) throws IOException {
        File marker = markerFile(databaseDirectory);
        if (!isValid(databaseDirectory)) {
            throw new IOException("Fresh-install marker changed before initialization completed");
        }
        if (!marker.delete()) throw new IOException("Unable to clear completed fresh-install marker");
    }

    static File markerFile(File databaseDirectory) {
        return new File(databaseDirectory, FILE_NAME);
    }

    private static void writeAtomically(File databaseDirectory) throws IOException {
        // The second isDirectory check covers the case where the directory was created
        // concurrently between the first check and mkdirs.
        if (!databaseDirectory.isDirectory() && !databaseDirectory.mkdirs() && !databaseDirectory.isDirectory()) {
            throw new IOException("Unable to create database directory");
        }
        File marker = markerFile(databaseDirectory);
        File temporary = new File(databaseDirectory, FILE_NAME + TEMP_SUFFIX);
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(SIGNATURE_BYTES);
            output.flush();
            // Syncing before the rename means the marker only appears under its final name once
            // its full content is on disk.
            output.getFD().sync();
        }
        // An existing invalid marker is deleted first, because File.renameTo does not reliably
        // replace an existing file.
        if (marker.exists() && !marker.delete()) throw new IOException("Unable to replace invalid fresh-install marker");
        if (!temporary.renameTo(marker)) throw new IOException("Unable to create fresh-install marker");
    }
}
