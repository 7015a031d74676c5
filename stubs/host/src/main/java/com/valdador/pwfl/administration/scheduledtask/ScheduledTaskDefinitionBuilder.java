/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.scheduledtask), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.DefinitionBuilder;

public class ScheduledTaskDefinitionBuilder extends DefinitionBuilder<ScheduledTaskDefinitionBuilder> {

    public ScheduledTaskDefinitionBuilder cancelable() {
        return this;
    }
}
