/*
 * Flattens a parsed V1, V2 or V3 invoice into an ordered map from key to value. Each constructor
 * walks every key of the matching key enum and reads that key's value from the invoice. It
 * replaces semicolons in string values and stores the result. Keys whose read throws are left out
 * of the map.
 */
package com.valdador.plugin.plusksef.invoice.model;

import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV1;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV2;
import com.valdador.plugin.plusksef.invoice.enums.KsefKeysV3;
import com.valdador.plugin.plusksef.invoice.model.ksefV1.FakturaV1;
import com.valdador.plugin.plusksef.invoice.model.ksefV2.FakturaV2;
import com.valdador.plugin.plusksef.invoice.model.ksefV3.FakturaV3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalInvoiceModel {

    private static final Logger log = LoggerFactory.getLogger(InternalInvoiceModel.class);

    /**
     * Insertion-ordered, so entries follow the key enum's order. getData returns this live map,
     * not a copy.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    /**
     * Turns every ';' in a String, or in each non-null element of a String[], into ','; for
     * example, "a;b" becomes "a,b". Arrays are copied, so the source array is left untouched, and
     * values of other types pass through unchanged.
     */
    private static Object normalizeValue(Object value) {
        if (value instanceof String) {
            return ((String) value).replace(";", ",");
        }
        if (value instanceof String[]) {
            final String[] arr = (String[]) value;
            final String[] result = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
                result[i] = arr[i] != null ? arr[i].replace(";", ",") : null;
            }
            return result;
        }
        return value;
    }

    public InternalInvoiceModel(FakturaV1 faktura) {
        KsefKeysV1.stream().forEach(ksefKey -> {
            try {
                // A NullPointerException, such as from a missing invoice section, drops the key
                // silently. Any other exception is logged as a warning and also drops it. A null
                // value read without error is still stored.
                data.put(ksefKey.getKey(), normalizeValue(ksefKey.getValue(faktura)));
            } catch (NullPointerException e) {
                // do nothing
            } catch (Exception e) {
                log.warn("Key reading problem:" + ksefKey.getKey() + ". Error msg:" + e.getMessage());
            }
        });
    }

    public InternalInvoiceModel(FakturaV2 faktura) {
        KsefKeysV2.stream().forEach(ksefKey -> {
            try {
                data.put(ksefKey.getKey(), normalizeValue(ksefKey.getValue(faktura)));
            } catch (NullPointerException e) {
                // do nothing
            } catch (Exception e) {
                log.warn("Key reading problem:" + ksefKey.getKey() + ". Error msg:" + e.getMessage());
            }
        });
    }

    public InternalInvoiceModel(FakturaV3 faktura) {
        KsefKeysV3.stream().forEach(ksefKey -> {
            try {
                data.put(ksefKey.getKey(), normalizeValue(ksefKey.getValue(faktura)));
            } catch (NullPointerException e) {
                // do nothing
            } catch (Exception e) {
                log.warn("Key reading problem:" + ksefKey.getKey() + ". Error msg:" + e.getMessage());
            }
        });
    }

    public Map<String, Object> getData() {
        return data;
    }

}
