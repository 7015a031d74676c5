/*
 * Stand-in for the host platform's API (com.valdador.pwfl.workflow.variable), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

/**
 * A process variable handed to an application; array-typed variables hold Object[].
 */
public interface Variable {

    Object getValue();

    Type<?> getType();

    void setValue(Object value);
}
