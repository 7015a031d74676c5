/*
 * Stand-in for the host platform's API (com.valdador.pwfl.core.function), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.core.type.Type;

/**
 * A host function expression handed to an application.
 */
public interface FunctionCall {

    Object call();

    Type<?> getReturnType();
}
