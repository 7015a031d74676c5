/*
 * Stand-in for the host platform's API (com.valdador.pwfl.workflow.activity), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.workflow.activity;

import lombok.Value;

@Value
public class Activity {

    String processId;
    String activityId;
}
