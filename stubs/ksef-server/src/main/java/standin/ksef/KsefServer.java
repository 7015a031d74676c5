/* Stand-in for the KSeF server (loopback), not the real service. */
package standin.ksef;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small KSeF server on one loopback port, with in-memory state: API v2 under {@code /v2}, API v1 under {@code /api}, token-less storage URLs
 * under {@code /storage} (batch part upload, export part download).
 * <p>
 * From code: {@code KsefServer.start(port, new KsefServer.Options().token(nip, token)...)} (port 0 = any free port).
 * From the command line, options:
 * <pre>
 *   --port N                      port to listen on (default 0 = any; the port is printed)
 *   --token NIP=TOKEN             a KSeF token accepted for the NIP (repeatable)
 *   --cert NIP=cert.pem           an X.509 certificate (PEM or DER) whose signed AuthTokenRequest is accepted for the NIP (repeatable)
 *   --permission NIP=KIND:SCOPE[:DESCRIPTION]
 *                                 a permission of the NIP (repeatable); KIND is the search path after /permissions/query/:
 *                                 entities/roles, personal/grants, persons/grants, subunits/grants,
 *                                 subordinate-entities/roles, authorizations/grants, eu-entities/grants.
 *                                 A NIP with none seeded has the owner's personal grants.
 *   --offline-cert cert.pem       a KSeF offline certificate (PEM or DER) for the QR II certificate page (repeatable)
 *   --export-limit N              invoices per export package before it is truncated (default 10000)
 *   --export-part-size BYTES      size of the export package parts before encryption (default 50 MiB)
 * </pre>
 */
public final class KsefServer implements AutoCloseable {
    private final HttpServer http;
    private final KsefState state;

    private KsefServer(HttpServer http, KsefState state) {
        this.http = http;
        this.state = state;
    }

    public static KsefServer start(int port, Options options) throws Exception {
        System.setProperty("sun.net.httpserver.nodelay", "true");
        KsefState state = new KsefState(options);
        Dispatcher dispatcher = new Dispatcher();
        new V2Api(state).register(dispatcher);
        new V1Api(state).register(dispatcher);
        new QrPages(state).register(dispatcher);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            synchronized (state) {
                dispatcher.handle(exchange);
            }
        });
        http.start();
        return new KsefServer(http, state);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server's state, to seed or inspect from tests (requests are served while holding its lock). */
    public KsefState state() {
        return state;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String[] value = args[i + 1].split("=", 2);
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--token" -> options.token(value[0], value[1]);
                case "--cert" -> {
                    try (InputStream in = new FileInputStream(value[1])) {
                        options.certificate(value[0], (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
                    }
                }
                case "--permission" -> {
                    String[] permission = value[1].split(":", 3);
                    options.permission(value[0], permission[0], permission[1], permission.length > 2 ? permission[2] : permission[1]);
                }
                case "--offline-cert" -> {
                    try (InputStream in = new FileInputStream(args[i + 1])) {
                        options.offlineCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
                    }
                }
                case "--export-limit" -> options.exportLimit(Integer.parseInt(args[i + 1]));
                case "--export-part-size" -> options.exportPartSize(Integer.parseInt(args[i + 1]));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        KsefServer server = start(port, options);
        System.out.println("KSeF stand-in listening on http://127.0.0.1:" + server.port() + " (API v2 at /v2, v1 at /api)");
    }

    /** Sign-in material, seeded permissions and export limits. */
    public static final class Options {
        /** KSeF token -> NIP. */
        final Map<String, String> tokens = new HashMap<>();
        final List<Map.Entry<String, X509Certificate>> certificates = new ArrayList<>();
        /** NIP -> {kind, scope, description}. */
        final Map<String, List<String[]>> permissions = new HashMap<>();
        /** KSeF offline certificates whose QR II links the certificate page accepts. */
        final List<X509Certificate> offlineCertificates = new ArrayList<>();
        int exportLimit = 10000;
        int exportPartSize = 50 << 20;

        /**
         * Any string is taken as a token here, while the real KSeF accepts only tokens it has
         * generated itself.
         */
        public Options token(String nip, String token) {
            tokens.put(token, nip);
            return this;
        }

        public Options certificate(String nip, X509Certificate certificate) {
            certificates.add(new AbstractMap.SimpleEntry<>(nip, certificate));
            return this;
        }

        public Options offlineCertificate(X509Certificate certificate) {
            offlineCertificates.add(certificate);
            return this;
        }

        public Options permission(String nip, String kind, String scope, String description) {
            permissions.computeIfAbsent(nip, n -> new ArrayList<>()).add(new String[]{kind, scope, description});
            return this;
        }

        public Options exportLimit(int invoices) {
            exportLimit = invoices;
            return this;
        }

        public Options exportPartSize(int bytes) {
            exportPartSize = bytes;
            return this;
        }
    }
}
