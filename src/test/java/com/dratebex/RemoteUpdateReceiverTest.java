package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteUpdateReceiverTest {
    @Test public void packageReplacedReportsTheVerifiedUpdateToTheBackOffice() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer backOffice = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backOffice.createContext("/api/backoffice-sync.php", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        backOffice.start();
        BackOfficeSyncManager.ConnectionFactory fixedHost = BackOfficeSyncManager.connections;
        // The fixed back-office host is replaced by this machine; the path stays as the build names it.
        BackOfficeSyncManager.connections = url -> (HttpURLConnection) new URL("http", "127.0.0.1",
                backOffice.getAddress().getPort(), url.getFile()).openConnection();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String token = "ab".repeat(32);
            RemoteUpdateState.accept(context, new JSONObject().put("backup_saved", true).put("token", token)
                    .put("version_code", 168), "");
            context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            JSONObject report = new JSONObject(post.substring("POST ".length()));
            assertEquals("COMPLETE", report.getString("status"));
            assertEquals(token, report.getString("token"));
            assertEquals(168, report.getInt("version_code"));
        } finally {
            BackOfficeSyncManager.connections = fixedHost;
            backOffice.stop(0);
        }
    }
}
