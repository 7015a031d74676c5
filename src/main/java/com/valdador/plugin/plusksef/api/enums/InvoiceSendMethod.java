/*
 * Each constant pairs with a human-readable label, exposed through the Lombok getter getValue.
 */
package com.valdador.plugin.plusksef.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How an exported invoice goes to KSeF; stored by name in the exported documents table.
 */
@Getter
@AllArgsConstructor
public enum InvoiceSendMethod {
    INTERACTIVE_SESSION("interactive session"),
    BATCH_SESSION("batch session");

    private final String value;
}
