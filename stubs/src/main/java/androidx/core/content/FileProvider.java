/*
 * Stand-in for androidx.core.content.FileProvider (the AndroidX AAR is not served here). It shares
 * the files of cacheDir/updates, read-only, as content://<authority>/updates/<name>, which is the
 * one folder the app hands to the package installer.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String FOLDER = "updates";

    /**
     * Accepts only files directly in cacheDir/updates; AndroidX reads its roots from the paths XML
     * and allows subfolders.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            File root = new File(context.getCacheDir(), FOLDER).getCanonicalFile();
            File target = file.getCanonicalFile();
            if (!root.equals(target.getParentFile())) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + target);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(FOLDER).appendPath(target.getName()).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 2 || !FOLDER.equals(uri.getPathSegments().get(0))) {
            throw new FileNotFoundException("No shared file for " + uri);
        }
        File file = new File(new File(getContext().getCacheDir(), FOLDER), uri.getLastPathSegment());
        if (!file.isFile()) throw new FileNotFoundException("No shared file for " + uri);
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // AndroidX also opens files for writing; this stub refuses any mode but "r".
        if (!"r".equals(mode)) throw new SecurityException("Shared update files are read-only");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // AndroidX derives the type from the extension via MimeTypeMap; here only .apk is
        // recognised.
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }

    /**
     * AndroidX deletes the file and returns 1; this stub throws.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("read-only"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
