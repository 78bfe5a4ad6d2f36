/*
 * Shows the restaurant floor plan as tables drawn on a canvas and returns the user's choice to the
 * calling activity through a result Intent. It runs in one of four modes: normal table picking,
 * which also lists takeaway checks and orders from other tills; a floor plan editor; booking
 * assignment; and choosing a table for a stored order. The plan JSON comes from MegalDbManager, or
 * from a cache file after the activity is recreated. build() rebuilds the whole view tree and the
 * lookup maps from that plan each time. PlanCanvas draws the current area and turns taps into
 * returnSelection() or tableOptions(). Editor actions change plan and room in place and set dirty.
 * A two-second poll calls build() again when the data signature changes, except while editing or
 * assigning a booking.
 */
package com.dratebex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.dratebex.data.MegalDbManager;
import com.dratebex.model.Models;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorPlanActivity extends ComponentActivity {
    /**
     * Request code for the background image picker, matched again in onActivityResult.
     */
    private static final int IMAGE = 710;
    private MegalDbManager db;
    /**
     * plan holds "areas", "default_area", "takeaway_count" and, once tables are staged,
     * "_new_tables". room is the area object inside plan's areas array, not a copy, so every edit
     * made through room also changes plan.
     */
    private JSONObject plan, room;
    /**
     * Booking tables keyed by table id. Filled once in onCreate from the "booking_plan" extra and
     * empty in every other mode.
     */
    private final Map<Integer, JSONObject> bookingTables = new HashMap<>();
    private JSONObject bookingPlan;
    /**
     * Rebuilt by build() from the database plus staged new tables. The canvas and table lists skip
     * any placed table that has no entry here.
     */
    private final Map<Integer, Models.TableSummary> tables = new HashMap<>();
    /**
     * Shared orders keyed by their bill's table_name. If two orders name the same table, the one
     * that comes later in the array is kept.
     */
    private final Map<String, JSONObject> sharedTables = new HashMap<>();
    private JSONArray sharedOrders = new JSONArray();
    private Spinner rooms;
    private LinearLayout root, tools;
    private PlanCanvas canvas;
    /**
     * dirty marks unsaved plan edits. billPrintInProgress stays true from the start of a bill
     * print until its thread reports back on the UI thread, which blocks a second print.
     */
    private boolean dirty, editing, selectingStoreTable, billPrintInProgress;
    private int roomIndex;
    /**
     * Display-cutout safe insets in pixels. They are added to the root's 12 px padding.
     */
    private int safeInsetLeftPx, safeInsetTopPx, safeInsetRightPx, safeInsetBottomPx;

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private String lastViewState = "";
    /**
     * Poll that reposts itself every 2 s on the main looper. If it returns early because the
     * activity is finishing, editing or assigning a booking, it does not repost, so polling stays
     * off until the next onResume.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override public void run() {
            if (isFinishing() || editing || bookingPlan != null) return;
            try {
                JSONObject fresh = db.loadFloorPlan();
                // One "id:activeBillId:balance" entry per table, for example "3:12:45.5". A new
                // bill or a balance change on any table therefore changes the signature.
                String tableSignature = db.loadRestaurantTables().stream()
                        .map(t -> t.id + ":" + t.activeBillId + ":" + t.balance)
                        .collect(Collectors.joining(","));
                // The plan, shared orders, takeaway checks and table states are hashed together. A
                // rebuild happens only when one of them differs from the last poll, so unchanged
                // data leaves the views alone.
                String signature = LanGroupReplicaPolicy.hash(
                        fresh.toString() + db.sharedGroupOrders().toString()
                                + db.loadTakeawayChecks().toString() + tableSignature);
                if (!signature.equals(lastViewState)) {
                    lastViewState = signature;
                    plan = fresh;
                    // Keeps the selected area in range if areas were removed elsewhere. For
                    // example, index 3 with only two areas becomes 1.
                    roomIndex = Math.min(roomIndex, plan.getJSONArray("areas").length() - 1);
                    build();
                }
            } catch (Exception ignored) {}
            refreshHandler.postDelayed(this, 2000);
        }
    };

    @Override protected void onResume() {
        super.onResume();
        // The first poll runs 1 s after resume and later ones every 2 s.
        refreshHandler.postDelayed(refreshTask, 1_000);
    }

    @Override protected void onPause() {
        // The pending poll is removed so nothing rebuilds the screen while the activity is paused.
        refreshHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        TillImmersiveMode.apply(getWindow());
        // Stores the cutout insets and pads the root to match. The insets are passed on unchanged.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            updateSafeInsets(insets);
            return insets;
        });
        // Back goes through requestClose so unsaved editor changes prompt before the activity
        // finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { requestClose(); }
        });
        db = new MegalDbManager(this);
        // The database is initialised before any plan or table is loaded below.
        db.initAll();
        editing = getIntent().getBooleanExtra("edit", false);
        selectingStoreTable = getIntent().getBooleanExtra("select_store_table", false);
        try {
            // Booking mode always turns editing off. The booking's tables are indexed by id so
            // colours and status lookups are direct.
            String booking = getIntent().getStringExtra("booking_plan");
            if (booking != null) {
                bookingPlan = new JSONObject(booking);
                editing = false;
                JSONArray jsonTables = bookingPlan.getJSONArray("tables");
                for (int i = 0; i < jsonTables.length(); i++) {
                    JSONObject table = jsonTables.getJSONObject(i);
                    bookingTables.put(table.getInt("id"), table);
                }
            }
            // After recreation the plan is read back from the cache file written by
            // onSaveInstanceState, which keeps unsaved edits. Otherwise it is loaded from the
            // database.
            plan = state != null && state.containsKey("plan_file")
                    ? new JSONObject(new String(Files.readAllBytes(new File(getCacheDir(),
                    state.getString("plan_file")).toPath()), StandardCharsets.UTF_8))
                    : db.loadFloorPlan();
            dirty = state != null && state.getBoolean("dirty");
            JSONArray areas = plan.getJSONArray("areas");
            // Starts on the default area's index. If no area id matches default_area, roomIndex
            // stays 0.
            for (int i = 0; i < areas.length(); i++) {
                if (areas.getJSONObject(i).getString("id").equals(plan.getString("default_area"))) roomIndex = i;
            }
            // A saved area index overrides the default and is clamped to the current number of
            // areas.
            if (state != null) roomIndex = Math.min(state.getInt("room"), areas.length() - 1);
            build();
        } catch (Exception exception) { error(exception.getMessage()); }
    }

    /**
     * Rebuilds every view and lookup map from plan. It runs after each structural edit, each save
     * and each poll that sees a change. The maps are filled first because the side column, canvas
     * and dialogs read them.
     */
    private void build() throws JSONException {
        tables.clear();
        for (Models.TableSummary table : db.loadRestaurantTables()) tables.put(table.id, table);
        sharedTables.clear();
        sharedOrders = db.sharedGroupOrders();
        for (int i=0;i<sharedOrders.length();i++) {
            JSONObject order = sharedOrders.getJSONObject(i);
            // Shared orders are tied to local tables by table name, not by id. An order with an
            // empty name gets no table entry.
            String tableName = order.getJSONObject("payload").getJSONObject("bill").optString("table_name");
            if (!tableName.isEmpty()) sharedTables.put(tableName, order);
        }
        // Tables staged by addTable before a save get summaries carrying only id, name and area.
        // That lets the canvas draw them at once.
        JSONArray pendingTables = plan.optJSONArray("_new_tables");
        if (pendingTables != null) {
            for (int i=0;i<pendingTables.length();i++) {
                JSONObject item = pendingTables.getJSONObject(i);
                Models.TableSummary stagedTable = new Models.TableSummary();
                stagedTable.id = item.getInt("id");
                stagedTable.tableName = item.getString("table_name");
                stagedTable.areaName = item.optString("area_name");
                tables.put(stagedTable.id, stagedTable);
            }
        }
        // A new root replaces the previous tree through setContentView. Insets are requested again
        // so the fresh root gets its safe-area padding.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        applyRootSafeInsets();
        root.setBackgroundColor(Color.rgb(240,244,247));
        setContentView(root); getWindow().getDecorView().requestApplyInsets();
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(actions);
        TextView title = new TextView(this);
        title.setText(bookingPlan != null ? "Assign booking table" : editing ? "Floorplan editor" : selectingStoreTable ? "Choose table to store order" : "Table Plan");
        title.setTextSize(22); title.setTextColor(Color.BLACK); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // On narrow screens or in booking mode the title gets its own row so the
        // Save / Tables / Close row stays on screen.
        boolean compactActions = bookingPlan != null || getResources().getConfiguration().screenWidthDp < 600;
        // In compact layout the title goes in at index 0, above the actions row.
        if (compactActions) root.addView(title, 0);
        else actions.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // In compact layout the spinner shares the row by weight at 56 dp high. Otherwise it has a
        // fixed width of 240 px.
        rooms = new Spinner(this); actions.addView(rooms, compactActions
                ? new LinearLayout.LayoutParams(0,(int)(56*getResources().getDisplayMetrics().density),1)
                : new LinearLayout.LayoutParams(240, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (editing) actions.addView(button("Save", () -> {
            // The plan returned by saveFloorPlan replaces the local one before dirty is cleared
            // and the screen is rebuilt. On failure dirty stays set.
            try { plan = db.saveFloorPlan(plan); dirty = false; build(); Toast.makeText(this,"Floorplan saved",Toast.LENGTH_SHORT).show(); }
            catch (Exception exception) { error(exception.getMessage()); }
        }));
        actions.addView(button("Tables", this::chooseTable));
        actions.addView(button("Close", this::requestClose));
        if (bookingPlan != null) {
            TextView booking = new TextView(this);
            // Header for booking mode: name and date, the converted time window, and a key to the
            // table colours.
            booking.setText(bookingPlan.optString("name") + " · " + bookingPlan.optString("date")
                    + "\n" + bookingWindow()
                    + "\nGreen: available · Red: reserved during this booking · Grey: unavailable"
                    + " · Blue: current table");
            booking.setTextSize(16); booking.setTextColor(Color.BLACK); root.addView(booking);
        }
        JSONArray areas = plan.getJSONArray("areas"); List<String> names = new ArrayList<>();
        // Spinner labels follow the areas array order, so a spinner position is also an index into
        // areas. The default area gets a " (default)" suffix.
        for (int i=0;i<areas.length();i++) names.add(areas.getJSONObject(i).getString("name") +
                (areas.getJSONObject(i).getString("id").equals(plan.getString("default_area")) ? " (default)" : ""));
        rooms.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names) {
            @Override public View getView(int p, View c, ViewGroup parent) {
                TextView row = (TextView) super.getView(p,c,parent); row.setTextColor(Color.BLACK);
                row.setSingleLine(true); row.setEllipsize(TextUtils.TruncateAt.END); return row;
            }
        });
        // The spinner position follows roomIndex. room itself is set explicitly at the end of
        // build.
        rooms.setSelection(roomIndex); tools = new LinearLayout(this);
        if (editing) {
            HorizontalScrollView toolScroller = new HorizontalScrollView(this); toolScroller.addView(tools); root.addView(toolScroller); tools.addView(button("Add area", this::addArea));
            tools.addView(button("Rename area", this::renameArea)); tools.addView(button("Set default", () -> {
                // Marks the current area as the default and rebuilds so the spinner label moves.
                try { plan.put("default_area", room.getString("id")); dirty = true; build(); } catch (Exception exception) { error(exception.getMessage()); }
            }));
            // Opens the system document picker for any image. The chosen image is checked and
            // re-encoded in onActivityResult.
            tools.addView(button("Background…", () -> { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, IMAGE); }));
            tools.addView(button("Clear background", () -> {
                // An empty background string means no image. loadBackground then clears the
                // bitmap.
                try { room.put("background", ""); dirty = true; canvas.loadBackground(); }
                catch (Exception exception) { error(exception.getMessage()); }
            }));
            tools.addView(button("Add table", this::addTable)); tools.addView(button("Takeaway checks", this::setTakeawayCount));
            tools.addView(button("Delete area", this::deleteArea));
            TextView hint=new TextView(this); hint.setText("Drag tables to position them. Tap a table to change its shape, size or remove its placement."); hint.setTextColor(Color.DKGRAY); root.addView(hint);
        }
        LinearLayout body = new LinearLayout(this); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        canvas = new PlanCanvas(); body.addView(canvas, new LinearLayout.LayoutParams(0,-1,1));
        // The takeaway side column appears only in normal table-picking mode.
        if (!editing && bookingPlan == null && !selectingStoreTable) {
            ScrollView side=new ScrollView(this); LinearLayout column=new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL); side.addView(column);
            body.addView(side,new LinearLayout.LayoutParams((int)(230*getResources().getDisplayMetrics().density),-1));
            TextView heading=new TextView(this); heading.setText("Takeaway checks");
            heading.setTextSize(20); column.addView(heading);
            // Passes bill 0, table 0 and counter true to returnSelection.
            column.addView(button("New counter order", () -> returnSelection(0, 0, true)));
            // The number of check slots is takeaway_count (20 if unset), raised to the highest
            // existing check number. For example, a count of 20 with an open check 25 lists T1 to
            // T25.
            JSONArray checks=db.loadTakeawayChecks(); int count=plan.optInt("takeaway_count",20);
            Map<Integer,JSONObject> checksByNumber=new HashMap<>();
            for(int i=0;i<checks.length();i++) {
                JSONObject check=checks.getJSONObject(i); int number=check.getInt("check_number");
                checksByNumber.put(number,check); count=Math.max(count,number);
            }
            for(int i=1;i<=count;i++) {
                JSONObject check=checksByNumber.get(i); String label="T"+i;
                // A check counts as paid when paid + 0.005 ≥ total, which absorbs rounding. For
                // example, a total of 10.00 with 9.996 paid shows PAID.
                String text=check==null?label+" · Available":
                        label+" · "+check.optString("customer_name")+"\n"+check.optString("source")+" ORDER · "
                                +check.optString("fulfilment")+arrivalLine(check.optString("notes"))+"\n"
                                +check.optString("created_at")+" UTC\n"+money(check.optDouble("total"))+" · "
                                +(check.optDouble("paid_amount")+0.005>=check.optDouble("total")
                                ? "PAID" : "Due "+money(check.optDouble("total")-check.optDouble("paid_amount")));
                // The loop value is copied into a local so the click lambda captures that slot's
                // number.
                int number=i; column.addView(button(text,()->{
                    if(check==null) {
                        // An empty slot returns a counter order with this check number directly,
                        // without going through returnSelection.
                        setResult(RESULT_OK,new Intent().putExtra("counter",true).putExtra("check_number",number)); finish();
                    } else showCheck(check);
                }));
            }
            // Shared orders from other tills that carry a takeaway object are listed after the
            // local checks. Orders without one are skipped here.
            for(int i=0;i<sharedOrders.length();i++) {
                JSONObject sharedOrder=sharedOrders.getJSONObject(i),payload=sharedOrder.getJSONObject("payload");
                JSONObject take=payload.optJSONObject("takeaway"); if(take==null) continue;
                JSONObject b=payload.getJSONObject("bill");
                column.addView(button("T"+take.optInt("check_number")+" · "+b.optString("customer_name")
                                +"\n"+take.optString("fulfilment")+arrivalLine(b.optString("notes"))+"\n"
                                +payload.optString("till_name","Other till"),
                        ()->showSharedOrder(sharedOrder)));
            }
        }
        // Adds a button below the plan body whenever other tills have shared orders.
        if (!editing && bookingPlan == null && !selectingStoreTable && sharedOrders.length() > 0) {
            root.addView(button("Orders on other tills (" + sharedOrders.length() + ")", this::chooseSharedOrder));
        }
        rooms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching areas re-points room at the chosen area and reloads its background.
                // loadBackground also redraws the canvas.
                roomIndex = position; room = plan.optJSONArray("areas").optJSONObject(position); canvas.loadBackground();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Sets room for the initial index before the first draw.
        room = areas.getJSONObject(roomIndex); canvas.loadBackground();
    }

    // Returns the "Time of arrival" line from the notes, prefixed with a newline, or "".
    private static String arrivalLine(String notes) {
        // Splits on LF or CRLF and returns the first matching line only.
        for (String line : notes.split("\\r?\\n")) {
            if (line.startsWith("Time of arrival: ")) return "\n" + line;
        }
        return "";
    }

    private void chooseSharedOrder() {
        String[]labels=new String[sharedOrders.length()];
        for(int i=0;i<labels.length;i++) {
            JSONObject order=sharedOrders.optJSONObject(i),payload=order.optJSONObject("payload");
            JSONObject bill=payload.optJSONObject("bill");
            // Orders without a table name are labelled "Order". The till name falls back to the
            // order's owner.
            labels[i]=(bill.optString("table_name").isEmpty()?"Order":bill.optString("table_name"))
                    +" · "+bill.optString("customer_name")+" · "+money(bill.optDouble("total"))
                    +" · "+payload.optString("till_name",order.optString("owner"));
        }
        // Label indexes match sharedOrders indexes because the labels were built in the same
        // order.
        new AlertDialog.Builder(this).setTitle("Orders in this location and till group")
                .setItems(labels,(d,i)->showSharedOrder(sharedOrders.optJSONObject(i)))
                .setNegativeButton("Close",null).show();
    }
    /**
     * Builds a read-only summary of another till's order from its last received payload.
     */
    private void showSharedOrder(JSONObject order) {
        JSONObject payload=order.optJSONObject("payload"),bill=payload.optJSONObject("bill");
        StringBuilder text=new StringBuilder(payload.optString("till_name",order.optString("owner")))
                .append("\n").append(bill.optString("customer_name"))
                .append("\n").append(bill.optString("opened_at")).append(" UTC")
                .append("\n").append(bill.optString("notes"));
        JSONArray lines=payload.optJSONArray("lines"),tenders=payload.optJSONArray("tenders");
        for(int i=0;i<lines.length();i++) {
            JSONObject line=lines.optJSONObject(i);
            text.append("\n").append(line.optDouble("qty")).append(" × ")
                    .append(line.optString("product_name")).append("  ")
                    .append(money(line.optDouble("line_total")));
        }
        // Paid is the sum of tender amounts. Outstanding is floored at zero, so a total of 30 with
        // 35 paid shows 0.
        double paid=0;
        for(int i=0;i<tenders.length();i++) paid+=tenders.optJSONObject(i).optDouble("amount");
        text.append("\n\nTotal: ").append(money(bill.optDouble("total")))
                .append("\nPaid: ").append(money(paid))
                .append("\nOutstanding: ").append(money(Math.max(0,bill.optDouble("total")-paid)));
        // Only an order in state STORED can be opened here. Any other state gets a note and only
        // Print and Close.
        boolean stored="STORED".equals(order.optString("state"));
        if(!stored) text.append("\n\nStill open on the other till. Store it or sign off there before moving it here.");
        AlertDialog.Builder dialog=new AlertDialog.Builder(this).setTitle("Shared order")
                .setMessage(text).setNegativeButton("Close",null);
        // Printing a shared order needs a second confirmation. It uses the received payload and
        // passes bill id 0.
        dialog.setNeutralButton("Print Bill",(d,i)->new AlertDialog.Builder(this)
                .setTitle("Print shared bill")
                .setMessage("Print the last received copy from this till? Confirm the other till has finished adding items and synced its changes first.")
                .setPositiveButton("Print Bill",(dialog2,which)->printTableBill(0,order))
                .setNegativeButton("Cancel",null).show());
        if(stored) dialog.setPositiveButton("Open Order",(d,i)->{
            // Opening a stored shared order returns its entity_key, not a bill id.
            setResult(RESULT_OK,new Intent().putExtra("group_order_key",order.optString("entity_key")));
            finish();
        });
        dialog.show();
    }
    /**
     * For a local bill (sharedOrder null) the payload is a database snapshot; otherwise it is the
     * shared order's payload. The busy flag is set only after the snapshot and settings have
     * loaded, so a failure there leaves it clear.
     */
    private void printTableBill(int billId, JSONObject sharedOrder) {
        if(billPrintInProgress) { error("A bill is already printing."); return; }
        try {
            JSONObject payload=sharedOrder==null
                    ? db.tableBillPrintSnapshot(billId) : sharedOrder.getJSONObject("payload");
            StoredBillPrint print=new StoredBillPrint(payload, sharedOrder!=null);
            Models.ReceiptSettings settings=db.loadReceiptSettings();
            billPrintInProgress=true;
            // Printing runs on a background thread. The flag is cleared on the UI thread after
            // both success and failure, and the message shows only while the activity is still
            // alive.
            new Thread(() -> {
                String message;
                try {
                    ReceiptPrinter.printBillReceipt(getApplicationContext(), settings, print.bill,
                            print.lines, print.tenders, print.cards, print.bill.balanceDue);
                    message="Bill printed. The order remains open and unpaid amounts are unchanged.";
                } catch (Exception printError) {
                    message="Bill print failed: " + printError.getMessage();
                }
                final String result=message;
                runOnUiThread(() -> {
                    billPrintInProgress=false;
                    if(!isFinishing() && !isDestroyed()) error(result);
                });
            }, "table-bill-print").start();
        } catch (Exception exception) { error(exception.getMessage()); }
    }
    /**
     * Loads preferences on every call so amounts use the current currency code.
     */
    private String money(double value){ return CurrencyProfile.format(value, db.loadPreferences().currencyCode); }
    private Button button(String label, Runnable action) { Button b=new Button(this); b.setText(label); b.setAllCaps(false); b.setOnClickListener(v->action.run()); return b; }
    private void error(String message){ new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK",null).show(); }
    /**
     * The Save listener is attached after the dialog is shown so that an exception from action
     * keeps the dialog open, shows the message and lets the user correct the input. The text is
     * trimmed first.
     */
    private void input(String title, String initial, Consumer<String> action) {
        EditText edit=new EditText(this); edit.setSingleLine(); edit.setText(initial);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setView(edit).setPositiveButton("Save",null).setNegativeButton("Cancel",null).create();
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            try { action.accept(edit.getText().toString().trim()); dialog.dismiss(); } catch (Exception exception) { error(exception.getMessage()); }
        })); dialog.show();
    }
    private void addArea() {
        // The 10-area limit is checked before the name prompt opens.
        if (plan.optJSONArray("areas").length()>=FloorPlan.MAX_AREAS) { error("You can have up to 10 areas."); return; }
        input("Area name", "", name -> {
            if (name.isEmpty() || name.length()>80) throw new IllegalArgumentException("Enter a name up to 80 characters.");
            // The new area gets a random UUID id, no background and no tables, and becomes the
            // current area. JSONException is rethrown as IllegalArgumentException so input() shows
            // it.
            try { JSONArray areas=plan.getJSONArray("areas"); areas.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("background", "").put("tables", new JSONArray())); roomIndex=areas.length()-1; dirty=true; build(); }
            catch (JSONException exception) { throw new IllegalArgumentException(exception); }
        });
    }
    private void renameArea() {
        // Renames the current area in place. After trimming, the name must be 1 to 80 characters.
        input("Area name", room.optString("name"), name -> {
            if (name.isEmpty() || name.length()>80) throw new IllegalArgumentException("Enter a name up to 80 characters.");
            try { room.put("name", name); dirty=true; build(); } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
        });
    }
    private void deleteArea() {
        // Removing an area is refused when only one area remains.
        if (plan.optJSONArray("areas").length()==1) { error("Keep at least one area."); return; }
        new AlertDialog.Builder(this).setMessage("Remove this area's layout? Its tables and bills will be retained.")
                .setPositiveButton("Remove layout", (d,w) -> {
                    // Only the area's layout is removed from plan; the database is not touched
                    // here. The view returns to the first area, and if the removed area was the
                    // default, the first remaining area becomes the default.
                    try { String id=room.getString("id"); plan.getJSONArray("areas").remove(roomIndex); roomIndex=0;
                        if (id.equals(plan.getString("default_area"))) plan.put("default_area", plan.getJSONArray("areas").getJSONObject(0).getString("id"));
                        dirty=true; build(); } catch (Exception exception) { error(exception.getMessage()); }
                }).setNegativeButton("Cancel",null).show();
    }
    private void setTakeawayCount() {
        input("Number of takeaway checks (0–1000)", String.valueOf(plan.optInt("takeaway_count", 20)), value -> {
            // Non-numeric input throws NumberFormatException, which input() shows as an error
            // while keeping the dialog open.
            int count=Integer.parseInt(value);
            if (count<0 || count>1000) throw new IllegalArgumentException("Enter 0 to 1000.");
            try { plan.put("takeaway_count", count); dirty=true; } catch (Exception exception) { throw new IllegalArgumentException(exception); }
        });
    }
    private void addTable() {
        // An exact name match against known or staged tables reuses that table's id. Otherwise the
        // new id is one above the largest key, with a minimum of 1; for example, keys {1, 2, 7}
        // give 8. The new table is staged in _new_tables under the current area's name.
        input("Table number / name", "", name -> {
            try {
                if (name.isEmpty() || name.length()>80) throw new IllegalArgumentException("Enter a table name up to 80 characters.");
                int id=0;
                for (Models.TableSummary table:tables.values()) if (table.tableName.equals(name)) { id=table.id; break; }
                if (id==0) {
                    id=1; for (int key:tables.keySet()) id=Math.max(id,key+1);
                    JSONArray created=plan.optJSONArray("_new_tables");
                    if (created==null) { created=new JSONArray(); plan.put("_new_tables", created); }
                    created.put(new JSONObject().put("id", id).put("table_name", name).put("area_name", room.getString("name")));
                }
                // A table id may be placed only once across all areas, so placing an existing
                // table a second time is refused.
                JSONArray areas=plan.getJSONArray("areas");
                for (int i=0;i<areas.length();i++) { JSONArray areaTables=areas.getJSONObject(i).getJSONArray("tables");
                    for (int j=0;j<areaTables.length();j++) if (areaTables.getJSONObject(j).getInt("id")==id)
                        throw new IllegalArgumentException("This table is already placed in " + areas.getJSONObject(i).getString("name") +("."));
                }
                if (room.getJSONArray("tables").length()>=200) throw new IllegalArgumentException("This area already has 200 tables.");
                // Coordinates are fractions of the room's width and height. A new table sits at
                // 0.4, 0.4 with a size of 0.12 × 0.12.
                room.getJSONArray("tables").put(new JSONObject().put("id", id).put("shape","square").put("x",0.4).put("y",0.4).put("w",0.12).put("h",0.12));
                dirty=true; build();
            } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
        });
    }
    private void tableOptions(JSONObject table) {
        String[] choices={"Square","Circle","Rectangle","Hexagon","Oval","Larger","Smaller","Remove from plan"};
        new AlertDialog.Builder(this).setTitle("Table shape / size").setItems(choices, (d,which) -> {
            try {
                // Choices 0 to 4 set a shape name in lower case, 5 and 6 resize, and 7 removes the
                // placement.
                if (which < 5) table.put("shape", choices[which].toLowerCase(Locale.ROOT));
                else if (which >= 7) {
                    JSONArray all=room.getJSONArray("tables");
                    // Compares by identity, so only this exact placement object is removed.
                    for (int i=0;i<all.length();i++) if (all.getJSONObject(i) == table) { all.remove(i); break; }
                } else {
                    // Scales by 1.2 or 1/1.2, clamps each side to 0.04–0.5, then pulls x and y
                    // back so the table stays inside the room. For example, w 0.45 × 1.2 = 0.54 is
                    // clamped to 0.5, and x 0.7 becomes min(0.7, 0.5) = 0.5.
                    double factor = which==5 ? 1.2 : 1/1.2;
                    double w=Math.max(0.04,Math.min(0.5,table.getDouble("w")*factor));
                    double h=Math.max(0.04,Math.min(0.5,table.getDouble("h")*factor));
                    table.put("w",w).put("h",h).put("x",Math.min(table.getDouble("x"),1-w)).put("y",Math.min(table.getDouble("y"),1-h));
                }
                // Only the canvas is redrawn, because no list or label depends on shape or size.
                dirty=true; canvas.invalidate();
            } catch (Exception exception) { error(exception.getMessage()); }
        }).show();
    }
    /**
     * starts_at and ends_at are read as UTC local date-times, with a space allowed in place of
     * 'T', and converted to the booking's time zone. Any parse or zone failure falls back to the
     * plain date.
     */
    private String bookingWindow() {
        if (bookingPlan == null) return "";
        try {
            ZoneId zone = ZoneId.of(bookingPlan.getString("timezone"));
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM HH:mm");
            ZonedDateTime start = LocalDateTime.parse(bookingPlan.getString("starts_at")
                    .replace(' ', 'T')).atZone(ZoneOffset.UTC).withZoneSameInstant(zone);
            ZonedDateTime end = LocalDateTime.parse(bookingPlan.getString("ends_at")
                    .replace(' ', 'T')).atZone(ZoneOffset.UTC).withZoneSameInstant(zone);
            return start.format(formatter) + " – " + end.format(formatter) + " (" + zone + ")";
        } catch (Exception ignored) { return bookingPlan.optString("date"); }
    }
    /**
     * A booking table counts only if a local table with the same id exists and has the same name.
     * A matching id with a different name is treated as unavailable.
     */
    private boolean bookingTableMatches(int tableId) {
        JSONObject bookingTable = bookingTables.get(tableId);
        Models.TableSummary table = tables.get(tableId);
        return bookingTable != null && table != null
                && table.tableName.equals(bookingTable.optString("table_name"));
    }
    /**
     * The status checks run in the same order as the colours below: mismatch, reserved, too small,
     * currently assigned, available.
     */
    private String bookingTableStatus(int tableId) {
        JSONObject table = bookingTables.get(tableId);
        if (!bookingTableMatches(tableId)) return "Unavailable — sync table configuration";
        if (table.optBoolean("reserved")) return "Reserved for this booking time";
        if (table.optBoolean("too_small")) return "Not enough seats";
        JSONObject assignment = bookingPlan.optJSONObject("assignment");
        if (assignment != null && assignment.optInt("table_id") == tableId) return "Currently assigned";
        return "Available";
    }
    /**
     * The colours are light grey for a mismatch or too few seats, red for reserved, blue for the
     * current assignment and green for available.
     */
    private int bookingTableColor(int tableId) {
        JSONObject table = bookingTables.get(tableId);
        if (!bookingTableMatches(tableId)) return Color.LTGRAY;
        if (table.optBoolean("reserved")) return Color.rgb(245,150,150);
        if (table.optBoolean("too_small")) return Color.LTGRAY;
        JSONObject assignment = bookingPlan.optJSONObject("assignment");
        if (assignment != null && assignment.optInt("table_id") == tableId) return Color.rgb(130,185,245);
        return Color.rgb(168,225,180);
    }
    private void chooseTable() {
        if (bookingPlan != null) {
            // In booking mode the list covers every known table, not just those in the current
            // area. A pick goes to returnSelection with bill id 0.
            List<Integer> ids=new ArrayList<>(); List<String> labels=new ArrayList<>();
            for (Models.TableSummary summary : tables.values()) {
                ids.add(summary.id); labels.add(summary.tableName + " · " + bookingTableStatus(summary.id));
            }
            new AlertDialog.Builder(this).setTitle("Tables for " + bookingPlan.optString("date"))
                    .setItems(labels.toArray(new String[0]), (dialog, index) -> returnSelection(0, ids.get(index), false))
                    .setNegativeButton("Close", null).show();
            return;
        }
        // Lists only tables placed in the current area that have a summary. The ordered list stays
        // parallel to labels so the dialog index maps back to a placement.
        JSONArray all=room.optJSONArray("tables");
        List<JSONObject> ordered=new ArrayList<>(); List<String> labels=new ArrayList<>();
        for(int i=0;i<all.length();i++){ JSONObject table=all.optJSONObject(i);
            Models.TableSummary display=tables.get(table.optInt("id"));
            if(display!=null){ ordered.add(table); labels.add(display.tableName + (display.activeBillId>0?" · "+money(display.balance):" · Available")); }
        }
        new AlertDialog.Builder(this).setTitle(room.optString("name") + " tables")
                .setItems(labels.toArray(new String[0]), (dialog,index)->{
                    // In the editor a pick opens the shape and size options. Otherwise the table's
                    // active bill id is passed on.
                    JSONObject picked=ordered.get(index); if(editing) tableOptions(picked);
                    else { Models.TableSummary selected=tables.get(picked.optInt("id")); returnSelection(selected.activeBillId,selected.id,false); }
                }).setNegativeButton("Close",null).show();
    }
    /**
     * Checks run in this order: booking assignment, store-table selection, shared-order table,
     * table with an open bill, then a plain result.
     */
    private void returnSelection(int billId,int tableId,boolean counter){
        if (bookingPlan != null) {
            JSONObject book = bookingTables.get(tableId);
            // Assignment needs a matching table whose "available" flag is true. Otherwise the
            // table's status is shown as the reason.
            if (!bookingTableMatches(tableId) || !book.optBoolean("available")) {
                error(bookingTableStatus(tableId)); return;
            }
            new AlertDialog.Builder(this).setTitle(book.optString("table_name"))
                    .setMessage("Assign " + bookingPlan.optString("name") + " on "
                            + bookingPlan.optString("date") + "?\n" + bookingWindow()
                            + "\nAny deposit stays with this booking.")
                    .setPositiveButton("Assign booking to this table", (dialog, index) -> {
                        // Returns the chosen table id together with the booking JSON it was given.
                        setResult(RESULT_OK, new Intent().putExtra("table_id", tableId)
                                .putExtra("booking_plan", bookingPlan.toString()));
                        finish();
                    }).setNegativeButton("Cancel", null).show();
            return;
        }
        Models.TableSummary selected=tables.get(tableId);
        if(selectingStoreTable) {
            // A table can take the stored order only if it has no active bill, or its active bill
            // is the one being stored, and no shared order uses its name. Counter picks and
            // unknown tables are refused.
            int storedBillId=getIntent().getIntExtra("store_bill_id",0);
            if(selected!=null && !counter) {
                if((selected.activeBillId>0 && selected.activeBillId!=storedBillId)
                        || sharedTables.containsKey(selected.tableName)) {
                    error("That table already has an order. Choose an available table."); return;
                }
                setResult(RESULT_OK,new Intent().putExtra("table_id",tableId)
                        .putExtra("store_bill_id",storedBillId)
                        .putExtra("store_clerk_id",getIntent().getIntExtra("store_clerk_id",0)));
                finish(); return;
            }
            error("Choose a table for this order."); return;
        }
        // A shared order on this table takes precedence over any local bill.
        if(selected!=null && sharedTables.containsKey(selected.tableName)) {
            showSharedOrder(sharedTables.get(selected.tableName)); return;
        }
        if(selected!=null && billId>0) {
            // The bill is loaded again because it may have been closed since the last rebuild.
            Models.BillSummary bill=db.loadBillSummary(billId);
            if(bill==null) { error("This order is no longer available. Reopen the table plan."); return; }
            new AlertDialog.Builder(this).setTitle(selected.tableName)
                    .setMessage((bill.customerName.isEmpty()?"":bill.customerName+"\n")
                            + (bill.covers>0?"Covers: "+bill.covers+"\n":"") + "Total: "
                            + money(bill.total)+"\nOutstanding: "+money(bill.balanceDue))
                    .setPositiveButton("Open Order",(d,w)->{
                        setResult(RESULT_OK,new Intent().putExtra("bill_id",billId).putExtra("table_id",tableId)); finish();
                    })
                    .setNeutralButton("Print Bill",(d,w)->printTableBill(billId,null))
                    .setNegativeButton("Cancel",null).show(); return;
        }
        // Reached for empty tables (bill 0), counter orders, or when no summary is found. The
        // caller receives bill_id, table_id and counter.
        setResult(RESULT_OK,new Intent().putExtra("bill_id",billId).putExtra("table_id",tableId).putExtra("counter",counter)); finish();
    }

    private void showCheck(JSONObject check){
        StringBuilder build=new StringBuilder(check.optString("source")+" ORDER · "
                +check.optString("fulfilment")+"\n"+check.optString("customer_name")
                +"\n"+check.optString("created_at")+" UTC\n"+check.optString("notes"));
        // Item lines come from the local bill named by the check, not from the check JSON.
        for(Models.BillLine line:db.loadBillLines(check.optInt("bill_id"))) build.append("\n")
                .append(line.qty).append(" × ").append(line.productName).append("  ").append(money(line.lineTotal));
        build.append("\n\nTotal: ").append(money(check.optDouble("total")))
                .append("\nPaid: ").append(money(check.optDouble("paid_amount")))
                .append("\nOutstanding: ").append(money(Math.max(0,check.optDouble("total")-check.optDouble("paid_amount"))));
        new AlertDialog.Builder(this).setTitle("T"+check.optInt("check_number")).setMessage(build)
                .setNeutralButton("ONLINE".equals(check.optString("source"))?"Edit / refund":null,(d,w)->{
                    setResult(RESULT_OK,new Intent().putExtra("bill_id",check.optInt("bill_id"))
                            .putExtra("online_actions",true));finish();
                })
                .setPositiveButton("Open Order",(d,w)->returnSelection(check.optInt("bill_id"),0,false))
                .setNegativeButton("Close",null).show();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request,result,data);
        if (request==IMAGE && result==RESULT_OK && data!=null) try {
            // The 12 MB cap is checked as the buffer grows, so an oversized file stops reading
            // early.
            byte[] source; try (InputStream input=getContentResolver().openInputStream(data.getData());
                                ByteArrayOutputStream buffer=new ByteArrayOutputStream()) {
                byte[] chunk=new byte[8192]; int count;
                while((count=input.read(chunk))!=-1) {
                    buffer.write(chunk,0,count);
                    if(buffer.size()>12*1024*1024) throw new IOException("Choose an image under 12 MB.");
                }
                source=buffer.toByteArray();
            }
            if(source.length>12*1024*1024) throw new IOException("Choose an image under 12 MB.");
            // Accept only BMP, JPEG or PNG signatures, then downsample large images
            // while decoding to keep memory bounded.
            boolean bmp=source.length>8 && source[0]=='B' && source[1]=='M';
            boolean jpeg=source.length>8 && (source[0]&255)==255 && (source[1]&255)==216;
            boolean png=source.length>8 && (source[0]&255)==137 && source[1]=='P' && source[2]=='N' && source[3]=='G';
            if(!(bmp || jpeg || png)) throw new IOException("Choose a BMP, JPG or PNG file.");
            // The first decode reads only the dimensions. The sample size then doubles until the
            // long edge divided by it is at most 1600. For example, 4000 px takes 1, 2, then 4,
            // giving 1000 px.
            BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
            BitmapFactory.decodeByteArray(source,0,source.length,bounds);
            bounds.inSampleSize=1;
            while((Math.max(bounds.outWidth,bounds.outHeight)/bounds.inSampleSize)>1600) bounds.inSampleSize*=2;
            bounds.inJustDecodeBounds=false;
            Bitmap decoded=BitmapFactory.decodeByteArray(source,0,source.length,bounds);
            if(decoded==null) throw new IOException("This image could not be read.");
            ByteArrayOutputStream encoded=new ByteArrayOutputStream();
            int quality=85;
            // Re-encodes as JPEG from quality 85, dropping by 10 while the result exceeds 115,000
            // bytes. That allows at most eight tries, from 85 down to 15.
            do {
                encoded.reset();
                decoded.compress(Bitmap.CompressFormat.JPEG,quality,encoded);
                quality-=10;
            } while(encoded.size()>115_000 && quality>=15);
            // The decoded bitmap is released once the JPEG bytes exist.
            decoded.recycle();
            if(encoded.size()>115_000) throw new IOException("Please choose a smaller or simpler floorplan image.");
            // Stored in the area JSON as a data URI. loadBackground decodes everything after the
            // first comma.
            room.put("background","data:image/jpeg;base64,"+Base64.encodeToString(
                    encoded.toByteArray(),Base64.NO_WRAP));
            dirty=true; canvas.loadBackground();
        } catch(Exception exception) { error(exception.getMessage()); }
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        // The plan goes to a cache file and only the file name goes into the Bundle. If the write
        // fails the key is absent and onCreate reloads from the database, which loses unsaved
        // edits.
        super.onSaveInstanceState(state); try { Files.write(new File(getCacheDir(),"floorplan-editor-state.json").toPath(), plan.toString().getBytes(StandardCharsets.UTF_8)); state.putString("plan_file","floorplan-editor-state.json"); } catch (IOException ignored) {}
        state.putInt("room", roomIndex); state.putBoolean("dirty", dirty);
    }

    private void requestClose() {
        // Outside the editor, or with no unsaved edits, the activity simply finishes.
        if (!editing || !dirty) { finish(); return; }
        new AlertDialog.Builder(this).setMessage("Save floorplan changes before closing?")
                .setPositiveButton("Save", (dialog, which) -> { try { db.saveFloorPlan(plan); finish(); } catch (Exception exception) { error(exception.getMessage()); } })
                .setNeutralButton("Discard changes", (dialog, which) -> finish())
                .setNegativeButton("Keep editing", null).show();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Immersive mode is applied again whenever the window regains focus.
        super.onWindowFocusChanged(hasFocus); if (hasFocus) TillImmersiveMode.apply(getWindow());
    }

    @SuppressLint("NewApi")
    private void updateSafeInsets(WindowInsets insets) {
        // Insets reset to zero first, so a device without a cutout ends up with plain padding.
        safeInsetLeftPx = safeInsetTopPx = safeInsetRightPx = safeInsetBottomPx = 0;
        // Keep the canvas and its controls inside the display cutout's safe area.
        if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
            safeInsetLeftPx = insets.getDisplayCutout().getSafeInsetLeft();
            safeInsetTopPx = insets.getDisplayCutout().getSafeInsetTop();
            safeInsetRightPx = insets.getDisplayCutout().getSafeInsetRight();
            safeInsetBottomPx = insets.getDisplayCutout().getSafeInsetBottom();
        }
        applyRootSafeInsets();
    }

    private void applyRootSafeInsets() {
        // root is null until the first build, which applies the stored insets itself.
        if (root != null) {
            root.setPadding(12 + safeInsetLeftPx, 12 + safeInsetTopPx,
                    12 + safeInsetRightPx, 12 + safeInsetBottomPx);
        }
    }
    /**
     * The database is closed here, when the activity is destroyed.
     */
    @Override protected void onDestroy(){ if(db!=null) db.close(); super.onDestroy(); }
    /**
     * Draws the current area into a centred 10:7 box and maps touches to table placements. Table
     * coordinates are fractions of that box.
     */
    private class PlanCanvas extends View {
        /**
         * dragging is the touched placement JSON itself, so moves write straight into plan.
         */
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private Bitmap background; private JSONObject dragging;
        private float startX,startY,offsetX,offsetY; private boolean moved;
        PlanCanvas() { super(FloorPlanActivity.this); setContentDescription("Floorplan. " +
                (editing ? "Drag tables to move them." : bookingPlan != null
                        ? "Choose an available table for the booking date and time." : "Tap a table to open its bill.")); }
        /**
         * Recycles the previous bitmap, then decodes the base64 part after the comma. A bad image
         * leaves the area with no background.
         */
        void loadBackground() { if(background!=null) background.recycle(); background=null;
            try { String data=room.optString("background",""); if(!data.isEmpty()) { byte[] bytes=Base64.decode(data.substring(data.indexOf(',')+1),Base64.DEFAULT); background=BitmapFactory.decodeByteArray(bytes,0,bytes.length);} }
            catch (Exception ignored) {} invalidate(); }
        /**
         * Pixels per unit of a 10 × 7 room. A 1000 × 600 view gives min(100, 85.7) = 85.7, so the
         * room is about 857 × 600 with a left offset of about 71.5.
         */
        float scale(){ return Math.min(getWidth()/10f,getHeight()/7f); }
        float roomLeft(){ return (getWidth()-scale()*10)/2f; }
        float roomTop(){ return (getHeight()-scale()*7)/2f; }
        /**
         * Converts a placement's fractional x, y, w and h into view pixels inside the room box.
         */
        RectF rect(JSONObject table){ return new RectF(roomLeft()+(float)table.optDouble("x")*scale()*10,roomTop()+(float)table.optDouble("y")*scale()*7,roomLeft()+(float)(table.optDouble("x")+table.optDouble("w"))*scale()*10,roomTop()+(float)(table.optDouble("y")+table.optDouble("h"))*scale()*7); }
        @Override protected void onDraw(Canvas canvas){ super.onDraw(canvas); canvas.drawColor(Color.WHITE); if(background!=null) canvas.drawBitmap(background,null,new RectF(roomLeft(),roomTop(),roomLeft()+scale()*10,roomTop()+scale()*7),paint);
            // Placements without a table summary are skipped.
            JSONArray all=room.optJSONArray("tables"); for(int i=0;i<all.length();i++){ JSONObject t=all.optJSONObject(i); Models.TableSummary s=tables.get(t.optInt("id")); if(s==null) continue; RectF r=rect(t);
                // In booking mode the booking colours are used. Otherwise an open bill is orange,
                // a shared-order table is blue and a free table is green.
                paint.setColor(bookingPlan!=null ? bookingTableColor(s.id)
                        : s.activeBillId>0 ? Color.rgb(255,200,100)
                        : sharedTables.containsKey(s.tableName) ? Color.rgb(125,190,240)
                        : Color.rgb(168,225,180));
                String shape=t.optString("shape");
                // Squares and circles use the smaller side, centred, so a 120 × 80 box becomes 80
                // × 80.
                if (shape.equals("square") || shape.equals("circle")) {
                    float size = Math.min(r.width(), r.height()) / 2f;
                    r = new RectF(r.centerX()-size, r.centerY()-size, r.centerX()+size, r.centerY()+size);
                }
                if (shape.equals("circle") || shape.equals("oval")) {
                    canvas.drawOval(r,paint);
                } else if (shape.equals("hexagon")) {
                    Path hexagon = new Path();
                    hexagon.moveTo(r.left + r.width() * .25f, r.top);
                    hexagon.lineTo(r.right - r.width() * .25f, r.top);
                    hexagon.lineTo(r.right, r.centerY());
                    hexagon.lineTo(r.right - r.width() * .25f, r.bottom);
                    hexagon.lineTo(r.left + r.width() * .25f, r.bottom);
                    hexagon.lineTo(r.left, r.centerY());
                    hexagon.close();
                    canvas.drawPath(hexagon,paint);
                } else {
                    canvas.drawRoundRect(r,6,6,paint);
                }
                // The label size is width / max(4, name length) × 1.5, clamped to 11–20. For
                // example, 80 px with "12" gives 30, clamped to 20. The balance is drawn 16 px
                // below the name only outside booking mode.
                paint.setColor(Color.BLACK); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(Math.max(11,Math.min(20,r.width()/Math.max(4,s.tableName.length())*1.5f))); canvas.drawText(s.tableName,r.centerX(),r.centerY(),paint); if(bookingPlan==null && s.activeBillId>0){ paint.setTextSize(12); canvas.drawText(money(s.balance),r.centerX(),r.centerY()+16,paint); } }
        }
        @Override public boolean performClick(){ super.performClick(); return true; }
        /**
         * The hit test runs from last to first, so the table drawn on top wins. The grab offset
         * keeps the finger at the same spot on the table while dragging.
         */
        @Override @SuppressLint("ClickableViewAccessibility") public boolean onTouchEvent(MotionEvent event){ float x=event.getX(),y=event.getY(); if(event.getAction()==MotionEvent.ACTION_DOWN){ JSONArray all=room.optJSONArray("tables"); dragging=null; for(int i=all.length()-1;i>=0;i--){ JSONObject t=all.optJSONObject(i); if(rect(t).contains(x,y)){ dragging=t; break; } } if(dragging==null) return true; startX=x; startY=y; offsetX=x-rect(dragging).left; offsetY=y-rect(dragging).top; moved=false; return true; }
            if(dragging==null) return true;
            // Moving happens only in the editor and only after more than 10 px of combined x and y
            // travel. Positions are clamped so the table stays inside 0 to 1 − w and 0 to 1 − h.
            if(event.getAction()==MotionEvent.ACTION_MOVE && editing){ if(Math.abs(x-startX)+Math.abs(y-startY)>10) moved=true; if(moved) try { dragging.put("x",Math.max(0,Math.min(1-dragging.optDouble("w"),(x-offsetX-roomLeft())/(scale()*10)))).put("y",Math.max(0,Math.min(1-dragging.optDouble("h"),(y-offsetY-roomTop())/(scale()*7)))); dirty=true; invalidate(); } catch (JSONException ignored){} return true; }
            // A release without movement is a tap: it opens table options in the editor or makes a
            // selection otherwise. Outside the editor moved never becomes true, so every release
            // is a tap. Cancel drops the drag.
            if(event.getAction()==MotionEvent.ACTION_UP){ if(!moved){ if(editing) tableOptions(dragging); else { Models.TableSummary s=tables.get(dragging.optInt("id")); if(s!=null) returnSelection(s.activeBillId,s.id,false); } } dragging=null; performClick(); } if(event.getAction()==MotionEvent.ACTION_CANCEL) dragging=null; return true; }
    }
}
