/*
 * Stand-in for the servers the till reaches over HTTPS at fixed hosts, which cannot be had here:
 * one process serving HTTPS on 127.0.0.1:443 with a certificate made by stubs/host-setup.sh, and
 * choosing the role by the Host header: licence (www.vendor.example), updates
 * (www.pos-updates.example), till migration (till-transfer.example), back office
 * (www.pos-vendor.example), Dojo (api.dojo.tech) and SumUp (api.sumup.com). Each role is one file.
 *
 * Usage: java -cp CLASSES standin.StandInServer --keystore P12 --storepass PASS
 *            [--updates DIR] [--backoffice DIR] [--migration-archive GZ --migration-manifest JSON]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** One server role; a Host header picks it. */
    interface Role { Reply handle(Call call) throws Exception; }

    /** One request: method, path, decoded query, headers and the whole body. */
    static final class Call {
        final String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        private final HttpExchange exchange;

        Call(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value.trim();
        }

        /** The body as a JSON object; an empty body reads as an empty object. */
        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return Json.object(text.isEmpty() ? null : Json.parse(text));
        }
    }

    /** A status, a content type and the bytes to send. */
    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        char[] password = options.getOrDefault("--storepass", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(options.get("--keystore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        Map<String, Role> roles = new HashMap<>();
        roles.put("www.vendor.example", new LicenceStandIn());
        roles.put("www.pos-updates.example", new UpdateStandIn(options.get("--updates")));
        roles.put("till-transfer.example", new MigrationStandIn(options.get("--migration-archive"),
                options.get("--migration-manifest")));
        roles.put("www.pos-vendor.example", new BackOfficeStandIn(Paths.get(
                options.getOrDefault("--backoffice", "backoffice"))));
        roles.put("api.dojo.tech", new DojoStandIn());
        roles.put("api.sumup.com", new SumUpStandIn());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
                Role role = roles.get(host);
                Reply reply;
                try {
                    reply = role == null ? Reply.json(404, Json.map("message", "No stand-in serves " + host + "."))
                            : role.handle(new Call(exchange));
                } catch (Exception e) {
                    reply = Reply.json(400, Json.map("ok", false, "message", "Bad request: " + e));
                }
                System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " -> " + reply.status);
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Stand-in servers listening on https://127.0.0.1:443");
    }
}
