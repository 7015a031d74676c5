/*
 * Chooses what the completeness check compares against, and parse turns blank input into
 * INTERNAL_TABLES.
 */
package com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum CompareWith {
    INTERNAL_TABLES,
    DATASOURCE;

    public static CompareWith parse(String raw) {
        if (StringUtils.isBlank(raw)) {
            return INTERNAL_TABLES;
        }
        // Matching ignores case, and unknown names throw IllegalArgumentException from valueOf.
        return valueOf(raw.trim().toUpperCase(Locale.ROOT));
    }

}
