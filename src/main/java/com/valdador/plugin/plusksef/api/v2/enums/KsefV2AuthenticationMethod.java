/*
 * Lists the two ways to authenticate to KSeF v2 and gives each a translated label, looked up by a
 * key built from the lowercased constant name, plus a stream over all constants.
 */
package com.valdador.plugin.plusksef.api.v2.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.stream.Stream;

public enum KsefV2AuthenticationMethod {

    QUALIFIED_SIGNATURE,
    KSEF_TOKEN;

    /**
     * metoda zwracająca przetłumaczone nazwy pozycji z enum'a
     */
    public String getTranslation() {
        // For example, KSEF_TOKEN looks up the key plusksef.authenticationMethod.enum.ksef_token.
        return new LocalizedString("plusksef.authenticationMethod.enum." + this.name().toLowerCase(), PlusKsefTranslator.translator()).getOptional();
    }

    /**
     * Metoda do uzyskiwania streama z enum'a
     */
    public static Stream<KsefV2AuthenticationMethod> stream() {
        return Stream.of(KsefV2AuthenticationMethod.values());
    }
}
