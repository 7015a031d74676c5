/*
 * Stand-in for the host platform's API (com.valdador.pwfl.translation), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The host reads a plug-in's messages from its bundles i18n/messages_<language>.properties
 * (UTF-8); the default language is Polish, and a language without a bundle falls back to it.
 */
public final class Translators {

    public static final Locale DEFAULT_LOCALE = new Locale("pl");

    private static final String BUNDLE = "i18n/messages";

    private Translators() {
    }

    public static Translator get(String pluginKey) {
        return new Translator() {
            public String getMessage(String key) {
                return getMessage(key, DEFAULT_LOCALE);
            }

            public String getMessage(String key, Locale locale) {
                ResourceBundle.Control control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
                ResourceBundle bundle;
                try {
                    bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? DEFAULT_LOCALE : locale, control);
                } catch (MissingResourceException e) {
                    bundle = ResourceBundle.getBundle(BUNDLE, DEFAULT_LOCALE, control);
                }
                if (!bundle.containsKey(key)) {
                    throw new NoTranslationException("No translation of " + key + " for " + pluginKey);
                }
                return bundle.getString(key);
            }
        };
    }
}
