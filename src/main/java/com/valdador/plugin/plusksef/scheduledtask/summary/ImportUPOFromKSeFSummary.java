/*
 * Counters for a UPO import. The found total is set once through its Lombok setter, while the
 * other three only grow by one per increase call. buildSummary reads all four.
 */
package com.valdador.plugin.plusksef.scheduledtask.summary;

import lombok.Getter;
import lombok.Setter;

/**
 * Counters for one UPO import run over all its configurations; buildSummary renders them into a
 * single line.
 */
@Getter
public class ImportUPOFromKSeFSummary {

    /** Open activities found, whichever configuration they belong to. */
    @Setter
    private int numberOfDocumentsFound;

    private int processedDocuments;

    /** Activities left open: no UPO yet, or a failure. */
    private int omitted;

    private int acceptedInvoiceProcesses;

    public void increaseProcessedDocuments() {
        this.processedDocuments++;
    }

    public void increaseOmitted() {
        this.omitted++;
    }

    public void increaseAcceptInvoiceProcess() {
        this.acceptedInvoiceProcesses++;
    }

    public String buildSummary() {
        // Accepted comes before omitted in the line: 4 found, 3 processed, 2 accepted and 1
        // omitted read "Open tasks found: 4, processed: 3, UPO imported and accepted: 2, omitted:
        // 1."
        return String.format("Open tasks found: %d, processed: %d, UPO imported and accepted: %d, omitted: %d.",
                numberOfDocumentsFound, processedDocuments, acceptedInvoiceProcesses, omitted);
    }
}
