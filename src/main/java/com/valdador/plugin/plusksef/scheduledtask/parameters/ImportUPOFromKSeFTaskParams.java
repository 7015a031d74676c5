/*
 * Holds the settings and working state of one scheduled task run as an immutable value: Lombok
 * generates a builder to fill the final fields and a getter for each, with no setters.
 */
package com.valdador.plugin.plusksef.scheduledtask.parameters;

import com.valdador.plugin.plusksef.scheduledtask.summary.ImportUPOFromKSeFSummary;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import org.apache.log4j.Logger;

/**
 * Parameters class for ImportUPOFromKSeF Scheduled Task
 */
@Builder
@Getter
public class ImportUPOFromKSeFTaskParams {
    private final String configId;
    private final String processDefId;
    private final String activityDefId;
    private final String ksefReferenceNumberVariableId;
    private final String actionId;
    private final String documentClassName;
    /**
     * A primitive, so it is false when the builder never sets it.
     */
    private final boolean forceSessionClose;
    private final Logger logger;

    private final List<Activity> activities;
    private final ImportUPOFromKSeFSummary summary;
    private final Set<String> processedActivityIds;
}
