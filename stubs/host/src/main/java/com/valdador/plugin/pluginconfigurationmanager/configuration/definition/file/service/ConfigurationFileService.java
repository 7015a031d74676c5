/*
 * Stand-in for the host platform's API (com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service;

import java.io.IOException;
import java.io.InputStream;

public interface ConfigurationFileService {

    InputStream readFile(String pluginKey, String fileId) throws IOException;

    String[] getAllReadableFilesIds(String pluginKey) throws IOException;

    boolean doesFileExist(String pluginKey, String fileId);
}
