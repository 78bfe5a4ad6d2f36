/*
 * Talks to the back office at BuildConfig.BACKOFFICE_SYNC_URL: every message is one JSON POST and
 * any reply outside 2xx is a failure. reportRemoteInstall sends the remote-update status,
 * lanProvisioning fetches the till group's LAN sync keys, and an instance is the transport that carries full-backup upload actions and returns the reply.
 */
package com.dratebex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** JSON requests to the back office. */
final class BackOfficeSyncManager implements TillFullBackupTransfer.Transport {
    /** Sends the status RemoteUpdateState keeps, after the installer or a package replacement. */
    static void reportRemoteInstall(Context context) throws Exception {
        post(RemoteUpdateState.report(context));
    }

    /**
     * Asks for this till's LAN sync provisioning in its till group and returns the reply's
     * provisioning object (null when there is none), for LanGroupKeyStore.applyProvisioning.
     */
    static JSONObject lanProvisioning(Context context, int tillGroup) throws Exception {
        return post(new JSONObject().put("action", "lan_sync_provisioning")
                .put("capability", LanSyncProtocol.BACK_OFFICE_CAPABILITY)
                .put("machine_hash", LicenseManager.syncIdentity(context).machineHash)
                .put("till_group_number", tillGroup)).optJSONObject("provisioning");
    }

    /** Posts one {action, ...} request and returns the back office's JSON reply. */
    @Override public JSONObject send(JSONObject request) throws Exception {
        return post(request);
    }

    private static JSONObject post(JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.BACKOFFICE_SYNC_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String reply = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                String message = "";
                try { message = new JSONObject(reply).optString("message"); } catch (Exception notJson) { }
                throw new IOException("The back office refused the request (HTTP " + code + ")"
                        + (message.isEmpty() ? "." : ": " + message));
            }
            return reply.trim().isEmpty() ? new JSONObject() : new JSONObject(reply);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
    }
}
