/*
 * Collects one configuration's permission search. configId and nip come in through setters,
 * addPermission formats each permission into a line as it arrives, and increaseErrors counts
 * failed searches. buildSummary then joins the header line and all permission lines.
 */
package com.valdador.plugin.plusksef.scheduledtask.summary;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The permissions found for one configuration, one line each, and the number of failed searches;
 * buildSummary renders a header line followed by the permission lines.
 */
@Getter
public class ListPermissionsFromKSeFSummary {

    @Setter
    private String configId;

    @Setter
    private String nip;

    private int errors;

    /**
     * Only ever appended to here, and buildSummary takes both the count and the lines from this
     * one list, so the header count matches the lines below it.
     */
    private final List<String> permissions = new ArrayList<>();

    /**
     * canDelegate is shown only when known, e.g. "[Personal Grant] InvoiceRead: Owner (can delegate: no)".
     */
    public void addPermission(String scope, String description, String category, Boolean canDelegate) {
        // A null category, scope or description is printed as "null" by String.format.
        permissions.add(String.format("[%s] %s: %s%s", category, scope, description,
                canDelegate == null ? "" : canDelegate ? " (can delegate: yes)" : " (can delegate: no)"));
    }

    public void increaseErrors() {
        this.errors++;
    }

    public String buildSummary() {
        StringBuilder summary = new StringBuilder(String.format("Config: %s, NIP: %s, permissions found: %d, errors: %d.",
                configId, nip, permissions.size(), errors));
        permissions.forEach(permission -> summary.append('\n').append(permission));
        return summary.toString();
    }
}
