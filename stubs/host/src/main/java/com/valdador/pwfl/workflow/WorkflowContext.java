/*
 * Stand-in for the host platform's API (com.valdador.pwfl.workflow), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.workflow;

import lombok.Value;

/**
 * The process and activity an application runs for.
 */
@Value
public class WorkflowContext {

    String processId;
    String activityId;
}
