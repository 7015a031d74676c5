/*
 * Loads import configurations stored as JSON files in the plugin configuration manager under this
 * plugin's key, and turns them into KsefImportConfig objects ready for use.
 * readConfigurationFromPCM checks that the file exists and parses it. It then fills in the config
 * id and the endpoint URIs derived from the stored system type, and decrypts the sensitive fields
 * last. readFirstConfigurationFromPCM only picks a file id and delegates to it.
 */
package com.valdador.plugin.plusksef.configuration.service;

import com.google.gson.Gson;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v1.enums.KsefV1SystemType;
import com.valdador.plugin.plusksef.api.v2.enums.KsefV2SystemType;
import com.valdador.plugin.plusksef.configuration.KsefConfigSensitiveFieldsCrypto;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ConfigurationServiceImpl implements ConfigurationService {

    private final Gson gson;

    @Autowired
    private ConfigurationFileService configurationFileService;

    @Autowired
    private Plugin plugin;

    public ConfigurationServiceImpl() {
        this.gson = new Gson();
    }

    @Override
    public KsefImportConfig readConfigurationFromPCM(String configId) throws IOException {
        // Assert.isTrue throws IllegalArgumentException naming the id before any read is
        // attempted.
        Assert.isTrue(configExist(configId), String.format("Config \"%s\" does not exist", configId));
        try (InputStream stream = configurationFileService.readFile(plugin.getKey(), configId)) {
            String content = IOUtils.toString(stream, StandardCharsets.UTF_8);
            KsefImportConfig ksefImportConfig = gson.fromJson(content, KsefImportConfig.class);
            // The id comes from the parameter, so any id stored in the JSON content is replaced.
            ksefImportConfig.setConfigId(configId);

            // Only V2 gets base, suffix and QR URIs. Any other version, including a missing one,
            // takes the V1 branch and sets only the URL. In both branches the stored system type
            // must equal a constant name exactly, otherwise valueOf throws.
            if (ksefImportConfig.getApiVersion() == KsefApiVersion.V2) {
                KsefV2SystemType ksefV2SystemType = KsefV2SystemType.valueOf(ksefImportConfig.getKsefSystemType());
                ksefImportConfig.setKsefUrl(ksefV2SystemType.getBaseUri());
                ksefImportConfig.setKsefSuffixUri(ksefV2SystemType.getSuffixUri());
                ksefImportConfig.setKsefQrUri(ksefV2SystemType.getQrUri());
            } else {
                ksefImportConfig.setKsefUrl(KsefV1SystemType.valueOf(ksefImportConfig.getKsefSystemType()).getUrl());
            }

            // Decryption runs after parsing and undoes the encryption applied before saving, so
            // callers receive plain field values.
            KsefConfigSensitiveFieldsCrypto.decryptEncryptedFields(ksefImportConfig);
            return ksefImportConfig;
        }
    }

    @Override
    public KsefImportConfig readFirstConfigurationFromPCM() throws IOException {
        // An empty id list fails the assertion; otherwise the first id is used, in whatever order
        // the file service returns them.
        String[] allReadableFilesIds = configurationFileService.getAllReadableFilesIds(plugin.getKey());
        Assert.isTrue(allReadableFilesIds.length > 0, "No PCM configuration found in the system");
        return readConfigurationFromPCM(allReadableFilesIds[0]);
    }

    private boolean configExist(String configId) {
        return configurationFileService.doesFileExist(plugin.getKey(), configId);
    }

}
