/*
 * Stand-in for the host platform's API (com.valdador.pwfl.core.type), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.core.type;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.workflow.variable.Variable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.function.Function;

/**
 * The host's types. Unset values: "" for STRING, FALSE for BOOLEAN, null for the other scalars, an
 * empty Object[] for arrays.
 */
public final class Types {

    public static final Type<String> STRING = scalar("STRING", "", Object::toString);
    public static final Type<Boolean> BOOLEAN = scalar("BOOLEAN", Boolean.FALSE,
            v -> v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString().trim()));
    public static final Type<Integer> INTEGER = scalar("INTEGER", null,
            v -> v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim()));
    public static final Type<Double> FLOAT = scalar("FLOAT", null,
            v -> v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim().replace(',', '.')));
    public static final Type<Variable> VARIABLE = scalar("VARIABLE", null, v -> (Variable) v);
    public static final Type<FunctionCall> FUNCTION = scalar("FUNCTION", null, v -> (FunctionCall) v);
    public static final ArrayType<String> STRING_ARRAY = array("STRING_ARRAY", STRING);
    public static final ArrayType<Integer> INTEGER_ARRAY = array("INTEGER_ARRAY", INTEGER);
    public static final ArrayType<Variable> VARIABLE_ARRAY = array("VARIABLE_ARRAY", VARIABLE);
    public static final ArrayType<FunctionCall> FUNCTION_ARRAY = array("FUNCTION_ARRAY", FUNCTION);
    public static final ArrayType<Boolean> BOOLEAN_ARRAY = array("BOOLEAN_ARRAY", BOOLEAN);
    public static final ArrayType<Double> FLOAT_ARRAY = array("FLOAT_ARRAY", FLOAT);

    private static final Type<?>[] ALL = { STRING, BOOLEAN, INTEGER, FLOAT, VARIABLE, FUNCTION, STRING_ARRAY,
            VARIABLE_ARRAY, FUNCTION_ARRAY, BOOLEAN_ARRAY, FLOAT_ARRAY, INTEGER_ARRAY };

    private Types() {
    }

    public static boolean isArray(Type<?> type) {
        return type instanceof ArrayType;
    }

    /**
     * The type of the given name, e.g. "FLOAT" or "STRING_ARRAY".
     */
    public static Type<?> valueOf(String name) {
        for (Type<?> type : ALL) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown type: " + name);
    }

    private static <T> Type<T> scalar(String name, T defaultValue, Function<Object, T> converter) {
        return new Type<T>() {
            public String getName() {
                return name;
            }

            public T defaultValue() {
                return defaultValue;
            }

            public T convert(Object value) {
                if (value == null || (!"STRING".equals(name) && value instanceof String && ((String) value).isBlank())) {
                    return defaultValue;
                }
                return converter.apply(value);
            }

            public String toString() {
                return name;
            }
        };
    }

    private static <E> ArrayType<E> array(String name, Type<E> elementType) {
        return new ArrayType<E>() {
            public String getName() {
                return name;
            }

            public Type<E> getElementType() {
                return elementType;
            }

            public Object[] defaultValue() {
                return new Object[0];
            }

            public Object[] convert(Object value) {
                if (value == null) {
                    return defaultValue();
                }
                Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray()
                        : value.getClass().isArray() ? toObjectArray(value) : new Object[] { value };
                Object[] result = new Object[items.length];
                for (int i = 0; i < items.length; i++) {
                    result[i] = elementType.convert(items[i]);
                }
                return result;
            }

            public String toString() {
                return name;
            }
        };
    }

    private static Object[] toObjectArray(Object array) {
        Object[] result = new Object[Array.getLength(array)];
        for (int i = 0; i < result.length; i++) {
            result[i] = Array.get(array, i);
        }
        return result;
    }
}
