package com.valdador.plugin.plusksef.db.dao;

import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.pwfl.support.EditableDao;

import java.sql.Timestamp;
import java.util.List;

/**
 * Bulk consumption updates bypass the session's loaded entities, so managed instances of these
 * rows can hold stale values afterwards.
 */
public interface ExportedDocumentTableDao extends EditableDao<ExportedDocumentTableEntity, Long> {

    /**
     * Sets {@code plusProxyConsumptionReported} to {@code true}, sets
     * {@code plusProxyConsumptionReportedAt} to the given timestamp, and removes any prior
     * {@code plusProxyConsumptionLastError} for the given rows.
     */
    void bulkMarkPlusProxyConsumptionReportedSuccess(List<Long> entityIds, Timestamp reportedAtNow);

    /**
     * Stores the given error summary as {@code plusProxyConsumptionLastError} for the given rows;
     * a blank summary is ignored.
     */
    void bulkRecordPlusProxyConsumptionFailure(List<Long> entityIds, String errorSummary);
}
