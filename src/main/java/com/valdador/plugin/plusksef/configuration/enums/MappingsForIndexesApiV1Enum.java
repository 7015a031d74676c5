/*
 * Lists the invoice fields of the version 1 API that can be mapped to indexes, and each constant
 * carries a string key. That key is returned by toString, matched by enumByKey, and appended to
 * the translation message key in getTranslation.
 */
package com.valdador.plugin.plusksef.configuration.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;

import java.util.stream.Stream;

/**
 * Enum for viewing and mapping index fields to API response data.
 */
public enum MappingsForIndexesApiV1Enum {

    INVOICE_REFERENCE_NUMBER("invoiceReferenceNumber"),
    KSEF_REFERENCE_NUMBER("ksefReferenceNumber"),
    INVOICING_DATE("invoicingDate"),
    ACQUISITION_TIMESTAMP("acquisitionTimestamp"),
    SUBJECT_BY_NAME("subjectByName"),
    SUBJECT_BY_NIP("subjectByNip"),
    SUBJECT_TO_NAME("subjectToName"),
    SUBJECT_TO_NIP("subjectToNip"),
    NET("net"),
    VAT("vat"),
    GROSS("gross"),
    CONFIG_ID("configId"),
    CONFIG_NIP("configNip"),
    CONFIG_SYSTEM_TYPE("configSystemType");

    private final String key;

    MappingsForIndexesApiV1Enum(String key) {
        this.key = key;
    }

    public static Stream<MappingsForIndexesApiV1Enum> stream() {
        return Stream.of(MappingsForIndexesApiV1Enum.values());
    }

    /**
     * Linear search over all constants comparing by key, not by constant name. An unknown or null
     * key throws IllegalArgumentException with no message.
     */
    public static MappingsForIndexesApiV1Enum enumByKey(String key) {
        for (MappingsForIndexesApiV1Enum e : MappingsForIndexesApiV1Enum.values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns a translated name.
     * Key: plusksef.mappingsForIndexesV1.enum.*
     */
    public String getTranslation() {
        return PlusKsefTranslator.getMessage("plusksef.mappingsForIndexesV1.enum." + key);
    }

    @Override
    public String toString() {
        return key;
    }
}
