/*
 * Stand-in for the host platform's API (com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.beforesave), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.beforesave;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;

import java.io.InputStream;

/**
 * Called by the host before a configuration file is saved; returns the content to save.
 */
public interface BeforeSaveConfigModifierProvider {

    InputStream modifyConfig(InputStream config, String readableFileId, FileType fileType);
}
