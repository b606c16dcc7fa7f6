/*
 * Keeps one HTTPS JSON connection context to a single server host, holding the base address, a
 * patrol token, session cookies and pending idempotency keys. setBase must succeed before any
 * call, since request refuses to run while the base is empty. get and post both go through
 * request, which builds the connection, adds the token and cookies, writes any body, reads a
 * size-capped reply and turns bad statuses into exceptions. post wraps request so that a repeated
 * identical mutation reuses the same idempotency key until one attempt returns normally.
 */
package no.velneria.patrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Small explicit API client for the parking surface of the Velneria server. */
public final class Api {
    private String base = "";
    private String patrolToken = "";
    private final SessionCookies cookies = new SessionCookies();
    /**
     * Maps the path plus the body text without its key to the idempotency key sent with it; an
     * entry lives until a request with that identity returns without throwing.
     */
    private final Map<String, String> mutationKeys = new HashMap<>();

    public void setPatrolToken(String token) { patrolToken = token; }

    public void setBase(String value) throws Exception {
        URI target = new URI(value.trim());
        int port = target.getPort();
        String path = target.getPath();
        if (!"https".equals(target.getScheme()) || target.getHost() == null || target.getUserInfo() != null || target.getQuery() != null
                || target.getFragment() != null || (port != -1 && port != 443) || (!path.isEmpty() && !path.equals("/"))) {
            throw new Exception("Bruk hovedadressen til Velneria-serveren med HTTPS.");
        }
        // The port is dropped, which is valid because only 443 or the default is allowed through.
        String normalized = "https://" + target.getHost();
        // Moving to another host drops cookies, pending keys and the token so none are sent to the
        // new server; setting the same host again keeps them.
        if (!normalized.equals(base)) {
            clear();
            patrolToken = "";
            base = normalized;
        }
    }
    public String base() { return base; }
    public void clear() { cookies.clear(); mutationKeys.clear(); }

    public JSONObject get(String path) throws Exception { return request(path, null); }

    public JSONObject post(String path, JSONObject body) throws Exception {
        // Works on a copy so the caller's object is untouched, and removes any key it carries so
        // the identity depends only on path and content.
        JSONObject stable = new JSONObject(body.toString());
        stable.remove("idempotency_key");
        // A failed request keeps its key, so a retry of the same body reuses it.
        String mutationId = path + stable.toString();
        stable.put("idempotency_key", mutationKeys.computeIfAbsent(mutationId, ignored -> UUID.randomUUID().toString()));
        JSONObject response = request(path, stable);
        // A non-2xx status or "ok": false also throws before this line, so rejected mutations keep
        // their key as well.
        mutationKeys.remove(mutationId);
        return response;
    }

    private JSONObject request(String path, JSONObject body) throws Exception {
        if (!path.startsWith("/api/") || path.contains("\n") || base.isEmpty()) throw new Exception("Ugyldig forespørsel");
        URL target = new URL(base + path);
        URI uri = target.toURI();
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // A 3xx reply is not followed; it fails because only statuses 200 to 299 pass the later
        // check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        // The token goes only to admin parking paths, never to other /api/ routes.
        if (path.startsWith("/api/admin/parking/") && !patrolToken.isEmpty()) {
            connection.setRequestProperty("X-Velneria-Patrol-Token", patrolToken);
        }
        for (Map.Entry<String, List<String>> cookie : cookies.requestHeaders(uri).entrySet()) {
            connection.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Origin", base);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
            }
            int code = connection.getResponseCode();
            // Cookies are taken from every response, error statuses included, before the body is
            // read.
            cookies.receive(uri, connection.getHeaderFields());
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new Exception("Serveren ga ikke et gyldig svar");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = stream) {
                byte[] chunk = new byte[8192];
                int read;
                // The cap is checked after each chunk, so the buffer can grow to about 4 MiB plus
                // one 8192-byte chunk before the request fails.
                while ((read = input.read(chunk)) != -1) { output.write(chunk, 0, read); if (output.size() > 4 * 1024 * 1024) throw new Exception("Svaret er for stort"); }
            }
            JSONObject json;
            // Error replies must be JSON objects too; an HTML error page ends here with the
            // server-address message.
            try { json = new JSONObject(output.toString(StandardCharsets.UTF_8.name())); }
            catch (Exception e) { throw new Exception("Serveren returnerte ikke JSON. Kontroller serveradressen."); }
            // Only 401 becomes HttpError, so callers can detect an expired login by type; a
            // missing "ok" field counts as true.
            if (code == 401) throw new HttpError(401, json.optString("message", "Innloggingen er utløpt. Logg inn på nytt."));
            if (code < 200 || code >= 300 || !json.optBoolean("ok", true)) {
                throw new Exception(json.optString("message", "Forespørselen ble avvist (" + code + ")"));
            }
            return json;
        } catch (IOException e) {
            throw new Exception("Forbindelsen ble brutt. Betalingsstatus er ukjent. Ved endringer: kontroller sakshistorikken før nytt forsøk.");
        } finally { connection.disconnect(); }
    }

    public static final class HttpError extends Exception {
        public final int status;
        public HttpError(int status, String message) { super(message); this.status = status; }
    }
}
