/*
 * Stand-in for the host platform's API (com.valdador.pwfl.workflow.activity), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;

import java.util.List;
import java.util.Map;

public interface ActivityService {

    List<Activity> findOpenActivities(String processDefId, String activityDefId);

    /** The process variables as a fresh mutable map. */
    Map<String, Object> getVariables(String processId, String activityId);

    /** Each value is converted to its variable's type; unknown names are ignored. */
    void setVariables(String processId, String activityId, Map<String, Object> values);

    /** Closes the activity with the given action. */
    void accept(String processId, String activityId, String actionId)
            throws ActivityIsSuspendedException, UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException;
}
