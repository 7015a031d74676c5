/*
 * Immutable parameter object for one batch-session task run, created through the Lombok builder
 * and read through its generated getters.
 */
package com.valdador.plugin.plusksef.scheduledtask.parameters;

import com.valdador.plugin.plusksef.scheduledtask.summary.SendInvoicesToKSeFBatchSessionSummary;

import lombok.Builder;
import lombok.Getter;

import org.apache.log4j.Logger;

/**
 * Parameters class for SendInvoicesToKSeFBatchSession Scheduled Task
 */
@Builder
@Getter
public class SendInvoicesToKSeFBatchSessionTaskParams {
    private final String configId;
    private final String processDefId;
    private final String activityDefId;
    private final String actionId;
    private final String referenceNumberVariableId;
    private final String invoiceStatusVariableId;
    private final Integer attemptCount;
    private final Logger logger;
    /**
     * The only working-state field here; the summary object itself stays mutable even though the
     * reference is final.
     */
    private final SendInvoicesToKSeFBatchSessionSummary summary;
}
