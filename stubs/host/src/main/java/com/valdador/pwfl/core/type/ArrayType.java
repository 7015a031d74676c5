/*
 * Stand-in for the host platform's API (com.valdador.pwfl.core.type), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.core.type;

/**
 * A type whose values are arrays (Object[] at run time) of its element type.
 */
public interface ArrayType<E> extends Type<Object[]> {

    Type<E> getElementType();
}
