/*
 * Stand-in for the host platform's API (com.valdador.pwfl.workflow.activity.exception), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class ActivityIsSuspendedException extends Exception {
}
