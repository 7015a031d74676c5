/*
 * Pairs an IdentifierType with its identifier string; Lombok generates the builder, getters,
 * setters and both constructors, so fields stay null unless set.
 */
package com.valdador.plugin.plusksef.api.v1.model.auth;

import com.valdador.plugin.plusksef.api.v1.model.auth.AuthorisationChallengeRequest.IdentifierType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ContextIdentifier
{
	private IdentifierType type;
	private String identifier;
}
