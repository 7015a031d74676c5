package com.valdador.plugin.plusksef.configuration.provider;

import com.google.gson.Gson;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.beforesave.BeforeSaveConfigModifierProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.plugin.plusksef.configuration.KsefConfigSensitiveFieldsCrypto;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Provider for modifying import configuration before it is saved: encrypts its sensitive fields.
 */
public class BeforeSaveConfigModifierProviderImpl implements BeforeSaveConfigModifierProvider {

    /**
     * Gson holds no per-call state, so one instance is reused for every save.
     */
    private final Gson gson;

    public BeforeSaveConfigModifierProviderImpl() {
        this.gson = new Gson();
    }

    @Override
    public InputStream modifyConfig(InputStream config, String readableFileId, FileType fileType) {
        // The incoming stream is closed here once read, whatever the outcome.
        try (InputStream in = config) {
            // UTF-8 is used both to read and to write, the charset in which the configuration is
            // read back.
            String configurationString = IOUtils.toString(in, StandardCharsets.UTF_8);
            KsefImportConfig ksefImportConfig = gson.fromJson(configurationString, KsefImportConfig.class);
            // Only the sensitive fields are encrypted before saving; reading the config decrypts
            // them again.
            KsefConfigSensitiveFieldsCrypto.encryptSensitiveFields(ksefImportConfig);
            return IOUtils.toInputStream(gson.toJson(ksefImportConfig), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An IOException becomes unchecked because the interface method declares no checked
            // exception.
            throw new RuntimeException(e);
        }
    }

}
