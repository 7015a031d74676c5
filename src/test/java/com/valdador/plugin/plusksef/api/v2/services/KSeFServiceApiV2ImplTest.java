/*
 * Integration tests of the API v2 service against a KsefServer and a started Host. The server
 * holds tokens for all NIPs, a signing certificate for the seller, an export limit and a small
 * export part size. start sends invoices M/1 to M/3 between the M_NIPS parties, and the metadata
 * and export tests read them back. Authentication, online sending, batch sessions, paged metadata
 * and truncated exports each get one test. All tests share the static server, Host and sent
 * invoices, and each test saves its own configurations through the Host.
 */
package com.valdador.plugin.plusksef.api.v2.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.KsefServerFixture;
import com.valdador.plugin.plusksef.api.v2.enums.KsefV2AuthenticationMethod;
import com.valdador.plugin.plusksef.api.v2.services.dto.AuthTokensPairDto;
import com.valdador.plugin.plusksef.api.v2.services.dto.PackageProcessingResult;
import com.valdador.plugin.plusksef.api.v2.services.dto.SendInvoiceResponseV2;
import com.valdador.plugin.plusksef.api.v2.services.dto.SessionInfoV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.akmf.ksef.sdk.api.builders.batch.OpenBatchSessionRequestBuilder;
import pl.akmf.ksef.sdk.api.services.DefaultCryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportPackage;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;
import pl.akmf.ksef.sdk.system.FilesUtil;
import standin.host.Host;
import standin.ksef.KsefServer;

class KSeFServiceApiV2ImplTest {

    private static final String SELLER = "1111111111";
    private static final String BUYER = "2222222222";
    /** Seller, buyer and third party of the invoices sent before all tests (M/1 with an attachment, M/2, M/3). */
    private static final String[] M_NIPS = {"5555555555", "6666666666", "7777777777"};
    /**
     * Computed once at class load, so every test queries the same two-hour window around the
     * invoices sent in start.
     */
    private static final OffsetDateTime FROM = OffsetDateTime.now().minusHours(1);
    private static final OffsetDateTime TO = OffsetDateTime.now().plusHours(1);

    private static KsefServer server;
    private static Host host;
    private static KSeFServiceApiV2 api;
    /**
     * Keyed by invoice number in sending order; the values are the exact bytes sent, compared
     * later with downloads and unpacked exports.
     */
    private static final Map<String, byte[]> sentM = new LinkedHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // The export test relies on exportLimit(2) and exportPartSize(256) to get a truncated,
        // multi-part package from three invoices. The seller gets both a token and a certificate,
        // so both authentication methods can run.
        KsefServer.Options options = new KsefServer.Options().token(SELLER, "seller-token").token(BUYER, "buyer-token")
                .certificate(SELLER, (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(resource("signer-cert.pem")))
                .exportLimit(2).exportPartSize(256);
        for (String nip : M_NIPS) {
            options.token(nip, "token-" + nip);
        }
        server = KsefServerFixture.start(options);
        host = HostFixture.start("ksefapiv2");
        api = host.bean(KSeFServiceApiV2.class);
        for (int i = 1; i <= 3; i++) {
            // M/1 and M/2 name M_NIPS[2] as third party, and only M/1 carries an attachment; these
            // give the per-subject and attachment splits asserted in the metadata test.
            sentM.put("M/" + i, KsefServerFixture.invoice(M_NIPS[0], M_NIPS[1], "M/" + i, i < 3 ? M_NIPS[2] : null, i == 1));
            api.sendInvoice(tokenConfig(M_NIPS[0]), sentM.get("M/" + i));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        server.close();
    }

    private static InputStream resource(String name) {
        return KSeFServiceApiV2ImplTest.class.getResourceAsStream(name);
    }

    /**
     * Saved through the Host and read back with ConfigurationService, so each config passes
     * through the plug-in's own storage and parsing.
     */
    private static KsefImportConfig config(String configId, byte[] json) throws Exception {
        host.saveConfiguration(configId, json);
        return host.bean(ConfigurationService.class).readConfigurationFromPCM(configId);
    }

    private static KsefImportConfig tokenConfig(String nip) throws Exception {
        // The config id is the token itself, so repeated calls for one NIP overwrite the same
        // stored configuration.
        String token = nip.equals(SELLER) ? "seller-token" : "token-" + nip;
        return config(token, KsefServerFixture.v2Config(nip, "tokenAuth", token));
    }

    private static KSeFClient client(KsefImportConfig config) {
        // A new client on every call, built from the URLs in the configuration, which
        // KsefServerFixture pointed at the test server.
        return api.initKsefClient(config.getKsefUrl(), config.getKsefSuffixUri(), config.getKsefQrUri());
    }

    private static String accessToken(KsefImportConfig config) throws Exception {
        return api.getAuthTokens(client(config), config).getAccessToken();
    }

    @Test
    void bothAuthenticationMethodsReachAnAccessTokenAndRefusalsCarryTheServersReason() throws Exception {
        String certificate = new String(resource("signer-cert.pem").readAllBytes(), StandardCharsets.US_ASCII);
        String privateKey = new String(resource("signer-key.pem").readAllBytes(), StandardCharsets.US_ASCII);
        KsefImportConfig bySignature = config("signed", KsefServerFixture.v2Config(SELLER, "authenticationMethod", "QUALIFIED_SIGNATURE",
                "qualifiedSignatureCertificate", certificate, "qualifiedSignaturePrivateKey", privateKey));
        // The stored file must hold no PEM text, yet reading it back yields the original key, so
        // the key is stored in another form and restored on read.
        String stored = Files.readString(Paths.get(System.getProperty("plusworkflow.home"), "config", "com.valdador.plugin-plus-ksef", "signed.json"));
        assertFalse(stored.contains("BEGIN"), stored);
        assertEquals(privateKey, bySignature.getQualifiedSignaturePrivateKey());
        KsefImportConfig byToken = tokenConfig(SELLER);
        // A config holding only tokenAuth defaults to the KSeF token method.
        assertEquals(KsefV2AuthenticationMethod.KSEF_TOKEN, byToken.getAuthenticationMethod());

        for (KsefImportConfig config : List.of(byToken, bySignature)) {
            AuthTokensPairDto tokens = api.getAuthTokens(client(config), config);
            assertNotNull(tokens.getRefreshToken());
            // Synchronized on server.state() so that reading accessTokens does not race the
            // server.
            synchronized (server.state()) {
                // Each access token maps to the NIP that authenticated, so both methods must come
                // out as the seller.
                assertEquals(SELLER, server.state().accessTokens.get(tokens.getAccessToken()));
            }
        }

        // The buyer's config carries the seller's token; the refusal code and message come from
        // the server.
        KsefImportConfig wrongToken = config("wrong-token", KsefServerFixture.v2Config(BUYER, "tokenAuth", "seller-token"));
        ApiException refused = assertThrows(ApiException.class, () -> accessToken(wrongToken));
        assertEquals(450, refused.getCode());
        assertTrue(refused.getMessage().contains("not a token of NIP " + BUYER), refused.getMessage());
        // The seller's certificate presented for the buyer's NIP is refused as well, with a
        // different code.
        KsefImportConfig wrongSigner = config("wrong-signer", KsefServerFixture.v2Config(BUYER, "authenticationMethod", "QUALIFIED_SIGNATURE",
                "qualifiedSignatureCertificate", certificate, "qualifiedSignaturePrivateKey", privateKey));
        assertEquals(460, assertThrows(ApiException.class, () -> accessToken(wrongSigner)).getCode());
    }

    @Test
    void aSentInvoiceHasItsStatusAndUpoInItsSession() throws Exception {
        KsefImportConfig seller = tokenConfig(SELLER);
        KSeFClient client = client(seller);
        // sendInvoice opens an online session itself and returns it together with the reference,
        // NIP, system type and tokens.
        SendInvoiceResponseV2 sent = api.sendInvoice(seller, KsefServerFixture.invoice(SELLER, BUYER, "FV/1", null, false));
        SessionInfoV2 session = sent.getSessionInfo();
        assertEquals(SELLER, session.getNip());
        assertEquals("TEST", session.getKsefSystemType());
        assertNotNull(session.getRefreshToken());

        // Listing by session reference and access token yields the single invoice sent in this
        // session.
        List<SessionInvoiceStatusResponse> documents = api.getOnlineSessionDocuments(client, session.getSessionReferenceNumber(), session.getAccessToken());
        assertEquals(1, documents.size());
        SessionInvoiceStatusResponse status = documents.get(0);
        // The reference returned by sending is the document's reference in the session listing,
        // which is how a status is tied to a sent invoice.
        assertEquals(sent.getExportReferenceNumber(), status.getReferenceNumber());
        assertEquals(200, status.getStatus().getCode());
        String upo = new String(api.getUPO(client, session.getSessionReferenceNumber(), status.getKsefNumber(), session.getAccessToken()), StandardCharsets.UTF_8);
        assertTrue(upo.contains("<NumerKSeFDokumentu>" + status.getKsefNumber() + "</NumerKSeFDokumentu>"), upo);

        // The session UPO is missing while the session is open and present once terminateSession
        // has returned; the per-invoice UPO above is available before that.
        assertFalse(api.isUpoGenerated(client, session.getSessionReferenceNumber(), session.getAccessToken()));
        api.terminateSession(client, session.getSessionReferenceNumber(), session.getAccessToken());
        assertTrue(api.isUpoGenerated(client, session.getSessionReferenceNumber(), session.getAccessToken()));

        // The seller sends an invoice that names the buyer as issuer; sending returns normally,
        // but the document is processed with code 410.
        SessionInfoV2 foreign = api.sendInvoice(seller, KsefServerFixture.invoice(BUYER, SELLER, "FV/2", null, false)).getSessionInfo();
        assertEquals(410, api.getOnlineSessionDocuments(client, foreign.getSessionReferenceNumber(), foreign.getAccessToken())
                .get(0).getStatus().getCode());
    }

    /** All pages of one page each, as the import jobs read them. */
    private static List<InvoiceMetadata> metadata(String nip, InvoiceQuerySubjectType subjectType, boolean withAttachment) throws Exception {
        KsefImportConfig config = tokenConfig(nip);
        KSeFClient client = client(config);
        String token = accessToken(config);
        List<InvoiceMetadata> all = new ArrayList<>();
        // Requests pages of size 1 from page 0 and stops after the first page whose hasMore is
        // false, so even an empty result costs one call.
        for (int page = 0; ; page++) {
            QueryInvoiceMetadataResponse response = api.getInvoiceMetadata(client, token, Date.from(FROM.toInstant()), Date.from(TO.toInstant()),
                    1, page, subjectType, withAttachment);
            all.addAll(response.getInvoices());
            if (!response.getHasMore()) {
                return all;
            }
        }
    }

    private static List<String> numbers(List<InvoiceMetadata> metadata) {
        return metadata.stream().map(InvoiceMetadata::getInvoiceNumber).collect(Collectors.toList());
    }

    @Test
    void metadataIsQueriedPageByPagePerSubjectTypeAndAttachmentFlag() throws Exception {
        // withAttachment splits the results for every subject type: false lists only invoices
        // without an attachment, and true only those with one.
        assertEquals(List.of("M/2", "M/3"), numbers(metadata(M_NIPS[0], InvoiceQuerySubjectType.SUBJECT1, false)));
        assertEquals(List.of("M/1"), numbers(metadata(M_NIPS[0], InvoiceQuerySubjectType.SUBJECT1, true)));
        List<InvoiceMetadata> bought = metadata(M_NIPS[1], InvoiceQuerySubjectType.SUBJECT2, false);
        assertEquals(List.of("M/2", "M/3"), numbers(bought));
        assertEquals(List.of("M/1"), numbers(metadata(M_NIPS[1], InvoiceQuerySubjectType.SUBJECT2, true)));
        // Only M/1 and M/2 name the third party, so SUBJECT3 never lists M/3.
        assertEquals(List.of("M/2"), numbers(metadata(M_NIPS[2], InvoiceQuerySubjectType.SUBJECT3, false)));
        assertEquals(List.of("M/1"), numbers(metadata(M_NIPS[2], InvoiceQuerySubjectType.SUBJECT3, true)));
        // The seller is never a buyer here, so SUBJECT2 is empty for it, and the loop still ends
        // after one page.
        assertEquals(List.of(), numbers(metadata(M_NIPS[0], InvoiceQuerySubjectType.SUBJECT2, false)));

        KsefImportConfig buyer = tokenConfig(M_NIPS[1]);
        // bought keeps sending order, so index 1 is M/3, and its download must equal the sent
        // bytes.
        assertArrayEquals(sentM.get("M/3"), api.getInvoice(client(buyer), bought.get(1).getKsefNumber(), accessToken(buyer)));
    }

    @Test
    void anExportIsDecryptedAndUnpackedAndATruncatedOneContinues() throws Exception {
        KsefImportConfig buyer = tokenConfig(M_NIPS[1]);
        KSeFClient client = client(buyer);
        String token = accessToken(buyer);
        // The encryptionInfo goes to the server with the export request, and the same
        // EncryptionData and service are passed to downloadAndProcessPackage to decrypt the parts.
        DefaultCryptographyService cryptographyService = new DefaultCryptographyService(client);
        EncryptionData encryptionData = cryptographyService.getEncryptionData();
        String reference = api.initiateInvoiceExport(client, token, FROM, TO, InvoiceQuerySubjectType.SUBJECT2, encryptionData.encryptionInfo());
        InvoiceExportStatus status = api.checkExportStatus(client, reference, token);
        InvoiceExportPackage exported = status.getPackageParts();
        // Three buyer invoices exceed the export limit of 2, so the package holds two, is marked
        // truncated, and is split into several parts by the small part size.
        assertEquals(2, exported.getInvoiceCount());
        assertTrue(exported.getIsTruncated());
        assertTrue(exported.getParts().size() > 1, "parts: " + exported.getParts().size());

        PackageProcessingResult result = api.downloadAndProcessPackage(client, status, encryptionData, cryptographyService);
        // The parts come back as metadata plus files keyed "<ksefNumber>.xml", and each file must
        // match the bytes sent.
        assertEquals(List.of("M/1", "M/2"), numbers(result.getInvoiceMetadataList()));
        assertEquals(2, result.getDownloadedFiles().size());
        for (InvoiceMetadata invoice : result.getInvoiceMetadataList()) {
            assertEquals(new String(sentM.get(invoice.getInvoiceNumber()), StandardCharsets.UTF_8),
                    result.getDownloadedFiles().get(invoice.getKsefNumber() + ".xml"));
        }

        EncryptionData next = cryptographyService.getEncryptionData();
        // The follow-up starts at lastPermanentStorageDate, which repeats M/2 and adds M/3, so a
        // caller continuing this way sees the boundary invoice twice.
        InvoiceExportStatus rest = api.checkExportStatus(client, api.initiateInvoiceExport(client, token, exported.getLastPermanentStorageDate(), TO,
                InvoiceQuerySubjectType.SUBJECT2, next.encryptionInfo()), token);
        assertFalse(rest.getPackageParts().getIsTruncated());
        assertEquals(List.of("M/2", "M/3"), numbers(api.downloadAndProcessPackage(client, rest, next, cryptographyService).getInvoiceMetadataList()));
    }

    @Test
    void aBatchSessionIsOpenedSentAndClosed() throws Exception {
        KsefImportConfig seller = tokenConfig(SELLER);
        KSeFClient client = client(seller);
        DefaultCryptographyService cryptographyService = new DefaultCryptographyService(client);
        EncryptionData encryptionData = cryptographyService.getEncryptionData();
        // fileId_2.xml is not an invoice, so the session lists it with 450 beside 200 for the real
        // invoice.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("fileId_1.xml", KsefServerFixture.invoice(SELLER, BUYER, "B/1", null, false));
        files.put("fileId_2.xml", "<NotAnInvoice/>".getBytes(StandardCharsets.UTF_8));
        byte[] zip = FilesUtil.createZip(files);
        List<BatchPartSendingInfo> parts = new ArrayList<>();
        // The batch file is declared as the whole zip, by its length and its SHA hash; the parts
        // are declared after splitting and encryption.
        var request = OpenBatchSessionRequestBuilder.create().withFormCode(SystemCode.FA_3, SchemaVersion.VERSION_1_0E, SessionValue.FA)
                .withOfflineMode(false).withBatchFile(zip.length, cryptographyService.getMetaData(zip).getHashSHA());
        // Each piece from splitZip is encrypted with the AES key and IV from encryptionData, then
        // its metadata and 1-based ordinal are recorded.
        for (byte[] part : FilesUtil.splitZip(2, zip)) {
            byte[] encrypted = cryptographyService.encryptBytesWithAES256(part, encryptionData.cipherKey(), encryptionData.cipherIv());
            parts.add(new BatchPartSendingInfo(encrypted, cryptographyService.getMetaData(encrypted), parts.size() + 1));
            // After the add, parts.size() is the new part's 1-based number, the same ordinal given
            // to BatchPartSendingInfo. The hash is of the encrypted bytes, not of the plain piece.
            request = request.addBatchFilePart(parts.size(), encrypted.length, parts.get(parts.size() - 1).getMetadata().getHashSHA());
        }
        // The symmetric key is sent only in its encrypted form, together with the IV.
        OpenBatchSessionRequest batchRequest = request.endBatchFile()
                .withEncryption(encryptionData.encryptionInfo().getEncryptedSymmetricKey(), encryptionData.encryptionInfo().getInitializationVector())
                .build();
        String token = accessToken(seller);

        // The order is open with the declared parts, upload the encrypted parts, then close;
        // per-file results are read after closing.
        OpenBatchSessionResponse opened = api.openBatchSession(client, seller, batchRequest);
        api.sendBatchParts(client, opened, parts);
        api.closeBatchSession(client, opened.getReferenceNumber(), token);

        assertEquals(Map.of("fileId_1.xml", 200, "fileId_2.xml", 450), api.getOnlineSessionDocuments(client, opened.getReferenceNumber(), token)
                .stream().collect(Collectors.toMap(SessionInvoiceStatusResponse::getInvoiceFileName, d -> d.getStatus().getCode())));
        // The batch session's UPO is ready as soon as closeBatchSession returns.
        assertTrue(api.isUpoGenerated(client, opened.getReferenceNumber(), token));
    }
}
