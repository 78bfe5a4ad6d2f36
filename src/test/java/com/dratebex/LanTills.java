package com.dratebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.dratebex.data.MegalDbManager;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: tills sharing one process, each a Context with its own database folder,
 * preferences and package name (so its own till code), beaconing to each other on loopback.
 */
final class LanTills {
    /** The group 1 provisioning that the running back-office stand-in gave. */
    static JSONObject ring;

    /**
     * Asks the back office for group 1's ring as each till does and stores it (the key store lives
     * in the application, so the tills share it).
     */
    static void provision() throws Exception {
        AndroidKeyStoreProvider.install();
        ring = BackOfficeSyncManager.lanProvisioning(RuntimeEnvironment.getApplication(), 1);
        new LanGroupKeyStore(RuntimeEnvironment.getApplication()).applyProvisioning(ring, 1);
    }

    static String site() throws Exception { return ring.getString("site_id"); }

    static final class Till extends ContextWrapper {
        final File folder; final String name;
        MegalDbManager db; LanPeerPresenceManager presence; LanAttendanceSyncManager sync;

        Till(String name) {
            super(RuntimeEnvironment.getApplication());
            this.name = name;
            folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "till-" + name);
            folder.mkdirs();
        }
        @Override public File getDatabasePath(String file) { return new File(folder, file); }
        @Override public SQLiteDatabase openOrCreateDatabase(String file, int mode, SQLiteDatabase.CursorFactory factory) {
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(file), factory);
        }
        @Override public SharedPreferences getSharedPreferences(String file, int mode) {
            return super.getSharedPreferences(name + "-" + file, mode);
        }
        @Override public String getPackageName() { return super.getPackageName() + "." + name; }

        Till database() { db = new MegalDbManager(this); db.initAll(); return this; }

        /** Opens the databases and starts beacons from listenPort to peerPort. */
        Till open(int listenPort, int peerPort) throws Exception {
            database();
            presence = new LanPeerPresenceManager(this, 1, listenPort, new InetSocketAddress("127.0.0.1", peerPort));
            presence.start();
            sync = new LanAttendanceSyncManager(this, db, presence);
            return this;
        }

        SQLiteDatabase file(String file) { return SQLiteDatabase.openDatabase(getDatabasePath(file).getPath(), null, SQLiteDatabase.OPEN_READWRITE); }

        void close() {
            if (sync != null) sync.stop();
            if (presence != null) presence.stop();
            if (db != null) db.close();
        }
    }

    static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) { return socket.getLocalPort(); }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    private LanTills() { }
}
