/*
 * Names the three KSeF v2 environments, each bound to an API base address, a path suffix and a
 * QR-code address. Each constant also has a translated label, and there is a stream over all
 * constants.
 */
package com.valdador.plugin.plusksef.api.v2.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.stream.Stream;

public enum KsefV2SystemType {

    TEST("https://api-test.ksef.mf.gov.pl", "v2", "https://qr-test.ksef.mf.gov.pl"),
    DEMO("https://api-demo.ksef.mf.gov.pl", "v2", "https://qr-demo.ksef.mf.gov.pl"),
    PROD("https://api.ksef.mf.gov.pl", "v2", "https://qr.ksef.mf.gov.pl");

    private final String baseUri;
    private final String suffixUri;
    private final String qrUri;

    KsefV2SystemType(String baseUri, String suffixUri, String qrUri) {
        this.baseUri = baseUri;
        this.suffixUri = suffixUri;
        this.qrUri = qrUri;
    }
    /**
     * metoda zwracająca przetłumaczone nazwy pozycji z enum'a
     */
    public String getTranslation() {
        return new LocalizedString("plusksef.systemType.enum." + this.name().toLowerCase(), PlusKsefTranslator.translator()).getOptional();
    }

    /**
     * Metoda do uzyskiwania streama z enum'a
     */
    public static Stream<KsefV2SystemType> stream() {
        return Stream.of(KsefV2SystemType.values());
    }

    public String getBaseUri() {
        // A JVM system property such as plusksef.ksef.v2.baseUri.DEMO replaces the built-in
        // address for that constant; without it, the constructor value is returned. The key uses
        // the uppercase name, unlike the lowercase translation key.
        return System.getProperty("plusksef.ksef.v2.baseUri." + name(), baseUri);
    }

    public String getSuffixUri() {
        // The suffix has no property override.
        return suffixUri;
    }

    public String getQrUri() {
        // Same override rule, under plusksef.ksef.v2.qrUri followed by the constant name.
        return System.getProperty("plusksef.ksef.v2.qrUri." + name(), qrUri);
    }
}
