/*
 * Each constant carries its lowercase language code, and stream gives all constants in declaration
 * order, PL first and then EN.
 */
package com.valdador.plugin.plusksef.document.enums;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Languages in which an invoice PDF can be generated.
 */
@Getter
@AllArgsConstructor
public enum Language {
    PL("pl"),
    EN("en");

    private final String code;

    public static Stream<Language> stream() {
        return Stream.of(values());
    }
}
