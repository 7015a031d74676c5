/*
 * Nested Lombok beans mirror the query body. All criteria are plain strings, so values such as
 * subjectType and type are not checked or restricted by this model.
 */
package com.valdador.plugin.plusksef.api.v1.model.query;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of POST online/Query/Invoice/Sync: {"queryCriteria":{"subjectType":"subject2","type":"incremental",
 * "acquisitionTimestampThresholdFrom":"...","acquisitionTimestampThresholdTo":"..."}}.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceQueryRequest {
    private QueryCriteria queryCriteria;

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class QueryCriteria {
        private String subjectType;
        private String type;
        /**
         * Both thresholds are text, so the timestamps must already be formatted the way the server
         * expects before they are set.
         */
        private String acquisitionTimestampThresholdFrom;
        private String acquisitionTimestampThresholdTo;
    }
}
