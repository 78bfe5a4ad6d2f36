/*
 * Checks TillSettingsBackup round trips and its refusals. payload builds a backup object with
 * empty configuration sections, a one-area floor plan, two receipt printers pointing at the given
 * logo path and string device settings, then adds the network preferences and logo assets captured
 * from the live context. The first test serialises and re-parses that object before validating and
 * restoring it, so restore works on parsed JSON. The other tests change one field at a time and
 * expect validate, payload or restoreAssets to throw.
 */
package com.dratebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TillSettingsBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The payload fills each of these configuration sections with an empty array, and
     * receipt_printers is then replaced below.
     */
    private static final String[] SECTIONS = {"users", "products", "groups", "sales_departments", "addons",
            "option_items", "option_menus", "menu_pages", "menu_buttons", "modifier_pages", "modifier_buttons",
            "receipt_printers", "receipt_printer_lines", "kitchen_printers", "restaurant_tables", "refund_reasons",
            "order_locations", "transfer_locations"};

    private SharedPreferences network() {
        return context.getSharedPreferences("receipt_printer_network", Context.MODE_PRIVATE);
    }

    private JSONObject payload(String logo) throws Exception {
        JSONObject configuration = new JSONObject().put("preferences", new JSONObject())
                .put("floor_plan", new JSONObject().put("default_area", "main").put("areas", new JSONArray()
                        .put(new JSONObject().put("id", "main").put("name", "Main").put("tables", new JSONArray()))));
        for (String section : SECTIONS) configuration.put(section, new JSONArray());
        // Front uses the logo for both header and footer and Bar only for its header, so one image
        // file is referenced three times and one footer path is empty.
        configuration.put("receipt_printers", new JSONArray()
                .put(new JSONObject().put("name", "Front").put("header_logo_path", logo).put("footer_logo_path", logo))
                .put(new JSONObject().put("name", "Bar").put("header_logo_path", logo).put("footer_logo_path", "")));
        return new JSONObject().put("format", TillSettingsBackup.FORMAT).put("configuration", configuration)
                .put("device_settings", new JSONObject().put("dojo_enabled", "true").put("dojo_currency", "GBP"))
                .put("printer_network", TillSettingsBackup.captureNetwork(context))
                .put("assets", TillSettingsBackup.captureAssets(context, configuration));
    }

    @Test public void settingsSurviveABackupAndRestore() throws Exception {
        // Stores one value of each preference type, including a string set, so the restore must
        // keep every type.
        network().edit().putString("host", "127.0.0.1").putInt("port", 9100).putLong("seen", 1_700_000_000_000L)
                .putFloat("scale", 1.25f).putBoolean("cut", true)
                .putStringSet("printers", new HashSet<>(Arrays.asList("Front", "Bar"))).commit();
        File logo = new File(context.getCacheDir(), "logo.bmp");
        byte[] image = {'B', 'M', 1, 2, 3, (byte) 0xff};
        Files.write(logo.toPath(), image);
        JSONObject restored = new JSONObject(payload(logo.getAbsolutePath()).toString());
        // The logo is referenced three times, yet it yields one asset.
        assertEquals(1, restored.getJSONArray("assets").length());
        TillSettingsBackup.validate(restored);

        // Changes the host and adds an extra key. After the restore the six backed-up values come
        // back with their types, and the size of 6 shows the extra key is gone.
        network().edit().clear().putString("host", "10.0.0.9").putString("extra", "x").commit();
        TillSettingsBackup.restoreNetwork(context, restored.getJSONObject("printer_network"));
        Map<String, ?> values = network().getAll();
        assertEquals(6, values.size());
        assertEquals("127.0.0.1", values.get("host"));
        assertEquals(9100, values.get("port"));
        assertEquals(1_700_000_000_000L, values.get("seen"));
        assertEquals(1.25f, values.get("scale"));
        assertEquals(true, values.get("cut"));
        assertEquals(new HashSet<>(Arrays.asList("Front", "Bar")), values.get("printers"));

        // restoreAssets copies the image into restored-settings-images under the files directory
        // and rewrites the logo paths in the restored object to that copy, the same file for both
        // printers, while Bar's empty footer stays empty.
        TillSettingsBackup.restoreAssets(context, restored);
        JSONArray printers = restored.getJSONObject("configuration").getJSONArray("receipt_printers");
        File copy = new File(printers.getJSONObject(1).getString("header_logo_path"));
        assertEquals(new File(context.getFilesDir(), "restored-settings-images"), copy.getParentFile());
        assertEquals(copy.getPath(), printers.getJSONObject(0).getString("footer_logo_path"));
        assertEquals("", printers.getJSONObject(1).getString("footer_logo_path"));
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
    }

    /**
     * Expects validate to throw an exception of the given type; an exception of any other type
     * fails the assertion, which shows the exception's text.
     */
    private static void refused(JSONObject payload, Class<? extends Exception> type) {
        try {
            TillSettingsBackup.validate(payload);
            fail("accepted " + payload);
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }

    @Test public void validationRefusesForeignOrTamperedContent() throws Exception {
        File logo = new File(context.getCacheDir(), "logo.bmp");
        Files.write(logo.toPath(), new byte[]{'B', 'M', 7});
        network().edit().putString("host", "127.0.0.1").commit();
        // Each of these gives IOException: a format string other than FORMAT, a boolean where a
        // string setting is expected, an unknown device setting, a network entry of an unsupported
        // type, and asset data replaced with other bytes.
        refused(payload(logo.getPath()).put("format", "MEGAL_TILL_SETTINGS_V2"), IOException.class);
        JSONObject payload = payload(logo.getPath());
        payload.getJSONObject("device_settings").put("dojo_enabled", true);
        refused(payload, IOException.class);
        payload = payload(logo.getPath());
        payload.getJSONObject("device_settings").put("admin_pin", "1234");
        refused(payload, IOException.class);
        payload = payload(logo.getPath());
        payload.getJSONObject("printer_network").put("dpi", new JSONObject().put("type", "double").put("value", 2));
        refused(payload, IOException.class);
        payload = payload(logo.getPath());
        payload.getJSONArray("assets").getJSONObject(0).put("data", "Qk0I");
        refused(payload, IOException.class);
        payload = payload(logo.getPath());
        // Structural faults in the configuration, here a missing section or a default area absent
        // from the area list, surface as JSONException instead.
        payload.getJSONObject("configuration").remove("refund_reasons");
        refused(payload, JSONException.class);
        payload = payload(logo.getPath());
        payload.getJSONObject("configuration").getJSONObject("floor_plan").put("default_area", "patio");
        refused(payload, JSONException.class);
    }

    @Test public void unsafeLogoPathsAndImageNamesAreRefused() throws Exception {
        try {
            // A relative logo path is refused while the payload is being built, because asset
            // capture throws.
            payload("logos/front.bmp");
            fail();
        } catch (IOException expected) { }
        // An empty logo path captures no assets.
        JSONObject payload = payload("");
        assertEquals(0, payload.getJSONArray("assets").length());
        // An asset whose sha256 field holds a path with parent steps must be refused, and no x.img
        // may appear under shared_prefs in the files directory.
        payload.put("assets", new JSONArray().put(new JSONObject().put("path", "/x").put("sha256", "../../shared_prefs/x")
                .put("data", "Qk0=")));
        try {
            TillSettingsBackup.restoreAssets(context, payload);
            fail();
        } catch (IOException expected) { }
        assertFalse(new File(context.getFilesDir(), "shared_prefs/x.img").exists());
    }
}
