/*
 * processingCode is a primitive int, so a missing code reads as 0; upo stays null until an answer
 * carries it as Base64 text.
 */
package com.valdador.plugin.plusksef.api.v1.model.auth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Answer of common/Status/{referenceNumber}: {"processingCode":315,"upo":"<Base64, once generated>"}.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReferenceNumberStatus {
    private int processingCode;
    private String upo;
}
