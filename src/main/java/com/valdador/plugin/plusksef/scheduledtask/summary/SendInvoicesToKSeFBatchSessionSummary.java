/*
 * Counters for a batch send run. Configurations and batches grow by one per call, while invoices,
 * accepted tasks and errors take a delta, so a whole batch's outcome can be added at once.
 */
package com.valdador.plugin.plusksef.scheduledtask.summary;

import lombok.Getter;

/**
 * Counters for one batch sending run over all its configurations; buildSummary renders them into a
 * single line.
 */
@Getter
public class SendInvoicesToKSeFBatchSessionSummary {

    /** Configurations that had invoices to send. */
    private int configsProcessed;

    private int batchesSent;

    private int invoicesProcessed;

    private int invoicesAccepted;

    private int errors;

    public void increaseConfigsProcessed() {
        this.configsProcessed++;
    }

    public void increaseBatchesSent() {
        this.batchesSent++;
    }

    public void increaseInvoicesProcessed(int delta) {
        this.invoicesProcessed += delta;
    }

    public void increaseInvoicesAccepted(int delta) {
        this.invoicesAccepted += delta;
    }

    public void increaseErrors(int delta) {
        this.errors += delta;
    }

    public String buildSummary() {
        // In the line, invoicesProcessed is labelled "invoices sent" and invoicesAccepted "tasks
        // accepted", so search the logs by those labels.
        return String.format("Configurations processed: %d, batches sent: %d, invoices sent: %d, tasks accepted: %d, errors: %d.",
                configsProcessed, batchesSent, invoicesProcessed, invoicesAccepted, errors);
    }
}
