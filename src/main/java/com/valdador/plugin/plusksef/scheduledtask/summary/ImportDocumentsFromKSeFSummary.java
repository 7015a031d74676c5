/*
 * Plain mutable counters, all zero on creation, raised by the import run and read back through
 * Lombok getters or as one line from buildSummary. None of the increments is synchronized.
 */
package com.valdador.plugin.plusksef.scheduledtask.summary;

import lombok.Getter;

/**
 * Counters for one import run over all its configurations; buildSummary renders them into a
 * single line.
 */
@Getter
public class ImportDocumentsFromKSeFSummary {

    /** Invoices listed by KSeF, loaded or not. */
    private int processedDocuments;

    private int loadedDocuments;

    /** Invoices already imported before. */
    private int skippedDocuments;

    private int errors;

    /**
     * Unlike the other counters this one takes a count, so several listed invoices can be added in
     * one call; a negative delta would lower the total.
     */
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
        return String.format("KSeF documents found: %d, loaded: %d, skipped: %d, errors: %d.",
                processedDocuments, loadedDocuments, skippedDocuments, errors);
    }
}
