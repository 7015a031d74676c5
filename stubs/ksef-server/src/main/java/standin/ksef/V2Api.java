/* Stand-in for the KSeF server (loopback), not the real service. */
package standin.ksef;

import com.fasterxml.jackson.databind.JsonNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import standin.ksef.Dispatcher.Call;
import standin.ksef.Dispatcher.HttpError;
import standin.ksef.Dispatcher.Reply;
import standin.ksef.KsefState.Invoice;
import standin.ksef.KsefState.Rejected;
import standin.ksef.KsefState.Session;
import standin.ksef.KsefState.SessionInvoice;

import javax.crypto.Cipher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static standin.ksef.Dispatcher.map;

/**
 * KSeF API v2 under {@code /v2}, plus the token-less storage URLs for batch part upload ({@code PUT /storage/batch/{ref}/{n}})
 * and export part download ({@code GET /storage/export/{ref}/{n}}).
 */
final class V2Api {
    private static final List<String> OWNER_SCOPES = List.of("InvoiceWrite", "InvoiceRead", "Introspection", "CredentialsRead",
            "CredentialsManage", "SubunitManage");

    private final KsefState state;
    private final Map<String, Auth> auths = new HashMap<>();
    private final Map<String, Export> exports = new HashMap<>();

    /** A sign-in in progress: the authentication token polls it; a 200 outcome is redeemed once for tokens. */
    private static final class Auth {
        final String token = KsefState.randomToken();
        String nip;
        int code;
        String description;
        boolean polled;
        boolean redeemed;
    }

    /** A finished export: shown as in progress on its first status read. */
    private static final class Export {
        String nip;
        boolean polled;
        Map<String, Object> pack;
        List<byte[]> parts;
    }

    V2Api(KsefState state) {
        this.state = state;
    }

    void register(Dispatcher d) {
        d.add("POST", "/v2/auth/challenge", this::challenge);
        d.add("GET", "/v2/security/public-key-certificates", c -> List.of(map("certificate",
                Base64.getEncoder().encodeToString(state.serverCertificate), "usage", List.of("KsefTokenEncryption", "SymmetricKeyEncryption"))));
        d.add("POST", "/v2/auth/ksef-token", this::authByToken);
        d.add("POST", "/v2/auth/xades-signature", this::authBySignature);
        d.add("GET", "/v2/auth/{ref}", this::authStatus);
        d.add("POST", "/v2/auth/token/redeem", this::redeem);
        d.add("POST", "/v2/sessions/online", c -> openSession(c, false));
        d.add("POST", "/v2/sessions/batch", c -> openSession(c, true));
        d.add("POST", "/v2/sessions/online/{ref}/invoices", this::sendInvoice);
        d.add("POST", "/v2/sessions/online/{ref}/close", this::closeOnline);
        d.add("PUT", "/storage/batch/{ref}/{n}", this::uploadPart);
        d.add("POST", "/v2/sessions/batch/{ref}/close", this::closeBatch);
        d.add("GET", "/v2/sessions/{ref}", this::sessionStatus);
        d.add("GET", "/v2/sessions/{ref}/invoices", this::sessionInvoices);
        d.add("GET", "/v2/sessions/{ref}/invoices/ksef/{ksef}/upo", this::invoiceUpo);
        d.add("GET", "/v2/sessions/{ref}/upo/{upo}", this::sessionUpo);
        d.add("GET", "/v2/invoices/ksef/{ksef}", this::invoice);
        d.add("POST", "/v2/invoices/query/metadata", this::queryMetadata);
        d.add("POST", "/v2/invoices/exports", this::startExport);
        d.add("GET", "/v2/invoices/exports/{ref}", this::exportStatus);
        d.add("GET", "/storage/export/{ref}/{n}", this::exportPart);
        d.add("GET", "/v2/permissions/query/entities/roles", c -> permissions(c, "entities/roles"));
        for (String kind : List.of("personal/grants", "persons/grants", "subunits/grants", "subordinate-entities/roles",
                "authorizations/grants", "eu-entities/grants")) {
            d.add("POST", "/v2/permissions/query/" + kind, c -> permissions(c, kind));
        }
    }

    private String nip(Call c) {
        String nip = state.accessTokens.get(c.bearer());
        if (nip == null) {
            throw new HttpError(401, "Unknown or expired access token");
        }
        return nip;
    }

    private Object challenge(Call c) {
        OffsetDateTime timestamp = state.now();
        String challenge = KsefState.reference("CR");
        state.challenges.put(challenge, timestamp);
        return map("challenge", challenge, "timestamp", timestamp);
    }

    private OffsetDateTime useChallenge(String challenge) {
        OffsetDateTime timestamp = challenge == null ? null : state.challenges.remove(challenge);
        if (timestamp == null) {
            throw new HttpError(400, "Unknown or used challenge: " + challenge);
        }
        return timestamp;
    }

    private Object startAuth(String nip, int code, String description) {
        Auth auth = new Auth();
        auth.nip = nip;
        auth.code = code;
        auth.description = description;
        String reference = KsefState.reference("AU");
        auths.put(reference, auth);
        return Reply.json(202, map("referenceNumber", reference, "authenticationToken",
                map("token", auth.token, "validUntil", OffsetDateTime.now(ZoneOffset.UTC).plusHours(1))));
    }

    /** The token, encrypted with the server key as {@code token|challengeTimestampMillis}, must be one the server was started with for the NIP. */
    private Object authByToken(Call c) throws Exception {
        JsonNode body = c.json();
        OffsetDateTime timestamp = useChallenge(body.path("challenge").textValue());
        String nip = body.path("contextIdentifier").path("value").asText();
        String plain;
        try {
            plain = new String(state.decryptWithServerKey(body.path("encryptedToken").asText()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return startAuth(nip, 450, "Uwierzytelnianie zakończone niepowodzeniem z powodu błędnego tokenu: token cannot be decrypted");
        }
        int bar = plain.lastIndexOf('|');
        String token = bar < 0 ? plain : plain.substring(0, bar);
        if (!"Nip".equals(body.path("contextIdentifier").path("type").asText()) || !nip.equals(state.options.tokens.get(token))) {
            return startAuth(nip, 450, "Uwierzytelnianie zakończone niepowodzeniem z powodu błędnego tokenu: not a token of NIP " + nip);
        }
        if (!plain.substring(bar + 1).equals(String.valueOf(timestamp.toInstant().toEpochMilli()))) {
            return startAuth(nip, 450, "Uwierzytelnianie zakończone niepowodzeniem z powodu błędnego tokenu: timestamp is not the challenge's");
        }
        return startAuth(nip, 200, "Uwierzytelnianie zakończone sukcesem");
    }

    /** A signed AuthTokenRequest: Challenge, ContextIdentifier/Nip, enveloped signature by a certificate of that NIP. */
    private Object authBySignature(Call c) throws Exception {
        Document document;
        try {
            document = KsefState.parseXml(c.body());
        } catch (Exception e) {
            throw new HttpError(400, "Bad XML: " + e.getMessage());
        }
        Element root = document.getDocumentElement();
        if (!"AuthTokenRequest".equals(root.getLocalName())) {
            throw new HttpError(400, "Expected AuthTokenRequest, got " + root.getLocalName());
        }
        useChallenge(KsefState.text(root, "Challenge"));
        String nip = KsefState.text(root, "ContextIdentifier", "Nip");
        return state.signedFor(document, nip) ? startAuth(nip, 200, "Uwierzytelnianie zakończone sukcesem")
                : startAuth(nip, 460, "Uwierzytelnianie zakończone niepowodzeniem z powodu błędu podpisu lub certyfikatu (NIP " + nip + ")");
    }

    private Auth auth(Call c, String reference) {
        Auth auth = auths.get(reference);
        if (auth == null || !auth.token.equals(c.bearer())) {
            throw new HttpError(401, "Unknown authentication token");
        }
        return auth;
    }

    private Object authStatus(Call c) {
        Auth auth = auth(c, c.param("ref"));
        // The first status read of a sign-in always reports code 100 and every later read reports
        // the stored outcome, which was decided when the request arrived; the real service
        // verifies asynchronously and may report 100 for any number of polls.
        boolean first = !auth.polled;
        auth.polled = true;
        return map("status", first ? map("code", 100, "description", "Uwierzytelnianie w toku")
                : map("code", auth.code, "description", auth.description));
    }

    private Object redeem(Call c) {
        String token = c.bearer();
        Auth auth = auths.values().stream().filter(a -> a.token.equals(token)).findFirst()
                .orElseThrow(() -> new HttpError(401, "Unknown authentication token"));
        if (auth.code != 200 || auth.redeemed) {
            throw new HttpError(400, "Authentication not successful or already redeemed: " + auth.description);
        }
        auth.redeemed = true;
        String access = KsefState.randomToken();
        state.accessTokens.put(access, auth.nip);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // The refresh token is random and never stored, and no refresh route is registered here,
        // so a client can only sign in again; the real service accepts the refresh token to issue
        // a new access token.
        return map("accessToken", map("token", access, "validUntil", now.plusHours(1)),
                "refreshToken", map("token", KsefState.randomToken(), "validUntil", now.plusDays(7)));
    }

    private Object openSession(Call c, boolean batch) throws Exception {
        String nip = nip(c);
        JsonNode body = c.json();
        byte[][] keyAndIv = keyAndIv(body);
        Session session = new Session(nip, batch, body.path("offlineMode").asBoolean(), keyAndIv[0], keyAndIv[1]);
        List<Object> uploads = new ArrayList<>();
        if (batch) {
            JsonNode file = body.path("batchFile");
            if (!file.path("fileParts").isArray() || file.path("fileParts").isEmpty()) {
                throw new HttpError(400, "batchFile with fileParts is required");
            }
            session.file = new KsefState.FileInfo(file.path("fileSize").asLong(), file.path("fileHash").asText());
            for (JsonNode part : file.path("fileParts")) {
                int ordinal = part.path("ordinalNumber").asInt();
                session.declaredParts.put(ordinal, new KsefState.FileInfo(part.path("fileSize").asLong(), part.path("fileHash").asText()));
                uploads.add(map("ordinalNumber", ordinal, "method", "PUT", "url",
                        c.base() + "/storage/batch/" + session.reference + "/" + ordinal, "headers", Map.of()));
            }
        }
        state.sessions.put(session.reference, session);
        return Reply.json(201, map("referenceNumber", session.reference, "validUntil", OffsetDateTime.now(ZoneOffset.UTC).plusHours(12),
                "partUploadRequests", batch ? uploads : null));
    }

    /** The AES key (decrypted with the server key) and IV of the request's {@code encryption}. */
    private byte[][] keyAndIv(JsonNode body) {
        try {
            return new byte[][]{state.decryptWithServerKey(body.path("encryption").path("encryptedSymmetricKey").asText()),
                    Base64.getDecoder().decode(body.path("encryption").path("initializationVector").asText())};
        } catch (Exception e) {
            throw new HttpError(400, "Błąd odszyfrowania dostarczonego klucza: " + e);
        }
    }

    /** The caller's session of the given kind (online/batch, null = any). */
    private Session session(Call c, Boolean batch) {
        String nip = nip(c);
        Session session = state.sessions.get(c.param("ref"));
        if (session == null || !session.nip.equals(nip) || (batch != null && session.batch != batch)) {
            throw new HttpError(404, "No such session: " + c.param("ref"));
        }
        return session;
    }

    private static Session open(Session session) {
        if (session.code != 100) {
            throw new HttpError(400, "Session " + session.reference + " is not open (" + session.code + ")");
        }
        return session;
    }

    private Object sendInvoice(Call c) throws Exception {
        Session session = open(session(c, false));
        JsonNode body = c.json();
        // The invoice is checked, decrypted and processed before the 202 reply, so its status is
        // already final when the session's invoices are first read; the real service processes
        // sent invoices asynchronously.
        SessionInvoice invoice = new SessionInvoice(session.invoices.size() + 1, null);
        session.invoices.add(invoice);
        byte[] encrypted = Base64.getDecoder().decode(body.path("encryptedInvoiceContent").asText());
        try {
            if (!new KsefState.FileInfo(body.path("encryptedInvoiceSize").asLong(), body.path("encryptedInvoiceHash").asText()).matches(encrypted)) {
                throw new Rejected(430, "Błąd weryfikacji pliku faktury", "Encrypted size or hash differs from the content");
            }
            byte[] xml;
            try {
                xml = KsefState.aes(Cipher.DECRYPT_MODE, session.key, session.iv, encrypted);
            } catch (Exception e) {
                throw new Rejected(435, "Błąd odszyfrowania pliku", e.toString());
            }
            if (!new KsefState.FileInfo(body.path("invoiceSize").asLong(), body.path("invoiceHash").asText()).matches(xml)) {
                throw new Rejected(430, "Błąd weryfikacji pliku faktury", "Invoice size or hash differs from the decrypted content");
            }
            invoice.process(state, session.nip, xml, session.offline || body.path("offlineMode").asBoolean());
        } catch (Rejected e) {
            invoice.reject(e);
        }
        return Reply.json(202, map("referenceNumber", invoice.reference));
    }

    private Object closeOnline(Call c) {
        open(session(c, false)).finish();
        return null;
    }

    private Object uploadPart(Call c) throws Exception {
        Session session = state.sessions.get(c.param("ref"));
        // The part is looked up without any token and stored as sent, and a repeated PUT replaces
        // the earlier bytes. Size, hash and decryption are checked only in closeBatch, so a bad
        // part is reported as a failed session status rather than at upload.
        if (session == null || !session.batch || session.code != 100 || !session.declaredParts.containsKey(Integer.valueOf(c.param("n")))) {
            throw new HttpError(404, "No open batch part " + c.param("ref") + "/" + c.param("n"));
        }
        session.uploadedParts.put(Integer.valueOf(c.param("n")), c.body());
        return new Reply(201, "application/json", new byte[0]);
    }

    /** Joins the decrypted parts, checks the ZIP, and processes every XML file in it as an invoice. */
    private Object closeBatch(Call c) {
        // The whole batch is decrypted, unzipped and processed during the close call, so the
        // session's final code is set before this returns.
        Session session = open(session(c, true));
        try {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            for (int ordinal : session.declaredParts.keySet().stream().sorted().toList()) {
                byte[] part = session.uploadedParts.get(ordinal);
                if (!session.declaredParts.get(ordinal).matches(part)) {
                    throw new Rejected(405, "Błąd weryfikacji poprawności dostarczonych elementów paczki", "Part " + ordinal + " missing or not as declared");
                }
                try {
                    zip.write(KsefState.aes(Cipher.DECRYPT_MODE, session.key, session.iv, part));
                } catch (Exception e) {
                    throw new Rejected(435, "Błąd odszyfrowania zaszyfrowanych części archiwum", "Part " + ordinal + ": " + e);
                }
            }
            byte[] bytes = zip.toByteArray();
            if (!session.file.matches(bytes)) {
                throw new Rejected(405, "Błąd weryfikacji poprawności dostarczonych elementów paczki", "Joined file size or hash differs from batchFile");
            }
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    if (!entry.isDirectory()) {
                        SessionInvoice invoice = new SessionInvoice(session.invoices.size() + 1, entry.getName());
                        session.invoices.add(invoice);
                        invoice.process(state, session.nip, in.readAllBytes(), session.offline);
                    }
                }
            } catch (Exception e) {
                throw new Rejected(430, "Błąd dekompresji pierwotnego archiwum", e.toString());
            }
            session.finish();
        } catch (Rejected e) {
            session.status(e.code, e.description + ": " + e.getMessage());
        }
        return null;
    }

    private Object sessionStatus(Call c) {
        Session s = session(c, null);
        long accepted = s.accepted().size();
        return map("status", map("code", s.code, "description", s.description), "invoiceCount", s.invoices.size(), "successfulInvoiceCount", accepted, "failedInvoiceCount", s.invoices.size() - accepted,
                "upo", s.upoReference == null ? null : map("pages", List.of(map("referenceNumber", s.upoReference,
                        "downloadUrl", c.base() + "/v2/sessions/" + s.reference + "/upo/" + s.upoReference))));
    }

    /** One page of the session's invoices; the continuation token is the index of the next one. */
    private Object sessionInvoices(Call c) {
        Session s = session(c, null);
        // The continuation token is the decimal index of the next invoice, for example "10" after
        // a first page of 10, whereas the real service's tokens are opaque. A token that is not a
        // number makes parseInt throw.
        int from = Integer.parseInt(c.header("x-continuation-token") == null ? "0" : c.header("x-continuation-token"));
        int to = Math.min(s.invoices.size(), from + c.query("pageSize", 10));
        List<Object> page = new ArrayList<>();
        for (SessionInvoice si : s.invoices.subList(Math.min(from, to), to)) {
            Invoice i = si.invoice;
            page.add(map("ordinalNumber", si.ordinalNumber, "referenceNumber", si.reference, "invoiceFileName", si.fileName,
                    "invoiceHash", si.hash, "invoiceNumber", i == null ? null : i.invoiceNumber, "ksefNumber", i == null ? null : i.ksefNumber,
                    "acquisitionDate", i == null ? null : i.acquisitionDate, "invoicingDate", i == null ? null : i.invoicingDate,
                    "permanentStorageDate", i == null ? null : i.permanentStorageDate, "invoicingMode", i == null ? (s.offline ? "Offline" : "Online") : i.invoicingMode,
                    "upoDownloadUrl", i == null ? null : c.base() + "/v2/sessions/" + s.reference + "/invoices/ksef/" + i.ksefNumber + "/upo",
                    "status", map("code", si.code, "description", si.description, "details", si.details)));
        }
        return map("invoices", page, "continuationToken", to < s.invoices.size() ? String.valueOf(to) : null);
    }

    private Object invoiceUpo(Call c) {
        Session s = session(c, null);
        Invoice invoice = s.accepted().stream().filter(i -> i.ksefNumber.equals(c.param("ksef"))).findFirst()
                .orElseThrow(() -> new HttpError(404, "No accepted invoice " + c.param("ksef") + " in session " + s.reference));
        return new Reply(200, "application/xml", KsefState.upo(s, List.of(invoice)));
    }

    private Object sessionUpo(Call c) {
        Session s = session(c, null);
        if (!c.param("upo").equals(s.upoReference)) {
            throw new HttpError(404, "No UPO " + c.param("upo"));
        }
        return new Reply(200, "application/xml", KsefState.upo(s, s.accepted()));
    }

    private Object invoice(Call c) {
        String nip = nip(c);
        Invoice invoice = state.invoices.get(c.param("ksef"));
        if (invoice == null) {
            throw new HttpError(404, "No invoice " + c.param("ksef"));
        }
        if (!nip.equals(invoice.sellerNip) && !nip.equals(invoice.buyerNip) && !invoice.thirdNips.contains(nip)) {
            throw new HttpError(403, "NIP " + nip + " is not a party of invoice " + invoice.ksefNumber);
        }
        return new Reply(200, "application/xml", invoice.xml);
    }

    /** The NIP's invoices matching the filters (subject type, date range by date type, attachment), oldest first. */
    private List<Invoice> matching(String nip, JsonNode filters) {
        String subject = filters.path("subjectType").asText();
        Function<Invoice, OffsetDateTime> date = switch (filters.path("dateRange").path("dateType").asText("PermanentStorage")) {
            case "Issue" -> i -> i.issueDate.atStartOfDay().atOffset(ZoneOffset.UTC);
            case "Invoicing" -> i -> i.invoicingDate;
            case "PermanentStorage" -> i -> i.permanentStorageDate;
            default -> throw new HttpError(400, "Unsupported dateType " + filters.path("dateRange").path("dateType"));
        };
        OffsetDateTime from = time(filters.path("dateRange").path("from"));
        OffsetDateTime to = time(filters.path("dateRange").path("to"));
        JsonNode attachment = filters.path("hasAttachment");
        return state.invoices.values().stream()
                .filter(i -> switch (subject) {
                    case "Subject1" -> nip.equals(i.sellerNip);
                    case "Subject2" -> nip.equals(i.buyerNip);
                    case "Subject3" -> i.thirdNips.contains(nip);
                    default -> throw new HttpError(400, "Unsupported subjectType " + subject);
                })
                .filter(i -> (from == null || !date.apply(i).isBefore(from)) && (to == null || !date.apply(i).isAfter(to)))
                .filter(i -> !attachment.isBoolean() || attachment.booleanValue() == i.hasAttachment)
                .sorted(Comparator.comparing(date))
                .toList();
    }

    private static OffsetDateTime time(JsonNode node) {
        return node.isTextual() ? OffsetDateTime.parse(node.asText()) : null;
    }

    private Object queryMetadata(Call c) throws Exception {
        return page(c, "invoices", matching(nip(c), c.json()));
    }

    /**
     * Packs the matching invoices (at most exportLimit, oldest first) as {@code <ksefNumber>.xml} files plus
     * {@code _metadata.json} in a ZIP, split into parts of exportPartSize bytes, each AES-encrypted with the given key.
     */
    private Object startExport(Call c) throws Exception {
        String nip = nip(c);
        JsonNode body = c.json();
        byte[][] keyAndIv = keyAndIv(body);
        List<Invoice> invoices = matching(nip, body.path("filters"));
        // The export is built in full here, at request time, from the invoices stored at that
        // moment. Later status reads return this same package, so invoices stored afterwards never
        // appear in it.
        boolean truncated = invoices.size() > state.options.exportLimit;
        invoices = invoices.subList(0, Math.min(invoices.size(), state.options.exportLimit));
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (Invoice invoice : invoices) {
                zip.putNextEntry(new ZipEntry(invoice.ksefNumber + ".xml"));
                zip.write(invoice.xml);
            }
            zip.putNextEntry(new ZipEntry("_metadata.json"));
            zip.write(Dispatcher.JSON.writeValueAsBytes(map("invoices", invoices)));
        }
        byte[] all = zipBytes.toByteArray();
        String reference = KsefState.reference("EX");
        Export export = new Export();
        export.nip = nip;
        export.parts = new ArrayList<>();
        List<Object> parts = new ArrayList<>();
        for (int start = 0; start < all.length; start += state.options.exportPartSize) {
            byte[] plain = Arrays.copyOfRange(all, start, Math.min(all.length, start + state.options.exportPartSize));
            byte[] encrypted = KsefState.aes(Cipher.ENCRYPT_MODE, keyAndIv[0], keyAndIv[1], plain);
            export.parts.add(encrypted);
            int ordinal = export.parts.size();
            parts.add(map("ordinalNumber", ordinal, "partName", reference + "-" + ordinal + ".zip.aes", "method", "GET",
                    "url", c.base() + "/storage/export/" + reference + "/" + ordinal, "encryptedPartSize", encrypted.length,
                    "encryptedPartHash", KsefState.sha256(encrypted)));
        }
        OffsetDateTime now = state.now();
        OffsetDateTime to = time(body.path("filters").path("dateRange").path("to"));
        export.pack = map("invoiceCount", invoices.size(), "parts", parts, "isTruncated", truncated,
                "lastPermanentStorageDate", invoices.isEmpty() ? null : invoices.get(invoices.size() - 1).permanentStorageDate,
                "permanentStorageHwmDate", to != null && to.isBefore(now) ? to : now);
        exports.put(reference, export);
        return Reply.json(202, map("referenceNumber", reference));
    }

    private Object exportStatus(Call c) {
        String nip = nip(c);
        Export export = exports.get(c.param("ref"));
        if (export == null || !export.nip.equals(nip)) {
            throw new HttpError(404, "No export " + c.param("ref"));
        }
        // Only the first status read of an export reports code 100. The second and every later
        // read return the finished package. The real service builds exports asynchronously and may
        // stay in progress for many reads.
        if (!export.polled) {
            export.polled = true;
            return map("status", map("code", 100, "description", "Eksport w toku"));
        }
        return map("status", map("code", 200, "description", "Eksport zakończony sukcesem"), "package", export.pack);
    }

    private Object exportPart(Call c) {
        // Export parts are served to any caller who knows the reference, with no token, and can be
        // downloaded any number of times.
        Export export = exports.get(c.param("ref"));
        int ordinal = Integer.parseInt(c.param("n"));
        if (export == null || ordinal < 1 || ordinal > export.parts.size()) {
            throw new HttpError(404, "No export part " + c.param("ref") + "/" + ordinal);
        }
        return new Reply(200, "application/octet-stream", export.parts.get(ordinal - 1));
    }

    /**
     * One page of the NIP's permissions of the kind (the path after /permissions/query/), from the seeded list; a NIP
     * with nothing seeded has the owner's personal grants.
     */
    private Object permissions(Call c, String kind) {
        String nip = nip(c);
        List<String[]> seeded = state.options.permissions.get(nip);
        // A NIP with no seeded permissions gets the owner's six personal grants listed above.
        // Every other kind of query then returns an empty page, instead of grants computed from
        // real permission records.
        List<String[]> own = seeded != null ? seeded
                : OWNER_SCOPES.stream().map(s -> new String[]{"personal/grants", s, "Owner"}).toList();
        String scopeField = kind.endsWith("/roles") ? "role" : kind.startsWith("authorizations") ? "authorizationScope" : "permissionScope";
        List<Object> items = new ArrayList<>();
        for (String[] permission : own) {
            if (permission[0].equals(kind)) {
                items.add(map(scopeField, permission[1], "description", permission[2], "canDelegate", kind.endsWith("/grants") ? false : null));
            }
        }
        return page(c, kind.endsWith("/roles") ? "roles" : kind.startsWith("authorizations") ? "authorizationGrants" : "permissions", items);
    }

    /** The page pageOffset (0-based) of pageSize items as {@code {field: [...], hasMore}}. */
    private static Object page(Call c, String field, List<?> all) {
        int size = c.query("pageSize", 10);
        int from = (int) Math.min(all.size(), (long) c.query("pageOffset", 0) * size);
        int to = Math.min(all.size(), from + size);
        return map(field, all.subList(from, to), "hasMore", to < all.size());
    }
}
