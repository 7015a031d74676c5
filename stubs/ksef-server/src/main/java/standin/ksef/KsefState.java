/* Stand-in for the KSeF server (loopback), not the real service. */
package standin.ksef;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's memory: sign-in material (from the options), issued challenges and tokens, sessions, the invoices
 * accepted from any NIP with their metadata, exports; plus the server key and the rules for accepting an FA(2)/FA(3)
 * invoice. Shared by every API the server serves.
 */
public final class KsefState {
    public static final List<String> FA_NAMESPACES = List.of("http://crd.gov.pl/wzor/2023/06/29/12648/",
            "http://crd.gov.pl/wzor/2025/06/25/13775/");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public final KsefServer.Options options;
    public final byte[] serverCertificate;
    private final PrivateKey serverKey;
    /** Issued challenge -> its timestamp; a challenge is used once. */
    public final Map<String, OffsetDateTime> challenges = new HashMap<>();
    /** Redeemed access token -> NIP. */
    public final Map<String, String> accessTokens = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    /** KSeF number -> invoice, in acceptance order. */
    public final Map<String, Invoice> invoices = new LinkedHashMap<>();
    private OffsetDateTime lastTime = OffsetDateTime.now(ZoneOffset.UTC);

    KsefState(KsefServer.Options options) throws IOException, GeneralSecurityException {
        this.options = options;
        this.serverCertificate = resource("standin/ksef/server-cert.der");
        this.serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(resource("standin/ksef/server-key.der")));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = KsefState.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Missing resource " + name);
            }
            return in.readAllBytes();
        }
    }

    /** A strictly increasing UTC clock (milliseconds), so every stored invoice has its own storage time. */
    public synchronized OffsetDateTime now() {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        lastTime = now.isAfter(lastTime) ? now : lastTime.plus(1, ChronoUnit.MILLIS);
        return lastTime;
    }

    /** A reference number like {@code 20250625-SO-1A2B3C4D5E-6F7A8B9C0D-1E}. */
    public static String reference(String type) {
        String hex = HEX.formatHex(randomBytes(11));
        return LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + type + "-" + hex.substring(0, 10)
                + "-" + hex.substring(10, 20) + "-" + hex.substring(20);
    }

    public static String randomToken() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32));
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static String sha256(byte[] content) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RSA-OAEP (SHA-256, MGF1 SHA-256) decryption with the server key of Base64 content. */
    public byte[] decryptWithServerKey(String base64) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, serverKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT));
        return cipher.doFinal(Base64.getDecoder().decode(base64));
    }

    /** AES-256-CBC, PKCS#7 padding. */
    public static byte[] aes(int mode, byte[] key, byte[] iv, byte[] content) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(content);
    }

    public static Document parseXml(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new ByteArrayInputStream(xml));
    }

    /** First child element with the local name, or null. */
    public static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && name.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    /** Trimmed text at the path of child local names, or null when absent or blank. */
    public static String text(Element element, String... path) {
        for (String name : path) {
            element = child(element, name);
        }
        return element == null || element.getTextContent().isBlank() ? null : element.getTextContent().trim();
    }

    /**
     * Whether the document carries an enveloped XML-DSig signature over the whole document that validates with a
     * still valid certificate the server was started with for this NIP.
     */
    public boolean signedFor(Document document, String nip) {
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            return false;
        }
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute("Id")) {
                element.setIdAttribute("Id", true);
            }
        }
        // Only certificates given at start for this NIP are tried, and only their validity period
        // is checked, whereas the real KSeF checks a certificate's chain of trust instead of a
        // list set up in advance.
        for (Map.Entry<String, X509Certificate> entry : options.certificates) {
            try {
                if (entry.getKey().equals(nip)) {
                    entry.getValue().checkValidity();
                    DOMValidateContext context = new DOMValidateContext(entry.getValue().getPublicKey(), signatures.item(0));
                    XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                    if (signature.getSignedInfo().getReferences().stream().anyMatch(r -> "".equals(r.getURI()))
                            && signature.validate(context)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // not this certificate
            }
        }
        return false;
    }

    /**
     * Checks and stores an invoice sent by the NIP: well-formed FA(2)/FA(3) XML whose seller is that NIP and whose
     * number the seller has not used yet. Gives it a KSeF number and metadata.
     */
    public synchronized Invoice accept(String nip, byte[] xml, boolean offline) throws Rejected {
        Invoice invoice = new Invoice();
        try {
            // Only the root element, its namespace and the fields read below are checked, unlike
            // the real KSeF, which validates the whole invoice against its FA schema, so an
            // invoice accepted here can still be refused there.
            Element root = parseXml(xml).getDocumentElement();
            if (!"Faktura".equals(root.getLocalName()) || !FA_NAMESPACES.contains(root.getNamespaceURI())) {
                throw new Rejected(450, "Błąd weryfikacji semantyki dokumentu faktury",
                        "Root must be Faktura in an FA(2) or FA(3) namespace, not {" + root.getNamespaceURI() + "}" + root.getLocalName());
            }
            Element fa = child(root, "Fa");
            invoice.sellerNip = required(text(root, "Podmiot1", "DaneIdentyfikacyjne", "NIP"), "Podmiot1/DaneIdentyfikacyjne/NIP");
            invoice.invoiceNumber = required(text(fa, "P_2"), "Fa/P_2");
            invoice.issueDate = LocalDate.parse(required(text(fa, "P_1"), "Fa/P_1"));
            invoice.currency = required(text(fa, "KodWaluty"), "Fa/KodWaluty");
            invoice.grossAmount = Double.valueOf(required(text(fa, "P_15"), "Fa/P_15"));
            double net = 0;
            double vat = 0;
            for (Node node = fa.getFirstChild(); node != null; node = node.getNextSibling()) {
                String name = node.getLocalName();
                if (name != null && name.startsWith("P_13_")) {
                    net += Double.parseDouble(node.getTextContent().trim());
                } else if (name != null && name.startsWith("P_14_") && !name.endsWith("W")) {
                    vat += Double.parseDouble(node.getTextContent().trim());
                }
            }
            invoice.netAmount = net;
            invoice.vatAmount = vat;
            String type = text(fa, "RodzajFaktury");
            if (type != null) {
                StringBuilder wire = new StringBuilder();
                for (String word : type.toLowerCase().split("_")) {
                    wire.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                invoice.invoiceType = wire.toString();
            }
            Element buyer = child(child(root, "Podmiot2"), "DaneIdentyfikacyjne");
            invoice.buyerNip = text(buyer, "NIP");
            String vatUe = text(buyer, "NrVatUE");
            String otherId = text(buyer, "NrID");
            invoice.buyer = Dispatcher.map("identifier", invoice.buyerNip != null ? Map.of("type", "Nip", "value", invoice.buyerNip)
                    : vatUe != null ? Map.of("type", "VatUe", "value", vatUe)
                    : otherId != null ? Map.of("type", "Other", "value", otherId) : Map.of("type", "None"), "name", text(buyer, "Nazwa"));
            invoice.seller = Dispatcher.map("nip", invoice.sellerNip, "name", text(root, "Podmiot1", "DaneIdentyfikacyjne", "Nazwa"));
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("Podmiot3".equals(node.getLocalName()) && text((Element) node, "DaneIdentyfikacyjne", "NIP") != null) {
                    invoice.thirdNips.add(text((Element) node, "DaneIdentyfikacyjne", "NIP"));
                }
            }
            invoice.hasAttachment = child(root, "Zalacznik") != null;
        } catch (Rejected e) {
            throw e;
        } catch (Exception e) {
            throw new Rejected(450, "Błąd weryfikacji semantyki dokumentu faktury", e.toString());
        }
        if (!invoice.sellerNip.equals(nip)) {
            throw new Rejected(410, "Nieprawidłowy zakres uprawnień", "Seller NIP " + invoice.sellerNip + " is not the context NIP " + nip);
        }
        if (invoices.values().stream().anyMatch(i -> i.sellerNip.equals(nip) && i.invoiceNumber.equals(invoice.invoiceNumber))) {
            throw new Rejected(440, "Duplikat faktury", "Invoice number " + invoice.invoiceNumber + " already sent by " + nip);
        }
        OffsetDateTime now = now();
        invoice.invoicingDate = now;
        invoice.acquisitionDate = now;
        invoice.permanentStorageDate = now;
        invoice.invoicingMode = offline ? "Offline" : "Online";
        invoice.invoiceHash = sha256(xml);
        invoice.xml = xml;
        String number = nip + "-" + now.format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 8) + "-" + HEX.formatHex(randomBytes(6)) + "-";
        invoice.ksefNumber = number + HEX.toHexDigits(crc8(number.getBytes(StandardCharsets.US_ASCII)));
        invoices.put(invoice.ksefNumber, invoice);
        return invoice;
    }

    private static String required(String value, String path) throws Rejected {
        if (value == null) {
            throw new Rejected(450, "Błąd weryfikacji semantyki dokumentu faktury", "Missing " + path);
        }
        return value;
    }

    private static byte crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
        }
        return (byte) crc;
    }

    /** A small UPO XML confirming the invoices of a session. */
    public static byte[] upo(Session session, List<Invoice> accepted) {
        // No XML signature is added to this UPO, unlike the UPO of the real KSeF, which comes
        // signed.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Potwierdzenie xmlns=\"http://upo.schematy.mf.gov.pl/KSeF/v4-2\">\n"
                + "  <NazwaPodmiotuPrzyjmujacego>KSeF stand-in</NazwaPodmiotuPrzyjmujacego>\n  <NumerReferencyjnySesji>" + session.reference
                + "</NumerReferencyjnySesji>\n  <Uwierzytelnienie><IdKontekstu><Nip>" + session.nip + "</Nip></IdKontekstu></Uwierzytelnienie>\n");
        for (Invoice invoice : accepted) {
            xml.append("  <Dokument><NipSprzedawcy>").append(invoice.sellerNip).append("</NipSprzedawcy><NumerKSeFDokumentu>")
                    .append(invoice.ksefNumber).append("</NumerKSeFDokumentu><NumerFaktury>")
                    .append(invoice.invoiceNumber.replace("&", "&amp;").replace("<", "&lt;")).append("</NumerFaktury><DataWystawieniaFaktury>")
                    .append(invoice.issueDate).append("</DataWystawieniaFaktury><DataPrzeslaniaDokumentu>").append(invoice.invoicingDate)
                    .append("</DataPrzeslaniaDokumentu><DataNadaniaNumeruKSeF>").append(invoice.acquisitionDate)
                    .append("</DataNadaniaNumeruKSeF><SkrotDokumentu>").append(invoice.invoiceHash).append("</SkrotDokumentu><TrybWysylki>")
                    .append(invoice.invoicingMode).append("</TrybWysylki></Dokument>\n");
        }
        return xml.append("</Potwierdzenie>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An invoice as stored; the public fields are its metadata as the v2 API shows it. */
    public static final class Invoice {
        public String ksefNumber;
        public String invoiceNumber;
        public LocalDate issueDate;
        public OffsetDateTime invoicingDate;
        public OffsetDateTime acquisitionDate;
        public OffsetDateTime permanentStorageDate;
        public Map<String, Object> seller;
        public Map<String, Object> buyer;
        public Double netAmount;
        public Double vatAmount;
        public Double grossAmount;
        public String currency;
        public String invoicingMode;
        public String invoiceType;
        public boolean hasAttachment;
        public String invoiceHash;
        @JsonIgnore
        public byte[] xml;
        @JsonIgnore
        public String sellerNip;
        @JsonIgnore
        public String buyerNip;
        @JsonIgnore
        public final List<String> thirdNips = new ArrayList<>();
    }

    /** A refusal with a KSeF status code, description and detail. */
    public static final class Rejected extends Exception {
        public final int code;
        public final String description;

        public Rejected(int code, String description, String detail) {
            super(detail);
            this.code = code;
            this.description = description;
        }
    }

    /** An online or batch session of one NIP and the invoices sent in it. */
    public static final class Session {
        public final String reference;
        public final String nip;
        public final boolean batch;
        public final boolean offline;
        final byte[] key;
        final byte[] iv;
        public int code = 100;
        public String description;
        public String upoReference;
        public final List<SessionInvoice> invoices = new ArrayList<>();
        /** Batch only: declared parts (ordinal -> size and hash), uploaded part bytes, the declared whole file. */
        final Map<Integer, FileInfo> declaredParts = new HashMap<>();
        final Map<Integer, byte[]> uploadedParts = new HashMap<>();
        FileInfo file;

        Session(String nip, boolean batch, boolean offline, byte[] key, byte[] iv) {
            this.reference = reference(batch ? "SB" : "SO");
            this.nip = nip;
            this.batch = batch;
            this.offline = offline;
            this.key = key;
            this.iv = iv;
            this.description = batch ? "Sesja wsadowa rozpoczęta" : "Sesja interaktywna otwarta";
        }

        public void status(int code, String description) {
            this.code = code;
            this.description = description;
        }

        /** Ends the session: 200 with a UPO when at least one invoice was accepted, else 445. */
        void finish() {
            if (invoices.stream().anyMatch(i -> i.invoice != null)) {
                upoReference = reference("UP");
                status(200, "Sesja przetworzona pomyślnie");
            } else {
                status(445, "Błąd weryfikacji, brak poprawnych faktur");
            }
        }

        public List<Invoice> accepted() {
            return invoices.stream().filter(i -> i.invoice != null).map(i -> i.invoice).toList();
        }
    }

    record FileInfo(long size, String hash) {
        boolean matches(byte[] content) {
            return content != null && content.length == size && sha256(content).equals(hash);
        }
    }

    /** One invoice sent in a session: its reference, its outcome, and the stored invoice when accepted. */
    public static final class SessionInvoice {
        public final int ordinalNumber;
        public final String reference = reference("EE");
        public final String fileName;
        public int code = 150;
        public String description = "Trwa przetwarzanie";
        public List<String> details;
        public String hash;
        public Invoice invoice;

        SessionInvoice(int ordinalNumber, String fileName) {
            this.ordinalNumber = ordinalNumber;
            this.fileName = fileName;
        }

        /** Runs the check and records the outcome (200 with the invoice, or the refusal). */
        void process(KsefState state, String nip, byte[] xml, boolean offline) {
            hash = sha256(xml);
            try {
                invoice = state.accept(nip, xml, offline);
                code = 200;
                description = "Sukces";
            } catch (Rejected e) {
                reject(e);
            }
        }

        void reject(Rejected e) {
            code = e.code;
            description = e.description;
            details = List.of(e.getMessage());
        }
    }
}
