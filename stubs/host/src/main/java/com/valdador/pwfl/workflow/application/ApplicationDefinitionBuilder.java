/*
 * Stand-in for the host platform's API (com.valdador.pwfl.workflow.application), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.DefinitionBuilder;
import com.valdador.pwfl.web.ui.DivanteIcon;

public class ApplicationDefinitionBuilder extends DefinitionBuilder<ApplicationDefinitionBuilder> {

    public ApplicationDefinitionBuilder icon(DivanteIcon icon) {
        return this;
    }
}
