/*
 * Checks that a datasource comparison is set up for exactly one of the three subject flags. Other
 * comparison modes return without any check.
 */
package com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness;

public final class DatasourceSubjectSelectionValidator {

    private DatasourceSubjectSelectionValidator() {
    }

    public static void validate(
            CompareWith compareWith,
            boolean includeSubject1,
            boolean includeSubject2,
            boolean includeSubject3
    ) {
        validate(compareWith, includeSubject1, includeSubject2, includeSubject3,
                "Datasource comparison requires exactly one subject per scheduled task");
    }

    public static void validate(
            CompareWith compareWith,
            boolean includeSubject1,
            boolean includeSubject2,
            boolean includeSubject3,
            String errorMessage
    ) {
        if (compareWith != CompareWith.DATASOURCE) {
            return;
        }
        // For example, flags true, false, true count 2 and throw, and no flags at all count 0 and
        // also throw.
        int selectedSubjects = (includeSubject1 ? 1 : 0)
                + (includeSubject2 ? 1 : 0)
                + (includeSubject3 ? 1 : 0);
        if (selectedSubjects != 1) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
