/*
 * Stand-in for the host platform's API (com.valdador.plugin.core.lib.service), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.plugin.core.lib.service;

/**
 * Where the host keeps its node executable, relative to the host's home folder.
 */
public interface NodeService {

    String getWindowsHomeDestinationPath();

    String getLinuxHomeDestinationPath();
}
