package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sumup.merchant.reader.ui.activities.CardReaderPaymentAPIDrivenPageActivity;
import com.sumup.merchant.reader.ui.activities.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Card payments from the trading screen, started where the licence lets MainActivity start trading. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Answers as Dojo for the client's connections: one intent and its terminal session. */
    static final class Dojo implements DojoPaymentsClient.ConnectionFactory {
        final List<String> calls = new ArrayList<>();
        final String sessionEnd;
        String intentStatus = "", reference = "";
        long amount, tip, refunded;
        boolean session;
        int statusReads = 200;

        Dojo(String sessionEnd) { this.sessionEnd = sessionEnd; }

        @Override public HttpURLConnection open(URL url) {
            return new HttpURLConnection(url) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                String reply;
                int code;
                @Override public OutputStream getOutputStream() { return body; }
                @Override public int getResponseCode() {
                    if (reply == null) synchronized (Dojo.this) {
                        code = 200;
                        reply = answer(getRequestMethod(), url.getFile(), body.toString(), getRequestProperty("IdempotencyKey"));
                    }
                    return code;
                }
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)); }
                @Override public InputStream getErrorStream() { return getInputStream(); }
                @Override public void connect() { }
                @Override public void disconnect() { }
                @Override public boolean usingProxy() { return false; }

                String answer(String method, String path, String sent, String key) {
                    calls.add(method + " " + path + (key == null ? "" : " key"));
                    try {
                        if (method.equals("GET") && statusReads != 200) { code = statusReads; return "{}"; }
                        if (path.equals("/payment-intents")) {
                            JSONObject request = new JSONObject(sent);
                            reference = request.getString("reference");
                            amount = request.getJSONObject("amount").getLong("value");
                            intentStatus = "Created";
                        } else if (path.equals("/terminal-sessions")) {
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
            return new JSONObject().put("id", "ts_test0001").put("status", sessionEnd).put("terminalId", "tm_counter01")
                    .put("details", new JSONObject().put("sessionType", "Sale")
                            .put("sale", new JSONObject().put("paymentIntentId", "pi_test0001")));
        }

        static JSONObject money(long value) throws Exception {
            return new JSONObject().put("value", value).put("currencyCode", "GBP");
        }
    }

    private ActivityController<MainActivity> screen;
    private MainActivity main;

    /** Closes the screen, which stops its LAN work and databases, and gives Dojo back its connections. */
    @After public void close() {
        if (screen != null) screen.destroy();
        MainActivity.dojoConnections = url -> (HttpURLConnection) url.openConnection();
    }

    /** The screen as the launcher builds it, trading started the way enforceLicence's callback starts it, on bill 7 (£20). */
    private void trade(String... settings) {
        screen = Robolectric.buildActivity(MainActivity.class).create();
        main = screen.get();
        main.startTrading();
        sql("sales.db", "INSERT INTO bills(id,bill_no,total,status) VALUES(7,12,20.0,'OPEN')");
        for (int i = 0; i < settings.length; i += 2) sql("core.db", "INSERT INTO app_settings(k,v) VALUES(?,?)", settings[i], settings[i + 1]);
        main.onActivityResult(1, Activity.RESULT_OK, new android.content.Intent().putExtra("bill_id", 7));
    }

    private void sql(String file, String statement, Object... args) {
        try (SQLiteDatabase db = main.openOrCreateDatabase(file, Context.MODE_PRIVATE, null)) { db.execSQL(statement, args); }
    }

    private static final String[] DOJO_LIVE = {"active_card_provider", "DOJO", "dojo_enabled", "true",
            "dojo_environment", "LIVE", "dojo_api_key", "sk_prod_till", "dojo_terminal_id", "tm_counter01"};

    private void press(String caption) {
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && caption.contentEquals(((Button) child).getText())) { child.performClick(); return; }
        }
        throw new AssertionError("no button " + caption);
    }

    private String status() {
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    /** Runs the main looper (advancing its clock by step) until the condition holds. */
    private static void await(BooleanSupplier done, Duration step) throws Exception {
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
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private boolean pendingActive() {
        return "1".equals(query("core.db", "SELECT v FROM app_settings WHERE k='pending_card_active'"));
    }

    private double balance() {
        return Double.parseDouble(query("sales.db", "SELECT 20.0-COALESCE(SUM(amount),0) FROM bill_tenders WHERE bill_id=7"));
    }

    @Test public void capturedDojoPaymentIsRecordedPrintedAndRefunded() throws Exception {
        Dojo dojo = new Dojo("Captured");
        MainActivity.dojoConnections = dojo;
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            trade(DOJO_LIVE);
            sql("printers.db", "INSERT INTO receipt_printers(id,printer_type,network_host,network_port) VALUES(1,'NETWORK','127.0.0.1',?)",
                    printer.getLocalPort());
            CompletableFuture<byte[]> printed = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = printer.accept()) { return socket.getInputStream().readAllBytes(); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            press("CREDIT CARD");
            await(() -> status().contains("Receipt printed."), Duration.ofMillis(10));
            String receipt = new String(printed.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
            assertTrue(receipt, receipt.contains("DOJO card") && receipt.contains("Ref " + dojo.reference));
            assertEquals(2000, dojo.amount);
            assertEquals(0.0, balance(), 0.001);
            assertFalse(pendingActive());
            assertTrue(status(), status().contains("Card payment of £20.00 taken."));

            press("REFUND CARD");
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> status().contains("Refunded"), Duration.ofMillis(10));
            assertEquals(2000, dojo.refunded);
            assertTrue(dojo.calls.toString(), dojo.calls.contains("POST /payment-intents/pi_test0001/refunds key"));
            assertEquals(20.0, balance(), 0.001);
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
        assertEquals("Canceled", dojo.intentStatus);
        assertTrue(dojo.calls.toString(), dojo.calls.contains("DELETE /payment-intents/pi_test0001"));
        assertFalse(pendingActive());
        assertEquals(20.0, balance(), 0.001);
    }

    /** Unreadable status answers until the timeout and one cancel: the payment stays pending for a manager. */
    @Test public void dojoResultThatNeverArrivesStaysPendingAsNotSupplied() throws Exception {
        Dojo dojo = new Dojo("Initiated");
        dojo.statusReads = 503;
        MainActivity.dojoConnections = dojo;
        String[] settings = Arrays.copyOf(DOJO_LIVE, DOJO_LIVE.length + 2);
        settings[DOJO_LIVE.length] = "dojo_poll_timeout_seconds";
        settings[DOJO_LIVE.length + 1] = "1";
        trade(settings);
        press("CREDIT CARD");
        await(() -> status().contains(DojoCheckEvidence.LABEL), Duration.ofSeconds(1));
        assertTrue(status(), status().contains("no known status (HTTP 503)"));
        assertTrue(dojo.calls.toString(), dojo.calls.contains("PUT /terminal-sessions/ts_test0001/cancel"));
        assertTrue(pendingActive());
        assertEquals(20.0, balance(), 0.001);
    }

    /** Starts the activity its parent asked for, as the parent's caller. */
    private static Activity open(Activity parent, Class<? extends Activity> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        ActivityController<? extends Activity> child = Robolectric.buildActivity(type, started.intent);
        shadowOf(child.get()).setCallingActivity(parent.getComponentName());
        return child.create().get();
    }

    private static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test public void sumUpSdkSignInOpensOnceThenTheAttemptEndsUnpaid() {
        trade("active_card_provider", "SUMUP", "sumup_enabled", "true", "sumup_integration_mode", "SDK",
                "sumup_affiliate_key", "affiliate-key", "sumup_merchant_code", "MC123");
        press("CREDIT CARD");
        Activity checkout = open(main, SumUpSdkCheckoutActivity.class);
        back(checkout, open(checkout, CardReaderPaymentAPIDrivenPageActivity.class));
        back(main, checkout);
        Activity signIn = open(main, SumUpSdkAuthenticationActivity.class);
        back(signIn, open(signIn, LoginActivity.class));
        back(main, signIn);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(status(), status().contains("SumUp sign-in was not completed (SDK_ERROR). No card payment was taken."));
        assertFalse(pendingActive());
        assertEquals(20.0, balance(), 0.001);
    }
}
