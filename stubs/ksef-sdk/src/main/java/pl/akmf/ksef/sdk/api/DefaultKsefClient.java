/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.auth.AuthKsefTokenRequest;
import pl.akmf.ksef.sdk.client.model.auth.AuthOperationStatusResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthStatus;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationChallengeResponse;
import pl.akmf.ksef.sdk.client.model.auth.PublicKeyCertificate;
import pl.akmf.ksef.sdk.client.model.auth.SignatureResponse;
import pl.akmf.ksef.sdk.client.model.invoice.InitAsyncInvoicesQueryResponse;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryFilters;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.EntityAuthorizationPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.EuEntityPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.PersonPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryEntityAuthorizationPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryEntityRolesResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryEuEntityPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryPersonPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryPersonalGrantRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.QueryPersonalGrantResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.QuerySubunitPermissionsResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.SubordinateEntityRolesQueryRequest;
import pl.akmf.ksef.sdk.client.model.permission.search.SubordinateEntityRolesQueryResponse;
import pl.akmf.ksef.sdk.client.model.permission.search.SubunitPermissionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.session.OpenOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.OpenOnlineSessionResponse;
import pl.akmf.ksef.sdk.client.model.session.SendInvoiceOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.SendInvoiceResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;
import pl.akmf.ksef.sdk.client.model.session.batch.PartUploadRequest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** KSeF API v2 over HTTP; the base URL ends with the version, e.g. {@code https://api-test.ksef.mf.gov.pl/v2}. */
public class DefaultKsefClient implements KSeFClient {
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private static final String JSON = "application/json";

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(30)).build();
    private final String apiBaseUrl;

    public DefaultKsefClient(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl.replaceAll("/+$", "");
    }

    @Override
    public AuthenticationChallengeResponse getAuthChallenge() throws ApiException {
        return call("POST", "/auth/challenge", null, null, AuthenticationChallengeResponse.class);
    }

    @Override
    public List<PublicKeyCertificate> retrievePublicKeyCertificate() throws ApiException {
        return List.of(call("GET", "/security/public-key-certificates", null, null, PublicKeyCertificate[].class));
    }

    @Override
    public SignatureResponse authenticateByKSeFToken(AuthKsefTokenRequest request) throws ApiException {
        return call("POST", "/auth/ksef-token", request, null, SignatureResponse.class);
    }

    @Override
    public SignatureResponse submitAuthTokenRequest(String signedXml, boolean verifyCertificateChain) throws ApiException {
        byte[] body = send("POST", apiBaseUrl + "/auth/xades-signature?verifyCertificateChain=" + verifyCertificateChain,
                signedXml.getBytes(StandardCharsets.UTF_8), "application/xml", null, Map.of());
        return read(body, SignatureResponse.class);
    }

    @Override
    public AuthStatus getAuthStatus(String referenceNumber, String authenticationToken) throws ApiException {
        return call("GET", "/auth/" + referenceNumber, null, authenticationToken, AuthStatus.class);
    }

    @Override
    public AuthOperationStatusResponse redeemToken(String authenticationToken) throws ApiException {
        return call("POST", "/auth/token/redeem", null, authenticationToken, AuthOperationStatusResponse.class);
    }

    @Override
    public OpenOnlineSessionResponse openOnlineSession(OpenOnlineSessionRequest request, String accessToken) throws ApiException {
        return call("POST", "/sessions/online", request, accessToken, OpenOnlineSessionResponse.class);
    }

    @Override
    public SendInvoiceResponse onlineSessionSendInvoice(String sessionReferenceNumber, SendInvoiceOnlineSessionRequest request,
                                                        String accessToken) throws ApiException {
        return call("POST", "/sessions/online/" + sessionReferenceNumber + "/invoices", request, accessToken, SendInvoiceResponse.class);
    }

    @Override
    public void closeOnlineSession(String sessionReferenceNumber, String accessToken) throws ApiException {
        call("POST", "/sessions/online/" + sessionReferenceNumber + "/close", null, accessToken, Void.class);
    }

    @Override
    public SessionStatusResponse getSessionStatus(String sessionReferenceNumber, String accessToken) throws ApiException {
        return call("GET", "/sessions/" + sessionReferenceNumber, null, accessToken, SessionStatusResponse.class);
    }

    @Override
    public SessionInvoicesResponse getSessionInvoices(String sessionReferenceNumber, String continuationToken, Integer pageSize,
                                                      String accessToken) throws ApiException {
        String url = apiBaseUrl + "/sessions/" + sessionReferenceNumber + "/invoices" + (pageSize == null ? "" : "?pageSize=" + pageSize);
        byte[] body = send("GET", url, null, null, accessToken,
                continuationToken == null ? Map.of() : Map.of("x-continuation-token", continuationToken));
        return read(body, SessionInvoicesResponse.class);
    }

    @Override
    public byte[] getSessionInvoiceUpoByKsefNumber(String sessionReferenceNumber, String ksefNumber, String accessToken) throws ApiException {
        return send("GET", apiBaseUrl + "/sessions/" + sessionReferenceNumber + "/invoices/ksef/" + ksefNumber + "/upo",
                null, null, accessToken, Map.of());
    }

    @Override
    public byte[] getInvoice(String ksefNumber, String accessToken) throws ApiException {
        return send("GET", apiBaseUrl + "/invoices/ksef/" + ksefNumber, null, null, accessToken, Map.of());
    }

    @Override
    public QueryInvoiceMetadataResponse queryInvoiceMetadata(int pageOffset, int pageSize, InvoiceQueryFilters filters,
                                                             String accessToken) throws ApiException {
        return call("POST", "/invoices/query/metadata" + page(pageOffset, pageSize), filters, accessToken, QueryInvoiceMetadataResponse.class);
    }

    @Override
    public OpenBatchSessionResponse openBatchSession(OpenBatchSessionRequest request, String accessToken) throws ApiException {
        return call("POST", "/sessions/batch", request, accessToken, OpenBatchSessionResponse.class);
    }

    @Override
    public void sendBatchParts(OpenBatchSessionResponse openBatchSessionResponse, List<BatchPartSendingInfo> parts) throws ApiException {
        for (BatchPartSendingInfo part : parts) {
            PartUploadRequest upload = openBatchSessionResponse.getPartUploadRequests().stream().filter(u -> u.getOrdinalNumber() == part.getOrdinalNumber()).findFirst()
                    .orElseThrow(() -> new ApiException("No upload request for part " + part.getOrdinalNumber()));
            send(upload.getMethod(), upload.getUrl(), part.getData(), null, null,
                    upload.getHeaders() == null ? Map.of() : upload.getHeaders());
        }
    }

    @Override
    public void closeBatchSession(String sessionReferenceNumber, String accessToken) throws ApiException {
        call("POST", "/sessions/batch/" + sessionReferenceNumber + "/close", null, accessToken, Void.class);
    }

    @Override
    public InitAsyncInvoicesQueryResponse initAsyncQueryInvoice(InvoiceExportRequest request, String accessToken) throws ApiException {
        return call("POST", "/invoices/exports", request, accessToken, InitAsyncInvoicesQueryResponse.class);
    }

    @Override
    public InvoiceExportStatus checkStatusAsyncQueryInvoice(String operationReferenceNumber, String accessToken) throws ApiException {
        return call("GET", "/invoices/exports/" + operationReferenceNumber, null, accessToken, InvoiceExportStatus.class);
    }

    @Override
    public byte[] downloadPackagePart(InvoicePackagePart part) throws ApiException {
        return send(part.getMethod() == null ? "GET" : part.getMethod(), part.getUrl(), null, null, null, Map.of());
    }

    @Override
    public QueryEntityRolesResponse searchEntityInvoiceRoles(int pageOffset, int pageSize, String accessToken) throws ApiException {
        return call("GET", "/permissions/query/entities/roles" + page(pageOffset, pageSize), null, accessToken, QueryEntityRolesResponse.class);
    }

    @Override
    public QueryPersonalGrantResponse searchPersonalGrantPermission(QueryPersonalGrantRequest request, int pageOffset, int pageSize,
                                                                    String accessToken) throws ApiException {
        return call("POST", "/permissions/query/personal/grants" + page(pageOffset, pageSize), request, accessToken,
                QueryPersonalGrantResponse.class);
    }

    @Override
    public QueryPersonPermissionsResponse searchGrantedPersonPermissions(PersonPermissionsQueryRequest request, int pageOffset,
                                                                         int pageSize, String accessToken) throws ApiException {
        return call("POST", "/permissions/query/persons/grants" + page(pageOffset, pageSize), request, accessToken,
                QueryPersonPermissionsResponse.class);
    }

    @Override
    public QuerySubunitPermissionsResponse searchSubunitAdminPermissions(SubunitPermissionsQueryRequest request, int pageOffset,
                                                                         int pageSize, String accessToken) throws ApiException {
        return call("POST", "/permissions/query/subunits/grants" + page(pageOffset, pageSize), request, accessToken,
                QuerySubunitPermissionsResponse.class);
    }

    @Override
    public SubordinateEntityRolesQueryResponse searchSubordinateEntityInvoiceRoles(SubordinateEntityRolesQueryRequest request,
                                                                                   int pageOffset, int pageSize, String accessToken) throws ApiException {
        return call("POST", "/permissions/query/subordinate-entities/roles" + page(pageOffset, pageSize), request, accessToken,
                SubordinateEntityRolesQueryResponse.class);
    }

    @Override
    public QueryEntityAuthorizationPermissionsResponse searchEntityAuthorizationGrants(EntityAuthorizationPermissionsQueryRequest request,
                                                                                       int pageOffset, int pageSize, String accessToken) throws ApiException {
        return call("POST", "/permissions/query/authorizations/grants" + page(pageOffset, pageSize), request, accessToken,
                QueryEntityAuthorizationPermissionsResponse.class);
    }

    @Override
    public QueryEuEntityPermissionsResponse searchGrantedEuEntityPermissions(EuEntityPermissionsQueryRequest request, int pageOffset,
                                                                             int pageSize, String accessToken) throws ApiException {
        return call("POST", "/permissions/query/eu-entities/grants" + page(pageOffset, pageSize), request, accessToken,
                QueryEuEntityPermissionsResponse.class);
    }

    private static String page(int pageOffset, int pageSize) {
        return "?pageOffset=" + pageOffset + "&pageSize=" + pageSize;
    }

    private <T> T call(String method, String path, Object body, String token, Class<T> type) throws ApiException {
        byte[] json;
        try {
            json = body == null ? null : MAPPER.writeValueAsBytes(body);
        } catch (IOException e) {
            throw new ApiException("Cannot write request: " + e.getMessage());
        }
        return read(send(method, apiBaseUrl + path, json, json == null ? null : JSON, token, Map.of()), type);
    }

    private static <T> T read(byte[] body, Class<T> type) throws ApiException {
        if (type == Void.class || body.length == 0) {
            return null;
        }
        try {
            return MAPPER.readValue(body, type);
        } catch (IOException e) {
            throw new ApiException(0, "Cannot read response: " + e.getMessage(), new String(body, StandardCharsets.UTF_8));
        }
    }

    private byte[] send(String method, String url, byte[] body, String contentType, String token,
                        Map<String, String> headers) throws ApiException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        headers.forEach(request::header);
        try {
            HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() >= 400) {
                String text = new String(response.body(), StandardCharsets.UTF_8);
                throw new ApiException(response.statusCode(),
                        "KSeF " + method + " " + url + " failed with HTTP " + response.statusCode() + ": " + text, text);
            }
            return response.body();
        } catch (IOException e) {
            throw new ApiException("KSeF " + method + " " + url + " failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException("Interrupted: " + method + " " + url);
        }
    }
}
