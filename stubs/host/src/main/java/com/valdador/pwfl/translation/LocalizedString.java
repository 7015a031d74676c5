/*
 * Stand-in for the host platform's API (com.valdador.pwfl.translation), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.translation;

/**
 * A message key that is looked up without throwing: the translation, or the key itself when there
 * is none.
 */
public class LocalizedString {

    private final String key;
    private final Translator translator;

    public LocalizedString(String key, Translator translator) {
        this.key = key;
        this.translator = translator;
    }

    public String getOptional() {
        try {
            return translator.getMessage(key);
        } catch (NoTranslationException e) {
            return key;
        }
    }
}
