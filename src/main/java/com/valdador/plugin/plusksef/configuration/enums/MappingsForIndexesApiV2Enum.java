/*
 * Lists the invoice fields of the version 2 API that can be mapped to indexes. It holds the same
 * fourteen keys as the version 1 list plus invoicingMode, currency, hasAttachment and invoiceType.
 * Each key is returned by toString, matched by enumByKey, and appended to the V2 translation
 * message key.
 */
package com.valdador.plugin.plusksef.configuration.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;

import java.util.stream.Stream;

/**
 * Enum for viewing and mapping index fields to API V2 response data.
 */
public enum MappingsForIndexesApiV2Enum {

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
    CONFIG_SYSTEM_TYPE("configSystemType"),
    INVOICING_MODE("invoicingMode"),
    CURRENCY("currency"),
    HAS_ATTACHMENT("hasAttachment"),
    INVOICE_TYPE("invoiceType");

    private final String key;

    MappingsForIndexesApiV2Enum(String key) {
        this.key = key;
    }

    public static Stream<MappingsForIndexesApiV2Enum> stream() {
        return Stream.of(MappingsForIndexesApiV2Enum.values());
    }

    /**
     * Compares keys rather than constant names across all eighteen constants. An unknown or null
     * key throws IllegalArgumentException without a message.
     */
    public static MappingsForIndexesApiV2Enum enumByKey(String key) {
        for (MappingsForIndexesApiV2Enum e : MappingsForIndexesApiV2Enum.values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns a translated name.
     * Key: plusksef.mappingsForIndexesV2.enum.*
     */
    public String getTranslation() {
        return PlusKsefTranslator.getMessage("plusksef.mappingsForIndexesV2.enum." + key);
    }

    @Override
    public String toString() {
        return key;
    }
}
