/*
 * Stand-in for the host platform's API (com.valdador.pwfl.info), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.info;

public interface SystemInfoService {

    String getSystemId();
}
