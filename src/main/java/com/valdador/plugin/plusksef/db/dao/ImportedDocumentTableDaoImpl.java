/*
 * Routes the imported-document DAO's bulk consumption updates to the shared helper, passing this
 * DAO's session and the imported entity class. The helper then issues the HQL against that entity.
 */
package com.valdador.plugin.plusksef.db.dao;

import com.valdador.plugin.plusksef.db.entity.ImportedDocumentTableEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ImportedDocumentTableDaoImpl extends HibernateEditableDao<ImportedDocumentTableEntity, Long>
        implements ImportedDocumentTableDao {

    @Override
    public void bulkMarkPlusProxyConsumptionReportedSuccess(List<Long> entityIds, Timestamp reportedAtNow) {
        // The helper filters and chunks the ids, so a very long list becomes several update
        // statements on this same session.
        PlusProxyConsumptionBulkUpdateUtils.markReportedSuccess(
                getSession(),
                ImportedDocumentTableEntity.class,
                entityIds,
                reportedAtNow);
    }

    @Override
    public void bulkRecordPlusProxyConsumptionFailure(List<Long> entityIds, String errorSummary) {
        // Any earlier error text stays in place when the summary is blank, because the helper then
        // skips the update.
        PlusProxyConsumptionBulkUpdateUtils.recordFailure(
                getSession(),
                ImportedDocumentTableEntity.class,
                entityIds,
                errorSummary);
    }
}
