/*
 * Prints the customer bill receipt and the kitchen ticket as ESC/POS text, and kicks the cash
 * drawer. Network printers (type IP, MAC or NETWORK) get raw TCP on networkHost:networkPort; every
 * other type is a USB printer found by vendor and product id and written through its bulk OUT
 * endpoint. Each call is one attempt: a failure throws with a message for the operator and nothing
 * is retried, since part of the output may already be on paper.
 */
package com.dratebex;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dratebex.model.Models;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

/** ESC/POS output to the till's receipt and kitchen printers. */
final class ReceiptPrinter {
    /** 48 columns is the Font A width of an 80 mm printer. */
    private static final int WIDTH = 48;
    /**
     * Bounds only the TCP connect; the write timeout below is passed both to the socket write and
     * to each USB bulk transfer chunk.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int WRITE_TIMEOUT_MS = 15000;

    /**
     * Holds only static methods, so no instances are made.
     */
    private ReceiptPrinter() {}

    /**
     * ESC @ resets the printer before the drawer pulse; the bytes go through send, so the drawer
     * opens on whichever receipt printer the settings route to, and "Cash drawer" names it only in
     * error messages.
     */
    static void openCashDrawer(Context context, Models.ReceiptSettings settings) throws Exception {
        // ESC p 0: pulse drawer pin 2 for 50 ms on, 500 ms off.
        send(context, settings, "Cash drawer", new byte[]{0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA});
    }

    /**
     * Builds a header, the item lines, the totals and payments, then the footer into one Ticket,
     * and sends it in a single write; balance is printed as given as the amount due.
     */
    static void printBillReceipt(Context context, Models.ReceiptSettings settings, Models.BillSummary bill,
                                 List<Models.BillLine> lines, List<Models.BillTender> tenders,
                                 List<Models.CardPaymentRecord> payments, double balance) throws Exception {
        String currency = bill.currencyCode;
        Ticket out = new Ticket();
        out.center(true);
        if (!blank(bill.printNotice)) out.bold(bill.printNotice);
        for (String header : settings.headerLines) if (!blank(header)) out.line(header);
        out.center(false);
        // The display number wins when positive, else the stored number, so displayBillNo 0 with
        // billNo 812 prints "Bill 812"; table and covers join the same line only when present.
        out.line("Bill " + (bill.displayBillNo > 0 ? bill.displayBillNo : bill.billNo)
                + (blank(bill.tableName) ? "" : "   Table " + bill.tableName)
                + (bill.covers > 0 ? "   Covers " + bill.covers : ""));
        if (bill.checkNumber > 0) out.line("Check " + bill.checkNumber);
        if (!blank(bill.externalOrderNumber)) out.line("Order " + bill.externalOrderNumber.trim());
        if (!blank(bill.customerName)) out.line("Customer: " + bill.customerName);
        if (!blank(bill.locationName)) out.line("Location: " + bill.locationName);
        if (!blank(bill.userName)) out.line("Clerk: " + bill.userName);
        // A closed sale shows its stored close time, so a reprint keeps the sale's date.
        out.line(ReceiptTimestampPolicy.display(true, bill.closedAt, null, null, null));
        out.rule();
        StringBuilder charges = new StringBuilder();
        // Grouped lines are walked once: ordinary items print straight away, while charge lines
        // are buffered so they appear after every item.
        for (BillLinePresentation.Group group : BillLinePresentation.group(lines)) {
            Models.BillLine line = group.display();
            if (BillCharge.isCharge(line.discountCaption)) {
                // The product name wins; otherwise a TIP caption becomes "Gratuity", and any other
                // charge shows its rate through qty, so a rate of 12.5 gives "Service charge
                // 12.5%" and 10.0 gives "Service charge 10%".
                String label = !blank(line.productName) ? line.productName
                        : BillCharge.TIP.equals(line.discountCaption) ? "Gratuity"
                        : "Service charge " + qty(BillCharge.serviceRate(line.discountCaption)) + "%";
                charges.append(columns(label, money(line.lineTotal, currency))).append('\n');
                continue;
            }
            out.line(columns(qty(line.qty) + " x " + line.productName, money(line.lineTotal, currency)));
            // When the line's own total already includes modifier prices, each modifier's price is
            // left off so no amount is shown twice.
            boolean pricedAbove = line.showModifierPricesOnProductLine();
            for (Models.BillLineModifier modifier : line.modifiers) {
                // A single modifier prints with no count, while a count of 2 gives "   + 2 x
                // Name"; zero or NaN totals show no price.
                out.line("   + " + (modifier.qty == 1 ? "" : qty(modifier.qty) + " x ") + modifier.modifierName
                        + (pricedAbove || !some(modifier.lineTotal) ? "" : " (" + money(modifier.lineTotal, currency) + ")"));
            }
            if (some(line.discountAmount)) {
                out.line("   " + (blank(line.discountCaption) ? "Discount" : line.discountCaption)
                        + " -" + money(line.discountAmount, currency));
            }
        }
        // Each buffered charge already ends in a newline, and an empty buffer writes nothing.
        out.text(charges.toString());
        out.rule();
        // Subtotal, discount and tax print only when some() holds, whereas TOTAL is always
        // printed, even at zero.
        if (some(bill.subtotal)) out.line(columns("Subtotal", money(bill.subtotal, currency)));
        if (some(bill.discountAmount)) out.line(columns(blank(bill.discountCaption) ? "Discount" : bill.discountCaption,
                "-" + money(bill.discountAmount, currency)));
        if (some(bill.tax)) out.line(columns("Tax", money(bill.tax, currency)));
        out.bold(columns("TOTAL", money(bill.total, currency)));
        for (Models.BillTender tender : tenders) {
            // The caption wins over the tender code, and either is passed through
            // TenderReportingPolicy before printing.
            String label = TenderReportingPolicy.presentation(blank(tender.tenderCaption) ? tender.tenderCode : tender.tenderCaption);
            out.line(columns(label, money(tender.amount, currency)));
        }
        for (Models.CardPaymentRecord card : payments) {
            // The card line shows amount plus gratuity in the card's own currency, so 20.00 with a
            // 2.00 gratuity prints 22.00, with the gratuity repeated below it.
            out.line(columns((blank(card.provider) ? "Card" : card.provider) + " card",
                    money(card.amount + (some(card.gratuityAmount) ? card.gratuityAmount : 0), card.currency)));
            if (some(card.gratuityAmount)) out.line("   Gratuity " + money(card.gratuityAmount, card.currency));
            if (!blank(card.paymentReference())) out.line("   Ref " + card.paymentReference());
            if (!blank(card.transactionCode)) out.line("   Transaction " + card.transactionCode);
        }
        out.bold(columns("Amount due", money(balance, currency)));
        out.center(true);
        // Footers stay centred because alignment was switched back on just before them.
        for (String footer : settings.footerLines) if (!blank(footer)) out.line(footer);
        // printerName only labels error messages; the route comes from settings.
        send(context, settings, settings.printerName, out.cut());
    }

    static void printKitchenReceipt(Context context, Models.KitchenPrinter printer, Models.ReceiptSettings settings,
                                    Models.BillSummary bill, List<Models.BillLine> lines,
                                    List<String> messages) throws Exception {
        // The kitchen printer's connection is resolved from its own record and the till settings,
        // and that result, not settings, is what the ticket is sent to.
        Models.ReceiptSettings target = KitchenDispatchPolicy.connection(printer, settings);
        Ticket out = new Ticket();
        out.center(true);
        out.bold(printer.printerName + (blank(printer.location) ? "" : " - " + printer.location));
        out.center(false);
        // GS ! 0x11 selects double width and height, so the table and check stand out; it is
        // turned off before the bill line.
        out.large(true);
        if (!blank(bill.tableName)) out.line("Table " + bill.tableName);
        if (bill.checkNumber > 0) out.line("Check " + bill.checkNumber);
        out.large(false);
        out.line("Bill " + (bill.displayBillNo > 0 ? bill.displayBillNo : bill.billNo)
                + (bill.covers > 0 ? "   Covers " + bill.covers : ""));
        if (!blank(bill.customerName)) out.line("Customer: " + bill.customerName);
        if (!blank(bill.userName)) out.line("Clerk: " + bill.userName);
        // Unlike the bill, which passes true and its close time, the kitchen ticket passes false
        // and no stored times.
        out.line(ReceiptTimestampPolicy.display(false, null, null, null, null));
        if (!blank(bill.notes)) out.line("Notes: " + bill.notes);
        out.rule();
        // Items and modifiers print in large type with no prices and without column layout, since
        // the kitchen needs only what to make.
        out.large(true);
        for (Models.BillLine line : lines) {
            out.line(qty(line.qty) + " x " + line.productName);
            for (Models.BillLineModifier modifier : line.modifiers) {
                out.line("  + " + (modifier.qty == 1 ? "" : qty(modifier.qty) + " x ") + modifier.modifierName);
            }
        }
        out.large(false);
        // The separator appears only when there are messages, each then printed in bold.
        if (!messages.isEmpty()) out.rule();
        for (String message : messages) out.bold(message);
        send(context, target, printer.printerName, out.cut());
    }

    private static void send(Context context, Models.ReceiptSettings settings, String name, byte[] bytes) throws Exception {
        if (settings == null) throw new IllegalArgumentException("Receipt printer settings are missing.");
        // The type is trimmed and upper-cased, so " ip " matches IP; null or any unlisted type
        // falls through to USB.
        String type = settings.printerType == null ? "" : settings.printerType.trim().toUpperCase(Locale.ROOT);
        String who = blank(name) ? "Printer" : name;
        if (type.equals("IP") || type.equals("MAC") || type.equals("NETWORK")) {
            String host = settings.networkHost == null ? "" : settings.networkHost.trim();
            // A port of zero or less falls back to 9100.
            int port = settings.networkPort > 0 ? settings.networkPort : 9100;
            if (host.isEmpty()) throw new IOException(who + " has no network address. Set its IP address in the printer settings.");
            // try-with-resources closes the socket after the write or on any failure.
            try (Socket socket = new Socket()) {
                try {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                } catch (UnknownHostException unknown) {
                    throw new IOException(who + " address " + host + " could not be found. Check the printer settings.");
                } catch (IOException refused) {
                    throw new IOException(who + " at " + host + ":" + port + " did not answer. Check it is switched on and on the network.");
                }
                PrinterSocketWrite.write(socket, bytes, WRITE_TIMEOUT_MS);
            }
            return;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        // The first device matching both ids is taken; a null manager leaves device null, so the
        // throw below also guarantees manager is usable afterwards.
        if (manager != null) for (UsbDevice candidate : manager.getDeviceList().values()) {
            if (candidate.getVendorId() == settings.usbVendorId && candidate.getProductId() == settings.usbProductId) {
                device = candidate;
                break;
            }
        }
        if (device == null) throw new IOException(who + " (USB " + settings.usbVendorId + ":" + settings.usbProductId
                + ") is not connected. Check the USB cable and the printer settings.");
        // Opening a device without permission would fail, so this is checked first with a message
        // the operator can act on.
        if (!manager.hasPermission(device)) throw new IOException("Android has not allowed this app to use " + who
                + ". Reconnect the printer and accept the USB permission prompt.");
        UsbInterface usbInterface = null;
        UsbEndpoint endpoint = null;
        // The first bulk OUT endpoint found on any interface is used; the outer loop stops once
        // one is set.
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint point = candidate.getEndpoint(j);
                if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && point.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = point;
                    break;
                }
            }
        }
        if (endpoint == null) throw new IOException(who + " is not a USB printer this till can write to.");
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) throw new IOException(who + " could not be opened over USB.");
        try {
            // Passing true lets Android detach a kernel driver holding the interface.
            if (!connection.claimInterface(usbInterface, true)) throw new IOException(who + " is in use by another app.");
            // Writes in chunks of at most 4096 bytes, advancing by what was actually sent: 10000
            // bytes goes as 4096, 4096 and 1808 when each transfer is accepted in full; a zero or
            // negative result stops the print.
            for (int offset = 0; offset < bytes.length; ) {
                int sent = connection.bulkTransfer(endpoint, bytes, offset, Math.min(4096, bytes.length - offset), WRITE_TIMEOUT_MS);
                if (sent <= 0) throw new IOException(who + " stopped accepting data over USB; check the printed output before reprinting");
                offset += sent;
            }
            // The interface is released only after a complete write, while close in finally runs
            // on every path.
            connection.releaseInterface(usbInterface);
        } finally {
            connection.close();
        }
    }

    /** ESC/POS command and text buffer; text is written in code page 437, where £ is 0x9C. */
    private static final class Ticket {
        /**
         * Each Ticket owns its own buffer, so two prints never share commands.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * ESC @ first, so every ticket starts from printer defaults whatever the last job left
         * set.
         */
        Ticket() { raw(0x1B, 0x40); }

        void raw(int... values) { for (int value : values) bytes.write(value); }

        void text(String value) {
            // ASCII passes through, £ becomes 0x9C, and every other character prints as '?', so
            // "Café £5" becomes "Caf? " then 0x9C then "5".
            for (char c : value.toCharArray()) bytes.write(c == '\u00A3' ? 0x9C : c < 128 ? c : '?');
        }

        void line(String value) { text(value + "\n"); }
        /**
         * ESC a n sets alignment, 1 centred and 0 left, for all following lines until changed.
         */
        void center(boolean on) { raw(0x1B, 0x61, on ? 1 : 0); }
        void large(boolean on) { raw(0x1D, 0x21, on ? 0x11 : 0x00); }
        /**
         * Bold is switched on just for this one line and then off again.
         */
        void bold(String value) { raw(0x1B, 0x45, 1); line(value); raw(0x1B, 0x45, 0); }
        /**
         * The rule is always exactly WIDTH dashes, one full line.
         */
        void rule() { line("-".repeat(WIDTH)); }

        /** Feeds past the cutter, then a partial cut. */
        byte[] cut() { raw(0x1B, 0x64, 4, 0x1D, 0x56, 0x01); return bytes.toByteArray(); }
    }

    /**
     * Right-aligns the right text and cuts the left to leave at least one space: with right
     * "12.50" room is 42, so a 50-character label becomes 42 characters followed by one space.
     */
    private static String columns(String left, String right) {
        int room = WIDTH - right.length() - 1;
        if (left.length() > room) left = left.substring(0, Math.max(0, room));
        return left + " ".repeat(WIDTH - left.length() - right.length()) + right;
    }

    /** Receipt money: euros are written as "EUR " because the printer's code page has no euro sign. */
    private static String money(double amount, String currency) {
        // NaN or infinite amounts print as zero instead of raising or printing "NaN".
        if (!Double.isFinite(amount)) amount = 0;
        // The amount is formatted with its currency, then the symbol is swapped for the receipt
        // prefix.
        return CurrencyProfile.format(amount, currency).replace(CurrencyProfile.symbol(currency), CurrencyProfile.receiptPrefix(currency));
    }

    private static String qty(double value) {
        // Whole values print without a decimal, so 2.0 gives "2" and 2.5 gives "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** Stored bills may carry NaN for absent amounts; those and zero are left off the receipt. */
    private static boolean some(double value) { return Double.isFinite(value) && value != 0; }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean blank(String value) { return value == null || value.trim().isEmpty(); }
}
