package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dratebex.model.Models;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {
    interface Job { void run(Models.ReceiptSettings settings) throws Exception; }

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the job against a network printer on 127.0.0.1 and returns what it received, £ as 0x9C. */
    private static String printed(Job job) throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = printer.accept()) { return socket.getInputStream().readAllBytes(); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            Models.ReceiptSettings settings = new Models.ReceiptSettings();
            settings.printerType = "ip";
            settings.networkHost = "127.0.0.1";
            settings.networkPort = printer.getLocalPort();
            job.run(settings);
            return new String(received.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1).replace('\u009C', '£');
        }
    }

    @Test public void storedBillPrintsItsGroupedLinesTotalAndTenders() throws Exception {
        JSONObject stored = new JSONObject()
                .put("bill", new JSONObject().put("source_bill_no", 12).put("table_name", "5").put("total", 12.0).put("tax", 2.0))
                .put("lines", new JSONArray()
                        .put(line("Soup", 3.5)).put(line("Soup", 3.5))
                        .put(line("Tea", 1.5).put("modifiers", new JSONArray().put(new JSONObject().put("modifier_name", "Lemon").put("qty", 1))))
                        .put(line("Service charge", 3.5).put("product_id", -1).put("discount_caption", "[SERVICE_CHARGE]:10")))
                .put("tenders", new JSONArray().put(new JSONObject().put("tender_caption", "External Card").put("amount", 10.0)))
                .put("card_payments", new JSONArray().put(new JSONObject().put("provider", "DOJO").put("amount", 10.0)
                        .put("client_transaction_id", "cli-123")));
        StoredBillPrint print = new StoredBillPrint(stored, false);
        String out = printed(settings -> {
            settings.headerLines[2] = "The Corner Cafe";
            ReceiptPrinter.printBillReceipt(context, settings, print.bill, print.lines, print.tenders, print.cards, print.bill.balanceDue);
        });
        assertTrue(out.startsWith("\u001B@"));
        for (String expected : new String[]{"BILL\n", "The Corner Cafe", "Bill 12   Table 5", "2 x Soup", "£7.00",
                "1 x Tea", "+ Lemon", "Service charge", "Tax", "£2.00", "TOTAL", "£12.00", "Card", "£10.00",
                "DOJO card", "Ref cli-123", "Amount due"}) {
            assertTrue(expected, out.contains(expected));
        }
        assertFalse(out.contains("NaN"));
        assertTrue(out.indexOf("1 x Tea") < out.indexOf("Service charge"));
        assertTrue(out.endsWith("\u001DV\u0001"));
    }

    @Test public void unreachableOrMissingPrinterGivesAnOperatorError() throws Exception {
        Models.ReceiptSettings settings = new Models.ReceiptSettings();
        settings.printerType = "NETWORK";
        settings.networkHost = "127.0.0.1";
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { settings.networkPort = closed.getLocalPort(); }
        try {
            ReceiptPrinter.openCashDrawer(context, settings);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("did not answer"));
        }
        settings.printerType = "USB";
        settings.usbVendorId = 0x04b8;
        try {
            ReceiptPrinter.openCashDrawer(context, settings);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("is not connected"));
        }
    }

    @Test public void cashDrawerGetsTheKickPulse() throws Exception {
        String out = printed(settings -> ReceiptPrinter.openCashDrawer(context, settings));
        assertTrue(out.contains("\u001Bp\u0000"));
    }

    @Test public void kitchenTicketOnTheReceiptPrinterCarriesItemsAndMessages() throws Exception {
        Models.BillSummary bill = new Models.BillSummary();
        bill.tableName = "7";
        bill.total = Double.NaN;
        Models.BillLine burger = new Models.BillLine();
        burger.qty = 2;
        burger.productName = "Burger";
        Models.BillLineModifier onions = new Models.BillLineModifier();
        onions.modifierName = "No onions";
        onions.qty = 1;
        burger.modifiers.add(onions);
        Models.KitchenPrinter kitchen = new Models.KitchenPrinter();
        kitchen.printerName = "Grill";
        kitchen.useReceiptPrinter = true;
        String out = printed(settings -> ReceiptPrinter.printKitchenReceipt(context, kitchen, settings, bill,
                Collections.singletonList(burger), Arrays.asList("AMENDMENT: table moved")));
        for (String expected : new String[]{"Grill", "Table 7", "2 x Burger", "+ No onions", "AMENDMENT: table moved"}) {
            assertTrue(expected, out.contains(expected));
        }
    }

    private static JSONObject line(String name, double price) throws Exception {
        return new JSONObject().put("product_id", 7).put("product_name", name).put("qty", 1)
                .put("unit_price", price).put("line_total", price);
    }
}
