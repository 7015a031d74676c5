package com.valdador.plugin.plusksef.document.dto;

import com.valdador.plugin.plusksef.api.v2.enums.KsefV2SystemType;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.LocalDate;

@Getter
@AllArgsConstructor
public class KSeFQrInformation {
    private final KsefV2SystemType ksefV2SystemType;
    private final String nip;
    private final LocalDate invoicingDate;
    private final String invoiceHash;
    private final String ksefNumber;

    /**
     * url is the only mutable field; all other fields are fixed at creation.
     */
    private String url;

    public void setUrl(final String url) {
        this.url = url;
    }
}
