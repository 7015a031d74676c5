/*
 * Declares the persistence operations for rows recording documents imported from KSeF. Rows are
 * inserted with or without invoicing hash, date and mode, each insert returning a Long, and looked
 * up by file id. Other operations check whether a KSeF number was already imported for a subject
 * type and track which rows still need their consumption reported to the plus proxy.
 */
package com.valdador.plugin.plusksef.db.service;

import com.valdador.plugin.plusksef.db.entity.ImportedDocumentTableEntity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ImportedDocumentTableService {

    Long addInfo(String nip, String configId, String ksefSystemType, String ksefReferenceNumber, Long fileId,
            String subjectType);

    Long addInfo(String nip, String configId, String ksefSystemType, String ksefReferenceNumber, Long fileId,
            String invoicingHash, Timestamp invoicingDate, String invoicingMode, String subjectType);

    Optional<ImportedDocumentTableEntity> getEntity(Long fileId);

    boolean isDocumentImported(String ksefReferenceNumber, String subjectType);

    /**
     * Returns the subset of the given KSeF numbers that have no imported row under this subject type.
     */
    Set<String> findMissingKsefReferenceNumbersAmong(Set<String> ksefReferenceNumbers, String subjectType);

    List<ImportedDocumentTableEntity> findPendingPlusProxyConsumption(String configId);

    List<ImportedDocumentTableEntity> findEntitiesByIds(List<Long> ids);

    void markPlusProxyConsumptionReportedSuccess(List<Long> ids);

    void recordPlusProxyConsumptionFailure(List<Long> ids, String errorMessage);

}
