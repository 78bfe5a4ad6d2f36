package com.dratebex;

import static com.dratebex.LayoutEditorActivityTest.click;
import static com.dratebex.LayoutEditorActivityTest.find;
import static com.dratebex.LayoutEditorActivityTest.idle;
import static com.dratebex.LicenseManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/**
 * The start as Android makes it (the manifest's Application, then the launcher), and the trading
 * screen's jobs behind the licence. Needs the stand-ins (stubs/host-setup.sh start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    /** Also the README's start command: it prints each screen and saves target/start-screen.png. */
    @Config(qualifiers = "w1024dp-h768dp")
    @Test public void freshTillOffersTransferThenTheLicenceServerRefusesActivation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        show("Start", activity);
        assertEquals("Transfer this till", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        View licence = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        CheckBox agreement = find(licence, CheckBox.class, null);
        waitFor(agreement::isEnabled);
        show("Licence check", activity);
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
            sales.execSQL("INSERT INTO bills(id,bill_no,table_id,table_name,total) VALUES(7,41,0,'',18.0)");
            sales.execSQL("INSERT INTO bill_tenders(bill_id,tender_code,amount) VALUES(7,'CASH',5.5)");
        }
        click(activity.getWindow().getDecorView(), "TABLE PLAN");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FloorPlanActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("bill_id", 7));
        assertEquals("Bill 41  Balance £12.50", find(activity.getWindow().getDecorView(), TextView.class, null).getText().toString());
    }

    @Test public void adminOpensTheLayoutAndFloorplanEditors() throws Exception {
        MainActivity activity = trading();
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
        MainActivity activity = trading();
        admin(activity, 2);
        waitFor(() -> "No Updates Available".equals(title()));
        File manifest = new File("target/standin/updates/android-update-pos.json");
        String installed = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        try {
            // A newer version offered: it is downloaded and checked, and this placeholder package fails the checks.
            Files.write(manifest.toPath(), new JSONObject(installed).put("version_code", 169).put("version_name", "2.068")
                    .toString().getBytes(StandardCharsets.UTF_8));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            admin(activity, 2);
            waitFor(() -> "Megal EPOS Update Available".equals(title()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "Update Failed".equals(title()));
        } finally {
            Files.write(manifest.toPath(), installed.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test public void backUpTillSendsAValidArchiveToTheBackOffice() throws Exception {
        MainActivity activity = trading();
        File folder = new File("target/standin/backoffice");
        int before = folder.exists() ? folder.list().length : 0;
        admin(activity, 3);
        TextView status = find(activity.getWindow().getDecorView(), TextView.class, null);
        waitFor(() -> !status.getText().toString().startsWith("Backing up"));
        assertEquals("Backup saved to the back office.", status.getText().toString());
        File[] bodies = folder.listFiles();
        java.util.Arrays.sort(bodies);
        // The back office got begin, every chunk in order and finish; the chunks make an archive that validates.
        java.io.ByteArrayOutputStream archive = new java.io.ByteArrayOutputStream();
        JSONObject begin = body(bodies[before]);
        int chunks = begin.getJSONObject("manifest").getInt("chunk_count");
        assertEquals("till_backup_full_begin", begin.getString("action"));
        for (int i = 0; i < chunks; i++) {
            JSONObject chunk = body(bodies[before + 1 + i]);
            assertEquals(i, chunk.getInt("index"));
            archive.write(java.util.Base64.getDecoder().decode(chunk.getString("data")));
        }
        assertEquals("till_backup_full_finish", body(bodies[before + 1 + chunks]).getString("action"));
        try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(archive.toByteArray()))) {
            TillFullBackup.validate(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static JSONObject body(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the activity, then trading as the licence's onAllowed would: tests begin behind the licence. */
    static MainActivity trading() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        activity.startTrading();
        idle();
        return activity;
    }

    private static void admin(MainActivity activity, int item) {
        click(activity.getWindow().getDecorView(), "ADMIN");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence title = dialog == null ? null : shadowOf(dialog).getTitle();
        return title == null ? "" : title.toString();
    }

    /** Prints the text on screen, the dialog over it included, and saves the picture. */
    private static void show(String step, Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + step + " ==\n" + text(screen) + (dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : ""));
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
