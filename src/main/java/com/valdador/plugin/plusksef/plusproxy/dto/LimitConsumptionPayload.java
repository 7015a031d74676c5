/*
 * Read-only record of one metric reading for a plugin: name, integer value, instant and extras
 * text, built only through its builder.
 */
package com.valdador.plugin.plusksef.plusproxy.dto;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class LimitConsumptionPayload {
    private String pluginId;
    private String metricName;
    private Integer metricValue;
    private Instant metricDate;
    private String extras;
}
