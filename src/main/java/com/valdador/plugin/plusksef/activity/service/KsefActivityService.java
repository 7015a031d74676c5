/*
 * Thin Spring facade over the host workflow's ActivityService: each method passes its arguments on
 * unchanged and returns the host's result. A scheduled task finds open activities by process and
 * activity definition ids and reads one activity's context map. After changing that map, it either
 * stores it with setActivityContext or stores it and closes the activity with acceptActivity. No
 * state is kept here beyond the injected host service.
 */
package com.valdador.plugin.plusksef.activity.service;

import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The scheduled tasks' access to the host's processes: open activities of a definition, their
 * variables (the context), saving them, and accepting an activity with an action.
 */
@Service
public class KsefActivityService {

    /**
     * The host service, injected by field; every method below delegates to it.
     */
    @Autowired
    private ActivityService activityService;

    public List<Activity> findOpenActivities(String processDefId, String activityDefId) {
        return activityService.findOpenActivities(processDefId, activityDefId);
    }

    /** The process variables as a fresh mutable map; changes count only once saved or accepted. */
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        return activityService.getVariables(processId, activityId);
    }

    /** Saves the variables; the activity stays open. */
    public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
        activityService.setVariables(processId, activityId, context);
    }

    /** Saves the variables and closes the activity with the action. */
    public void acceptActivity(String processId, String activityId, Map<String, Object> context, String actionId)
            throws ActivityIsSuspendedException, UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException {
        // Variables are written before the accept so the closing action already sees the updated
        // context. If accept then throws, this method does not roll back the variables written
        // here.
        activityService.setVariables(processId, activityId, context);
        activityService.accept(processId, activityId, actionId);
    }
}
