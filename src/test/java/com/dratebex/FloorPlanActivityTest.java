/*
 * Drives FloorPlanActivity under Robolectric from layout editing to table use. The editor adds and
 * saves a table, and the plan returns a picked table as an activity result. For an occupied table,
 * the pick dialog prints the bill over TCP and can open the order. Rows go straight into sales.db
 * and printers.db, and a loopback ServerSocket plays the network printer. click, find, idle and
 * open come from LayoutEditorActivityTest, and pickTable and printed wrap the list dialog and the
 * print-result check.
 */
package com.dratebex;

import static com.dratebex.LayoutEditorActivityTest.click;
import static com.dratebex.LayoutEditorActivityTest.find;
import static com.dratebex.LayoutEditorActivityTest.idle;
import static com.dratebex.LayoutEditorActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A table added and saved in the floorplan editor shows on the table plan; picking it while
     * free returns no bill, and once it has an open bill its dialog prints the bill to the
     * network printer and opens the order.
     */
    @Test public void tablePlanPicksSavedTablesPrintsAndOpensTheirBills() throws Exception {
        // The "edit" extra opens the activity as the layout editor; without it the activity shows
        // the table plan.
        FloorPlanActivity editor = open(FloorPlanActivity.class, new Intent().putExtra("edit", true)).get();
        click(editor.getWindow().getDecorView(), "Add table");
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Types the new table's name into the name dialog's text field before confirming it.
        find(name.getWindow().getDecorView(), EditText.class, null).setText("T5");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(editor.getWindow().getDecorView(), "Save");

        // A new plan activity reads the saved layout. Picking the free table sets RESULT_OK with
        // table_id 1 and bill_id 0, meaning no bill.
        FloorPlanActivity plan = open(FloorPlanActivity.class).get();
        assertEquals("T5 · Available", pickTable(plan, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
        assertEquals(1, shadowOf(plan).getResultIntent().getIntExtra("table_id", -1));
        assertEquals(0, shadowOf(plan).getResultIntent().getIntExtra("bill_id", -1));

        // Port 0 takes any free port, backlog 1 allows the single print connection, and binding to
        // loopback keeps it local. Try-with-resources closes the socket and both databases even if
        // an assertion fails.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SQLiteDatabase sales = context.openOrCreateDatabase("sales.db", 0, null);
             SQLiteDatabase printers = context.openOrCreateDatabase("printers.db", 0, null)) {
            // The test expects the receipt_printers and bills tables to exist already; this row
            // points printing at the listening port.
            printers.execSQL("INSERT INTO receipt_printers(printer_type,network_host,network_port) VALUES('IP','127.0.0.1',?)", new Object[]{printer.getLocalPort()});
            // Bill 9, numbered 41, sits on table 1 named T5 with one 12.50 line, which makes the
            // table occupied.
            sales.execSQL("INSERT INTO bills(id,bill_no,table_id,table_name,total) VALUES(9,41,1,'T5',12.5)");
            sales.execSQL("INSERT INTO bill_lines(bill_id,product_name,qty,unit_price,line_total) VALUES(9,'Fish pie',1,12.5,12.5)");
            // The accept runs on another thread because printing happens while this thread drives
            // the dialogs. readAllBytes returns once the printing side closes the connection.
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = printer.accept()) { return socket.getInputStream().readAllBytes(); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
            // A new activity is opened so the plan shows the open bill's total in the label.
            FloorPlanActivity occupied = open(FloorPlanActivity.class).get();
            assertTrue(pickTable(occupied, 0).startsWith("T5 · £12.50"));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // The neutral button of the table dialog starts the print.
            idle();
            // ISO-8859-1 maps each byte to one character, so any bytes decode. The get waits at
            // most 10 seconds.
            String receipt = new String(received.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
            assertTrue(receipt.contains("Fish pie") && receipt.contains("Bill 41   Table T5"));
            // Polls for up to 100 × 50 ms, 5 seconds, because the success message arrives after
            // the bytes are sent.
            for (int i = 0; i < 100 && !printed(); i++) Thread.sleep(50);
            assertTrue(printed());

            // Picking the table again brings up its dialog. Open Order returns bill_id 9 as the
            // result.
            pickTable(occupied, 0);
            AlertDialog order = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Open Order", order.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(9, shadowOf(occupied).getResultIntent().getIntExtra("bill_id", -1));
        }
    }

    /** True once the print thread has shown its success message. */
    private static boolean printed() {
        // Runs pending work first so the latest dialog's message is current before it is read.
        idle();
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return message != null && message.toString().startsWith("Bill printed.");
    }

    /** Opens the Tables list, picks the item and returns its label. */
    private static String pickTable(FloorPlanActivity activity, int index) {
        click(activity.getWindow().getDecorView(), "Tables");
        AlertDialog tables = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The label is read before the item is clicked, so callers can check the table's status
        // text.
        String label = tables.getListView().getAdapter().getItem(index).toString();
        shadowOf(tables).clickOnItem(index);
        idle();
        return label;
    }
}
