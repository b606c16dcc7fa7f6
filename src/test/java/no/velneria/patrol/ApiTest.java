/*
 * Starts the stub server once for the whole class, so sessions and stored checks carry over
 * between tests, while each test makes its own Api through api(). Most checks compare exception
 * messages caught by thrown(). The echo path turns the idempotency key Api sent into such a
 * message, which shows whether a retry reused it.
 */
package no.velneria.patrol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import no.velneria.stub.VelneriaStub;

/** Runs Api against the server stand-in on https://localhost, plus replies that it never gives. */
final class ApiTest {
    /**
     * PARKING lies under /api/admin/parking/, where the stub demands TOKEN. ECHO goes to
     * testReply, which never looks at the token.
     */
    static final String TOKEN = "patrol-test", PARKING = "/api/admin/parking/checks", ECHO = "/api/test/echo";
    /**
     * ADDRESS is the message expected whenever setBase rejects an address. INVALID is expected
     * when there is no base or the path is outside /api/.
     */
    static final String ADDRESS = "Bruk hovedadressen til Velneria-serveren med HTTPS.", INVALID = "Ugyldig forespørsel";
    static HttpsServer server;

    @BeforeAll static void start() throws Exception {
        server = VelneriaStub.start("stubs/localhost.p12", "velneria", TOKEN);
        // The JDK server routes each request to the longest matching context, so /api/test/ paths
        // reach testReply instead of the stub's handler.
        server.createContext("/api/test/", ApiTest::testReply);
    }

    @AfterAll static void stop() { server.stop(0); }

    static void testReply(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/test/".length());
        // Throwing before any headers are sent makes the JDK server drop the connection with no
        // reply, which errorReplies expects Api to report as a broken connection.
        if (name.equals("cut")) throw new IOException("connection cut before the reply");
        boolean post = "POST".equals(exchange.getRequestMethod());
        // A POST here must carry JSON with idempotency_key, or getString throws and the exchange
        // fails like cut. A GET reads no body and leaves the key empty.
        String key = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("idempotency_key") : "";
        if (name.equals("redirect")) exchange.getResponseHeaders().set("Location", "/api/open");
        byte[] body = switch (name) {
            // A POST echo fails with ok false and the received key as its message, so the
            // exception text is the key Api sent. A GET echo reports whether the token header
            // arrived.
            case "echo" -> (post ? new JSONObject().put("ok", false).put("message", key)
                    : new JSONObject().put("token", exchange.getRequestHeaders().containsKey("X-Velneria-Patrol-Token"))).toString().getBytes(StandardCharsets.UTF_8);
            case "html" -> "<html><body>Bad gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            // One byte over 4 MiB, which errorReplies expects Api to refuse as too large.
            case "big" -> new byte[4 * 1024 * 1024 + 1];
            default -> "{}".getBytes(StandardCharsets.UTF_8);
        };
        exchange.sendResponseHeaders(name.equals("html") ? 502 : name.equals("redirect") ? 302 : 200, body.length);
        try (var out = exchange.getResponseBody()) { out.write(body); }
    }

    static Api api(String token) throws Exception {
        Api api = new Api();
        api.setBase("https://localhost");
        api.setPatrolToken(token);
        return api;
    }

    static String thrown(Executable call) { return assertThrows(Exception.class, call).getMessage(); }

    @Test void serverAddress() throws Exception {
        Api api = api(TOKEN);
        api.setBase(" https://localhost:443/ ");
        assertEquals("https://localhost", api.base());
        for (String bad : new String[] {"http://localhost", "https://localhost:8443", "https://localhost/api", "https://localhost?x=1", "https://user@localhost"}) {
            assertEquals(ADDRESS, thrown(() -> api.setBase(bad)));
        }
        api.get("/api/open");
        String key = thrown(() -> api.post(ECHO, new JSONObject()));
        // This is the same server in another spelling, so the session cookie and the retry key are
        // expected to survive.
        api.setBase("https://localhost/");
        assertTrue(api.get(PARKING).getBoolean("session"));
        assertEquals(key, thrown(() -> api.post(ECHO, new JSONObject())));
        // Switching to another host and back is expected to clear the cookies, the patrol token
        // (hence the 401) and the retry key.
        api.setBase("https://other.localhost");
        api.setBase("https://localhost");
        assertFalse(api.get("/api/open").getBoolean("session"));
        assertEquals(401, assertThrows(Api.HttpError.class, () -> api.get(PARKING)).status);
        assertNotEquals(key, thrown(() -> api.post(ECHO, new JSONObject())));
    }

    @Test void reads() throws Exception {
        assertEquals(INVALID, thrown(() -> new Api().get("/api/open")));
        Api api = api("");
        assertEquals(INVALID, thrown(() -> api.get("/open")));
        // The stub sets a cookie even on this 401, so the next call already has a session.
        assertThrows(Api.HttpError.class, () -> api.get(PARKING));
        assertTrue(api.get("/api/open").getBoolean("session"));
        api.setPatrolToken(TOKEN);
        assertTrue(api.get(PARKING).has("items"));
        // Even with a token set, Api is expected not to send it outside /api/admin/parking/.
        assertFalse(api.get(ECHO).getBoolean("token"));
    }

    @Test void mutations() throws Exception {
        Api api = api("");
        JSONObject body = new JSONObject().put("plate", "EL12345").put("idempotency_key", "caller");
        String sent = body.toString();
        assertEquals(401, assertThrows(Api.HttpError.class, () -> api.post(PARKING + "/keys", body)).status);
        api.setPatrolToken(TOKEN);
        // Api is expected to replace the caller's idempotency_key with its own and to leave the
        // passed object unchanged.
        String first = api.post(PARKING + "/keys", body).getJSONObject("stored").getString("idempotency_key");
        assertEquals(sent, body.toString());
        assertNotEquals("caller", first);
        JSONObject second = api.post(PARKING + "/keys", body);
        // After a success, the same body gets a fresh key, so the stub stores it again instead of
        // replaying it, which gives the 2 items below.
        assertNotEquals(first, second.getJSONObject("stored").getString("idempotency_key"));
        assertFalse(second.has("replay"));
        assertEquals(2, api.get(PARKING + "/keys").getJSONArray("items").length());
        // A failed post repeated with the same body must reuse its key.
        String failed = thrown(() -> api.post(ECHO, body));
        assertEquals(failed, thrown(() -> api.post(ECHO, body)));
    }

    @Test void errorReplies() throws Exception {
        Api api = api("wrong");
        Api.HttpError expired = assertThrows(Api.HttpError.class, () -> api.get(PARKING));
        assertEquals(401, expired.status);
        assertEquals("Feil patruljenøkkel.", expired.getMessage());
        assertEquals("Forespørselen ble avvist (302)", thrown(() -> api.get("/api/test/redirect")));
        assertEquals("Serveren returnerte ikke JSON. Kontroller serveradressen.", thrown(() -> api.get("/api/test/html")));
        assertEquals("Svaret er for stort", thrown(() -> api.get("/api/test/big")));
        assertTrue(thrown(() -> api.get("/api/test/cut")).startsWith("Forbindelsen ble brutt."));
    }
}
