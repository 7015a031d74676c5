/*
 * Stand-in for the host platform's API (com.valdador.pwfl.translation), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;

/**
 * Looks up a plug-in's messages; an unknown key throws {@link NoTranslationException}.
 */
public interface Translator {

    String getMessage(String key);

    String getMessage(String key, Locale locale);
}
