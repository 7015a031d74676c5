/*
 * Stand-in for the host platform's API (com.valdador.pwfl.core.function), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.core.function;

public interface Function {

    enum FunctionAccessibility {
        SERVER, CLIENT
    }
}
