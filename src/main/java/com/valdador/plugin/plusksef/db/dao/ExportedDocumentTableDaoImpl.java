/*
 * Implements the exported-document DAO's two bulk consumption updates by handing the session from
 * the inherited Hibernate base class and the exported entity class to the shared helper. The
 * helper builds its HQL from that class's simple name.
 */
package com.valdador.plugin.plusksef.db.dao;

import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ExportedDocumentTableDaoImpl extends HibernateEditableDao<ExportedDocumentTableEntity, Long>
        implements ExportedDocumentTableDao {

    @Override
    public void bulkMarkPlusProxyConsumptionReportedSuccess(List<Long> entityIds, Timestamp reportedAtNow) {
        // Nulls and duplicate ids are dropped before updating, so passing the same id twice costs
        // nothing, and a null or empty list runs no statement.
        PlusProxyConsumptionBulkUpdateUtils.markReportedSuccess(
                getSession(),
                ExportedDocumentTableEntity.class,
                entityIds,
                reportedAtNow);
    }

    @Override
    public void bulkRecordPlusProxyConsumptionFailure(List<Long> entityIds, String errorSummary) {
        // A blank summary, or an id list that is empty once nulls are removed, makes this a no-op.
        // Callers need not guard either case.
        PlusProxyConsumptionBulkUpdateUtils.recordFailure(
                getSession(),
                ExportedDocumentTableEntity.class,
                entityIds,
                errorSummary);
    }
}
