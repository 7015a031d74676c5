/*
 * Talks to the KSeF API v1 over HTTP. It authorises, opens token sessions, queries, downloads and
 * sends invoices, reads invoice status and UPO documents, and ends sessions, with most calls going
 * through the base class's executeRequest for JSON decoding and error mapping. getSession keeps a
 * static list of sessions keyed by NIP and system type, shared by every instance. A cached session
 * is checked through the status endpoint before reuse. Otherwise createNewSession asks for a
 * challenge, fills the token XML template with an RSA-encrypted token, posts it to InitToken and
 * then polls until the new session is active.
 */
package com.valdador.plugin.plusksef.api.v1.service;

import com.google.common.io.ByteStreams;
import com.google.common.io.Resources;
import com.valdador.plugin.plusksef.api.v1.enums.KsefV1SystemType;
import com.valdador.plugin.plusksef.api.v1.enums.SessionStatus;
import com.valdador.plugin.plusksef.api.v1.model.auth.AuthorisationChallengeRequest;
import com.valdador.plugin.plusksef.api.v1.model.auth.AuthorisationChallengeResponse;
import com.valdador.plugin.plusksef.api.v1.model.auth.ContextIdentifier;
import com.valdador.plugin.plusksef.api.v1.model.auth.InitSignedResponse;
import com.valdador.plugin.plusksef.api.v1.model.auth.ReferenceNumberStatus;
import com.valdador.plugin.plusksef.api.v1.model.invoice.InvoiceStatusResponse;
import com.valdador.plugin.plusksef.api.v1.model.invoice.SendInvoiceRequest;
import com.valdador.plugin.plusksef.api.v1.model.invoice.SendInvoiceResponse;
import com.valdador.plugin.plusksef.api.v1.model.query.InvoiceQueryRequest;
import com.valdador.plugin.plusksef.api.v1.model.query.InvoiceQueryResponse;
import com.valdador.plugin.plusksef.api.v1.model.session.SessionTerminateResponse;
import com.valdador.plugin.plusksef.api.v1.service.dto.SessionInfo;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.crypto.Cipher;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class KsEFServiceApiV1Impl extends BaseKsefService implements KSeFServiceApiV1 {

    /**
     * This logger is separate from the base class's private logger, so lines logged here carry
     * this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger(KsEFServiceApiV1Impl.class);
    public static final String RSA_ECB_PKCS_1_PADDING = "RSA/ECB/PKCS1Padding";

    /**
     * Resolves the classpath resources used here: the token request XML template and the
     * per-system public key files.
     */
    private static final ClassLoader CLASS_LOADER = KsEFServiceApiV1Impl.class.getClassLoader();

    private static final String TOKEN_REQUEST_TEMPLATE_PATH = "xml/InitSessionTokenRequest_template.xml";
    /**
     * getPublicKey swaps the placeholder for the system type enum's toString, so each system type
     * needs its own DER file under its own folder.
     */
    private static final String PUBLIC_KEY_PATH = "publickey/<SYSTEM_TYPE>/publicKey.der";

    /**
     * Media type for the InitToken body, which is the filled XML template as raw bytes rather than
     * JSON.
     */
    private static final MediaType OCTET = MediaType.get("application/octet-stream; charset=utf-8");

    private static final String RSA = "RSA";
    private static final String SHA_256 = "SHA-256";

    /**
     * Value put in the invoice hash's encoding field, matching the Base64 encoding of the SHA-256
     * digest in prepareSendInvoiceRequest.
     */
    private static final String BASE64 = "Base64";

    // In-memory cache of sessions, matched by NIP and KSeF system type
    private static final List<SessionInfo> activeSessions = new LinkedList<>();


    /**
     * One pattern serves two jobs: getInvoiceQueryRequest formats the query bounds with it, and
     * encryptAuthorizationToken parses the challenge timestamp with it, so changing it affects
     * both. XXX writes the offset as "+01:00", or "Z" at zero offset.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /**
     * First step of a new session: posts the context identifier. createNewSession uses the
     * challenge and timestamp from the response to fill the token request.
     */
    @Override
    public AuthorisationChallengeResponse authorisationChallenge(String ksefApiUrl, String vatNo, AuthorisationChallengeRequest.IdentifierType type) throws IOException, ApiException {
        AuthorisationChallengeRequest authorisationChallengeRequest = getAuthorisationChallengeRequest(vatNo, type);

        Request request = new Request.Builder()
                .url(ksefApiUrl + "/online/Session/AuthorisationChallenge")
                .method(POST, jsonRequestBody(authorisationChallengeRequest))
                .build();

        return executeRequest(request, AuthorisationChallengeResponse.class);
    }

    /**
     * Wraps the identifier and its type into the request's context identifier; createNewSession
     * always passes the NIP with type onip.
     */
    @NotNull
    private AuthorisationChallengeRequest getAuthorisationChallengeRequest(final String identifier,
                                                                           final AuthorisationChallengeRequest.IdentifierType identifierType) {
        return AuthorisationChallengeRequest.builder()
                .contextIdentifier(ContextIdentifier.builder()
                        .type(identifierType)
                        .identifier(identifier)
                        .build())
                .build();
    }

    /**
     * The body is the filled token request XML from getTokenRequestMessage. The response gives the
     * session token and the reference number that the status polling uses.
     */
    @Override
    public InitSignedResponse initToken(String ksefApiUrl, byte[] body) throws IOException, ApiException {
        Request request = new Request.Builder()
                .url(ksefApiUrl + "/online/Session/InitToken")
                .method(POST, octetRequestBody(body))
                .build();

        return executeRequest(request, InitSignedResponse.class);
    }

    /**
     * pageSize and offset go into the query string. The criteria are fixed to subject type
     * "subject2" and type "incremental", with only the acquisition timestamp bounds varying.
     */
    @Override
    public InvoiceQueryResponse invoiceQuery(final String ksefApiUrl,
                                             final String token,
                                             final Date dateFrom,
                                             final Date dateTo,
                                             final int pageSize,
                                             final int offset
    ) throws IOException, ApiException {
        InvoiceQueryRequest invoiceQueryRequest = getInvoiceQueryRequest("subject2", "incremental", dateFrom, dateTo);

        String endpoint = String.format("/online/Query/Invoice/Sync?PageSize=%d&PageOffset=%d", pageSize, offset);
        // This body only goes to the log; the request below builds its own body from the same
        // object.
        log.debug(jsonRequestBody(invoiceQueryRequest).toString());
        Request request = new Request.Builder()
                .url(ksefApiUrl + endpoint)
                .method(POST, jsonRequestBody(invoiceQueryRequest))
                .addHeader(TOKEN_HEADER_NAME, token)
                .build();

        return executeRequest(request, InvoiceQueryResponse.class);
    }

    /**
     * Both Dates are formatted with the shared dateFormat, so the thresholds use the JVM's default
     * time zone and carry its offset.
     */
    @NotNull
    private InvoiceQueryRequest getInvoiceQueryRequest(final String subjectType,
                                                       final String type,
                                                       final Date dateFrom,
                                                       final Date dateTo) {
        return InvoiceQueryRequest.builder()
                .queryCriteria(InvoiceQueryRequest.QueryCriteria.builder()
                        .subjectType(subjectType)
                        .type(type)
                        .acquisitionTimestampThresholdFrom(dateFormat.format(dateFrom))
                        .acquisitionTimestampThresholdTo(dateFormat.format(dateTo))
                        .build())
                .build();
    }

    /**
     * No method is set, so OkHttp sends a GET. The body comes back as raw bytes through
     * getDocumentByteArray instead of being decoded as JSON.
     */
    @Override
    @NotNull
    public byte[] getInvoice(String ksefApiUrl, String ksefReferenceNumber, String token) throws ApiException {
        // The KSeF reference number is put into the path without encoding.
        String endpoint = String.format("/online/Invoice/Get/%s", ksefReferenceNumber);
        Request request = new Request.Builder()
                .url(ksefApiUrl + endpoint)
                .addHeader(TOKEN_HEADER_NAME, token)
                .build();

        return getDocumentByteArray(request);
    }

    /**
     * Only the first cached entry matching both NIP and system type is considered. If its status
     * code is a success code of AUTHORISE or SECURITY, it is returned with no new authorisation.
     * Otherwise it is dropped and a new session is created. The new entry is added before the
     * activation wait, so on a timeout it stays cached and the next call checks its status again.
     */
    @Override
    public SessionInfo getSession(KsefImportConfig config) throws Exception {
        final Optional<SessionInfo> sessionInfo = activeSessions.stream()
                .filter(session -> session.getNip().equals(config.getNip()) && session.getKsefSystemType().equals(config.getKsefSystemType()))
                .findFirst();

        if (sessionInfo.isPresent()) {
            if (isSessionActive(config.getKsefUrl(), sessionInfo.get().getReferenceNumber())) {
                return sessionInfo.get();
            } else {
                activeSessions.remove(sessionInfo.get());
            }
        }

        SessionInfo newSessionInfo = createNewSession(config);
        activeSessions.add(newSessionInfo);

        // Waits up to 180 seconds, checking every 10 seconds, so at most 18 status requests are
        // made before ApiException.
        waitingForSessionActivation(config.getKsefUrl(), newSessionInfo.getReferenceNumber(), 3 * 60);

        return newSessionInfo;
    }

    /**
     * Three calls in order: challenge, then the token message built from that challenge, then
     * InitToken. The system type string must equal a KsefV1SystemType constant name, or valueOf
     * throws IllegalArgumentException. getBytes() uses the platform default charset here.
     */
    private SessionInfo createNewSession(KsefImportConfig config) throws Exception {
        log.info("Generate new SessionToken");
        AuthorisationChallengeResponse authorisationChallengeResponse = authorisationChallenge(config.getKsefUrl(), config.getNip(), AuthorisationChallengeRequest.IdentifierType.onip);
        String tokenRequestMessage = getTokenRequestMessage(authorisationChallengeResponse.getChallenge(),
                authorisationChallengeResponse.getTimestamp(),
                config.getNip(),
                config.getTokenAuth(),
                KsefV1SystemType.valueOf(config.getKsefSystemType()));
        InitSignedResponse initSignedResponse = initToken(config.getKsefUrl(), tokenRequestMessage.getBytes());
        return SessionInfo.builder()
                .nip(config.getNip())
                .sessionToken(initSignedResponse.getSessionToken().getToken())
                .referenceNumber(initSignedResponse.getReferenceNumber())
                .ksefSystemType(config.getKsefSystemType())
                .build();
    }

    /**
     * No method is set, so the terminate call is a GET carrying only the session token header.
     */
    @Override
    public SessionTerminateResponse terminateSession(String ksefApiUrl, String token) throws IOException, ApiException {
        Request request = new Request.Builder()
                .url(ksefApiUrl + "/online/Session/Terminate")
                .addHeader(TOKEN_HEADER_NAME, token)
                .build();

        return executeRequest(request, SessionTerminateResponse.class);
    }

    /**
     * Sleeps 5 seconds before each check and tests the elapsed time before each sleep. With
     * maxSeconds 12 the checks happen at 5, 10 and 15 seconds, and then it throws. With maxSeconds
     * 0 or less it throws at once without any request.
     */
    @Override
    public void waitingForUPOGenerated(String ksefUrl, String referenceNumber, int maxSeconds) throws IOException, ApiException, InterruptedException {
        int totalWaitTimeInSec = 0;
        int singleWaitingTime = 5;
        while (totalWaitTimeInSec < maxSeconds) {
            Thread.sleep(singleWaitingTime * 1000L);
            totalWaitTimeInSec = totalWaitTimeInSec + singleWaitingTime;
            if (getReferenceNumberStatus(ksefUrl, referenceNumber).getProcessingCode()
                    == SessionStatus.GENERATE_UPO.getSuccessStatus()) {
                return;
            }
        }
        throw new ApiException("Session activation timed out");
    }

    /**
     * One status check with no waiting. The upo field is Base64-decoded, and a null status or
     * blank upo gives an empty Optional. Input that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    @Override
    public Optional<byte[]> getUPO(String ksefApiUrl, String referenceNumber) throws IOException, ApiException {
        final ReferenceNumberStatus referenceNumberStatus = getReferenceNumberStatus(ksefApiUrl, referenceNumber);
        if (referenceNumberStatus != null && ! StringUtils.isBlank(referenceNumberStatus.getUpo())) {
            return Optional.of(Base64.getDecoder().decode(referenceNumberStatus.getUpo()));
        }
        return Optional.empty();
    }

    /**
     * String.replace swaps every occurrence of each marker. The token marker gets the
     * RSA-encrypted token, built from the same timestamp that fills the timestamp marker.
     */
    private String getTokenRequestMessage(String challenge, String timestamp, String nip, String authToken, KsefV1SystemType systemType) throws Exception {
        URL tokenRequestXmlUrl = CLASS_LOADER.getResource(TOKEN_REQUEST_TEMPLATE_PATH);
        return Resources.toString(tokenRequestXmlUrl, StandardCharsets.UTF_8)
                .replace("timestamp_to_replace", timestamp)
                .replace("challenge_to_replace", challenge)
                .replace("identifier_to_replace", nip)
                .replace("token_to_replace", encryptAuthorizationToken(timestamp, authToken, getPublicKey(systemType)));
    }

    /**
     * Treats a session as active only when the processing code equals the success status of
     * AUTHORISE or of SECURITY; any other code means not active.
     */
    private boolean isSessionActive(String ksefUrl, String referenceNumber) throws IOException, ApiException {
        int processingCode = getReferenceNumberStatus(ksefUrl, referenceNumber).getProcessingCode();
        return processingCode == SessionStatus.AUTHORISE.getSuccessStatus()
                || processingCode == SessionStatus.SECURITY.getSuccessStatus();
    }

    /**
     * Same loop shape as waitingForUPOGenerated but with 10-second steps. It sleeps before the
     * first check, so even a session that is already active costs one 10-second pause.
     */
    private void waitingForSessionActivation(String ksefUrl, String referenceNumber, int maxSeconds) throws InterruptedException, IOException, ApiException {
        int totalWaitingTimeInSec = 0;
        int singleWaitingTime = 10;
        while (totalWaitingTimeInSec < maxSeconds) {
            Thread.sleep(singleWaitingTime * 1000L);
            totalWaitingTimeInSec = totalWaitingTimeInSec + singleWaitingTime;
            if (isSessionActive(ksefUrl, referenceNumber)) {
                return;
            }
        }
        throw new ApiException("Session activation timed out");
    }

    /**
     * The key file is read and parsed again on every call, with no caching. X509EncodedKeySpec
     * expects DER-encoded SubjectPublicKeyInfo bytes.
     */
    private PublicKey getPublicKey(KsefV1SystemType systemType) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        URL url = CLASS_LOADER.getResource(PUBLIC_KEY_PATH.replace("<SYSTEM_TYPE>", systemType.toString()));
        byte[] keyBytes = Resources.toByteArray(url);
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        return keyFactory.generatePublic(x509EncodedKeySpec);
    }

    /**
     * The status endpoint is called without the session token header; the reference number alone
     * picks the session or invoice.
     */
    private ReferenceNumberStatus getReferenceNumberStatus(String ksefApiUrl, String referenceNumber) throws IOException, ApiException {
        String endpoint = String.format("/common/Status/%s", referenceNumber);
        Request request = new Request.Builder()
                .url(ksefApiUrl + endpoint)
                .build();

        return executeRequest(request, ReferenceNumberStatus.class);
    }

    @NotNull
    private RequestBody octetRequestBody(byte[] body) {
        return RequestBody.create(body, OCTET);
    }

    /**
     * Request for get document from byte array from {@link InputStream}
     */
    private byte[] getDocumentByteArray(Request request) throws ApiException {
        // Unlike executeRequest, this path does not parse an error body. A failed status gives the
        // HTTP code and reason phrase, and an IOException is wrapped in ApiException.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new ApiException(UNSUCCESSFUL_RESPONSE_MSG, response.code(), response.message());
            }
            if (response.body() != null) {
                try (InputStream is = response.body().byteStream()) {
                    return ByteStreams.toByteArray(is);
                }
            } else {
                // A response with no body gives an empty array rather than null, which keeps the
                // @NotNull contract on getInvoice.
                return new byte[0];
            }
        } catch (IOException ex) {
            throw new ApiException(ex);
        }
    }

    /**
     * The plaintext is the auth token, a pipe and the challenge time as epoch milliseconds. For
     * example, token "abc" and a timestamp that parses to 1000 ms give "abc|1000". PKCS#1 v1.5
     * padding limits the plaintext to the key size in bytes minus 11. The ciphertext is returned
     * as standard Base64.
     */
    @Override
    public String encryptAuthorizationToken(String challengeTime, String tokenAuth, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS_1_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        Date challengeTimeStamp = dateFormat.parse(challengeTime);
        byte[] message = (tokenAuth + "|" + challengeTimeStamp.getTime()).getBytes(StandardCharsets.UTF_8);
        byte[] messageEncrypted = cipher.doFinal(message);
        return Base64.getEncoder().encodeToString(messageEncrypted);
    }

    /**
     * The invoice goes in a JSON body by PUT, using the session token. The hash and Base64 payload
     * come from prepareSendInvoiceRequest.
     */
    @Override
    public SendInvoiceResponse sendInvoice(String ksefApiUrl, String token, byte[] invoiceBytes) throws IOException, ApiException {
        SendInvoiceRequest invoiceRequest = prepareSendInvoiceRequest(invoiceBytes);

        Request request = new Request.Builder()
                .url(ksefApiUrl + "/online/Invoice/Send")
                .method(PUT, jsonRequestBody(invoiceRequest))
                .addHeader(TOKEN_HEADER_NAME, token)
                .build();

        return executeRequest(request, SendInvoiceResponse.class);
    }

    /**
     * Sets the accept header to application/json explicitly.
     */
    @Override
    public InvoiceStatusResponse loadInvoiceStatus(String ksefApiUrl, String token, String invoiceElementReferenceNumber) throws IOException, ApiException {
        String endpoint = String.format("/online/Invoice/Status/%s", invoiceElementReferenceNumber);
        Request request = new Request.Builder()
                .url(ksefApiUrl + endpoint)
                .addHeader(TOKEN_HEADER_NAME, token)
                .addHeader(ACCEPT, APPLICATION_JSON)
                .build();

        return executeRequest(request, InvoiceStatusResponse.class);
    }

    /**
     * Prepare send invoice request as API required
     *
     * @param invoiceBytes invoice xml bytes
     * @return prepared {@link SendInvoiceRequest}
     * @throws IllegalStateException with no SHA-256 checksum calculation algorithm on environmental
     */
    private SendInvoiceRequest prepareSendInvoiceRequest(byte[] invoiceBytes) {
        // The size, the SHA-256 digest and the Base64 payload are all taken from the same raw
        // bytes, so they stay consistent. For example, a 3-byte invoice gives fileSize 3 and a
        // 4-character invoiceBody.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(SHA_256);
            byte[] digest = messageDigest.digest(invoiceBytes);
            String digestBase64 = Base64.getEncoder().encodeToString(digest);
            String contentBase64 = Base64.getEncoder().encodeToString(invoiceBytes);

            return SendInvoiceRequest.builder()
                    .invoiceHash(SendInvoiceRequest.InvoiceHash.builder()
                            .fileSize(invoiceBytes.length)
                            .hashSHA(SendInvoiceRequest.InvoiceHash.HashSHA.builder()
                                    .algorithm(SHA_256)
                                    .encoding(BASE64)
                                    .value(digestBase64)
                                    .build())
                            .build())
                    .invoicePayload(SendInvoiceRequest.InvoicePayload.builder()
                            .type("plain")
                            .invoiceBody(contentBase64)
                            .build())
                    .build();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No SHA-256 checksum calculation algorithm ", e);
        }
    }
}
