/*
 * Resolves a configuration by its id, or the first one stored, as KsefImportConfig. Any failure to
 * read surfaces as an IOException.
 */
package com.valdador.plugin.plusksef.configuration.service;

import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.io.IOException;

/**
 * Reads the plug-in's KSeF configurations kept in the host's configuration files.
 */
public interface ConfigurationService {

    KsefImportConfig readConfigurationFromPCM(String configId) throws IOException;

    KsefImportConfig readFirstConfigurationFromPCM() throws IOException;
}
