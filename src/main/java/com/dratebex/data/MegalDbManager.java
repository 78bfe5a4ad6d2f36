/*
 * Opens the till's eight SQLite files and answers the screens, print jobs and repair code with the
 * Models records. initAll creates every table in dependency order, runs the data package's
 * installers (vouchers, local bookings, group order and snapshot revisions, group stock, LAN
 * replicas) and seeds the starting menu on a brand-new till. close releases every handle, also
 * after a failed initAll. Preferences, the floor plan and pending card markers live in core.db
 * (app_settings), restaurant tables there too; bills with their lines, tenders, card payments and
 * kitchen jobs in sales.db; printers in printers.db; products and menu pages in catalog.db;
 * addons in modifiers.db. Public methods are synchronized on the manager, so a caller holding its
 * monitor sees one consistent state.
 */
package com.dratebex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dratebex.DojoRefundOperation;
import com.dratebex.FloorPlan;
import com.dratebex.GroupChangeBus;
import com.dratebex.KitchenDispatchBatch;
import com.dratebex.KitchenDispatchPolicy;
import com.dratebex.BookingArrivalPolicy;
import com.dratebex.DojoTerminalNotes;
import com.dratebex.LanAttendanceEvent;
import com.dratebex.LanGroupReplicaPolicy;
import com.dratebex.LanSyncProtocol;
import com.dratebex.LicenseManager;
import com.dratebex.MiscItemPolicy;
import com.dratebex.model.Models;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one handle per database file plus the replica store, all null until initAll succeeds and
 * again after close. Most public methods use the handles directly, so they need a completed
 * initAll. loadPreferences and lanAttendanceStreamMatches return a default instead when their
 * handle is closed, and the static helpers need no handle at all. Every SQL argument goes through
 * query, which binds it as text.
 */
public final class MegalDbManager {
    /** The files TillFullBackup and TillMigrationRestore expect, all in one folder. */
    private static final String[] FILES = {"core.db", "users.db", "sales.db", "printers.db",
            "catalog.db", "modifiers.db", "attendance.db", "lan_group_replicas.db"};
    /**
     * The app_settings key under which saveFloorPlan stores the validated plan as JSON text and
     * from which loadFloorPlan reads it back. Changing it makes a saved plan invisible, and
     * loadFloorPlan then falls back to the empty default area.
     */
    private static final String FLOOR_PLAN_KEY = "floor_plan_v1";
    /** Bills in these states still occupy their table or takeaway check. */
    private static final String ACTIVE = "('OPEN','STORED')";
    /** Total tendered on bill b, as an SQL expression. */
    private static final String PAID = "COALESCE((SELECT SUM(amount) FROM bill_tenders WHERE bill_id=b.id),0)";

    /**
     * Each string is the body of a CREATE TABLE statement that open expands. parked_card_payments
     * and deferred_dojo_payments are key/value tables with a composite key, so one provider or
     * attempt can hold many keys, each at most once. restaurant_tables takes its id from the
     * caller (saveFloorPlan) rather than from AUTOINCREMENT.
     */
    private static final String[] CORE = {
            "app_settings(k TEXT PRIMARY KEY,v TEXT)",
            "parked_card_payments(provider TEXT NOT NULL,k TEXT NOT NULL,v TEXT,PRIMARY KEY(provider,k))",
            "deferred_dojo_payments(attempt_key TEXT NOT NULL,k TEXT NOT NULL,v TEXT,PRIMARY KEY(attempt_key,k))",
            "restaurant_tables(id INTEGER PRIMARY KEY,table_name TEXT NOT NULL,area_name $T,seats $I)"};
    /**
     * users.user_number is what captureGroupOperationsInBackground puts in an order as
     * clerk_user_number; it looks it up by the bill's user_id.
     */
    private static final String[] USERS = {
            "users(id INTEGER PRIMARY KEY,user_number $I,login_code $T,display_name $T,user_type TEXT NOT NULL DEFAULT 'STANDARD',is_active INTEGER NOT NULL DEFAULT 1)"};
    // Every table GroupOrderRevision.install puts a trigger on must exist before it runs.
    private static final String[] SALES = {
            "bills(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_no $I,display_bill_no $I,status TEXT NOT NULL DEFAULT 'OPEN',opened_at $NOW,closed_at $T,payment_method $T,subtotal $R,tax $R,total $R,discount_amount $R,discount_caption $T,notes $T,user_id $I,user_name $T,currency_code TEXT NOT NULL DEFAULT 'GBP',table_id $I,table_name $T,customer_name $T,covers $I,location_id $I,location_name $T,online_order_key $T,external_order_number $T,remote_order_key $T)",
            "bill_lines(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,product_id $I,product_name $T,qty REAL NOT NULL DEFAULT 1,unit_price $R,stock_multiplier REAL NOT NULL DEFAULT 1,tax_rate $R,discount_amount $R,discount_caption $T,line_total $R,original_sale_line_id $I,stock_disposition TEXT NOT NULL DEFAULT 'NOT_RETURNED')",
            "bill_line_modifiers(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_line_id $I,modifier_id $I,modifier_code $T,modifier_name $T,qty REAL NOT NULL DEFAULT 1,price_delta $R,line_total $R)",
            "bill_tenders(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,tender_code $T,tender_caption $T,amount $R,created_at $NOW)",
            "bill_kitchen_messages(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,message $T,created_at $NOW)",
            "cancelled_bill_tenders(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,tender_code $T,tender_caption $T,amount $R,cancelled_at $NOW)",
            "bill_audit(id INTEGER PRIMARY KEY AUTOINCREMENT,local_bill_id $I,action $T,detail $T,created_at $NOW)",
            "kitchen_dispatch_state(bill_id INTEGER NOT NULL,target_key TEXT NOT NULL,snapshot TEXT NOT NULL,updated_at $NOW,PRIMARY KEY(bill_id,target_key))",
            "kitchen_dispatch_jobs(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,target_key $T,state TEXT NOT NULL DEFAULT 'PENDING',delta TEXT NOT NULL,creator $T,message $T,created_at $NOW,updated_at $NOW)",
            "sales(id INTEGER PRIMARY KEY AUTOINCREMENT,sale_no $I,order_no $I,status $T,sale_datetime $NOW,subtotal $R,tax $R,total $R,discount_amount $R,currency_code TEXT NOT NULL DEFAULT 'GBP',original_sale_id $I)",
            "sale_lines(id INTEGER PRIMARY KEY AUTOINCREMENT,sale_id $I,product_id $I,product_name $T,qty REAL NOT NULL DEFAULT 1,unit_price $R,stock_multiplier REAL NOT NULL DEFAULT 1,tax_rate $R,discount_amount $R,discount_caption $T,line_total $R,original_sale_line_id $I)",
            "sale_line_modifiers(id INTEGER PRIMARY KEY AUTOINCREMENT,sale_line_id $I,modifier_id $I,modifier_code $T,modifier_name $T,qty REAL NOT NULL DEFAULT 1,price_delta $R,line_total $R)",
            "card_payment_transactions(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,bill_no $I,sale_id $I,sale_no $I,environment $T,provider $T,amount $R,gratuity_amount $R,refunded_amount $R,currency TEXT NOT NULL DEFAULT 'GBP',sumup_transaction_id $T,transaction_code $T,foreign_transaction_id $T,checkout_id $T,client_transaction_id $T,status $T,message $T,created_at $NOW)",
            "card_payment_refunds(id INTEGER PRIMARY KEY AUTOINCREMENT,refund_bill_id $I,card_payment_id $I,amount $R,status $T,created_at $NOW,refund_key $T,provider_refund_id $T,baseline_minor INTEGER NOT NULL DEFAULT -1)",
            "cash_reconciliation_sessions(id INTEGER PRIMARY KEY AUTOINCREMENT,status $T,opened_at $NOW,opening_sale_id $I,closed_at $T,z_read_id $I,currency_code TEXT NOT NULL DEFAULT 'GBP',sync_pending $I,updated_at $NOW)",
            "z_reads(id INTEGER PRIMARY KEY AUTOINCREMENT,read_at $NOW,from_sale_id $I,to_sale_id $I)",
            "backoffice_upload_queue(sale_id INTEGER PRIMARY KEY)",
            "takeaway_checks(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,check_number $I,customer_name $T,source TEXT NOT NULL DEFAULT 'TILL',fulfilment $T,notes $T,created_at $NOW)",
            "online_order_receipts(local_bill_id INTEGER PRIMARY KEY,order_key $T,print_state TEXT NOT NULL DEFAULT 'PENDING',print_result $T,updated_at $NOW)",
            "online_cancellations(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,payload $T,created_at $NOW)",
            "online_adjustment_refunds(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,payload $T,created_at $NOW)",
            "group_order_links(bill_id INTEGER PRIMARY KEY,bill_no $I,opened_at $T,scope $T,order_key $T)",
            "group_order_transfers(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,payload $T)",
            "group_tender_movements(id INTEGER PRIMARY KEY AUTOINCREMENT,bill_id $I,active INTEGER NOT NULL DEFAULT 1,payload $T)",
            "booking_cache(scope_key TEXT NOT NULL,booking_id INTEGER NOT NULL,booking_json TEXT NOT NULL,PRIMARY KEY(scope_key,booking_id))",
            "booking_arrivals(scope_key TEXT NOT NULL,booking_id INTEGER NOT NULL,bill_id $I,PRIMARY KEY(scope_key,booking_id))",
            "booking_counter_deposits(id INTEGER PRIMARY KEY AUTOINCREMENT,scope_key $T,bill_id $I,amount $R)"};
    /**
     * receipt_printers ids are not AUTOINCREMENT, and loadReceiptSettings and backupSettings read
     * them in id order, so the row with the lowest id acts as the main receipt printer.
     */
    private static final String[] PRINTERS = {
            "receipt_printers(id INTEGER PRIMARY KEY,printer_name TEXT NOT NULL DEFAULT 'Main Receipt Printer',printer_type TEXT NOT NULL DEFAULT 'USB',port_name TEXT NOT NULL DEFAULT 'COM1',usb_vendor_id $I,usb_product_id $I,baud_rate INTEGER NOT NULL DEFAULT 9600,data_bits INTEGER NOT NULL DEFAULT 8,parity TEXT NOT NULL DEFAULT 'N',stop_bits INTEGER NOT NULL DEFAULT 1,cash_drawer_enabled INTEGER NOT NULL DEFAULT 1,network_mac $T,network_host $T,network_port INTEGER NOT NULL DEFAULT 9100,usb_device_name $T,header_logo_path $T,footer_logo_path $T)",
            // section is HEADER or FOOTER; line_no 0-9 indexes ReceiptSettings.headerLines/footerLines.
            "receipt_printer_lines(printer_id $I,section TEXT NOT NULL,line_no INTEGER NOT NULL,text $T,PRIMARY KEY(printer_id,section,line_no))",
            "kitchen_printers(id INTEGER PRIMARY KEY AUTOINCREMENT,printer_code $T,printer_name $T,printer_type TEXT NOT NULL DEFAULT 'USB',location $T,network_mac $T,network_host $T,network_port INTEGER NOT NULL DEFAULT 9100,usb_device_name $T,usb_vendor_id $I,usb_product_id $I,is_active INTEGER NOT NULL DEFAULT 1,use_receipt_printer $I)"};
    /**
     * page_code is COLLATE NOCASE in both menu_pages and menu_buttons, so comparisons against
     * these columns ignore case: 'BAR' and 'bar' are the same page key. price_override is the only
     * nullable price column; NULL means the button has no override.
     */
    private static final String[] CATALOG = {
            "product_departments(id INTEGER PRIMARY KEY AUTOINCREMENT,dept_code $T,dept_name $T,page_code $T)",
            "products(id INTEGER PRIMARY KEY AUTOINCREMENT,department_id $I,plu_code $T,name $T,price $R,tax_rate REAL NOT NULL DEFAULT 0.2,button_color TEXT NOT NULL DEFAULT '#EEF1F4',modifier_ids $T,option_menu_ids $T,current_stock $R,minimum_stock_level $R,allow_negative_stock INTEGER NOT NULL DEFAULT 1,allow_discount INTEGER NOT NULL DEFAULT 1,open_price $I,available_online $I,deduct_stock_when_sold $I,is_active INTEGER NOT NULL DEFAULT 1)",
            "menu_pages(page_code TEXT PRIMARY KEY COLLATE NOCASE,title $T,is_default $I,sort_order $I)",
            "menu_buttons(id INTEGER PRIMARY KEY AUTOINCREMENT,page_code TEXT NOT NULL COLLATE NOCASE,layout_orientation TEXT NOT NULL DEFAULT 'LANDSCAPE',zone_code TEXT NOT NULL DEFAULT 'LEFT',caption $T,action_kind TEXT NOT NULL DEFAULT 'FUNCTION',product_id $I,price_override REAL,target_page $T,function_code $T,row_index INTEGER NOT NULL DEFAULT 1,col_index INTEGER NOT NULL DEFAULT 1,row_span INTEGER NOT NULL DEFAULT 1,col_span INTEGER NOT NULL DEFAULT 1,button_color TEXT NOT NULL DEFAULT '#EEF1F4',text_color TEXT NOT NULL DEFAULT '#FFFFFF',stock_multiplier REAL NOT NULL DEFAULT 1,sort_order $I)"};
    /**
     * Addons keep their own stock fields, parallel to products, so GroupStockStore can be
     * installed on this file with its products flag false.
     */
    private static final String[] MODIFIERS = {
            "modifiers(id INTEGER PRIMARY KEY AUTOINCREMENT,modifier_type TEXT NOT NULL DEFAULT 'ADDON',modifier_code $T,name $T,price_delta $R,tax_rate REAL NOT NULL DEFAULT 0.2,button_color TEXT NOT NULL DEFAULT '#EEF1F4',sort_order $I,current_stock $R,minimum_stock_level $R,allow_negative_stock INTEGER NOT NULL DEFAULT 1,allow_discount INTEGER NOT NULL DEFAULT 1,deduct_stock_when_sold $I,is_active INTEGER NOT NULL DEFAULT 1)"};
    /**
     * lan_sync_meta holds the stream's origin_device_id, event_generation, stream_site_id and
     * stream_epoch as text. attendance_entries.shift_id is UNIQUE, which lets
     * applyLanAttendanceEventsForStream upsert with INSERT OR IGNORE and then UPDATE. In
     * lan_attendance_events, a second event with the same origin, generation and sequence fails
     * the insert.
     */
    private static final String[] ATTENDANCE = {"lan_sync_meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)",
            "attendance_entries(id INTEGER PRIMARY KEY AUTOINCREMENT,shift_id TEXT NOT NULL UNIQUE,user_id $I,user_number $I,user_name $T,clock_in_at $T,clock_out_at $T,till_group_number INTEGER NOT NULL DEFAULT 1)",
            // LAN: every attendance event of the stream, this till's own and its peers'.
            "lan_attendance_events(event_id TEXT PRIMARY KEY,origin_device_id TEXT NOT NULL,event_generation TEXT NOT NULL,event_seq INTEGER NOT NULL,shift_id TEXT NOT NULL,user_id $I,user_number $I,user_name $T,clock_in_at $T,clock_out_at $T,till_group_number $I,occurred_at $T,UNIQUE(origin_device_id,event_generation,event_seq))",
            "lan_replay(site_id TEXT NOT NULL,till_group INTEGER NOT NULL,event_generation TEXT NOT NULL,sender_instance_id TEXT NOT NULL,sender_boot_nonce TEXT NOT NULL,request_seq INTEGER NOT NULL,digest TEXT NOT NULL,PRIMARY KEY(site_id,till_group,event_generation,sender_instance_id,sender_boot_nonce,request_seq))",
            "lan_peer_sync_state(peer_instance_id TEXT PRIMARY KEY,site_id $T,till_group $I,event_generation $T,peer_device_id $T,peer_boot_nonce $T,peer_event_generation $T,received_through_seq $I,local_acked_generation $T,local_acked_through_seq $I)"};

    /**
     * Used to resolve database paths, open the files, and read the machine code and licence
     * identity for the LAN stream and the terminal-notes key.
     */
    private final Context context;
    /**
     * These handles double as the manager's lifecycle state. initAll tests core for null to tell
     * whether it has already run, and close sets every handle back to null.
     */
    private SQLiteDatabase core, users, sales, printers, catalog, modifiers, attendance;
    /**
     * The eighth file, lan_group_replicas.db, is opened by this store itself rather than through
     * open. backupDatabases reaches its handle through the store.
     */
    private LanGroupReplicaStore replicas;

    /**
     * Touches no files; nothing is opened until initAll.
     */
    public MegalDbManager(Context context) {
        this.context = context;
    }

    /** Per LanAttendanceSyncManager: what this till last exchanged with one peer. */
    public static final class LanPeerSyncState {
        /**
         * The empty strings and the zero sequences below are what loadLanPeerSyncState hands back
         * for a peer with no row in the current stream.
         */
        public String peerInstanceId = "", peerDeviceId = "", peerBootNonce = "",
                peerEventGeneration = "", localAckedGeneration = "";
        /**
         * Highest sequence received from the peer and highest local sequence the peer has
         * acknowledged; both are 0 for a new peer.
         */
        public long receivedThroughSequence, localAckedThroughSequence;
    }

    /**
     * Opens or creates every file and table. The fresh-install marker is written before any file
     * exists and cleared only after the starting menu is seeded, so a setup cut short seeds again
     * on the next start. A second call on the same manager does nothing.
     */
    public synchronized void initAll() {
        // core doubles as the "already initialised" flag. If an open later in the sequence throws,
        // core stays set and this guard would skip the retry, so close must run before calling
        // initAll again.
        if (core != null) return;
        // All eight files share this folder, the parent of core.db.
        File folder = context.getDatabasePath(FILES[0]).getParentFile();
        try {
            // The existence flags must be read before any open below, because openOrCreateDatabase
            // creates a missing file and the flags would then report every file as present.
            boolean fresh = FreshInstallMarker.prepare(folder, existing(context));
            // The files open in FILES order. When one fails, the handles already opened stay in
            // their fields so that close can release them.
            core = open(FILES[0], CORE);
            users = open(FILES[1], USERS);
            sales = open(FILES[2], SALES);
            printers = open(FILES[3], PRINTERS);
            catalog = open(FILES[4], CATALOG);
            modifiers = open(FILES[5], MODIFIERS);
            attendance = open(FILES[6], ATTENDANCE);
            // Needs attendance open. It only inserts missing keys, so running it on every start
            // keeps an existing origin and generation.
            seedLanStream();
            // The instance is discarded; only its construction against sales is needed here,
            // before any voucher use.
            new VoucherStore(sales);
            LocalBookingStore.schema(sales);
            GroupOrderRevision.install(sales);
            // The boolean marks the file that holds products (true) as against addons (false),
            // matching the two stores built in captureGroupOperationsInBackground and
            // applyGroupOperationalCopies.
            new GroupStockStore(catalog, true);
            new GroupStockStore(modifiers, false);
            // The floor plan revision is tracked on core's app_settings. Products and addons both
            // report under the CATALOG kind, so a change to either counts as a catalog change.
            GroupSnapshotRevision.install(core, "FLOORPLAN", "app_settings");
            GroupSnapshotRevision.install(catalog, "CATALOG", "products");
            GroupSnapshotRevision.install(modifiers, "CATALOG", "modifiers");
            // The replica store opens last, so every local table exists before any group data can
            // be read.
            replicas = new LanGroupReplicaStore(context);
            // The starting menu goes in within one transaction, so an interrupted seed leaves no
            // half-built page; the marker also stays, so the seed runs again.
            catalog.beginTransaction();
            try {
                // The policy receives both whether this start is fresh and whether menu_pages is
                // empty. An existing page, such as one restored from another till, therefore
                // passes false as the second fact.
                if (FreshInstallPolicy.shouldCreateInitialMenu(fresh, scalar(catalog, "SELECT COUNT(*) FROM menu_pages") == 0)) {
                    // is_default=1 with sort_order 1 makes this page the one getDefaultPageCode
                    // picks until another page is marked default.
                    catalog.execSQL("INSERT INTO menu_pages(page_code,title,is_default,sort_order) VALUES(?,?,1,1)",
                            new Object[]{FreshMenuTemplate.PAGE_CODE, FreshMenuTemplate.PAGE_TITLE});
                    // Every seeded button is a FUNCTION button with white text. The
                    // layout_orientation and product_id columns keep their schema defaults,
                    // LANDSCAPE and 0.
                    for (FreshMenuTemplate.Button b : FreshMenuTemplate.buttons()) {
                        catalog.execSQL("INSERT INTO menu_buttons(page_code,zone_code,caption,action_kind,function_code,row_index,col_index,row_span,col_span,button_color,text_color,sort_order) VALUES(?,?,?,'FUNCTION',?,?,?,?,?,?,'#FFFFFF',?)",
                                new Object[]{FreshMenuTemplate.PAGE_CODE, b.zoneCode, b.caption, b.functionCode, b.row, b.column, b.rowSpan, b.columnSpan, b.buttonColor, b.sortOrder});
                    }
                }
                // Committed even when nothing was seeded; the transaction is then empty.
                catalog.setTransactionSuccessful();
            } finally { catalog.endTransaction(); }
            // The marker is cleared only after the seed has committed. Any exception above leaves
            // it in place, so the next start is treated as fresh again.
            if (fresh) FreshInstallMarker.clear(folder);
        } catch (IOException failure) {
            // Only the IOException from the marker is wrapped, so callers need not declare it.
            // SQLite failures propagate unchanged as unchecked exceptions.
            throw new UncheckedIOException(failure);
        }
    }

    /**
     * One flag per FILES entry, in the same order. Nothing is opened, so this is safe to call
     * before initAll.
     */
    private static boolean[] existing(Context context) {
        boolean[] exists = new boolean[FILES.length];
        for (int i = 0; i < FILES.length; i++) exists[i] = context.getDatabasePath(FILES[i]).exists();
        return exists;
    }

    /** True while no till database exists yet, so the start can offer a transfer before a new till is made. */
    public static boolean isBrandNewInstallation(Context context) {
        // Static and read-only, so the start screen can ask before any manager opens and thereby
        // creates the files.
        return FreshInstallPolicy.isBrandNewInstallation(existing(context));
    }

    /** Every open handle by file name, for TillFullBackup.captureArchive. */
    public synchronized LinkedHashMap<String, SQLiteDatabase> backupDatabases() {
        // A LinkedHashMap keeps FILES order, so the archive lists the files the same way each
        // time.
        LinkedHashMap<String, SQLiteDatabase> result = new LinkedHashMap<>();
        // This array must stay aligned index for index with FILES; the eighth entry is the replica
        // store's own handle. It needs initAll to have run, since replicas is dereferenced.
        SQLiteDatabase[] handles = {core, users, sales, printers, catalog, modifiers, attendance, replicas.backupDatabase()};
        for (int i = 0; i < FILES.length; i++) result.put(FILES[i], handles[i]);
        return result;
    }

    /** The settings a full backup reads: the receipt printers, whose logo files it copies. */
    public synchronized JSONObject backupSettings() throws JSONException {
        // One object per receipt printer in id order, holding only the two logo paths the backup
        // copies alongside the databases.
        JSONArray printerRows = new JSONArray();
        try (Cursor c = printers.rawQuery("SELECT header_logo_path,footer_logo_path FROM receipt_printers ORDER BY id", null)) {
            while (c.moveToNext()) printerRows.put(new JSONObject()
                    .put("header_logo_path", c.getString(0)).put("footer_logo_path", c.getString(1)));
        }
        return new JSONObject().put("receipt_printers", printerRows);
    }

    /**
     * Opens or creates the named file in the app's database folder and creates each missing table.
     * CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a column added to a
     * definition here reaches only files created afterwards.
     */
    private SQLiteDatabase open(String name, String[] tables) {
        SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        // $T, $R, $I and $NOW abbreviate the NOT NULL defaults: '' text, 0 real, 0 integer, now.
        for (String table : tables) db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                .replace("$T", "TEXT NOT NULL DEFAULT ''").replace("$R", "REAL NOT NULL DEFAULT 0")
                .replace("$I", "INTEGER NOT NULL DEFAULT 0").replace("$NOW", "TEXT NOT NULL DEFAULT(datetime('now'))"));
        return db;
    }

    /** Closes whatever initAll managed to open, so it also works after initAll threw; initAll may then run again. */
    public synchronized void close() {
        // replicas is closed separately below because it is a store, not an SQLiteDatabase.
        // Handles that were never opened are null and are skipped.
        for (SQLiteDatabase db : new SQLiteDatabase[]{core, users, sales, printers, catalog, modifiers, attendance}) {
            if (db != null) db.close();
        }
        if (replicas != null) replicas.close();
        // Resetting every field lets initAll's null check pass again, so the manager can be
        // reopened.
        core = users = sales = printers = catalog = modifiers = attendance = null;
        replicas = null;
    }

    // ---- Preferences and printers ----

    /** Reads app_settings keys currency_code and till_name; missing keys keep the model defaults. */
    public synchronized Models.AppPreferences loadPreferences() {
        // Starts from the model defaults so that a missing key or a closed database still yields
        // usable preferences.
        Models.AppPreferences preferences = new Models.AppPreferences();
        if (core == null) return preferences;
        // setting returns the fallback both for a missing key and for a stored NULL, so the
        // default survives either.
        preferences.currencyCode = setting("currency_code", preferences.currencyCode);
        preferences.tillName = setting("till_name", preferences.tillName);
        return preferences;
    }

    /**
     * Valid multipliers are finite, above zero and at most 1,000,000 (the editor's saved-state
     * limit); they come back unchanged. Anything else gives 1, which callers see as a change.
     */
    public static double validStockMultiplier(double value) {
        // Example: 2.5 gives 2.5; 0, -1, NaN, infinity and 2,000,000 each give 1.0. The upper
        // bound is inclusive, so exactly 1,000,000 is kept.
        return Double.isFinite(value) && value > 0 && value <= 1_000_000d ? value : 1.0;
    }

    /** The first receipt printer row with its header and footer lines, or the defaults when none is set up. */
    public synchronized Models.ReceiptSettings loadReceiptSettings() {
        // Model defaults stand until a row is found, so an unconfigured till still prints with
        // default settings.
        Models.ReceiptSettings s = new Models.ReceiptSettings();
        try (Cursor c = query(printers, "SELECT * FROM receipt_printers ORDER BY id LIMIT 1")) {
            // No printer row: the defaults are returned and the header/footer query is skipped.
            if (!c.moveToFirst()) return s;
            // integer() and text() throw if a column is missing, so every name read here must
            // exist in the receipt_printers definition.
            s.printerId = integer(c, "id"); s.printerName = text(c, "printer_name");
            s.printerType = text(c, "printer_type"); s.portName = text(c, "port_name");
            s.usbVendorId = integer(c, "usb_vendor_id"); s.usbProductId = integer(c, "usb_product_id");
            s.baudRate = integer(c, "baud_rate"); s.dataBits = integer(c, "data_bits");
            s.parity = text(c, "parity"); s.stopBits = integer(c, "stop_bits");
            // Stored as 0/1; any non-zero value means the drawer is on.
            s.cashDrawerEnabled = integer(c, "cash_drawer_enabled") != 0;
            s.networkMac = text(c, "network_mac"); s.networkHost = text(c, "network_host");
            s.networkPort = integer(c, "network_port"); s.usbDeviceName = text(c, "usb_device_name");
            s.headerLogoPath = text(c, "header_logo_path"); s.footerLogoPath = text(c, "footer_logo_path");
        }
        // Lines are matched by the first printer's id. BETWEEN 0 AND 9 keeps line_no inside the
        // ten slots the arrays index. A section other than FOOTER lands in headerLines.
        try (Cursor c = query(printers, "SELECT section,line_no,text FROM receipt_printer_lines WHERE printer_id=? AND line_no BETWEEN 0 AND 9", s.printerId)) {
            while (c.moveToNext()) ("FOOTER".equals(c.getString(0)) ? s.footerLines : s.headerLines)[c.getInt(1)] = c.getString(2);
        }
        return s;
    }

    /** Every kitchen printer, active or not, in id order. */
    public synchronized List<Models.KitchenPrinter> loadKitchenPrinters() {
        // Inactive printers are included; filtering on isActive is left to the caller.
        List<Models.KitchenPrinter> out = new ArrayList<>();
        // Ordered by id, so the list is in creation order because the ids are AUTOINCREMENT.
        try (Cursor c = query(printers, "SELECT * FROM kitchen_printers ORDER BY id")) {
            while (c.moveToNext()) {
                Models.KitchenPrinter p = new Models.KitchenPrinter();
                p.id = integer(c, "id"); p.printerCode = text(c, "printer_code");
                p.printerName = text(c, "printer_name"); p.printerType = text(c, "printer_type");
                p.location = text(c, "location"); p.networkMac = text(c, "network_mac");
                p.networkHost = text(c, "network_host"); p.networkPort = integer(c, "network_port");
                p.usbDeviceName = text(c, "usb_device_name"); p.usbVendorId = integer(c, "usb_vendor_id");
                p.usbProductId = integer(c, "usb_product_id"); p.isActive = integer(c, "is_active") != 0;
                p.useReceiptPrinter = integer(c, "use_receipt_printer") != 0;
                out.add(p);
            }
        }
        return out;
    }

    // ---- Menu pages, buttons, products and addons ----

    /** The page marked default, else the first page, else the seeded page code. */
    public synchronized String getDefaultPageCode() {
        // Blank or space-only codes are skipped. The ordering is is_default DESC, so a page marked
        // default wins; among equals the lower sort_order, then the code, wins. Example: pages A
        // (default 0, order 1) and B (default 1, order 5) give B. With no usable page, the seeded
        // code is returned.
        try (Cursor c = query(catalog, "SELECT page_code FROM menu_pages WHERE TRIM(page_code)<>'' ORDER BY is_default DESC,sort_order,page_code LIMIT 1")) {
            return c.moveToFirst() ? c.getString(0) : FreshMenuTemplate.PAGE_CODE;
        }
    }

    /**
     * Ordered by sort_order and code only; is_default does not affect position here, unlike
     * getDefaultPageCode.
     */
    public synchronized List<Models.MenuPageInfo> loadMenuPages() {
        List<Models.MenuPageInfo> out = new ArrayList<>();
        // Blank page codes are included here, unlike getDefaultPageCode.
        try (Cursor c = query(catalog, "SELECT * FROM menu_pages ORDER BY sort_order,page_code")) {
            while (c.moveToNext()) {
                Models.MenuPageInfo page = new Models.MenuPageInfo();
                page.pageCode = text(c, "page_code"); page.title = text(c, "title");
                page.isDefault = integer(c, "is_default") != 0; page.sortOrder = integer(c, "sort_order");
                out.add(page);
            }
        }
        return out;
    }

    /**
     * Buttons in drawing order. Without an override, productPrice is the linked product's price
     * (or the addon's price delta for MODIFIER buttons), so it follows price changes.
     */
    public synchronized List<Models.ActionButton> loadButtonsForPage(String pageCode, String orientation) {
        // Each button is read in one pass and addon prices are filled in a second pass once the
        // first cursor has closed.
        List<Models.ActionButton> out = new ArrayList<>();
        // The join applies only to buttons whose action_kind is PRODUCT in any case, so every
        // other button gets product_price 0 from COALESCE. page_code matches without regard to
        // case through the column's NOCASE collation; orientation must match exactly. Ties in
        // sort_order fall back to id.
        try (Cursor c = query(catalog, "SELECT b.*,COALESCE(p.price,0) AS product_price FROM menu_buttons b LEFT JOIN products p ON p.id=b.product_id AND UPPER(b.action_kind)='PRODUCT' WHERE b.page_code=? AND b.layout_orientation=? ORDER BY b.sort_order,b.id", pageCode, orientation)) {
            while (c.moveToNext()) {
                Models.ActionButton b = new Models.ActionButton();
                b.id = integer(c, "id"); b.pageCode = text(c, "page_code");
                b.layoutOrientation = text(c, "layout_orientation"); b.zoneCode = text(c, "zone_code");
                // The stored text is turned into the enum by Models.actionKindFromDb, so saved
                // kinds and the enum must stay in step.
                b.caption = text(c, "caption"); b.actionKind = Models.actionKindFromDb(text(c, "action_kind"));
                b.productId = integer(c, "product_id");
                // The column is nullable, and getDouble would turn NULL into 0. Checking isNull
                // keeps "no override" apart from an override of 0.00.
                int priceOverrideColumn = c.getColumnIndexOrThrow("price_override");
                b.priceOverride = c.isNull(priceOverrideColumn) ? null : c.getDouble(priceOverrideColumn);
                b.targetPage = text(c, "target_page"); b.functionCode = text(c, "function_code");
                b.rowIndex = integer(c, "row_index"); b.colIndex = integer(c, "col_index");
                b.rowSpan = integer(c, "row_span"); b.colSpan = integer(c, "col_span");
                b.buttonColor = text(c, "button_color"); b.textColor = text(c, "text_color");
                b.stockMultiplier = real(c, "stock_multiplier");
                // An override wins: with an override of 3.00 on a product priced 4.50 the button
                // shows 3.00. Without one it follows the product, so a price change appears on the
                // next load.
                b.productPrice = b.priceOverride != null ? b.priceOverride : real(c, "product_price");
                out.add(b);
            }
        }
        // For MODIFIER buttons, product_id holds the addon id in modifiers.db, which the SQL join
        // cannot reach. One lookup runs per such button; an unknown id leaves the 0 from the join.
        for (Models.ActionButton b : out) {
            if (b.actionKind != Models.ActionKind.MODIFIER || b.priceOverride != null) continue;
            try (Cursor c = query(modifiers, "SELECT price_delta FROM modifiers WHERE id=?", b.productId)) {
                if (c.moveToFirst()) b.productPrice = c.getDouble(0);
            }
        }
        return out;
    }

    /**
     * Replaces the page's whole layout in one transaction. An open-price product's name is shared
     * with its buttons, so a renamed Misc Item button renames its PLU and every copy of it.
     */
    public synchronized void saveButtonsLayout(String pageCode, String orientation, List<Models.ActionButton> buttons) {
        // Everything below commits or rolls back together, so a failed save leaves the old layout
        // intact.
        catalog.beginTransaction();
        try {
            // The whole page and orientation is cleared first, so the list passed in must be the
            // complete layout. Buttons are re-inserted with new ids.
            catalog.execSQL("DELETE FROM menu_buttons WHERE page_code=? AND layout_orientation=?", new Object[]{pageCode, orientation});
            // Order is renumbered 1..n from the list position, so the order of the list becomes
            // the drawing order.
            int order = 0;
            for (Models.ActionButton b : buttons) {
                catalog.execSQL("INSERT INTO menu_buttons(page_code,layout_orientation,zone_code,caption,action_kind,product_id,price_override,target_page,function_code,row_index,col_index,row_span,col_span,button_color,text_color,stock_multiplier,sort_order) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{pageCode, orientation, b.zoneCode, b.caption, b.actionKind.name(), b.productId, b.priceOverride, b.targetPage, b.functionCode,
                                b.rowIndex, b.colIndex, b.rowSpan, b.colSpan, b.buttonColor, b.textColor, b.stockMultiplier, ++order});
                // Applies only to PRODUCT buttons whose product is open_price=1 and whose name
                // differs from the caption. Example: a button captioned "Soup" on an open-price
                // PLU named "Misc" renames the product to "Soup". Every PRODUCT button for that
                // id, on any page or orientation, then takes the caption, including rows inserted
                // earlier in this loop.
                if (b.actionKind == Models.ActionKind.PRODUCT && scalar(catalog, "SELECT COUNT(*) FROM products WHERE id=? AND open_price=1 AND name<>?", b.productId, b.caption) > 0) {
                    catalog.execSQL("UPDATE products SET name=? WHERE id=?", new Object[]{b.caption, b.productId});
                    catalog.execSQL("UPDATE menu_buttons SET caption=? WHERE action_kind='PRODUCT' AND product_id=?", new Object[]{b.caption, b.productId});
                }
            }
            catalog.setTransactionSuccessful();
        } finally { catalog.endTransaction(); }
        // Runs after the commit and is reached only when the save did not throw, so listeners
        // never see a rolled-back layout.
        GroupChangeBus.changed();
    }

    public synchronized List<Models.PosProduct> loadProducts(boolean activeOnly) {
        // Sorted by department name, then product name, then id. Products without a department get
        // an empty name from COALESCE and so sort first.
        return products((activeOnly ? "WHERE p.is_active=1 " : "") + "ORDER BY d.dept_name,p.name,p.id");
    }

    public synchronized Models.PosProduct findProduct(int id) {
        // Matches on the primary key, so the list holds at most one product; an unknown id gives
        // null.
        List<Models.PosProduct> found = products("WHERE p.id=?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds an open-price PLU with the entered name, kept neutral by MiscItemPolicy, and returns its id. */
    public synchronized int createMiscItemProduct(String name) {
        Models.PosProduct p = new Models.PosProduct();
        p.name = name;
        p.openPrice = true;
        // The policy runs before the row is built, so whatever it sets on price, tax, stock and
        // flags is what gets stored. Only name and openPrice come from here.
        MiscItemPolicy.enforceProductInvariants(p);
        ContentValues row = new ContentValues();
        row.put("name", p.name); row.put("price", p.price); row.put("tax_rate", p.taxRate);
        row.put("button_color", p.buttonColor); row.put("current_stock", p.currentStock);
        row.put("minimum_stock_level", p.minimumStockLevel); row.put("allow_negative_stock", p.allowNegativeStock);
        row.put("allow_discount", p.allowDiscount); row.put("open_price", p.openPrice);
        row.put("available_online", p.availableOnline); row.put("deduct_stock_when_sold", p.deductStockWhenSold);
        // insertOrThrow throws instead of returning -1 on failure. The row id comes back as a long
        // and is narrowed to int.
        int id = (int) catalog.insertOrThrow("products", null, row);
        // Announces the new catalog row to group listeners once it exists.
        GroupChangeBus.changed();
        return id;
    }

    /**
     * Shared by loadProducts and findProduct. The where text is appended after the department
     * join, so it must refer to the products table by the alias p and may add ORDER BY; args are
     * bound as text.
     */
    private List<Models.PosProduct> products(String where, Object... args) {
        List<Models.PosProduct> out = new ArrayList<>();
        try (Cursor c = query(catalog, "SELECT p.*,COALESCE(d.dept_name,'') AS department_name FROM products p LEFT JOIN product_departments d ON d.id=p.department_id " + where, args)) {
            while (c.moveToNext()) {
                Models.PosProduct p = new Models.PosProduct();
                p.id = integer(c, "id"); p.departmentId = integer(c, "department_id");
                p.departmentName = text(c, "department_name"); p.pluCode = text(c, "plu_code");
                p.name = text(c, "name"); p.price = real(c, "price"); p.taxRate = real(c, "tax_rate");
                p.buttonColor = text(c, "button_color"); p.modifierIds = text(c, "modifier_ids");
                // loadedStock keeps the value as read while currentStock may be edited, so callers
                // can compare the two.
                p.optionMenuIds = text(c, "option_menu_ids"); p.currentStock = p.loadedStock = real(c, "current_stock");
                p.minimumStockLevel = real(c, "minimum_stock_level");
                p.allowNegativeStock = integer(c, "allow_negative_stock") != 0;
                p.allowDiscount = integer(c, "allow_discount") != 0; p.openPrice = integer(c, "open_price") != 0;
                p.availableOnline = integer(c, "available_online") != 0;
                p.deductStockWhenSold = integer(c, "deduct_stock_when_sold") != 0;
                p.isActive = integer(c, "is_active") != 0;
                out.add(p);
            }
        }
        return out;
    }

    public synchronized List<Models.PosModifier> loadModifiers(boolean activeOnly) {
        List<Models.PosModifier> out = new ArrayList<>();
        // Addons sort by sort_order, then name, then id, unlike products, which sort by
        // department.
        try (Cursor c = query(modifiers, "SELECT * FROM modifiers " + (activeOnly ? "WHERE is_active=1 " : "") + "ORDER BY sort_order,name,id")) {
            while (c.moveToNext()) {
                Models.PosModifier m = new Models.PosModifier();
                m.id = integer(c, "id"); m.modifierType = text(c, "modifier_type");
                m.modifierCode = text(c, "modifier_code"); m.name = text(c, "name");
                m.priceDelta = real(c, "price_delta"); m.taxRate = real(c, "tax_rate");
                m.buttonColor = text(c, "button_color"); m.sortOrder = integer(c, "sort_order");
                // As with products, loadedStock keeps the value as read while currentStock may be
                // edited.
                m.currentStock = m.loadedStock = real(c, "current_stock");
                m.minimumStockLevel = real(c, "minimum_stock_level");
                m.allowNegativeStock = integer(c, "allow_negative_stock") != 0;
                m.allowDiscount = integer(c, "allow_discount") != 0;
                m.deductStockWhenSold = integer(c, "deduct_stock_when_sold") != 0;
                m.isActive = integer(c, "is_active") != 0;
                out.add(m);
            }
        }
        return out;
    }

    // ---- Floor plan, tables and takeaway checks ----

    /** The saved plan, or one empty default area when none has been saved yet. */
    public synchronized JSONObject loadFloorPlan() throws JSONException {
        // An empty string stands for "never saved"; setting also gives it for a stored NULL.
        String saved = setting(FLOOR_PLAN_KEY, "");
        // A stored plan is re-validated on each read, so an older or hand-edited value is
        // normalised before use.
        if (!saved.isEmpty()) return FloorPlan.validate(new JSONObject(saved));
        // Default: one area with id "main", named "Main", with no tables, and set as the default
        // area.
        return FloorPlan.validate(new JSONObject().put("default_area", "main").put("areas", new JSONArray()
                .put(new JSONObject().put("id", "main").put("name", "Main").put("tables", new JSONArray()))));
    }

    /**
     * Validates the plan first, then creates the tables staged in _new_tables and stores the
     * cleaned plan in one transaction. The returned plan has no _new_tables.
     */
    public synchronized JSONObject saveFloorPlan(JSONObject plan) throws JSONException {
        // Validation runs before any write, so a plan it rejects leaves both the tables and the
        // stored plan unchanged.
        JSONObject valid = FloorPlan.validate(plan);
        // _new_tables is read from the plan as passed in, since the validated copy does not carry
        // it.
        JSONArray created = plan.optJSONArray("_new_tables");
        core.beginTransaction();
        try {
            for (int i = 0; created != null && i < created.length(); i++) {
                JSONObject table = created.getJSONObject(i);
                // A plain INSERT. An id already present in restaurant_tables fails its primary
                // key, the transaction rolls back and the plan is not stored either.
                core.execSQL("INSERT INTO restaurant_tables(id,table_name,area_name) VALUES(?,?,?)",
                        new Object[]{table.getInt("id"), table.getString("table_name"), table.optString("area_name")});
            }
            // INSERT OR REPLACE keeps a single row under the key whether or not a plan was saved
            // before.
            core.execSQL("INSERT OR REPLACE INTO app_settings(k,v) VALUES(?,?)", new Object[]{FLOOR_PLAN_KEY, valid.toString()});
            core.setTransactionSuccessful();
        } finally { core.endTransaction(); }
        // Notifies whenever _new_tables was present, even as an empty array; a plan-only save does
        // not notify.
        if (created != null) GroupChangeBus.changed();
        return valid;
    }

    /** Every restaurant table with its oldest open or stored bill and that bill's unpaid amount. */
    public synchronized List<Models.TableSummary> loadRestaurantTables() {
        // Keyed by table id so bills can be matched in constant time; insertion order keeps the id
        // order of the query.
        Map<Integer, Models.TableSummary> tables = new LinkedHashMap<>();
        try (Cursor c = query(core, "SELECT * FROM restaurant_tables ORDER BY id")) {
            while (c.moveToNext()) {
                Models.TableSummary t = new Models.TableSummary();
                t.id = integer(c, "id"); t.tableName = text(c, "table_name");
                t.areaName = text(c, "area_name"); t.seats = integer(c, "seats");
                tables.put(t.id, t);
            }
        }
        // The unpaid amount is the bill total minus the sum of its tenders, 0 when there are none.
        // Bills come oldest first by id.
        try (Cursor c = query(sales, "SELECT b.id,b.bill_no,b.table_id,b.customer_name,b.location_name,b.total-" + PAID + " FROM bills b WHERE b.table_id>0 AND b.status IN " + ACTIVE + " ORDER BY b.id")) {
            while (c.moveToNext()) {
                Models.TableSummary t = tables.get(c.getInt(2));
                // Bills for a table id missing from core are skipped. A table that already has a
                // bill keeps it, so the oldest wins: table 4 with bills 10 and 12 shows bill 10.
                if (t == null || t.activeBillId > 0) continue;
                t.activeBillId = c.getInt(0); t.activeBillNo = c.getInt(1); t.customerName = c.getString(3);
                t.locationName = c.getString(4); t.balance = c.getDouble(5);
            }
        }
        return new ArrayList<>(tables.values());
    }

    /** Takeaway checks whose bill is still open or stored, with the bill's total and paid amount. */
    public synchronized JSONArray loadTakeawayChecks() throws JSONException {
        JSONArray out = new JSONArray();
        // The inner join drops checks whose bill no longer exists or is no longer OPEN or STORED.
        // Results are in check-number order.
        try (Cursor c = query(sales, "SELECT t.*,b.total," + PAID + " AS paid_amount FROM takeaway_checks t JOIN bills b ON b.id=t.bill_id WHERE b.status IN " + ACTIVE + " ORDER BY t.check_number,t.id")) {
            while (c.moveToNext()) {
                out.put(new JSONObject().put("check_number", integer(c, "check_number")).put("customer_name", text(c, "customer_name"))
                        .put("source", text(c, "source")).put("fulfilment", text(c, "fulfilment")).put("notes", text(c, "notes"))
                        .put("created_at", text(c, "created_at")).put("total", real(c, "total"))
                        .put("paid_amount", real(c, "paid_amount")).put("bill_id", integer(c, "bill_id")));
            }
        }
        return out;
    }

    /**
     * Open and stored orders that other tills of the bound group scope published; empty until the
     * LAN sync binds a scope (GroupStockStore.bind records scope and device).
     */
    public synchronized JSONArray sharedGroupOrders() throws JSONException {
        JSONArray out = new JSONArray();
        String scope = "", device = "";
        // Reads the single row with id 1 that group stock binding writes. Before any bind there is
        // no row and scope stays empty.
        try (Cursor c = query(catalog, "SELECT scope,device FROM group_stock_meta WHERE id=1")) {
            if (c.moveToFirst()) { scope = c.getString(0); device = c.getString(1); }
        }
        // No bound scope means no group, so the replica store is not queried.
        if (scope.isEmpty()) return out;
        JSONArray orders = replicas.activeOrders(scope);
        for (int i = 0; i < orders.length(); i++) {
            // Orders owned by this device are left out, so the result holds only other tills'
            // orders.
            if (!device.equals(orders.getJSONObject(i).optString("owner"))) out.put(orders.getJSONObject(i));
        }
        return out;
    }

    // ---- Bills and printing ----

    /** An open or stored bill; null once it is gone, paid, closed or cancelled. */
    public synchronized Models.BillSummary loadBillSummary(int billId) {
        // Only OPEN or STORED bills qualify.
        return bill(billId, true);
    }

    /** A bill whatever its status, such as one just paid for its receipt; null once it is gone. */
    public synchronized Models.BillSummary loadBill(int billId) {
        // No status filter, so paid, closed and transferred bills are returned too.
        return bill(billId, false);
    }

    /**
     * Both public loaders share this query; activeOnly adds the ACTIVE status filter. check_no is
     * 0 when the bill has no takeaway check.
     */
    private Models.BillSummary bill(int billId, boolean activeOnly) {
        try (Cursor c = query(sales, "SELECT b.*," + PAID + " AS paid,COALESCE((SELECT check_number FROM takeaway_checks WHERE bill_id=b.id),0) AS check_no FROM bills b WHERE b.id=?"
                + (activeOnly ? " AND b.status IN " + ACTIVE : ""), billId)) {
            if (!c.moveToFirst()) return null;
            Models.BillSummary b = new Models.BillSummary();
            b.id = billId; b.billNo = integer(c, "bill_no"); b.displayBillNo = integer(c, "display_bill_no");
            b.userId = integer(c, "user_id"); b.userName = text(c, "user_name"); b.status = text(c, "status");
            b.openedAt = text(c, "opened_at"); b.closedAt = text(c, "closed_at"); b.paymentMethod = text(c, "payment_method");
            b.subtotal = real(c, "subtotal"); b.tax = real(c, "tax"); b.discountAmount = real(c, "discount_amount");
            b.discountCaption = text(c, "discount_caption"); b.checkNumber = integer(c, "check_no");
            b.covers = integer(c, "covers"); b.notes = text(c, "notes"); b.externalOrderNumber = text(c, "external_order_number");
            b.customerName = text(c, "customer_name"); b.locationId = integer(c, "location_id");
            b.locationName = text(c, "location_name"); b.currencyCode = text(c, "currency_code");
            b.tableId = integer(c, "table_id"); b.tableName = text(c, "table_name"); b.total = real(c, "total");
            // Derived, not stored: a total of 20.00 with 12.50 tendered gives a balanceDue of
            // 7.50. A refund tender is negative and raises it.
            b.paidAmount = real(c, "paid"); b.balanceDue = b.total - b.paidAmount;
            return b;
        }
    }

    /** The bill's lines in entry order, each with its modifiers. */
    public synchronized List<Models.BillLine> loadBillLines(int billId) {
        // Lines are read first and their modifiers afterwards, one query per line, so the line
        // cursor is closed before the modifier reads.
        List<Models.BillLine> out = new ArrayList<>();
        try (Cursor c = query(sales, "SELECT * FROM bill_lines WHERE bill_id=? ORDER BY id", billId)) {
            while (c.moveToNext()) {
                Models.BillLine l = new Models.BillLine();
                l.id = integer(c, "id"); l.productId = integer(c, "product_id"); l.qty = real(c, "qty");
                l.unitPrice = real(c, "unit_price"); l.lineTotal = real(c, "line_total");
                l.discountAmount = real(c, "discount_amount"); l.taxRate = real(c, "tax_rate");
                l.originalSaleLineId = integer(c, "original_sale_line_id");
                l.stockDisposition = text(c, "stock_disposition"); l.productName = text(c, "product_name");
                l.stockMultiplier = real(c, "stock_multiplier"); l.discountCaption = text(c, "discount_caption");
                out.add(l);
            }
        }
        for (Models.BillLine l : out) {
            try (Cursor c = query(sales, "SELECT * FROM bill_line_modifiers WHERE bill_line_id=? ORDER BY id", l.id)) {
                while (c.moveToNext()) {
                    Models.BillLineModifier m = new Models.BillLineModifier();
                    m.id = integer(c, "id"); m.billLineId = l.id; m.modifierId = integer(c, "modifier_id");
                    m.modifierCode = text(c, "modifier_code"); m.modifierName = text(c, "modifier_name");
                    m.qty = real(c, "qty"); m.priceDelta = real(c, "price_delta"); m.lineTotal = real(c, "line_total");
                    l.modifiers.add(m);
                    // modifierTotal is the sum of the modifier line totals: 0.50 and 1.00 give
                    // 1.50. It stays 0 for a line without modifiers.
                    l.modifierTotal += m.lineTotal;
                }
            }
        }
        return out;
    }

    public synchronized List<Models.BillTender> loadBillTenders(int billId) {
        List<Models.BillTender> out = new ArrayList<>();
        // Id order is the order in which tenders were added; negative refund tenders are included
        // as stored.
        try (Cursor c = query(sales, "SELECT * FROM bill_tenders WHERE bill_id=? ORDER BY id", billId)) {
            while (c.moveToNext()) {
                Models.BillTender t = new Models.BillTender();
                t.id = integer(c, "id"); t.billId = billId; t.tenderCode = text(c, "tender_code");
                t.tenderCaption = text(c, "tender_caption"); t.amount = real(c, "amount"); t.createdAt = text(c, "created_at");
                out.add(t);
            }
        }
        return out;
    }

    public synchronized List<Models.CardPaymentRecord> loadCardPaymentsForBill(int billId) {
        List<Models.CardPaymentRecord> out = new ArrayList<>();
        // All of the bill's card rows, whatever their status, in the order they were recorded.
        try (Cursor c = query(sales, "SELECT * FROM card_payment_transactions WHERE bill_id=? ORDER BY id", billId)) {
            while (c.moveToNext()) {
                Models.CardPaymentRecord r = new Models.CardPaymentRecord();
                r.id = integer(c, "id"); r.billId = billId; r.billNo = integer(c, "bill_no");
                r.saleId = integer(c, "sale_id"); r.saleNo = integer(c, "sale_no"); r.environment = text(c, "environment");
                r.provider = text(c, "provider"); r.amount = real(c, "amount"); r.gratuityAmount = real(c, "gratuity_amount");
                r.refundedAmount = real(c, "refunded_amount"); r.currency = text(c, "currency");
                r.sumUpTransactionId = text(c, "sumup_transaction_id"); r.transactionCode = text(c, "transaction_code");
                r.foreignTransactionId = text(c, "foreign_transaction_id"); r.checkoutId = text(c, "checkout_id");
                r.clientTransactionId = text(c, "client_transaction_id"); r.status = text(c, "status");
                r.message = text(c, "message"); r.createdAt = text(c, "created_at");
                out.add(r);
            }
        }
        return out;
    }

    /**
     * The bill package StoredBillPrint reads (and that other tills receive as an order's payload):
     * bill, lines with modifiers, tenders, card payments, takeaway check, clerk and till name.
     */
    public synchronized JSONObject tableBillPrintSnapshot(int billId) throws JSONException {
        // Any status is accepted, so a just-paid or transferred bill can still be printed or
        // published.
        Models.BillSummary b = bill(billId, false);
        if (b == null) throw new IllegalStateException("This order is no longer available.");
        // source_bill_no prefers the display number when it is positive: display 0 with bill_no 57
        // gives 57. The till name comes from loadPreferences, which re-enters this manager's
        // monitor on the same thread.
        JSONObject out = new JSONObject().put("bill", new JSONObject().put("source_bill_no", b.displayBillNo > 0 ? b.displayBillNo : b.billNo)
                .put("table_name", b.tableName).put("customer_name", b.customerName).put("covers", b.covers)
                .put("opened_at", b.openedAt).put("notes", b.notes).put("external_order_number", b.externalOrderNumber)
                .put("location_name", b.locationName).put("currency_code", b.currencyCode)
                .put("discount_amount", b.discountAmount).put("discount_caption", b.discountCaption)
                .put("subtotal", b.subtotal).put("tax", b.tax).put("total", b.total))
                .put("clerk_name", b.userName).put("till_name", loadPreferences().tillName);
        JSONArray lines = new JSONArray();
        // Each line carries its modifiers as a nested array; importOrder reads these same keys
        // back.
        for (Models.BillLine l : loadBillLines(billId)) {
            JSONArray mods = new JSONArray();
            for (Models.BillLineModifier m : l.modifiers) mods.put(new JSONObject().put("modifier_id", m.modifierId)
                    .put("modifier_code", m.modifierCode).put("modifier_name", m.modifierName).put("qty", m.qty)
                    .put("price_delta", m.priceDelta).put("line_total", m.lineTotal));
            lines.put(new JSONObject().put("product_id", l.productId).put("product_name", l.productName).put("qty", l.qty)
                    .put("unit_price", l.unitPrice).put("stock_multiplier", l.stockMultiplier).put("tax_rate", l.taxRate)
                    .put("discount_amount", l.discountAmount).put("discount_caption", l.discountCaption)
                    .put("line_total", l.lineTotal).put("original_sale_line_id", l.originalSaleLineId).put("modifiers", mods));
        }
        JSONArray tenders = new JSONArray();
        // Only code, caption and amount travel with a tender; ids and times stay local.
        for (Models.BillTender t : loadBillTenders(billId)) tenders.put(new JSONObject().put("tender_code", t.tenderCode)
                .put("tender_caption", t.tenderCaption).put("amount", t.amount));
        JSONArray cards = new JSONArray();
        // A card payment travels with this subset of fields only; importOrder does not read
        // card_payments back.
        for (Models.CardPaymentRecord r : loadCardPaymentsForBill(billId)) cards.put(new JSONObject().put("provider", r.provider)
                .put("status", r.status).put("amount", r.amount).put("gratuity_amount", r.gratuityAmount)
                .put("transaction_code", r.transactionCode).put("sumup_transaction_id", r.sumUpTransactionId)
                .put("checkout_id", r.checkoutId).put("client_transaction_id", r.clientTransactionId));
        out.put("lines", lines).put("tenders", tenders).put("card_payments", cards);
        // Only the oldest check by id is included, as a takeaway object.
        try (Cursor c = query(sales, "SELECT check_number,fulfilment FROM takeaway_checks WHERE bill_id=? ORDER BY id LIMIT 1", billId)) {
            if (c.moveToFirst()) out.put("takeaway", new JSONObject().put("check_number", c.getInt(0)).put("fulfilment", c.getString(1)));
        }
        return out;
    }

    /** Records an online order's print outcome; the order is no longer waiting to be printed. */
    public synchronized void finishOnlineOrderPrint(int billId, boolean succeeded, String result) {
        // Creates the row with the default PENDING state when none exists, so the update below
        // works for an order that was never queued. The two statements are not in one transaction.
        sales.execSQL("INSERT OR IGNORE INTO online_order_receipts(local_bill_id) VALUES(?)", new Object[]{billId});
        sales.execSQL("UPDATE online_order_receipts SET print_state=?,print_result=?,updated_at=datetime('now') WHERE local_bill_id=?",
                new Object[]{succeeded ? "PRINTED" : "FAILED", result, billId});
    }

    // ---- Kitchen dispatch: a job per ticket, PENDING -> UNKNOWN while printing -> DONE ----

    /** Jobs of the bill not yet DONE, oldest first. */
    public synchronized List<KitchenDispatchBatch> loadOutstandingKitchenDispatch(int billId) {
        // Covers both PENDING and UNKNOWN jobs, oldest first.
        return jobs("bill_id=? AND state<>'DONE'", billId);
    }

    /** Jobs whose output is uncertain: a failed or interrupted print. */
    public synchronized List<KitchenDispatchBatch> loadKitchenDispatchWarnings(int billId) {
        return jobs("bill_id=? AND state='UNKNOWN'", billId);
    }

    /**
     * The where fragment is spliced into the SQL and must name kitchen_dispatch_jobs columns. Only
     * the summary fields are read, not the delta.
     */
    private List<KitchenDispatchBatch> jobs(String where, Object... args) {
        List<KitchenDispatchBatch> out = new ArrayList<>();
        try (Cursor c = query(sales, "SELECT id,bill_id,target_key,state,message FROM kitchen_dispatch_jobs WHERE " + where + " ORDER BY id", args)) {
            while (c.moveToNext()) {
                KitchenDispatchBatch batch = new KitchenDispatchBatch();
                batch.jobId = c.getLong(0); batch.billId = c.getInt(1); batch.targetKey = c.getString(2);
                batch.state = c.getString(3); batch.warning = c.getString(4);
                out.add(batch);
            }
        }
        return out;
    }

    /**
     * Compares the bill's current kitchen snapshot (lines keyed by PLU code, kitchen messages)
     * with what this target was last sent, and queues a PENDING job for the difference. The
     * stored snapshot moves on with the job, so the next call queues only later changes.
     */
    public synchronized void prepareKitchenDispatch(int billId, String targetKey, String creator) {
        // A missing bill queues nothing and does not throw.
        Models.BillSummary bill = bill(billId, false);
        if (bill == null) return;
        // The creator name replaces the clerk only in this snapshot; the bill row itself is not
        // changed.
        if (creator != null && !creator.trim().isEmpty()) bill.userName = creator.trim();
        List<Models.BillLine> lines = loadBillLines(billId);
        List<String> codes = new ArrayList<>(), messages = new ArrayList<>();
        // codes stays aligned index for index with lines. A product missing from the catalog
        // contributes an empty code and still keeps its place.
        for (Models.BillLine line : lines) {
            try (Cursor c = query(catalog, "SELECT plu_code FROM products WHERE id=?", line.productId)) {
                codes.add(c.moveToFirst() ? c.getString(0) : "");
            }
        }
        try (Cursor c = query(sales, "SELECT message FROM bill_kitchen_messages WHERE bill_id=? ORDER BY id", billId)) {
            while (c.moveToNext()) messages.add(c.getString(0));
        }
        // Reading the last snapshot and writing the job and the new snapshot happen in one
        // transaction, so they cannot drift apart.
        sales.beginTransaction();
        try {
            // With no stored snapshot, previous stays empty, so the first dispatch to a target
            // carries the whole bill.
            JSONObject current = KitchenDispatchPolicy.snapshot(bill, lines, codes, messages), previous = new JSONObject();
            try (Cursor c = query(sales, "SELECT snapshot FROM kitchen_dispatch_state WHERE bill_id=? AND target_key=?", billId, targetKey)) {
                if (c.moveToFirst()) previous = new JSONObject(c.getString(0));
            }
            // A stored snapshot the policy rejects throws JSONException, which the catch below
            // turns into an IllegalStateException; the transaction then rolls back.
            KitchenDispatchPolicy.validateSnapshot(previous);
            JSONObject delta = KitchenDispatchPolicy.delta(previous, current);
            // An empty delta queues no job and leaves the stored snapshot as it is.
            if (!KitchenDispatchPolicy.empty(delta)) {
                sales.execSQL("INSERT INTO kitchen_dispatch_jobs(bill_id,target_key,delta,creator) VALUES(?,?,?,?)",
                        new Object[]{billId, targetKey, delta.toString(), creator == null ? "" : creator});
                sales.execSQL("INSERT OR REPLACE INTO kitchen_dispatch_state(bill_id,target_key,snapshot) VALUES(?,?,?)",
                        new Object[]{billId, targetKey, current.toString()});
            }
            sales.setTransactionSuccessful();
        } catch (JSONException bad) {
            throw new IllegalStateException(bad.getMessage(), bad);
        } finally { sales.endTransaction(); }
    }

    /** The oldest unfinished job for the target with its ticket content, or null when none is left. */
    public synchronized KitchenDispatchBatch loadNextKitchenDispatch(int billId, String targetKey) throws JSONException {
        // state<>'DONE' includes UNKNOWN jobs, so an uncertain job stays at the head of its
        // target's queue until it is retried or completed. claimKitchenDispatch refuses it while
        // it is UNKNOWN.
        try (Cursor c = query(sales, "SELECT id,state,message,delta FROM kitchen_dispatch_jobs WHERE bill_id=? AND target_key=? AND state<>'DONE' ORDER BY id LIMIT 1", billId, targetKey)) {
            if (!c.moveToFirst()) return null;
            KitchenDispatchBatch batch = new KitchenDispatchBatch();
            batch.jobId = c.getLong(0); batch.billId = billId; batch.targetKey = targetKey;
            batch.state = c.getString(1); batch.warning = c.getString(2);
            // The stored delta is parsed into the batch's ticket fields; malformed JSON throws
            // JSONException.
            KitchenDispatchPolicy.readDelta(new JSONObject(c.getString(3)), batch);
            return batch;
        }
    }

    /**
     * Atomically takes a PENDING job for printing. It is marked UNKNOWN until completed, so a
     * print cut off by a crash is reported as uncertain rather than printed twice.
     */
    public synchronized boolean claimKitchenDispatch(long jobId) {
        // The state='PENDING' condition turns the update into a compare-and-set: of two claims on
        // the same job, only one changes a row.
        try (SQLiteStatement claim = sales.compileStatement("UPDATE kitchen_dispatch_jobs SET state='UNKNOWN',message='Print started; its result was not recorded.',updated_at=datetime('now') WHERE id=? AND state='PENDING'")) {
            claim.bindLong(1, jobId);
            // Exactly one changed row means this caller owns the print; 0 means the job is missing
            // or is no longer PENDING.
            return claim.executeUpdateDelete() == 1;
        }
    }

    public synchronized void completeKitchenDispatch(long jobId, boolean ok, String message) {
        // No state check: any job can be marked DONE, or UNKNOWN on failure. A null message is
        // stored as an empty string.
        sales.execSQL("UPDATE kitchen_dispatch_jobs SET state=?,message=?,updated_at=datetime('now') WHERE id=?",
                new Object[]{ok ? "DONE" : "UNKNOWN", message == null ? "" : message, jobId});
    }

    /** Puts an uncertain job back in the queue after the operator checked the kitchen. */
    public synchronized void retryKitchenDispatch(long jobId) {
        // Only UNKNOWN jobs move back to PENDING; for a DONE or PENDING job this changes nothing.
        sales.execSQL("UPDATE kitchen_dispatch_jobs SET state='PENDING',message='',updated_at=datetime('now') WHERE id=? AND state='UNKNOWN'", new Object[]{jobId});
    }

    // ---- Card payments ----

    /** The active card marker from app_settings pending_card_* and pending_dojo_*; never null. */
    public synchronized Models.PendingCardPayment loadPendingCardPayment() {
        Map<String, String> values = new LinkedHashMap<>();
        // All marker keys are collected into a map, so pending works on its keys alone. With no
        // rows the result is an inactive default payment.
        try (Cursor c = query(core, "SELECT k,v FROM app_settings WHERE k LIKE 'pending_card_%' OR k LIKE 'pending_dojo_%'")) {
            while (c.moveToNext()) values.put(c.getString(0), c.getString(1));
        }
        return pending(values);
    }

    /** One payment per deferred_dojo_payments attempt_key, built from the same keys. */
    public synchronized List<Models.PendingCardPayment> loadDeferredDojoPayments() {
        Map<String, Map<String, String>> attempts = new LinkedHashMap<>();
        // Rows are grouped by attempt_key; ordering by key keeps the attempts in a stable order.
        try (Cursor c = query(core, "SELECT attempt_key,k,v FROM deferred_dojo_payments ORDER BY attempt_key,k")) {
            while (c.moveToNext()) attempts.computeIfAbsent(c.getString(0), k -> new LinkedHashMap<>()).put(c.getString(1), c.getString(2));
        }
        List<Models.PendingCardPayment> out = new ArrayList<>();
        for (Map<String, String> values : attempts.values()) out.add(pending(values));
        return out;
    }

    /**
     * Maps marker keys to a payment. active is true only for exactly "1". Provider and currency
     * keep the model defaults when missing; the other text fields become "". Numeric fields go
     * through number, so "42" gives 42 and a missing or unreadable value gives 0.
     */
    private static Models.PendingCardPayment pending(Map<String, String> v) {
        Models.PendingCardPayment p = new Models.PendingCardPayment();
        p.active = "1".equals(v.get("pending_card_active"));
        p.provider = v.getOrDefault("pending_card_provider", p.provider);
        p.billId = (int) number(v.get("pending_card_bill_id"));
        p.billNo = (int) number(v.get("pending_card_bill_no"));
        p.amount = number(v.get("pending_card_amount"));
        p.currency = v.getOrDefault("pending_card_currency", p.currency);
        p.foreignTransactionId = v.getOrDefault("pending_card_foreign_transaction_id", "");
        p.checkoutId = v.getOrDefault("pending_card_checkout_id", "");
        p.clientTransactionId = v.getOrDefault("pending_card_client_transaction_id", "");
        p.createdAt = v.getOrDefault("pending_card_created_at", "");
        p.sumUpMerchantCode = v.getOrDefault("pending_card_sumup_merchant_code", "");
        p.dojoPhase = v.getOrDefault("pending_dojo_phase", "");
        p.dojoAccount = v.getOrDefault("pending_dojo_account", "");
        p.dojoTerminal = v.getOrDefault("pending_dojo_terminal", "");
        p.dojoPreviousSessions = v.getOrDefault("pending_dojo_previous_sessions", "");
        p.dojoEnvironment = v.getOrDefault("pending_dojo_environment", "");
        p.dojoCloseTestBill = "1".equals(v.get("pending_dojo_close_test_bill"));
        return p;
    }

    /** Blank or unreadable text counts as 0. */
    private static double number(String text) {
        // " 12.5 " gives 12.5 after trimming, while null, "" and "abc" give 0. Callers that cast
        // to int truncate, so "30.9" becomes 30.
        try { return text == null ? 0 : Double.parseDouble(text.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Replaces the active card marker with this payment: every key loadPendingCardPayment reads,
     * written in one transaction.
     */
    public synchronized void savePendingCardPayment(Models.PendingCardPayment p) {
        // Every key pending reads is written, in pairs bound as k and v. The flags are stored as
        // "1" or "0" and the numbers through String.valueOf.
        Object[][] values = {{"pending_card_active", p.active ? "1" : "0"}, {"pending_card_provider", p.provider},
                {"pending_card_bill_id", String.valueOf(p.billId)}, {"pending_card_bill_no", String.valueOf(p.billNo)},
                {"pending_card_amount", String.valueOf(p.amount)}, {"pending_card_currency", p.currency},
                {"pending_card_foreign_transaction_id", p.foreignTransactionId}, {"pending_card_checkout_id", p.checkoutId},
                {"pending_card_client_transaction_id", p.clientTransactionId}, {"pending_card_created_at", p.createdAt},
                {"pending_dojo_phase", p.dojoPhase}, {"pending_dojo_account", p.dojoAccount},
                {"pending_dojo_terminal", p.dojoTerminal}, {"pending_dojo_previous_sessions", p.dojoPreviousSessions},
                {"pending_dojo_environment", p.dojoEnvironment}, {"pending_dojo_close_test_bill", p.dojoCloseTestBill ? "1" : "0"},
                {"pending_card_sumup_merchant_code", p.sumUpMerchantCode}};
        core.beginTransaction();
        try {
            // Runs inside this transaction on the same connection, so the delete and the inserts
            // commit together. Plain INSERTs cannot collide because every key was just removed.
            clearPendingCardPayment();
            for (Object[] value : values) core.execSQL("INSERT INTO app_settings(k,v) VALUES(?,?)", value);
            core.setTransactionSuccessful();
        } finally { core.endTransaction(); }
    }

    public synchronized void clearPendingCardPayment() {
        // Removes both the pending_card_* and pending_dojo_* keys, leaving no partial marker.
        core.execSQL("DELETE FROM app_settings WHERE k LIKE 'pending_card_%' OR k LIKE 'pending_dojo_%'");
    }

    /**
     * Records a captured card payment on its bill in one transaction: the card_payment_transactions
     * row and a CARD tender of the payment amount (a gratuity stays on the card row), so the
     * balance falls; when none is left due the bill is PAID, closed at the payment time. A
     * reference already recorded is not added twice; a blank one never counts as recorded. Then
     * the pending marker is cleared.
     */
    public synchronized void recordCardPayment(Models.PendingCardPayment p, double gratuity, String transactionCode,
                                               String tenderCaption, long atMillis) {
        sales.beginTransaction();
        try {
            // The duplicate check is by foreign_transaction_id. A blank reference skips the check
            // and always inserts. A repeated non-blank one inserts nothing, yet the transaction
            // still commits and the marker is cleared below.
            if (p.foreignTransactionId == null || p.foreignTransactionId.trim().isEmpty()
                    || scalar(sales, "SELECT COUNT(*) FROM card_payment_transactions WHERE foreign_transaction_id=?", p.foreignTransactionId) == 0) {
                // atMillis is turned into whole seconds for datetime(...,'unixepoch'): 90,500 ms
                // gives 90 s, and the remainder is dropped. The environment column takes the
                // marker's dojoEnvironment.
                sales.execSQL("INSERT INTO card_payment_transactions(bill_id,bill_no,environment,provider,amount,gratuity_amount,currency,transaction_code,foreign_transaction_id,checkout_id,client_transaction_id,status,created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,'SUCCESSFUL',datetime(?,'unixepoch'))",
                        new Object[]{p.billId, p.billNo, p.dojoEnvironment, p.provider, p.amount, gratuity, p.currency, transactionCode,
                                p.foreignTransactionId, p.checkoutId, p.clientTransactionId, atMillis / 1000});
                // The tender is the payment amount without the gratuity, so a gratuity does not
                // reduce the balance.
                sales.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,tender_caption,amount,created_at) VALUES(?,'CARD',?,?,datetime(?,'unixepoch'))",
                        new Object[]{p.billId, tenderCaption, p.amount, atMillis / 1000});
                // The bill becomes PAID when total minus all tenders, including the one just
                // added, is below 0.005: a total of 10.00 with 9.996 tendered leaves 0.004 and
                // closes it. An overpayment is negative and closes it too.
                sales.execSQL("UPDATE bills SET status='PAID',closed_at=datetime(?,'unixepoch') WHERE id=? AND total-(SELECT SUM(amount) FROM bill_tenders WHERE bill_id=?)<0.005",
                        new Object[]{atMillis / 1000, p.billId, p.billId});
            }
            sales.setTransactionSuccessful();
        } finally { sales.endTransaction(); }
        // Runs after the sales transaction, on core; the two files do not share a transaction.
        clearPendingCardPayment();
    }

    /** The card provider settings, kept in app_settings under TillSettingsBackup.DEVICE_KEYS names. */
    public synchronized Models.CardPaymentSettings loadCardPaymentSettings() {
        Models.CardPaymentSettings s = new Models.CardPaymentSettings();
        // Each key keeps the model default only when it is missing or NULL.
        s.activeProvider = setting("active_card_provider", s.activeProvider);
        s.dojoEnabled = flag("dojo_enabled"); s.sumUpEnabled = flag("sumup_enabled");
        s.worldpayIpsEnabled = flag("worldpay_ips_enabled"); s.onlineCheckoutEnabled = flag("sumup_online_checkout_enabled");
        s.dojoApiKey = setting("dojo_api_key", s.dojoApiKey); s.dojoCurrency = setting("dojo_currency", s.dojoCurrency);
        s.dojoEnvironment = setting("dojo_environment", s.dojoEnvironment);
        // Numeric settings go through number, so stored unreadable text gives 0, not the default;
        // only a missing key keeps the default.
        s.dojoPollTimeoutSeconds = (int) number(setting("dojo_poll_timeout_seconds", String.valueOf(s.dojoPollTimeoutSeconds)));
        s.dojoResellerId = setting("dojo_reseller_id", s.dojoResellerId); s.dojoTerminalId = setting("dojo_terminal_id", s.dojoTerminalId);
        s.onlineOrderImportUrl = setting("online_order_import_url", s.onlineOrderImportUrl);
        s.onlineOrderSharedSecret = setting("online_order_shared_secret", s.onlineOrderSharedSecret);
        s.sumUpAffiliateKey = setting("sumup_affiliate_key", s.sumUpAffiliateKey); s.sumUpApiKey = setting("sumup_api_key", s.sumUpApiKey);
        s.sumUpAppId = setting("sumup_app_id", s.sumUpAppId); s.sumUpCurrency = setting("sumup_currency", s.sumUpCurrency);
        s.sumUpDescription = setting("sumup_description", s.sumUpDescription);
        s.sumUpIntegrationMode = setting("sumup_integration_mode", s.sumUpIntegrationMode);
        s.sumUpMerchantCode = setting("sumup_merchant_code", s.sumUpMerchantCode);
        s.sumUpMinorUnit = (int) number(setting("sumup_minor_unit", String.valueOf(s.sumUpMinorUnit)));
        s.onlineCheckoutRedirectUrl = setting("sumup_online_redirect_url", s.onlineCheckoutRedirectUrl);
        s.onlineCheckoutReturnUrl = setting("sumup_online_return_url", s.onlineCheckoutReturnUrl);
        s.sumUpPollIntervalSeconds = (int) number(setting("sumup_poll_interval_seconds", String.valueOf(s.sumUpPollIntervalSeconds)));
        s.sumUpPollTimeoutSeconds = (int) number(setting("sumup_poll_timeout_seconds", String.valueOf(s.sumUpPollTimeoutSeconds)));
        s.sumUpReaderId = setting("sumup_reader_id", s.sumUpReaderId); s.sumUpReturnUrl = setting("sumup_return_url", s.sumUpReturnUrl);
        s.worldpayIpsConnectTimeoutSeconds = (int) number(setting("worldpay_ips_connect_timeout_seconds", String.valueOf(s.worldpayIpsConnectTimeoutSeconds)));
        s.worldpayIpsConnectionMode = setting("worldpay_ips_connection_mode", s.worldpayIpsConnectionMode);
        s.worldpayIpsCurrency = setting("worldpay_ips_currency", s.worldpayIpsCurrency);
        s.worldpayIpsEnvironment = setting("worldpay_ips_environment", s.worldpayIpsEnvironment);
        s.worldpayIpsHost = setting("worldpay_ips_host", s.worldpayIpsHost);
        s.worldpayIpsPaypointId = setting("worldpay_ips_paypoint_id", s.worldpayIpsPaypointId);
        s.worldpayIpsPaypointReference = setting("worldpay_ips_paypoint_reference", s.worldpayIpsPaypointReference);
        s.worldpayIpsPort = (int) number(setting("worldpay_ips_port", String.valueOf(s.worldpayIpsPort)));
        s.worldpayIpsPosId = setting("worldpay_ips_pos_id", s.worldpayIpsPosId);
        s.worldpayIpsPosReference = setting("worldpay_ips_pos_reference", s.worldpayIpsPosReference);
        s.worldpayIpsResponseTimeoutSeconds = (int) number(setting("worldpay_ips_response_timeout_seconds", String.valueOf(s.worldpayIpsResponseTimeoutSeconds)));
        return s;
    }

    /** Device flags are saved as text: "true" or "1" is on. */
    private boolean flag(String key) {
        // "TRUE" and "1" are on; "yes", "0" and a missing key are off.
        String value = setting(key, "").trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * The refund operation still open for this card payment (PENDING or REQUESTED), so a rerun
     * carries on with the same key; otherwise a new PENDING row with a fresh key.
     */
    public synchronized DojoRefundOperation.Record openCardRefund(int cardPaymentId, int refundBillId, double amount) {
        // The newest open refund for the card payment is reused by id, and the amount and refund
        // bill passed now are ignored for it.
        try (Cursor c = query(sales, "SELECT id FROM card_payment_refunds WHERE card_payment_id=? AND status IN ('PENDING','REQUESTED') ORDER BY id DESC LIMIT 1", cardPaymentId)) {
            if (c.moveToFirst()) return loadCardRefund(c.getInt(0));
        }
        ContentValues row = new ContentValues();
        row.put("refund_bill_id", refundBillId); row.put("card_payment_id", cardPaymentId); row.put("amount", amount);
        // A random key is made only for a new row; baseline_minor keeps its schema default of -1.
        row.put("status", "PENDING"); row.put("refund_key", UUID.randomUUID().toString());
        // The new row is read back, so a new and a resumed refund come back through the same
        // loader.
        return loadCardRefund((int) sales.insertOrThrow("card_payment_refunds", null, row));
    }

    public synchronized DojoRefundOperation.Record loadCardRefund(int id) {
        // An unknown id gives null.
        try (Cursor c = query(sales, "SELECT * FROM card_payment_refunds WHERE id=?", id)) {
            if (!c.moveToFirst()) return null;
            DojoRefundOperation.Record r = new DojoRefundOperation.Record();
            r.id = id; r.key = text(c, "refund_key"); r.refundId = text(c, "provider_refund_id");
            r.status = text(c, "status"); r.baseline = c.getLong(c.getColumnIndexOrThrow("baseline_minor"));
            return r;
        }
    }

    /**
     * Saves the refund row. The save that first marks it SUCCESSFUL also raises the card payment's
     * refunded amount and adds a negative CARD tender on the refund bill (at most the card's own
     * amount, not its gratuity), in the same transaction.
     */
    public synchronized void saveCardRefund(DojoRefundOperation.Record r) {
        sales.beginTransaction();
        try {
            // Decided before the update: the refund completes only when the incoming status is
            // SUCCESSFUL and the stored row is not yet SUCCESSFUL. Saving SUCCESSFUL twice
            // therefore counts the refund once.
            boolean completes = "SUCCESSFUL".equals(r.status)
                    && scalar(sales, "SELECT COUNT(*) FROM card_payment_refunds WHERE id=? AND status='SUCCESSFUL'", r.id) == 0;
            // Key, provider id, status and baseline are written whatever the status, so
            // intermediate states persist as well.
            sales.execSQL("UPDATE card_payment_refunds SET refund_key=?,provider_refund_id=?,status=?,baseline_minor=? WHERE id=?",
                    new Object[]{r.key, r.refundId, r.status, r.baseline, r.id});
            if (completes) {
                // Adds the refund row's stored amount, not a value from the record, to the card
                // payment's refunded total.
                sales.execSQL("UPDATE card_payment_transactions SET refunded_amount=refunded_amount+(SELECT amount FROM card_payment_refunds WHERE id=?) WHERE id=(SELECT card_payment_id FROM card_payment_refunds WHERE id=?)",
                        new Object[]{r.id, r.id});
                // The negative tender is capped at the card's own amount: a 12.00 refund against a
                // 10.00 payment plus 2.00 gratuity adds -10.00. The caption is fixed text.
                sales.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,tender_caption,amount) SELECT r.refund_bill_id,'CARD',?,-MIN(r.amount,c.amount) FROM card_payment_refunds r JOIN card_payment_transactions c ON c.id=r.card_payment_id WHERE r.id=?",
                        new Object[]{"DOJO Card refund", r.id});
            }
            sales.setTransactionSuccessful();
        } finally { sales.endTransaction(); }
    }

    // ---- LAN streams and group replicas ----

    /**
     * Seeds this database's attendance stream once: the till code that writes its events (so a
     * copy restored on another till is seen as someone else's) and a random event generation.
     */
    private void seedLanStream() {
        // INSERT OR IGNORE writes only once, so a later start keeps the origin and generation
        // already stored.
        attendance.execSQL("INSERT OR IGNORE INTO lan_sync_meta(k,v) VALUES('origin_device_id',?)",
                new Object[]{LicenseManager.machineCode(context)});
        // A random UUID with its dashes removed: 32 hex characters.
        attendance.execSQL("INSERT OR IGNORE INTO lan_sync_meta(k,v) VALUES('event_generation',?)",
                new Object[]{UUID.randomUUID().toString().replace("-", "")});
    }

    private String lanMeta(String key) {
        // A missing key gives "", which callers treat as unset.
        try (Cursor c = query(attendance, "SELECT v FROM lan_sync_meta WHERE k=?", key)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private void setLanMeta(String key, String value) {
        // Replaces any earlier value under the key.
        attendance.execSQL("INSERT OR REPLACE INTO lan_sync_meta(k,v) VALUES(?,?)", new Object[]{key, value});
    }

    /**
     * The stream is bound to a site and till group (LanStreamIdentityPolicy: id = site, epoch =
     * group). The first offer of the stored generation binds it; another site or group starts a
     * new generation, so the caller's identity no longer matches until it is read again.
     */
    public synchronized boolean lanAttendanceStreamMatches(String siteId, int tillGroup, String eventGeneration) {
        // A closed manager reports no match rather than throwing.
        if (attendance == null) return false;
        String generation = lanMeta("event_generation");
        LanStreamIdentityPolicy.Decision decision;
        try {
            // A missing epoch parses as 0. The last argument is true only when a generation is
            // stored and equals the caller's.
            decision = LanStreamIdentityPolicy.decide(lanMeta("stream_site_id"), (int) number(lanMeta("stream_epoch")),
                    siteId, tillGroup, !generation.isEmpty() && generation.equals(eventGeneration));
        } catch (IllegalArgumentException invalid) { return false; }
        // An unchanged binding matches only when the caller's generation is the one stored.
        if (decision == LanStreamIdentityPolicy.Decision.UNCHANGED)
            return !generation.isEmpty() && generation.equals(eventGeneration);
        // Any other decision records the site, trimmed, and the group together; a ROTATE also
        // draws a new generation in the same transaction.
        attendance.beginTransaction();
        try {
            setLanMeta("stream_site_id", siteId.trim());
            setLanMeta("stream_epoch", String.valueOf(tillGroup));
            if (decision == LanStreamIdentityPolicy.Decision.ROTATE)
                setLanMeta("event_generation", UUID.randomUUID().toString().replace("-", ""));
            attendance.setTransactionSuccessful();
        } finally { attendance.endTransaction(); }
        // Only INITIAL_BIND returns true. After a ROTATE the caller's generation is stale, so the
        // result is false.
        return decision == LanStreamIdentityPolicy.Decision.INITIAL_BIND;
    }

    /**
     * A stored LanSyncProtocol.ReplayWindow per stream: 1 for a new request, 0 for an exact resend
     * and -1 for blank ids, a sequence below 1, a reused sequence with another digest or a sequence
     * at or below the highest accepted for that sender instance and boot nonce.
     */
    public synchronized long registerLanReplayForStream(String siteId, int tillGroup, String eventGeneration, String senderInstanceId,
                                                        String senderBootNonce, long requestSequence, String sha256Hex) throws JSONException {
        // Blank ids, a missing digest or a sequence below 1 are refused before any read. Site,
        // group and generation are not checked here.
        if (senderInstanceId == null || senderInstanceId.isEmpty() || senderBootNonce == null || senderBootNonce.isEmpty()
                || sha256Hex == null || sha256Hex.isEmpty() || requestSequence <= 0) return -1;
        // The stream and sender columns that identify one replay window, shared by the reads, the
        // insert and the pruning delete.
        String where = " FROM lan_replay WHERE site_id=? AND till_group=? AND event_generation=? AND sender_instance_id=? AND sender_boot_nonce=?";
        try (Cursor c = query(attendance, "SELECT digest" + where + " AND request_seq=?", siteId, tillGroup, eventGeneration,
                senderInstanceId, senderBootNonce, requestSequence)) {
            // The same sequence with the same digest is an exact resend (0); with another digest
            // it is refused (-1).
            if (c.moveToFirst()) return sha256Hex.equals(c.getString(0)) ? 0 : -1;
        }
        // Sequences at or below the highest accepted are refused. With 5..10 stored, 7 with its
        // digest gives 0 above, 11 is accepted, and 3 after pruning is refused here.
        if (requestSequence <= scalar(attendance, "SELECT COALESCE(MAX(request_seq),0)" + where, siteId, tillGroup,
                eventGeneration, senderInstanceId, senderBootNonce)) return -1;
        // Insert first, then prune: accepting sequence 100 deletes sequences up to 36, keeping
        // 37..100.
        attendance.execSQL("INSERT INTO lan_replay(site_id,till_group,event_generation,sender_instance_id,sender_boot_nonce,request_seq,digest) VALUES(?,?,?,?,?,?,?)",
                new Object[]{siteId, tillGroup, eventGeneration, senderInstanceId, senderBootNonce, requestSequence, sha256Hex});
        // Only the last 64 digests per sender boot are kept; older sequences stay refused by the
        // highest one, and an exact resend that old is refused too instead of answered again.
        attendance.execSQL("DELETE" + where + " AND request_seq<=?", new Object[]{siteId, tillGroup, eventGeneration,
                senderInstanceId, senderBootNonce, requestSequence - 64});
        return 1;
    }

    /**
     * Stores the sender's events once each (by event id) and folds every new one into its shift
     * with LanSyncProtocol.AttendanceReducer, replaying the shift's stored events first. Returns
     * the sender generation's gap-free highest sequence (LanSyncProtocol.ContiguousCursor).
     */
    public synchronized long applyLanAttendanceEventsForStream(String siteId, int tillGroup, String eventGeneration, String senderDeviceId,
                                                               String senderGeneration, List<LanAttendanceEvent> events) throws JSONException {
        // The check may bind or rotate the stream as a side effect; a mismatch rejects the whole
        // batch.
        if (!lanAttendanceStreamMatches(siteId, tillGroup, eventGeneration)) throw new JSONException("The LAN stream changed.");
        boolean changed = false;
        LanSyncProtocol.ContiguousCursor cursor = new LanSyncProtocol.ContiguousCursor();
        // The batch is all or nothing: any exception rolls back every event stored so far in this
        // call.
        attendance.beginTransaction();
        try {
            for (LanAttendanceEvent event : events) {
                // Each event must come from the sender's device and generation; a foreign one
                // aborts and rolls back the whole batch.
                if (!senderDeviceId.equals(event.originDeviceId) || !senderGeneration.equals(event.eventGeneration))
                    throw new JSONException("LAN event from another stream.");
                // An event id already stored is skipped, so a resent batch changes nothing.
                if (scalar(attendance, "SELECT COUNT(*) FROM lan_attendance_events WHERE event_id=?", event.eventId) > 0) continue;
                // A fresh reducer per event replays the shift's stored events in rowid (arrival)
                // order, then the new event, so the shift is rebuilt from its full history.
                LanSyncProtocol.AttendanceReducer reducer = new LanSyncProtocol.AttendanceReducer();
                for (LanAttendanceEvent stored : lanEvents("shift_id=? ORDER BY rowid", event.shiftId)) reducer.apply(stored);
                reducer.apply(event);
                LanSyncProtocol.Shift shift = reducer.get(event.shiftId);
                // Creates the shift row if it is missing; the UPDATE then fills it. This relies on
                // shift_id being UNIQUE.
                attendance.execSQL("INSERT OR IGNORE INTO attendance_entries(shift_id) VALUES(?)", new Object[]{shift.shiftId});
                // user_id and the till group come from the new event; the number, name and clock
                // times come from the reduced shift.
                attendance.execSQL("UPDATE attendance_entries SET user_id=?,user_number=?,user_name=?,clock_in_at=?,clock_out_at=?,till_group_number=? WHERE shift_id=?",
                        new Object[]{event.userId, shift.userNumber, shift.userName, shift.clockInAt, shift.clockOutAt, event.tillGroupNumber, shift.shiftId});
                // Stored after reducing, so the next event of the same shift replays it. A
                // different event id reusing a stored origin, generation and sequence fails here
                // and rolls back.
                attendance.execSQL("INSERT INTO lan_attendance_events(event_id,origin_device_id,event_generation,event_seq,shift_id,user_id,user_number,user_name,clock_in_at,clock_out_at,till_group_number,occurred_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{event.eventId, event.originDeviceId, event.eventGeneration, event.eventSequence, event.shiftId, event.userId,
                                event.userNumber, event.userName, event.clockInAt, event.clockOutAt, event.tillGroupNumber, event.occurredAt});
                changed = true;
            }
            // Every stored sequence of the sender generation is fed in ascending order, including
            // earlier batches. With 1, 2, 3 and 5 stored, the gap-free highest is 3.
            try (Cursor c = query(attendance, "SELECT event_seq FROM lan_attendance_events WHERE origin_device_id=? AND event_generation=? ORDER BY event_seq",
                    senderDeviceId, senderGeneration)) {
                while (c.moveToNext()) cursor.observe(senderGeneration, c.getLong(0));
            }
            attendance.setTransactionSuccessful();
        } finally { attendance.endTransaction(); }
        // Only after a successful commit that stored at least one new event.
        if (changed) GroupChangeBus.changed();
        return cursor.through();
    }

    /**
     * The where fragment is appended as is and may carry ORDER BY and LIMIT; arguments are bound
     * as text.
     */
    private List<LanAttendanceEvent> lanEvents(String where, Object... args) {
        List<LanAttendanceEvent> out = new ArrayList<>();
        try (Cursor c = query(attendance, "SELECT * FROM lan_attendance_events WHERE " + where, args)) {
            while (c.moveToNext()) out.add(new LanAttendanceEvent(text(c, "event_id"), text(c, "origin_device_id"),
                    text(c, "event_generation"), c.getLong(c.getColumnIndexOrThrow("event_seq")), text(c, "shift_id"),
                    integer(c, "user_id"), integer(c, "user_number"), text(c, "user_name"), text(c, "clock_in_at"),
                    text(c, "clock_out_at"), integer(c, "till_group_number"), text(c, "occurred_at")));
        }
        return out;
    }

    /** This till's own events of the current generation past the peer's cursor, oldest first. */
    public synchronized List<LanAttendanceEvent> loadLocalLanAttendanceEventsForStream(String siteId, int tillGroup, String eventGeneration,
                                                                                       String afterGeneration, long afterSequence, int limit) throws JSONException {
        // A stream mismatch gives an empty list rather than an error.
        if (!lanAttendanceStreamMatches(siteId, tillGroup, eventGeneration)) return new ArrayList<>();
        // The peer's sequence counts only if it refers to the current generation; otherwise
        // sending restarts from 0. limit is clamped to 1..100, so 0 gives 1 and 500 gives 100.
        return lanEvents("origin_device_id=? AND event_generation=? AND event_seq>? ORDER BY event_seq LIMIT ?",
                lanMeta("origin_device_id"), eventGeneration, eventGeneration.equals(afterGeneration) ? afterSequence : 0,
                Math.max(1, Math.min(100, limit)));
    }

    public synchronized long lanLatestLocalEventSequence() throws JSONException {
        // 0 when this till has no event in the current generation.
        return scalar(attendance, "SELECT COALESCE(MAX(event_seq),0) FROM lan_attendance_events WHERE origin_device_id=? AND event_generation=?",
                lanMeta("origin_device_id"), lanMeta("event_generation"));
    }

    /** Where this licence's terminal notes live in app_settings (moved by TillMigrationRestore). */
    private String dojoNotesKey() {
        // The key is derived from the licence identity, so a different identity reads and writes a
        // different notes entry.
        LicenseManager.SyncIdentity identity = LicenseManager.syncIdentity(context);
        return "dojo_notes_v1:" + BookingArrivalPolicy.identityKey(identity.email, identity.licenceCode, identity.machineHash);
    }

    /** Newer copies of notes this till already has replace them (DojoTerminalNotes.merge). */
    public synchronized void mergeDojoTerminalNotes(JSONArray notes) throws JSONException {
        // null is a no-op, unlike a malformed array, which throws.
        if (notes == null) return;
        // Notes are read from app_settings as a JSON array, with [] when none are stored.
        String key = dojoNotesKey(), local = setting(key, "[]");
        try {
            String merged = DojoTerminalNotes.merge(new JSONArray(local), notes).toString();
            // Written only when the merge changed something. The comparison is against the local
            // array re-serialised, so formatting differences alone do not trigger a write.
            if (!merged.equals(new JSONArray(local).toString()))
                core.execSQL("INSERT OR REPLACE INTO app_settings(k,v) VALUES(?,?)", new Object[]{key, merged});
        } catch (JSONException | RuntimeException failure) { throw failure; }
        catch (Exception failure) { throw new JSONException(failure.getMessage()); }
    }

    /** Offset of the next batch, so successive exchanges rotate through more than 32 notes. */
    private int lanNotesOffset;

    public synchronized JSONArray loadDojoTerminalNotesForLan() throws JSONException {
        try {
            // Takes the batch starting at the current offset out of the stored notes.
            JSONArray batch = DojoTerminalNotes.batch(new JSONArray(setting(dojoNotesKey(), "[]")), lanNotesOffset);
            // The offset advances by 32 on each call whatever the batch held. It lives only in
            // memory, so each new manager starts again at 0.
            lanNotesOffset += 32;
            return batch;
        } catch (JSONException | RuntimeException failure) { throw failure; }
        catch (Exception failure) { throw new JSONException(failure.getMessage()); }
    }

    /** The newest active order of the scope whose clerk has this user number, or null. */
    public synchronized JSONObject groupOrderForClerk(String scope, int clerkUserNumber) throws Exception {
        // The first order in the list returned by activeOrders whose payload clerk_user_number
        // matches is returned. An order without a payload object throws JSONException.
        JSONArray orders = replicas.activeOrders(scope);
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getJSONObject("payload").optInt("clerk_user_number", -1) == clerkUserNumber)
                return orders.getJSONObject(i);
        }
        return null;
    }

    public synchronized LanGroupReplicaStore groupReplicas() throws Exception {
        // null before initAll and after close.
        return replicas;
    }

    /**
     * Binds group stock to the scope, publishes every bill this till owns whose revision was not
     * yet published as an ORDER replica (GroupOrderRevision), then captures stock and vouchers.
     */
    public synchronized void captureGroupOperationsInBackground(String siteId, int tillGroup, String deviceId) throws Exception {
        // The same site and group always give the same scope, which keys every replica record
        // below.
        String scope = LanGroupReplicaPolicy.scope(siteId, tillGroup);
        // Both stores are bound to the scope and this device before anything is published.
        GroupStockStore products = new GroupStockStore(catalog, true), addons = new GroupStockStore(modifiers, false);
        products.bind(scope, deviceId);
        addons.bind(scope, deviceId);
        List<Integer> bills = new ArrayList<>();
        // Candidates are active bills, plus any bill linked to this scope, that have no revision
        // row, were published under another token (the scope is bound as the token) or have a
        // revision past the published one.
        try (Cursor c = query(sales, "SELECT b.id FROM bills b LEFT JOIN group_order_revision r ON r.bill_id=b.id WHERE (b.status IN " + ACTIVE
                + " OR b.id IN (SELECT bill_id FROM group_order_links WHERE scope=?)) AND (r.bill_id IS NULL OR r.published_token<>? OR r.published_revision<>r.revision) ORDER BY b.id", scope, scope)) {
            while (c.moveToNext()) bills.add(c.getInt(0));
        }
        for (int billId : bills) {
            // The revision is read before the snapshot and is the one acknowledged below. A change
            // made after this read leaves the revision ahead, so the bill is picked up again on
            // the next pass.
            long revision = GroupOrderRevision.revision(sales, billId);
            // A second check against GroupOrderRevision, which can still skip a bill the query
            // selected.
            if (GroupOrderRevision.published(sales, billId, scope)) continue;
            String key = "";
            try (Cursor c = query(sales, "SELECT order_key FROM group_order_links WHERE bill_id=? AND scope=?", billId, scope)) {
                if (c.moveToFirst()) key = c.getString(0);
            }
            // The first publication gives the bill a random order key. INSERT OR REPLACE is keyed
            // by bill_id, so a link held under another scope is replaced.
            if (key.isEmpty()) {
                key = UUID.randomUUID().toString();
                sales.execSQL("INSERT OR REPLACE INTO group_order_links(bill_id,bill_no,opened_at,scope,order_key) SELECT id,bill_no,opened_at,?,? FROM bills WHERE id=?",
                        new Object[]{scope, key, billId});
            }
            JSONObject existing = replicas.get(scope, "ORDER", key);
            // A bill handed to another till is that till's to publish now.
            if (existing == null || deviceId.equals(existing.getString("owner"))) {
                String state = "", onlineKey = "";
                int userId = 0;
                try (Cursor c = query(sales, "SELECT status,online_order_key,user_id FROM bills WHERE id=?", billId)) {
                    if (c.moveToFirst()) { state = c.getString(0); onlineKey = c.getString(1); userId = c.getInt(2); }
                }
                // The payload is the print snapshot; the online order key is added to its bill
                // object afterwards.
                JSONObject payload = tableBillPrintSnapshot(billId);
                payload.getJSONObject("bill").put("online_order_key", onlineKey);
                JSONArray dispatch = new JSONArray();
                try (Cursor c = query(sales, "SELECT target_key,snapshot FROM kitchen_dispatch_state WHERE bill_id=? ORDER BY target_key", billId)) {
                    while (c.moveToNext()) dispatch.put(new JSONObject().put("target_key", c.getString(0)).put("snapshot", c.getString(1)));
                }
                // Kitchen snapshots travel with the order so a receiving till continues from what
                // was already sent. clerk_user_number is 0 when the user id has no row.
                payload.put("kitchen_dispatch", dispatch)
                        .put("clerk_user_number", scalar(users, "SELECT user_number FROM users WHERE id=?", userId));
                // This device is passed both as writer and as owner, so the record stays this
                // till's order.
                replicas.putLocal(scope, "ORDER", key, deviceId, deviceId, state, payload);
            }
            // Acknowledged even when another till owns the order, so the bill is not retried on
            // every pass.
            GroupOrderRevision.acknowledge(sales, billId, revision, scope);
        }
        // Stock and vouchers are captured after the orders, on every call.
        products.capture(replicas);
        addons.capture(replicas);
        new VoucherStore(sales).capture(scope, replicas);
    }

    /**
     * Answers CLAIM_ORDER commands aimed at this till: a stored order at the revision the claimant
     * saw is re-written with the claimant as owner and the local bill is marked transferred. The
     * command then comes back COMPLETE with ok and, on refusal, the message to show.
     */
    public synchronized void processGroupHandoverCommands(String siteId, int tillGroup, String deviceId) throws Exception {
        String scope = LanGroupReplicaPolicy.scope(siteId, tillGroup);
        // Every command of the scope is scanned; the filter below picks the ones for this device.
        JSONArray commands = replicas.list(scope, "COMMAND");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i), p = command.getJSONObject("payload");
            // Only PENDING CLAIM_ORDER commands addressed to this device are handled; a completed
            // command is never answered twice.
            if (!"PENDING".equals(command.getString("state")) || !"CLAIM_ORDER".equals(p.optString("action"))
                    || !deviceId.equals(p.optString("target_device"))) continue;
            // The command's owner is the claiming device.
            String claimant = command.getString("owner"), orderKey = p.optString("order_key");
            JSONObject order = replicas.get(scope, "ORDER", orderKey);
            // The first failing rule gives the message: the order is gone, another till owns it,
            // it is not STORED, or its revision differs from the one the claimant saw. Example: an
            // order at revision 8 claimed as 7 gets "The order changed on its till. Try again."
            String refusal = order == null ? "This order is no longer shared by its till."
                    : !deviceId.equals(order.getString("owner")) ? "This order has already moved to another till."
                    : !"STORED".equals(order.getString("state")) ? "Your order is still open on another till. Sign off there before reopening it here."
                    : order.getLong("revision") != p.optLong("revision") ? "The order changed on its till. Try again." : "";
            if (refusal.isEmpty()) {
                // The payload is re-written unchanged as STORED with the claimant as owner, which
                // is what hands the order over.
                replicas.putLocal(scope, "ORDER", orderKey, deviceId, claimant, "STORED", order.getJSONObject("payload"));
                try (Cursor c = query(sales, "SELECT bill_id FROM group_order_links WHERE scope=? AND order_key=?", scope, orderKey)) {
                    while (c.moveToNext()) {
                        // Only OPEN or STORED local bills become TRANSFERRED. A transfer row is
                        // still written for every linked bill.
                        sales.execSQL("UPDATE bills SET status='TRANSFERRED',closed_at=datetime('now') WHERE id=? AND status IN " + ACTIVE, new Object[]{c.getInt(0)});
                        sales.execSQL("INSERT INTO group_order_transfers(bill_id,payload) VALUES(?,?)", new Object[]{c.getInt(0),
                                new JSONObject().put("order_key", orderKey).put("to_device", claimant).toString()});
                    }
                }
                GroupChangeBus.changed();
            }
            // The reply keeps the command's key and payload, adding ok and message; message is
            // empty when ok is true.
            replicas.putLocal(scope, "COMMAND", command.getString("entity_key"), deviceId, claimant, "COMPLETE",
                    new JSONObject(p.toString()).put("ok", refusal.isEmpty()).put("message", refusal));
        }
    }

    /** Applies shared stock and vouchers, and opens orders handed to this till as local stored bills. */
    public synchronized void applyGroupOperationalCopies(String siteId, int tillGroup, String deviceId) throws Exception {
        String scope = LanGroupReplicaPolicy.scope(siteId, tillGroup);
        // Shared stock and vouchers are applied first, before any orders are imported.
        new GroupStockStore(catalog, true).apply(replicas);
        new GroupStockStore(modifiers, false).apply(replicas);
        new VoucherStore(sales).applyCopies(scope, replicas);
        JSONArray orders = replicas.activeOrders(scope);
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            String key = order.getString("entity_key");
            // Skips orders owned by another till and orders this till already holds as an OPEN or
            // STORED bill, so a repeat call imports nothing twice.
            if (!deviceId.equals(order.getString("owner")) || scalar(sales, "SELECT COUNT(*) FROM group_order_links l JOIN bills b ON b.id=l.bill_id WHERE l.scope=? AND l.order_key=? AND b.status IN " + ACTIVE, scope, key) > 0)
                continue;
            // The bill takes the replica's state, so a stored order arrives stored.
            importOrder(scope, key, order.getString("state"), order.getJSONObject("payload"));
            // One notification per imported order.
            GroupChangeBus.changed();
        }
    }

    /** The local open or stored bill of a group order once this till has opened it; 0 otherwise. */
    public synchronized int groupOrderBillId(String scope, String orderKey) {
        // scalar gives 0 when no active linked bill exists.
        return (int) scalar(sales, "SELECT l.bill_id FROM group_order_links l JOIN bills b ON b.id=l.bill_id WHERE l.scope=? AND l.order_key=? AND b.status IN " + ACTIVE, scope, orderKey);
    }

    /**
     * Rebuilds the payload as a new local bill in one transaction, so a malformed part rolls back
     * the whole import.
     */
    private void importOrder(String scope, String key, String state, JSONObject payload) throws JSONException {
        JSONObject bill = payload.getJSONObject("bill");
        sales.beginTransaction();
        try {
            // Next number after the highest: with 57 the highest, the order becomes bill 58, and
            // its display number is 58 too.
            long billNo = scalar(sales, "SELECT COALESCE(MAX(bill_no),0)+1 FROM bills");
            // table_id and user_id keep their default of 0; only the names travel.
            // remote_order_key holds the group order key.
            sales.execSQL("INSERT INTO bills(bill_no,display_bill_no,status,opened_at,notes,user_name,currency_code,table_name,customer_name,covers,location_name,external_order_number,online_order_key,remote_order_key,subtotal,tax,total,discount_amount,discount_caption) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{billNo, billNo, state, bill.optString("opened_at"), bill.optString("notes"), payload.optString("clerk_name"),
                            bill.optString("currency_code", "GBP"), bill.optString("table_name"), bill.optString("customer_name"), bill.optInt("covers"),
                            bill.optString("location_name"), bill.optString("external_order_number"), bill.optString("online_order_key"), key,
                            bill.optDouble("subtotal", 0), bill.optDouble("tax", 0), bill.optDouble("total", 0), bill.optDouble("discount_amount", 0), bill.optString("discount_caption")});
            // Read on the same connection inside the transaction, so it is this bill's id.
            long billId = scalar(sales, "SELECT last_insert_rowid()");
            JSONArray lines = payload.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject l = lines.getJSONObject(i);
                // Missing fields fall back to qty 1, stock multiplier 1 and 0 for amounts.
                sales.execSQL("INSERT INTO bill_lines(bill_id,product_id,product_name,qty,unit_price,stock_multiplier,tax_rate,discount_amount,discount_caption,line_total,original_sale_line_id) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{billId, l.optInt("product_id"), l.optString("product_name"), l.optDouble("qty", 1), l.optDouble("unit_price", 0),
                                l.optDouble("stock_multiplier", 1), l.optDouble("tax_rate", 0), l.optDouble("discount_amount", 0), l.optString("discount_caption"),
                                l.optDouble("line_total", 0), l.optInt("original_sale_line_id")});
                // The line's new id, so its modifiers attach to the right line.
                long lineId = scalar(sales, "SELECT last_insert_rowid()");
                JSONArray mods = l.optJSONArray("modifiers");
                for (int j = 0; mods != null && j < mods.length(); j++) {
                    JSONObject m = mods.getJSONObject(j);
                    sales.execSQL("INSERT INTO bill_line_modifiers(bill_line_id,modifier_id,modifier_code,modifier_name,qty,price_delta,line_total) VALUES(?,?,?,?,?,?,?)",
                            new Object[]{lineId, m.optInt("modifier_id"), m.optString("modifier_code"), m.optString("modifier_name"),
                                    m.optDouble("qty", 1), m.optDouble("price_delta", 0), m.optDouble("line_total", 0)});
                }
            }
            JSONArray tenders = payload.optJSONArray("tenders");
            for (int i = 0; tenders != null && i < tenders.length(); i++) {
                JSONObject t = tenders.getJSONObject(i);
                // Tenders are copied so the imported balance matches; card payment records are not
                // imported.
                sales.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,tender_caption,amount) VALUES(?,?,?,?)",
                        new Object[]{billId, t.optString("tender_code"), t.optString("tender_caption"), t.optDouble("amount", 0)});
            }
            JSONArray dispatch = payload.optJSONArray("kitchen_dispatch");
            for (int i = 0; dispatch != null && i < dispatch.length(); i++) {
                JSONObject d = dispatch.getJSONObject(i);
                // With the sender's kitchen snapshots in place, the next prepareKitchenDispatch
                // here sends only changes made after the handover.
                sales.execSQL("INSERT OR REPLACE INTO kitchen_dispatch_state(bill_id,target_key,snapshot) VALUES(?,?,?)",
                        new Object[]{billId, d.getString("target_key"), d.getString("snapshot")});
            }
            JSONObject takeaway = payload.optJSONObject("takeaway");
            if (takeaway != null) sales.execSQL("INSERT INTO takeaway_checks(bill_id,check_number,fulfilment) VALUES(?,?,?)",
                    new Object[]{billId, takeaway.optInt("check_number"), takeaway.optString("fulfilment")});
            // Links the new local bill to the same group order key in this scope, which is what
            // groupOrderBillId and later imports look for.
            sales.execSQL("INSERT OR REPLACE INTO group_order_links(bill_id,bill_no,opened_at,scope,order_key) VALUES(?,?,?,?,?)",
                    new Object[]{billId, billNo, bill.optString("opened_at"), scope, key});
            sales.setTransactionSuccessful();
        } finally { sales.endTransaction(); }
    }

    /** The cursors this till keeps for one peer instance in the current stream; a fresh state otherwise. */
    public synchronized LanPeerSyncState loadLanPeerSyncState(String peerInstanceId) throws Exception {
        LanPeerSyncState state = new LanPeerSyncState();
        // Rows are matched against the stored stream identity, so after a rebind or rotation an
        // older row is not found and a fresh state is returned.
        try (Cursor c = query(attendance, "SELECT * FROM lan_peer_sync_state WHERE peer_instance_id=? AND site_id=? AND till_group=? AND event_generation=?",
                peerInstanceId, lanMeta("stream_site_id"), (int) number(lanMeta("stream_epoch")), lanMeta("event_generation"))) {
            if (!c.moveToFirst()) return state;
            state.peerInstanceId = text(c, "peer_instance_id"); state.peerDeviceId = text(c, "peer_device_id");
            state.peerBootNonce = text(c, "peer_boot_nonce"); state.peerEventGeneration = text(c, "peer_event_generation");
            state.receivedThroughSequence = c.getLong(c.getColumnIndexOrThrow("received_through_seq"));
            state.localAckedGeneration = text(c, "local_acked_generation");
            state.localAckedThroughSequence = c.getLong(c.getColumnIndexOrThrow("local_acked_through_seq"));
        }
        return state;
    }

    public synchronized void recordLanPeerSyncStateForStream(String siteId, int tillGroup, String eventGeneration,
                                                             LanPeerSyncState state) throws Exception {
        // Writing for a stream that no longer matches throws rather than storing cursors under a
        // stale identity.
        if (!lanAttendanceStreamMatches(siteId, tillGroup, eventGeneration)) throw new IllegalStateException("The LAN stream changed.");
        // Keyed by peer instance id alone, so the peer's row from an older stream is replaced.
        attendance.execSQL("INSERT OR REPLACE INTO lan_peer_sync_state(peer_instance_id,site_id,till_group,event_generation,peer_device_id,peer_boot_nonce,peer_event_generation,received_through_seq,local_acked_generation,local_acked_through_seq) VALUES(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{state.peerInstanceId, siteId, tillGroup, eventGeneration, state.peerDeviceId, state.peerBootNonce,
                        state.peerEventGeneration, state.receivedThroughSequence, state.localAckedGeneration, state.localAckedThroughSequence});
    }

    /** Every replica record of the group's scope, in the shape LanGroupReplicaStore.bootstrap takes. */
    public synchronized JSONObject buildLanJoinExport(int group, String scope) throws Exception {
        // The scope must end with ":" plus the group number: group 3 accepts "site:3" but not
        // "site:13".
        if (!scope.endsWith(":" + group)) throw new IllegalArgumentException("The scope belongs to another till group.");
        JSONArray records = new JSONArray();
        // Only these seven kinds are exported; records of any other kind are left out.
        for (String kind : new String[]{"ORDER", "BOOKING", "DEPOSIT", "FLOORPLAN", "CATALOG", "COMMAND", "TENDER"}) {
            JSONArray rows = replicas.list(scope, kind);
            for (int i = 0; i < rows.length(); i++) records.put(rows.getJSONObject(i));
        }
        // The export carries the store's current generation next to the records.
        return new JSONObject().put("protocol_version", 1).put("till_group_number", group).put("scope", scope)
                .put("generation", replicas.generation()).put("records", records);
    }

    // ---- Helpers ----

    private String setting(String key, String fallback) {
        try (Cursor c = query(core, "SELECT v FROM app_settings WHERE k=?", key)) {
            // A stored NULL also yields the fallback, just like a missing key.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : fallback;
        }
    }

    /** Binds every argument as text, as rawQuery requires. */
    private static Cursor query(SQLiteDatabase db, String sql, Object... args) {
        // String.valueOf turns each argument into text: the int 42 becomes "42".
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        return db.rawQuery(sql, values);
    }

    private static long scalar(SQLiteDatabase db, String sql, Object... args) {
        // No row gives 0, which callers use for "none", such as a missing id or a zero count.
        try (Cursor c = query(db, sql, args)) { return c.moveToFirst() ? c.getLong(0) : 0L; }
    }

    private static String text(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // NULL reads as an empty string, so text fields are never null.
        return c.isNull(index) ? "" : c.getString(index);
    }

    /**
     * getColumnIndexOrThrow throws on an unknown column name, so a renamed column fails at read
     * time.
     */
    private static int integer(Cursor c, String column) { return c.getInt(c.getColumnIndexOrThrow(column)); }

    private static double real(Cursor c, String column) { return c.getDouble(c.getColumnIndexOrThrow(column)); }
}
