/*
 * Stand-in for the host platform's API (com.valdador.pwfl.archive), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.archive;

import lombok.Value;

@Value
public class DocumentClass {

    Long id;
    String name;
}
