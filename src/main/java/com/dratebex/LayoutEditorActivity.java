/*
 * Lets the user edit one POS screen's landscape button layout on a grid of ten rows. The grid has
 * a 10-column left zone and a 6-column right zone, drawn side by side as 16 screen columns.
 * Buttons for a page code are loaded from MegalDbManager into the shared `buttons` list and edited
 * in memory through selection, drag, resize, copy/paste and dialogs. They are written back only by
 * saveCurrentPage, while `dirty` makes page switches and closing ask first. LayoutCanvasView draws
 * the grid and turns touches into edits, and EditorViewport pans a canvas larger than the screen.
 * Editor state survives recreation through a versioned Bundle that is fully checked before any
 * field changes.
 */
package com.dratebex;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.dratebex.data.MegalDbManager;
import com.dratebex.model.Models;
import com.dratebex.model.Models.ActionButton;
import com.dratebex.model.Models.ActionKind;
import com.dratebex.model.Models.MenuPageInfo;
import com.dratebex.model.Models.PosModifier;
import com.dratebex.model.Models.PosProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity owns all editing state and the inner views read and change it directly. Selection
 * and drag fields hold positions in `buttons`, so any code that removes or reorders entries must
 * clear or rebuild them.
 */
public final class LayoutEditorActivity extends ComponentActivity {
    /**
     * restoreEditorState accepts a Bundle only when its stored version equals this value. Any
     * other value, including a missing key read as 0, makes the editor reload the page from the
     * database instead.
     */
    private static final int SAVED_STATE_VERSION = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreEditorState; the two
     * methods must use the same keys for the same values.
     */
    private static final String STATE_VERSION = "layout_editor.version";
    private static final String STATE_PAGE_CODE = "layout_editor.page_code";
    private static final String STATE_BUTTONS = "layout_editor.buttons";
    private static final String STATE_SELECTED_BUTTONS = "layout_editor.selected_buttons";
    private static final String STATE_SELECTED_EMPTY_CELLS = "layout_editor.selected_empty_cells";
    private static final String STATE_SELECTED_INDEX = "layout_editor.selected_index";
    private static final String STATE_COPIED_BUTTONS = "layout_editor.copied_buttons";
    private static final String STATE_COPIED_EMPTY_CELLS = "layout_editor.copied_empty_cells";
    private static final String STATE_DIRTY = "layout_editor.dirty";
    private static final String STATE_SAVED_ANY = "layout_editor.saved_any";
    private static final String STATE_PASTE_MODE = "layout_editor.paste_mode";
    private static final String STATE_PAN_ENABLED = "layout_editor.pan_enabled";
    private static final String STATE_TOOLS_OPEN = "layout_editor.tools_open";
    private static final String STATE_SCROLL_X = "layout_editor.scroll_x";
    private static final String STATE_SCROLL_Y = "layout_editor.scroll_y";

    /**
     * Orientation tag passed to every database load and save and stamped on each button, so this
     * editor only ever reads and writes the landscape layout of a page.
     */
    private static final String LAYOUT_ORIENTATION = "LANDSCAPE";
    /**
     * Left-zone column c is screen column c, and right-zone column c is screen column 10 + c, so
     * right column 1 is screen column 11 and right column 6 is screen column 16.
     */
    private static final int LEFT_GRID_COLS = 10;
    private static final int RIGHT_GRID_COLS = 6;
    private static final int TOTAL_GRID_COLS = LEFT_GRID_COLS + RIGHT_GRID_COLS;
    /**
     * Both zones share rows 1 to 10, and every row and column index in this class is 1-based, with
     * 0 meaning unset.
     */
    private static final int GRID_ROWS = 10;
    /**
     * Spacing between cells and padding around the grid in dp; calculateGridMetrics converts both
     * to pixels with dp().
     */
    private static final int GRID_GAP_DP = 5;
    private static final int GRID_PAD_DP = 8;
    /**
     * Where the register box is painted, in screen columns and rows: it covers screen columns 13
     * to 16 (13 + 4 - 1) and rows 2 to 9 (2 + 8 - 1).
     */
    private static final int LANDSCAPE_REGISTER_COL = 13;
    private static final int LANDSCAPE_REGISTER_ROW = 2;
    private static final int LANDSCAPE_REGISTER_COL_SPAN = 4;
    private static final int LANDSCAPE_REGISTER_ROW_SPAN = 8;
    /**
     * The int colours paint only the editor itself. The hex strings below are the values stored on
     * buttons and written to the database.
     */
    private static final int COLOR_APP_BG = Color.rgb(18,23,31);
    private static final int COLOR_SURFACE = Color.rgb(22,27,37);
    private static final int COLOR_SURFACE_2 = Color.rgb(29,35,48);
    private static final int COLOR_SURFACE_3 = Color.rgb(38,46,64);
    private static final int COLOR_TEXT = Color.WHITE;
    private static final int COLOR_MUTED = Color.rgb(160,167,181);
    private static final int COLOR_BLUE = Color.rgb(21,149,248);
    private static final String FUNCTION_BUTTON_HEX = "#484848";
    private static final String PRODUCT_BUTTON_HEX = "#EEF1F4";
    private static final String MENU_BUTTON_HEX = "#707070";
    private static final String MENU_BUTTON_ACTIVE_HEX = "#707070";
    private static final String ACTION_TEXT_HEX = "#FFFFFF";
    private static final String PRODUCT_BUTTON_TEXT_HEX = "#111827";
    private static final int COLOR_FUNCTION_BUTTON = Color.rgb(72,72,72);

    /**
     * Replaced in onCreate by the normalised preference; used for money text in pickers and labels
     * and for currency symbols in quick-cash and voucher captions.
     */
    private String currencyCode = "GBP";
    private MegalDbManager db;
    /**
     * Code of the page being edited. Every save writes the buttons under this code, and the
     * spinner listener compares against it without regard to case.
     */
    private String pageCode = "";
    private String pageTitle = "";
    /**
     * In-memory layout of the current page. List order is also drawing order, so later entries
     * paint over earlier ones and win hit tests.
     */
    private final List<ActionButton> buttons = new ArrayList<>();
    private final List<MenuPageInfo> pageList = new ArrayList<>();
    /**
     * Indexes into `buttons`. The list can hold stale or repeated values until normaliseSelection
     * runs, which selectedButtonCount always triggers first.
     */
    private final List<Integer> selectedButtons = new ArrayList<>();
    /**
     * Blank grid cells the user tapped or that a paste produced. They are kept apart from buttons
     * so that a copied pattern can carry gaps, which clear any button they land on when pasted.
     */
    private final List<CellSelection> selectedEmptyCells = new ArrayList<>();
    /**
     * Clipboard of deep copies taken at copy time, so later edits to the original buttons do not
     * change what gets pasted. It is not cleared when another page is loaded.
     */
    private final List<ActionButton> copiedButtons = new ArrayList<>();
    private final List<CellSelection> copiedEmptyCells = new ArrayList<>();
    /**
     * Primary selected button used by the single-button commands, or -1 when no button is
     * selected.
     */
    private int selectedIndex = -1;
    /**
     * Set by markDirty and cleared by loadPage, a successful save, or Discard. It enables Save and
     * decides whether confirmPendingChanges asks before switching or closing.
     */
    private boolean dirty;
    /**
     * True once any save has succeeded in this session, and kept across recreation. closeEditor
     * reports RESULT_OK from it.
     */
    private boolean savedAny;
    /**
     * Set while this code changes the spinner's adapter or selection, so the spinner listener
     * ignores those changes instead of treating them as a page switch.
     */
    private boolean loadingPages;
    /**
     * While true, the next canvas tap is taken as the top-left anchor for a paste instead of a
     * selection.
     */
    private boolean pasteMode;

    private TextView lblTitle;
    private TextView lblSelected;
    private TextView lblInstructions;
    private Spinner cmbPage;
    private Button btnSave;
    private Button btnDelete;
    private Button btnCopy;
    private Button btnPaste;
    private Button btnEditText;
    private Button btnChangeColor;
    private Button btnChangeTextColor;
    private Button btnUp;
    private Button btnDown;
    private Button btnLeft;
    private Button btnRight;
    private Button btnTools;
    private Button btnPan;
    private Button btnSheetClose;
    private View toolsScrim;
    private ScrollView sideScroll;
    private ResponsiveRootLayout responsiveRoot;
    private FrameLayout workspace;
    private LayoutCanvasView canvasView;
    private EditorViewport editorViewport;

    /**
     * Meaningful only in overlay mode. setToolsOpen forces it false while the side panel is in
     * use.
     */
    private boolean toolsOpen;
    /**
     * Remember the mode chosen by the previous applyResponsiveLayout call, so a switch from side
     * panel to overlay can be detected.
     */
    private boolean responsiveModeApplied;
    private boolean lastSidePanel;
    /**
     * Display-cutout safe insets in pixels, applied as root padding and passed to
     * LayoutEditorProfile.
     */
    private int safeInsetLeftPx;
    private int safeInsetTopPx;
    private int safeInsetRightPx;
    private int safeInsetBottomPx;

    /**
     * Gesture state shared by ACTION_DOWN, MOVE and UP in LayoutCanvasView and cleared by
     * resetDragState. While hasDragTarget is true, dragZoneCode, dragRow and dragCol name the cell
     * under the finger. dragHoverButtonIndex names a different button under the finger, which
     * turns the drop into a swap.
     */
    private boolean dragging;
    private int dragButtonIndex = -1;
    private int dragHoverButtonIndex = -1;
    private String dragZoneCode = "";
    private int dragRow;
    private int dragCol;
    private boolean hasDragTarget;
    private boolean resizing;
    private int resizeButtonIndex = -1;
    private boolean movedDuringDrag;
    /**
     * Where the gesture started. Moving more than 6 dp from here sets movedDuringDrag, which
     * separates a drag from a tap.
     */
    private float downX;
    private float downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before buildInterface calls setContentView, because the platform rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        TillImmersiveMode.apply(getWindow());
        // Insets can arrive after the first layout and again after rotation. Each delivery pads
        // the root again and runs the responsive layout again.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            updateSafeInsets(insets);
            return insets;
        });

        // Opened here and closed in onDestroy. initAll runs before the preferences and page list
        // are read from it.
        db = new MegalDbManager(this);
        db.initAll();
        currencyCode = CurrencyProfile.normalize(db.loadPreferences().currencyCode);
        // Back first closes the overlay tools sheet when it is open. Otherwise it goes through the
        // same unsaved-changes prompt as the Close button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (toolsOpen && !responsiveProfile().usesSidePanel()) {
                    setToolsOpen(false);
                    return;
                }
                closeEditor();
            }
        });
        // Falls back to the database's default page when the caller passes no page code or only
        // whitespace.
        pageCode = getIntent().getStringExtra("pageCode");
        if (pageCode == null || pageCode.trim().isEmpty()) pageCode = db.getDefaultPageCode();

        // Order matters here. The spinner must exist before loadPageList fills it, and pageList
        // must be loaded before restoreEditorState checks the saved page code against it. If
        // restore fails, pageCode is either the page from the intent or default, or the saved page
        // when only the saved buttons were bad, and loadPage then reads it from the database.
        buildInterface();
        loadPageList();
        if (!restoreEditorState(savedInstanceState)) loadPage(pageCode);
        // Asks for an inset pass now that the views exist, so the first delivery can pad the root.
        getWindow().getDecorView().requestApplyInsets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is applied again whenever the activity resumes or its window gains focus.
        TillImmersiveMode.apply(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) TillImmersiveMode.apply(getWindow());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The snapshot holds the full in-memory layout and clipboard, not just the page code, so
        // unsaved edits survive recreation. Selected and copied cells are first converted to the
        // codec's Cell type. Pan and scroll fall back to off and 0 if the viewport was never
        // built.
        outState.putInt(STATE_VERSION, SAVED_STATE_VERSION);
        outState.putString(STATE_PAGE_CODE, pageCode);
        outState.putStringArrayList(STATE_BUTTONS,
                LayoutEditorStateCodec.encodeButtons(buttons));
        outState.putIntegerArrayList(STATE_SELECTED_BUTTONS,
                new ArrayList<>(selectedButtons));
        outState.putStringArrayList(STATE_SELECTED_EMPTY_CELLS,
                LayoutEditorStateCodec.encodeCells(savedCells(selectedEmptyCells)));
        outState.putInt(STATE_SELECTED_INDEX, selectedIndex);
        outState.putStringArrayList(STATE_COPIED_BUTTONS,
                LayoutEditorStateCodec.encodeButtons(copiedButtons));
        outState.putStringArrayList(STATE_COPIED_EMPTY_CELLS,
                LayoutEditorStateCodec.encodeCells(savedCells(copiedEmptyCells)));
        outState.putBoolean(STATE_DIRTY, dirty);
        outState.putBoolean(STATE_SAVED_ANY, savedAny);
        outState.putBoolean(STATE_PASTE_MODE, pasteMode);
        outState.putBoolean(STATE_PAN_ENABLED,
                editorViewport != null && editorViewport.isPanEnabled());
        outState.putBoolean(STATE_TOOLS_OPEN, toolsOpen);
        outState.putInt(STATE_SCROLL_X, editorViewport == null
                ? 0 : editorViewport.getScrollX());
        outState.putInt(STATE_SCROLL_Y, editorViewport == null
                ? 0 : editorViewport.getScrollY());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the new window size is in place before the profile is computed again.
        if (responsiveRoot != null) responsiveRoot.post(this::applyResponsiveLayout);
        getWindow().getDecorView().requestApplyInsets();
    }

    @Override
    protected void onDestroy() {
        if (db != null) db.close();
        super.onDestroy();
    }

    /**
     * Builds the view tree in code. A black title bar sits at the top, then a workspace
     * FrameLayout that stacks the viewport, a scrim and the tools panel, then a bottom bar.
     */
    private void buildInterface() {
        responsiveRoot = new ResponsiveRootLayout(this);
        responsiveRoot.setOrientation(LinearLayout.VERTICAL);
        responsiveRoot.setBackgroundColor(COLOR_APP_BG);
        setContentView(responsiveRoot);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(18), 0, dp(18), 0);
        top.setBackgroundColor(Color.BLACK);
        lblTitle = label("", 18, true, COLOR_TEXT);
        lblTitle.setSingleLine(true);
        lblTitle.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(lblTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Bars grow with the profile's minimum touch target. A 48 dp target gives max(56, 56) = 56
        // dp here, and the bottom bar below gets max(64, 48 + 12) = 64 dp.
        int topHeight = Math.max(56,
                minimumInteractiveTargetDp() + 8);
        responsiveRoot.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(topHeight)));

        workspace = new FrameLayout(this);
        workspace.setBackgroundColor(COLOR_APP_BG);
        responsiveRoot.addView(workspace, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The canvas is the viewport's only child. The viewport can measure it larger than itself
        // and scroll over it.
        editorViewport = new EditorViewport(this);
        editorViewport.setBackgroundColor(COLOR_APP_BG);
        canvasView = new LayoutCanvasView(this);
        editorViewport.addView(canvasView);
        workspace.addView(editorViewport, new FrameLayout.LayoutParams(-1, -1));

        // The scrim dims the canvas while the overlay sheet is open, and tapping it closes the
        // sheet.
        toolsScrim = new View(this);
        toolsScrim.setBackgroundColor(Color.argb(150, 0, 0, 0));
        toolsScrim.setOnClickListener(view -> setToolsOpen(false));
        toolsScrim.setVisibility(View.GONE);
        workspace.addView(toolsScrim, new FrameLayout.LayoutParams(-1, -1));

        sideScroll = new ScrollView(this);
        sideScroll.setFillViewport(true);
        sideScroll.setVerticalScrollBarEnabled(false);
        sideScroll.setBackgroundColor(COLOR_SURFACE);
        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(dp(16), dp(18), dp(16), dp(16));
        side.setBackgroundColor(COLOR_SURFACE);
        sideScroll.addView(side, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // applyResponsiveLayout, called at the end of this method, replaces this width and gravity
        // according to the profile.
        workspace.addView(sideScroll, new FrameLayout.LayoutParams(
                dp(360), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

        btnSheetClose = sidebarButton("Hide Editor Tools");
        btnSheetClose.setOnClickListener(view -> setToolsOpen(false));
        side.addView(btnSheetClose, fullWidthButtonParams(0));

        side.addView(label("Screen Layout",12,true,COLOR_TEXT));
        cmbPage = new Spinner(this);
        cmbPage.setMinimumHeight(dp(minimumInteractiveTargetDp()));
        side.addView(cmbPage,new LinearLayout.LayoutParams(-1,-2));
        // Ignores events while loadingPages is set, out-of-range positions and the page already
        // loaded. Otherwise it offers to save pending changes and then loads the new page. If the
        // user cancels, or the save fails, it puts the spinner back on the current page.
        cmbPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                if(loadingPages||position<0||position>=pageList.size())return;
                final String newCode=pageList.get(position).pageCode;
                if(!newCode.equalsIgnoreCase(pageCode))confirmPendingChanges("switching screens", () -> loadPage(newCode), () -> setComboToCurrentPage());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });
        // Grid size text comes from the fixed row and column counts, so it always reads 16 x 10.
        TextView gridInfo=label("Layout: " + totalGridCols() + " x " + gridRows() + " Landscape",12,true,COLOR_MUTED);
        gridInfo.setPadding(0,dp(10),0,0);
        side.addView(gridInfo,new LinearLayout.LayoutParams(-1,-2));

        // Save here and the bottom-bar Save both call saveCurrentPage. The button is enabled only
        // while there are unsaved edits.
        btnSave=sidebarButton("Save This Screen");
        btnSave.setOnClickListener(view -> saveCurrentPage());
        side.addView(btnSave,fullWidthButtonParams(12));

        Button btnAdd=sidebarButton("Add New Button");
        btnAdd.setOnClickListener(view -> addButton());
        side.addView(btnAdd,fullWidthButtonParams(8));

        // Delete, Copy, colour and edit buttons act on the current selection. updateCommandState
        // turns each one on or off after every change.
        btnDelete=sidebarButton("Delete Selected Button");
        btnDelete.setOnClickListener(view -> deleteSelectedButtons());
        side.addView(btnDelete,fullWidthButtonParams(8));

        btnCopy=sidebarButton("Copy Selected Buttons");
        btnCopy.setOnClickListener(view -> copySelectedButtons());
        side.addView(btnCopy,fullWidthButtonParams(8));

        btnPaste=sidebarButton("Paste Copied Buttons");
        btnPaste.setOnClickListener(view -> beginPaste());
        side.addView(btnPaste,fullWidthButtonParams(8));

        btnEditText=sidebarButton("Edit Button / Discount");
        btnEditText.setOnClickListener(view -> editButtonText());
        side.addView(btnEditText,fullWidthButtonParams(8));

        btnChangeColor=sidebarButton("Change Button Color");
        btnChangeColor.setOnClickListener(view -> chooseColor(false));
        side.addView(btnChangeColor,fullWidthButtonParams(8));

        btnChangeTextColor=sidebarButton("Change Text Color");
        btnChangeTextColor.setOnClickListener(view -> chooseColor(true));
        side.addView(btnChangeTextColor,fullWidthButtonParams(8));

        lblSelected=label("",12,true,COLOR_TEXT);
        lblSelected.setPadding(0,dp(14),0,dp(8));
        side.addView(lblSelected,new LinearLayout.LayoutParams(-1,-2));

        lblInstructions=label("",11,false,COLOR_MUTED);
        lblInstructions.setPadding(0,0,0,dp(8));
        side.addView(lblInstructions,new LinearLayout.LayoutParams(-1,-2));

        // Arrow buttons move the single selected button by one cell. moveSelectedBy takes the
        // column change first, so Up is (0, -1) and Left is (-1, 0).
        btnUp=sidebarButton("Move Up");
        btnUp.setOnClickListener(view -> moveSelectedBy(0,-1));
        side.addView(btnUp,fullWidthButtonParams(8));
        LinearLayout sideMoveRow=new LinearLayout(this);
        sideMoveRow.setOrientation(LinearLayout.HORIZONTAL);
        btnLeft=sidebarButton("Move Left");
        btnLeft.setOnClickListener(view -> moveSelectedBy(-1,0));
        btnRight=sidebarButton("Move Right");
        btnRight.setOnClickListener(view -> moveSelectedBy(1,0));
        LinearLayout.LayoutParams sideLeftParams=new LinearLayout.LayoutParams(0,-2,1);
        sideMoveRow.addView(btnLeft,sideLeftParams);
        LinearLayout.LayoutParams sideRightParams=new LinearLayout.LayoutParams(0,-2,1);
        sideRightParams.setMargins(dp(8),0,0,0);
        sideMoveRow.addView(btnRight,sideRightParams);
        side.addView(sideMoveRow,new LinearLayout.LayoutParams(-1,-2));
        btnDown=sidebarButton("Move Down");
        btnDown.setOnClickListener(view -> moveSelectedBy(0,1));
        side.addView(btnDown,fullWidthButtonParams(8));

        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(dp(8),dp(6),dp(8),dp(6));
        bottomBar.setBackgroundColor(Color.BLACK);
        // Tools toggles the overlay sheet. applyResponsiveLayout hides it when the side panel is
        // always shown.
        btnTools = sidebarButton("Tools");
        btnTools.setOnClickListener(view -> setToolsOpen(!toolsOpen));
        addBottomButton(bottomBar, btnTools, 0);
        btnPan = sidebarButton("Pan: Off");
        // Pan switches EditorViewport between passing touches to the canvas for editing and taking
        // them to scroll the canvas.
        btnPan.setOnClickListener(view -> setPanEnabled(!editorViewport.isPanEnabled()));
        addBottomButton(bottomBar, btnPan, 6);
        Button btnBottomSave = sidebarButton("Save");
        btnBottomSave.setOnClickListener(view -> saveCurrentPage());
        addBottomButton(bottomBar, btnBottomSave, 6);
        Button btnBottomClose = sidebarButton("Close");
        btnBottomClose.setOnClickListener(view -> closeEditor());
        addBottomButton(bottomBar, btnBottomClose, 6);
        int bottomHeight = Math.max(64,
                minimumInteractiveTargetDp() + 12);
        responsiveRoot.addView(bottomBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(bottomHeight)));
        // Runs once with the sizes known now. The inset, size and configuration callbacks run it
        // again once real sizes exist.
        applyResponsiveLayout();
    }

    /**
     * Full-width sidebar row whose top margin is given in dp, so the first control can pass 0 and
     * later ones add spacing.
     */
    private LinearLayout.LayoutParams fullWidthButtonParams(int topMarginDp){
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
        params.setMargins(0,dp(topMarginDp),0,0);
        return params;
    }

    /**
     * Equal-weight slot in the bottom bar. Only the first button passes 0, so gaps appear between
     * buttons but not before the first.
     */
    private void addBottomButton(LinearLayout row, Button button, int leftMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        params.setMargins(dp(leftMarginDp), 0, 0, 0);
        row.addView(button, params);
    }

    /**
     * Only display-cutout safe areas are used. Before API 28, or with no cutout, all four insets
     * stay 0 and the root gets no padding.
     */
    private void updateSafeInsets(WindowInsets insets) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
            left = Math.max(0, insets.getDisplayCutout().getSafeInsetLeft());
            top = Math.max(0, insets.getDisplayCutout().getSafeInsetTop());
            right = Math.max(0, insets.getDisplayCutout().getSafeInsetRight());
            bottom = Math.max(0, insets.getDisplayCutout().getSafeInsetBottom());
        }
        safeInsetLeftPx = left;
        safeInsetTopPx = top;
        safeInsetRightPx = right;
        safeInsetBottomPx = bottom;

        if (responsiveRoot != null) {
            responsiveRoot.setPadding(left, top, right, bottom);
            // Posted rather than called directly, because this callback can run during a layout
            // pass and the profile needs the new inset values.
            responsiveRoot.post(this::applyResponsiveLayout);
        }
    }

    /**
     * Prefers the window's current bounds on API 30 and up, then the decor view's laid-out size,
     * then the whole display. Each source is tried only when the one before is not available, and
     * the first keeps sizes at least 1.
     */
    private LayoutEditorProfile responsiveProfile() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
            width = Math.max(1, bounds.width());
            height = Math.max(1, bounds.height());
        } else if (getWindow().getDecorView().getWidth() > 0
                && getWindow().getDecorView().getHeight() > 0) {
            width = getWindow().getDecorView().getWidth();
            height = getWindow().getDecorView().getHeight();
        }
        // The resulting profile decides the touch-target size, whether a side panel is used, panel
        // and sheet widths, and the minimum canvas size. It is computed again on every call rather
        // than cached.
        return LayoutEditorProfile.calculate(
                width,
                height,
                safeInsetLeftPx,
                safeInsetTopPx,
                safeInsetRightPx,
                safeInsetBottomPx,
                getResources().getDisplayMetrics().density,
                getResources().getConfiguration().fontScale);
    }

    /**
     * Goes through responsiveProfile on every call, so controls built early in buildInterface use
     * the sizes known at that moment.
     */
    private int minimumInteractiveTargetDp() {
        return responsiveProfile().interactiveTargetDp;
    }

    private void applyResponsiveLayout() {
        // Guards against a posted call that runs before buildInterface has created these views.
        if (workspace == null || editorViewport == null || sideScroll == null) return;
        LayoutEditorProfile profile = responsiveProfile();
        boolean sidePanel = profile.usesSidePanel();
        // Only a real change of mode counts. The first call just records the mode, because
        // responsiveModeApplied starts false.
        boolean transitionChanged = responsiveModeApplied
                && lastSidePanel != sidePanel;
        // Leaving side-panel mode closes the sheet, so a panel that was always visible does not
        // come back as an open overlay over the canvas.
        if (transitionChanged && lastSidePanel && !sidePanel) toolsOpen = false;
        responsiveModeApplied = true;
        lastSidePanel = sidePanel;

        FrameLayout.LayoutParams viewportParams =
                (FrameLayout.LayoutParams) editorViewport.getLayoutParams();
        viewportParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewportParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        viewportParams.gravity = Gravity.START;
        // In side-panel mode the viewport gets a right margin equal to the panel width, so the
        // panel sits beside the canvas instead of covering it.
        viewportParams.setMargins(0, 0,
                sidePanel ? dp(profile.sidePanelWidthDp) : 0, 0);
        editorViewport.setLayoutParams(viewportParams);

        FrameLayout.LayoutParams sideParams =
                (FrameLayout.LayoutParams) sideScroll.getLayoutParams();
        sideParams.gravity = Gravity.END;
        // In overlay mode the sheet spans the profile's available width, capped at 600 dp. For
        // example, 420 dp at density 2 gives 840 px, which is under the 1200 px cap.
        sideParams.width = sidePanel
                ? dp(profile.sidePanelWidthDp)
                : Math.min(Math.max(1, Math.round(profile.availableWidthDp
                * getResources().getDisplayMetrics().density)), dp(600));
        sideParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        sideScroll.setLayoutParams(sideParams);

        if (btnTools != null) {
            btnTools.setVisibility(sidePanel ? View.GONE : View.VISIBLE);
            btnTools.setText(toolsOpen ? "Hide Tools" : "Tools");
        }
        if (btnSheetClose != null) btnSheetClose.setVisibility(sidePanel
                ? View.GONE : View.VISIBLE);
        if (sidePanel) {
            sideScroll.setVisibility(View.VISIBLE);
            toolsScrim.setVisibility(View.GONE);
        } else {
            sideScroll.setVisibility(toolsOpen ? View.VISIBLE : View.GONE);
            toolsScrim.setVisibility(toolsOpen ? View.VISIBLE : View.GONE);
        }
        // Keeps the stacking order canvas, then scrim, then panel, so the open sheet is above the
        // scrim and the scrim catches taps meant for the canvas.
        toolsScrim.bringToFront();
        sideScroll.bringToFront();

        // Canvas size depends on the profile's minimums, so the viewport and canvas are measured
        // and drawn again after any change.
        editorViewport.requestLayout();
        canvasView.requestLayout();
        canvasView.invalidate();
    }

    private void setToolsOpen(boolean open) {
        // In side-panel mode the panel is always visible, so the open flag is forced false. This
        // keeps Back from treating the panel as a sheet to close.
        toolsOpen = responsiveProfile().usesSidePanel() ? false : open;
        applyResponsiveLayout();
    }

    private void setPanEnabled(boolean enabled) {
        setPanEnabled(enabled, true);
    }

    /**
     * Restore and reset pass announce=false, so no toast appears for a state the user did not just
     * choose.
     */
    private void setPanEnabled(boolean enabled, boolean announce) {
        if (editorViewport == null) return;
        editorViewport.setPanEnabled(enabled);
        if (btnPan != null) btnPan.setText(enabled ? "Pan: On" : "Pan: Off");
        if (enabled && announce) showMessage("Pan is on. Drag the layout to reach off-screen cells.");
    }

    /**
     * Returns true only when every saved part decodes and validates. Any failure clears the editor
     * state and returns false, which makes onCreate load the page from the database.
     */
    private boolean restoreEditorState(Bundle savedInstanceState) {
        if (savedInstanceState == null
                || savedInstanceState.getInt(STATE_VERSION, 0)
                != SAVED_STATE_VERSION) {
            clearFailedRestoreState();
            return false;
        }
        // Kept so that a bad saved page code leaves pageCode on the page taken from the intent or
        // default.
        String previousPage = pageCode;
        String restoredPage;
        try {
            restoredPage = savedInstanceState.getString(STATE_PAGE_CODE, "").trim();
            // The saved page must still be in pageList, which loadPageList filled just before this
            // call.
            if (restoredPage.isEmpty() || !isKnownPageCode(restoredPage)) {
                throw new IllegalArgumentException("Invalid saved layout page");
            }
        } catch (RuntimeException bad) {
            pageCode = previousPage;
            clearFailedRestoreState();
            return false;
        }
        // All decoding and checks go into locals first, and fields change only after every check
        // passes. A bad Bundle therefore never leaves the editor half restored; any
        // RuntimeException from the codec ends in the catch below.
        try {
            ArrayList<ActionButton> restoredButtons =
                    LayoutEditorStateCodec.decodeButtons(savedInstanceState.getStringArrayList(STATE_BUTTONS));
            ArrayList<ActionButton> restoredCopiedButtons =
                    LayoutEditorStateCodec.decodeButtons(savedInstanceState.getStringArrayList(STATE_COPIED_BUTTONS));
            ArrayList<LayoutEditorStateCodec.Cell> restoredSelectedCells =
                    LayoutEditorStateCodec.decodeCells(savedInstanceState.getStringArrayList(STATE_SELECTED_EMPTY_CELLS));
            ArrayList<LayoutEditorStateCodec.Cell> restoredCopiedCells =
                    LayoutEditorStateCodec.decodeCells(savedInstanceState.getStringArrayList(STATE_COPIED_EMPTY_CELLS));
            ArrayList<Integer> restoredSelectedButtons =
                    savedInstanceState.getIntegerArrayList(STATE_SELECTED_BUTTONS);
            int restoredSelectedIndex =
                    savedInstanceState.getInt(STATE_SELECTED_INDEX, -1);
            // The grid that saved buttons and cells must fit. Data saved under a different grid
            // shape fails validation.
            LayoutEditorStateCodec.LogicalGrid expectedGrid = logicalGrid();

            LayoutEditorStateCodec.validateButtonsForGrid(
                    restoredButtons, restoredPage, expectedGrid);
            LayoutEditorStateCodec.validateClipboardButtons(
                    restoredCopiedButtons, expectedGrid);
            LayoutEditorStateCodec.validateCellsForGrid(
                    restoredSelectedCells, expectedGrid);
            LayoutEditorStateCodec.validateClipboardCells(
                    restoredCopiedCells, expectedGrid);
            // Selected indexes and selectedIndex are checked against the restored button count,
            // not the current list, which is still empty at this point.
            LayoutEditorStateCodec.validateSelection(
                    restoredSelectedButtons, restoredSelectedIndex,
                    restoredButtons.size());
            boolean restoredPasteMode = savedInstanceState.getBoolean(STATE_PASTE_MODE, false);
            // Paste mode with an empty clipboard would leave every canvas tap doing nothing, so
            // that combination fails the restore.
            if (restoredPasteMode && restoredCopiedButtons.isEmpty()
                    && restoredCopiedCells.isEmpty()) {
                throw new IllegalArgumentException("Paste mode has no saved clipboard");
            }

            ArrayList<CellSelection> selectedCells =
                    restoredCells(restoredSelectedCells);
            ArrayList<CellSelection> copiedCells =
                    restoredCells(restoredCopiedCells);
            // From here on the restored values replace the editor fields, after which the labels,
            // commands, layout and scroll are rebuilt from them.
            pageCode = restoredPage;
            pageTitle = pageTitleFor(restoredPage);
            buttons.clear();
            buttons.addAll(restoredButtons);
            copiedButtons.clear();
            copiedButtons.addAll(restoredCopiedButtons);
            selectedButtons.clear();
            selectedButtons.addAll(restoredSelectedButtons);
            selectedEmptyCells.clear();
            selectedEmptyCells.addAll(selectedCells);
            copiedEmptyCells.clear();
            copiedEmptyCells.addAll(copiedCells);
            selectedIndex = restoredSelectedIndex;
            dirty = savedInstanceState.getBoolean(STATE_DIRTY, false);
            savedAny = savedInstanceState.getBoolean(STATE_SAVED_ANY, false);
            pasteMode = restoredPasteMode;
            toolsOpen = savedInstanceState.getBoolean(STATE_TOOLS_OPEN, false);
            // Gestures never survive recreation, so any half-finished drag or resize is dropped.
            resetDragState();

            setComboToCurrentPage();
            // Pan is restored without a toast, and the button text is updated to match.
            setPanEnabled(savedInstanceState.getBoolean(STATE_PAN_ENABLED, false), false);
            updateTitle();
            updateSelectedLabel();
            updateCommandState();
            applyResponsiveLayout();
            // Negative saved offsets are raised to 0. The upper limit is applied later by
            // EditorViewport.scrollTo once the canvas has its new size.
            int restoredScrollX = Math.max(0,
                    savedInstanceState.getInt(STATE_SCROLL_X, 0));
            int restoredScrollY = Math.max(0,
                    savedInstanceState.getInt(STATE_SCROLL_Y, 0));
            // The scroll must wait until the canvas is measured at its new size. It is posted
            // after the layout request so that scrollTo clamps it against the new range.
            editorViewport.requestCanvasLayout();
            editorViewport.post(() -> editorViewport.scrollTo(
                    restoredScrollX, restoredScrollY));
            canvasView.invalidate();
            return true;
        } catch (RuntimeException bad) {
            // The saved page is still valid, so it is reloaded from the database.
            pageCode = restoredPage;
        }
        clearFailedRestoreState();
        return false;
    }

    /**
     * Describes this editor's grid as landscape with 10 left columns, 10 rows and 6 right columns,
     * for the codec's checks.
     */
    private LayoutEditorStateCodec.LogicalGrid logicalGrid() {
        return new LayoutEditorStateCodec.LogicalGrid(
                LAYOUT_ORIENTATION, LEFT_GRID_COLS, GRID_ROWS,
                RIGHT_GRID_COLS);
    }

    /**
     * Compares without regard to case, like the other page-code checks, and skips null entries or
     * entries with no code.
     */
    private boolean isKnownPageCode(String requestedCode) {
        for (MenuPageInfo page : pageList) {
            if (page != null && page.pageCode != null
                    && page.pageCode.equalsIgnoreCase(requestedCode))
                return true;
        }
        return false;
    }

    /**
     * Resets every editing field to empty and unselected, with pan off. setToolsOpen also runs the
     * responsive layout again. pageCode is left as it is, so the caller decides which page loads
     * next.
     */
    private void clearFailedRestoreState() {
        buttons.clear();
        selectedButtons.clear();
        selectedEmptyCells.clear();
        copiedButtons.clear();
        copiedEmptyCells.clear();
        selectedIndex = -1;
        dirty = false;
        savedAny = false;
        pasteMode = false;
        toolsOpen = false;
        resetDragState();
        setPanEnabled(false, false);
        setToolsOpen(false);
    }

    /**
     * Converts cells field by field into the codec's Cell type for saving.
     */
    private ArrayList<LayoutEditorStateCodec.Cell> savedCells(
            List<CellSelection> cells) {
        ArrayList<LayoutEditorStateCodec.Cell> saved =
                new ArrayList<>(cells.size());
        for (CellSelection cell : cells) {
            saved.add(new LayoutEditorStateCodec.Cell(
                    cell.zoneCode, cell.rowIndex, cell.colIndex));
        }
        return saved;
    }

    /**
     * Reverse of savedCells. It turns decoded codec cells back into CellSelection objects.
     */
    private ArrayList<CellSelection> restoredCells(
            List<LayoutEditorStateCodec.Cell> cells) {
        ArrayList<CellSelection> restored = new ArrayList<>(cells.size());
        for (LayoutEditorStateCodec.Cell cell : cells) {
            CellSelection selection = new CellSelection();
            selection.zoneCode = cell.zoneCode;
            selection.rowIndex = cell.rowIndex;
            selection.colIndex = cell.colIndex;
            restored.add(selection);
        }
        return restored;
    }

    /**
     * If the database returns no pages, one entry for the current page code is added. The spinner,
     * pageTitleFor and setComboToCurrentPage then still have a row to work with.
     */
    private void loadPageList() {
        pageList.clear();
        pageList.addAll(db.loadMenuPages());
        if (pageList.isEmpty()) {
            MenuPageInfo fallback = new MenuPageInfo();
            fallback.pageCode = pageCode;
            fallback.title = pageCode;
            pageList.add(fallback);
        }
        List<String> labels = new ArrayList<>();
        // Each spinner row reads "title [code]" in pageList order, so a spinner position is also a
        // pageList index.
        for (MenuPageInfo page : pageList) labels.add(page.title + " [" + page.pageCode + "]");
        // The flag around setAdapter makes the spinner listener ignore any selection reported
        // while the adapter is swapped.
        loadingPages = true;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbPage.setAdapter(adapter);
        loadingPages = false;
    }

    /**
     * Replaces the in-memory layout with the stored one and resets selection, paste mode, dirty
     * and drag state. The clipboard is kept, so buttons copied on one page can be pasted on
     * another.
     */
    private void loadPage(String requestedPageCode) {
        pageCode = requestedPageCode;
        pageTitle = pageTitleFor(pageCode);
        buttons.clear();
        buttons.addAll(db.loadButtonsForPage(pageCode, LAYOUT_ORIENTATION));
        clearSelection();
        pasteMode = false;
        dirty = false;
        resetDragState();
        setComboToCurrentPage();
        updateTitle();
        updateSelectedLabel();
        updateCommandState();
        // requestCanvasLayout also pulls the scroll offset back into range once the canvas is laid
        // out again.
        if (editorViewport != null) editorViewport.requestCanvasLayout();
        canvasView.invalidate();
    }

    /**
     * Falls back to the code itself when the page is not in the list.
     */
    private String pageTitleFor(String requestedPageCode) {
        for (MenuPageInfo page : pageList) if (page.pageCode.equalsIgnoreCase(requestedPageCode)) return page.title;
        return requestedPageCode;
    }

    /**
     * Moves the spinner to the row for pageCode without starting a page switch. If no row matches,
     * the spinner stays where it is. The finally block clears the flag on the early return as
     * well.
     */
    private void setComboToCurrentPage() {
        loadingPages = true;
        try {
            for (int i=0;i<pageList.size();i++) {
                if (pageList.get(i).pageCode.equalsIgnoreCase(pageCode)) { cmbPage.setSelection(i); return; }
            }
        } finally { loadingPages = false; }
    }

    /**
     * Stamps each button with the current page and orientation, so buttons pasted from another
     * page are saved under this one. It then writes the whole list through saveButtonsLayout. Any
     * exception is shown and returns false, so confirmPendingChanges can keep the user on the
     * current page.
     */
    private boolean saveCurrentPage() {
        try {
            for (ActionButton button : buttons) {
                button.pageCode = pageCode;
                button.layoutOrientation = LAYOUT_ORIENTATION;
            }
            db.saveButtonsLayout(pageCode, LAYOUT_ORIENTATION, buttons);
            dirty = false;
            savedAny = true;
            updateTitle();
            updateCommandState();
            showMessage("Layout saved.");
            return true;
        } catch (Exception bad) {
            showError("Could not save the layout for " + pageTitle + ": " + bad.getMessage());
            return false;
        }
    }

    /**
     * Runs afterConfirmed at once when nothing is unsaved. Save runs afterConfirmed only if the
     * save succeeds, and afterCancelled otherwise. Discard clears dirty first, so a following load
     * or close does not ask again. Cancel runs afterCancelled, which may be null.
     */
    private void confirmPendingChanges(String action, Runnable afterConfirmed, Runnable afterCancelled) {
        if (!dirty) { afterConfirmed.run(); return; }
        new AlertDialog.Builder(this).setTitle("Layout Editor")
                .setMessage("Save changes to " + pageTitle + " before " + action + "?")
                .setPositiveButton("Save", (dialog,which) -> { if (saveCurrentPage()) afterConfirmed.run(); else if (afterCancelled != null) afterCancelled.run(); })
                .setNegativeButton("Discard", (dialog,which) -> { dirty = false; afterConfirmed.run(); })
                .setNeutralButton("Cancel", (dialog,which) -> { if (afterCancelled != null) afterCancelled.run(); })
                .show();
    }

    /**
     * RESULT_OK tells the caller at least one save happened this session, even if the most recent
     * edits were discarded.
     */
    private void closeEditor() {
        confirmPendingChanges("closing the editor", () -> {
            setResult(savedAny ? RESULT_OK : RESULT_CANCELED);
            finish();
        }, null);
    }

    private void updateTitle() {
        // The grid part always reads "16 x 10 LANDSCAPE"; an asterisk note is added while there
        // are unsaved edits.
        String title = "Layout Editor  |  " + pageTitle + "  [" + pageCode + "]  |  " + totalGridCols() + " x " + gridRows() + " LANDSCAPE";
        if (dirty) title += "  * unsaved";
        lblTitle.setText(title);
    }

    /**
     * Normalises first, so callers also get a cleaned selectedIndex. updateSelectedLabel relies on
     * this before it calls buttons.get(selectedIndex).
     */
    private int selectedButtonCount() {
        normaliseSelection();
        return selectedButtons.size();
    }

    private int selectedEmptyCellCount() {
        return selectedEmptyCells.size();
    }

    /**
     * A plain list lookup that does not normalise. An index past the end simply never matches a
     * button in the loops that call it.
     */
    private boolean isButtonSelected(int index) {
        return selectedButtons.contains(index);
    }

    private boolean isEmptyCellSelected(String zoneCode, int rowIndex, int colIndex) {
        for (CellSelection cell : selectedEmptyCells) {
            if (cell.zoneCode.equalsIgnoreCase(zoneCode) && cell.rowIndex == rowIndex && cell.colIndex == colIndex)
                return true;
        }
        return false;
    }

    private void updateSelectedLabel() {
        // Paste mode takes priority over any selection text, because a selection is cleared when
        // paste mode starts.
        if (pasteMode) {
            lblSelected.setText("Paste ready.\n\nTap the top-left grid position for the copied pattern.");
            lblInstructions.setText("");
            return;
        }

        int buttonCount=selectedButtonCount();
        int emptyCount=selectedEmptyCellCount();
        int totalSelected=buttonCount+emptyCount;
        if(totalSelected==0){
            lblSelected.setText("No button selected.\n\nTap buttons or blank grid cells.");
            lblInstructions.setText("");
            return;
        }

        // Detailed view for exactly one button and no blanks. selectedIndex is valid here because
        // selectedButtonCount has just normalised it to that button.
        if(buttonCount==1&&emptyCount<=0){
            ActionButton button=buttons.get(selectedIndex);
            String kind;
            // Product lines show the price override or "PLU default", and the stock multiplier
            // through formatPercent, so 1.5 appears as "x1.5".
            if(button.actionKind==ActionKind.MENU)kind="Menu level button -> "+button.targetPage;
            else if(button.actionKind==ActionKind.PRODUCT)kind="PLU item  |  Product "+button.productId+"  |  Price "+(button.priceOverride==null?"PLU default":Models.money(button.priceOverride,currencyCode))+"  |  Stock x"+formatPercent(button.stockMultiplier);
            else if(button.actionKind==ActionKind.MODIFIER)kind="Addon  |  Addon "+button.productId;
            else kind="Function button  |  "+button.functionCode;
            lblSelected.setText(
                    "Selected: "+button.caption+
                            "\n"+kind+
                            "\nZone: "+button.zoneCode+
                            "\nColor: "+button.buttonColor+
                            "\nText Color: "+button.textColor+
                            "\n"+String.format(Locale.UK,"Row %d, Col %d  |  Span %d x %d",
                            button.rowIndex,button.colIndex,button.rowSpan,button.colSpan)
            );
            lblInstructions.setText("Drag to move. Drag the blue dot to resize.");
        }else if(buttonCount>0&&emptyCount>0){
            lblSelected.setText(buttonCount+" buttons and "+emptyCount+" blanks selected.\n\nCopy will keep buttons and blanks in the pattern.");
            lblInstructions.setText("");
        }else if(buttonCount>0){
            lblSelected.setText(buttonCount+" buttons selected.\n\nCopy will keep buttons in the pattern.");
            lblInstructions.setText("");
        }else{
            lblSelected.setText(emptyCount+" blank grid cells selected.\n\nCopy will keep blanks in the pattern.");
            lblInstructions.setText("");
        }
    }

    /**
     * Edit and the arrows need exactly one button, no blank cells and a valid selectedIndex.
     * Delete and the colour commands take any number of buttons, Copy also counts blanks, and
     * Paste needs a non-empty clipboard.
     */
    private void updateCommandState() {
        int buttonCount=selectedButtonCount();
        int emptyCount=selectedEmptyCellCount();
        boolean hasOne=buttonCount==1&&emptyCount==0&&selectedIndex>=0&&selectedIndex<buttons.size();
        btnSave.setEnabled(dirty);
        btnDelete.setEnabled(buttonCount>0);
        btnCopy.setEnabled(buttonCount+emptyCount>0);
        btnPaste.setEnabled(!copiedButtons.isEmpty()||!copiedEmptyCells.isEmpty());
        // While waiting for the anchor tap, the Paste button's text changes to prompt for it.
        btnPaste.setText(pasteMode?"Tap Top Left Cell":"Paste Copied Buttons");
        btnEditText.setEnabled(hasOne);
        btnChangeColor.setEnabled(buttonCount>0);
        btnChangeTextColor.setEnabled(buttonCount>0);
        btnUp.setEnabled(hasOne);
        btnDown.setEnabled(hasOne);
        btnLeft.setEnabled(hasOne);
        btnRight.setEnabled(hasOne);
    }

    /**
     * Every in-memory edit ends here, so the title's unsaved note and the Save button always
     * follow the flag.
     */
    private void markDirty() {
        dirty = true;
        updateTitle();
        updateCommandState();
    }

    private void clearSelection() {
        selectedButtons.clear();
        selectedEmptyCells.clear();
        selectedIndex=-1;
    }

    private void setSingleSelection(int buttonIndex) {
        clearSelection();
        addSelectedIndex(buttonIndex);
    }

    /**
     * Ignores out-of-range indexes and skips duplicates, but always makes the given index primary.
     * After a paste, the last pasted button is the primary one.
     */
    private void addSelectedIndex(int buttonIndex) {
        if(buttonIndex<0||buttonIndex>=buttons.size())return;
        if(!selectedButtons.contains(buttonIndex))selectedButtons.add(buttonIndex);
        selectedIndex=buttonIndex;
    }

    /**
     * Ignores cells outside the zone's bounds. It does not reject repeats or message-bar cells, so
     * callers pass cells that are already checked.
     */
    private void addSelectedEmptyCell(String zoneCode,int rowIndex,int colIndex) {
        if(zoneCode==null||zoneCode.isEmpty()||rowIndex<1||rowIndex>gridRows()||colIndex<1||colIndex>gridColsForZone(zoneCode))return;
        CellSelection cell=new CellSelection();
        cell.zoneCode=zoneCode;
        cell.rowIndex=rowIndex;
        cell.colIndex=colIndex;
        selectedEmptyCells.add(cell);
    }

    // Drops out-of-range and duplicate indexes and keeps selectedIndex pointing at a selected button.
    private void normaliseSelection() {
        // Walks backwards so removals do not shift entries not yet visited. With 6 buttons,
        // [3,5,3,9] loses 9 (out of range) and then the second 3 (indexOf finds the first),
        // leaving [3,5].
        for(int i=selectedButtons.size()-1;i>=0;i--){
            Integer buttonIndex=selectedButtons.get(i);
            if(buttonIndex<0||buttonIndex>=buttons.size()||selectedButtons.indexOf(buttonIndex)!=i){
                selectedButtons.remove(i);
            }
        }
        // If the primary index was dropped, the last remaining entry becomes primary. In the
        // example above, selectedIndex 9 becomes 5.
        if(!selectedButtons.contains(selectedIndex))selectedIndex=selectedButtons.isEmpty()?-1:selectedButtons.get(selectedButtons.size()-1);
    }

    private void addButton() {
        String[] choices=new String[]{"PLU item button","Misc Item button","Addon button","Menu level button","Cash register control button","Other function button","Custom discount button"};
        // The picker index follows the order of `choices`. Any index past 5 is the custom
        // discount, which goes in the left zone.
        showPicker("Add New Button",choices,choice -> {
            if(choice==0)buildProductButton();
            else if(choice==1)buildMiscItemButton();
            else if(choice==2)buildModifierButton();
            else if(choice==3)buildMenuButton();
            else if(choice==4)buildRegisterButton();
            else if(choice==5)buildOtherFunctionButton();
            else promptDiscountButton("LEFT");
        });
    }

    /**
     * Offers only active products. Each row shows department, name, and price or "Open price". A
     * new PLU button is 1 row by 2 columns in the left zone and uses the product's own colour when
     * one is set.
     */
    private void buildProductButton() {
        List<PosProduct> products=db.loadProducts(true);
        if(products.isEmpty()){showInfo("There are no active PLU products in the database.");return;}
        String[] names=new String[products.size()];
        for(int i=0;i<products.size();i++){
            PosProduct product=products.get(i);
            String departmentName=product.departmentName==null||product.departmentName.trim().isEmpty()?"Unassigned":product.departmentName;
            names[i]=departmentName+"  |  "+product.name+"  |  "+(product.openPrice?"Open price":Models.money(product.price,currencyCode));
        }
        showPicker("Add PLU Button",names,choice -> {
            PosProduct product=products.get(choice);
            ActionButton button=defaultButton(ActionKind.PRODUCT,"LEFT",1,2);
            button.caption=product.name;
            button.productId=product.id;
            button.productPrice=product.price;
            button.buttonColor=product.buttonColor==null||product.buttonColor.trim().isEmpty()?PRODUCT_BUTTON_HEX:product.buttonColor;
            button.textColor=PRODUCT_BUTTON_TEXT_HEX;
            placeAndAppend(button);
        });
    }

    /**
     * The product is created in the database as soon as Create is pressed, before the layout is
     * saved, while the button itself stays an unsaved edit. An empty name only shows a message and
     * creates nothing.
     */
    private void buildMiscItemButton() {
        final EditText nameInput=edit("",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setHint("e.g. Misc Food");
        new AlertDialog.Builder(this)
                .setTitle("New Misc Item Button")
                .setMessage("Give this open-price item the user-defined name that will appear on the button, receipts and sales records.")
                .setView(nameInput)
                .setPositiveButton("Create",(dialog,which) -> {
                    String itemName=nameInput.getText().toString().trim();
                    if(itemName.isEmpty()){showInfo("Enter a name for the Misc Item.");return;}
                    try{
                        int productId=db.createMiscItemProduct(itemName);
                        PosProduct product=db.findProduct(productId);
                        // If the new product cannot be read back, the exception reaches the catch
                        // below and is shown as an error, and no button is added.
                        if(product==null)throw new IllegalStateException("The Misc Item PLU was not created.");
                        ActionButton button=defaultButton(ActionKind.PRODUCT,"LEFT",1,2);
                        button.caption=itemName;
                        button.productId=product.id;
                        // Open-price buttons carry no override, a price of 0 and a stock
                        // multiplier of 1. editButtonText keeps the same values when such a button
                        // is renamed.
                        button.productPrice=0.0;
                        button.priceOverride=null;
                        button.stockMultiplier=1.0;
                        button.buttonColor=product.buttonColor;
                        button.textColor=PRODUCT_BUTTON_TEXT_HEX;
                        placeAndAppend(button);
                    }catch(RuntimeException bad){
                        showError(bad.getMessage()==null?"The Misc Item could not be created.":bad.getMessage());
                    }
                })
                .setNegativeButton("Cancel",null)
                .show();
    }
    /**
     * Addon buttons store the modifier's id in productId and its priceDelta in productPrice, and
     * they are created with the PRODUCT colours.
     */
    private void buildModifierButton() {
        List<PosModifier> modifiers=db.loadModifiers(true);
        if(modifiers.isEmpty()){showInfo("There are no active addons in the database.");return;}
        String[] names=new String[modifiers.size()];
        for(int i=0;i<modifiers.size();i++){PosModifier modifier=modifiers.get(i);names[i]=modifier.name+"  |  "+Models.money(modifier.priceDelta,currencyCode);}
        showPicker("Add Addon Button",names,choice -> {
            PosModifier modifier=modifiers.get(choice);
            ActionButton button=defaultButton(ActionKind.MODIFIER,"LEFT",1,2);
            button.caption=modifier.name;
            button.productId=modifier.id;
            button.productPrice=modifier.priceDelta;
            button.buttonColor=modifier.buttonColor==null||modifier.buttonColor.trim().isEmpty()?PRODUCT_BUTTON_HEX:modifier.buttonColor;
            button.textColor=PRODUCT_BUTTON_TEXT_HEX;
            placeAndAppend(button);
        });
    }

    /**
     * Can link to any listed page, including the one being edited. The picker rows use pageList
     * order, so the chosen index reads directly from pageList.
     */
    private void buildMenuButton() {
        if(pageList.isEmpty()){showInfo("There are no menu pages available to link to.");return;}
        String[] names=new String[pageList.size()];
        for(int i=0;i<pageList.size();i++){MenuPageInfo page=pageList.get(i);names[i]=page.title+" ["+page.pageCode+"]";}
        showPicker("Add Menu Button",names,choice -> {
            MenuPageInfo page=pageList.get(choice);
            ActionButton button=defaultButton(ActionKind.MENU,"LEFT",1,2);
            button.caption=page.title;
            button.targetPage=page.pageCode;
            // Both constants hold the same hex value, so a link to the current page looks the same
            // as any other.
            button.buttonColor=page.pageCode.equalsIgnoreCase(pageCode)?MENU_BUTTON_ACTIVE_HEX:MENU_BUTTON_HEX;
            button.textColor=ACTION_TEXT_HEX;
            placeAndAppend(button);
        });
    }

    /**
     * Register buttons start as 1x1 in the right zone, and applyFunctionChoice then resizes some
     * of them. Service charge and every discount code open their percentage dialogs instead. The
     * fixed-percentage entries fill the dialog in advance with their own number.
     */
    private void buildRegisterButton() {
        final String[][] functions=registerFunctions();
        String[] names=new String[functions.length];for(int i=0;i<functions.length;i++)names[i]=functions[i][0];
        showPicker("Add Register Button",names,choice -> {
            if(SERVICE_CHARGE.equals(functions[choice][1])){promptServiceChargeButton("RIGHT");return;}
            String functionCode=functions[choice][1];
            if(DISCOUNT.equals(functionCode)||DiscountButtonValue.isDiscount(functionCode)){
                promptDiscountButton("RIGHT",discountPickerDefault(functionCode));return;
            }
            ActionButton button=defaultButton(ActionKind.FUNCTION,"RIGHT",1,1);
            applyFunctionChoice(button,functions[choice][0],functions[choice][1]);
            placeAndAppend(button);
        });
    }

    /**
     * Same flow as buildRegisterButton, but the button goes in the left zone and starts 1 row by 2
     * columns.
     */
    private void buildOtherFunctionButton() {
        final String[][] functions=otherFunctions();
        String[] names=new String[functions.length];for(int i=0;i<functions.length;i++)names[i]=functions[i][0];
        showPicker("Add Function Button",names,choice -> {
            if(SERVICE_CHARGE.equals(functions[choice][1])){promptServiceChargeButton("LEFT");return;}
            String functionCode=functions[choice][1];
            if(DISCOUNT.equals(functionCode)||DiscountButtonValue.isDiscount(functionCode)){
                promptDiscountButton("LEFT",discountPickerDefault(functionCode));return;
            }
            ActionButton button=defaultButton(ActionKind.FUNCTION,"LEFT",1,2);
            applyFunctionChoice(button,functions[choice][0],functions[choice][1]);
            placeAndAppend(button);
        });
    }

    /**
     * Sets caption and code, then adjusts the starting size for some codes according to the zone.
     * For example, TABLE_PLAN becomes 2x3 in the right zone and 2x2 in the left. placeAndAppend
     * then looks for a free area of exactly that size.
     */
    private void applyFunctionChoice(ActionButton button,String caption,String code) {
        button.caption=caption;
        button.functionCode=code;
        if("TABLE_PLAN".equals(code)){
            button.rowSpan=2;
            button.colSpan="RIGHT".equalsIgnoreCase(button.zoneCode)?3:2;
        }else if("NEW_BILL".equals(code)&&"RIGHT".equalsIgnoreCase(button.zoneCode)){
            button.rowSpan=2;button.colSpan=3;
        }else if("QUICK_5".equals(code)||"QUICK_10".equals(code)||"QUICK_20".equals(code)||"QUICK_50".equals(code)){
            button.colSpan=2;
        }else if("SUBTOTAL".equals(code)||"CLOCK_IN_OUT".equals(code)||DiscountButtonValue.isDiscount(code)){
            button.colSpan=1;
        }else if("TENDER_CASH".equals(code)&&"RIGHT".equalsIgnoreCase(button.zoneCode)){
            button.rowSpan=2;button.colSpan=2;
        }else if("HOME".equals(code)){button.targetPage=db.getDefaultPageCode();}
    }


    /**
     * Stores the code as SERVICE_CHARGE followed by ':' and the normalised percentage, so
     * editButtonText can later split the percentage off again. Input is parsed as a decimal
     * number, starting from "10".
     */
    private void promptServiceChargeButton(String zoneCode) {
        final EditText percentInput=edit("10",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("Service charge percentage")
                .setMessage("Applied only when pressed. Save This Screen to keep the button.")
                .setView(percentInput)
                .setPositiveButton("Create",null)
                .setNegativeButton("Cancel",null)
                .create();
        // The positive button's listener is replaced after the dialog is shown. Invalid input then
        // marks the field with an error and leaves the dialog open, instead of the standard close
        // on click.
        dialog.setOnShowListener(created -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try{
                String percent=DiscountButtonValue.normalize(percentInput.getText().toString());
                ActionButton button=defaultButton(ActionKind.FUNCTION,zoneCode,1,1);
                button.caption="Service charge "+percent+"%";
                button.functionCode=SERVICE_CHARGE+":"+percent;
                // The dialog closes before placement, so if there is no room the user sees only
                // placeAndAppend's message.
                dialog.dismiss();
                placeAndAppend(button);
            }catch(IllegalArgumentException bad){
                percentInput.setError(bad.getMessage());
            }
        }));
        dialog.show();
    }

    private void promptDiscountButton(String zoneCode) {
        promptDiscountButton(zoneCode, "10");
    }

    /**
     * Returns the text after the first colon. "DISCOUNT:25" gives "25", and a code with no colon,
     * such as plain "DISCOUNT", gives "10".
     */
    private String discountPickerDefault(String functionCode) {
        int colon=functionCode.indexOf(':');
        return colon<0?"10":functionCode.substring(colon+1);
    }

    /**
     * The percentage is validated by DiscountButtonValue.normalize, and the manager box goes into
     * DiscountButtonValue.function, which builds the stored code. The caption is just the
     * percentage with "%".
     */
    private void promptDiscountButton(String zoneCode,String initialPercent) {
        final EditText percentInput=edit(initialPercent,
                InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Selects the value filled in advance, so typing replaces it.
        percentInput.selectAll();
        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20),dp(8),dp(20),0);
        content.addView(percentInput);
        final CheckBox requiresManager=new CheckBox(this);
        requiresManager.setText("Must be manager");
        content.addView(requiresManager);
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("Custom Discount Button")
                .setMessage("Enter a percentage, for example 15 or 17.5. Place the button, then choose Save This Screen to keep it.")
                .setView(content)
                .setPositiveButton("Create",null)
                .setNegativeButton("Cancel",null)
                .create();
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String percent;
                try{
                    percent=DiscountButtonValue.normalize(percentInput.getText().toString());
                }catch(IllegalArgumentException bad){
                    percentInput.setError(bad.getMessage());
                    return;
                }
                ActionButton button=defaultButton(ActionKind.FUNCTION,zoneCode,1,1);
                button.caption=percent+"%";
                button.functionCode=DiscountButtonValue.function(
                        percent,requiresManager.isChecked());
                dialog.dismiss();
                placeAndAppend(button);
            });
        });
        dialog.show();
    }

    /**
     * Whole values within 0.001 print with no decimals, so 2.0 gives "2". Other values print with
     * four decimals and then lose trailing zeros and a bare point, so 1.5 gives "1.5" and 0.125
     * gives "0.125". It is also used for stock multipliers.
     */
    private String formatPercent(double value){
        if(Math.abs(value-Math.round(value))<0.001)return String.valueOf((int)Math.round(value));
        return String.format(Locale.UK,"%.4f",value).replaceAll("0+$","").replaceAll("\\.$","");
    }

    /**
     * Row and column stay at 0 here. placeAndAppend must give the button a position before it
     * joins the list. Page and orientation come from the page being edited.
     */
    private ActionButton defaultButton(ActionKind kind,String zone,int rowSpan,int colSpan) {
        ActionButton button=new ActionButton();
        button.pageCode=pageCode;
        button.layoutOrientation=LAYOUT_ORIENTATION;
        button.zoneCode=zone;
        button.actionKind=kind;
        button.rowSpan=rowSpan;
        button.colSpan=colSpan;
        button.buttonColor=(kind==ActionKind.PRODUCT||kind==ActionKind.MODIFIER)?PRODUCT_BUTTON_HEX:FUNCTION_BUTTON_HEX;
        button.textColor=(kind==ActionKind.PRODUCT||kind==ActionKind.MODIFIER)?PRODUCT_BUTTON_TEXT_HEX:ACTION_TEXT_HEX;
        return button;
    }

    /**
     * Takes the first free area of the button's own size in its zone, scanning row by row. If none
     * exists the button is dropped with a message and nothing changes. On success it becomes the
     * only selection.
     */
    private void placeAndAppend(ActionButton button) {
        int[] place=findFirstFreePosition(button.zoneCode,button.rowSpan,button.colSpan);
        if(place==null){showInfo("There is no free space for that button size in the "+button.zoneCode.toLowerCase(Locale.UK)+" area.");return;}
        button.rowIndex=place[0];
        button.colIndex=place[1];
        buttons.add(button);
        setSingleSelection(buttons.size()-1);
        markDirty();
        updateSelectedLabel();
        canvasView.invalidate();
    }

    private void deleteSelectedButtons() {
        // Normalised count, so a deleted or stale index cannot inflate the number in the
        // confirmation message.
        int count=selectedButtonCount();
        if(count==0){showInfo("Select a button first, then delete it.");return;}
        String message=count==1?"Delete \""+buttons.get(selectedIndex).caption+"\" from this screen?":"Delete "+count+" selected buttons from this screen?";
        new AlertDialog.Builder(this).setTitle("Delete").setMessage(message).setPositiveButton("Delete",(dialog,which) -> {
            // Removes from the end of the list, so indexes not yet visited stay valid. The
            // selection is cleared afterwards because the remaining indexes may have shifted.
            for(int i=buttons.size()-1;i>=0;i--)if(isButtonSelected(i))buttons.remove(i);
            clearSelection();markDirty();updateSelectedLabel();canvasView.invalidate();
        }).setNegativeButton("Cancel",null).show();
    }

    /**
     * Copies the selected buttons in list order plus the selected blanks, replacing the old
     * clipboard. Any pending paste is cancelled.
     */
    private void copySelectedButtons() {
        int buttonCount=selectedButtonCount();
        int emptyCount=selectedEmptyCellCount();
        if(buttonCount+emptyCount==0){showInfo("Select one or more buttons or blank grid cells first, then copy them.");return;}
        copiedButtons.clear();
        copiedEmptyCells.clear();
        for(int i=0;i<buttons.size();i++)if(isButtonSelected(i))copiedButtons.add(copyButton(buttons.get(i)));
        for(CellSelection cell:selectedEmptyCells)copiedEmptyCells.add(copyCell(cell));
        pasteMode=false;
        updateCommandState();
        updateSelectedLabel();
    }

    /**
     * Clears the selection so the next canvas tap counts only as the paste anchor.
     */
    private void beginPaste() {
        if(copiedButtons.isEmpty()&&copiedEmptyCells.isEmpty()){showInfo("Copy one or more buttons or blank grid cells first, then paste them.");return;}
        pasteMode=true;
        clearSelection();
        updateCommandState();
        updateSelectedLabel();
        canvasView.invalidate();
    }

    /**
     * Places the clipboard so its top-left lands on the tapped cell. The layout only changes if
     * every pasted button and blank fits; a failed fit changes nothing.
     */
    private void pasteCopiedButtonsAt(String targetZone,int targetRow,int targetCol) {
        if(copiedButtons.isEmpty()&&copiedEmptyCells.isEmpty())return;
        // Starts above any real value so the minimum ends up at the pattern's top-left. For
        // example, buttons at left row 3 col 9 and right row 4 col 1 (screen column 11) give
        // minRow 3 and minScreenCol 9.
        int minRow=gridRows()+1;
        int minScreenCol=totalGridCols()+1;
        for(ActionButton button:copiedButtons){
            minRow=Math.min(minRow,button.rowIndex);
            minScreenCol=Math.min(minScreenCol,screenColForButton(button));
        }
        for(CellSelection cell:copiedEmptyCells){
            minRow=Math.min(minRow,cell.rowIndex);
            minScreenCol=Math.min(minScreenCol,screenColForCell(cell));
        }
        // Offsets are applied in screen columns, so a pattern can move across zones. Anchoring the
        // example above at left row 5 col 2 puts the first button at left row 5 col 2. The second
        // goes to screen column 11 - 9 + 2 = 4, which is left row 6 col 4.
        int targetScreenCol=screenColForTarget(targetZone,targetCol);
        List<ActionButton> pasted=new ArrayList<>();
        List<CellSelection> pastedCells=new ArrayList<>();
        boolean allFit=true;
        for(ActionButton source:copiedButtons){
            ActionButton button=copyButton(source);
            // Pasted copies get id 0 instead of their source's id, so a copy never shares an id
            // with the button it came from.
            button.id=0;
            button.pageCode=pageCode;
            button.rowIndex=source.rowIndex-minRow+targetRow;
            int screenCol=screenColForButton(source)-minScreenCol+targetScreenCol;
            // If a start column falls outside the 16 screen columns, or the span then crosses the
            // zone edge or the message bar, the whole paste is rejected.
            CellHit hit=zoneForScreenCol(screenCol);
            if(hit==null){allFit=false;break;}
            button.zoneCode=hit.zoneCode;
            button.colIndex=hit.colIndex;
            if(!pasteRectFits(button)){allFit=false;break;}
            pasted.add(button);
        }
        if(allFit){
            for(CellSelection source:copiedEmptyCells){
                CellSelection cell=copyCell(source);
                cell.rowIndex=source.rowIndex-minRow+targetRow;
                int screenCol=screenColForCell(source)-minScreenCol+targetScreenCol;
                CellHit hit=zoneForScreenCol(screenCol);
                if(hit==null){allFit=false;break;}
                cell.zoneCode=hit.zoneCode;
                cell.colIndex=hit.colIndex;
                if(!cellFits(cell)){allFit=false;break;}
                pastedCells.add(cell);
            }
        }
        if(!allFit){showInfo("The copied pattern will not fit from that top-left position.");return;}

        // Any existing button under a pasted button or a pasted blank is removed, so a paste
        // replaces what was there, including with gaps. The backward loop keeps indexes valid.
        for(int i=buttons.size()-1;i>=0;i--){
            if(existingButtonOverlapsPaste(i,pasted,pastedCells))buttons.remove(i);
        }
        clearSelection();
        // Pasted buttons are appended, so their indexes start at the old list size and they draw
        // above older buttons. They and the pasted blanks become the new selection.
        int firstPastedIndex=buttons.size();
        buttons.addAll(pasted);
        for(int i=0;i<pasted.size();i++)addSelectedIndex(firstPastedIndex+i);
        for(CellSelection cell:pastedCells)addSelectedEmptyCell(cell.zoneCode,cell.rowIndex,cell.colIndex);
        pasteMode=false;
        markDirty();
        updateSelectedLabel();
        canvasView.invalidate();
    }

    /**
     * Overlap is tested in zone coordinates and only against items in the same zone. A pasted
     * blank counts as a 1x1 rectangle.
     */
    private boolean existingButtonOverlapsPaste(int index,List<ActionButton> pastedButtons,List<CellSelection> pastedCells) {
        ActionButton existing=buttons.get(index);
        for(ActionButton pastedButton:pastedButtons){
            if(!existing.zoneCode.equalsIgnoreCase(pastedButton.zoneCode))continue;
            if(buttonsOverlap(existing.rowIndex,existing.colIndex,existing.rowSpan,existing.colSpan,
                    pastedButton.rowIndex,pastedButton.colIndex,pastedButton.rowSpan,pastedButton.colSpan))return true;
        }
        for(CellSelection cell:pastedCells){
            if(!existing.zoneCode.equalsIgnoreCase(cell.zoneCode))continue;
            if(buttonsOverlap(existing.rowIndex,existing.colIndex,existing.rowSpan,existing.colSpan,
                    cell.rowIndex,cell.colIndex,1,1))return true;
        }
        return false;
    }

    private void editButtonText() {
        // Needs exactly one selected button. The dialog edits the caption and, depending on the
        // kind, a percentage or price and stock fields.
        if(selectedButtonCount()!=1||selectedIndex<0){showInfo("Select one button first, then edit its text.");return;}
        ActionButton button=buttons.get(selectedIndex);
        EditText input=edit(button.caption,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(4);
        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20),dp(8),dp(20),0);
        content.addView(label("Button text",12,true,COLOR_TEXT));
        content.addView(input,new LinearLayout.LayoutParams(-1,-2));
        // A discount is any FUNCTION code that DiscountButtonValue.isDiscount accepts. A service
        // charge is a FUNCTION code starting with SERVICE_CHARGE and a colon.
        boolean discountButton=button.actionKind==ActionKind.FUNCTION
                &&DiscountButtonValue.isDiscount(button.functionCode);
        boolean serviceChargeButton=button.actionKind==ActionKind.FUNCTION
                &&button.functionCode!=null
                &&button.functionCode.startsWith(SERVICE_CHARGE+":");
        boolean percentageButton=discountButton||serviceChargeButton;
        // The part of functionCode before the percentage. The percentage field starts with the
        // rest of the code, so "DISCOUNT:15" shows 15.
        String percentPrefix=serviceChargeButton
                ?SERVICE_CHARGE+":"
                :(DiscountButtonValue.requiresManager(button.functionCode)
                ?"DISCOUNT_MANAGER:"
                :"DISCOUNT:");
        final EditText percentField;
        final CheckBox managerField=new CheckBox(this);
        if(percentageButton){
            content.addView(label(percentPrefix.equals(SERVICE_CHARGE+":")
                            ?"Service charge percentage (%)":"Discount percentage (%)",
                    12,true,COLOR_TEXT));
            percentField=edit(button.functionCode.substring(percentPrefix.length()),
                    InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            content.addView(percentField,new LinearLayout.LayoutParams(-1,-2));
            if(discountButton){
                managerField.setText("Must be manager");
                managerField.setChecked(DiscountButtonValue.requiresManager(button.functionCode));
                content.addView(managerField);
            }
            content.addView(label("Save This Screen to keep the percentage and button text.",
                    12,false,COLOR_MUTED));
        }else percentField=null;
        // The linked product is read only to learn whether it is open-price. Open-price products
        // get no price or stock fields, just the naming note.
        final PosProduct linkedProduct=button.actionKind==ActionKind.PRODUCT
                ?db.findProduct(button.productId):null;
        final boolean openPriceProduct=linkedProduct!=null&&linkedProduct.openPrice;
        final EditText priceOverrideField;
        final EditText stockMultiplierField;
        if(button.actionKind==ActionKind.PRODUCT&&!openPriceProduct){
            content.addView(label("Selling price override (blank uses the PLU price)",12,true,COLOR_TEXT));
            // Shows the override with two decimals, or leaves the field blank when there is none,
            // which means the PLU price.
            priceOverrideField=edit(button.priceOverride==null?"":String.format(Locale.UK,"%.2f",button.priceOverride),
                    InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            content.addView(priceOverrideField,new LinearLayout.LayoutParams(-1,-2));
            content.addView(label("Base stock units used per sale",12,true,COLOR_TEXT));
            stockMultiplierField=edit(formatPercent(button.stockMultiplier),
                    InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            content.addView(stockMultiplierField,new LinearLayout.LayoutParams(-1,-2));
        }else{
            priceOverrideField=null;stockMultiplierField=null;
            if(openPriceProduct){
                content.addView(label("Misc Items ask for a price on every press. The name entered here is shown on receipts and sales records, and renaming it also renames its linked PLU and copies.",12,false,COLOR_MUTED));
            }
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        String title=button.actionKind==ActionKind.PRODUCT?"Edit Product Button"
                :(percentageButton?"Edit Discount Button":"Edit Button Text");
        builder.setTitle(title).setView(content)
                .setPositiveButton("Save",(dialog,which)->{
                    String percentage=null;
                    if(percentField!=null){
                        try{
                            percentage=DiscountButtonValue.normalize(percentField.getText().toString());
                        }catch(IllegalArgumentException bad){
                            showInfo(bad.getMessage());return;
                        }
                    }
                    if(priceOverrideField!=null&&stockMultiplierField!=null){
                        String priceText=priceOverrideField.getText().toString().trim();
                        // parseMoney returns -1 for text it cannot parse, so bad input fails the
                        // negative or positive checks below.
                        Double priceOverride=priceText.isEmpty()?null:parseMoney(priceText,-1);
                        double stockMultiplier=parseMoney(stockMultiplierField.getText().toString(),-1);
                        if(priceOverride!=null&&priceOverride<0){
                            showInfo("Enter a valid selling price, or leave it blank.");
                            return;
                        }
                        double validatedStock=MegalDbManager.validStockMultiplier(stockMultiplier);
                        // Stock is rejected unless it is finite, above zero, and left unchanged
                        // within 1e-8 by MegalDbManager.validStockMultiplier.
                        if(!Double.isFinite(stockMultiplier)||stockMultiplier<=0
                                ||Math.abs(stockMultiplier-validatedStock)>0.00000001){
                            showInfo("Stock units must be a number greater than zero.");
                            return;
                        }
                        button.priceOverride=priceOverride;
                        button.stockMultiplier=validatedStock;
                        PosProduct priceProduct=db.findProduct(button.productId);
                        // With no override, productPrice goes back to the product's current price
                        // if the product is found, or keeps its old value if not. With an
                        // override, productPrice takes the override.
                        button.productPrice=priceOverride==null&&priceProduct!=null?priceProduct.price
                                :(priceOverride==null?button.productPrice:priceOverride);
                    }
                    // Trailing newlines are stripped, and the outer trim removes any leftover
                    // whitespace.
                    String newCaption=trimTrailingNewlines(input.getText().toString()).trim();
                    if(percentage!=null){
                        String oldPercent=button.functionCode.substring(percentPrefix.length());
                        String oldPrefix=percentPrefix.equals(SERVICE_CHARGE+":")?"Service charge ":"";
                        // A caption that is empty or still the default for the old percentage
                        // follows the new one. "10%" changed to 15 becomes "15%", and "Service
                        // charge 10%" becomes "Service charge 15%". A caption the user wrote is
                        // kept.
                        if(newCaption.isEmpty()||newCaption.equals(oldPrefix+oldPercent+"%")){
                            newCaption=oldPrefix+percentage+"%";
                        }
                        // Discounts rebuild their code through DiscountButtonValue.function with
                        // the manager box. Service charges keep their prefix with the new
                        // percentage.
                        button.functionCode=discountButton
                                ?DiscountButtonValue.function(percentage,managerField.isChecked())
                                :percentPrefix+percentage;
                    }
                    if(openPriceProduct&&newCaption.isEmpty()){
                        showInfo("Enter a name for the Misc Item.");
                        return;
                    }
                    button.caption=newCaption;
                    // For open-price products the name is shared. Every PRODUCT button on this
                    // page with the same productId gets the new caption and the fixed open-price
                    // values.
                    if(openPriceProduct){
                        button.priceOverride=null;
                        button.stockMultiplier=1.0;
                        button.productPrice=0.0;
                        for(ActionButton linkedButton:buttons){
                            if(linkedButton.actionKind==ActionKind.PRODUCT
                                    &&linkedButton.productId==button.productId){
                                linkedButton.caption=newCaption;
                                linkedButton.priceOverride=null;
                                linkedButton.stockMultiplier=1.0;
                                linkedButton.productPrice=0.0;
                            }
                        }
                    }
                    markDirty();updateSelectedLabel();canvasView.invalidate();
                }).setNegativeButton("Cancel",null).show();
    }


    private void chooseColor(boolean textColor) {
        if(selectedButtonCount()==0){showInfo(textColor?"Select one or more buttons first, then change their text color.":"Select one or more buttons first, then change their color.");return;}
        // Labels and values are paired by index. The last value is empty and opens the custom
        // prompt instead of being applied.
        String[] labels={"Dark grey  #484848","Menu grey  #707070","Product  #EEF1F4","Black  #000000","White  #FFFFFF","EPOS red  #FF9696","Custom hex"};
        String[] values={FUNCTION_BUTTON_HEX,MENU_BUTTON_HEX,PRODUCT_BUTTON_HEX,"#000000","#FFFFFF","#FF9696",""};
        showPicker(textColor?"Change Text Color":"Change Button Color",labels,choice -> {
            if(choice==values.length-1)promptCustomColor(textColor);
            else applyColorToSelection(textColor,values[choice]);
        });
    }

    /**
     * Accepts input with or without '#'. Color.parseColor decides whether it is valid, and the
     * stored text is upper-cased.
     */
    private void promptCustomColor(boolean textColor) {
        EditText field=edit(textColor?"#FFFFFF":FUNCTION_BUTTON_HEX,InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle("Custom Color").setMessage("Enter a color as #RRGGBB.").setView(field)
                .setPositiveButton("Apply",(dialog,which) -> {
                    String color=field.getText().toString().trim();
                    if(!color.startsWith("#"))color="#"+color;
                    try{Color.parseColor(color);}catch(Exception bad){showInfo("Enter a valid color as #RRGGBB.");return;}
                    applyColorToSelection(textColor,color.toUpperCase(Locale.UK));
                }).setNegativeButton("Cancel",null).show();
    }

    /**
     * Applies to every selected button. Buttons that are not selected are skipped one by one, so
     * stale selection indexes do nothing.
     */
    private void applyColorToSelection(boolean textColor,String color) {
        for(int i=0;i<buttons.size();i++){
            if(!isButtonSelected(i))continue;
            if(textColor)buttons.get(i).textColor=color;
            else buttons.get(i).buttonColor=color;
        }
        markDirty();updateSelectedLabel();canvasView.invalidate();
    }

    private void moveSelectedBy(int dcol,int drow) {
        // Moves only within the button's own zone. canPlaceButtonRect rejects leaving the zone, so
        // a button at left column 10 cannot step right into the right zone.
        if(selectedButtonCount()!=1||selectedIndex<0)return;
        ActionButton button=buttons.get(selectedIndex);
        if(!moveSelectedTo(button.zoneCode,button.rowIndex+drow,button.colIndex+dcol))showInfo("That move would overlap another button, leave the grid, or enter a fixed area.");
        else canvasView.invalidate();
    }

    private boolean moveSelectedTo(String targetZone,int targetRow,int targetCol) {
        if(selectedIndex<0||selectedIndex>=buttons.size())return false;
        // canPlaceButton turns onlyIndex -1 into the button's own index, so the button can move
        // onto cells it already covers.
        if(!canPlaceButton(selectedIndex,targetZone,targetRow,targetCol,-1,-1))return false;
        ActionButton button=buttons.get(selectedIndex);
        button.zoneCode=targetZone;
        button.rowIndex=targetRow;
        button.colIndex=targetCol;
        markDirty();
        updateSelectedLabel();
        return true;
    }

    /**
     * Keeps the top-left fixed and excludes the button itself from the overlap check. Asking for
     * the current size returns true without marking the layout dirty.
     */
    private boolean resizeSelectedTo(String targetZone,int newRowSpan,int newColSpan) {
        if(selectedIndex<0||selectedIndex>=buttons.size())return false;
        ActionButton button=buttons.get(selectedIndex);
        if(!button.zoneCode.equalsIgnoreCase(targetZone)||newRowSpan<1||newColSpan<1)return false;
        if(button.rowSpan==newRowSpan&&button.colSpan==newColSpan)return true;
        if(!canPlaceButtonRect(targetZone,button.rowIndex,button.colIndex,newRowSpan,newColSpan,selectedIndex,-1))return false;
        button.rowSpan=newRowSpan;
        button.colSpan=newColSpan;
        markDirty();
        updateSelectedLabel();
        return true;
    }

    /**
     * Exchanges zone and top-left positions only; each button keeps its own spans. Each move is
     * checked with the other button's index passed as the excluded index, and nothing changes
     * unless both checks pass and the two swapped rectangles do not overlap each other.
     */
    private boolean swapButtons(int firstIndex,int secondIndex) {
        if(firstIndex<0||secondIndex<0||firstIndex>=buttons.size()||secondIndex>=buttons.size()||firstIndex==secondIndex)return false;
        ActionButton first=buttons.get(firstIndex);
        ActionButton second=buttons.get(secondIndex);
        int firstRow=first.rowIndex;
        int firstCol=first.colIndex;
        String firstZone=first.zoneCode;
        int secondRow=second.rowIndex;
        int secondCol=second.colIndex;
        String secondZone=second.zoneCode;
        if(!canPlaceButton(firstIndex,secondZone,secondRow,secondCol,secondIndex,-1))return false;
        if(!canPlaceButton(secondIndex,firstZone,firstRow,firstCol,firstIndex,-1))return false;
        if(secondZone.equalsIgnoreCase(firstZone)&&buttonsOverlap(secondRow,secondCol,first.rowSpan,first.colSpan,firstRow,firstCol,second.rowSpan,second.colSpan))return false;
        first.zoneCode=secondZone;first.rowIndex=secondRow;first.colIndex=secondCol;
        second.zoneCode=firstZone;second.rowIndex=firstRow;second.colIndex=firstCol;
        markDirty();updateSelectedLabel();return true;
    }

    private void resetDragState() {
        // Clears every gesture field. It is called after each drag ends, on cancel, on page load
        // and on restore.
        dragging=false;dragButtonIndex=-1;dragHoverButtonIndex=-1;dragZoneCode="";dragRow=0;dragCol=0;hasDragTarget=false;resizing=false;resizeButtonIndex=-1;movedDuringDrag=false;
    }

    private int gridColsForZone(String zoneCode){
        // Any zone other than "RIGHT", in any case, is treated as the left zone with 10 columns.
        return"RIGHT".equalsIgnoreCase(zoneCode)?RIGHT_GRID_COLS:LEFT_GRID_COLS;
    }

    private int screenColForTarget(String zoneCode,int colIndex){
        // Right-zone column 3 becomes screen column 13; left columns are unchanged.
        return"RIGHT".equalsIgnoreCase(zoneCode)?LEFT_GRID_COLS+colIndex:colIndex;
    }

    private int screenColForButton(ActionButton button){
        return screenColForTarget(button.zoneCode,button.colIndex);
    }

    private int screenColForCell(CellSelection cell){
        return screenColForTarget(cell.zoneCode,cell.colIndex);
    }

    /**
     * Inverse of screenColForTarget. Screen columns 1 to 10 map to the same left column, and 11 to
     * 16 map to right column minus 10, so 14 becomes RIGHT 4. It returns null outside 1 to 16, and
     * the caller fills in the row.
     */
    private CellHit zoneForScreenCol(int screenCol){
        if(screenCol<1||screenCol>totalGridCols())return null;
        CellHit hit=new CellHit();
        if(screenCol<=LEFT_GRID_COLS){hit.zoneCode="LEFT";hit.colIndex=screenCol;}
        else{hit.zoneCode="RIGHT";hit.colIndex=screenCol-LEFT_GRID_COLS;}
        return hit;
    }

    private boolean cellFits(CellSelection cell){
        // The two blocked checks cover the same row-1 strip, once in screen coordinates and once
        // in right-zone coordinates.
        if(cell.rowIndex<1||cell.colIndex<1||cell.rowIndex>gridRows()||cell.colIndex>gridColsForZone(cell.zoneCode))return false;
        if(isBlockedScreenArea(cell.rowIndex,screenColForCell(cell),1,1))return false;
        return!"RIGHT".equalsIgnoreCase(cell.zoneCode)||!isBlockedRightArea(cell.rowIndex,cell.colIndex,1,1);
    }

    /**
     * Same bounds and blocked-strip checks as canPlaceButtonRect, but without the overlap test
     * against existing buttons, because a paste replaces them.
     */
    private boolean pasteRectFits(ActionButton button){
        if(button.rowIndex<1||button.colIndex<1||button.rowSpan<1||button.colSpan<1)return false;
        if(button.rowIndex+button.rowSpan-1>gridRows()||button.colIndex+button.colSpan-1>gridColsForZone(button.zoneCode))return false;
        if(isBlockedScreenArea(button.rowIndex,screenColForButton(button),button.rowSpan,button.colSpan))return false;
        return!"RIGHT".equalsIgnoreCase(button.zoneCode)||!isBlockedRightArea(button.rowIndex,button.colIndex,button.rowSpan,button.colSpan);
    }

    // The first row of the right-hand zone holds the fixed message bar.
    private boolean isBlockedScreenArea(int rowIndex,int startScreenCol,int rowSpan,int colSpan){
        // The message bar covers row 1 of screen columns 11 to 16, that is the whole first row of
        // the right zone.
        int messageBarStart=LEFT_GRID_COLS+1;
        int messageBarEnd=LEFT_GRID_COLS+RIGHT_GRID_COLS;
        return buttonsOverlap(rowIndex,startScreenCol,rowSpan,colSpan,1,messageBarStart,1,messageBarEnd-messageBarStart+1);
    }

    private boolean isBlockedRightArea(int rowIndex,int colIndex,int rowSpan,int colSpan){
        // The same strip in right-zone coordinates: row 1, columns 1 to 6.
        return buttonsOverlap(rowIndex,colIndex,rowSpan,colSpan,1,1,1,RIGHT_GRID_COLS);
    }

    /**
     * Checks bounds, then the blocked strip, then overlap with every other button in the same
     * zone. onlyIndex and ignoreIndex are both indexes left out of the overlap test, and -1 leaves
     * nothing out. A 2x3 button at right row 1 fails on the bar, and at right row 2 col 5 it fails
     * because 5 + 3 - 1 = 7 > 6.
     */
    private boolean canPlaceButtonRect(String zoneCode,int rowIndex,int colIndex,int rowSpan,int colSpan,int onlyIndex,int ignoreIndex) {
        if(rowIndex<1||colIndex<1||rowSpan<1||colSpan<1)return false;
        int maxCols=gridColsForZone(zoneCode);
        if(rowIndex+rowSpan-1>gridRows()||colIndex+colSpan-1>maxCols)return false;
        int screenCol=screenColForTarget(zoneCode,colIndex);
        if(isBlockedScreenArea(rowIndex,screenCol,rowSpan,colSpan))return false;
        if("RIGHT".equalsIgnoreCase(zoneCode)&&isBlockedRightArea(rowIndex,colIndex,rowSpan,colSpan))return false;
        for(int i=0;i<buttons.size();i++){
            if(i==onlyIndex||i==ignoreIndex)continue;
            ActionButton other=buttons.get(i);
            if(!other.zoneCode.equalsIgnoreCase(zoneCode))continue;
            if(buttonsOverlap(rowIndex,colIndex,rowSpan,colSpan,other.rowIndex,other.colIndex,other.rowSpan,other.colSpan))return false;
        }
        return true;
    }

    private boolean canPlaceButton(int index,String targetZone,int targetRow,int targetCol,int onlyIndex,int ignoreIndex) {
        if(index<0||index>=buttons.size())return false;
        ActionButton button=buttons.get(index);
        return canPlaceButtonRect(targetZone,targetRow,targetCol,button.rowSpan,button.colSpan,onlyIndex==-1?index:onlyIndex,ignoreIndex);
    }

    /**
     * Scans row by row, left to right, and returns {row, col} or null. In an empty right zone a
     * 1x1 lands at row 2 col 1, because row 1 is the bar.
     */
    private int[] findFirstFreePosition(String zone,int rowSpan,int colSpan) {
        int maxCols=gridColsForZone(zone);
        for(int row=1;row<=gridRows();row++) for(int col=1;col<=maxCols;col++) if(canPlaceButtonRect(zone,row,col,rowSpan,colSpan,-1,-1))return new int[]{row,col};
        return null;
    }

    /**
     * Fits square cells to the view. At density 1, a 1600x800 view leaves 1584x784. Rows give (784
     * - 16 - 45) / 10 = 72 and columns give (1584 - 16 - 75) / 16 = 93, so cells are 72 px if the
     * touch target is no larger.
     */
    private GridMetrics calculateGridMetrics(int widthPx,int heightPx) {
        GridMetrics metrics=new GridMetrics();
        metrics.gap=dp(GRID_GAP_DP);
        metrics.pad=dp(GRID_PAD_DP);

        int availableWidth=widthPx-dp(16);
        int availableHeight=heightPx-dp(16);
        int rows=gridRows();
        int columns=totalGridCols();

        int cellHeight=(availableHeight-(metrics.pad*2)-(metrics.gap*(rows-1)))/rows;
        int cellWidth=(availableWidth-(metrics.pad*2)-(metrics.gap*(columns-1)))/columns;
        // Cells never shrink below the touch target. When that minimum wins, the grid can be
        // larger than the view and can run past the canvas edge.
        int cellSize=Math.max(dp(minimumInteractiveTargetDp()),Math.min(cellHeight,cellWidth));
        metrics.cellWidth=cellSize;
        metrics.cellHeight=cellSize;

        // With 72 px cells the grid is 16 + 1152 + 75 = 1243 px wide and 16 + 720 + 45 = 781 px
        // tall.
        metrics.gridWidth=(metrics.pad*2)+(columns*cellSize)+(metrics.gap*(columns-1));
        metrics.gridHeight=(metrics.pad*2)+(rows*cellSize)+(metrics.gap*(rows-1));

        // Centres the grid with at least an 8 dp margin. In the example that gives originX (1600 -
        // 1243) / 2 = 178 and originY max(8, 9) = 9.
        metrics.originX=Math.max(dp(8),(widthPx-metrics.gridWidth)/2);
        metrics.originY=Math.max(dp(8),(heightPx-metrics.gridHeight)/2);
        return metrics;
    }

    private RectF screenRectForCell(String zoneCode,int rowIndex,int colIndex,GridMetrics metrics) {
        // Out-of-range cells give an empty RectF, which callers skip through isEmpty.
        if(rowIndex<1||rowIndex>gridRows()||colIndex<1||colIndex>gridColsForZone(zoneCode))return new RectF();
        int screenCol=screenColForTarget(zoneCode,colIndex);
        float left=metrics.originX+metrics.pad+((screenCol-1)*(metrics.cellWidth+metrics.gap));
        float top=metrics.originY+metrics.pad+((rowIndex-1)*(metrics.cellHeight+metrics.gap));
        return new RectF(left,top,left+metrics.cellWidth,top+metrics.cellHeight);
    }

    private RectF screenRectForButton(int index,GridMetrics metrics) {
        if(index<0||index>=buttons.size())return new RectF();
        ActionButton button=buttons.get(index);
        int screenCol=screenColForButton(button);
        float left=metrics.originX+metrics.pad+((screenCol-1)*(metrics.cellWidth+metrics.gap));
        float top=metrics.originY+metrics.pad+((button.rowIndex-1)*(metrics.cellHeight+metrics.gap));
        // Spans include the gaps inside them, so a 2-column button is two cells plus one gap wide:
        // 72 * 2 + 5 = 149 px in the example.
        float width=(metrics.cellWidth*button.colSpan)+(metrics.gap*(button.colSpan-1));
        float height=(metrics.cellHeight*button.rowSpan)+(metrics.gap*(button.rowSpan-1));
        return new RectF(left,top,left+width,top+height);
    }

    private RectF resizeHandleRectForButton(int index,GridMetrics metrics) {
        RectF rect=screenRectForButton(index,metrics);
        if(rect.isEmpty())return new RectF();
        // A square of max(10 dp, a third of a cell), inset 6 dp from the button's bottom-right. A
        // 72 px cell at density 1 gives a 24 px handle running from right - 30 to right - 6.
        float size=Math.max(dp(10),Math.min(metrics.cellWidth,metrics.cellHeight)/3f);
        return new RectF(rect.right-size-dp(6),rect.bottom-size-dp(6),rect.right-dp(6),rect.bottom-dp(6));
    }

    private int hitTestButtonAt(float x,float y,GridMetrics metrics) {
        // Searches from the last button to the first, matching drawing order, so the top-most
        // button wins.
        for(int i=buttons.size()-1;i>=0;i--){
            RectF rect=screenRectForButton(i,metrics);
            if(rect.contains(x,y))return i;
        }
        return -1;
    }

    private int hitTestResizeHandleAt(float x,float y,GridMetrics metrics) {
        // Only exists when exactly one button is selected. The tappable square is the size of the
        // touch target and centred on the dot, so it can be larger than the dot and reach outside
        // the button.
        if(selectedIndex<0||selectedIndex>=buttons.size()||selectedButtonCount()!=1)return -1;
        RectF handle=resizeHandleRectForButton(selectedIndex,metrics);
        float target=dp(minimumInteractiveTargetDp());
        RectF tappable=new RectF(handle.centerX()-(target/2f),handle.centerY()-(target/2f),handle.centerX()+(target/2f),handle.centerY()+(target/2f));
        if(tappable.contains(x,y))return selectedIndex;
        return -1;
    }

    /**
     * Returns null for points in padding, gaps, outside the grid, or on the message bar. Otherwise
     * it gives zone, zone column and row.
     */
    private CellHit hitTestCellAt(float x,float y,GridMetrics metrics) {
        int offsetX=(int)(x-metrics.originX-metrics.pad);
        int offsetY=(int)(y-metrics.originY-metrics.pad);
        if(offsetX<0||offsetY<0)return null;
        // In the example each cell and gap step is 77 px. A point 241 px right of the padded
        // origin gives cellX 3, so screen column 4, with local offset 10, which is inside the 72
        // px cell. An offset of 74 would fall in a gap.
        int cellX=offsetX/(metrics.cellWidth+metrics.gap);
        int cellY=offsetY/(metrics.cellHeight+metrics.gap);
        int screenCol=cellX+1;
        int rowIndex=cellY+1;
        if(screenCol<1||screenCol>totalGridCols()||rowIndex<1||rowIndex>gridRows())return null;
        int localX=offsetX%(metrics.cellWidth+metrics.gap);
        int localY=offsetY%(metrics.cellHeight+metrics.gap);
        if(localX>=metrics.cellWidth||localY>=metrics.cellHeight)return null;
        if(isBlockedScreenArea(rowIndex,screenCol,1,1))return null;
        CellHit hit=zoneForScreenCol(screenCol);
        if(hit==null)return null;
        hit.rowIndex=rowIndex;
        return hit;
    }

    /**
     * Copies every field, forcing landscape orientation. The id is kept here and only cleared when
     * pasting.
     */
    private ActionButton copyButton(ActionButton source) {
        ActionButton target=new ActionButton();
        target.id=source.id;
        target.pageCode=source.pageCode;
        target.layoutOrientation=LAYOUT_ORIENTATION;
        target.zoneCode=source.zoneCode;
        target.caption=source.caption;
        target.actionKind=source.actionKind;
        target.rowIndex=source.rowIndex;
        target.colIndex=source.colIndex;
        target.rowSpan=source.rowSpan;
        target.colSpan=source.colSpan;
        target.productId=source.productId;
        target.productPrice=source.productPrice;
        target.priceOverride=source.priceOverride;
        target.stockMultiplier=source.stockMultiplier;
        target.targetPage=source.targetPage;
        target.functionCode=source.functionCode;
        target.buttonColor=source.buttonColor;
        target.textColor=source.textColor;
        return target;
    }

    /**
     * Plain field copy, so a clipboard cell can be moved without changing the selection it came
     * from.
     */
    private CellSelection copyCell(CellSelection source){
        CellSelection target=new CellSelection();
        target.zoneCode=source.zoneCode;
        target.rowIndex=source.rowIndex;
        target.colIndex=source.colIndex;
        return target;
    }

    private boolean buttonsOverlap(int rowA,int colA,int rowSpanA,int colSpanA,int rowB,int colB,int rowSpanB,int colSpanB) {
        // Rectangles use inclusive ranges. A button at row 2 with rowSpan 2 covers rows 2 and 3,
        // so it overlaps one starting at row 3 but not one at row 4, provided the columns also
        // overlap.
        return rowA<=rowB+rowSpanB-1 && rowA+rowSpanA-1>=rowB && colA<=colB+colSpanB-1 && colA+colSpanA-1>=colB;
    }

    /**
     * Function codes stored in ActionButton.functionCode. A few entries in the lists below use
     * string literals directly instead of these constants.
     */
    private static final String SIGN_ON="SIGN_ON";
    private static final String HOME="HOME";
    private static final String OPEN_BILLS="OPEN_BILLS";
    private static final String NEW_BILL="NEW_BILL";
    private static final String RESUME="RESUME";
    private static final String CANCEL_ORDER="CANCEL";
    private static final String TABLE_PLAN="TABLE_PLAN";
    private static final String STORE_TABLE="STORE_TABLE";
    private static final String CASH_OFF="CASH_OFF";
    private static final String MANAGER_MENU="MANAGER_MENU";
    private static final String CONFIG_MENU="CONFIG_MENU";
    private static final String PLU_LOOKUP="PLU_LOOKUP";
    private static final String PRICE_QUERY="PRICE_QUERY";
    private static final String NO_SALE="NO_SALE";
    private static final String PRINT_PREVIOUS_RECEIPT="PRINT_PREVIOUS_RECEIPT";
    private static final String CUSTOMER="CUSTOMER";
    private static final String TENDER_CASH="TENDER_CASH";
    private static final String CARD="CARD";
    private static final String CHEQUE="CHEQUE";
    private static final String VOUCHER="VOUCHER";
    private static final String ACCOUNT="ACCOUNT";
    private static final String SERVICE_CHARGE="SERVICE_CHARGE";
    private static final String DEFER="DEFER";
    private static final String GRATUITIES="GRATUITIES";
    private static final String BOOKINGS="BOOKINGS";
    private static final String BOOKING_DEPOSIT="BOOKING_DEPOSIT";
    private static final String NOTES="NOTES";
    private static final String SUBTOTAL="SUBTOTAL";
    private static final String LOYALTY="LOYALTY";
    private static final String QUICK_5="QUICK_5";
    private static final String QUICK_10="QUICK_10";
    private static final String QUICK_20="QUICK_20";
    private static final String QUICK_50="QUICK_50";
    private static final String KEY_CLEAR="KEY_CLEAR";
    private static final String KEY_BACKSPACE="KEY_BACKSPACE";
    private static final String KEY_DOWN="KEY_DOWN";
    private static final String KEY_UP="KEY_UP";
    private static final String KEY_7="KEY_7";
    private static final String KEY_8="KEY_8";
    private static final String KEY_9="KEY_9";
    private static final String KEY_4="KEY_4";
    private static final String KEY_5="KEY_5";
    private static final String KEY_6="KEY_6";
    private static final String KEY_1="KEY_1";
    private static final String KEY_2="KEY_2";
    private static final String KEY_3="KEY_3";
    private static final String KEY_0="KEY_0";
    private static final String KEY_00="KEY_00";
    private static final String KEY_DOT="KEY_DOT";
    private static final String CANCEL_TENDER="CANCEL_TENDER";
    private static final String KITCHEN_MESSAGE="KITCHEN_MESSAGE";
    private static final String CLOCK_IN_OUT="CLOCK_IN_OUT";
    private static final String AGE_CHECK="AGE_CHECK";
    private static final String PROGRAM_PLU="PROGRAM_PLU";
    private static final String DISCOUNT="DISCOUNT";

    /**
     * Caption and code pairs shown in this order in the register picker. Quick-cash and voucher
     * captions start with the symbol for currencyCode. A "\n" in a caption becomes a line break on
     * the drawn button.
     */
    private String[][] registerFunctions() {
        String currencySymbol=CurrencyProfile.symbol(currencyCode);
        return new String[][]{
            {"TABLE PLAN",TABLE_PLAN},{"STORE TABLE",STORE_TABLE},{"NEW BALANCE",NEW_BILL},{"RESUME",RESUME},
            {"ERROR\nCORRECT","ERROR_CORR"},{"CANCEL ORDER",CANCEL_ORDER},{"PLU",PLU_LOOKUP},{"NO SALE",NO_SALE},
            {"CUSTOMER",CUSTOMER},{"C",KEY_CLEAR},{"X",KEY_BACKSPACE},{"DOWN",KEY_DOWN},{"UP",KEY_UP},
            {currencySymbol+"5",QUICK_5},{currencySymbol+"10",QUICK_10},{"PROGRAM PLU",PROGRAM_PLU},{"7",KEY_7},{"8",KEY_8},{"9",KEY_9},
            {"LOYALTY",LOYALTY},{currencySymbol+"20",QUICK_20},{currencySymbol+"50",QUICK_50},{"DEFER",DEFER},{"4",KEY_4},{"5",KEY_5},{"6",KEY_6},
            {"ACCOUNT",ACCOUNT},{"SUBTOTAL",SUBTOTAL},{"NOTES",NOTES},{"1",KEY_1},{"2",KEY_2},{"3",KEY_3},
            {"CREDIT CARD",CARD},{"CASH",TENDER_CASH},{"PRICE QUERY",PRICE_QUERY},{"0",KEY_0},{"00",KEY_00},{".",KEY_DOT},
            {"CHEQUE",CHEQUE},{"KITCHEN\nMESSAGE",KITCHEN_MESSAGE},{"CLOCK\nIN/OUT",CLOCK_IN_OUT},{"AGE CHECK",AGE_CHECK},{"CANCEL TENDER",CANCEL_TENDER},
            {"BOOKINGS",BOOKINGS},{"BOOKING DEPOSIT",BOOKING_DEPOSIT},
            {"SERVICE CHARGE %",SERVICE_CHARGE},{"GRATUITIES",GRATUITIES},{"VOUCHER",VOUCHER},
            {currencySymbol+"10 voucher","LEGACY_VOUCHER_10"},{currencySymbol+"20 voucher","LEGACY_VOUCHER_20"},
            {"PRINT PREVIOUS\nRECEIPT",PRINT_PREVIOUS_RECEIPT},
            {"10%","DISCOUNT:10"},{"20%","DISCOUNT:20"},{"25%","DISCOUNT:25"},
            {"50%","DISCOUNT:50"},{"CUSTOM DISCOUNT %",DISCOUNT}
        };
    }

    /**
     * The smaller set offered for the left zone, with navigation and management entries added. It
     * is resolved the same way as registerFunctions.
     */
    private String[][] otherFunctions() {
        String currencySymbol=CurrencyProfile.symbol(currencyCode);
        return new String[][]{
            {"SIGN ON",SIGN_ON},{"HOME",HOME},{"OPEN BILLS",OPEN_BILLS},{"NEW BILL",NEW_BILL},{"TABLE PLAN",TABLE_PLAN},{"STORE TABLE",STORE_TABLE},
            {"CASH OFF",CASH_OFF},{"MANAGER",MANAGER_MENU},{"ADMIN",CONFIG_MENU},
            {"KITCHEN\nMESSAGE",KITCHEN_MESSAGE},{"CLOCK\nIN/OUT",CLOCK_IN_OUT},{"AGE CHECK",AGE_CHECK},{"CANCEL TENDER",CANCEL_TENDER},
            {"BOOKINGS",BOOKINGS},{"BOOKING DEPOSIT",BOOKING_DEPOSIT},
            {"SERVICE CHARGE %",SERVICE_CHARGE},{"GRATUITIES",GRATUITIES},{"VOUCHER",VOUCHER},
            {currencySymbol+"10 voucher","LEGACY_VOUCHER_10"},{currencySymbol+"20 voucher","LEGACY_VOUCHER_20"},
            {"PRINT PREVIOUS\nRECEIPT",PRINT_PREVIOUS_RECEIPT},
            {"10%","DISCOUNT:10"},{"20%","DISCOUNT:20"},{"25%","DISCOUNT:25"},
            {"50%","DISCOUNT:50"},{"CUSTOM DISCOUNT %",DISCOUNT}
        };
    }

    /**
     * Receives the index of the row picked in showPicker.
     */
    private interface ChoiceHandler { void onChoice(int index); }

    /**
     * Runs the responsive layout again after real size changes. The call is posted so layout
     * params are not changed inside the pass that reported the new size.
     */
    private final class ResponsiveRootLayout extends LinearLayout {
        ResponsiveRootLayout(LayoutEditorActivity context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int newWidth,int newHeight,int oldWidth,int oldHeight) {
            super.onSizeChanged(newWidth,newHeight,oldWidth,oldHeight);
            if(newWidth==oldWidth&&newHeight==oldHeight)return;
            post(() -> applyResponsiveLayout());
        }
    }

    /**
     * Draws the grid and turns touches into edits. All state it reads and changes lives in the
     * outer activity.
     */
    private final class LayoutCanvasView extends View {
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Focusable and clickable so it receives touch streams and can report clicks through
         * performClick.
         */
        LayoutCanvasView(LayoutEditorActivity context) {super(context);setBackgroundColor(COLOR_APP_BG);setFocusable(true);setClickable(true);}

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            // Metrics are computed again from the view size on every draw and every touch, so
            // drawing and hit testing always agree.
            GridMetrics metrics=calculateGridMetrics(getWidth(),getHeight());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_APP_BG);
            canvas.drawRect(0,0,getWidth(),getHeight(),paint);

            for(int row=1;row<=gridRows();row++) for(int col=1;col<=totalGridCols();col++) {
                float left=metrics.originX+metrics.pad+((col-1)*(metrics.cellWidth+metrics.gap));
                float top=metrics.originY+metrics.pad+((row-1)*(metrics.cellHeight+metrics.gap));
                RectF rect=new RectF(left,top,left+metrics.cellWidth,top+metrics.cellHeight);
                // Blocked message-bar cells are painted black and the other cells with the surface
                // colour.
                paint.setColor(isBlockedScreenArea(row,col,1,1)?Color.BLACK:COLOR_SURFACE_2);
                canvas.drawRect(rect,paint);
            }

            // Starts after the 10 left cell and gap steps and spans 6 cells and 5 gaps on row 1,
            // exactly the strip isBlockedScreenArea covers.
            RectF banner=new RectF(
                    metrics.originX+metrics.pad+((metrics.cellWidth+metrics.gap)*LEFT_GRID_COLS),
                    metrics.originY+metrics.pad,
                    metrics.originX+metrics.pad+((metrics.cellWidth+metrics.gap)*LEFT_GRID_COLS)+(metrics.cellWidth*RIGHT_GRID_COLS)+(metrics.gap*(RIGHT_GRID_COLS-1)),
                    metrics.originY+metrics.pad+metrics.cellHeight
            );
            paint.setColor(Color.BLACK);
            canvas.drawRect(banner,paint);
            drawCenteredText(canvas,"FIXED MESSAGE BAR",banner,COLOR_TEXT,Math.max(10,metrics.cellHeight*0.20f),true);
            // Painted over screen columns 13 to 16, rows 2 to 9. Buttons are drawn later, so any
            // button there appears on top of the box.
            RectF keypad=new RectF(
                    metrics.originX+metrics.pad+((metrics.cellWidth+metrics.gap)*(LANDSCAPE_REGISTER_COL-1)),
                    metrics.originY+metrics.pad+((metrics.cellHeight+metrics.gap)*(LANDSCAPE_REGISTER_ROW-1)),
                    metrics.originX+metrics.pad+((metrics.cellWidth+metrics.gap)*(LANDSCAPE_REGISTER_COL-1))+(metrics.cellWidth*LANDSCAPE_REGISTER_COL_SPAN)+(metrics.gap*(LANDSCAPE_REGISTER_COL_SPAN-1)),
                    metrics.originY+metrics.pad+((metrics.cellHeight+metrics.gap)*(LANDSCAPE_REGISTER_ROW-1))+(metrics.cellHeight*LANDSCAPE_REGISTER_ROW_SPAN)+(metrics.gap*(LANDSCAPE_REGISTER_ROW_SPAN-1))
            );
            canvas.drawRect(keypad,paint);
            drawCenteredText(canvas,"FIXED REGISTER BOX",keypad,COLOR_TEXT,Math.max(10,metrics.cellHeight*0.20f),true);

            // Stroke style for blank-cell outlines and the drag ghost. It stays in effect until
            // the button loop sets FILL again.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));paint.setColor(COLOR_BLUE);
            for(CellSelection selectedCell:selectedEmptyCells){
                RectF cellRect=screenRectForCell(selectedCell.zoneCode,selectedCell.rowIndex,selectedCell.colIndex,metrics);
                if(!cellRect.isEmpty())canvas.drawRect(cellRect,paint);
            }
            // Outline of the dragged button's size at the hovered cell. It is drawn whether or not
            // the drop would be allowed.
            if(hasDragTarget&&dragButtonIndex>=0&&dragButtonIndex<buttons.size()){
                ActionButton dragged=buttons.get(dragButtonIndex);
                int dragScreenCol=screenColForTarget(dragZoneCode,dragCol);
                RectF ghost=new RectF(
                        metrics.originX+metrics.pad+((dragScreenCol-1)*(metrics.cellWidth+metrics.gap)),
                        metrics.originY+metrics.pad+((dragRow-1)*(metrics.cellHeight+metrics.gap)),
                        metrics.originX+metrics.pad+((dragScreenCol-1)*(metrics.cellWidth+metrics.gap))+(metrics.cellWidth*dragged.colSpan)+(metrics.gap*(dragged.colSpan-1)),
                        metrics.originY+metrics.pad+((dragRow-1)*(metrics.cellHeight+metrics.gap))+(metrics.cellHeight*dragged.rowSpan)+(metrics.gap*(dragged.rowSpan-1))
                );
                canvas.drawRect(ghost,paint);
            }

            for(int i=0;i<buttons.size();i++){
                ActionButton button=buttons.get(i);
                RectF rect=screenRectForButton(i,metrics);
                if(rect.isEmpty())continue;
                // Painting the full rect black and then an inset fill leaves a 1 px black border.
                // Colours that fail to parse fall back to a default.
                paint.setStyle(Paint.Style.FILL);paint.setColor(Color.BLACK);canvas.drawRect(rect,paint);
                RectF fill=new RectF(rect.left+1,rect.top+1,rect.right-1,rect.bottom-1);
                paint.setColor(parseColor(button.buttonColor,COLOR_SURFACE_3));canvas.drawRect(fill,paint);
                if(isButtonSelected(i)){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(3));paint.setColor(COLOR_BLUE);canvas.drawRect(fill,paint);}
                // Text size steps with button height. With 72 px cells at density 1, a 1-row fill
                // is 70 px and gets sp(13), while a 2-row fill is 147 px and gets sp(16).
                float textSize=sp(10);
                if(fill.height()>=dp(88))textSize=sp(16);
                else if(fill.height()>=dp(64))textSize=sp(13);
                else if(fill.height()>=dp(44))textSize=sp(11);
                RectF textRect=new RectF(fill.left+dp(10),fill.top+dp(8),fill.right-dp(10),fill.bottom-dp(8));
                drawCenteredText(canvas,button.caption,textRect,parseColor(button.textColor,COLOR_TEXT),textSize,true);
            }

            // The resize dot is drawn last so no button can cover it.
            if(selectedButtonCount()==1&&selectedIndex>=0&&selectedIndex<buttons.size()){
                RectF handle=resizeHandleRectForButton(selectedIndex,metrics);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLOR_BLUE);canvas.drawOval(handle,paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(COLOR_TEXT);canvas.drawOval(handle,paint);
            }
            // Leaves the paint in FILL style after drawing.
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean performClick(){ return super.performClick();}

        @Override
        public boolean onTouchEvent(MotionEvent event){
            GridMetrics metrics=calculateGridMetrics(getWidth(),getHeight());
            float x=event.getX();float y=event.getY();
            switch(event.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    // With pan off, this stops EditorViewport and outer views from taking over the
                    // rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    downX=x;downY=y;movedDuringDrag=false;
                    // In paste mode every tap is used up here, whether or not the paste fits.
                    if(pasteMode){
                        CellHit pasteHit=hitTestCellAt(x,y,metrics);
                        if(pasteHit==null)showInfo("Tap a grid cell position for the top-left of the copied pattern.");
                        else pasteCopiedButtonsAt(pasteHit.zoneCode,pasteHit.rowIndex,pasteHit.colIndex);
                        return true;
                    }
                    int resizeIndex=hitTestResizeHandleAt(x,y,metrics);
                    if(resizeIndex>=0){resizing=true;resizeButtonIndex=resizeIndex;return true;}
                    int tappedButton=hitTestButtonAt(x,y,metrics);
                    if(tappedButton>=0){
                        setSingleSelection(tappedButton);
                        dragging=true;dragButtonIndex=tappedButton;dragHoverButtonIndex=-1;hasDragTarget=false;
                        updateSelectedLabel();updateCommandState();invalidate();return true;
                    }
                    CellHit tappedCell=hitTestCellAt(x,y,metrics);
                    if(tappedCell!=null){
                        // Tap-to-move: with exactly one button selected, tapping a free cell moves
                        // that button there. If the move is refused, the tap selects the blank
                        // cell instead.
                        if(selectedButtonCount()==1&&selectedEmptyCellCount()==0&&selectedIndex>=0&&moveSelectedTo(tappedCell.zoneCode,tappedCell.rowIndex,tappedCell.colIndex)){
                            invalidate();return true;
                        }
                        clearSelection();
                        addSelectedEmptyCell(tappedCell.zoneCode,tappedCell.rowIndex,tappedCell.colIndex);
                        updateSelectedLabel();updateCommandState();invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Beyond 6 dp from the start in either axis the gesture counts as a drag for
                    // the rest of its life, even if the finger comes back.
                    if(Math.abs(x-downX)>dp(6)||Math.abs(y-downY)>dp(6))movedDuringDrag=true;
                    if(resizing){
                        CellHit resizeCell=hitTestCellAt(x,y,metrics);
                        if(resizeButtonIndex>=0&&resizeButtonIndex<buttons.size()&&resizeCell!=null&&resizeCell.zoneCode.equalsIgnoreCase(buttons.get(resizeButtonIndex).zoneCode)){
                            // New spans come from the cell under the finger. A button at row 3 col
                            // 2 dragged to row 4 col 5 becomes 2 rows by 4 columns. Cells above or
                            // left of the button give spans below 1, which resizeSelectedTo
                            // rejects.
                            int newRowSpan=resizeCell.rowIndex-buttons.get(resizeButtonIndex).rowIndex+1;
                            int newColSpan=resizeCell.colIndex-buttons.get(resizeButtonIndex).colIndex+1;
                            if(resizeSelectedTo(resizeCell.zoneCode,newRowSpan,newColSpan))invalidate();
                        }
                        return true;
                    }
                    if(dragging){
                        int hoverIndex=hitTestButtonAt(x,y,metrics);
                        // Hovering over the dragged button itself does not count. A cell is looked
                        // up only when no other button is under the finger, so a drop onto another
                        // button swaps instead of moving.
                        dragHoverButtonIndex=(hoverIndex==dragButtonIndex)?-1:hoverIndex;
                        CellHit hoverCell=dragHoverButtonIndex>=0?null:hitTestCellAt(x,y,metrics);
                        if(hoverCell!=null){hasDragTarget=true;dragZoneCode=hoverCell.zoneCode;dragRow=hoverCell.rowIndex;dragCol=hoverCell.colIndex;}
                        else{hasDragTarget=false;dragZoneCode="";dragRow=0;dragCol=0;}
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if(resizing){
                        resizing=false;resizeButtonIndex=-1;invalidate();return true;
                    }
                    if(dragging){
                        // A swap takes priority over a move. Without movement neither happens, so
                        // a plain tap on a button only selects it.
                        if(movedDuringDrag&&dragHoverButtonIndex>=0&&dragHoverButtonIndex!=dragButtonIndex){
                            if(swapButtons(dragButtonIndex,dragHoverButtonIndex))invalidate();
                        }else if(movedDuringDrag&&hasDragTarget&&moveSelectedTo(dragZoneCode,dragRow,dragCol)){
                            invalidate();
                        }
                        // Read before resetDragState clears it. A tap that did not move is
                        // reported as a click.
                        boolean movedThisDrag = movedDuringDrag;
                        resetDragState();invalidate();
                        if(!movedThisDrag)performClick();
                        return true;
                    }
                    performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel drops any pending move or swap. Resize steps already applied during
                    // MOVE events stay.
                    resizing=false;resizeButtonIndex=-1;resetDragState();invalidate();return true;
                default:
                    return true;
            }
        }

        /**
         * Wraps the text to the rect's width with centred lines and centres the block vertically.
         * A block taller than the rect starts at the top and runs past the bottom.
         */
        private void drawCenteredText(Canvas canvas,String text,RectF rect,int color,float desiredSp,boolean bold){
            String safeText=text==null?"":text;
            int width=Math.max(1,(int)rect.width());
            textPaint.setColor(color);
            textPaint.setTypeface(bold?Typeface.create(Typeface.DEFAULT,Typeface.BOLD):Typeface.DEFAULT);
            textPaint.setTextSize(fitTextSize(safeText,width,desiredSp));
            StaticLayout layout=StaticLayout.Builder.obtain(safeText,0,safeText.length(),textPaint,width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .build();
            canvas.save();
            float y=rect.top+Math.max(0,(rect.height()-layout.getHeight())/2f);
            canvas.translate(rect.left,y);layout.draw(canvas);canvas.restore();
        }

        // Shrinks the text until every single word fits on one line.
        private float fitTextSize(String text,int width,float desiredSp){
            // Each pass tries 90% of the previous size, so 16 becomes 14.4 and then 12.96,
            // stopping at sp(4). The sizes are pixel values, as passed in from sp().
            float minimumSp=sp(4),size=desiredSp;
            // Newlines become spaces only for measuring words. The text that is drawn keeps its
            // line breaks.
            String[] tokens=text.replace('\n',' ').split("\\s+");
            while(size>minimumSp){
                textPaint.setTextSize(size);boolean fits=true;
                for(String token:tokens)if(!token.isEmpty()&&textPaint.measureText(token)>width){fits=false;break;}
                if(fits)return size;
                size*=0.90f;
            }
            return minimumSp;
        }
    }

    /**
     * Scroll container for the oversized canvas. It clamps scrolling to the canvas bounds and,
     * when pan is on, takes drags and mouse wheels for itself.
     */
    private final class EditorViewport extends ViewGroup {
        private boolean panEnabled;
        private float lastPanX;
        private float lastPanY;

        EditorViewport(LayoutEditorActivity context) {
            super(context);
            setClipChildren(true);
            setClipToPadding(true);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            setFocusable(true);
            setClickable(true);
            setWillNotDraw(false);
        }

        boolean isPanEnabled() { return panEnabled; }

        void setPanEnabled(boolean enabled) {
            // Turning pan off clears any intercept block set while panning.
            panEnabled = enabled;
            if (!enabled) requestDisallowInterceptTouchEvent(false);
        }

        void requestCanvasLayout() {
            requestLayout();
            // Posted so the clamp runs after the layout pass, against the new canvas size.
            post(this::clampCurrentScroll);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            width = Math.max(1, width);
            height = Math.max(1, height);
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
                width = dp(320);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
                height = dp(320);
            LayoutEditorProfile profile = responsiveProfile();
            int canvasWidth = Math.max(width,
                    dp(profile.minimumCanvasWidthDp()));
            int canvasHeight = Math.max(height,
                    dp(profile.minimumCanvasHeightDp()));
            canvasView.measure(
                    MeasureSpec.makeMeasureSpec(canvasWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(canvasHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(
                    resolveSize(width, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                                int bottom) {
            // The canvas always sits at 0,0, and scrolling moves the view over it. The clamp
            // afterwards handles a canvas that has shrunk.
            canvasView.layout(0, 0, canvasView.getMeasuredWidth(),
                    canvasView.getMeasuredHeight());
            clampCurrentScroll();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // The down position is recorded here, because with pan on this view takes every
            // gesture from its start and the canvas receives no touches.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastPanX = event.getX();
                lastPanY = event.getY();
            }
            return panEnabled;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!panEnabled) return super.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastPanX = event.getX();
                    lastPanY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Scrolls opposite to the finger so the content follows it. Moving the finger
                    // 20 px left gives dx 20, so the view scrolls 20 px right.
                    int dx = Math.round(lastPanX - event.getX());
                    int dy = Math.round(lastPanY - event.getY());
                    lastPanX = event.getX();
                    lastPanY = event.getY();
                    scrollTo(getScrollX() + dx, getScrollY() + dy);
                    awakenScrollBars();
                    return true;
                case MotionEvent.ACTION_UP:
                    performClick();
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                float horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // Shift + wheel scrolls sideways when there is no horizontal axis.
                if (horizontal == 0f && (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
                    horizontal = vertical;
                    vertical = 0f;
                }
                // Each wheel unit scrolls 48 dp. A positive vertical value is a wheel turned away
                // from the user, and it moves the view toward the top.
                scrollTo(getScrollX() - Math.round(horizontal * dp(48)),
                        getScrollY() - Math.round(vertical * dp(48)));
                awakenScrollBars();
                return true;
            }
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        public void scrollTo(int x, int y) {
            // Limits x to 0 through canvas width minus viewport width. A 2000 px canvas in a 1500
            // px viewport allows x from 0 to 500. A canvas smaller than the viewport allows only
            // 0.
            int maxX = Math.max(0, canvasView == null ? 0 : canvasView.getWidth() - Math.max(1, getWidth()));
            int maxY = Math.max(0, canvasView == null ? 0 : canvasView.getHeight() - Math.max(1, getHeight()));
            super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            // While pan is on, children cannot stop this view from intercepting.
            super.requestDisallowInterceptTouchEvent(panEnabled ? false : disallow);
        }

        @Override
        protected int computeHorizontalScrollRange() {
            // The canvas size is reported as the range and the viewport as the extent, matching
            // the clamp in scrollTo.
            return canvasView == null ? getWidth() : canvasView.getWidth();
        }

        @Override
        protected int computeHorizontalScrollExtent() {
            return getWidth();
        }

        @Override
        protected int computeHorizontalScrollOffset() {
            return getScrollX();
        }

        @Override
        protected int computeVerticalScrollRange() {
            return canvasView == null ? getHeight() : canvasView.getHeight();
        }

        @Override
        protected int computeVerticalScrollExtent() {
            return getHeight();
        }

        @Override
        protected int computeVerticalScrollOffset() {
            return getScrollY();
        }

        private void clampCurrentScroll() {
            // Scrolls to the current offset so scrollTo clamps it into the current range.
            scrollTo(getScrollX(), getScrollY());
        }
    }

    /**
     * Pixel values from calculateGridMetrics. The origin is the top-left of the grid's padded box,
     * and cells are square, so width and height are always equal.
     */
    private static final class GridMetrics { int cellWidth,cellHeight,gap,pad,originX,originY,gridWidth,gridHeight; }
    /**
     * CellSelection holds a selected or copied blank cell, and CellHit is a hit-test or
     * zone-mapping result. They have the same shape but are kept as separate types.
     */
    private static final class CellSelection { String zoneCode; int rowIndex; int colIndex; }
    private static final class CellHit { String zoneCode; int rowIndex; int colIndex; }

    /**
     * Input fields select their whole content on focus, so typing replaces the value shown.
     */
    private EditText edit(String value,int inputType) {
        EditText input=new EditText(this);
        input.setInputType(inputType);
        input.setText(value==null?"":value);
        input.setSelectAllOnFocus(true);
        return input;
    }

    /**
     * Strips any run of '\n' and '\r' from the end; null becomes an empty string.
     */
    private String trimTrailingNewlines(String value){String result=value==null?"":value;while(result.endsWith("\n")||result.endsWith("\r"))result=result.substring(0,result.length()-1);return result;}

    /**
     * Removes a few currency symbols and percent signs before parsing. Any text that still fails
     * to parse returns the fallback; callers pass -1 so bad input fails their range checks.
     */
    private double parseMoney(String value,double fallback){
        try{return Double.parseDouble(value==null?"":value.replace("\u00A3","").replace("$","").replace("\u20AC","").replace("%","").trim());}catch(NumberFormatException bad){return fallback;}
    }

    private TextView label(String text,int spSize,boolean bold,int color){
        // Small label helper. The size is in sp and bold is optional.
        TextView view=new TextView(this);view.setText(text);view.setTextSize(spSize);view.setTextColor(color);view.setIncludeFontPadding(true);if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return view;
    }

    private Button sidebarButton(String text){
        // Every sidebar and bottom-bar button gets a flat background and a minimum height equal to
        // the profile's touch target, which is read when the button is built.
        Button button=new Button(this);button.setText(text);button.setTextSize(13);button.setTextColor(COLOR_TEXT);button.setAllCaps(false);button.setGravity(Gravity.CENTER);button.setBackground(rectBackground(COLOR_FUNCTION_BUTTON));button.setStateListAnimator(null);button.setPadding(dp(4),dp(2),dp(4),dp(2));button.setMinWidth(0);button.setMinimumWidth(0);int interactiveSize=minimumInteractiveTargetDp();button.setMinHeight(dp(interactiveSize));button.setMinimumHeight(dp(interactiveSize));return button;
    }

    private GradientDrawable rectBackground(int color){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(0f);return drawable;}

    /**
     * Item picker dialog that passes the picked row index to the handler. showInfo and showError
     * show the same kind of OK dialog.
     */
    private void showPicker(String title, String[] items,ChoiceHandler handler){new AlertDialog.Builder(this).setTitle(title).setItems(items,(dialog,which)->handler.onChoice(which)).show();}
    private void showInfo(String message){new AlertDialog.Builder(this).setTitle("Layout Editor").setMessage(message).setPositiveButton("OK",null).show();}
    private void showError(String message){new AlertDialog.Builder(this).setTitle("Layout Editor").setMessage(message).setPositiveButton("OK",null).show();}
    private void showMessage(String message){Toast.makeText(this,message,Toast.LENGTH_SHORT).show();}

    /**
     * Falls back to the given colour for null or unparseable hex, so a bad stored colour still
     * draws.
     */
    private int parseColor(String hex,int defaultColor){try{return Color.parseColor(hex);}catch(Exception ignored){return defaultColor;}}
    /**
     * Rounds to whole pixels: 5 dp at density 2.625 is 13.125, which rounds to 13 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Unlike dp, this follows the user's font scale and returns an unrounded float.
     */
    private float sp(float value){return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,value,getResources().getDisplayMetrics());}
    /**
     * Grid size is fixed at 10 rows and 16 columns.
     */
    private int gridRows(){return GRID_ROWS;}
    private int totalGridCols(){return TOTAL_GRID_COLS;}
}
