/*
 * Records imported KSeF documents and answers duplicate-import and pending-report queries through
 * the DAO set by Spring, with every public method running in a transaction. Both addInfo overloads
 * build a row through createEntity and save it, returning the generated id. Rows with a null
 * subjectType count as imported for any subject type except SUBJECT1, in both the single-number
 * check and the batched set check. Rows still unreported to the proxy limit service are listed per
 * config, then marked as success or failure in bulk by id.
 */
package com.valdador.plugin.plusksef.db.service;

import com.valdador.plugin.plusksef.db.dao.ImportedDocumentTableDao;
import com.valdador.plugin.plusksef.db.entity.ImportedDocumentTableEntity;
import com.valdador.plugin.plusksef.plusproxy.PlusProxyLimitConsumptionService;
import com.valdador.pwfl.support.hibernate.criterion.HibernateCriteria;
import com.valdador.pwfl.support.hibernate.criterion.Order;
import com.valdador.pwfl.support.hibernate.criterion.Restrictions;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;

@Service
@Transactional
public class ImportedDocumentTableServiceImpl extends EditableServiceImpl<ImportedDocumentTableEntity, Long, ImportedDocumentTableDao> implements ImportedDocumentTableService {
    private static final Logger log = LoggerFactory.getLogger(ImportedDocumentTableServiceImpl.class);
    /**
     * Maksymalna liczba numerów KSeF w jednym warunku IN (...).
     */
    private static final int KSEF_REFERENCE_IN_BATCH_SIZE = 2000;

    /**
     * Spring injects the DAO through this setter into the dao field that every query in this class
     * uses.
     */
    @Autowired
    @Override
    public void setDao(final ImportedDocumentTableDao dao) {
        this.dao = dao;
    }

    /**
     * Stores a row with null invoicing hash, date and mode; the cast relies on dao.save returning
     * the generated Long id.
     */
    @Override
    public Long addInfo(final String nip, final String configId, final String ksefSystemType,
                        final String ksefReferenceNumber, final Long fileId, String subjectType) {
        return (Long) dao.save(createEntity(nip, configId, ksefSystemType, ksefReferenceNumber, fileId, null, null, null, subjectType));
    }

    /**
     * Same as the shorter overload, but also stores the invoicing hash, date and mode.
     */
    @Override
    public Long addInfo(final String nip, final String configId, final String ksefSystemType,
                        final String ksefReferenceNumber, final Long fileId,
                        final String invoicingHash, final Timestamp invoicingDate,
                        final String invoicingMode, String subjectType) {
        return (Long) dao.save(createEntity(nip, configId, ksefSystemType,
                ksefReferenceNumber, fileId, invoicingHash, invoicingDate, invoicingMode, subjectType));
    }

    /** Mapowanie pól na encję wspólne dla obu {@link #addInfo}. */
    private ImportedDocumentTableEntity createEntity(final String nip, final String configId, final String ksefSystemType,
            final String ksefReferenceNumber, final Long fileId, final String invoicingHash,
            final Timestamp invoicingDate, final String invoicingMode, final String subjectType) {
        // insertTime comes from the clock when the entity is built, and
        // plusProxyConsumptionReported starts false, so each new row shows up in
        // findPendingPlusProxyConsumption for its configId.
        return ImportedDocumentTableEntity.builder()
                .nip(nip)
                .ksefReferenceNumber(ksefReferenceNumber)
                .configId(configId)
                .systemType(ksefSystemType)
                .insertTime(Timestamp.from(Instant.now()))
                .fileId(fileId)
                .invoicingHash(invoicingHash)
                .invoicingDate(invoicingDate)
                .invoicingMode(invoicingMode)
                .subjectType(subjectType)
                .plusProxyConsumptionReported(false)
                .build();
    }

    @Override
    public Optional<ImportedDocumentTableEntity> getEntity(final Long fileId) {
        // If several rows share the fileId, the query has no ordering, so which row comes first is
        // not fixed.
        final HibernateCriteria<ImportedDocumentTableEntity> criteria = HibernateCriteria.forClass(ImportedDocumentTableEntity.class)
                .add(Restrictions.eq("fileId", fileId));
        return this.dao.findByCriteria(criteria).stream().findFirst();
    }

    @Override
    public boolean isDocumentImported(String ksefReferenceNumber, String subjectType) {
        // For SUBJECT1 only an exact subjectType match counts; rows with a null subjectType are
        // not checked.
        if (InvoiceQuerySubjectType.SUBJECT1.name().equals(subjectType)) {
            final HibernateCriteria<ImportedDocumentTableEntity> criteria = HibernateCriteria.forClass(ImportedDocumentTableEntity.class)
                    .add(Restrictions.eq("ksefReferenceNumber", ksefReferenceNumber))
                    .add(Restrictions.eq("subjectType", subjectType));

            return !this.dao.findByCriteria(criteria).isEmpty();
        }

        // Sprawdzamy dokumenty zaimportowane przed wprowadzeniem wsparcia S2 (brak zapisanego subjectType)
        final HibernateCriteria<ImportedDocumentTableEntity> legacyCriteria = HibernateCriteria.forClass(ImportedDocumentTableEntity.class)
                .add(Restrictions.eq("ksefReferenceNumber", ksefReferenceNumber))
                .add(Restrictions.isNull("subjectType"));
        // A match here returns early and skips the second query. Example: a number saved with a
        // null subjectType and checked as SUBJECT2 returns true at this point.
        if (!this.dao.findByCriteria(legacyCriteria).isEmpty()) {
            return true;
        }

        // Sprawdzamy dokumenty zaimportowane po wprowadzeniu wsparcia S2
        final HibernateCriteria<ImportedDocumentTableEntity> subjectCriteria = HibernateCriteria.forClass(ImportedDocumentTableEntity.class)
                .add(Restrictions.eq("ksefReferenceNumber", ksefReferenceNumber))
                .add(Restrictions.eq("subjectType", subjectType));
        return !this.dao.findByCriteria(subjectCriteria).isEmpty();
    }

    @Override
    public List<ImportedDocumentTableEntity> findPendingPlusProxyConsumption(final String configId) {
        // A blank configId returns an empty list without running a query.
        if (StringUtils.isBlank(configId)) {
            return Collections.emptyList();
        }
        // A null flag is treated the same as false, so those rows still count as pending. Sorting
        // by insertTime and then id gives rows with equal insert times a stable order.
        final HibernateCriteria<ImportedDocumentTableEntity> criteria = HibernateCriteria.forClass(ImportedDocumentTableEntity.class)
                .add(Restrictions.eq("configId", configId))
                .add(Restrictions.disjunction()
                        .add(Restrictions.eq("plusProxyConsumptionReported", Boolean.FALSE))
                        .add(Restrictions.isNull("plusProxyConsumptionReported")))
                .addOrder(Order.asc("insertTime"))
                .addOrder(Order.asc("id"));
        return this.dao.findByCriteria(criteria);
    }

    @Override
    public List<ImportedDocumentTableEntity> findEntitiesByIds(final List<Long> entityIds) {
        // A null or empty input returns an empty list without touching the DAO.
        if (entityIds == null || entityIds.isEmpty()) {
            return Collections.emptyList();
        }
        final List<ImportedDocumentTableEntity> result = new ArrayList<>();
        // Nulls are dropped and duplicates removed, keeping first-seen order. Ids with no row are
        // skipped, so the result can be shorter than the input. Example: [5, null, 5, 9] loads 5
        // and then 9.
        for (Long id : entityIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList())) {
            getManagedEntityById(id).ifPresent(result::add);
        }
        return result;
    }

    @Override
    public void markPlusProxyConsumptionReportedSuccess(final List<Long> entityIds) {
        // The DAO receives the timestamp from PlusProxyLimitConsumptionService.now() and updates
        // all listed ids in one bulk call.
        dao.bulkMarkPlusProxyConsumptionReportedSuccess(entityIds, PlusProxyLimitConsumptionService.now());
    }

    @Override
    public void recordPlusProxyConsumptionFailure(final List<Long> entityIds, final String errorSummary) {
        // The summary is passed through truncateError before the bulk update stores it.
        dao.bulkRecordPlusProxyConsumptionFailure(entityIds, PlusProxyLimitConsumptionService.truncateError(errorSummary));
    }

    /**
     * A null id returns empty without a DAO call. A missing row also comes back empty, because
     * dao.get's result is wrapped with ofNullable.
     */
    private Optional<ImportedDocumentTableEntity> getManagedEntityById(final Long id) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(dao.get(id));
    }

    @Override
    public Set<String> findMissingKsefReferenceNumbersAmong(final Set<String> ksefReferenceNumbers, final String subjectType) {
        // An empty input returns an empty set without running a query.
        if (ksefReferenceNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        // The set is copied to a list so it can be cut into subList batches.
        final Set<String> imported = loadImportedReferenceNumbersAmong(new ArrayList<>(ksefReferenceNumbers), subjectType);
        // The result is the input minus the numbers found. Example: input {A, B, C} with only A
        // imported gives {B, C}.
        final Set<String> missing = new HashSet<>(ksefReferenceNumbers);
        missing.removeAll(imported);
        return missing;
    }

    private Set<String> loadImportedReferenceNumbersAmong(final List<String> referenceNumbers, final String subjectType) {
        final Set<String> imported = new HashSet<>();
        // Batches keep each IN list at no more than KSEF_REFERENCE_IN_BATCH_SIZE entries. Example:
        // 4500 numbers are queried as [0,2000), [2000,4000) and [4000,4500).
        for (int from = 0; from < referenceNumbers.size(); from += KSEF_REFERENCE_IN_BATCH_SIZE) {
            final int to = Math.min(from + KSEF_REFERENCE_IN_BATCH_SIZE, referenceNumbers.size());
            final List<String> part = referenceNumbers.subList(from, to);
            final String[] references = part.toArray(new String[part.size()]);
            // For every subject type but SUBJECT1, rows with a null subjectType also count as
            // imported, matching the legacy check in isDocumentImported; SUBJECT1 matches only its
            // own value.
            if (!InvoiceQuerySubjectType.SUBJECT1.name().equals(subjectType)) {
                imported.addAll(collectReferenceNumbersForCriteria(
                        HibernateCriteria.forClass(ImportedDocumentTableEntity.class)
                                .add(Restrictions.in("ksefReferenceNumber", references))
                                .add(Restrictions.disjunction()
                                        .add(Restrictions.isNull("subjectType"))
                                        .add(Restrictions.eq("subjectType", subjectType)))));
            } else {
                imported.addAll(collectReferenceNumbersForCriteria(
                        HibernateCriteria.forClass(ImportedDocumentTableEntity.class)
                                .add(Restrictions.in("ksefReferenceNumber", references))
                                .add(Restrictions.eq("subjectType", subjectType))));
            }
        }
        return imported;
    }

    private Set<String> collectReferenceNumbersForCriteria(final HibernateCriteria<ImportedDocumentTableEntity> criteria) {
        final Set<String> referenceNumbers = new HashSet<>();
        for (ImportedDocumentTableEntity row : dao.findByCriteria(criteria)) {
            // Rows with a null reference number are skipped, so null never enters the returned
            // set.
            if (row.getKsefReferenceNumber() != null) {
                referenceNumbers.add(row.getKsefReferenceNumber());
            }
        }
        return referenceNumbers;
    }
}
