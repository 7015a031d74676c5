/*
 * Builds the two KSeF verification links for an archived invoice and returns each one in a
 * KSeFQrInformation, together with the values it was built from. Both paths read the invoice bytes
 * from the FileService and parse them with KsefDocumentService.parse. From that XML they take the
 * seller NIP and the SHA-256 hash. QR1 then looks up the system type and KSeF number in the
 * exported or imported document rows and leaves the string assembly to
 * buildInvoiceVerificationUrlForApiV2. QR2 takes everything else from the PCM configuration and
 * appends a signature made by sign. The class keeps no state besides the injected services.
 */
package com.valdador.plugin.plusksef.document.service;

import com.valdador.plugin.plusksef.api.v2.enums.KsefV2SystemType;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.service.ExportedDocumentTableService;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.plugin.plusksef.document.dto.KSeFQrInformation;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.w3c.dom.Element;

/**
 * Builds KSeF's verification links: QR1 {@code <qrUri>/invoice/<sellerNip>/<DD-MM-YYYY>/<hash>} (hash =
 * SHA-256 of the invoice bytes, Base64URL without padding) and QR2
 * {@code <qrUri>/certificate/Nip/<contextNip>/<sellerNip>/<certificateSerial>/<hash>/<signature>}, signed
 * with the offline certificate's key over the link without its scheme.
 */
@Service
public class KSeFQrURLGenerator {

    /**
     * Day first, with a two-digit day and month and a four-digit year, as the QR1 path needs.
     * DateTimeFormatter is immutable, so one shared instance serves every call.
     */
    private static final DateTimeFormatter QR_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Used with String.matches, which must match the whole string, so only exactly ten ASCII
     * digits pass. A NIP with dashes, spaces or a country prefix is rejected.
     */
    private static final String NIP_PATTERN = "\\d{10}";

    @Autowired
    private FileService fileService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private ExportedDocumentTableService exportedDocumentTableService;

    @Autowired
    private ImportedDocumentTableService importedDocumentTableService;

    public KSeFQrInformation buildInvoiceVerificationUrl(Long fileId) throws Exception {
        WfFile file = fileService.getFile(fileId);
        // Spring's Assert throws IllegalArgumentException here, so an unknown id fails before any
        // content is read.
        Assert.notNull(file, "No file " + fileId);
        return buildInvoiceVerificationUrl(file);
    }

    public KSeFQrInformation buildInvoiceVerificationUrl(WfFile file) throws Exception {
        // With a null configuration id, the fallback reads the first configuration when the
        // document rows give no system type.
        return buildInvoiceVerificationUrl(file, null);
    }

    /**
     * QR1 of an archived invoice. Seller NIP, issue date (Fa/P_1) and hash always come from the XML,
     * because the QR1 format names them and the document rows hold the configuration's NIP (the
     * buyer's for purchases) and KSeF's acceptance time; the system type and KSeF number come from
     * the exported or imported row, and without a row the system type is that of the given
     * configuration, else of the first configuration.
     */
    public KSeFQrInformation buildInvoiceVerificationUrl(WfFile file, String pcmConfigId) throws Exception {
        byte[] xml = fileService.getFileContent(file.getId());
        Element root = KsefDocumentService.parse(xml);
        String systemType = null;
        String ksefNumber = null;
        var exported = exportedDocumentTableService.getEntity(file.getId());
        var imported = importedDocumentTableService.getEntity(file.getId());
        // Both rows are looked up, and when both exist the exported row wins. A row that is
        // present but has a blank system type still supplies its KSeF number.
        if (exported.isPresent()) {
            systemType = exported.get().getSystemType();
            ksefNumber = exported.get().getKsefReferenceNumber();
        } else if (imported.isPresent()) {
            systemType = imported.get().getSystemType();
            ksefNumber = imported.get().getKsefReferenceNumber();
        }
        // The fallback covers both no row at all and a row whose system type is blank. A blank
        // pcmConfigId selects the first configuration.
        if (StringUtils.isBlank(systemType)) {
            systemType = (StringUtils.isBlank(pcmConfigId) ? configurationService.readFirstConfigurationFromPCM()
                    : configurationService.readConfigurationFromPCM(pcmConfigId)).getKsefSystemType();
        }
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // text, including a value that differs only in case.
        KsefV2SystemType type = KsefV2SystemType.valueOf(systemType);
        LocalDate issueDate = issueDate(root);
        // The hash covers the stored bytes exactly as archived, not the parsed DOM, so the link
        // matches only this byte sequence.
        String hash = sha256(xml);
        String sellerNip = sellerNip(root);
        // The unpadded 43-character hash goes through buildInvoiceVerificationUrlForApiV2, which
        // decodes it again, checks that it is 32 bytes and rejects a seller NIP that is not ten
        // digits. A malformed NIP in the XML therefore fails here.
        return new KSeFQrInformation(type, sellerNip, toJoda(issueDate), hash, ksefNumber,
                buildInvoiceVerificationUrlForApiV2(type.getQrUri(), sellerNip, issueDate, hash));
    }

    /**
     * QR2 of an archived offline invoice: the configuration gives the context NIP, the system type
     * and the offline certificate with its private key (PEM).
     */
    public KSeFQrInformation buildCertificateVerificationUrl(WfFile file, String pcmConfigId) throws Exception {
        KsefImportConfig config = configurationService.readConfigurationFromPCM(pcmConfigId);
        // Blank certificate or key text fails with IllegalArgumentException before any
        // cryptographic work starts.
        Assert.hasText(config.getOfflineCertificate(), "No offline certificate in configuration " + pcmConfigId);
        Assert.hasText(config.getOfflineCertificatePrivateKey(), "No offline certificate private key in configuration " + pcmConfigId);
        // CertificateFactory takes the PEM text as ASCII bytes; a malformed certificate throws
        // CertificateException.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(config.getOfflineCertificate().getBytes(StandardCharsets.US_ASCII)));
        // The key factory algorithm comes from the certificate's public key, so an RSA certificate
        // needs an RSA key and an EC certificate an EC key. The PEM marker lines are removed
        // because their letters are Base64 characters that the MIME decoder would otherwise take
        // in; the decoder already skips line breaks. The remaining body must be PKCS#8 DER.
        PrivateKey key = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(config.getOfflineCertificatePrivateKey().replaceAll("-----[^-]+-----", ""))));
        byte[] xml = fileService.getFileContent(file.getId());
        Element root = KsefDocumentService.parse(xml);
        // Unlike QR1, the system type here comes only from the configuration, never from the
        // document rows.
        KsefV2SystemType type = KsefV2SystemType.valueOf(config.getKsefSystemType());
        String sellerNip = sellerNip(root);
        String hash = sha256(xml);
        // The serial number is written in uppercase hexadecimal without leading zeros, so serial
        // 255 becomes FF. Locale.ROOT keeps the case mapping independent of the default locale.
        // Unlike QR1, no NIP format check runs on this path.
        String link = type.getQrUri() + "/certificate/Nip/" + config.getNip() + "/" + sellerNip + "/"
                + certificate.getSerialNumber().toString(16).toUpperCase(Locale.ROOT) + "/" + hash;
        return new KSeFQrInformation(type, sellerNip, toJoda(issueDate(root)), hash, null,
                link + "/" + sign(link.replaceFirst("^https?://", ""), key));
    }

    /**
     * QR1 from its parts; the hash may be Base64 or Base64URL of a SHA-256 digest.
     */
    public String buildInvoiceVerificationUrlForApiV2(String ksefQrUri, String sellerNip, LocalDate date, String invoiceHash) {
        if (StringUtils.isBlank(ksefQrUri) || sellerNip == null || !sellerNip.matches(NIP_PATTERN) || date == null
                || invoiceHash == null) {
            throw new IllegalArgumentException("QR1 needs the QR address, a 10-digit seller NIP, a date and an invoice hash");
        }
        // Mapping '-' to '+' and '_' to '/' lets the standard decoder accept Base64URL as well as
        // Base64. The decoder does not require padding, so a 43-character unpadded hash decodes to
        // 32 bytes. Characters outside the alphabet throw IllegalArgumentException.
        byte[] digest = Base64.getDecoder().decode(invoiceHash.replace('-', '+').replace('_', '/'));
        if (digest.length != 32) {
            throw new IllegalArgumentException("Invoice hash is not a SHA-256 digest: " + invoiceHash);
        }
        // The hash is always re-encoded as unpadded Base64URL, whatever form it arrived in. One
        // trailing slash on the QR address is dropped so the path never gets a double slash.
        return StringUtils.removeEnd(ksefQrUri, "/") + "/invoice/" + sellerNip + "/" + date.format(QR_DATE) + "/"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /** RSA-PSS (SHA-256, MGF1, salt 32) for RSA keys, ECDSA P-256 SHA-256 (r||s) for EC keys; Base64URL. */
    static String sign(String data, PrivateKey key) throws Exception {
        Signature signature;
        // The branch is chosen by the key's algorithm name, and any key that is not EC takes the
        // RSA-PSS branch.
        if ("EC".equals(key.getAlgorithm())) {
            // P1363 format gives the raw fixed-length r||s value instead of the DER encoding that
            // plain SHA256withECDSA returns. For P-256 that is 64 bytes, or 86 Base64URL
            // characters.
            signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        } else {
            signature = Signature.getInstance("RSASSA-PSS");
            // The PSS parameters are set before initSign. The salt length of 32 equals the SHA-256
            // output length, and 1 is the standard trailer field.
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        }
        signature.initSign(key);
        // The signed bytes are the UTF-8 encoding of the scheme-less link text.
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    }

    /**
     * The 32-byte digest is encoded as 43 unpadded Base64URL characters, the form that both QR1
     * and QR2 embed.
     */
    private static String sha256(byte[] content) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(content));
    }

    private static String sellerNip(Element root) {
        // The element is found by local name among direct children, taking the first match at each
        // step. The Assert turns a missing or empty element into IllegalArgumentException.
        String nip = KsefDocumentService.text(root, "Podmiot1", "DaneIdentyfikacyjne", "NIP");
        Assert.hasText(nip, "No seller NIP (Podmiot1/DaneIdentyfikacyjne/NIP) in the invoice");
        return nip;
    }

    private static LocalDate issueDate(Element root) {
        String date = KsefDocumentService.text(root, "Fa", "P_1");
        Assert.hasText(date, "No issue date (Fa/P_1) in the invoice");
        // LocalDate.parse accepts only ISO year-month-day text; any other form throws
        // DateTimeParseException.
        return LocalDate.parse(date);
    }

    private static org.joda.time.LocalDate toJoda(LocalDate date) {
        // Copied field by field because KSeFQrInformation takes a Joda date; year, month and day
        // map one to one.
        return new org.joda.time.LocalDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }
}
