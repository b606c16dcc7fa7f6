/*
 * Holds the session cookies of Api's one server in memory, on the JDK's CookieManager, accepting
 * cookies only from the server that sent them.
 */
package no.velneria.patrol;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SessionCookies {
    private final CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    void receive(URI uri, Map<String, List<String>> headers) throws IOException { manager.put(uri, headers); }

    Map<String, List<String>> requestHeaders(URI uri) throws IOException {
        // CookieManager gives an empty Cookie list when none applies; dropping it keeps Api from
        // sending an empty Cookie header.
        Map<String, List<String>> headers = new HashMap<>(manager.get(uri, Map.of()));
        headers.values().removeIf(List::isEmpty);
        return headers;
    }

    void clear() { manager.getCookieStore().removeAll(); }
}
