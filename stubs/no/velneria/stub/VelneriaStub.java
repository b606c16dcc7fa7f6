/*
 * Stand-in for the Velneria server, which can't be had here: a small HTTPS JSON server on
 * 127.0.0.1:443 with the parts of the /api/ surface that Api relies on. It issues session cookies,
 * asks for the patrol token on /api/admin/parking/ paths, stores POST bodies under their path once
 * per idempotency key (replaying the stored reply for a known key) and returns them on GET.
 * Arguments: key store, its password, patrol token (or VELNERIA_PATROL_TOKEN).
 */
package no.velneria.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class VelneriaStub {
    private final String token;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> stored = new ConcurrentHashMap<>();

    private VelneriaStub(String token) { this.token = token; }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], args.length > 2 ? args[2] : System.getenv("VELNERIA_PATROL_TOKEN"));
    }

    public static HttpsServer start(String keyStore, String password, String token) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/", new VelneriaStub(token)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String session = null;
        for (String part : cookie.split(";\\s*")) if (part.startsWith("session=") && sessions.contains(part.substring(8))) session = part.substring(8);
        if (session == null) {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/; Secure; HttpOnly");
        }
        String sent = exchange.getRequestHeaders().getFirst("X-Velneria-Patrol-Token");
        // Read in full even when refused: an unread body leaves the JDK server deaf to the next
        // request on that kept-alive connection.
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = "";
        int code = 200;
        JSONObject reply = new JSONObject().put("ok", true);
        try {
            if (path.startsWith("/api/admin/parking/") && (token == null || !token.equals(sent))) {
                code = 401; reply = refuse("Feil patruljenøkkel.");
            } else if ("POST".equals(method)) {
                JSONObject body = new JSONObject(text);
                key = body.optString("idempotency_key");
                if (!"https://localhost".equals(exchange.getRequestHeaders().getFirst("Origin"))) { code = 403; reply = refuse("Ukjent opphav."); }
                else if (key.isEmpty()) { code = 400; reply = refuse("Mangler idempotency_key."); }
                else if (replies.containsKey(key)) reply = new JSONObject(replies.get(key).toString()).put("replay", true);
                else {
                    stored.computeIfAbsent(path, ignored -> new JSONArray()).put(body);
                    replies.put(key, new JSONObject(reply.put("stored", body).toString()));
                }
            } else reply.put("items", stored.getOrDefault(path, new JSONArray()));
        } catch (Exception e) { code = 400; reply = refuse("Ugyldig JSON."); }
        byte[] bytes = reply.put("session", session != null).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        System.out.println(method + " " + path + " " + code + " key=" + key + " token=" + (sent != null) + " session=" + (session != null));
    }

    private static JSONObject refuse(String message) { return new JSONObject().put("ok", false).put("message", message); }
}
