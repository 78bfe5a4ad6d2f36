/*
 * Builds, checks and restores a JSON backup of till settings: the configuration sections, an
 * allow-listed set of device settings, the typed preferences of the receipt printer network file,
 * and the printer logo images embedded as Base64 with a SHA-256 digest. When saving,
 * captureNetwork and captureAssets fill the network and assets parts of the payload. When loading,
 * validate runs first, because it is the only place where image data is compared against its
 * digest and where the size limits are applied. After that, restoreNetwork rewrites the preference
 * file, and restoreAssets writes the images and repoints the printer logo paths inside the
 * payload.
 */
package com.dratebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TillSettingsBackup {
    public static final String FORMAT = "MEGAL_TILL_SETTINGS_V1";
    public static final String CAPABILITY = "TILL_SETTINGS_BACKUP_V1";
    /**
     * These are the only keys allowed in device_settings, and validate rejects any other key.
     * Because the set is unmodifiable, callers can read it but cannot add keys to it.
     */
    public static final Set<String> DEVICE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "active_card_provider", "dojo_api_key", "dojo_currency", "dojo_enabled",
            "dojo_environment", "dojo_poll_timeout_seconds", "dojo_reseller_id", "dojo_terminal_id",
            "online_order_import_url", "online_order_shared_secret",
            "sumup_affiliate_key", "sumup_api_key", "sumup_app_id", "sumup_currency",
            "sumup_description", "sumup_enabled", "sumup_integration_mode", "sumup_merchant_code",
            "sumup_minor_unit", "sumup_online_checkout_enabled", "sumup_online_redirect_url",
            "sumup_online_return_url", "sumup_poll_interval_seconds", "sumup_poll_timeout_seconds",
            "sumup_reader_id", "sumup_return_url", "worldpay_ips_connect_timeout_seconds",
            "worldpay_ips_connection_mode", "worldpay_ips_currency", "worldpay_ips_enabled",
            "worldpay_ips_environment", "worldpay_ips_host", "worldpay_ips_paypoint_id",
            "worldpay_ips_paypoint_reference", "worldpay_ips_port", "worldpay_ips_pos_id",
            "worldpay_ips_pos_reference", "worldpay_ips_response_timeout_seconds")));

    /**
     * Fails fast by throwing on the first problem and returns normally only when the whole payload
     * passes. A missing or wrongly typed section surfaces as the JSON library's exception rather
     * than an IOException.
     */
    public static void validate(JSONObject payload) throws Exception {
        if (!FORMAT.equals(payload.optString("format"))) {
            throw new IOException("Unsupported settings backup.");
        }
        JSONObject configuration = payload.getJSONObject("configuration");
        JSONObject devices = payload.getJSONObject("device_settings");
        for (String section : new String[]{
                "users", "products", "groups", "sales_departments", "addons", "option_items",
                "option_menus", "menu_pages", "menu_buttons", "modifier_pages", "modifier_buttons",
                "receipt_printers", "receipt_printer_lines", "kitchen_printers",
                "restaurant_tables", "refund_reasons", "order_locations", "transfer_locations"}) {
            // The result is discarded on purpose, because getJSONArray throws when the section is
            // absent or is not an array. An empty array passes.
            configuration.getJSONArray(section);
        }
        configuration.getJSONObject("preferences");
        // Validation of the floor plan object is delegated to FloorPlan.validate, which may throw.
        FloorPlan.validate(configuration.getJSONObject("floor_plan"));

        Iterator<String> keys = devices.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value must be a JSON string, so a number or boolean fails even when its key is
            // allowed. For example, "dojo_enabled": true is rejected, while "dojo_enabled": "true"
            // passes.
            if (!DEVICE_KEYS.contains(key) || !(devices.get(key) instanceof String)) throw new IOException("Invalid device setting.");
        }
        JSONObject network = payload.getJSONObject("printer_network");
        Iterator<String> networkKeys = network.keys();
        while (networkKeys.hasNext()) {
            JSONObject value = network.getJSONObject(networkKeys.next());
            // This checks only the type tag and that a value exists, not that the value fits the
            // tag. A mismatch such as a "boolean" tag over a text value is left to fail in
            // restoreNetwork.
            if (!Arrays.asList("string", "boolean", "int", "long", "float", "set").contains(value.getString("type")) || !value.has("value")) throw new IOException("Invalid printer network setting.");
        }
        JSONArray assets = payload.getJSONArray("assets");
        if (assets.length() > 40) throw new IOException("Too many printer images.");
        long total = 0;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            // Java's Base64 decoder throws IllegalArgumentException on malformed data, and this
            // also stops validation.
            byte[] data = Base64.getDecoder().decode(asset.getString("data"));
            total += data.length;
            // The limits are 2 MB per image and 6 MB across all images. For example, three images
            // of 1.9 MB each reach 5.7 MB and pass, but a fourth pushes the total to 7.6 MB and
            // throws.
            if (data.length > 2 * 1024 * 1024 || total > 6 * 1024 * 1024) throw new IOException("Printer images are too large.");
            if (!asset.getString("sha256").equals(hash(data))) throw new IOException("Printer image checksum failed.");
        }
        // The whole payload is re-serialised and measured in UTF-8 bytes. The Base64 text is
        // counted here as well, so the images take up more than their decoded size.
        if (payload.toString().getBytes(StandardCharsets.UTF_8).length > 8 * 1024 * 1024) throw new IOException("Settings backup exceeds 8 MB.");
    }

    /**
     * Returns the digest as 64 lowercase hex characters, which is the form that restoreAssets
     * requires when it uses a digest as a file name.
     */
    private static String hash(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }


    /**
     * Records every entry together with a type tag so that restoreNetwork can write each one back
     * with the matching typed putter.
     */
    public static JSONObject captureNetwork(Context context) throws Exception {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("receipt_printer_network", Context.MODE_PRIVATE).getAll().entrySet()) {
            Object value = entry.getValue();
            // Any value that is not a long, int, float, boolean or set is tagged "string". The
            // tests are instanceof checks, so a null value also falls through to "string".
            String type = value instanceof Long ? "long" : value instanceof Integer ? "int" : value instanceof Float ? "float"
                    : value instanceof Boolean ? "boolean" : value instanceof Set ? "set" : "string";
            JSONObject item = new JSONObject().put("type", type);
            item.put("value", value instanceof Set ? new JSONArray((Set<?>) value) : value);
            out.put(entry.getKey(), item);
        }
        return out;
    }

    public static void restoreNetwork(Context context, JSONObject values) throws Exception {
        // clear() removes keys that are absent from the backup, so that after commit the file
        // holds exactly the backed-up entries. Nothing is applied before commit, so a throw
        // partway through the loop leaves the stored preferences unchanged.
        SharedPreferences.Editor editor = context.getSharedPreferences("receipt_printer_network", Context.MODE_PRIVATE).edit().clear();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = values.getJSONObject(key);
            switch (item.getString("type")) {
                case "boolean": editor.putBoolean(key, item.getBoolean("value")); break;
                case "int": editor.putInt(key, item.getInt("value")); break;
                case "long": editor.putLong(key, item.getLong("value")); break;
                // JSON keeps the number as a double, so it is narrowed back to the float that
                // captureNetwork read.
                case "float": editor.putFloat(key, (float) item.getDouble("value")); break;
                case "string": editor.putString(key, item.getString("value")); break;
                case "set":
                    Set<String> set = new HashSet<>();
                    JSONArray array = item.getJSONArray("value");
                    for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                    editor.putStringSet(key, set);
                    break;
                default: throw new IOException("Invalid printer network setting.");
            }
        }
        // commit writes synchronously and reports failure as false, which is turned into an
        // exception here.
        if (!editor.commit()) throw new IOException("Printer network preferences could not be saved.");
    }

    /**
     * Reads each distinct header and footer logo referenced by the receipt printers and returns
     * entries of path, digest and Base64 data, in the shape that validate and restoreAssets
     * expect.
     */
    public static JSONArray captureAssets(Context context, JSONObject configuration) throws Exception {
        JSONArray out = new JSONArray(); Set<String> seen = new HashSet<>();
        JSONArray printers = configuration.getJSONArray("receipt_printers");
        for (int i = 0; i < printers.length(); i++) for (String key : new String[]{"header_logo_path", "footer_logo_path"}) {
            // Empty paths are skipped. seen.add returns false for a path already collected, so a
            // logo shared by several printers is stored once.
            String path = printers.getJSONObject(i).optString(key); if (path.isEmpty() || !seen.add(path)) continue;
            InputStream input;
            if (path.startsWith("asset://")) input = context.getAssets().open(path.substring("asset://".length()));
            else if (path.startsWith("content://")) input = context.getContentResolver().openInputStream(Uri.parse(path));
            else if (path.startsWith("file://")) input = new FileInputStream(new File(Uri.parse(path).getPath()));
            else if (new File(path).isAbsolute()) input = new FileInputStream(path);
            else throw new IOException("A configured printer logo cannot be backed up. Choose a local image.");
            // The content resolver can return null instead of throwing, and this check covers that
            // case.
            if (input == null) throw new IOException("A configured printer logo is unavailable.");
            byte[] bytes; try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The limit is checked after every chunk, so reading stops as soon as 2 MB is
                // exceeded rather than after the whole file is buffered. This matches the
                // per-image limit in validate.
                byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 2 * 1024 * 1024) throw new IOException("Printer logo exceeds 2 MB."); }
                bytes = output.toByteArray();
            }
            // The original path is kept so that restoreAssets can find the printers that
            // referenced it.
            out.put(new JSONObject().put("path", path).put("sha256", hash(bytes)).put("data", Base64.getEncoder().encodeToString(bytes)));
        }
        return out;
    }

    /**
     * Writes each image into the app's private files folder and then rewrites, in place, the logo
     * paths in the payload's receipt_printers array. Only code that reads the configuration after
     * this call sees the new paths.
     */
    public static void restoreAssets(Context context, JSONObject payload) throws Exception {
        JSONArray assets = payload.getJSONArray("assets");
        JSONArray printers = payload.getJSONObject("configuration").getJSONArray("receipt_printers");
        // The folder is created on first use. If it already exists it is reused, and earlier files
        // with the same name are overwritten.
        File folder = new File(context.getFilesDir(), "restored-settings-images"); if (!folder.exists() && !folder.mkdirs()) throw new IOException("Cannot create image folder.");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            // Limiting the name to 64 hex characters keeps it from containing path separators, so
            // the file cannot land outside the folder. Identical images share one file.
            String digest = asset.getString("sha256"); if (!digest.matches("[a-f0-9]{64}")) throw new IOException("Invalid image name.");
            // sync() forces the bytes to storage before the printers are pointed at the file.
            File file = new File(folder, digest + ".img"); try (FileOutputStream output = new FileOutputStream(file)) { output.write(Base64.getDecoder().decode(asset.getString("data"))); output.getFD().sync(); }
            // Point every printer logo that used the original path at the restored file.
            for (int j = 0; j < printers.length(); j++) for (String key : new String[]{"header_logo_path", "footer_logo_path"}) if (asset.getString("path").equals(printers.getJSONObject(j).optString(key))) printers.getJSONObject(j).put(key, file.getAbsolutePath());
        }
    }

}
