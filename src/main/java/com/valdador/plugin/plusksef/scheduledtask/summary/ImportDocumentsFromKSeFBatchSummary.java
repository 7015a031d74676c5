package com.valdador.plugin.plusksef.scheduledtask.summary;

import lombok.Getter;

/**
 * Counters for one export-based import run over all its configurations; buildSummary renders them
 * into a single line.
 */
@Getter
public class ImportDocumentsFromKSeFBatchSummary {

    /** Export packages that held invoices. */
    private int packagesProcessed;

    /** Invoices listed in the packages' metadata, loaded or not. */
    private int processedDocuments;

    private int loadedDocuments;

    /** Invoices already imported before. */
    private int skippedDocuments;

    private int errors;

    public void increasePackagesProcessed() {
        this.packagesProcessed++;
    }

    public void increaseProcessedDocuments(int delta) {
        this.processedDocuments += delta;
    }

    public void increaseLoadDocuments() {
        this.loadedDocuments++;
    }

    public void increaseSkippedDocuments() {
        this.skippedDocuments++;
    }

    public void increaseErrors() {
        this.errors++;
    }

    public String buildSummary() {
        return String.format("KSeF packages: %d, documents found: %d, loaded: %d, skipped: %d, errors: %d.",
                packagesProcessed, processedDocuments, loadedDocuments, skippedDocuments, errors);
    }
}
