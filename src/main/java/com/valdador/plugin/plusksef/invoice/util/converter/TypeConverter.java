/*
 * Static helpers that turn loosely typed host values into the texts and decimals the invoice XML
 * holds, and back again. Choice flags use "1" for yes and "2" for no in both directions, so toFlag
 * and fromFlag round-trip true and false.
 */
package com.valdador.plugin.plusksef.invoice.util.converter;

import com.valdador.pwfl.core.type.Types;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Conversions between host variable values (String, Boolean, Integer, Double) and the invoice XML types.
 */
public final class TypeConverter {

    private static final String YES = "1";
    private static final String NO = "2";

    private TypeConverter() {
    }

    public static Double toFloat(BigDecimal value) {
        return value == null ? null : value.doubleValue();
    }

    /**
     * Number to decimal, rounded half up only when it has more fraction digits than the schema allows.
     */
    public static BigDecimal toDecimal(Object value, int maxScale) {
        Double number = Types.FLOAT.convert(value);
        if (number == null) {
            return null;
        }
        // BigDecimal.valueOf starts from the double's shortest decimal text, not its binary
        // expansion. So 12.5 keeps scale 1, and 1.005 with maxScale 2 rounds to 1.01.
        BigDecimal decimal = BigDecimal.valueOf(number);
        return decimal.scale() > maxScale ? decimal.setScale(maxScale, RoundingMode.HALF_UP) : decimal;
    }

    /**
     * Text of a value; floating point numbers without a trailing ".0" (23.0 gives "23").
     */
    public static String toText(Object value) {
        if (value instanceof Double || value instanceof Float) {
            // toPlainString keeps large values out of exponent form, so 1.5E7 becomes "15000000".
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * Schema choice flag: "1" for true, "2" for anything else.
     */
    public static String toFlag(Object value) {
        // A null conversion result counts as "no", the same as false.
        return Boolean.TRUE.equals(Types.BOOLEAN.convert(value)) ? YES : NO;
    }

    public static Boolean fromFlag(String flag) {
        // Null stays null, so an absent flag differs from "no"; any text other than "1", "2"
        // included, gives false.
        return flag == null ? null : YES.equals(flag);
    }
}
