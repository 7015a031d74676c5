/*
 * Builds the proxy connection settings from a stored KSeF environment name: the name is parsed
 * into the environment enum, mapped to a base URL and paired with the plugin key as the plugin id.
 * The same service supplies the system id that callers send as an HTTP header. Parsing is lenient:
 * a blank or unknown name becomes null, and null maps to an empty base URL, which callers treat as
 * reporting switched off. On every call, the base URLs can be replaced through JVM system
 * properties.
 */
package com.valdador.plugin.plusksef.plusproxy;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.plusksef.api.v2.enums.KsefV2SystemType;
import com.valdador.plugin.plusksef.plusproxy.dto.PlusProxyLimitSettings;
import com.valdador.pwfl.info.SystemInfoService;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Konfiguracja połączenia z Plus Proxy: derywacja base URL z typu środowiska KSeF oraz {@code pluginId}.
 */
@Service
public class PlusProxyLimitConfigurationService {

    /** Base URL Plus Proxy dla środowiska TEST i DEMO (KSeF). */
    public static final String PLUS_PROXY_TEST_BASE_URL = "https://testservices.proxy-vendor.example/plus-proxy";

    /** Base URL Plus Proxy dla środowiska PROD. */
    public static final String PLUS_PROXY_PRODUCTION_BASE_URL = "https://services.proxy-vendor.example/plus-proxy";

    /**
     * Appended to the base URL by the HTTP client after it strips trailing slashes from that URL.
     */
    public static final String LIMIT_CONSUMPTION_API_PATH = "/limits/consumption";

    public static final String SYSTEM_ID_IS_ALLOWED_API_PATH = "/limits/systemIdIsAllowed";

    /**
     * Used for both the connect timeout and the read timeout of the shared HTTP client.
     */
    public static final int HTTP_REQUEST_TIMEOUT_SECONDS = 30;

    /**
     * Metric names sent in the consumption payload, one for imports and one for exports.
     */
    public static final String COUNTER_INVOICES_IMPORTED_FROM_KSEF = "invoicesImportedFromKsef";

    public static final String COUNTER_INVOICES_SENT_TO_KSEF = "invoicesSentToKsef";

    @Autowired
    private Plugin plugin;

    @Autowired
    private SystemInfoService systemInfoService;

    /**
     * Example: " demo " parses to DEMO and gives the test base URL; "xyz" parses to null and gives
     * an empty base URL.
     */
    public PlusProxyLimitSettings readPlusProxyLimitSettings(String storedKsefSystemType) {
        KsefV2SystemType ksefV2SystemType = parseKsefV2SystemType(storedKsefSystemType);
        String baseUrl = baseUrlForPlusProxy(ksefV2SystemType);
        return new PlusProxyLimitSettings(baseUrl, plugin.getKey());
    }

    public String getSystemIdForHttpHeader() {
        return systemInfoService.getSystemId();
    }

    /**
     * Trims and upper-cases with Locale.ROOT so the default locale cannot change the letters being
     * matched; returns null instead of throwing on a blank or unknown name.
     */
    public static KsefV2SystemType parseKsefV2SystemType(String raw) {
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        try {
            return KsefV2SystemType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * TEST and DEMO share one URL; null and any constant not listed here give an empty string.
     */
    public static String baseUrlForPlusProxy(KsefV2SystemType ksefV2SystemType) {
        if (ksefV2SystemType == null) {
            return "";
        }
        switch (ksefV2SystemType) {
            case TEST:
            case DEMO:
                return System.getProperty("plusksef.plusProxy.baseUrl.test", PLUS_PROXY_TEST_BASE_URL);
            case PROD:
                return System.getProperty("plusksef.plusProxy.baseUrl.production", PLUS_PROXY_PRODUCTION_BASE_URL);
            default:
                return "";
        }
    }
}
