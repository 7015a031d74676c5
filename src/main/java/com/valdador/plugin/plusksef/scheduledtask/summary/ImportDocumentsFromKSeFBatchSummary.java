/*
 * Adds a package counter to the per-document import counters and overrides buildSummary to lead
 * with it. All counters start at zero.
 */
package com.valdador.plugin.plusksef.scheduledtask.summary;

import lombok.Getter;

/**
 * The import counters plus the export packages, for one export-based import run over all its
 * configurations; buildSummary renders them into a single line.
 */
@Getter
public class ImportDocumentsFromKSeFBatchSummary extends ImportDocumentsFromKSeFSummary {

    /** Export packages that held invoices. */
    private int packagesProcessed;

    public void increasePackagesProcessed() {
        this.packagesProcessed++;
    }

    @Override
    public String buildSummary() {
        // The parent's counters are private, so they are read through their Lombok getters rather
        // than as fields.
        return String.format("KSeF packages: %d, documents found: %d, loaded: %d, skipped: %d, errors: %d.",
                packagesProcessed, getProcessedDocuments(), getLoadedDocuments(), getSkippedDocuments(), getErrors());
    }
}
