/* Stand-in for the vendor's usage-metering server ("Plus Proxy"), written from the plug-in's PlusProxyLimitHttpClient. */
package standin.plusproxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metering on one loopback port, paths relative to the base URL the plug-in is given:
 * {@code GET /limits/systemIdIsAllowed?systemId=..} answers JSON {@code true} only for a system id enabled by
 * {@link #enable(String)} (a call from a test's own code; nothing else enables one), else {@code false};
 * {@code POST /limits/consumption} with header {@code system-id} records the JSON body and answers 201 for an
 * enabled id, else 403. Command line: {@code --port N} (default 0 = any; the port is printed).
 */
public final class PlusProxyServer implements AutoCloseable {

    /** A consumption post accepted for a system id, with its JSON body. */
    public record Consumption(String systemId, Map<String, Object> payload) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final Set<String> enabled = new HashSet<>();
    private final List<Consumption> records = new ArrayList<>();

    private PlusProxyServer(HttpServer http) {
        this.http = http;
    }

    public static PlusProxyServer start(int port) throws IOException {
        PlusProxyServer server = new PlusProxyServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void enable(String systemId) {
        enabled.add(systemId);
    }

    /** The accepted consumption posts, oldest first. */
    public synchronized List<Consumption> records() {
        return List.copyOf(records);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    @SuppressWarnings("unchecked")
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        String body = "";
        if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/limits/systemIdIsAllowed")) {
            String query = exchange.getRequestURI().getRawQuery();
            String systemId = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("systemId=")) {
                    systemId = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
                }
            }
            status = 200;
            body = String.valueOf(enabled.contains(systemId));
        } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/limits/consumption")) {
            String systemId = exchange.getRequestHeaders().getFirst("system-id");
            byte[] content = exchange.getRequestBody().readAllBytes();
            if (enabled.contains(systemId)) {
                records.add(new Consumption(systemId, JSON.readValue(content, Map.class)));
                status = 201;
            } else {
                status = 403;
                body = "{\"error\":\"system id not allowed\"}";
            }
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length == 2 && "--port".equals(args[0]) ? Integer.parseInt(args[1]) : 0;
        PlusProxyServer server = start(port);
        System.out.println("Plus Proxy stand-in listening on http://127.0.0.1:" + server.port()
                + " (every system id is not allowed; tests enable one with enable(systemId))");
    }
}
