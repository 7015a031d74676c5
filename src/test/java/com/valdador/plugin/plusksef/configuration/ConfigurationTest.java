package com.valdador.plugin.plusksef.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v1.enums.KsefV1SystemType;
import com.valdador.plugin.plusksef.api.v2.enums.KsefV2SystemType;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class ConfigurationTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.start("configuration");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    private static String config(String apiVersion, String systemType) {
        return "{\"nip\":\"1111111111\",\"ksefSystemType\":\"" + systemType + "\",\"apiVersion\":\"" + apiVersion
                + "\",\"tokenAuth\":\"secret-token\",\"documentClassId\":7,"
                + "\"mappings\":[{\"docClassIndex\":3,\"ksefParam\":\"ksefReferenceNumber\"}]}";
    }

    @Test
    void savedConfigurationKeepsTheTokenEncryptedAndReadsItBackWithDerivedUrls() throws Exception {
        host.saveConfiguration("v2", config("V2", "TEST").getBytes(StandardCharsets.UTF_8));
        host.saveConfiguration("v1", config("V1", "DEMO").getBytes(StandardCharsets.UTF_8));

        String stored = Files.readString(Paths.get(System.getProperty("plusworkflow.home"),
                "config", "com.valdador.plugin-plus-ksef", "v2.json"));
        assertFalse(stored.contains("secret-token"), stored);
        assertTrue(stored.contains("\"tokenAuth\":\"ENC:"), stored);

        ConfigurationService service = host.bean(ConfigurationService.class);
        KsefImportConfig v2 = service.readConfigurationFromPCM("v2");
        assertEquals("v2", v2.getConfigId());
        assertEquals(KsefApiVersion.V2, v2.getApiVersion());
        assertEquals("secret-token", v2.getTokenAuth());
        assertEquals(KsefV2SystemType.TEST.getBaseUri(), v2.getKsefUrl());
        assertEquals("v2", v2.getKsefSuffixUri());
        assertEquals(KsefV2SystemType.TEST.getQrUri(), v2.getKsefQrUri());
        assertEquals(7L, v2.getDocumentClassId());
        assertEquals("ksefReferenceNumber", v2.getMappings().get(0).getKsefParam());

        KsefImportConfig v1 = service.readConfigurationFromPCM("v1");
        assertEquals("secret-token", v1.getTokenAuth());
        assertEquals(KsefV1SystemType.DEMO.getUrl(), v1.getKsefUrl());
        assertEquals(null, v1.getKsefQrUri());
    }

    @Test
    void savingAgainDoesNotEncryptTwice() throws Exception {
        host.saveConfiguration("again", config("V2", "PROD").getBytes(StandardCharsets.UTF_8));
        byte[] stored = Files.readAllBytes(Paths.get(System.getProperty("plusworkflow.home"),
                "config", "com.valdador.plugin-plus-ksef", "again.json"));
        host.saveConfiguration("again", stored);
        assertEquals("secret-token", host.bean(ConfigurationService.class).readConfigurationFromPCM("again").getTokenAuth());
    }

    @Test
    void unknownConfigurationFails() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> host.bean(ConfigurationService.class).readConfigurationFromPCM("missing"));
        assertEquals("Config \"missing\" does not exist", e.getMessage());
    }
}
