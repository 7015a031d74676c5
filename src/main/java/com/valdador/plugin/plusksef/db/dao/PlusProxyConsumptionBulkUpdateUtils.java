/*
 * Runs HQL UPDATE statements on the consumption-report columns of whichever entity class a DAO
 * passes in. Each method first reduces the ids to distinct non-null values and returns early if
 * none remain. It then splits them into slices of at most UPDATE_BATCH_SIZE and executes one
 * update per slice on the caller's session. Both statements rely on the entity exposing id,
 * plusProxyConsumptionReported, plusProxyConsumptionReportedAt and plusProxyConsumptionLastError
 * properties.
 */
package com.valdador.plugin.plusksef.db.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;

/**
 * Bulk {@code UPDATE} helpers for PLUS proxy consumption metadata (chunked {@code IN} lists).
 */
final class PlusProxyConsumptionBulkUpdateUtils {

    /**
     * Upper bound on ids bound into one IN list. For example, 4,500 ids become slices of 2,000,
     * 2,000 and 500, which means three statements.
     */
    private static final int UPDATE_BATCH_SIZE = 2_000;

    private PlusProxyConsumptionBulkUpdateUtils() {
    }

    static void markReportedSuccess(Session session, Class<?> entityClass, List<Long> entityIds, Timestamp reportedAtNow) {
        List<Long> ids = distinctNonNullEntityIds(entityIds);
        if (ids.isEmpty()) {
            return;
        }
        // The entity is named by its simple class name, which resolves because the shown entities
        // declare @Entity without an explicit name.
        String hql = "UPDATE " + entityClass.getSimpleName() + " entity"
                + " SET entity.plusProxyConsumptionReported = :reported,"
                + " entity.plusProxyConsumptionReportedAt = :reportedAt,"
                + " entity.plusProxyConsumptionLastError = null"
                + " WHERE entity.id IN (:ids)";
        // Each slice is a separate statement. Whether earlier slices are rolled back after a later
        // one fails depends on the caller's transaction, not on this method.
        for (List<Long> batch : partitionEntityIds(ids)) {
            session.createQuery(hql)
                    .setParameter("reported", Boolean.TRUE)
                    .setParameter("reportedAt", reportedAtNow)
                    .setParameterList("ids", batch)
                    .executeUpdate();
        }
    }

    static void recordFailure(Session session, Class<?> entityClass, List<Long> entityIds, String errorSummary) {
        List<Long> ids = distinctNonNullEntityIds(entityIds);
        // A blank summary skips the update entirely, so a previously stored error is kept rather
        // than cleared.
        if (ids.isEmpty() || StringUtils.isBlank(errorSummary)) {
            return;
        }
        String hql = "UPDATE " + entityClass.getSimpleName() + " entity"
                + " SET entity.plusProxyConsumptionLastError = :errorSummary"
                + " WHERE entity.id IN (:ids)";
        for (List<Long> batch : partitionEntityIds(ids)) {
            session.createQuery(hql)
                    .setParameter("errorSummary", errorSummary)
                    .setParameterList("ids", batch)
                    .executeUpdate();
        }
    }

    /**
     * Returns a new list, or an immutable empty one for null or empty input. The distinct step
     * keeps first-seen order, so [5, null, 3, 5] becomes [5, 3].
     */
    private static List<Long> distinctNonNullEntityIds(List<Long> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return Collections.emptyList();
        }
        return entityIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The slices are subList views over the given list, so that list must not be modified while
     * the batches are in use. An empty input yields no batches.
     */
    private static List<List<Long>> partitionEntityIds(List<Long> entityIds) {
        List<List<Long>> batches = new ArrayList<>();
        for (int offset = 0; offset < entityIds.size(); offset += UPDATE_BATCH_SIZE) {
            batches.add(entityIds.subList(offset, Math.min(offset + UPDATE_BATCH_SIZE, entityIds.size())));
        }
        return batches;
    }
}
