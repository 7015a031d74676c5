/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.interfaces;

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

import java.util.List;

/** KSeF API v2. Requests come first, paging next, the bearer access token last. */
public interface KSeFClient {

    AuthenticationChallengeResponse getAuthChallenge() throws ApiException;

    List<PublicKeyCertificate> retrievePublicKeyCertificate() throws ApiException;

    SignatureResponse authenticateByKSeFToken(AuthKsefTokenRequest request) throws ApiException;

    /** Submits a signed AuthTokenRequest XML document. */
    SignatureResponse submitAuthTokenRequest(String signedXml, boolean verifyCertificateChain) throws ApiException;

    AuthStatus getAuthStatus(String referenceNumber, String authenticationToken) throws ApiException;

    AuthOperationStatusResponse redeemToken(String authenticationToken) throws ApiException;

    OpenOnlineSessionResponse openOnlineSession(OpenOnlineSessionRequest request, String accessToken) throws ApiException;

    SendInvoiceResponse onlineSessionSendInvoice(String sessionReferenceNumber, SendInvoiceOnlineSessionRequest request,
                                                 String accessToken) throws ApiException;

    void closeOnlineSession(String sessionReferenceNumber, String accessToken) throws ApiException;

    SessionStatusResponse getSessionStatus(String sessionReferenceNumber, String accessToken) throws ApiException;

    /** One page; pass the returned continuation token (null for the first page) until it is null. */
    SessionInvoicesResponse getSessionInvoices(String sessionReferenceNumber, String continuationToken, Integer pageSize,
                                               String accessToken) throws ApiException;

    byte[] getSessionInvoiceUpoByKsefNumber(String sessionReferenceNumber, String ksefNumber, String accessToken) throws ApiException;

    byte[] getInvoice(String ksefNumber, String accessToken) throws ApiException;

    QueryInvoiceMetadataResponse queryInvoiceMetadata(int pageOffset, int pageSize, InvoiceQueryFilters filters,
                                                      String accessToken) throws ApiException;

    OpenBatchSessionResponse openBatchSession(OpenBatchSessionRequest request, String accessToken) throws ApiException;

    /** Uploads each part to the upload request with the same ordinal number (no token needed). */
    void sendBatchParts(OpenBatchSessionResponse openBatchSessionResponse, List<BatchPartSendingInfo> parts) throws ApiException;

    void closeBatchSession(String sessionReferenceNumber, String accessToken) throws ApiException;

    InitAsyncInvoicesQueryResponse initAsyncQueryInvoice(InvoiceExportRequest request, String accessToken) throws ApiException;

    InvoiceExportStatus checkStatusAsyncQueryInvoice(String operationReferenceNumber, String accessToken) throws ApiException;

    /** The encrypted bytes of one export part (its URL needs no token). */
    byte[] downloadPackagePart(InvoicePackagePart part) throws ApiException;

    QueryEntityRolesResponse searchEntityInvoiceRoles(int pageOffset, int pageSize, String accessToken) throws ApiException;

    QueryPersonalGrantResponse searchPersonalGrantPermission(QueryPersonalGrantRequest request, int pageOffset, int pageSize,
                                                             String accessToken) throws ApiException;

    QueryPersonPermissionsResponse searchGrantedPersonPermissions(PersonPermissionsQueryRequest request, int pageOffset,
                                                                  int pageSize, String accessToken) throws ApiException;

    QuerySubunitPermissionsResponse searchSubunitAdminPermissions(SubunitPermissionsQueryRequest request, int pageOffset,
                                                                  int pageSize, String accessToken) throws ApiException;

    SubordinateEntityRolesQueryResponse searchSubordinateEntityInvoiceRoles(SubordinateEntityRolesQueryRequest request,
                                                                            int pageOffset, int pageSize, String accessToken) throws ApiException;

    QueryEntityAuthorizationPermissionsResponse searchEntityAuthorizationGrants(EntityAuthorizationPermissionsQueryRequest request,
                                                                                int pageOffset, int pageSize, String accessToken) throws ApiException;

    QueryEuEntityPermissionsResponse searchGrantedEuEntityPermissions(EuEntityPermissionsQueryRequest request, int pageOffset,
                                                                      int pageSize, String accessToken) throws ApiException;
}
