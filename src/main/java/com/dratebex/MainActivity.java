/*
 * The till's launcher screen. A till that is part-way through a transfer goes straight to
 * TillMigrationActivity, because the Application skipped its set-up. A brand-new till is offered
 * the transfer before a new till is created. Otherwise the licence is enforced, and trading starts
 * only when it allows: the till databases open, a status line shows the current bill, and the
 * function buttons open the table plan, the admin actions and the licence manager. The LAN group
 * sync runs while trading and stops with the screen.
 */
package com.dratebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratebex.data.MegalDbManager;
import com.dratebex.model.Models;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

public final class MainActivity extends Activity {
    private static final int TABLE_PLAN = 1;
    private static final int EDIT_LAYOUT = 2;
    private static final int FLOOR_EDITOR = 3;

    private MegalDbManager db;
    private LanPeerPresenceManager presence;
    private LanAttendanceSyncManager lanSync;
    private AppUpdateManager updates;
    private TextView status;
    private int billId;
    private int tableId;
    /** Elapsed time of the last licence check, so recheckDuringUse is spaced by RECHECK_INTERVAL_MS. */
    private long licenceCheckedAt;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (TillMigrationGate.blocksTrading(this)) { openTransfer(); return; }
        if (BuildConfig.MIGRATION_INSTALL && MegalDbManager.isBrandNewInstallation(this)) {
            if (BuildConfig.MIGRATION_REQUIRED_ON_STARTUP) { openTransfer(); return; }
            new AlertDialog.Builder(this).setTitle("New Till")
                    .setMessage("Is this device replacing an existing till? Transfer it before a new till is created.")
                    .setPositiveButton("Transfer this till", (dialog, which) -> openTransfer())
                    .setNegativeButton("Set up a new till", (dialog, which) -> enforceLicence())
                    .setCancelable(false).show();
            return;
        }
        enforceLicence();
    }

    private void openTransfer() {
        startActivity(new Intent(this, TillMigrationActivity.class));
        finish();
    }

    private void enforceLicence() {
        licenceCheckedAt = SystemClock.elapsedRealtime();
        LicenseManager.enforceAtStartup(this, this::startTrading);
    }

    /** Runs once the licence allows; tests begin here, behind the licence. */
    void startTrading() {
        db = new MegalDbManager(this);
        db.initAll();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        status = new TextView(this); status.setTextSize(20); status.setPadding(0, 0, 0, pad);
        root.addView(status);
        root.addView(button("TABLE PLAN", () -> startActivityForResult(new Intent(this, FloorPlanActivity.class), TABLE_PLAN)));
        root.addView(button("ADMIN", this::showAdmin));
        root.addView(button("MANAGER", () -> LicenseManager.showManager(this)));
        setContentView(root);
        showStatus();
        presence = new LanPeerPresenceManager(this, db.loadPreferences().tillGroupNumber);
        try {
            presence.start();
        } catch (IOException e) {
            Log.w("DrateBex", "LAN presence could not start", e);
        }
        lanSync = new LanAttendanceSyncManager(this, db, presence);
        lanSync.start();
    }

    private Button button(String caption, Runnable action) {
        Button button = new Button(this);
        button.setText(caption);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void showStatus() {
        Models.BillSummary bill = billId > 0 ? db.loadBillSummary(billId) : null;
        String currency = db.loadPreferences().currencyCode;
        if (bill == null) {
            status.setText(tableId > 0 ? "Table " + tableId + ": new bill" : "No bill selected");
        } else {
            status.setText(String.format(Locale.ROOT, "Bill %d%s  Balance %s", bill.billNo,
                    tableId > 0 ? "  Table " + tableId : "", CurrencyProfile.format(bill.balanceDue, currency)));
        }
    }

    private void showAdmin() {
        String[] actions = {"Edit Layout", "Floorplan Editor", "Check for Updates", "Back Up Till"};
        new AlertDialog.Builder(this).setTitle("Admin").setItems(actions, (dialog, which) -> {
            if (which == 0) {
                startActivityForResult(new Intent(this, LayoutEditorActivity.class)
                        .putExtra("pageCode", db.getDefaultPageCode()), EDIT_LAYOUT);
            } else if (which == 1) {
                startActivityForResult(new Intent(this, FloorPlanActivity.class).putExtra("edit", true), FLOOR_EDITOR);
            } else if (which == 2) {
                if (updates == null) updates = new AppUpdateManager(this, new AppUpdateManager.SafetyCheck() {
                    @Override public String blockedReason() {
                        return ForcedUpdatePolicy.blocked(false, false, false, false, false, false);
                    }
                    @Override public void beforeInstall() { }
                });
                updates.checkForUpdatesFromAdmin();
            } else {
                backUp();
            }
        }).show();
    }

    /** Captures the whole till while LAN work is paused, then uploads it to the back office. */
    private void backUp() {
        status.setText("Backing up the till...");
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) token.append(String.format(Locale.ROOT, "%02x", b));
        new Thread(() -> {
            String result;
            try {
                lanSync.stopAndAwaitBackup();
                TillFullBackup.Archive archive;
                try {
                    archive = TillFullBackup.captureArchive(this, db.backupDatabases(), db.backupSettings(), token.toString());
                } finally {
                    lanSync.restart();
                }
                TillFullBackupTransfer.upload(archive, token.toString(), new BackOfficeSyncManager());
                result = "Backup saved to the back office.";
            } catch (Exception e) {
                result = "Backup failed: " + TillFullBackup.safeFailureReason(e);
            }
            String message = result;
            runOnUiThread(() -> { if (!isFinishing()) status.setText(message); });
        }, "megal-full-backup").start();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TABLE_PLAN && resultCode == RESULT_OK && data != null) {
            billId = data.getIntExtra("bill_id", 0);
            tableId = data.getIntExtra("table_id", 0);
            showStatus();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (updates != null) updates.onResume();
        if (db != null && SystemClock.elapsedRealtime() - licenceCheckedAt >= LicenseManager.RECHECK_INTERVAL_MS) {
            licenceCheckedAt = SystemClock.elapsedRealtime();
            LicenseManager.recheckDuringUse(this);
        }
    }

    @Override protected void onDestroy() {
        if (updates != null) updates.stop();
        if (lanSync != null) lanSync.stop();
        if (presence != null) presence.stop();
        if (db != null) db.close();
        super.onDestroy();
    }
}
