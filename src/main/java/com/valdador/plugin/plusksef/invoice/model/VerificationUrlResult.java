/*
 * Immutable result carrying an invoice verification URL, a certificate verification URL and a KSeF
 * number, with getters generated by Lombok.
 */
package com.valdador.plugin.plusksef.invoice.model;

import java.beans.ConstructorProperties;

import lombok.Getter;

@Getter
public class VerificationUrlResult {

    private final String invoiceVerificationUrl;
    private final String certificateVerificationUrl;
    private final String ksefNumber;

    /**
     * Names the constructor arguments so that bean-aware mappers can build instances through this
     * constructor.
     */
    @ConstructorProperties({"invoiceVerificationUrl", "certificateVerificationUrl", "ksefNumber"})
    public VerificationUrlResult(final String invoiceVerificationUrl, final String certificateVerificationUrl,
            final String ksefNumber) {
        this.invoiceVerificationUrl = invoiceVerificationUrl;
        this.certificateVerificationUrl = certificateVerificationUrl;
        this.ksefNumber = ksefNumber;
    }
}
