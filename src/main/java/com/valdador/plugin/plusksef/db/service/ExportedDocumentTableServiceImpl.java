/*
 * Implements the exported-document table service on top of the DAO, building criteria queries for
 * lookups and changing rows by reloading them by id inside the class-wide transaction. addInfo
 * inserts rows with zeroed attempt counters and an unreported plus-proxy flag. The updateRecord
 * and updateRecordForEntity variants, the batch-session methods and the attempt counters then
 * change them. Batch selection checks the planned send date in memory after the query. The
 * plus-proxy methods select unreported rows that carry a KSeF number and hand bulk updates to the
 * DAO.
 */
package com.valdador.plugin.plusksef.db.service;

import com.valdador.plugin.plusksef.api.enums.InvoiceSendMethod;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.db.dao.ExportedDocumentTableDao;
import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.plugin.plusksef.plusproxy.PlusProxyLimitConsumptionService;
import com.valdador.pwfl.support.hibernate.criterion.HibernateCriteria;
import com.valdador.pwfl.support.hibernate.criterion.Order;
import com.valdador.pwfl.support.hibernate.criterion.Restrictions;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ExportedDocumentTableServiceImpl
        extends EditableServiceImpl<ExportedDocumentTableEntity, Long, ExportedDocumentTableDao>
        implements ExportedDocumentTableService {

    private static final Logger log = LoggerFactory.getLogger(ExportedDocumentTableServiceImpl.class);

    /**
     * Setter injection fills the inherited dao field that every query and save in this class goes
     * through.
     */
    @Autowired
    public void setDao(ExportedDocumentTableDao dao) {
        this.dao = dao;
    }

    /**
     * Always inserts a new row without checking for an existing one with the same file id or
     * reference numbers; a null config throws NullPointerException before anything is saved.
     */
    @Override
    public void addInfo(KsefImportConfig ksefImportConfig, long fileId, String exportReferenceNumber,
            String sessionReferenceNumber, String activityId, String processId, String sessionToken, String status,
            Timestamp exportTime, InvoiceSendMethod sendMethod, Timestamp batchPlannedSendDate) {
        dao.save(createEntity(fileId, ksefImportConfig.getNip(), ksefImportConfig.getConfigId(),
                ksefImportConfig.getKsefSystemType(), exportReferenceNumber, sessionReferenceNumber, activityId,
                processId, sessionToken, status, exportTime, sendMethod, batchPlannedSendDate));
    }

    @Override
    public ExportedDocumentTableEntity getRowByExportReferenceNumber(String exportReferenceNumber) {
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("exportReferenceNumber", exportReferenceNumber));
        return getFirstRowByCriteria(criteria,
                "Incorrect exportReferenceNumber. Record not found in DB: " + exportReferenceNumber);
    }

    @Override
    public ExportedDocumentTableEntity getRowBySessionReferenceNumberAndProcessId(String sessionReferenceNumber,
            String processId) {
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("sessionReferenceNumber", sessionReferenceNumber))
                .add(Restrictions.eq("processId", processId));
        // Both values must match the same row; a row matching only one of them doesn't count, and
        // the call throws.
        return getFirstRowByCriteria(criteria,
                "Incorrect sessionReferenceNumber or processId. Record not found in DB: " + sessionReferenceNumber
                + ", " + processId);
    }

    @Override
    public ExportedDocumentTableEntity getRowByKsefReferenceNumber(String ksefReferenceNumber) {
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("ksefReferenceNumber", ksefReferenceNumber));
        return getFirstRowByCriteria(criteria,
                "Incorrect ksefReferenceNumber. Record not found in DB: " + ksefReferenceNumber);
    }

    @Override
    public Optional<ExportedDocumentTableEntity> getEntity(Long fileId) {
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("fileId", fileId));
        return dao.findByCriteria(criteria).stream().findFirst();
    }

    @Override
    public void updateRecord(String exportReferenceNumber, String status) {
        // Null KSeF number and attempt count leave those fields untouched, so only the status is
        // written.
        updateRecord(exportReferenceNumber, status, null, null);
    }

    @Override
    public void updateRecord(String exportReferenceNumber, String status, String ksefReferenceNumber) {
        updateRecord(exportReferenceNumber, status, ksefReferenceNumber, null);
    }

    @Override
    public void updateRecord(String exportReferenceNumber, String status, String ksefReferenceNumber, Integer attemptCount) {
        ExportedDocumentTableEntity entity = getRowByExportReferenceNumber(exportReferenceNumber);
        // Status is always overwritten, even with null, while the other two fields change only for
        // non-null values and so can't be cleared here. A missing row has already thrown by this
        // point, before anything changed.
        entity.setStatus(status);
        if (ksefReferenceNumber != null) {
            entity.setKsefReferenceNumber(ksefReferenceNumber);
        }
        if (attemptCount != null) {
            entity.setStatusAttemptCount(attemptCount);
        }

    }

    @Override
    public void updateRecordForEntity(ExportedDocumentTableEntity entity, String status) {
        // Same as the full variant with every optional field null, so only the status changes.
        updateRecordForEntity(entity, status, null, null, null, null, null, null, null);
    }

    @Override
    public void updateRecordForEntity(ExportedDocumentTableEntity entity, String status, String exportReferenceNumber,
            String ksefReferenceNumber, String invoiceHash, Timestamp invoicingDate, String upoDownloadUrl,
            String invoicingMode, Integer statusAttemptCount) {
        // The row is reloaded by the entity's id, so the passed-in instance isn't modified and its
        // other values are ignored. A null id or a missing row turns the whole call into a silent
        // no-op.
        getManagedEntityById(entity.getId()).ifPresent(managedEntity -> {
            // Status is set unconditionally, null included; each later field is written only when
            // its argument is non-null, so none of them can be cleared through this method.
            managedEntity.setStatus(status);
            if (exportReferenceNumber != null) {
                managedEntity.setExportReferenceNumber(exportReferenceNumber);
            }
            if (ksefReferenceNumber != null) {
                managedEntity.setKsefReferenceNumber(ksefReferenceNumber);
            }
            if (invoiceHash != null) {
                managedEntity.setInvoicingHash(invoiceHash);
            }
            if (invoicingDate != null) {
                managedEntity.setInvoicingDate(invoicingDate);
            }
            if (upoDownloadUrl != null) {
                managedEntity.setUpoDownloadUrl(upoDownloadUrl);
            }
            if (invoicingMode != null) {
                managedEntity.setInvoicingMode(invoicingMode);
            }
            if (statusAttemptCount != null) {
                managedEntity.setStatusAttemptCount(statusAttemptCount);
            }
        });
    }

    @Override
    public List<ExportedDocumentTableEntity> findInvoicesReadyForBatchSubmission(String configId, int maxInvoices) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("configId", configId))
                .add(Restrictions.eq("sendMethod", InvoiceSendMethod.BATCH_SESSION))
                .add(Restrictions.eq("status", "Pending KSeF Batch Submission."))
                .addOrder(Order.asc("exportTime"));
        // All pending rows of the config are loaded; the planned-send-date check and the limit
        // then run in memory.
        List<ExportedDocumentTableEntity> allResults = dao.findByCriteria(criteria);
        // Filtering before limit keeps rows that aren't due from using up the quota. With
        // maxInvoices 2 and rows in export-time order A (planned tomorrow), B (no date), C
        // (planned yesterday), A is dropped and B, C are returned. A maxInvoices of 0 gives an
        // empty list, and a negative one makes Stream.limit throw IllegalArgumentException.
        return allResults.stream()
                .filter(entity -> entity.getBatchPlannedSendDate() == null
                || entity.getBatchPlannedSendDate().getTime() <= now.getTime())
                .limit(maxInvoices)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<ExportedDocumentTableEntity> getLatestReadyForBatchSubmissionByProcessId(String processId,
            String configId) {
        // Same pending batch-session filter as findInvoicesReadyForBatchSubmission, narrowed to
        // one process id and sorted by id descending instead of export time.
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("processId", processId))
                .add(Restrictions.eq("configId", configId))
                .add(Restrictions.eq("sendMethod", InvoiceSendMethod.BATCH_SESSION))
                .add(Restrictions.eq("status", "Pending KSeF Batch Submission."))
                .addOrder(Order.desc("id"));
        List<ExportedDocumentTableEntity> results = dao.findByCriteria(criteria);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // findFirst over the descending order picks the highest due id: ids 9 (planned in the
        // future) and 7 (no date) give 7. The result is empty when no row is due.
        return results.stream()
                .filter(entity -> entity.getBatchPlannedSendDate() == null
                || entity.getBatchPlannedSendDate().getTime() <= now.getTime())
                .findFirst();
    }

    @Override
    public void updateBatchSessionInfoForEntity(ExportedDocumentTableEntity entity, String sessionReferenceNumber,
            String accessToken, String status, String errorMessage) {
        // All four fields are written as given, nulls included, unlike updateRecordForEntity; a
        // null errorMessage clears an earlier error.
        getManagedEntityById(entity.getId()).ifPresent(managedEntity -> {
            managedEntity.setSessionReferenceNumber(sessionReferenceNumber);
            managedEntity.setSessionToken(accessToken);
            managedEntity.setStatus(status);
            Integer existingSendCount = managedEntity.getSendAttemptCount();
            // A null count is treated as 0, so it becomes 1; otherwise it grows by one, e.g. 2
            // becomes 3.
            managedEntity.setSendAttemptCount((existingSendCount != null ? existingSendCount : 0) + 1);
            managedEntity.setErrorMessage(errorMessage);
        });
    }

    @Override
    public void incrementSendAttemptCountForEntity(ExportedDocumentTableEntity entity, String errorMessage) {
        // Does nothing for a null id or a vanished row; the error message replaces any earlier
        // one, null included.
        getManagedEntityById(entity.getId()).ifPresent(managedEntity -> {
            Integer existingSendCount = managedEntity.getSendAttemptCount();
            managedEntity.setSendAttemptCount((existingSendCount != null ? existingSendCount : 0) + 1);
            managedEntity.setErrorMessage(errorMessage);
        });
    }

    @Override
    public int incrementStatusAttemptCountForEntity(ExportedDocumentTableEntity entity, String errorMessage) {
        // A found row always yields at least 1, since a null stored count starts from 0 and
        // becomes 1. A result of 0 therefore means the id was null or no row matched.
        return getManagedEntityById(entity.getId()).map(managedEntity -> {
            Integer existingStatusAttempts = managedEntity.getStatusAttemptCount();
            int newAttemptCount = (existingStatusAttempts != null ? existingStatusAttempts : 0) + 1;
            managedEntity.setStatusAttemptCount(newAttemptCount);
            managedEntity.setErrorMessage(errorMessage);
            return newAttemptCount;
        }).orElse(0);
    }

    @Override
    public int getSendAttemptCountForEntity(ExportedDocumentTableEntity entity) {
        // Returns 0 alike for a row with no attempts and for a null id or missing row, so callers
        // can't tell these apart from the result.
        return getManagedEntityById(entity.getId()).map(managedEntity -> {
            Integer sendAttemptCount = managedEntity.getSendAttemptCount();
            return sendAttemptCount != null ? sendAttemptCount : 0;
        }).orElse(0);
    }

    @Override
    public boolean isDocumentExportedByConfigByKsefNumber(String ksefReferenceNumber, String configId) {
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("ksefReferenceNumber", ksefReferenceNumber))
                .add(Restrictions.eq("configId", configId));
        // True when at least one row matches both values; every matching row is loaded just to
        // test for emptiness.
        return !dao.findByCriteria(criteria).isEmpty();
    }

    @Override
    public void updateExportedFileNameForEntity(ExportedDocumentTableEntity entity, String exportedFileName) {
        getManagedEntityById(entity.getId()).ifPresent(
                managedEntity -> managedEntity.setExportedFileName(exportedFileName));
    }

    private ExportedDocumentTableEntity createEntity(long fileId, String nip, String configId, String ksefSystemType,
            String exportReferenceNumber, String sessionReferenceNumber, String activityId, String processId,
            String sessionToken, String status, Timestamp exportTime, InvoiceSendMethod sendMethod,
            Timestamp batchPlannedSendDate) {
        // Both attempt counters start at 0 and the plus-proxy flag at FALSE, so the row qualifies
        // for findPendingPlusProxyExportConsumption once it gets a non-empty KSeF reference
        // number.
        return ExportedDocumentTableEntity.builder()
                .exportTime(exportTime)
                .fileId(fileId)
                .nip(nip)
                .configId(configId)
                .systemType(ksefSystemType)
                .exportReferenceNumber(exportReferenceNumber)
                .sessionReferenceNumber(sessionReferenceNumber)
                .status(status)
                .activityId(activityId)
                .processId(processId)
                .sessionToken(sessionToken)
                .sendMethod(sendMethod)
                .batchPlannedSendDate(batchPlannedSendDate)
                .sendAttemptCount(0)
                .statusAttemptCount(0)
                .plusProxyConsumptionReported(Boolean.FALSE)
                .build();
    }

    /**
     * Callers add no order, so when several rows match, which one comes first is up to the query
     * result. An empty result throws IllegalArgumentException with the caller's message.
     */
    private ExportedDocumentTableEntity getFirstRowByCriteria(
            HibernateCriteria<ExportedDocumentTableEntity> detachedCriteria,
            String exceptionMessage) {
        return dao.findByCriteria(detachedCriteria).stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(exceptionMessage));
    }

    /**
     * A null id returns empty without querying, which is what turns the entity-based update
     * methods into no-ops for entities without an id.
     */
    private Optional<ExportedDocumentTableEntity> getManagedEntityById(Long id) {
        if (id == null) {
            return Optional.empty();
        }
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("id", id));
        return dao.findByCriteria(criteria).stream().findFirst();
    }

    @Override
    public List<ExportedDocumentTableEntity> findPendingPlusProxyExportConsumption(String configId) {
        // A null, empty or whitespace-only config id returns an empty list without querying.
        if (StringUtils.isBlank(configId)) {
            return Collections.emptyList();
        }
        // Rows qualify only with a KSeF number that is neither null nor empty and a reported flag
        // that is FALSE or null, so rows whose flag was never set are still included. Sorting by
        // export time and then id keeps the order fixed when export times tie.
        HibernateCriteria<ExportedDocumentTableEntity> criteria = HibernateCriteria
                .forClass(ExportedDocumentTableEntity.class)
                .add(Restrictions.eq("configId", configId))
                .add(Restrictions.isNotNull("ksefReferenceNumber"))
                .add(Restrictions.ne("ksefReferenceNumber", ""))
                .add(Restrictions.disjunction()
                        .add(Restrictions.eq("plusProxyConsumptionReported", Boolean.FALSE))
                        .add(Restrictions.isNull("plusProxyConsumptionReported")))
                .addOrder(Order.asc("exportTime"))
                .addOrder(Order.asc("id"));
        return dao.findByCriteria(criteria);
    }

    @Override
    public List<ExportedDocumentTableEntity> findEntitiesByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExportedDocumentTableEntity> result = new ArrayList<>();
        // Nulls are dropped and duplicates removed in first-seen order, then each id is queried
        // separately. Ids without a row are skipped, so the result can be shorter: [5, null, 5, 7]
        // queries 5 and 7 only.
        for (Long id : ids.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList())) {
            getManagedEntityById(id).ifPresent(result::add);
        }
        return result;
    }

    @Override
    public void markPlusProxyConsumptionReportedSuccess(List<Long> ids) {
        // Bulk updates through the DAO, one per batch of ids, stamped with the consumption service's
        // current time.
        dao.bulkMarkPlusProxyConsumptionReportedSuccess(ids, PlusProxyLimitConsumptionService.now());
    }

    @Override
    public void recordPlusProxyConsumptionFailure(List<Long> ids, String errorMessage) {
        // The message is passed through PlusProxyLimitConsumptionService.truncateError before the
        // DAO's bulk failure update receives it.
        dao.bulkRecordPlusProxyConsumptionFailure(ids,
                PlusProxyLimitConsumptionService.truncateError(errorMessage));
    }

}
