/*
 * Wraps the KSeF v2 SDK client for sign-in, online invoice sending, metadata queries, exports,
 * batch sessions and UPO downloads. Each call takes a KSeFClient built by initKsefClient and,
 * apart from the methods that sign in themselves, an access token from getAuthTokens. Sign-in
 * starts either a KSeF-token or a qualified-signature authentication, then polls its status
 * through the shared awaitStatus loop before redeeming the access and refresh token pair. Exports
 * run initiateInvoiceExport, then checkExportStatus, then downloadAndProcessPackage; the last
 * decrypts with an EncryptionData's cipher key and IV, so it must be the one whose encryptionInfo
 * went into the export request. The class keeps no per-call state, only constants and one shared
 * Jackson mapper.
 */
package com.valdador.plugin.plusksef.api.v2.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valdador.plugin.plusksef.api.v2.enums.KsefV2AuthenticationMethod;
import com.valdador.plugin.plusksef.api.v2.services.dto.AuthTokensPairDto;
import com.valdador.plugin.plusksef.api.v2.services.dto.PackageProcessingResult;
import com.valdador.plugin.plusksef.api.v2.services.dto.SendInvoiceResponseV2;
import com.valdador.plugin.plusksef.api.v2.services.dto.SessionInfoV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import pl.akmf.ksef.sdk.api.DefaultKsefClient;
import pl.akmf.ksef.sdk.api.builders.session.OpenOnlineSessionRequestBuilder;
import pl.akmf.ksef.sdk.api.builders.session.SendInvoiceOnlineSessionRequestBuilder;
import pl.akmf.ksef.sdk.api.services.DefaultCryptographyService;
import pl.akmf.ksef.sdk.api.services.DefaultSignatureService;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.StatusInfo;
import pl.akmf.ksef.sdk.client.model.auth.AuthKsefTokenRequest;
import pl.akmf.ksef.sdk.client.model.auth.AuthOperationStatusResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthStatus;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationChallengeResponse;
import pl.akmf.ksef.sdk.client.model.auth.ContextIdentifier;
import pl.akmf.ksef.sdk.client.model.auth.SignatureResponse;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateRange;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateType;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryFilters;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;
import pl.akmf.ksef.sdk.system.FilesUtil;

@Service
public class KSeFServiceApiV2Impl implements KSeFServiceApiV2 {

    /**
     * Entry name of the package's metadata listing. It is parsed into the invoice metadata list
     * instead of being returned among the invoice files.
     */
    private static final String METADATA_FILE = "_metadata.json";
    /**
     * Page size asked for when listing a session's invoices. Paging goes on by continuation token,
     * so this only sets the number of round trips; with full pages, 250 invoices take three calls.
     */
    private static final int SESSION_INVOICES_PAGE_SIZE = 100;
    /**
     * Authentication and exports are polled every POLL_INTERVAL_MS, for at most about 5 minutes.
     */
    private static final long POLL_INTERVAL_MS = 500;
    /**
     * 600 reads with 599 sleeps of 500 ms between them give about 299.5 seconds of waiting, plus
     * the time the calls themselves take.
     */
    private static final int MAX_POLLS = 600;

    /**
     * Used only to read the export package's metadata file. Unknown properties are skipped and
     * unknown enum values become null, so added fields or values do not fail the parse.
     * JavaTimeModule lets it read java.time dates.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);

    @Override
    public DefaultKsefClient initKsefClient(String baseUri, String suffixUri, String qrUri) {
        // Base and suffix are joined with one slash, so neither should bring its own slash to the
        // join; "a/" and "v2" would give "a//v2".
        return new DefaultKsefClient(baseUri + "/" + suffixUri);
    }

    @Override
    public AuthTokensPairDto getAuthTokens(KSeFClient ksefClient, KsefImportConfig ksefConfig) throws Exception {
        // Only the qualified-signature method takes its own path; every other method, including an
        // unset one, falls through to KSeF-token authentication.
        if (ksefConfig.getAuthenticationMethod() == KsefV2AuthenticationMethod.QUALIFIED_SIGNATURE) {
            return authenticateWithQualifiedSignature(ksefClient, ksefConfig);
        }
        // Fails with IllegalArgumentException when the token is null or blank, before any network
        // call.
        Assert.hasText(ksefConfig.getTokenAuth(), "No KSeF token in configuration " + ksefConfig.getConfigId());
        AuthenticationChallengeResponse challenge = ksefClient.getAuthChallenge();
        // The token is encrypted together with the challenge timestamp, converted to an Instant,
        // and the result is sent Base64-encoded.
        byte[] encryptedToken = new DefaultCryptographyService(ksefClient)
                .encryptKsefTokenWithRSAUsingPublicKey(ksefConfig.getTokenAuth(), challenge.getTimestamp().toInstant());
        // The request carries the challenge string, the configured NIP as context and the
        // encrypted token; redeem then waits for the started authentication to finish.
        return redeem(ksefClient, ksefClient.authenticateByKSeFToken(new AuthKsefTokenRequest(challenge.getChallenge(),
                new ContextIdentifier(ContextIdentifier.IdentifierType.NIP, ksefConfig.getNip()),
                Base64.getEncoder().encodeToString(encryptedToken))));
    }

    /**
     * Signs an AuthTokenRequest for the configured NIP with the configured certificate (PEM) and
     * its PKCS#8 private key (PEM).
     */
    @Override
    public AuthTokensPairDto authenticateWithQualifiedSignature(KSeFClient ksefClient, KsefImportConfig ksefConfig) throws Exception {
        // Both PEM values are required; a blank one fails with IllegalArgumentException before any
        // parsing or network call.
        Assert.hasText(ksefConfig.getQualifiedSignatureCertificate(), "No signature certificate in configuration " + ksefConfig.getConfigId());
        Assert.hasText(ksefConfig.getQualifiedSignaturePrivateKey(), "No signature private key in configuration " + ksefConfig.getConfigId());
        // The PEM text is read as ASCII bytes, and CertificateFactory accepts the PEM armour
        // directly.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(ksefConfig.getQualifiedSignatureCertificate().getBytes(StandardCharsets.US_ASCII)));
        // The regex strips the BEGIN and END armour lines, and the MIME decoder skips line breaks,
        // leaving the DER bytes of the PKCS#8 key. The key algorithm comes from the certificate's
        // public key, e.g. RSA or EC, so the key and the certificate must be of the same type.
        PrivateKey privateKey = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(ksefConfig.getQualifiedSignaturePrivateKey().replaceAll("-----[^-]+-----", ""))));
        // The challenge is fetched right here, just before signing, so each signed request carries
        // the challenge of this attempt.
        String request = "<AuthTokenRequest xmlns=\"http://ksef.mf.gov.pl/auth/token/2.0\"><Challenge>" + ksefClient.getAuthChallenge().getChallenge()
                + "</Challenge><ContextIdentifier><Nip>" + ksefConfig.getNip() + "</Nip></ContextIdentifier>"
                + "<SubjectIdentifierType>certificateSubject</SubjectIdentifierType></AuthTokenRequest>";
        // The XML is signed as UTF-8 bytes with the certificate and key, and the signed document
        // is submitted as text.
        String signedRequest = new DefaultSignatureService().sign(request.getBytes(StandardCharsets.UTF_8), certificate, privateKey);
        return redeem(ksefClient, ksefClient.submitAuthTokenRequest(signedRequest, false));
    }

    /**
     * Waits until the started authentication succeeds and exchanges it for the token pair.
     */
    private static AuthTokensPairDto redeem(KSeFClient ksefClient, SignatureResponse started) throws Exception {
        // The same authentication token both polls the status and redeems the pair, so it is taken
        // from the start response first.
        String authenticationToken = started.getAuthenticationToken().getToken();
        awaitStatus("KSeF authentication", () -> ksefClient.getAuthStatus(started.getReferenceNumber(), authenticationToken), AuthStatus::getStatus);
        // Reached only after status 200; awaitStatus throws on 400 or above and on timeout, so no
        // redeem is tried then.
        AuthOperationStatusResponse tokens = ksefClient.redeemToken(authenticationToken);
        return new AuthTokensPairDto(tokens.getAccessToken().getToken(), tokens.getRefreshToken().getToken());
    }

    /**
     * Reads the status until it is 200 (returned) or 400 and above (thrown with KSeF's description).
     */
    private static <T> T awaitStatus(String operation, Callable<T> read, Function<T, StatusInfo> status) throws Exception {
        // The counter starts at 1, so the limit check throws after exactly MAX_POLLS reads, with
        // no sleep after the last one.
        for (int poll = 1; ; poll++) {
            T response = read.call();
            StatusInfo info = status.apply(response);
            // A missing status or code counts as 0, which keeps polling like any other code below
            // 400 except 200, e.g. 100 or 300.
            int code = info == null || info.getCode() == null ? 0 : info.getCode();
            if (code == 200) {
                return response;
            }
            // Ends the wait at once. info cannot be null here, since a null info yields code 0.
            // The message joins the operation, the code, the description and any details.
            if (code >= 400) {
                throw new ApiException(code, operation + " failed with status " + code + ": " + info.getDescription()
                        + (info.getDetails() == null ? "" : " " + info.getDetails()), null);
            }
            if (poll >= MAX_POLLS) {
                throw new ApiException(operation + " not finished, last status " + code);
            }
            // Sleeps only between reads; an interrupt surfaces as InterruptedException to the
            // caller, and checkExportStatus converts it.
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    /**
     * Signs in, opens an online session for FA(3) invoices and sends the invoice in it; the session
     * stays open. The export reference number is the reference of the sent invoice.
     */
    @Override
    public SendInvoiceResponseV2 sendInvoice(KsefImportConfig ksefConfig, byte[] invoiceContent) throws Exception {
        // A new client and a fresh sign-in for every send; no tokens are cached between sends.
        KSeFClient ksefClient = initKsefClient(ksefConfig.getKsefUrl(), ksefConfig.getKsefSuffixUri(), ksefConfig.getKsefQrUri());
        AuthTokensPairDto tokens = getAuthTokens(ksefClient, ksefConfig);
        CryptographyService cryptographyService = new DefaultCryptographyService(ksefClient);
        // One key and IV serve twice: the encrypted key and the IV open the session, and the raw
        // key and IV encrypt the invoice. Both must therefore come from this single
        // EncryptionData.
        EncryptionData encryptionData = cryptographyService.getEncryptionData();
        String sessionReferenceNumber = ksefClient.openOnlineSession(OpenOnlineSessionRequestBuilder.create()
                .withFormCode(SystemCode.FA_3, SchemaVersion.VERSION_1_0E, SessionValue.FA)
                .withEncryption(encryptionData.encryptionInfo().getEncryptedSymmetricKey(), encryptionData.encryptionInfo().getInitializationVector())
                .build(), tokens.getAccessToken()).getReferenceNumber();
        byte[] encryptedInvoice = cryptographyService.encryptBytesWithAES256(invoiceContent, encryptionData.cipherKey(), encryptionData.cipherIv());
        // Hash and size are taken of both the plain invoice and its ciphertext, because the send
        // request declares both pairs.
        FileMetadata invoiceMetadata = cryptographyService.getMetaData(invoiceContent);
        FileMetadata encryptedMetadata = cryptographyService.getMetaData(encryptedInvoice);
        String invoiceReferenceNumber = ksefClient.onlineSessionSendInvoice(sessionReferenceNumber, SendInvoiceOnlineSessionRequestBuilder.create()
                .withInvoiceHash(invoiceMetadata.getHashSHA())
                .withInvoiceSize(invoiceMetadata.getFileSize())
                .withEncryptedInvoiceHash(encryptedMetadata.getHashSHA())
                .withEncryptedInvoiceSize(encryptedMetadata.getFileSize())
                .withEncryptedInvoiceContent(Base64.getEncoder().encodeToString(encryptedInvoice))
                .withOfflineMode(false)
                .build(), tokens.getAccessToken()).getReferenceNumber();
        // The result keeps both tokens and the session reference, since the session is left open
        // and later status, UPO and closing calls need them.
        return new SendInvoiceResponseV2(new SessionInfoV2(ksefConfig.getNip(), ksefConfig.getKsefSystemType(), tokens.getAccessToken(),
                tokens.getRefreshToken(), sessionReferenceNumber), invoiceReferenceNumber);
    }

    /**
     * Queries by permanent storage date (UTC), the date callers continue from.
     */
    @Override
    public QueryInvoiceMetadataResponse getInvoiceMetadata(KSeFClient ksefClient, String accessToken, Date dateFrom, Date dateTo,
                                                           int pageSize, int pageOffset, InvoiceQuerySubjectType invoiceQuerySubjectType,
                                                           boolean withAttachment) throws ApiException {
        // A null date is passed on as null; the other end of the range is unaffected.
        InvoiceQueryFilters filters = new InvoiceQueryFilters(invoiceQuerySubjectType,
                new InvoiceQueryDateRange(InvoiceQueryDateType.PERMANENT_STORAGE, utc(dateFrom), utc(dateTo)), withAttachment);
        // The SDK takes the offset before the size, the reverse of this method's parameter order.
        return ksefClient.queryInvoiceMetadata(pageOffset, pageSize, filters, accessToken);
    }

    private static OffsetDateTime utc(Date date) {
        // The Date's epoch milliseconds are kept and shown at offset zero; 01:00 at UTC+1 becomes
        // 00:00Z, the same instant.
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atOffset(ZoneOffset.UTC);
    }

    @Override
    public List<SessionInvoiceStatusResponse> getOnlineSessionDocuments(KSeFClient ksefClient, String referenceNumber, String accessToken)
            throws ApiException {
        List<SessionInvoiceStatusResponse> documents = new ArrayList<>();
        String continuationToken = null;
        // Pages are fetched until the continuation token is null. A null page also stops the loop,
        // and a page without an invoice list adds nothing but still moves on to its continuation
        // token.
        do {
            SessionInvoicesResponse page = ksefClient.getSessionInvoices(referenceNumber, continuationToken, SESSION_INVOICES_PAGE_SIZE, accessToken);
            if (page == null) {
                break;
            }
            if (page.getInvoices() != null) {
                documents.addAll(page.getInvoices());
            }
            continuationToken = page.getContinuationToken();
        } while (continuationToken != null);
        // All pages' invoices, in the order returned; the list is empty when the first page is
        // null or holds none.
        return documents;
    }

    @Override
    public void terminateSession(KSeFClient ksefClient, String referenceNumber, String accessToken) throws ApiException {
        // Closes an online session, such as the one sendInvoice leaves open, with an access token
        // valid for it.
        ksefClient.closeOnlineSession(referenceNumber, accessToken);
    }

    @Override
    public boolean isUpoGenerated(KSeFClient ksefClient, String referenceNumber, String accessToken) throws ApiException {
        SessionStatusResponse status = ksefClient.getSessionStatus(referenceNumber, accessToken);
        // True only when the session status code is 200 and the UPO has at least one page.
        // Comparing through Integer.valueOf avoids unboxing a null code, and any null along the
        // chain gives false instead of an exception.
        return status != null && status.getStatus() != null && Integer.valueOf(200).equals(status.getStatus().getCode())
                && status.getUpo() != null && status.getUpo().getPages() != null && !status.getUpo().getPages().isEmpty();
    }

    @Override
    public byte[] getInvoice(KSeFClient ksefClient, String ksefNumber, String accessToken) throws ApiException {
        return ksefClient.getInvoice(ksefNumber, accessToken);
    }

    @Override
    public byte[] getUPO(KSeFClient ksefClient, String referenceNumber, String ksefInvoiceNumber, String accessToken) throws ApiException {
        // The UPO of one invoice in the session, looked up by its KSeF number rather than by the
        // session's own reference.
        return ksefClient.getSessionInvoiceUpoByKsefNumber(referenceNumber, ksefInvoiceNumber, accessToken);
    }

    /**
     * The caller passes no token, so this signs in with the configuration.
     */
    @Override
    public OpenBatchSessionResponse openBatchSession(KSeFClient ksefClient, KsefImportConfig ksefConfig, OpenBatchSessionRequest batchRequest)
            throws Exception {
        // The access token used to open the session is not returned, so a later closeBatchSession
        // needs one from its own getAuthTokens call.
        return ksefClient.openBatchSession(batchRequest, getAuthTokens(ksefClient, ksefConfig).getAccessToken());
    }

    @Override
    public void sendBatchParts(KSeFClient ksefClient, OpenBatchSessionResponse openBatchSessionResponse, List<BatchPartSendingInfo> encryptedParts)
            throws ApiException {
        // The open response goes through unchanged together with the already encrypted parts; this
        // step takes no token.
        ksefClient.sendBatchParts(openBatchSessionResponse, encryptedParts);
    }

    @Override
    public void closeBatchSession(KSeFClient ksefClient, String referenceNumber, String accessToken) throws ApiException {
        ksefClient.closeBatchSession(referenceNumber, accessToken);
    }

    @Override
    public String initiateInvoiceExport(KSeFClient ksefClient, String accessToken, OffsetDateTime startDate, OffsetDateTime endDate,
                                        InvoiceQuerySubjectType invoiceSubjectType, EncryptionInfo encryptionInfo) throws ApiException {
        // The same permanent-storage range as getInvoiceMetadata, but with the dates already as
        // OffsetDateTime and the attachment filter left null.
        InvoiceQueryFilters filters = new InvoiceQueryFilters(invoiceSubjectType,
                new InvoiceQueryDateRange(InvoiceQueryDateType.PERMANENT_STORAGE, startDate, endDate), null);
        // Only the operation's reference number comes back; it is the argument for
        // checkExportStatus.
        return ksefClient.initAsyncQueryInvoice(new InvoiceExportRequest(encryptionInfo, filters), accessToken).getReferenceNumber();
    }

    /**
     * Waits until the export is ready, since the caller reads its package at once; failures are
     * thrown unchecked.
     */
    @Override
    public InvoiceExportStatus checkExportStatus(KSeFClient ksefClient, String invoiceExportOperationReferenceNumber, String accessToken) {
        try {
            // Returns the response from the read that reported 200, whose package parts
            // downloadAndProcessPackage then reads.
            return awaitStatus("KSeF export " + invoiceExportOperationReferenceNumber,
                    () -> ksefClient.checkStatusAsyncQueryInvoice(invoiceExportOperationReferenceNumber, accessToken), InvoiceExportStatus::getStatus);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for KSeF export " + invoiceExportOperationReferenceNumber, e);
        } catch (Exception e) {
            // Every other failure, including a status of 400 or more and a timeout, becomes an
            // IllegalStateException with the same message.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Downloads the parts in ordinal order, decrypts each, joins and unzips them.
     */
    @Override
    public PackageProcessingResult downloadAndProcessPackage(KSeFClient ksefClient, InvoiceExportStatus operationStatus, EncryptionData encryptionData,
                                                             CryptographyService cryptographyService) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Copied before sorting so the status object's own list is not reordered. Order matters
        // because the decrypted pieces are concatenated and then unzipped as one archive.
        List<InvoicePackagePart> parts = new ArrayList<>(operationStatus.getPackageParts().getParts());
        parts.sort(Comparator.comparingInt(InvoicePackagePart::getOrdinalNumber));
        for (InvoicePackagePart part : parts) {
            // Each part is decrypted on its own with the same key and IV, and its plain bytes are
            // appended in sequence.
            zip.write(cryptographyService.decryptBytesWithAES256(ksefClient.downloadPackagePart(part), encryptionData.cipherKey(), encryptionData.cipherIv()));
        }
        Map<String, String> files = new LinkedHashMap<>();
        List<InvoiceMetadata> metadata = null;
        // The metadata entry is parsed, and every other entry is decoded as UTF-8 text keyed by
        // its entry name, in the order unzip returns them.
        for (Map.Entry<String, byte[]> entry : FilesUtil.unzip(zip.toByteArray()).entrySet()) {
            if (METADATA_FILE.equals(entry.getKey())) {
                metadata = OBJECT_MAPPER.readValue(entry.getValue(), QueryInvoiceMetadataResponse.class).getInvoices();
            } else {
                files.put(entry.getKey(), new String(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        // A package without the metadata file gives an empty list rather than null.
        return new PackageProcessingResult(files, metadata == null ? List.of() : metadata);
    }
}
