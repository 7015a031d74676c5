/*
 * Single-field bean; elementReferenceNumber is the value KSeFServiceApiV1.loadInvoiceStatus takes
 * as invoiceElementReferenceNumber.
 */
package com.valdador.plugin.plusksef.api.v1.model.invoice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Answer of online/Invoice/Send: {"elementReferenceNumber":"..."}, the number to ask
 * online/Invoice/Status about.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SendInvoiceResponse {
    private String elementReferenceNumber;
}
