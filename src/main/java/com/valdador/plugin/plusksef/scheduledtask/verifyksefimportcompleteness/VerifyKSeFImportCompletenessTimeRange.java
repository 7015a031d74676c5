package com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * Immutable verification window with inclusive bounds and accompanying warnings.
 */
public final class VerifyKSeFImportCompletenessTimeRange {

    private final Date fromInclusive;

    private final Date toInclusive;

    private final List<String> warnings;

    public VerifyKSeFImportCompletenessTimeRange(
            final Date fromInclusive,
            final Date toInclusive,
            final List<String> warnings) {
        // Bounds are stored as given, including null; Date is mutable and is not copied.
        this.fromInclusive = fromInclusive;
        this.toInclusive = toInclusive;
        // Warnings are defensively copied and unmodifiable; null or empty input yields a shared
        // empty list.
        this.warnings = CollectionUtils.isEmpty(warnings)
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    public Date getFromInclusive() {
        return fromInclusive;
    }

    public Date getToInclusive() {
        return toInclusive;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
