package com.dratebex;

import static com.dratebex.LicenseManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** Needs the stand-in servers (stubs/host-setup.sh start): the back office records each report it gets. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUpdateReceiverTest {
    @Test public void packageReplacedReportsTheVerifiedUpdateToTheBackOffice() throws Exception {
        File folder = new File("target/standin/backoffice");
        int before = folder.list().length;
        Context context = RuntimeEnvironment.getApplication();
        String token = "ab".repeat(32);
        RemoteUpdateState.accept(context, new JSONObject().put("backup_saved", true).put("token", token)
                .put("version_code", 168), "");
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject[] report = {null};
        waitFor(() -> (report[0] = recorded(folder, before, token)) != null);
        assertEquals("COMPLETE", report[0].getString("status"));
        assertEquals(168, report[0].getInt("version_code"));
    }

    /** The body carrying the token among those recorded after the first `before`; null until it is whole. */
    private static JSONObject recorded(File folder, int before, String token) {
        File[] bodies = folder.listFiles();
        Arrays.sort(bodies);
        for (int i = before; i < bodies.length; i++) {
            try {
                JSONObject body = MainActivityTest.body(bodies[i]);
                if (token.equals(body.optString("token"))) return body;
            } catch (Exception notWhole) { /* still being written */ }
        }
        return null;
    }

    /**
     * A back-office update request is recorded only under the till's licence identity; the
     * licence stand-in grants none, so a newer version's request leaves no state.
     */
    @Test public void remoteUpdateRequestWithoutALicenceIdentityIsNotRecorded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppUpdateManager(activity, null).handleRemoteUpdate(new JSONObject().put("backup_saved", true)
                .put("token", "cd".repeat(32)).put("version_code", 169));
        assertEquals("", RemoteUpdateState.prefs(activity).getString("status", ""));
    }
}
