/*
 * Helper for the scheduled jobs. After a run over several configurations, it reports the open
 * activities that none of them handled, matching each activity id against the set the run filled.
 */
package com.valdador.plugin.plusksef.scheduledtask.utils;

import com.valdador.pwfl.workflow.activity.Activity;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public final class ScheduledTaskUtils {

    private ScheduledTaskUtils() {
    }

    /**
     * Logs, as one warning, the open activities no configuration of the run claimed; they are only
     * reported, never accepted.
     */
    public static void logUnlinkedActivities(List<Activity> activities, Set<String> processedActivityIds,
            List<String> configIds, Logger logger) {
        // Each lookup is a Set contains check, and the unlinked activities keep their input order.
        List<Activity> unlinked = activities.stream()
                .filter(activity -> !processedActivityIds.contains(activity.getActivityId()))
                .collect(Collectors.toList());
        if (!unlinked.isEmpty()) {
            // Lists each activity as processId/activityId, comma separated, after the count and
            // the configuration ids; when every activity was claimed, nothing is logged.
            logger.warn(String.format("%d open task(s) not linked to any of the configurations %s: %s", unlinked.size(),
                    configIds, unlinked.stream()
                            .map(activity -> activity.getProcessId() + "/" + activity.getActivityId())
                            .collect(Collectors.joining(", "))));
        }
    }
}
