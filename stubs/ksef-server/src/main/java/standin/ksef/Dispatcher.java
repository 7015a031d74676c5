/* Stand-in for the KSeF server (loopback), not the real service. */
package standin.ksef;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes every request by method and path pattern ({@code {name}} matches one segment). Each API registers its
 * routes from its own class. A route returns null (204), a {@link Reply}, or any other object (200 JSON); it
 * throws {@link HttpError} for error answers. Unknown paths or methods get 404.
 */
public final class Dispatcher implements HttpHandler {
    public static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public interface Route {
        Object handle(Call call) throws Exception;
    }

    private record Entry(String method, String[] segments, Route route) {
    }

    private final List<Entry> routes = new ArrayList<>();

    public void add(String method, String pattern, Route route) {
        routes.add(new Entry(method, pattern.split("/"), route));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (HttpError e) {
            reply = Reply.json(e.status, e.body);
        } catch (Exception e) {
            reply = Reply.json(500, HttpError.body(500, e.toString()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        for (Entry entry : routes) {
            Map<String, String> params = match(entry.segments(), path);
            if (params != null && entry.method().equals(exchange.getRequestMethod())) {
                Object result = entry.route().handle(new Call(exchange, params));
                return result == null ? new Reply(204, "application/json", new byte[0])
                        : result instanceof Reply r ? r : Reply.json(200, result);
            }
        }
        throw new HttpError(404, "No route for " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
    }

    private static Map<String, String> match(String[] pattern, String[] path) {
        if (pattern.length != path.length) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{")) {
                params.put(pattern[i].substring(1, pattern[i].length() - 1), URLDecoder.decode(path[i], StandardCharsets.UTF_8));
            } else if (!pattern[i].equals(path[i])) {
                return null;
            }
        }
        return params;
    }

    /** Ordered map of the non-null pairs, for building JSON answers. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    public record Reply(int status, String contentType, byte[] body) {
        public static Reply json(int status, Object value) {
            try {
                return new Reply(status, "application/json", JSON.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class HttpError extends RuntimeException {
        final int status;
        final Object body;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
            this.body = body(status, message);
        }

        static Object body(int code, String description) {
            return map("exception", map("exceptionDetailList", List.of(map("exceptionCode", code, "exceptionDescription", description))));
        }
    }

    public static final class Call {
        public final HttpExchange exchange;
        private final Map<String, String> params;
        private byte[] body;

        Call(HttpExchange exchange, Map<String, String> params) {
            this.exchange = exchange;
            this.params = params;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
            return null;
        }

        public int query(String name, int defaultValue) {
            String value = query(name);
            try {
                return value == null ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new HttpError(400, "Bad number in " + name + ": " + value);
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                body = exchange.getRequestBody().readAllBytes();
            }
            return body;
        }

        public JsonNode json() throws IOException {
            try {
                return JSON.readTree(body());
            } catch (IOException e) {
                throw new HttpError(400, "Bad JSON: " + e.getMessage());
            }
        }

        /** The bearer token of the request; 401 when there is none. */
        public String bearer() {
            String value = header("Authorization");
            if (value == null || !value.startsWith("Bearer ")) {
                throw new HttpError(401, "Missing bearer token");
            }
            return value.substring(7).trim();
        }

        /** Scheme, host and port the client used, for URLs handed back to it. */
        public String base() {
            // Always plain http, unlike the real KSeF, which is served over HTTPS, so URLs handed
            // back to the client never use https.
            return "http://" + header("Host");
        }
    }
}
