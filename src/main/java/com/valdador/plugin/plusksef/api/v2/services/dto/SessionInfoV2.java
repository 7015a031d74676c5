/*
 * Read-only Lombok holder, built by builder or constructor, carrying a nip, system type, access
 * and refresh tokens and a session reference number.
 */
package com.valdador.plugin.plusksef.api.v2.services.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class SessionInfoV2 {
    private String nip;
    private String ksefSystemType;
    private String accessToken;
    private String refreshToken;
    private String sessionReferenceNumber ;
}
