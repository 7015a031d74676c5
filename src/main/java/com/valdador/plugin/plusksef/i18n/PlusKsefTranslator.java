/*
 * Static, non-instantiable wrapper over the platform translator registered under the plugin key.
 * The delegate is looked up once, when the class loads, and every lookup goes through it.
 */
package com.valdador.plugin.plusksef.i18n;

import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.util.Locale;

/**
 * Single source for translations used by the KSeF plugin.
 */
public final class PlusKsefTranslator {

    public static final String PLUGIN_KEY = "com.valdador.plugin-plus-ksef";

    private static final Translator DELEGATE = Translators.get(PLUGIN_KEY);

    private PlusKsefTranslator() {
    }

    public static String getMessage(String key) {
        return DELEGATE.getMessage(key);
    }

    /**
     * Locale-specific variant; the overload without a locale leaves the choice of locale to the
     * delegate.
     */
    public static String getMessage(String key, Locale locale) {
        return DELEGATE.getMessage(key, locale);
    }

    public static Translator translator() {
        return DELEGATE;
    }
}
