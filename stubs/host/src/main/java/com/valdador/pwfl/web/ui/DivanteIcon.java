/*
 * Stand-in for the host platform's API (com.valdador.pwfl.web.ui), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.web.ui;

public enum DivanteIcon {
    LINK, IMAGE, SETTINGS, XML
}
