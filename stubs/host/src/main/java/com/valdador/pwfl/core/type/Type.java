/*
 * Stand-in for the host platform's API (com.valdador.pwfl.core.type), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.core.type;

/**
 * A host variable or parameter type: its name, the value of an unset variable, and the conversion
 * of any value to the type's Java form.
 */
public interface Type<T> {

    String getName();

    T defaultValue();

    T convert(Object value);
}
