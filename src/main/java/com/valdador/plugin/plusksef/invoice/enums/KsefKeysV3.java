package com.valdador.plugin.plusksef.invoice.enums;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.plugin.plusksef.invoice.model.ksefV3.FakturaV3;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.NoTranslationException;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import lombok.SneakyThrows;
import org.apache.commons.lang3.BooleanUtils;

public enum KsefKeysV3 implements KsefKeys {

    ;

    private final String key;
    private final Type<?> type;
    private final boolean possibleToSet;
    private final boolean required;

    KsefKeysV3(String key, Type<?> type) {
        this.key = key;
        this.type = type;
        this.possibleToSet = false;
        this.required = false;
    }

    KsefKeysV3(String key, Type<?> type, boolean possibleToSet) {
        this.key = key;
        this.type = type;
        this.possibleToSet = possibleToSet;
        this.required = false;
    }

    KsefKeysV3(String key, Type<?> type, boolean possibleToSet, boolean required) {
        this.key = key;
        this.type = type;
        this.possibleToSet = possibleToSet;
        this.required = required;
    }

    public static Stream<KsefKeysV3> stream(){
        return Stream.of(KsefKeysV3.values());
    }

    /**
     * Gets the value from the FakturaV3 based on the specific key.
     *
     * @param invoice the FakturaV3 invoice object
     * @return the value associated with the key
     */
    public abstract Object getValue(FakturaV3 invoice);

    /**
     * Sets the value in the FakturaV3 based on the specific key.
     *
     * @param invoice the FakturaV3 invoice object
     * @param listType the type of the list
     * @param value    the value to set
     * @param includeCondition condition that indicates whether value should be set at a given position in the list.
     *                         It can be of type boolean or be an array of booleans
     *
     */
    public void setValue(FakturaV3 invoice, Type<?> listType, Object value, Object includeCondition) {}

    /**
     * Adjusts provided list to fit number of values to set, and returns array of values to set,
     * with values to exclude replaced by null.
     * @param list list to adjust
     * @param clazz entity class in the list
     * @param listType type of the list
     * @param value value to set
     * @param includeCondition condition that indicates whether value should be set at a given position in the list.
     *                         It can be of type boolean or be an array of booleans
     * @return array of values to set with values to be excluded replaced by null
     * @param <T> entity class
     */
    @SneakyThrows
    public <T> Object[] prepareListAndReturnValueToSet(List<T> list, Class<T> clazz, Type<?> listType, Object value, Object includeCondition) {
        // For an array list type, value must be an Object[] and the number of values is its
        // length; any other type counts as a single value.
        int valueLength = Types.isArray(listType) ? ((Object[]) value).length : 1;
        // A null condition means every value is included; otherwise it must hold exactly one
        // boolean per value, or normalizeIncludeConditions throws IllegalArgumentException.
        Boolean[] includeConditions = includeCondition != null ? normalizeIncludeConditions(includeCondition, valueLength) : null;

        // A non-array value is wrapped so the copy loop below can index it the same way as an
        // array.
        Object[] valueArray = value instanceof Object[] ? (Object[]) value : new Object[]{value};
        Object[] result = new Object[valueLength];
        for (int i = 0; i < valueLength; i++) {
            // Excluded positions stay null in the result, so callers can skip them, for example
            // with indicesToSet.
            if (includeConditions == null || Boolean.TRUE.equals(includeConditions[i])) {
                result[i] = valueArray[i];
            }
        }

        // For arrays the list is grown until it has one element per value, e.g. 3 values and 1
        // existing element adds 2; it is never shrunk. For a single value, one element is added
        // only when the list is empty.
        int numberOfObjectsToAdd = Types.isArray(listType) ? valueLength - list.size() : BooleanUtils.toInteger(list.isEmpty());
        for (int i = 0; i < numberOfObjectsToAdd; i++) {
            // Needs a public no-argument constructor; reflective failures are rethrown unchecked
            // through @SneakyThrows.
            list.add(clazz.newInstance());
        }
        return result;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public String getDesc() {
        try {
            // Falls back to the v2 description key, then to an empty string, so a missing
            // translation never raises an exception.
            return PlusKsefTranslator.getMessage("plusksef.v3.autotask.LoadInvoiceInfoFromXml.context.desc."+key);
        } catch (NoTranslationException noTranslationException){
            try {
                return PlusKsefTranslator.getMessage("plusksef.v2.autotask.LoadInvoiceInfoFromXml.context.desc." + key);
            } catch (NoTranslationException noTranslationException2){
                return "";
            }
        }

    }

    /**
     * Linear search over all constants; returns null when no key matches, including a null key.
     */
    public static KsefKeysV3 findByKey(String key) {
        for (KsefKeysV3 ksefKey : KsefKeysV3.values()) {
            if (ksefKey.key.equals(key)) {
                return ksefKey;
            }
        }
        return null;
    }

    private static String toXml(FakturaV3.Zalacznik.BlokDanych blokDanych) {
        try {
            // BlokDanych is marshalled inside a temporary FakturaV3 and Zalacznik so JAXB has the
            // root element it needs.
            FakturaV3 tempFaktura = new FakturaV3();
            FakturaV3.Zalacznik tempZalacznik = new FakturaV3.Zalacznik();
            tempZalacznik.getBlokDanych().add(blokDanych);
            tempFaktura.setZalacznik(tempZalacznik);
            JAXBContext context = JAXBContext.newInstance(FakturaV3.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            StringWriter sw = new StringWriter();
            marshaller.marshal(tempFaktura, sw);
            String xml = sw.toString();
            // Only the BlokDanych fragment is cut out of the marshalled document; if the tags are
            // not found, the whole document is returned.
            int startIndex = xml.indexOf("<BlokDanych");
            int endIndex = xml.lastIndexOf("</BlokDanych>") + "</BlokDanych>".length();
            if (startIndex >= 0 && endIndex > startIndex) {
                return xml.substring(startIndex, endIndex);
            }
            return xml;
        } catch (JAXBException e) {
            throw new RuntimeException("Error serializing BlokDanych to XML", e);
        }
    }

    private static FakturaV3.Zalacznik.BlokDanych fromXml(String xmlString) {
        try {
            // The fragment is wrapped back into Faktura and Zalacznik in this namespace so the
            // unmarshaller can map it onto FakturaV3; a fragment with a different namespace will
            // not bind as BlokDanych.
            String wrappedXml = "<Faktura xmlns=\"http://crd.gov.pl/wzor/2025/06/25/13775/\"><Zalacznik>" + xmlString + "</Zalacznik></Faktura>";
            JAXBContext context = JAXBContext.newInstance(FakturaV3.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            StringReader sr = new StringReader(wrappedXml);
            FakturaV3 faktura = (FakturaV3) unmarshaller.unmarshal(sr);
            if (faktura.getZalacznik() != null && faktura.getZalacznik().getBlokDanych() != null && !faktura.getZalacznik().getBlokDanych().isEmpty()) {
                // Only the first BlokDanych is returned; any further ones in the fragment are
                // ignored.
                return faktura.getZalacznik().getBlokDanych().get(0);
            }
            return null;  // Return null if no BlokDanych found
        } catch (JAXBException e) {
            throw new RuntimeException("Error deserializing XML to BlokDanych", e);
        }
    }

    private Boolean[] normalizeIncludeConditions(Object includeCondition,  int valueLength) {
        Boolean[] includeConditions;
        if (includeCondition instanceof Boolean[]) {
            includeConditions = (Boolean[]) includeCondition;
        } else if (includeCondition instanceof Boolean) {
            includeConditions = new Boolean[]{(Boolean) includeCondition};
        } else {
            throw new IllegalArgumentException("Include condition must be a boolean or an array of booleans");
        }

        // A single Boolean only passes when there is exactly one value.
        if (includeConditions.length != valueLength) {
            throw new IllegalArgumentException(MessageFormat.format("Condition array (size: {0}) must have the same length as list of values " +
                    "(size: {1})", includeConditions.length, valueLength));
        }

        return includeConditions;
    }

    private static IntStream indicesToSet(Object[] valuesToSet) {
        // Yields the positions whose value is non-null, i.e. those that were both included and
        // non-null.
        return IntStream.range(0, valuesToSet.length).filter(i -> valuesToSet[i] != null);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Type<?> getType() {
        return type;
    }

    @Override
    public boolean isPossibleToSet() {
        return possibleToSet;
    }

    public boolean isRequired() {
        return required;
    }

}
