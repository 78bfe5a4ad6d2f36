/*
 * Runs KitchenDispatchWork and OnlineOrderPrintJob end to end against Robolectric's SQLite files
 * and fake network printers listening on loopback. Each test creates the schema through
 * MegalDbManager.initAll and writes printer and bill rows for bill 4 straight into printers.db and
 * sales.db. It then runs a dispatch and reads what the fake printer received as ISO-8859-1 text.
 * Result strings and the printed text together show which lines each ticket carried and when
 * nothing was sent.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratebex.data.MegalDbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KitchenDispatchWorkTest {
    /**
     * Robolectric's application context; the databases opened through it live in the test sandbox.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The first ticket carries the bill's lines; after a line is added the next ticket carries only that line. */
    @Test public void ticketsCarryOnlyWhatTheKitchenHasNotSeen() throws Exception {
        BlockingQueue<String> tickets = new LinkedBlockingQueue<>();
        MegalDbManager db = new MegalDbManager(context);
        // initAll is called before the raw inserts, which write into its tables.
        db.initAll();
        // try-with-resources closes the fake printer, which ends its accept thread, and the raw
        // database handles; the manager is closed in finally.
        try (ServerSocket printer = printer(tickets);
             SQLiteDatabase sales = context.openOrCreateDatabase("sales.db", 0, null);
             SQLiteDatabase printers = context.openOrCreateDatabase("printers.db", 0, null)) {
            // The printer's port is only known once the socket is bound, so it is passed as a bind
            // argument.
            printers.execSQL("INSERT INTO kitchen_printers(printer_code,printer_name,printer_type,network_host,network_port) VALUES('K1','Grill','IP','127.0.0.1',?)", new Object[]{printer.getLocalPort()});
            sales.execSQL("INSERT INTO bills(id,bill_no,table_name,total) VALUES(4,4,'T2',9)");
            sales.execSQL("INSERT INTO bill_lines(bill_id,product_name,qty,line_total) VALUES(4,'Burger',2,9)");

            assertEquals("Kitchen ticket sent.", dispatch(db));
            // poll waits up to ten seconds; a missing ticket arrives as null and fails the test at
            // the contains call.
            String first = tickets.poll(10, TimeUnit.SECONDS);
            assertTrue(first.contains("2 x Burger") && first.contains("Clerk: Sam"));

            // A second line is added after the first ticket has been sent.
            sales.execSQL("INSERT INTO bill_lines(bill_id,product_name,qty,line_total) VALUES(4,'Chips',1,3)");
            assertEquals("Kitchen ticket sent.", dispatch(db));
            String second = tickets.poll(10, TimeUnit.SECONDS);
            assertTrue(second.contains("1 x Chips"));
            // Burger was already sent, so the second ticket holds only the new line.
            assertFalse(second.contains("Burger"));

            // A third run with nothing changed prints nothing.
            assertEquals("No new kitchen items to print.", dispatch(db));
        } finally {
            db.close();
        }
    }

    /**
     * A refused connection leaves the ticket uncertain, so the next run prints nothing for that
     * printer; after a deliberate retry the same ticket is printed.
     */
    @Test public void failedTicketWaitsForARetryAndIsThenPrintedOnce() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the first
        // connection is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = probe.getLocalPort(); }
        MegalDbManager db = new MegalDbManager(context);
        db.initAll();
        try (SQLiteDatabase sales = context.openOrCreateDatabase("sales.db", 0, null);
             SQLiteDatabase printers = context.openOrCreateDatabase("printers.db", 0, null)) {
            printers.execSQL("INSERT INTO kitchen_printers(printer_code,printer_name,printer_type,network_host,network_port) VALUES('K1','Grill','IP','127.0.0.1',?)", new Object[]{port});
            sales.execSQL("INSERT INTO bills(id,bill_no,table_name,total) VALUES(4,4,'T2',9)");
            sales.execSQL("INSERT INTO bill_lines(bill_id,product_name,qty,line_total) VALUES(4,'Burger',2,9)");
            // The failed send leaves the ticket's outcome unknown, so a plain second dispatch
            // holds it back rather than sending it again.
            assertTrue(dispatch(db).contains("did not answer"));
            assertTrue(dispatch(db).contains("Grill: previous output is uncertain"));

            try (ServerSocket printer = new ServerSocket()) {
                // Address reuse is set before bind so the port just released by the probe can be
                // taken again.
                printer.setReuseAddress(true);
                printer.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                // prepareRetry resends the held ticket. It runs on another thread because accept
                // below blocks the test thread until the job connects.
                KitchenDispatchWork retry = KitchenDispatchWork.prepareRetry(context, db, 4, "Sam", db.loadReceiptSettings(), db.loadKitchenPrinters());
                Thread run = new Thread(retry::run);
                run.start();
                try (Socket socket = printer.accept()) {
                    // readAllBytes returns once the job closes its side of the connection.
                    assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).contains("2 x Burger"));
                }
                // join is capped at ten seconds, and the retry must report exactly one printed
                // ticket.
                run.join(10_000);
                assertEquals(1, retry.printedCount());
            }
            // After the retry the ticket counts as delivered, so a normal dispatch has nothing
            // left to print.
            assertEquals("No new kitchen items to print.", dispatch(db));
        } finally {
            db.close();
        }
    }

    /**
     * A stored online order goes to the till's receipt printer as a kitchen ticket and then a
     * customer receipt, and its outcome is recorded; a bill that is gone is refused.
     */
    @Test public void onlineOrderPrintsTicketAndReceiptAndRecordsTheOutcome() throws Exception {
        BlockingQueue<String> printed = new LinkedBlockingQueue<>();
        MegalDbManager db = new MegalDbManager(context);
        db.initAll();
        try (ServerSocket printer = printer(printed);
             SQLiteDatabase sales = context.openOrCreateDatabase("sales.db", 0, null);
             SQLiteDatabase printers = context.openOrCreateDatabase("printers.db", 0, null)) {
            // Only a receipt printer is configured; the online order job prints both outputs on
            // it.
            printers.execSQL("INSERT INTO receipt_printers(id,printer_type,network_host,network_port) VALUES(1,'NETWORK','127.0.0.1',?)", new Object[]{printer.getLocalPort()});
            // The external order number makes bill 4 an online order; it appears in the receipt
            // and the result message.
            sales.execSQL("INSERT INTO bills(id,bill_no,total,external_order_number) VALUES(4,4,9,'WEB-12')");
            sales.execSQL("INSERT INTO bill_lines(bill_id,product_name,qty,line_total) VALUES(4,'Burger',2,9)");
            assertEquals("Online order WEB-12 output completed.", OnlineOrderPrintJob.prepare(context, db, 4).run());
            // The fake printer handles connections one at a time, so the first text received is
            // the kitchen ticket and the second is the customer receipt.
            String ticket = printed.poll(10, TimeUnit.SECONDS);
            assertTrue(ticket.contains("Till receipt printer") && ticket.contains("2 x Burger"));
            assertTrue(printed.poll(10, TimeUnit.SECONDS).contains("Order WEB-12"));
            // The job records its outcome in online_order_receipts against the local bill id.
            try (Cursor outcome = sales.rawQuery("SELECT print_state FROM online_order_receipts WHERE local_bill_id=4", null)) {
                assertTrue(outcome.moveToFirst());
                assertEquals("PRINTED", outcome.getString(0));
            }
            // Bill 5 was never inserted, so prepare refuses it.
            assertThrows(IllegalStateException.class, () -> OnlineOrderPrintJob.prepare(context, db, 5));
        } finally {
            db.close();
        }
    }

    /** A network printer on 127.0.0.1 that adds what each connection sends to the queue. */
    private static ServerSocket printer(BlockingQueue<String> received) throws Exception {
        // Listens on loopback only, on a free port, with a backlog of five pending connections.
        ServerSocket printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Each connection is read until the sender closes it. Closing the server socket makes
            // accept throw, which ends the loop and the thread.
            try { for (;;) try (Socket socket = printer.accept()) {
                received.add(new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            } } catch (Exception closed) { }
        }).start();
        return printer;
    }

    private String dispatch(MegalDbManager db) {
        // Settings and printers are reloaded on every call, so the rows the test inserted are
        // used.
        return KitchenDispatchWork.prepare(context, db, 4, "Sam", db.loadReceiptSettings(), db.loadKitchenPrinters()).run();
    }
}
