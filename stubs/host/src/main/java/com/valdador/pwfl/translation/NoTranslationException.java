/*
 * Stand-in for the host platform's API (com.valdador.pwfl.translation), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.translation;

public class NoTranslationException extends RuntimeException {

    public NoTranslationException(String message) {
        super(message);
    }
}
