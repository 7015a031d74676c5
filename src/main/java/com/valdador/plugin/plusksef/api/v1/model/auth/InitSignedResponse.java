/*
 * Lombok bean for the answer that opens a session; referenceNumber names the session in status
 * queries, and the nested token goes with later calls.
 */
package com.valdador.plugin.plusksef.api.v1.model.auth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Answer of online/Session/InitToken: {"referenceNumber":"...","sessionToken":{"token":"..."}}.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InitSignedResponse {
    private String referenceNumber;
    /**
     * The nested object mirrors the JSON wrapper, so the token is read as
     * getSessionToken().getToken().
     */
    private SessionToken sessionToken;

    @Getter
    @Setter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SessionToken {
        private String token;
    }
}
