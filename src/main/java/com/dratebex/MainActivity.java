/*
 * The till's launcher screen. A till that is part-way through a transfer goes straight to
 * TillMigrationActivity, because the Application skipped its set-up. A brand-new till is offered
 * the transfer before a new till is created. Otherwise the licence is enforced, and trading starts
 * only when it allows: the till databases open, a status line shows the current bill, and the
 * function buttons open the table plan, take the bill's balance by card, refund a Dojo card
 * payment, and open the admin actions and the licence manager. The LAN group sync runs while
 * trading, with the key ring that the back office provisions, and stops with the screen; an order
 * stored on another till and opened from the table plan is claimed through it. A Dojo payment
 * runs on a worker thread that polls the terminal; a SumUp SDK payment runs through the SDK
 * screens; both end in handlePaymentOutcome.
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
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class MainActivity extends Activity {
    private static final int TABLE_PLAN = 1;
    private static final int EDIT_LAYOUT = 2;
    private static final int FLOOR_EDITOR = 3;
    private static final int SUMUP_CHECKOUT = 4;
    private static final int SUMUP_SIGN_IN = 5;
    /** Opens each Dojo API connection; tests answer as Dojo through it. */
    static DojoPaymentsClient.ConnectionFactory dojoConnections = url -> (HttpURLConnection) url.openConnection();

    private MegalDbManager db;
    private LanPeerPresenceManager presence;
    private LanAttendanceSyncManager lanSync;
    private AppUpdateManager updates;
    private TextView status;
    private int billId;
    private int tableId;
    /** Elapsed time of the last licence check, so recheckDuringUse is spaced by RECHECK_INTERVAL_MS. */
    private long licenceCheckedAt;
    /** Set while a card payment runs, so a second press cannot start another. */
    private boolean cardBusy;
    /** The verified Dojo gratuity of the capture being handed to handlePaymentOutcome. */
    private double cardTip;
    private SumUpAuthenticationRetry.Budget sumUpRetry;
    private String sumUpNonce = "";
    /** The answer awaited from the signature prompt; declined when the screen is destroyed. */
    private CompletableFuture<Boolean> signatureAnswer;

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
        root.addView(button("CREDIT CARD", this::payByCard));
        root.addView(button("REFUND CARD", this::refundCard));
        root.addView(button("ADMIN", this::showAdmin));
        root.addView(button("MANAGER", () -> LicenseManager.showManager(this)));
        setContentView(root);
        showStatus();
        int group = db.loadPreferences().tillGroupNumber;
        presence = new LanPeerPresenceManager(this, group);
        lanSync = new LanAttendanceSyncManager(this, db, presence);
        startLan();
        new Thread(() -> {
            try {
                if (new LanGroupKeyStore(this).applyProvisioning(BackOfficeSyncManager.lanProvisioning(this, group), group))
                    runOnUiThread(() -> { if (!isDestroyed()) startLan(); });
            } catch (Exception e) {
                Log.w("DrateBex", "LAN provisioning could not be fetched", e);
            }
        }, "megal-lan-provisioning").start();
    }

    /** Starts, or with a new key ring restarts, the presence beacons and the LAN sync. */
    private void startLan() {
        try {
            presence.start();
        } catch (IOException e) {
            Log.w("DrateBex", "LAN presence could not start", e);
        }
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

    /** The status line followed by one message. */
    private void say(String message) {
        showStatus();
        status.append("\n" + message);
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
                        return ForcedUpdatePolicy.blocked(false, false, false, false, cardBusy, false);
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
        say("Backing up the till...");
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
            runOnUiThread(() -> { if (!isDestroyed()) say(message); });
        }, "megal-full-backup").start();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TABLE_PLAN && resultCode == RESULT_OK && data != null && data.hasExtra("group_order_key")) {
            claimOrder(data.getStringExtra("group_order_key"));
        } else if (requestCode == TABLE_PLAN && resultCode == RESULT_OK && data != null) {
            billId = data.getIntExtra("bill_id", 0);
            tableId = data.getIntExtra("table_id", 0);
            showStatus();
        } else if (requestCode == SUMUP_CHECKOUT) {
            sumUpResult(resultCode, data == null ? new Intent() : data);
        } else if (requestCode == SUMUP_SIGN_IN) {
            sumUpSignedIn(resultCode, data == null ? new Intent() : data);
        }
    }

    /**
     * Claims a shared order stored on another till (no clerk is signed on here) and makes its
     * local bill the current one; a refusal is shown instead.
     */
    private void claimOrder(String orderKey) {
        say("Opening the order from the other till...");
        lanSync.requestTableOrder(0, orderKey, (claimed, unavailable, system) -> {
            if (isDestroyed()) return;
            try {
                LanPeerPresenceManager.LocalSyncIdentity local = presence.localSyncIdentity();
                if (claimed == null || local == null) {
                    say(unavailable.isEmpty() ? "This order is no longer shared by its till." : unavailable);
                    return;
                }
                db.applyGroupOperationalCopies(local.siteId, local.tillGroup, local.deviceId);
                billId = db.groupOrderBillId(claimed.getString("_group_scope"), claimed.getString("_group_key"));
                tableId = 0;
                showStatus();
            } catch (Exception e) {
                say("The order could not be opened here: " + e.getMessage());
            }
        });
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
        if (signatureAnswer != null) signatureAnswer.complete(false);
        if (db != null) db.close();
        super.onDestroy();
    }

    // ---- Card payments ----

    /**
     * Takes the current bill's balance by card with the provider of the till's card settings. A
     * Dojo or SumUp SDK payment still pending on this bill is checked again instead of starting a
     * new one.
     */
    private void payByCard() {
        if (cardBusy) { say("A card payment is already in progress."); return; }
        Models.CardPaymentSettings settings = db.loadCardPaymentSettings();
        Models.PendingCardPayment pending = db.loadPendingCardPayment();
        CardPaymentBillPolicy.Action action = CardPaymentBillPolicy.action(billId, pending);
        if (action == CardPaymentBillPolicy.Action.REVIEW_CURRENT_BILL && "DOJO".equalsIgnoreCase(pending.provider)) {
            startDojo(settings, pending, false);
            return;
        }
        if (action == CardPaymentBillPolicy.Action.REVIEW_CURRENT_BILL && "SUMUP_SDK".equals(pending.provider)) {
            checkSumUp(settings, pending);
            return;
        }
        if (action != CardPaymentBillPolicy.Action.CONTINUE) {
            say("A card payment for bill " + pending.billNo + " is still pending. Resolve it before taking another.");
            return;
        }
        Models.BillSummary bill = billId > 0 ? db.loadBillSummary(billId) : null;
        if (bill == null || bill.balanceDue < 0.005) { say("Select a bill with a balance to pay by card."); return; }
        String provider = CardProviderPolicy.resolveActiveProvider(settings.activeProvider, settings.sumUpEnabled);
        Models.PendingCardPayment p = new Models.PendingCardPayment();
        p.active = true; p.billId = billId; p.billNo = bill.billNo;
        p.amount = Math.round(bill.balanceDue * 100) / 100.0;
        p.createdAt = String.valueOf(System.currentTimeMillis());
        if (CardProviderPolicy.DOJO.equals(provider) && settings.dojoEnabled) {
            p.provider = "DOJO"; p.currency = settings.dojoCurrency; p.dojoPhase = "NEW";
            p.dojoTerminal = settings.dojoTerminalId.trim();
            p.dojoEnvironment = settings.dojoEnvironment.trim().toUpperCase(Locale.ROOT);
            p.dojoEnvironment = DojoEnvironmentPolicy.savedEnvironment(p);
            try { p.dojoAccount = DojoPaymentsClient.accountIdentity(settings); }
            catch (Exception e) { say("Dojo account cannot be identified: " + e.getMessage()); return; }
            p.foreignTransactionId = reference(p.billNo, "SANDBOX".equals(p.dojoEnvironment));
            db.savePendingCardPayment(p);
            startDojo(settings, p, true);
        } else if (CardProviderPolicy.SUMUP.equals(provider) && settings.sumUpEnabled
                && "SDK".equalsIgnoreCase(settings.sumUpIntegrationMode)) {
            p.provider = "SUMUP_SDK"; p.currency = settings.sumUpCurrency; p.sumUpMerchantCode = settings.sumUpMerchantCode;
            p.foreignTransactionId = reference(p.billNo, false);
            db.savePendingCardPayment(p);
            cardBusy = true;
            sumUpRetry = new SumUpAuthenticationRetry.Budget();
            sumUpCheckout(p);
        } else {
            say(CardProviderPolicy.displayName(provider) + " card payments are not set up on this till.");
        }
    }

    /** The reference shape the Dojo outcome filters keep: MEGAL-[TEST-]<bill no>-<uuid>. */
    private static String reference(int billNo, boolean test) {
        return "MEGAL-" + (test ? "TEST-" : "") + billNo + "-" + UUID.randomUUID();
    }

    private void startDojo(Models.CardPaymentSettings settings, Models.PendingCardPayment payment, boolean fresh) {
        cardBusy = true;
        say(fresh ? "Starting Dojo card payment..." : "Checking the pending Dojo card payment...");
        new Thread(() -> dojoPayment(settings, payment, fresh), "megal-dojo-payment").start();
    }

    /**
     * Worker thread: starts (or, for a payment already pending, recovers) the intent and terminal
     * session, then polls them to a final result. The outcome goes to the UI thread.
     */
    private void dojoPayment(Models.CardPaymentSettings s, Models.PendingCardPayment requested, boolean fresh) {
        String checkId = DojoTraceLog.beginCheck(requested.billId);
        DojoPaymentsClient client = new DojoPaymentsClient(dojoConnections, checkId);
        DojoCheckEvidence evidence = new DojoCheckEvidence();
        Models.PendingCardPayment p = requested;
        Exception error = null;
        String note = "";
        try {
            DojoSaleStart.Store store = new DojoSaleStart.Store() {
                @Override public Models.PendingCardPayment load() { return db.loadPendingCardPayment(); }
                @Override public void save(Models.PendingCardPayment pending) { db.savePendingCardPayment(pending); }
            };
            DojoSaleStart.Gateway gateway = new DojoSaleStart.Gateway() {
                @Override public DojoPaymentsClient.PaymentIntent create(Models.PendingCardPayment pending) throws Exception {
                    return client.createPaymentIntent(s, Math.round(pending.amount * 100), pending.foreignTransactionId, "Bill " + pending.billNo);
                }
                @Override public DojoPaymentsClient.PaymentIntent find(Models.PendingCardPayment pending) throws Exception {
                    return client.findPaymentIntent(s, pending);
                }
                @Override public DojoPaymentsClient.PaymentIntent get(String intentId) throws Exception {
                    return client.getPaymentIntent(s, intentId);
                }
                @Override public DojoPaymentsClient.TerminalSession start(String intentId) throws Exception {
                    return client.createTerminalSession(s, intentId);
                }
            };
            p = fresh ? DojoSaleStart.run(requested, store, gateway) : DojoSaleStart.recover(requested, store, gateway);
            note = pollDojo(client, checkId, s, p, evidence);
        } catch (Exception e) {
            error = e;
        }
        runOnUiThread(new PaymentOutcomeTask(this, System.currentTimeMillis(), p, error, note, false, evidence));
    }

    /**
     * Polls session and intent at the settings' interval until Dojo gives a final state. At the
     * timeout the terminal session is cancelled once and polled for one more timeout. A capture is
     * verified and left active (paid); an attempt ending unpaid is released and made inactive, and
     * the returned note says why.
     */
    private String pollDojo(DojoPaymentsClient client, String checkId, Models.CardPaymentSettings s,
                            Models.PendingCardPayment p, DojoCheckEvidence evidence) throws Exception {
        long timeout = Math.max(1, s.dojoPollTimeoutSeconds) * 1000L;
        long deadline = SystemClock.elapsedRealtime() + timeout;
        boolean cancelled = false;
        String signed = "";
        while (true) {
            DojoPaymentsClient.TerminalSession session = null;
            DojoPaymentsClient.PaymentIntent intent = null;
            try { session = client.getTerminalSession(s, p.clientTransactionId); evidence.session(p, session); }
            catch (Exception e) { evidence.failed(false, e); }
            try { intent = client.getPaymentIntent(s, p.checkoutId); evidence.intent(p, intent); }
            catch (Exception e) { evidence.failed(true, e); }
            DojoPaymentsClient.TerminalSession result = null;
            // Mismatches (IllegalArgumentException) end the check; a result not yet available is polled again.
            try { if (intent != null) result = DojoTerminalResult.resolve(p, intent, session); }
            catch (IllegalStateException notYet) { result = null; }
            if (result != null) {
                DojoPaymentStatePolicy.Action action = DojoPaymentStatePolicy.action(result.status, intent.status);
                if (action == DojoPaymentStatePolicy.Action.COMPLETE) {
                    long tip = DojoCaptureAmounts.verifiedTip(intent, p);
                    if (DojoEnvironmentPolicy.isSandboxConfiguration(s)) {
                        DojoEnvironmentPolicy.requireSandboxCapture(p, s, intent.id, result.id);
                        p.active = false;
                        return "Dojo sandbox test approved. A test payment cannot pay a real bill; the bill is unchanged.";
                    }
                    DojoEnvironmentPolicy.requireLiveCapture(p, s, intent.id, result.id);
                    DojoPaymentsClient.recordVerifiedCapture(checkId, p, intent, result);
                    cardTip = tip / 100.0;
                    return "";
                }
                if (action == DojoPaymentStatePolicy.Action.FAILED) {
                    DojoUnpaidCancellation.release(new DojoUnpaidCancellation.Gateway() {
                        @Override public DojoPaymentsClient.TerminalSession getSession(String id) throws Exception { return client.getTerminalSession(s, id); }
                        @Override public DojoPaymentsClient.PaymentIntent getIntent(String id) throws Exception { return client.getPaymentIntent(s, id); }
                        @Override public void cancelIntent(String id) throws Exception { client.cancelPaymentIntent(s, id); }
                    }, p.clientTransactionId, p.checkoutId, p.foreignTransactionId, Math.round(p.amount * 100), p.currency);
                    p.active = false;
                    return "Dojo payment " + DojoTerminalProgress.result(result.status) + ". No money was taken.";
                }
                if (result.signatureRequired() && !result.id.equals(signed)) {
                    signed = result.id;
                    client.submitSignature(s, result.id, askSignature());
                }
                String progress = DojoTerminalProgress.message(result.status, result.notification);
                runOnUiThread(() -> { if (!isDestroyed()) say(progress); });
            }
            long now = SystemClock.elapsedRealtime();
            if (now >= deadline) {
                if (cancelled) throw new Exception("Dojo has not confirmed a final result.");
                cancelled = true;
                deadline = now + timeout;
                // A refused cancel still leaves the session to end by itself, so polling goes on.
                try { client.cancelTerminalSession(s, p.clientTransactionId); } catch (Exception ignored) { }
            }
            Thread.sleep(Math.max(1, s.dojoPollIntervalSeconds) * 1000L);
        }
    }

    /**
     * Asks the cashier, on the UI thread, whether the signature on the terminal receipt matches.
     * With the screen gone nobody can check it, so it is declined.
     */
    private boolean askSignature() throws Exception {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        runOnUiThread(() -> {
            if (isDestroyed()) answer.complete(false);
            else {
                signatureAnswer = answer;
                new AlertDialog.Builder(this).setTitle("Signature")
                        .setMessage("Check the customer's signature against the card.")
                        .setPositiveButton("Accept", (dialog, which) -> answer.complete(true))
                        .setNegativeButton("Decline", (dialog, which) -> answer.complete(false))
                        .setCancelable(false).show();
            }
        });
        return answer.get();
    }

    private void sumUpCheckout(Models.PendingCardPayment p) {
        startActivityForResult(SumUpSdkCheckoutActivity.create(this, p.foreignTransactionId,
                String.format(Locale.ROOT, "%.2f", p.amount), p.currency, "Bill " + p.billNo), SUMUP_CHECKOUT);
    }

    /**
     * The SDK checkout's result for the pending SumUp payment. A sign-in refusal proved to come
     * before payment leads, once per payment, through the SumUp sign-in to a new checkout.
     */
    private void sumUpResult(int resultCode, Intent data) {
        Models.PendingCardPayment p = db.loadPendingCardPayment();
        String message = data.getStringExtra("smp-message");
        String transaction = data.getStringExtra("smp-tx-code");
        switch (SumUpSdkCallback.outcome(p.foreignTransactionId, data.getStringExtra(SumUpSdkCheckoutActivity.REFERENCE),
                resultCode, data.getIntExtra("smp-result-code", 0), transaction, message == null ? "" : message,
                data.getBooleanExtra(SumUpSdkCheckoutActivity.AUTH_NOT_STARTED, false))) {
            case PAID:
                sumUpOutcome(p, null, transaction);
                break;
            case FAILED:
                p.active = false;
                sumUpOutcome(p, null, "SumUp payment failed" + (message == null ? "." : ": " + message));
                break;
            case AUTH_REQUIRED:
                if (sumUpRetry != null && sumUpRetry.reserveAuthRetry(p.foreignTransactionId)) {
                    Models.CardPaymentSettings s = db.loadCardPaymentSettings();
                    sumUpNonce = UUID.randomUUID().toString();
                    say("SumUp asks to sign in before the payment.");
                    startActivityForResult(SumUpSdkAuthenticationActivity.create(this, p.foreignTransactionId, sumUpNonce,
                            s.sumUpAffiliateKey, s.sumUpMerchantCode), SUMUP_SIGN_IN);
                    return;
                }
                p.active = false;
                sumUpOutcome(p, null, "SumUp still asks to sign in. No card payment was taken.");
                break;
            default:
                sumUpOutcome(p, new Exception("SumUp did not confirm this payment."), "");
        }
    }

    /** After a sign-in for this attempt, a new checkout under a new reference; otherwise it ends unpaid. */
    private void sumUpSignedIn(int resultCode, Intent data) {
        Models.PendingCardPayment p = db.loadPendingCardPayment();
        if (resultCode == RESULT_OK && p.active && sumUpNonce.equals(data.getStringExtra(SumUpSdkAuthenticationActivity.NONCE))
                && p.foreignTransactionId.equals(data.getStringExtra(SumUpSdkAuthenticationActivity.REFERENCE))) {
            p.foreignTransactionId = reference(p.billNo, false);
            db.savePendingCardPayment(p);
            sumUpCheckout(p);
            return;
        }
        p.active = false;
        sumUpOutcome(p, null, "SumUp sign-in was not completed (" + data.getStringExtra(SumUpSdkAuthenticationActivity.DECISION)
                + "). No card payment was taken.");
    }

    /** Worker thread: asks SumUp for the transaction of an SDK payment left pending on this bill. */
    private void checkSumUp(Models.CardPaymentSettings settings, Models.PendingCardPayment pending) {
        cardBusy = true;
        say("Checking the pending SumUp card payment...");
        new Thread(() -> {
            SumUpSdkRecovery.Result result;
            try { result = new SumUpPaymentsClient().checkSavedSdkPayment(settings, pending); }
            catch (Exception e) { result = SumUpSdkRecovery.unresolved(e.getMessage()); }
            SumUpSdkRecovery.Result found = result;
            runOnUiThread(() -> { if (!isDestroyed()) sumUpRecovered(found); });
        }, "megal-sumup-check").start();
    }

    /**
     * A paid transaction that still matches the saved payment is recorded with its tip; one SumUp
     * shows unpaid, or has no record of, ends unpaid. Anything else leaves the payment pending.
     */
    private void sumUpRecovered(SumUpSdkRecovery.Result result) {
        Models.PendingCardPayment p = db.loadPendingCardPayment();
        if (result.outcome == SumUpSdkRecovery.Outcome.PAID && result.matches(p)) {
            cardTip = result.tipMinor / 100.0;
            new PaymentOutcomeTask(this, System.currentTimeMillis(), p, null, result.transactionCode, true, null).run();
        } else if (result.outcome == SumUpSdkRecovery.Outcome.UNPAID || result.outcome == SumUpSdkRecovery.Outcome.NOT_FOUND) {
            p.active = false;
            sumUpOutcome(p, null, result.message);
        } else {
            sumUpOutcome(p, new Exception(result.message), "");
        }
    }

    private void sumUpOutcome(Models.PendingCardPayment p, Exception error, String note) {
        cardTip = 0;
        new PaymentOutcomeTask(this, System.currentTimeMillis(), p, error, note, true, null).run();
    }

    /**
     * Applies one card payment outcome on the UI thread. An active payment without an error was
     * paid: it is recorded on its bill (card record and CARD tender) and its receipt printed. One
     * made inactive without an error ended unpaid; it is cleared and the note says why. After an
     * error, a payment that never reached a terminal is cleared; any other stays pending for a
     * later check, with what Dojo supplied when the evidence allows reporting a missing final
     * result. frontBack tells that the result came back from a provider screen (SumUp) rather than
     * from the Dojo worker.
     */
    static void handlePaymentOutcome(MainActivity activity, long timestampMillis, Models.PendingCardPayment payment,
                                     Exception error, String note, boolean frontBack, DojoCheckEvidence evidence) {
        // A closed screen leaves the saved payment for the next check.
        if (activity.isDestroyed()) return;
        activity.cardBusy = false;
        MegalDbManager db = activity.db;
        String reason = error == null || error.getMessage() == null ? "" : error.getMessage();
        if (error == null && payment.active) {
            db.recordCardPayment(payment, activity.cardTip, note, TenderReportingPolicy.cardCaption(payment.provider), timestampMillis);
            Models.BillSummary bill = db.loadBill(payment.billId);
            activity.say("Card payment of " + CurrencyProfile.format(payment.amount, payment.currency) + " taken.");
            ReceiptWorkQueue.INSTANCE.submit(new SaleReceiptJob(activity, db.loadReceiptSettings(), bill,
                    db.loadBillLines(payment.billId), db.loadBillTenders(payment.billId), db.loadCardPaymentsForBill(payment.billId),
                    bill == null ? 0 : bill.balanceDue, false, null), activity::runOnUiThread, result -> activity.status.append("\n" + result));
        } else if (error == null) {
            db.clearPendingCardPayment();
            activity.say(note);
        } else {
            Models.PendingCardPayment saved = db.loadPendingCardPayment();
            if (!saved.active || DojoPreTerminalPolicy.canRelease(saved)) {
                db.clearPendingCardPayment();
                activity.say("Card payment not taken. " + reason);
            } else {
                activity.say("Card payment result is not known yet. " + reason
                        + " It stays pending; press CREDIT CARD to check it again."
                        + (evidence != null && evidence.mayReportMissing() ? "\n" + DojoCheckEvidence.LABEL + ". " + evidence.supplied() : ""));
            }
        }
    }

    /** Refunds the remaining amount of the bill's last Dojo card payment after the cashier confirms. */
    private void refundCard() {
        Models.CardPaymentRecord card = null;
        if (billId > 0) for (Models.CardPaymentRecord r : db.loadCardPaymentsForBill(billId)) {
            if ("DOJO".equalsIgnoreCase(r.provider) && !r.checkoutId.isEmpty() && r.refundableAmount() >= 0.005) card = r;
        }
        if (card == null) { say("This bill has no Dojo card payment to refund."); return; }
        Models.CardPaymentRecord payment = card;
        new AlertDialog.Builder(this).setTitle("Refund Card")
                .setMessage("Refund " + CurrencyProfile.format(card.refundableAmount(), card.currency) + " to the card?")
                .setPositiveButton("Refund", (dialog, which) -> {
                    say("Refunding the card payment...");
                    new Thread(() -> refund(payment), "megal-dojo-refund").start();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Worker thread: one Dojo refund operation over card_payment_refunds. */
    private void refund(Models.CardPaymentRecord card) {
        String result;
        try {
            DojoEnvironmentPolicy.requireRealRefund(card);
            Models.CardPaymentSettings s = db.loadCardPaymentSettings();
            DojoPaymentsClient client = new DojoPaymentsClient(dojoConnections, DojoTraceLog.beginCheck(card.billId));
            DojoRefundOperation.Record row = db.openCardRefund(card.id, card.billId, card.refundableAmount());
            DojoRefundOperation.run(row, new DojoRefundOperation.Store() {
                @Override public DojoRefundOperation.Record load(int id) { return db.loadCardRefund(id); }
                @Override public void save(DojoRefundOperation.Record r) { db.saveCardRefund(r); }
            }, new DojoRefundOperation.Gateway() {
                @Override public DojoPaymentsClient.PaymentIntent get() throws Exception { return client.getPaymentIntent(s, card.checkoutId); }
                @Override public String refund(long amountMinor, String key) throws Exception {
                    return client.refund(s, card.checkoutId, amountMinor, key);
                }
            }, card.checkoutId, card.currency, Math.round(card.capturedAmount() * 100), Math.round(card.refundableAmount() * 100));
            result = "Refunded " + CurrencyProfile.format(card.refundableAmount(), card.currency) + " to the card.";
        } catch (Exception e) {
            result = "Card refund not confirmed. " + e.getMessage();
        }
        String message = result;
        runOnUiThread(() -> { if (!isDestroyed()) say(message); });
    }
}
