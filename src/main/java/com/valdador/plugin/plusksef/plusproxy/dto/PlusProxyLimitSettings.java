/*
 * Read-only pair of a base URL and plugin id, fixed by the all-arguments constructor.
 */
package com.valdador.plugin.plusksef.plusproxy.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PlusProxyLimitSettings {
    private String baseUrl;
    private String pluginId;
}
