/*
 * Plain Lombok bean filled from the challenge JSON; timestamp is the text that
 * KSeFServiceApiV1.encryptAuthorizationToken takes as challengeTime.
 */
package com.valdador.plugin.plusksef.api.v1.model.auth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * {"timestamp":"2023-10-01T12:00:00.000Z","challenge":"..."}; the timestamp is kept as sent, it is
 * parsed when the token is encrypted.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthorisationChallengeResponse {
    private String timestamp;
    private String challenge;
}
