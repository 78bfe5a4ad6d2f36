/*
 * Runs the till transfer screen: it builds its form in code, then on a background thread recovers
 * any interrupted work and shows either the code form, the activation step or a restart prompt.
 * Pressing the button first saves the normalized code to preferences, then downloads, prepares and
 * installs the backup. A later press re-checks the transfer identity with the service and
 * activates it. A static flag allows only one background operation at a time, even across
 * recreated instances. Worker threads reach the views only through ui(), which drops work once the
 * activity is finishing or destroyed.
 */
package com.dratebex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TillMigrationActivity extends Activity {
    /**
     * Process-wide, not per instance, so a recreated screen waits for a thread started by an
     * earlier one. It is claimed with compareAndSet before a thread starts and released in that
     * thread's finally block.
     */
    private static final AtomicBoolean OPERATION_RUNNING = new AtomicBoolean();
    private static final String MEMORY_MESSAGE =
            "Transfer paused because the app ran out of memory. The original till and server backup are unchanged. Close this app and contact support before trying again.";
    private SharedPreferences state;
    private EditText code;
    private CheckBox sourceClosed;
    private TextView status;
    private Button action;
    private TillMigrationDiagnostics diagnostics;
    /**
     * Touched only on the UI thread. setBusy sets it; showReady, paused and showRestart clear it.
     * While it is set, begin() and the back button do nothing.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Under any other package name the screen closes before preferences, diagnostics or any
        // migration step are touched.
        if (!"com.dratebex.pos".equals(getPackageName())) { finish(); return; }
        state = getSharedPreferences("megal_migration_ui", MODE_PRIVATE);
        diagnostics = new TillMigrationDiagnostics(this);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        TextView title = new TextView(this); title.setText("Megal EPOS 2.067 — Transfer this till"); title.setTextSize(24); root.addView(title);
        TextView help = new TextView(this); help.setTextSize(17); help.setPadding(0, pad, 0, pad);
        help.setText("Restore the current till’s full backup, including settings, sales and saved bills. Keep the original app installed and closed throughout the transfer.");
        root.addView(help);
        TextView label = new TextView(this); label.setText("Migration code"); label.setTextSize(17); root.addView(label);
        code = new EditText(this); code.setHint("ABCD-2345"); code.setSingleLine(true);
        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setTypeface(Typeface.MONOSPACE); code.setTextSize(22); root.addView(code);
        // Never let Android autofill replace, revive or persist the migration secret.
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        code.setSaveEnabled(false);
        // Refills the field from the saved normalized token, formatted by display(), e.g.
        // "ABCD2345" becomes "ABCD-2345". With nothing saved the default "" stays empty.
        code.setText(TillMigrationCode.display(state.getString("token", "")));
        sourceClosed = new CheckBox(this); sourceClosed.setText("The original till app is closed and will not be used during transfer."); root.addView(sourceClosed);
        status = new TextView(this); status.setTextSize(17); status.setPadding(0, pad, 0, pad); root.addView(status);
        action = new Button(this); action.setText("Checking transfer..."); action.setOnClickListener(v -> begin()); root.addView(action);
        setContentView(scroll);
        // The button keeps its "Checking transfer..." text until recovery reports back through
        // showReady, showRestart or paused.
        recoverAndShow();
    }

    /**
     * Called on a worker thread. An imported backup yields imported=true, and the report's
     * blocking flag decides whether the button is disabled. Otherwise any earlier problem text is
     * put before the usual code prompt.
     */
    private Ready readReady(String previousProblem) throws Exception {
        if (TillMigrationRestore.hasImported(this)) {
            JSONObject report = TillMigrationRestore.readReport(this);
            if (report.optBoolean("blocks_activation_until_lan_identity_migration", false)) {
                return new Ready(true, true, "The backup has been restored, but this till belongs to an active shared till network. Its network identity must be transferred before activation. Keep both apps out of use and contact support.");
            }
            return new Ready(true, false, "Backup restored and checked. Captured: " + report.optString("captured_at") + ". Activate to keep this till’s existing licence and sales history. Android printer permissions and card-reader sign-in may need confirming afterward.");
        }
        String message = previousProblem.isEmpty() ? "Enter this till’s 8-character migration code. Spaces, the dash and letter case do not matter. This step copies data; it does not take payments or delete the original app."
                : previousProblem + "\n\nEnter this till’s 8-character migration code. Spaces, the dash and letter case do not matter. This step copies data; it does not take payments or delete the original app.";
        return new Ready(false, false, message);
    }

    private void showReady(Ready ready) {
        busy = false;
        // After an import the field stays locked while a valid token is saved, because begin()
        // rebuilds the client from the field's text. It is editable when nothing is imported or
        // when the saved token no longer normalizes.
        code.setEnabled(!ready.imported || !TillMigrationCode.isValid(state.getString("token", "")));
        sourceClosed.setEnabled(true);
        action.setText(ready.imported ? "Activate transferred till" : "Download and restore backup");
        // A blocked result leaves the button disabled, with no retry path on this screen.
        action.setEnabled(!ready.blocked);
        status.setText(ready.message);
    }

    private void recoverAndShow() {
        // If another operation holds the flag, wait for it instead: waitForExistingOperation polls
        // every 500 ms and runs recovery once the flag clears.
        if (!OPERATION_RUNNING.compareAndSet(false, true)) { waitForExistingOperation(); return; }
        setBusy("Checking saved transfer progress...");
        new Thread(() -> {
            try {
                // The previous exit and its problem text are read before the RECOVERING checkpoint
                // is written for this run.
                diagnostics.collectPreviousExit();
                String previousProblem = diagnostics.previousProblem();
                diagnostics.checkpoint("RECOVERING");
                TillMigrationRestore.recoverInterrupted(this);
                // Once activated, the form is skipped. The till opens directly if trading is
                // initialized; otherwise the restart prompt is shown.
                if (TillMigrationGate.activated(this)) {
                    diagnostics.completed();
                    ui(() -> {
                        // Enter the till directly if trading is already initialized; otherwise ask for a restart.
                        if (((DrateBexApplication) getApplication()).tradingInitialized()) {
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        } else showRestart();
                    });
                    return;
                }
                Ready ready = readReady(previousProblem);
                diagnostics.checkpoint(ready.imported ? "IMPORTED" : "READY");
                ui(() -> showReady(ready));
            } catch (OutOfMemoryError e) {
                diagnostics.failure("OUT_OF_MEMORY", e);
                paused(MEMORY_MESSAGE, false);
            } catch (Exception e) { diagnostics.failure("OPERATION_FAILED", e); paused("Recovery needs attention: " + safe(e), false); }
            finally { OPERATION_RUNNING.set(false); }
        }, "TillMigrationRecovery").start();
    }

    private void begin() {
        // Ignores double taps and presses made while any instance's operation is still running.
        if (busy || OPERATION_RUNNING.get()) return;
        if (!sourceClosed.isChecked()) { status.setText("Close the original till app and confirm above before continuing."); return; }
        String normalized = TillMigrationCode.normalize(code.getText().toString());
        if (normalized == null) {
            status.setText("Enter the 8-character migration code issued for this till, for example ABCD-2345.");
            return;
        }
        // Shows the code back in its canonical form, e.g. " abcd 2345" becomes "ABCD-2345".
        code.setText(TillMigrationCode.display(normalized));
        // The flag is claimed only after input checks pass. If another operation took it in the
        // meantime, the press is dropped silently.
        if (!OPERATION_RUNNING.compareAndSet(false, true)) return;
        // The token is committed synchronously before any network work, so a restarted screen can
        // refill the field from preferences. If saving fails, the flag is released and nothing
        // starts.
        if (!state.edit().putString("token", normalized).commit()) {
            OPERATION_RUNNING.set(false);
            status.setText("Could not save the recovery details.");
            return;
        }
        setBusy("Preparing transfer...");
        new Thread(() -> {
            try {
                TillMigrationClient client = new TillMigrationClient(this, normalized);
                // With a backup already imported, the same button activates instead of downloading
                // again.
                if (TillMigrationRestore.hasImported(this)) { activate(client); }
                else {
                    diagnostics.checkpoint("CONNECTING");
                    progress("Connecting to the backup service...");
                    JSONObject start = client.request("begin", null);
                    // The begin response must be stored before downloading. A failed commit
                    // aborts, and the failure is reported as a paused transfer.
                    if (!state.edit().putString("start", start.toString()).commit()) throw new IOException("Could not save the transfer identity.");
                    diagnostics.checkpoint("DOWNLOADING");
                    File archive = client.downloadToFile(start, this::progress);
                    diagnostics.checkpoint("RESTORING");
                    progress("Restoring and checking till records...");
                    JSONObject source = start.getJSONObject("manifest").getJSONObject("source");
                    // The identity values passed to prepare all come from the service's begin
                    // response.
                    TillMigrationRestore.Prepared prepared = TillMigrationRestore.prepare(this, archive, start.getString("migration_id"), source.getString("package_name"), source.getString("machine_hash"), start.getString("source_integrity_sha256"));
                    diagnostics.checkpoint("INSTALLING");
                    TillMigrationRestore.applyFresh(this, prepared);
                    diagnostics.checkpoint("IMPORTED");
                    // The empty string means no earlier problem text is put before the status.
                    Ready ready = readReady("");
                    ui(() -> showReady(ready));
                }
            } catch (OutOfMemoryError e) { diagnostics.failure("OUT_OF_MEMORY", e); paused(MEMORY_MESSAGE, false); }
            catch (Exception e) { diagnostics.failure("OPERATION_FAILED", e); paused("Transfer paused: " + safe(e) + "\nThe original app has not been deleted. Retry this step; do not run both apps.", true); }
            finally { OPERATION_RUNNING.set(false); }
        }, "TillMigration").start();
    }

    /**
     * Refuses while the report still blocks activation. It then requests begin again and requires
     * the migration id, source integrity hash, source machine hash and this device's machine code
     * to match the restored report. Only then does it ask the service to activate, and it accepts
     * nothing but an ACTIVATED status. After that it installs the licence, marks activation,
     * clears the saved token and begin response, and shows the restart prompt.
     */
    private void activate(TillMigrationClient client) throws Exception {
        JSONObject report = TillMigrationRestore.readReport(this);
        if (report.optBoolean("blocks_activation_until_lan_identity_migration", false)) throw new IOException("Shared till network migration requires support.");
        diagnostics.checkpoint("ACTIVATING");
        JSONObject start = client.request("begin", null);
        JSONObject manifest = start.getJSONObject("manifest");
        if (!start.getString("migration_id").equals(report.getString("transfer_id"))
                || !start.getString("source_integrity_sha256").equals(report.getString("source_integrity"))
                || !manifest.getJSONObject("source").getString("machine_hash").equals(report.getString("source_machine_hash"))
                || !LicenseManager.machineCode(this).equals(start.getString("destination_machine_hash")))
            throw new IOException("The restored transfer identity does not match.");
        progress("Activating the transferred till...");
        JSONObject activation = client.request("activate", new JSONObject().put("archive_sha256", manifest.getString("archive_sha256"))
                .put("source_integrity_sha256", start.getString("source_integrity_sha256"))
                .put("source_machine_hash", manifest.getJSONObject("source").getString("machine_hash"))
                .put("imported", true).put("source_closed", true));
        if (!"ACTIVATED".equals(activation.getString("status"))) throw new IOException("The service has not confirmed activation.");
        diagnostics.checkpoint("SAVING_LICENCE");
        LicenseManager.installMigrationLicence(this, activation.getJSONObject("license"));
        TillMigrationRestore.markActivated(this, start.getString("migration_id"), LicenseManager.machineCode(this));
        // Clearing happens after markActivated, so the saved token and begin response are removed
        // only once activation is recorded. The commit result is not checked.
        state.edit().clear().commit();
        diagnostics.completed();
        ui(this::showRestart);
    }

    private void setBusy(String text) { busy = true; action.setEnabled(false); code.setEnabled(false); sourceClosed.setEnabled(false); status.setText(text); }
    private void paused(String text, boolean allowRetry) {
        boolean imported = false;
        // If the import state cannot be read, retry is turned off rather than showing a label that
        // may be wrong.
        try { if (allowRetry) imported = TillMigrationRestore.hasImported(this); } catch (Exception | OutOfMemoryError ignored) { allowRetry = false; }
        final boolean resumable = imported;
        final boolean enabled = allowRetry;
        ui(() -> { busy = false; action.setText(resumable ? "Activate transferred till" : "Download and restore backup"); action.setEnabled(enabled); sourceClosed.setEnabled(true); code.setEnabled(true); status.setText(text); });
    }
    private void showRestart() {
        busy = false;
        status.setText("Transfer complete. Close this screen, then reopen Megal EPOS 2.067 to start the till. Keep the original app closed. Check a receipt print and the card-reader connection before trading.");
        // The close button finishes every activity in the task and ends the process, so reopening
        // starts a fresh process.
        code.setVisibility(View.GONE); sourceClosed.setVisibility(View.GONE); action.setText("Close — ready to reopen"); action.setEnabled(true); action.setOnClickListener(v -> { finishAffinity(); android.os.Process.killProcess(android.os.Process.myPid()); });
    }
    private void progress(String text) { ui(() -> status.setText(text)); }
    /**
     * Worker threads can outlive the screen, so queued work is skipped once the activity is
     * finishing or destroyed.
     */
    private void ui(Runnable work) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) work.run(); }); }
    /**
     * Reschedules itself on the button's handler while the flag is held, and stops if the screen
     * goes away.
     */
    private void waitForExistingOperation() { setBusy("The transfer is still running. Please wait."); action.postDelayed(() -> { if (!isFinishing() && !isDestroyed()) { if (OPERATION_RUNNING.get()) waitForExistingOperation(); else recoverAndShow(); } }, 500L); }
    /**
     * Builds user-facing error text. A null message becomes a generic sentence, and longer text is
     * cut to 500 characters.
     */
    private String safe(Exception error) {
        String text = error.getMessage(); if (text == null) return "The operation could not finish.";
        if (text.length() > 500) text = text.substring(0, 500);
        // Mask the migration code (exact or case-changed, with or without the dash) and any 64-hex hash.
        String current = TillMigrationCode.normalize(state == null ? null : state.getString("token", ""));
        if (current != null)
            text = text.replaceAll("(?i)" + Pattern.quote(current), "[reference]")
                    .replaceAll("(?i)" + Pattern.quote(TillMigrationCode.display(current)), "[reference]");
        // Any run of 64 hex characters, such as a SHA-256 value, is replaced as well.
        return text.replaceAll("[a-fA-F0-9]{64}", "[reference]");
    }
    /**
     * Back is ignored while an operation is running.
     */
    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }
    /**
     * An immutable result built on a worker thread and handed to showReady on the UI thread.
     */
    private static final class Ready {
        final boolean imported;
        final boolean blocked;
        final String message;

        Ready(boolean imported, boolean blocked, String message) {
            this.imported = imported;
            this.blocked = blocked;
            this.message = message;
        }
    }
}
