/*
 * Lombok bean built with its builder and serialised as the request body; it holds only the context
 * identifier of the subject asking for a challenge.
 */
package com.valdador.plugin.plusksef.api.v1.model.auth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of POST online/Session/AuthorisationChallenge: {"contextIdentifier":{"type":"onip","identifier":"..."}}.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthorisationChallengeRequest {
    private ContextIdentifier contextIdentifier;

    /**
     * Lower-case constant name, so default enum serialisation writes it exactly as the type value
     * in the body.
     */
    public enum IdentifierType {
        onip
    }
}
