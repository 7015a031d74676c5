/*
 * Stand-in for the host platform's API (com.plusmpm.util.scheduledTasks), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.plusmpm.util.scheduledTasks;

import org.apache.log4j.Logger;

public abstract class AbstractAdvancedTask {

    /** The run's task log, set by the host before execute. */
    protected Logger taskLog;
}
