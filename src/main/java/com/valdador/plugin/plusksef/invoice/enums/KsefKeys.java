/*
 * Common read contract of the per-schema invoice key enums: key path, value type, writability and
 * translated description.
 */
package com.valdador.plugin.plusksef.invoice.enums;

import com.valdador.pwfl.core.type.Type;

/**
 * A value of an invoice addressed by a dotted element path, e.g. "Fa.P_15".
 */
public interface KsefKeys {

    String getKey();

    Type<?> getType();

    boolean isPossibleToSet();

    String getDesc();
}
