/*
 * Starts MainActivity as the launcher would and drives the trading screen's buttons, admin menu,
 * LAN group sync and card payments. The licence, update, back-office and LAN services are reached
 * over the network, and Dojo requests are answered by the nested Dojo factory. Most tests go
 * through tradingScreen or trade, which clear the startup dialogs and call startTrading. Outcomes
 * are read from the status line (the first TextView in the window), the till's SQLite files and
 * the recorded requests. The screen and main fields hold the activity for the @After close, which
 * destroys it and resets the static MainActivity.dojoConnections.
 */
package com.dratebex;

import static com.dratebex.LayoutEditorActivityTest.click;
import static com.dratebex.LayoutEditorActivityTest.find;
import static com.dratebex.LayoutEditorActivityTest.idle;
import static com.dratebex.LicenseManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import com.sumup.merchant.reader.ui.activities.CardReaderPaymentAPIDrivenPageActivity;
import com.sumup.merchant.reader.ui.activities.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * The start as Android makes it (the manifest's Application, then the launcher), and the trading
 * screen's jobs behind the licence. Needs the stand-ins (stubs/host-setup.sh start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /** Answers as Dojo for the client's connections: one intent and its terminal session. */
    static final class Dojo implements DojoPaymentsClient.ConnectionFactory {
        /**
         * Records each request as "METHOD path", with " key" appended when an IdempotencyKey
         * header was sent; tests search this list for expected calls.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The status reported for the terminal session. "Captured" also marks the intent captured
         * at the moment the session is created.
         */
        final String sessionEnd;
        String intentStatus = "", reference = "";
        /**
         * Amounts are minor units, so a £20.00 bill arrives as amount 2000. tip stays 0 in these
         * tests.
         */
        long amount, tip, refunded;
        boolean session;
        /**
         * The HTTP code used for every GET. Any value other than 200 makes each GET answer with
         * that code and an empty JSON object.
         */
        int statusReads = 200;

        Dojo(String sessionEnd) { this.sessionEnd = sessionEnd; }

        /**
         * Each connection buffers what the client writes and computes its reply once, on the first
         * getResponseCode. The client must therefore ask for the code before reading the body.
         */
        @Override public HttpURLConnection open(URL url) {
            return new HttpURLConnection(url) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                String reply;
                int code;
                @Override public OutputStream getOutputStream() { return body; }
                @Override public int getResponseCode() {
                    // Locking on the factory means connections handled on different threads update
                    // the shared intent fields one at a time.
                    if (reply == null) synchronized (Dojo.this) {
                        code = 200;
                        reply = answer(getRequestMethod(), url.getFile(), body.toString(), getRequestProperty("IdempotencyKey"));
                    }
                    return code;
                }
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)); }
                // Error replies come through the same body, so a 503 still reads as "{}".
                @Override public InputStream getErrorStream() { return getInputStream(); }
                @Override public void connect() { }
                @Override public void disconnect() { }
                @Override public boolean usingProxy() { return false; }

                String answer(String method, String path, String sent, String key) {
                    calls.add(method + " " + path + (key == null ? "" : " key"));
                    try {
                        // This check comes first, so even GETs of terminal sessions receive the
                        // error code.
                        if (method.equals("GET") && statusReads != 200) { code = statusReads; return "{}"; }
                        if (path.equals("/payment-intents")) {
                            JSONObject request = new JSONObject(sent);
                            reference = request.getString("reference");
                            amount = request.getJSONObject("amount").getLong("value");
                            intentStatus = "Created";
                        } else if (path.equals("/terminal-sessions")) {
                            // Once a session exists, later intent reads include
                            // terminalSessionHistory.
                            session = true;
                            if (sessionEnd.equals("Captured")) intentStatus = "Captured";
                            return session().toString();
                        } else if (path.startsWith("/terminal-sessions/")) {
                            return session().toString();
                        } else if (method.equals("DELETE")) {
                            intentStatus = "Canceled";
                            return "";
                        } else if (path.endsWith("/refunds")) {
                            refunded += new JSONObject(sent).getLong("amount");
                            intentStatus = refunded == amount + tip ? "Refunded" : "Captured";
                            return "{\"refundId\":\"rfnd_test0001\"}";
                        }
                        // Any other request, including a GET of /payment-intents/pi_test0001,
                        // returns the intent with its fixed id, current status and amounts as
                        // money objects.
                        JSONObject intent = new JSONObject().put("id", "pi_test0001").put("status", intentStatus)
                                .put("reference", reference).put("refundedAmount", refunded)
                                .put("amount", money(amount)).put("tipsAmount", money(tip)).put("totalAmount", money(amount + tip));
                        if (session) intent.put("terminalSessionHistory", new JSONArray().put(new JSONObject().put("terminalSession", session())));
                        return intent.toString();
                    } catch (Exception e) { throw new RuntimeException(e); }
                }
            };
        }

        JSONObject session() throws Exception {
            // The session points back to the single fixed intent id. Its terminal id,
            // tm_counter01, matches the one in DOJO_LIVE.
            return new JSONObject().put("id", "ts_test0001").put("status", sessionEnd).put("terminalId", "tm_counter01")
                    .put("details", new JSONObject().put("sessionType", "Sale")
                            .put("sale", new JSONObject().put("paymentIntentId", "pi_test0001")));
        }

        static JSONObject money(long value) throws Exception {
            return new JSONObject().put("value", value).put("currencyCode", "GBP");
        }
    }

    /**
     * Installed before each test so the keystore provider exists before any activity starts.
     */
    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    /** Also the README's start command: it prints each screen and saves target/start-screen.png. */
    @Config(qualifiers = "w1024dp-h768dp")
    @Test public void freshTillOffersTransferThenTheLicenceServerRefusesActivation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        show("Start", activity);
        assertEquals("Transfer this till", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining the transfer leads to the licence dialog, which then becomes the latest
        // dialog.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        View licence = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        CheckBox agreement = find(licence, CheckBox.class, null);
        waitFor(agreement::isEnabled);
        show("Licence check", activity);
        // The first EditText takes the e-mail; the second is reached by a focus search downward
        // from it.
        find(licence, EditText.class, null).setText("owner@example.com");
        ((EditText) find(licence, EditText.class, null).focusSearch(View.FOCUS_DOWN)).setText("ABCD-1234");
        agreement.performClick();
        waitFor(() -> text(licence).contains("Agreement acceptance recorded online."));
        click(licence, "Activate Licence");
        waitFor(() -> text(licence).contains("grants no licence"));
        show("After Activate Licence", activity);
        // Trading never started: no till database was created.
        assertNull(find(activity.getWindow().getDecorView(), TextView.class, "TABLE PLAN"));
        assertTrue(com.dratebex.data.MegalDbManager.isBrandNewInstallation(activity));
    }

    @Test public void tablePlanPicksAnOpenBillAndTheStatusLineShowsItsBalance() throws Exception {
        MainActivity activity = trading();
        try (SQLiteDatabase sales = activity.openOrCreateDatabase("sales.db", 0, null)) {
            // Bill 7 (number 41) totals 18.00 with 5.50 tendered, so the status line should show a
            // balance of 12.50.
            sales.execSQL("INSERT INTO bills(id,bill_no,table_id,table_name,total) VALUES(7,41,0,'',18.0)");
            sales.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,amount) VALUES(7,'CASH',5.5)");
        }
        click(activity.getWindow().getDecorView(), "TABLE PLAN");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FloorPlanActivity.class.getName(), started.getComponent().getClassName());
        // The floor plan's reply is fed straight back, with bill_id 7 as the chosen bill.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("bill_id", 7));
        assertEquals("Bill 41  Balance £12.50", find(activity.getWindow().getDecorView(), TextView.class, null).getText().toString());
    }

    @Test public void adminOpensTheLayoutAndFloorplanEditors() throws Exception {
        MainActivity activity = trading();
        // Admin menu items are picked by position: 0 is the layout editor, 1 the floor plan
        // editor, 2 the update check and 3 the back-office backup.
        admin(activity, 0);
        Intent layout = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LayoutEditorActivity.class.getName(), layout.getComponent().getClassName());
        assertEquals("MAIN", layout.getStringExtra("pageCode"));
        admin(activity, 1);
        Intent floor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FloorPlanActivity.class.getName(), floor.getComponent().getClassName());
        assertTrue(floor.getBooleanExtra("edit", false));
    }

    @Test public void checkForUpdatesAsksTheUpdateServer() throws Exception {
        // A Dojo session that stays Initiated keeps the card payment polling, and the update must
        // wait for it. The 1-second poll timeout inserted after trade limits that wait.
        MainActivity.dojoConnections = new Dojo("Initiated");
        trade(DOJO_LIVE);
        sql("core.db", "INSERT INTO app_settings(k,v) VALUES('dojo_poll_timeout_seconds','1')");
        MainActivity activity = main;
        admin(activity, 2);
        waitFor(() -> "No Updates Available".equals(title()));
        File manifest = new File("target/standin/updates/android-update-pos.json");
        String installed = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        // The manifest file is read by the update server, so its original text is written back in
        // finally whatever the outcome.
        try {
            // A newer version offered: it is downloaded and checked, and this placeholder package fails the checks.
            Files.write(manifest.toPath(), new JSONObject(installed).put("version_code", 169).put("version_name", "2.068")
                    .toString().getBytes(StandardCharsets.UTF_8));
            // The "No Updates Available" dialog is dismissed so the next title read comes from the
            // new offer.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            press("CREDIT CARD");
            admin(activity, 2);
            waitFor(() -> "Megal EPOS Update Available".equals(title()));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            // The update waits while the Dojo payment polls, and goes ahead once it has stopped.
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // While the payment still polls, confirming the offer only shows this warning; the
            // offer's button is still usable for a second click.
            assertEquals("Finish Current Operation", title());
            // Each pass moves the looper clock by one second, which lets the 1-second poll timeout
            // expire.
            await(() -> status().contains("It stays pending"), Duration.ofSeconds(1));
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "Update Failed".equals(title()));
        } finally {
            Files.write(manifest.toPath(), installed.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test public void backUpTillSendsAValidArchiveToTheBackOffice() throws Exception {
        trade();
        File folder = new File("target/standin/backoffice");
        // Files already in the folder are skipped by position below. This assumes the new files
        // sort after them by name.
        int before = folder.exists() ? folder.list().length : 0;
        admin(main, 3);
        waitFor(() -> !status().endsWith("Backing up the till..."));
        assertEquals("Bill 12  Balance £20.00\nBackup saved to the back office.", status());
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        // The back office got begin, every chunk in order and finish (the LAN provisioning request aside); the chunks make an archive that validates.
        List<JSONObject> bodies = new ArrayList<>();
        for (int i = before; i < files.length; i++) if (body(files[i]).optString("action").startsWith("till_backup_full")) bodies.add(body(files[i]));
        java.io.ByteArrayOutputStream archive = new java.io.ByteArrayOutputStream();
        JSONObject begin = bodies.get(0);
        int chunks = begin.getJSONObject("manifest").getInt("chunk_count");
        assertEquals("till_backup_full_begin", begin.getString("action"));
        // The chunks must follow begin in index order; their base64 data, joined together, forms
        // one gzip stream.
        for (int i = 0; i < chunks; i++) {
            JSONObject chunk = bodies.get(1 + i);
            assertEquals(i, chunk.getInt("index"));
            archive.write(java.util.Base64.getDecoder().decode(chunk.getString("data")));
        }
        assertEquals("till_backup_full_finish", bodies.get(1 + chunks).getString("action"));
        try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(archive.toByteArray()))) {
            // The gunzipped text is the backup JSON, which TillFullBackup.validate must accept.
            TillFullBackup.validate(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    // ---- LAN group sync ----

    @Test public void tradingGetsTheGroupRingFromTheBackOfficeAndStartsTheLanSync() throws Exception {
        // The beacon socket is bound, with address reuse, before the screen starts, so beacons
        // sent at startup are caught.
        try (DatagramSocket beacons = new DatagramSocket(null)) {
            beacons.setReuseAddress(true);
            beacons.bind(new InetSocketAddress(LanPeerPresenceManager.PRESENCE_PORT));
            // Each receive waits up to 10 seconds; if no beacon arrives, the test fails with a
            // socket timeout.
            beacons.setSoTimeout(10_000);
            screen = tradingScreen();
            waitFor(MainActivityTest::lanListening);
            // The back office's ring for group 1 names the site that the till must store and
            // announce.
            String site = new JSONObject(new String(Files.readAllBytes(new File("target/standin/lan-rings.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONObject("1").getString("site_id");
            assertEquals(site, new LanGroupKeyStore(screen.get()).loadForGroup(1).siteId);
            JSONObject beacon;
            do {
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                beacons.receive(packet);
                beacon = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } while (!LicenseManager.machineCode(screen.get()).equals(beacon.getString("device_id")));
            assertEquals(site, beacon.getString("site_id"));
        }
    }

    @Test public void aStoredOrderOfAnotherTillOpensFromTheTablePlanAsTheCurrentBill() throws Exception {
        // Till "a" is a second till in group 1 with its own sales file. It holds a stored order
        // (bill 1, Table 4, 12.50) and an open one (bill 2, Table 5).
        LanTills.provision();
        LanTills.Till other = new LanTills.Till("a").database();
        try (SQLiteDatabase sales = other.file("sales.db")) {
            sales.execSQL("INSERT INTO bills(bill_no,status,table_name,total) VALUES(1,'STORED','Table 4',12.5)");
            sales.execSQL("INSERT INTO bills(bill_no,status,table_name,total) VALUES(2,'OPEN','Table 5',3)");
        }
        other.presence = new LanPeerPresenceManager(other, 1);
        other.presence.start();
        other.sync = new LanAttendanceSyncManager(other, other.db, other.presence);
        try {
            assertTrue(other.sync.start());
            // Only the other till's sync service runs at this point, so an open SYNC_PORT shows it
            // is ready before this till starts.
            waitFor(MainActivityTest::lanListening);
            screen = tradingScreen();
            MainActivity activity = screen.get();
            // Both orders must have replicated into this till's replica store before the table
            // plan is used.
            waitFor(() -> !replicaKey(activity, "OPEN").isEmpty() && !replicaKey(activity, "STORED").isEmpty());
            // A table plan result of an order that is still open there is refused.
            click(activity.getWindow().getDecorView(), "TABLE PLAN");
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("group_order_key", replicaKey(activity, "OPEN")));
            // The first TextView in the window is the status line.
            TextView status = find(activity.getWindow().getDecorView(), TextView.class, null);
            waitFor(() -> !status.getText().toString().endsWith("other till..."));
            assertEquals("No bill selected\nYour order is still open on another till. Sign off there before reopening it here.", status.getText().toString());
            // The stored order, opened from the table plan, is claimed and its bill becomes the current one.
            click(activity.getWindow().getDecorView(), "TABLE PLAN");
            started = shadowOf(activity).getNextStartedActivityForResult().intent;
            FloorPlanActivity plan = LayoutEditorActivityTest.open(FloorPlanActivity.class, started).get();
            click(plan.getWindow().getDecorView(), "Orders on other tills (2)");
            AlertDialog orders = ShadowAlertDialog.getLatestAlertDialog();
            // The list order is not fixed, so the stored order is found by its Table 4 label.
            int stored = orders.getListView().getAdapter().getItem(0).toString().startsWith("Table 4") ? 0 : 1;
            shadowOf(orders).clickOnItem(stored);
            idle();
            // This confirms the claim in the dialog that follows the choice.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The plan's own result intent is handed back to the main screen as the answer to its
            // request.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(plan).getResultIntent());
            waitFor(() -> status.getText().toString().startsWith("Bill"));
            assertEquals("Bill 1  Balance £12.50", status.getText().toString());
        } finally {
            other.close();
        }
    }

    private static boolean lanListening() {
        // A TCP connection to SYNC_PORT on loopback succeeds once some till's sync listener is up.
        try (Socket ignored = new Socket("127.0.0.1", LanSyncProtocol.SYNC_PORT)) { return true; }
        catch (Exception notYet) { return false; }
    }

    /** The entity key of the other till's order in the given state, as this till's replica store holds it. */
    private static String replicaKey(Context till, String state) {
        try (SQLiteDatabase replicas = till.openOrCreateDatabase("lan_group_replicas.db", 0, null);
             Cursor c = replicas.rawQuery("SELECT entity_key FROM replica_docs WHERE kind='ORDER' AND state=?", new String[]{state})) {
            // Returns the first match's key, or an empty string while the order has not yet
            // arrived.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    static JSONObject body(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Trading on a screen that the test closes afterwards. */
    private MainActivity trading() {
        // Kept in the screen field so that close() destroys it after the test.
        screen = tradingScreen();
        return screen.get();
    }

    /** Starts the activity, then trading as the licence's onAllowed would: tests begin behind the licence. */
    static ActivityController<MainActivity> tradingScreen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Declines the transfer offer, dismisses the licence dialog that follows, and then calls
        // startTrading directly without an activation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        screen.get().startTrading();
        idle();
        return screen;
    }

    private static void admin(MainActivity activity, int item) {
        click(activity.getWindow().getDecorView(), "ADMIN");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no alert or the alert has no title, so callers
        // never compare against null.
        CharSequence title = dialog == null ? null : shadowOf(dialog).getTitle();
        return title == null ? "" : title.toString();
    }

    /** Prints the text on screen, the dialog over it included, and saves the picture. */
    private static void show(String step, Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + step + " ==\n" + text(screen) + (dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : ""));
        // The bitmap is at least 1×1, because createBitmap refuses a zero size before layout has
        // sized the window.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen: a 1024-wide window and a 600-wide dialog shift
            // it by 212.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Only visible, non-empty TextViews (buttons included) are listed, one per line, in
        // depth-first order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    // ---- Card payments ----

    private ActivityController<MainActivity> screen;
    /**
     * Set by trade and by the pending SumUp test. sql, query, press and status all reach the till
     * through it.
     */
    private MainActivity main;

    /** Closes the screen, which stops its LAN work and databases, and gives Dojo back its connections. */
    @After public void close() {
        if (screen != null) screen.destroy();
        // The factory is static, so without this reset a test's Dojo object would answer the next
        // test's connections.
        MainActivity.dojoConnections = url -> (HttpURLConnection) url.openConnection();
    }

    /** Trading as the launcher starts it behind the licence, on bill 7 (£20) with these app settings. */
    private void trade(String... settings) {
        screen = tradingScreen();
        main = screen.get();
        // Bill 7 is number 12 for £20.00, so balance() starts at 20 and card amounts are 2000
        // minor units.
        sql("sales.db", "INSERT INTO bills(id,bill_no,total,status) VALUES(7,12,20.0,'OPEN')");
        // Settings come as key, value pairs, so the array must have an even length.
        for (int i = 0; i < settings.length; i += 2) sql("core.db", "INSERT INTO app_settings(k,v) VALUES(?,?)", settings[i], settings[i + 1]);
        // Selects bill 7 as if a chosen bill had come back through onActivityResult.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("bill_id", 7));
    }

    private void sql(String file, String statement, Object... args) {
        try (SQLiteDatabase db = main.openOrCreateDatabase(file, Context.MODE_PRIVATE, null)) { db.execSQL(statement, args); }
    }

    /**
     * These settings pick Dojo as the card provider in the live environment, with the terminal id
     * that the Dojo class reports.
     */
    private static final String[] DOJO_LIVE = {"active_card_provider", "DOJO", "dojo_enabled", "true",
            "dojo_environment", "LIVE", "dojo_api_key", "sk_prod_till", "dojo_terminal_id", "tm_counter01"};

    private void press(String caption) { click(main.getWindow().getDecorView(), caption); }

    private String status() { return find(main.getWindow().getDecorView(), TextView.class, null).getText().toString(); }

    /** Runs the main looper (advancing its clock by step) until the condition holds. */
    private static void await(BooleanSupplier done, Duration step) throws Exception {
        // The 15-second limit is wall-clock time. On each pass the looper clock moves by step, and
        // the sleep lets background threads run.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    private String query(String file, String sql) {
        try (SQLiteDatabase db = main.openOrCreateDatabase(file, Context.MODE_PRIVATE, null);
             Cursor c = db.rawQuery(sql, null)) {
            // Returns the first column of the first row, or an empty string when no row matches.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private boolean pendingActive() {
        // As the tests below expect, a value of 1 marks a card attempt that is still waiting to be
        // resolved.
        return "1".equals(query("core.db", "SELECT v FROM app_settings WHERE k='pending_card_active'"));
    }

    private double balance() {
        // Computed in SQL as 20 minus the sum of bill 7's tenders: a £20 card tender gives 0, and
        // once the tenders are back to 0 it gives 20 again.
        return Double.parseDouble(query("sales.db", "SELECT 20.0-COALESCE(SUM(amount),0) FROM bill_tenders WHERE bill_id=7"));
    }

    @Test public void capturedDojoPaymentIsRecordedPrintedAndRefunded() throws Exception {
        Dojo dojo = new Dojo("Captured");
        MainActivity.dojoConnections = dojo;
        // Port 0 picks a free port, and the receipt_printers row below points the till's network
        // printer at it.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            trade(DOJO_LIVE);
            sql("printers.db", "INSERT INTO receipt_printers(id,printer_type,network_host,network_port) VALUES(1,'NETWORK','127.0.0.1',?)",
                    printer.getLocalPort());
            // Reads until the till closes the connection. It runs off the main thread so the test
            // can keep stepping the looper.
            CompletableFuture<byte[]> printed = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = printer.accept()) { return socket.getInputStream().readAllBytes(); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            press("CREDIT CARD");
            await(() -> status().contains("Receipt printed."), Duration.ofMillis(10));
            // ISO-8859-1 maps each byte to one character, so printer control bytes cannot break
            // the text search.
            String receipt = new String(printed.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
            assertTrue(receipt, receipt.contains("DOJO card") && receipt.contains("Ref " + dojo.reference));
            assertEquals(2000, dojo.amount);
            assertEquals(0.0, balance(), 0.001);
            assertEquals("PAID", query("sales.db", "SELECT status FROM bills WHERE id=7 AND closed_at<>''"));
            assertFalse(pendingActive());
            assertTrue(status(), status().contains("Card payment of £20.00 taken."));

            press("REFUND CARD");
            AlertDialog refund = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Refund Card", shadowOf(refund).getTitle().toString());
            refund.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> status().contains("Refunded"), Duration.ofMillis(10));
            assertEquals(2000, dojo.refunded);
            assertTrue(dojo.calls.toString(), dojo.calls.contains("POST /payment-intents/pi_test0001/refunds key"));
            assertEquals(20.0, balance(), 0.001);
            // After the full refund, a second attempt finds nothing left to refund.
            press("REFUND CARD");
            assertTrue(status(), status().endsWith("This bill has no Dojo card payment to refund."));
        }
    }

    @Test public void dojoAttemptEndingUnpaidIsReleased() throws Exception {
        Dojo dojo = new Dojo("Expired");
        MainActivity.dojoConnections = dojo;
        trade(DOJO_LIVE);
        press("CREDIT CARD");
        await(() -> status().contains("No money was taken."), Duration.ofMillis(10));
        // An Expired session makes the till cancel the intent with DELETE, and no tender is
        // recorded.
        assertEquals("Canceled", dojo.intentStatus);
        assertTrue(dojo.calls.toString(), dojo.calls.contains("DELETE /payment-intents/pi_test0001"));
        assertFalse(pendingActive());
        assertEquals(20.0, balance(), 0.001);
    }

    /** Unreadable status answers until the timeout and one cancel: the payment stays pending for a manager. */
    @Test public void dojoResultThatNeverArrivesStaysPendingAsNotSupplied() throws Exception {
        Dojo dojo = new Dojo("Initiated");
        // Every GET returns 503, so the till never learns the session's outcome.
        dojo.statusReads = 503;
        MainActivity.dojoConnections = dojo;
        String[] settings = Arrays.copyOf(DOJO_LIVE, DOJO_LIVE.length + 2);
        settings[DOJO_LIVE.length] = "dojo_poll_timeout_seconds";
        settings[DOJO_LIVE.length + 1] = "1";
        trade(settings);
        press("CREDIT CARD");
        // Each step moves the looper clock one second, past the 1-second poll timeout.
        await(() -> status().contains(DojoCheckEvidence.LABEL), Duration.ofSeconds(1));
        assertTrue(status(), status().contains("no known status (HTTP 503)"));
        assertTrue(dojo.calls.toString(), dojo.calls.contains("PUT /terminal-sessions/ts_test0001/cancel"));
        assertTrue(pendingActive());
        assertEquals(20.0, balance(), 0.001);
    }

    /** Starts the activity its parent asked for, as the parent's caller. */
    private static Activity open(Activity parent, Class<? extends Activity> type) {
        // Takes the next start-for-result that the parent made and checks that it targets the
        // expected class.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        ActivityController<? extends Activity> child = Robolectric.buildActivity(type, started.intent);
        // The child sees the parent as its caller so it can return a result. Only create() runs,
        // not the full lifecycle.
        shadowOf(child.get()).setCallingActivity(parent.getComponentName());
        return child.create().get();
    }

    private static void back(Activity parent, Activity child) {
        // Uses the child's own intent to match the parent's pending request, and delivers whatever
        // result code and intent the child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static final String[] SUMUP_SDK = {"active_card_provider", "SUMUP", "sumup_enabled", "true", "sumup_integration_mode", "SDK",
            "sumup_affiliate_key", "affiliate-key", "sumup_merchant_code", "MC123", "sumup_api_key", "sup_sk_till"};

    @Test public void sumUpSdkSignInOpensOnceThenTheAttemptEndsUnpaid() {
        trade(SUMUP_SDK);
        press("CREDIT CARD");
        // Each SDK screen is returned from straight after create, so none of them reports a
        // payment.
        Activity checkout = open(main, SumUpSdkCheckoutActivity.class);
        back(checkout, open(checkout, CardReaderPaymentAPIDrivenPageActivity.class));
        back(main, checkout);
        Activity signIn = open(main, SumUpSdkAuthenticationActivity.class);
        back(signIn, open(signIn, LoginActivity.class));
        back(main, signIn);
        // No third screen is started, so sign-in is attempted only once.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(status(), status().contains("SumUp sign-in was not completed (SDK_ERROR). No card payment was taken."));
        assertFalse(pendingActive());
        assertEquals(20.0, balance(), 0.001);
    }

    /** The screen closed during a SumUp checkout; CREDIT CARD on the bill later asks SumUp, which has no such payment. */
    @Test public void sumUpSdkPaymentLeftPendingIsCheckedWithSumUp() throws Exception {
        trade(SUMUP_SDK);
        press("CREDIT CARD");
        // Destroying the screen mid-checkout leaves the SumUp attempt pending in the till's data.
        screen.destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Unlike tradingScreen, only the latest dialog is dismissed before trading starts again.
        ShadowDialog.getLatestDialog().dismiss();
        main = screen.get();
        main.startTrading();
        // Bill 7 is selected again so the next CREDIT CARD applies to the pending attempt.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("bill_id", 7));
        press("CREDIT CARD");
        await(() -> status().contains("SumUp found no transaction for this till reference."), Duration.ofMillis(10));
        assertFalse(pendingActive());
    }
}
