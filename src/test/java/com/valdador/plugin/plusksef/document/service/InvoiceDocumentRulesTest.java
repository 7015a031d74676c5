/*
 * Checks three rules behind the invoice document jobs without any server. The first is the QR1
 * verification link that KSeFQrURLGenerator builds from an address, the seller NIP, the issue date
 * and a SHA-256 hash. The second is the QR2 signature that KSeFQrURLGenerator.sign makes over a
 * certificate link: RSA-PSS for RSA keys and raw ECDSA P-256 for EC keys. The third is the schema
 * version that KsefDocumentService reads from an invoice's root element and namespace. The tests
 * share only the LINK constant and two helpers, one loading PEM resources and one building minimal
 * invoices.
 */
package com.valdador.plugin.plusksef.document.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The rules under the invoice document jobs: QR1 link parts, the QR2 signature, schema detection. */
class InvoiceDocumentRulesTest {

    /**
     * A certificate link without its scheme; both signature tests sign and verify exactly these
     * UTF-8 bytes.
     */
    private static final String LINK = "qr-test.ksef.mf.gov.pl/certificate/Nip/1111111111/1111111111/5A17C0DE01/"
            + "47DEQpj8HBSa-_TImW-5JCeuQeRkm5NMpJWZG3hSuFU";

    private static String resource(String name) throws Exception {
        // Reads from the classpath under the document package; US-ASCII is enough for PEM text.
        try (InputStream in = InvoiceDocumentRulesTest.class.getResourceAsStream("/com/valdador/plugin/plusksef/document/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    /**
     * Builds an invoice that holds only an issue date, under the given root name and default
     * namespace, so schema detection sees just those two things.
     */
    private static byte[] invoice(String namespace, String root) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + namespace + "\"><Fa><P_1>2025-03-04</P_1></Fa></"
                + root + ">").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void qr1IsTheQrAddressSellerNipIssueDateAndBase64UrlSha256() throws Exception {
        KSeFQrURLGenerator generator = new KSeFQrURLGenerator();
        // A SHA-256 digest is 32 bytes, and unpadded Base64URL of 32 bytes is 43 characters
        // (32*4/3 rounded up), which the next assertion relies on.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("<Faktura/>".getBytes(StandardCharsets.UTF_8));
        String base64Url = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        // The date segment is day-month-year, so 2025-03-04 becomes 04-03-2025; the hash comes
        // last, after the NIP and the date.
        String expected = "https://qr-test.ksef.mf.gov.pl/invoice/1111111111/04-03-2025/" + base64Url;
        assertTrue(!base64Url.contains("=") && base64Url.length() == 43);
        // KSeF's metadata gives the hash as plain Base64; both spellings give the same link
        assertEquals(expected, generator.buildInvoiceVerificationUrlForApiV2("https://qr-test.ksef.mf.gov.pl/", "1111111111",
                LocalDate.of(2025, 3, 4), Base64.getEncoder().encodeToString(digest)));
        // The address without a trailing slash must give the same link as the one with it, so
        // exactly one slash separates the address from "invoice".
        assertEquals(expected, generator.buildInvoiceVerificationUrlForApiV2("https://qr-test.ksef.mf.gov.pl", "1111111111",
                LocalDate.of(2025, 3, 4), base64Url));

        // Each row breaks one input: a blank address, a NIP shorter than ten digits, a hash too
        // short to be SHA-256, a hash with characters in neither Base64 alphabet, and a missing
        // hash.
        for (String[] bad : new String[][] { { "", "1111111111", base64Url }, { "https://q", "111", base64Url },
                { "https://q", "1111111111", "abc" }, { "https://q", "1111111111", "!!!" }, { "https://q", "1111111111", null } }) {
            assertThrows(IllegalArgumentException.class,
                    () -> generator.buildInvoiceVerificationUrlForApiV2(bad[0], bad[1], LocalDate.of(2025, 3, 4), bad[2]));
        }
        // A missing issue date is refused the same way instead of giving a link without a date.
        assertThrows(IllegalArgumentException.class,
                () -> generator.buildInvoiceVerificationUrlForApiV2("https://q", "1111111111", null, base64Url));
    }

    @Test
    void qr2IsSignedWithRsaPssOverTheLinkWithoutScheme() throws Exception {
        // The certificate and the PKCS#8 key in the resources belong together, so whatever the key
        // signs must verify against the certificate.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(resource("offline-cert.pem").getBytes(StandardCharsets.US_ASCII)));
        // The regex removes the BEGIN and END armour lines, and the MIME decoder skips the line
        // breaks left in the body.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(resource("offline-key.pem").replaceAll("-----[^-]+-----", ""))));
        String signature = KSeFQrURLGenerator.sign(LINK, key);
        // 342 unpadded Base64URL characters hold 256 bytes (256*4/3 rounded up), so the signature
        // is 256 bytes long, with no padding and only URL-safe characters.
        assertTrue(signature.matches("[A-Za-z0-9_-]{342}"), signature);

        Signature pss = Signature.getInstance("RSASSA-PSS");
        // SHA-256 digest, MGF1 with SHA-256, a 32-byte salt and trailer field 1; verification
        // passes only if sign used these same parameters.
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initVerify(certificate);
        pss.update(LINK.getBytes(StandardCharsets.UTF_8));
        assertTrue(pss.verify(Base64.getUrlDecoder().decode(signature)));
        pss.initVerify(certificate);
        pss.update(("https://" + LINK).getBytes(StandardCharsets.UTF_8));
        assertTrue(!pss.verify(Base64.getUrlDecoder().decode(signature)), "the scheme is not signed");
    }

    @Test
    void qr2IsSignedWithEcdsaP256ForEcKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] signature = Base64.getUrlDecoder().decode(KSeFQrURLGenerator.sign(LINK, pair.getPrivate()));
        assertEquals(64, signature.length, "r||s, 32 bytes each");
        // The P1363 format takes r and s as two raw fixed-width halves, not DER, so this check
        // passes only if sign returns that layout.
        Signature ecdsa = Signature.getInstance("SHA256withECDSAinP1363Format");
        ecdsa.initVerify(pair.getPublic());
        ecdsa.update(LINK.getBytes(StandardCharsets.UTF_8));
        assertTrue(ecdsa.verify(signature));
    }

    @Test
    void schemaVersionFromTheRootNamespace() {
        KsefDocumentService service = new KsefDocumentService();
        // The three known namespaces map to versions 1, 2 and 3, and each only with the root
        // element Faktura.
        assertEquals(1, service.getSchemaVersion(invoice("http://crd.gov.pl/wzor/2021/11/29/11089/", "Faktura")));
        assertEquals(2, service.getSchemaVersion(invoice("http://crd.gov.pl/wzor/2023/06/29/12648/", "Faktura")));
        assertEquals(3, service.getSchemaVersion(invoice("http://crd.gov.pl/wzor/2025/06/25/13775/", "Faktura")));
        // Refused cases: the right namespace under another root name, an unknown namespace, no
        // namespace at all, text that is not XML, and empty input.
        for (byte[] other : new byte[][] { invoice("http://crd.gov.pl/wzor/2025/06/25/13775/", "Potwierdzenie"),
                invoice("http://example.com/", "Faktura"), "<Faktura/>".getBytes(StandardCharsets.UTF_8),
                "not xml".getBytes(StandardCharsets.UTF_8), new byte[0] }) {
            assertThrows(IllegalArgumentException.class, () -> service.getSchemaVersion(other));
        }
    }
}
