/*
 * Stand-in for the host platform's API (com.valdador.pwfl.component.annotation), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.component.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Define {
}
