/*
 * Counters for a status check run. The found total comes in once through its setter, and the
 * checked, accepted and error counts grow by one per call. buildSummary prints them in that order.
 */
package com.valdador.plugin.plusksef.scheduledtask.summary;

import lombok.Getter;
import lombok.Setter;

/**
 * Counters for one invoice status run over all its configurations; buildSummary renders them into
 * a single line.
 */
@Getter
public class LoadInvoiceStatusFromKSeFSummary {

    /** Open activities found, whichever configuration they belong to. */
    @Setter
    private int numberOfDocumentsFound;

    private int processedDocuments;

    private int acceptedInvoiceProcesses;

    private int errors;

    public void increaseProcessedDocuments() {
        this.processedDocuments++;
    }

    public void increaseAcceptInvoiceProcess() {
        this.acceptedInvoiceProcesses++;
    }

    public void increaseErrors() {
        this.errors++;
    }

    public String buildSummary() {
        // With 3 found, 3 checked, 2 accepted and 1 error, the line reads "Open tasks found: 3,
        // checked: 3, accepted: 2, errors: 1."
        return String.format("Open tasks found: %d, checked: %d, accepted: %d, errors: %d.",
                numberOfDocumentsFound, processedDocuments, acceptedInvoiceProcesses, errors);
    }
}
