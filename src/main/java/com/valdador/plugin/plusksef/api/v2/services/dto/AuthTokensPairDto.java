/*
 * Holds an access token and its refresh token together, set once through the constructor.
 */
package com.valdador.plugin.plusksef.api.v2.services.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AuthTokensPairDto {
    private String accessToken;
    private String refreshToken;
}
