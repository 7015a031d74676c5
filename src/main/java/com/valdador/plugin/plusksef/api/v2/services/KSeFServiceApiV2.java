/*
 * Declares the KSeF v2 operations: building a client from an environment's three addresses,
 * obtaining auth tokens, sending invoices one at a time or in encrypted batch parts, reading
 * session statuses and UPO receipts, querying invoice metadata, and exporting invoices as an
 * encrypted package. For batches, the response of openBatchSession is what sendBatchParts takes.
 * For exports, the string from initiateInvoiceExport is the reference that checkExportStatus
 * takes, and the status it returns feeds downloadAndProcessPackage.
 */
package com.valdador.plugin.plusksef.api.v2.services;

import com.valdador.plugin.plusksef.api.v2.services.dto.AuthTokensPairDto;
import com.valdador.plugin.plusksef.api.v2.services.dto.PackageProcessingResult;
import com.valdador.plugin.plusksef.api.v2.services.dto.SendInvoiceResponseV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;

import pl.akmf.ksef.sdk.api.DefaultKsefClient;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;

/**
 * Operations against KSeF API v2, most of which take a client built by initKsefClient and the
 * access token and reference number of an open session.
 */
public interface KSeFServiceApiV2 {

    /**
     * Metoda do zainicjowania klienta KSeF
     */
    DefaultKsefClient initKsefClient(String baseUri, String suffixUri, String qrUri);

    /**
     * Metoda inicjujące tokeny do uwierzytelnienia
     */
    AuthTokensPairDto getAuthTokens(KSeFClient ksefClient, KsefImportConfig ksefConfig) throws Exception;

    /**
     * Yields the same token pair type as getAuthTokens, but through a qualified signature.
     */
    AuthTokensPairDto authenticateWithQualifiedSignature(KSeFClient ksefClient, KsefImportConfig ksefConfig) throws Exception;

    /**
     * Unlike most methods here, it takes no client or access token, only the config and the raw
     * invoice bytes.
     */
    SendInvoiceResponseV2 sendInvoice(KsefImportConfig ksefConfig, byte[] invoiceContent) throws Exception;

    /**
     * Paged query: pageSize and pageOffset choose which slice of the results between dateFrom and
     * dateTo is returned for the given subject type.
     */
    QueryInvoiceMetadataResponse getInvoiceMetadata(KSeFClient ksefClient, String accessToken, Date dateFrom, Date dateTo,
                                                    int pageSize, int pageOffset, InvoiceQuerySubjectType invoiceQuerySubjectType, boolean withAttachment) throws ApiException;

    /**
     * Declares InterruptedException, so the calling thread may block and be interrupted while the
     * statuses are gathered.
     */
    List<SessionInvoiceStatusResponse> getOnlineSessionDocuments(KSeFClient ksefClient, String referenceNumber, String accessToken) throws ApiException, InterruptedException;

    void terminateSession(KSeFClient ksefClient, String referenceNumber, String accessToken) throws ApiException;

    /**
     * Lets callers check readiness before getUPO, which takes the same session reference number.
     */
    boolean isUpoGenerated(KSeFClient ksefClient, String referenceNumber, String accessToken) throws ApiException;

    byte[] getInvoice(KSeFClient ksefClient, String ksefNumber, String accessToken) throws ApiException;

    /**
     * Needs both the session reference number and the KSeF number of the invoice within that
     * session.
     */
    byte[] getUPO(KSeFClient ksefClient, String referenceNumber, String ksefInvoiceNumber, String accessToken) throws ApiException;

    OpenBatchSessionResponse openBatchSession(KSeFClient ksefClient, KsefImportConfig ksefConfig,
                                              OpenBatchSessionRequest batchRequest) throws Exception;

    /**
     * Has no access token parameter; the upload works from the open-session response and the
     * already encrypted parts.
     */
    void sendBatchParts(KSeFClient ksefClient, OpenBatchSessionResponse openBatchSessionResponse,
                        List<BatchPartSendingInfo> encryptedParts) throws ApiException;

    void closeBatchSession(KSeFClient ksefClient, String referenceNumber, String accessToken) throws ApiException;

    /**
     * Returns the export operation reference number that checkExportStatus takes; encryptionInfo
     * is passed with the request for the encrypted package.
     */
    String initiateInvoiceExport(KSeFClient ksefClient, String accessToken, OffsetDateTime startDate,
                                         OffsetDateTime endDate, InvoiceQuerySubjectType invoiceSubjectType, EncryptionInfo encryptionInfo) throws ApiException;

    /**
     * Declares no checked exception, unlike its neighbours.
     */
    InvoiceExportStatus checkExportStatus(KSeFClient ksefClient, String invoiceExportOperationReferenceNumber, String accessToken);

    /**
     * Takes encryption data and a cryptography service alongside the export status, for handling
     * the encrypted package it downloads.
     */
    PackageProcessingResult downloadAndProcessPackage(KSeFClient ksefClient, InvoiceExportStatus operationStatus,
                                                             EncryptionData encryptionData,
                                                             CryptographyService cryptographyService) throws Exception;
}
