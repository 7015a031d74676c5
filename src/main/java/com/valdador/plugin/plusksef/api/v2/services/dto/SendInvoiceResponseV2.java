/*
 * Read-only Lombok holder, built by builder or constructor, pairing session details with an export
 * reference number.
 */
package com.valdador.plugin.plusksef.api.v2.services.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class SendInvoiceResponseV2 {
    private SessionInfoV2 sessionInfo;
    private String exportReferenceNumber;
}
