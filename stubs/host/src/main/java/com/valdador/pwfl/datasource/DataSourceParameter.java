/*
 * Stand-in for the host platform's API (com.valdador.pwfl.datasource), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.datasource;

import lombok.Value;

@Value
public class DataSourceParameter {

    String id;
}
