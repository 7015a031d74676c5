/*
 * Lombok generates getSuccessStatus. The codes are plain ints, in the same form as the
 * processingCode read into ReferenceNumberStatus.
 */
package com.valdador.plugin.plusksef.api.v1.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * KSeF v1 processing codes (common/Status) at which a session stage counts as done: 310
 * authorisation succeeded, 315 security verification succeeded (interactive session in progress),
 * 200 session processed and its UPO generated.
 */
@Getter
@AllArgsConstructor
public enum SessionStatus {
    AUTHORISE(310),
    SECURITY(315),
    GENERATE_UPO(200);

    private final int successStatus;
}
