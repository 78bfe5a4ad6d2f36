/*
 * Runs the licence dialog against the licence and agreement servers and checks what the till keeps
 * locally afterwards; it also checks the per-till location setting. Views are found by walking the
 * dialog's view tree. waitFor polls a condition while running the main looper, so replies posted
 * back to the UI thread get delivered.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Needs the stand-in servers (stubs/host-setup.sh start) and the host settings they come with. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private static final String REFUSAL = "The stand-in licence server grants no licence to this till.";

    @Test public void activateReachesTheLicenceServerAndShowsItsRefusal() throws Exception {
        AndroidKeyStoreProvider.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseManager.showManager(activity);
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        CheckBox agreement = views(panel, CheckBox.class).get(0);
        waitFor(agreement::isEnabled);
        // The fields come in tree order: the first takes the e-mail and the second the licence
        // code.
        List<EditText> fields = views(panel, EditText.class);
        fields.get(0).setText("owner@example.com");
        fields.get(1).setText("ABCD-1234");
        agreement.performClick();
        waitFor(() -> shows(panel, "Agreement acceptance recorded online."));
        for (Button button : views(panel, Button.class))
            if (button.getText().toString().equals("Activate Licence")) button.performClick();
        waitFor(() -> shows(panel, REFUSAL));
        // The recorded acceptance was saved through the keystore-encrypted cache; no licence was.
        assertEquals("owner@example.com", LicenseManager.syncIdentity(activity).email);
        assertEquals("", LicenseManager.syncIdentity(activity).licenceCode);
        // With activation refused, LAN licensing is not allowed either.
        assertFalse(LicenseManager.lanLicenceAllowed(activity));
    }

    @Test public void tillLocationIsSavedTrimmedAndCutForThisTillOnly() {
        AndroidKeyStoreProvider.install();
        Context till = RuntimeEnvironment.getApplication();
        LicenseManager.setTillLocation(till, "  Front counter  ");
        assertEquals("Front counter", LicenseManager.tillLocation(till));
        // A different till's context sees no location, so the value is stored per till.
        assertEquals("", LicenseManager.tillLocation(new LanTills.Till("b")));
        LicenseManager.setTillLocation(till, "x".repeat(200));
        // The 200-character input is cut to 160.
        assertEquals(160, LicenseManager.tillLocation(till).length());
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times, 50 ms apart, which is about 15 seconds. The looper is idled
        // after each sleep so callbacks posted from worker threads run. The final assert reports a
        // timeout instead of returning quietly.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    private static boolean shows(View panel, String text) {
        for (TextView view : views(panel, TextView.class)) if (view.getText().toString().equals(text)) return true;
        return false;
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Collects every match depth-first with the root first, so index 0 is the topmost match.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
