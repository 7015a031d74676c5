/*
 * Stand-in for the host platform's API (com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model;

public enum FileType {
    JSON
}
