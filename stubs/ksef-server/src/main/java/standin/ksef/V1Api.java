/* Stand-in for the KSeF server (loopback), not the real service. */
package standin.ksef;

import com.fasterxml.jackson.databind.JsonNode;
import org.w3c.dom.Element;
import standin.ksef.Dispatcher.Call;
import standin.ksef.Dispatcher.Reply;
import standin.ksef.KsefState.Invoice;
import standin.ksef.KsefState.Rejected;
import standin.ksef.KsefState.Session;
import standin.ksef.KsefState.SessionInvoice;

import javax.crypto.Cipher;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.ksef.Dispatcher.map;

/**
 * KSeF API v1 under {@code /api}: token sign-in (challenge, then InitToken with the token RSA/PKCS#1-encrypted with
 * the server key as {@code token|challengeTimestampMillis}), the interactive session, invoice send/status/get, the
 * synchronous query and the session UPO. Invoices and sessions are the shared {@link KsefState}; errors are v1
 * exception JSON.
 */
final class V1Api {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final String INVALID = "Błąd walidacji danych wejściowych.";

    private final KsefState state;
    private final PrivateKey serverKey;
    /**
     * Challenges stay here until InitToken uses them and never expire, while a real KSeF
     * authorisation challenge is valid only for a limited time.
     */
    private final Map<String, Challenge> challenges = new HashMap<>();
    /** Session token -> session. */
    private final Map<String, Session> tokens = new HashMap<>();

    private record Challenge(String nip, OffsetDateTime timestamp) {
    }

    /** A v1 error answer: HTTP status, exception code, description. */
    private static final class Fault extends RuntimeException {
        final int status;
        final int code;

        Fault(int status, int code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    V1Api(KsefState state) throws Exception {
        this.state = state;
        try (InputStream in = V1Api.class.getClassLoader().getResourceAsStream("standin/ksef/server-key.der")) {
            serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(in.readAllBytes()));
        }
    }

    void register(Dispatcher d) {
        add(d, "POST", "/api/online/Session/AuthorisationChallenge", this::challenge);
        add(d, "POST", "/api/online/Session/InitToken", this::initToken);
        add(d, "GET", "/api/common/Status/{ref}", this::status);
        add(d, "PUT", "/api/online/Invoice/Send", this::send);
        add(d, "GET", "/api/online/Invoice/Status/{ref}", this::invoiceStatus);
        add(d, "POST", "/api/online/Query/Invoice/Sync", this::query);
        add(d, "GET", "/api/online/Invoice/Get/{ksef}", this::invoice);
        add(d, "GET", "/api/online/Session/Terminate", this::terminate);
    }

    private static void add(Dispatcher d, String method, String path, Dispatcher.Route route) {
        d.add(method, path, c -> {
            try {
                return route.handle(c);
            } catch (Fault f) {
                return Reply.json(f.status, map("exception", map("serviceCtx", "standin", "serviceCode", KsefState.reference("EX"),
                        "serviceName", method + " " + path, "timestamp", now(), "exceptionDetailList",
                        List.of(map("exceptionCode", f.code, "exceptionDescription", f.getMessage())))));
            }
        });
    }

    private static String now() {
        return TIME.format(OffsetDateTime.now(ZoneOffset.UTC));
    }

    private Object challenge(Call c) throws Exception {
        JsonNode id = c.json().path("contextIdentifier");
        if (!"onip".equals(id.path("type").asText()) || id.path("identifier").asText().isEmpty()) {
            throw new Fault(400, 21405, INVALID);
        }
        Challenge challenge = new Challenge(id.path("identifier").asText(), state.now());
        String reference = KsefState.reference("CR");
        challenges.put(reference, challenge);
        return Reply.json(201, map("timestamp", TIME.format(challenge.timestamp()), "challenge", reference));
    }

    /** InitSessionTokenRequest XML: Context/Challenge, Context/Identifier/Identifier (NIP), Context/Token. */
    private Object initToken(Call c) throws Exception {
        Element context;
        try {
            context = KsefState.child(KsefState.parseXml(c.body()).getDocumentElement(), "Context");
        } catch (Exception e) {
            throw new Fault(400, 21405, INVALID);
        }
        String nip = KsefState.text(context, "Identifier", "Identifier");
        Challenge challenge = challenges.remove(KsefState.text(context, "Challenge"));
        if (challenge == null || !challenge.nip().equals(nip)) {
            throw new Fault(400, 21111, "Nieprawidłowe wyzwanie autoryzacyjne.");
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, serverKey);
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(KsefState.text(context, "Token"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            plain = "";
        }
        int bar = plain.lastIndexOf('|');
        if (bar < 0 || !nip.equals(state.options.tokens.get(plain.substring(0, bar)))
                || !plain.substring(bar + 1).equals(String.valueOf(challenge.timestamp().toInstant().toEpochMilli()))) {
            throw new Fault(401, 21301, "Brak autoryzacji.");
        }
        Session session = new Session(nip, false, false, null, null);
        state.sessions.put(session.reference, session);
        String token = KsefState.randomToken();
        tokens.put(token, session);
        return Reply.json(201, map("timestamp", now(), "referenceNumber", session.reference, "sessionToken", map("token", token)));
    }

    /** The open session of the request's SessionToken. */
    private Session session(Call c) {
        Session session = tokens.get(c.header("SessionToken"));
        if (session == null || session.code != 100) {
            throw new Fault(401, 21304, "Brak uwierzytelnienia.");
        }
        return session;
    }

    /**
     * 315 while the session is open; after Terminate 200 with the Base64 UPO (or 445 when nothing was accepted). An
     * element reference number answers for the session of its invoice.
     */
    private Object status(Call c) {
        Session s = state.sessions.getOrDefault(c.param("ref"), state.sessions.values().stream()
                .filter(x -> x.invoices.stream().anyMatch(i -> i.reference.equals(c.param("ref")))).findFirst().orElse(null));
        if (s == null) {
            throw new Fault(404, 21164, "Brak sesji o numerze referencyjnym " + c.param("ref"));
        }
        boolean open = s.code == 100;
        return map("timestamp", now(), "referenceNumber", s.reference, "processingCode", open ? 315 : s.code,
                "processingDescription", open ? "Sesja interaktywna w toku" : s.description,
                "upo", s.code == 200 ? Base64.getEncoder().encodeToString(KsefState.upo(s, s.accepted())) : null);
    }

    private Object send(Call c) throws Exception {
        Session s = session(c);
        JsonNode body = c.json();
        JsonNode hash = body.path("invoiceHash");
        // The invoicePayload type is ignored and only a plain invoiceBody is read, whereas the
        // real v1 Send also accepts an encrypted payload.
        byte[] xml = Base64.getDecoder().decode(body.path("invoicePayload").path("invoiceBody").asText());
        SessionInvoice invoice = new SessionInvoice(s.invoices.size() + 1, null);
        s.invoices.add(invoice);
        if ("SHA-256".equals(hash.path("hashSHA").path("algorithm").asText())
                && new KsefState.FileInfo(hash.path("fileSize").asLong(), hash.path("hashSHA").path("value").asText()).matches(xml)) {
            invoice.process(state, s.nip, xml, false);
        } else {
            invoice.hash = KsefState.sha256(xml);
            invoice.reject(new Rejected(430, "Błąd weryfikacji pliku faktury", "SHA-256 hash or size differs from the invoice body"));
        }
        return Reply.json(202, map("timestamp", now(), "referenceNumber", s.reference, "processingCode", 100,
                "processingDescription", "Proces przetwarzania dokumentu w toku", "elementReferenceNumber", invoice.reference));
    }

    /** An invoice sent in any session of the caller's NIP, by its element reference number. */
    private Object invoiceStatus(Call c) {
        Session s = session(c);
        SessionInvoice si = state.sessions.values().stream().filter(x -> x.nip.equals(s.nip)).flatMap(x -> x.invoices.stream())
                .filter(x -> x.reference.equals(c.param("ref"))).findFirst()
                .orElseThrow(() -> new Fault(404, 21164, "Brak dokumentu o numerze referencyjnym " + c.param("ref")));
        Invoice i = si.invoice;
        return map("timestamp", now(), "referenceNumber", s.reference, "elementReferenceNumber", si.reference, "processingCode", si.code,
                "processingDescription", si.details == null ? si.description : si.description + ": " + si.details.get(0),
                "invoiceStatus", i == null ? null : map("invoiceNumber", i.invoiceNumber, "ksefReferenceNumber", i.ksefNumber,
                        "acquisitionTimestamp", TIME.format(i.acquisitionDate)));
    }

    /** Incremental query by acquisition time as seller (subject1) or buyer (subject2); PageOffset counts invoices. */
    private Object query(Call c) throws Exception {
        Session s = session(c);
        JsonNode criteria = c.json().path("queryCriteria");
        String subject = criteria.path("subjectType").asText();
        if (!"incremental".equals(criteria.path("type").asText()) || !subject.matches("subject[12]")) {
            throw new Fault(400, 21405, INVALID);
        }
        OffsetDateTime from = time(criteria.path("acquisitionTimestampThresholdFrom"));
        OffsetDateTime to = time(criteria.path("acquisitionTimestampThresholdTo"));
        List<Invoice> all = state.invoices.values().stream().filter(i -> s.nip.equals(subject.equals("subject1") ? i.sellerNip : i.buyerNip))
                .filter(i -> !i.acquisitionDate.isBefore(from) && !i.acquisitionDate.isAfter(to)).toList();
        int size = c.query("PageSize", 10);
        int offset = c.query("PageOffset", 0);
        return map("timestamp", now(), "referenceNumber", s.reference, "numberOfElements", all.size(), "pageSize", size, "pageOffset", offset,
                "invoiceHeaderList", all.stream().skip(offset).limit(size).map(i -> map("invoiceReferenceNumber", i.invoiceNumber,
                        "ksefReferenceNumber", i.ksefNumber, "invoicingDate", i.issueDate.toString(),
                        "acquisitionTimestamp", TIME.format(i.acquisitionDate),
                        "subjectBy", map("issuedByIdentifier", map("identifier", i.sellerNip), "issuedByName", map("fullName", i.seller.get("name"))),
                        "subjectTo", map("issuedToIdentifier", map("identifier", ((Map<?, ?>) i.buyer.get("identifier")).get("value")),
                                "issuedToName", map("fullName", i.buyer.get("name"))),
                        "net", i.netAmount, "vat", i.vatAmount, "gross", i.grossAmount, "currency", i.currency)).toList());
    }

    private static OffsetDateTime time(JsonNode node) {
        try {
            return OffsetDateTime.parse(node.asText());
        } catch (DateTimeParseException e) {
            throw new Fault(400, 21405, INVALID);
        }
    }

    private Object invoice(Call c) {
        Session s = session(c);
        Invoice i = state.invoices.get(c.param("ksef"));
        if (i == null || !s.nip.equals(i.sellerNip) && !s.nip.equals(i.buyerNip) && !i.thirdNips.contains(s.nip)) {
            throw new Fault(404, 21164, "Faktura o podanym identyfikatorze nie istnieje.");
        }
        return new Reply(200, "application/octet-stream", i.xml);
    }

    private Object terminate(Call c) {
        Session s = session(c);
        s.finish();
        return map("timestamp", now(), "referenceNumber", s.reference, "processingCode", 200,
                "processingDescription", "Sesja interaktywna zamknięta");
    }
}
