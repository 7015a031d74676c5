/*
 * Immutable carrier for one task run's configuration and working state, filled through the Lombok
 * builder and read through generated getters; any object field the builder leaves unset stays
 * null.
 */
package com.valdador.plugin.plusksef.scheduledtask.parameters;

import com.valdador.plugin.plusksef.scheduledtask.summary.LoadInvoiceStatusFromKSeFSummary;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import org.apache.log4j.Logger;

/**
 * Parameters class for LoadInvoiceStatusFromKSeF Scheduled Task
 */
@Builder
@Getter
public class LoadInvoiceStatusFromKSeFTaskParams {
    private final String configId;
    private final String processDefId;
    private final String activityDefId;
    private final String elementReferenceNumberVariableId;
    private final String actionId;
    private final String invoiceStatusVariableId;
    private final String ksefReferenceNumberVariableId;
    private final String ksefResponseJsonVariableId;
    private final String invoicingModeVariableId;
    /**
     * A boxed Integer, so it is null rather than zero when unset, and code reading it must allow
     * for that.
     */
    private final Integer attemptCount;
    private final Logger logger;

    /**
     * Final fixes only the references; the list, set and summary objects below can still be
     * changed by anyone holding them.
     */
    private final List<Activity> activities;
    private final LoadInvoiceStatusFromKSeFSummary summary;
    private final Set<String> processedActivityIds;
    private final List<Long> plusProxyExportSuccessDocumentIds;
}
