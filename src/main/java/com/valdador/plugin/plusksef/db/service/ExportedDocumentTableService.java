/*
 * Declares the persistence operations for rows that follow each exported document through KSeF
 * sending. They insert a row when a file is exported and find it by file id or by its export,
 * session or KSeF reference number. Other operations update status and reference fields, pick rows
 * that are due for batch-session submission, and count send and status-check attempts. The rest
 * record whether a row's consumption has been reported to the plus proxy.
 */
package com.valdador.plugin.plusksef.db.service;

import com.valdador.plugin.plusksef.api.enums.InvoiceSendMethod;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

public interface ExportedDocumentTableService {

    void addInfo(KsefImportConfig ksefImportConfig, long fileId, String exportReferenceNumber,
            String sessionReferenceNumber, String activityId, String processId, String sessionToken, String status,
            Timestamp exportTime, InvoiceSendMethod sendMethod, Timestamp batchPlannedSendDate);

    /**
     * In the implementation, all three reference-number lookups throw IllegalArgumentException
     * when no row matches, while getEntity returns an empty Optional instead.
     */
    ExportedDocumentTableEntity getRowByExportReferenceNumber(String exportReferenceNumber);

    ExportedDocumentTableEntity getRowBySessionReferenceNumberAndProcessId(String sessionReferenceNumber,
            String processId);

    ExportedDocumentTableEntity getRowByKsefReferenceNumber(String ksefReferenceNumber);

    Optional<ExportedDocumentTableEntity> getEntity(Long fileId);

    void updateRecord(String exportReferenceNumber, String status);

    void updateRecord(String exportReferenceNumber, String status, String ksefReferenceNumber);

    void updateRecord(String exportReferenceNumber, String status, String ksefReferenceNumber, Integer attemptCount);

    void updateRecordForEntity(ExportedDocumentTableEntity entity, String status);

    void updateRecordForEntity(ExportedDocumentTableEntity entity, String status, String exportReferenceNumber,
            String ksefReferenceNumber, String invoiceHash, Timestamp invoicingDate, String upoDownloadUrl,
            String invoicingMode, Integer statusAttemptCount);

    /**
     * Returns at most maxInvoices pending batch-session rows of the config, oldest export first,
     * and skips rows whose planned send date is still in the future.
     */
    List<ExportedDocumentTableEntity> findInvoicesReadyForBatchSubmission(String configId, int maxInvoices);

    Optional<ExportedDocumentTableEntity> getLatestReadyForBatchSubmissionByProcessId(String processId,
            String configId);

    void updateBatchSessionInfoForEntity(ExportedDocumentTableEntity entity, String sessionReferenceNumber,
            String accessToken, String status, String errorMessage);

    void incrementSendAttemptCountForEntity(ExportedDocumentTableEntity entity, String errorMessage);

    /**
     * Unlike the send-attempt variant, this returns the new count, and it returns 0 when the
     * entity's row can't be found.
     */
    int incrementStatusAttemptCountForEntity(ExportedDocumentTableEntity entity, String errorMessage);

    int getSendAttemptCountForEntity(ExportedDocumentTableEntity entity);

    boolean isDocumentExportedByConfigByKsefNumber(String ksefNumber, String configId);

    void updateExportedFileNameForEntity(ExportedDocumentTableEntity entity, String createdFileName);

    List<ExportedDocumentTableEntity> findPendingPlusProxyExportConsumption(String configId);

    List<ExportedDocumentTableEntity> findEntitiesByIds(List<Long> ids);

    void markPlusProxyConsumptionReportedSuccess(List<Long> ids);

    void recordPlusProxyConsumptionFailure(List<Long> ids, String errorMessage);

}
