/*
 * Holds constants only; the private constructor blocks instantiation.
 */
package com.valdador.plugin.plusksef;

/**
 * Categories under which the plug-in's applications and scheduled tasks are listed.
 */
public final class Categories {

    public static final String KSEF = "KSeF";

    private Categories() {
    }
}
