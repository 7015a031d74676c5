/*
 * Collects the counters and free-text notes of one completeness check and renders them as a single
 * summary line. The increase methods and appendNote change the shared fields as the check runs,
 * and buildSummary reads them at the end. Nothing in this class resets them.
 */
package com.valdador.plugin.plusksef.scheduledtask.summary;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@Getter
public class VerifyKSeFImportCompletenessSummary {

    private int ksefInvoicesListed;

    private int missingInvoices;

    private int notificationsSent;

    private int errors;

    private int warningsLogged;

    private final StringBuilder extraNotes = new StringBuilder();

    public void increaseKsefInvoicesListed(int delta) {
        this.ksefInvoicesListed += delta;
    }

    public void increaseMissingInvoices(int delta) {
        this.missingInvoices += delta;
    }

    public void increaseNotificationsSent() {
        this.notificationsSent++;
    }

    public void increaseErrors() {
        this.errors++;
    }

    public void increaseWarningsLogged() {
        this.warningsLogged++;
    }

    public void appendNote(String note) {
        if (StringUtils.isBlank(note)) {
            return;
        }
        // Blank notes are skipped, and the rest are joined by one space, so "a" then "b" gives "a
        // b".
        if (extraNotes.length() > 0) {
            extraNotes.append(' ');
        }
        extraNotes.append(note);
    }

    public String buildSummary() {
        // Warnings come before errors here, unlike the field order, and the " Notes: " suffix
        // appears only once a note has been appended.
        return String.format(
                "KSeF rows listed: %d, missing in PW: %d, notifications: %d, warnings: %d, errors: %d.%s",
                ksefInvoicesListed,
                missingInvoices,
                notificationsSent,
                warningsLogged,
                errors,
                extraNotes.length() == 0 ? "" : " Notes: " + extraNotes
        );
    }
}
