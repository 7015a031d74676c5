/*
 * Bean for one invoice's processing state. processingCode is a primitive and reads as 0 when
 * absent; processingDescription carries the server's text for that code.
 */
package com.valdador.plugin.plusksef.api.v1.model.invoice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Answer of online/Invoice/Status/{elementReferenceNumber}: {"processingCode":200,
 * "processingDescription":"...","invoiceStatus":{"ksefReferenceNumber":"..."}} (invoiceStatus once accepted).
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceStatusResponse {
    private int processingCode;
    private String processingDescription;
    /**
     * Null until the invoice is accepted, so check it for null before reading ksefReferenceNumber.
     */
    private InvoiceStatus invoiceStatus;

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InvoiceStatus {
        private String ksefReferenceNumber;
    }
}
