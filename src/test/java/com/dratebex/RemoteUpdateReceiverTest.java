package com.dratebex;

import static com.dratebex.LicenseManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        waitFor(() -> folder.list().length > before);
        File[] bodies = folder.listFiles();
        Arrays.sort(bodies);
        waitFor(() -> bodies[before].length() > 0);
        JSONObject report = MainActivityTest.body(bodies[before]);
        assertEquals("COMPLETE", report.getString("status"));
        assertEquals(token, report.getString("token"));
        assertEquals(168, report.getInt("version_code"));
    }
}
