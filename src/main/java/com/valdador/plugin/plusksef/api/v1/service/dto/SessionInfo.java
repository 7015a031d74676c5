/*
 * Holds one KSeF session's nip, system type, session token and reference number, set only through
 * the builder or constructor.
 */
package com.valdador.plugin.plusksef.api.v1.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@AllArgsConstructor
@Builder
public class SessionInfo {
    private String nip;
    private String ksefSystemType;
    private String sessionToken;
    private String referenceNumber;
}
