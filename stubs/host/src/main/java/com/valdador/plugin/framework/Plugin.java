/*
 * Stand-in for the host platform's API (com.valdador.plugin.framework), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.plugin.framework;

public interface Plugin {

    String getKey();
}
