/*
 * Two-value selector; code checks for V2 and treats all else alike.
 */
package com.valdador.plugin.plusksef.api.enums;

/**
 * KSeF API version a configuration talks to; anything but V2 takes the v1 path.
 */
public enum KsefApiVersion {
    V1,
    V2
}
