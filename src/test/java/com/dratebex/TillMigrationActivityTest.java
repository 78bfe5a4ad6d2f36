/*
 * Runs a whole till transfer on a fresh install. It builds a backup as the old package would,
 * places the archive and its manifest where the migration server reads them, then drives
 * MainActivity and TillMigrationActivity through their buttons. It checks the restore through the
 * success message and the transferred product in catalog.db. It also checks that a refused licence
 * leaves the till unactivated, with trading blocked and activation still possible. OldApp sends
 * the storage calls it overrides into a temporary root, apart from this app's own storage.
 */
package com.dratebex;

import static com.dratebex.LayoutEditorActivityTest.click;
import static com.dratebex.LayoutEditorActivityTest.find;
import static com.dratebex.LayoutEditorActivityTest.idle;
import static com.dratebex.LicenseManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dratebex.data.MegalDbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A fresh till's "Transfer this till" against the migration stand-in (stubs/host-setup.sh start),
 * which serves what it finds at target/standin/migration/: here a backup that the old app
 * (package com.dratebex) captured on this device with TillFullBackup. TillMigrationRestore syncs
 * directories, which takes DirectoryOpenOs on this host.
 */
@RunWith(RobolectricTestRunner.class)
public class TillMigrationActivityTest {
    @Test public void freshTillRestoresTheOldAppsBackupButActivationGetsNoLicence() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // DirectoryOpenOs stays installed only for the transfer, and try-with-resources closes it
        // even when an assertion fails.
        try (AutoCloseable directories = DirectoryOpenOs.install()) {
            transfer(app);
        }
    }

    private static void transfer(Context app) throws Exception {
        TillFullBackup.Archive backup = oldAppBackup(app);
        // The path is relative, so it resolves against the working directory, and mkdirs leaves an
        // existing directory as it is.
        File served = new File("target/standin/migration");
        served.mkdirs();
        // REPLACE_EXISTING lets a later run overwrite the archive left by an earlier one.
        Files.copy(backup.file.toPath(), new File(served, "backup.json.gz").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The manifest is written next to the archive as UTF-8 JSON.
        Files.write(new File(served, "backup.manifest.json").toPath(), backup.manifest.toString().getBytes(StandardCharsets.UTF_8));

        // On a fresh till, MainActivity shows a dialog straight away, and the next assertion
        // checks that its positive button starts TillMigrationActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TillMigrationActivity.class.getName(), next.getComponent().getClassName());
        // The migration screen is built from the intent that MainActivity sent, so any extras it
        // carried reach the screen.
        View screen = Robolectric.buildActivity(TillMigrationActivity.class, next).setup().get().getWindow().getDecorView();
        // The restore button does not appear at once, so the test polls for it rather than looking
        // only once.
        waitFor(() -> find(screen, Button.class, "Download and restore backup") != null);

        // The code is typed with a space in it, as a user might enter it.
        find(screen, EditText.class, null).setText("abcd 2345");
        click(screen, "Download and restore backup");
        // The first click is refused until the confirmation box is ticked.
        assertTrue(text(screen).contains("Close the original till app and confirm above before continuing."));
        find(screen, CheckBox.class, null).setChecked(true);
        click(screen, "Download and restore backup");
        // The wait also ends on a paused message, so a failed restore stops the polling instead of
        // waiting out the full time.
        waitFor(() -> find(screen, Button.class, "Activate transferred till") != null || text(screen).contains("paused"));
        // The screen text is the failure message, so a failed check shows what the screen said.
        assertTrue(text(screen), text(screen).contains("Backup restored and checked. Captured: "
                + backup.manifest.getString("captured_at") + "."));
        // The old till's own item is in this till's restored catalogue.
        try (SQLiteDatabase catalog = SQLiteDatabase.openDatabase(app.getDatabasePath("catalog.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor item = catalog.rawQuery("SELECT COUNT(*) FROM products WHERE name=?", new String[] {"Transferred special"})) {
            // moveToFirst must succeed before the count in column 0 is read.
            assertTrue(item.moveToFirst());
            assertEquals(1, item.getInt(0));
        }

        click(screen, "Activate transferred till");
        waitFor(() -> text(screen).contains("paused"));
        // The stand-in confirms the activation but grants no licence, so LicenseManager refuses it.
        assertTrue(text(screen), text(screen).contains("Transfer paused: The migration licence was not verified for this till."));
        // The button stays enabled so that activation can be tried again.
        assertTrue(find(screen, Button.class, "Activate transferred till").isEnabled());
        // The till is not marked activated, and the trading gate still blocks.
        assertFalse(TillMigrationRestore.isActivated(app));
        assertTrue(TillMigrationGate.blocksTrading(app));
    }

    /** The old app's till on this device: MegalDbManager's databases with one item, captured whole. */
    private static TillFullBackup.Archive oldAppBackup(Context app) throws Exception {
        // The old app's root is a temporary directory named after its package.
        OldApp old = new OldApp(app, RuntimeEnvironment.getTempDirectory().create("com.dratebex").toFile());
        MegalDbManager db = new MegalDbManager(old);
        // initAll runs before any write, under the OldApp paths.
        db.initAll();
        try {
            db.createMiscItemProduct("Transferred special");
            // Captures the databases and settings that MegalDbManager backs up, with the same
            // fixed key string the upload test uses.
            return TillFullBackup.captureArchive(old, db.backupDatabases(), db.backupSettings(), "ab".repeat(32));
        } finally {
            // The manager is closed in finally, whether the capture succeeds or throws.
            db.close();
        }
    }

    /** The old app as Android gives it its own context: package com.dratebex, its own private storage. */
    private static final class OldApp extends ContextWrapper {
        /**
         * root holds the external files directory, and data is the old app's private data
         * directory.
         */
        private final File root, data;
        private final ApplicationInfo info;

        /**
         * A copy of the base ApplicationInfo gets the old package name and data directory, so code
         * that reads getApplicationInfo sees the old app's paths.
         */
        OldApp(Context base, File root) {
            super(base);
            this.root = root;
            data = new File(root, "data");
            info = new ApplicationInfo(base.getApplicationInfo());
            info.packageName = "com.dratebex";
            info.dataDir = data.getPath();
        }

        @Override public String getPackageName() { return "com.dratebex"; }
        /**
         * Returning this keeps callers of getApplicationContext inside the redirected storage
         * instead of the real application.
         */
        @Override public Context getApplicationContext() { return this; }
        @Override public ApplicationInfo getApplicationInfo() { return info; }
        @Override public File getDataDir() { return data; }
        @Override public File getNoBackupFilesDir() { return dir(data, "no_backup"); }
        @Override public File[] getExternalFilesDirs(String type) { return new File[] {dir(root, "external")}; }
        @Override public File getDatabasePath(String name) { return new File(dir(data, "databases"), name); }
        /**
         * Databases open by full path under data/databases, and the mode argument is ignored.
         */
        @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        }
        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            // Preferences are XML files under data/shared_prefs, opened through the base context's
            // File-based overload.
            return getBaseContext().getSharedPreferences(new File(dir(data, "shared_prefs"), name + ".xml"), mode);
        }

        /**
         * Creates the directory on every call so callers get a path that exists, and mkdirs does
         * nothing on a directory that is already there.
         */
        private static File dir(File parent, String name) {
            File dir = new File(parent, name);
            dir.mkdirs();
            return dir;
        }
    }

    /**
     * Gathers, depth first, the text of every TextView under root, one line each, and since
     * buttons and edit fields are TextViews their labels and contents are included.
     */
    private static String text(View root) {
        StringBuilder all = new StringBuilder();
        if (root instanceof TextView) all.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(text(((ViewGroup) root).getChildAt(i)));
        return all.toString();
    }
}
