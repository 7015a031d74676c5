/*
 * Immutable holder for one document's KSeF number, KSeF URL, NIP, invoicing date and invoicing
 * hash; each field is set once in the constructor and read only through getters.
 */
package com.valdador.plugin.plusksef.document.service.dto;

import java.time.OffsetDateTime;

public class DocumentInfoDto {
    private final String ksefNumber;

    private final String ksefURL;

    private final String nip;

    private final OffsetDateTime invoicingDate;

    private final String invoicingHash;

    /**
     * Arguments are stored as given, with no null checks or validation, so any getter may return
     * null.
     */
    public DocumentInfoDto(String ksefNumber, String ksefURL, String nip, OffsetDateTime invoicingDate, String invoicingHash) {
        this.ksefNumber = ksefNumber;
        this.ksefURL = ksefURL;
        this.nip = nip;
        this.invoicingDate = invoicingDate;
        this.invoicingHash = invoicingHash;
    }

    public String getKsefNumber() {
        return ksefNumber;
    }

    public String getKsefURL() {
        return ksefURL;
    }

    public String getNip() {
        return nip;
    }

    public OffsetDateTime getInvoicingDate() {
        return invoicingDate;
    }

    public String getInvoicingHash() {
        return invoicingHash;
    }
}
