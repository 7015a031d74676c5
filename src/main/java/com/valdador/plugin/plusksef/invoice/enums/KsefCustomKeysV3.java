/*
 * Defines derived, read-only values for V3 invoices: two totals, each summed from several amount
 * fields, and a QR verification URL built for a file. Each constant supplies its key, its platform
 * type and its own getValue body. Descriptions are fetched from translations keyed by the key
 * string, and isPossibleToSet returns false for every constant.
 */
package com.valdador.plugin.plusksef.invoice.enums;

import com.valdador.plugin.plusksef.document.service.KSeFQrURLGenerator;
import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.plugin.plusksef.invoice.model.ksefV3.FakturaV3;
import com.valdador.plugin.plusksef.invoice.util.converter.TypeConverter;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.stream.Stream;

public enum KsefCustomKeysV3 implements KsefKeys {
    /**
     * Null parts are skipped, so a missing field counts as zero. For example, P_14_1 = 23.00 and
     * P_14_2 = 8.00 with the rest absent gives 31.00, and all absent gives 0 rather than null. If
     * getFa() returns null, this throws NullPointerException.
     */
    FA_P_14("Fa.P_14", Types.FLOAT) {
        @Override
        public Double getValue(FakturaV3 faktura, Long fileId, KSeFQrURLGenerator kSeFQrURLGenerator) {
            // Suma pól P_14_1 - P_14_5
            BigDecimal p14 = Stream.of(
                            faktura.getFa().getP141(),
                            faktura.getFa().getP142(),
                            faktura.getFa().getP143(),
                            faktura.getFa().getP144(),
                            faktura.getFa().getP145())
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // The BigDecimal sum is turned into the Double that getValue returns.
            return TypeConverter.toFloat(p14);
        }
    },
    /**
     * Same null-skipping sum, here over thirteen P_13 fields, including the three P_13_6
     * sub-fields.
     */
    FA_P_13("Fa.P_13", Types.FLOAT) {
        @Override
        public Double getValue(FakturaV3 faktura, Long fileId, KSeFQrURLGenerator kSeFQrURLGenerator) {
            // Suma pól P_13_1 - P_13_11
            BigDecimal p13 = Stream.of(
                            faktura.getFa().getP131(),
                            faktura.getFa().getP132(),
                            faktura.getFa().getP133(),
                            faktura.getFa().getP134(),
                            faktura.getFa().getP135(),
                            faktura.getFa().getP1361(),
                            faktura.getFa().getP1362(),
                            faktura.getFa().getP1363(),
                            faktura.getFa().getP137(),
                            faktura.getFa().getP138(),
                            faktura.getFa().getP139(),
                            faktura.getFa().getP1310(),
                            faktura.getFa().getP1311())
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            return TypeConverter.toFloat(p13);
        }
    },
    /**
     * Unlike the totals, this ignores the invoice and uses only the file id and the generator; any
     * exception the generator throws reaches the caller.
     */
    QR_CODE_1("KodQR_1", Types.STRING) {
        @Override
        public String getValue(FakturaV3 faktura, Long fileId, KSeFQrURLGenerator kSeFQrURLGenerator) throws Exception {
            return kSeFQrURLGenerator.buildInvoiceVerificationUrl(fileId).getUrl();
        }
    };

    private final String key;

    private final Type<?> type;

    KsefCustomKeysV3(String key, Type<?> type) {
        this.key = key;
        this.type = type;
    }

    /**
     * Streams all constants in declaration order.
     */
    public static Stream<KsefCustomKeysV3> stream() {
        return Stream.of(values());
    }

    public abstract Object getValue(FakturaV3 faktura, Long fileId, KSeFQrURLGenerator kSeFQrURLGenerator) throws Exception;

    @Override
    public boolean isPossibleToSet() {
        return false;
    }

    @Override
    public String getDesc() {
        // The message key is built from the key string, so Fa.P_14 reads
        // plusksef.v3.autotask.CustomKeys.desc.Fa.P_14.
        return PlusKsefTranslator.getMessage("plusksef.v3.autotask.CustomKeys.desc." + key);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Type<?> getType() {
        return type;
    }
}
