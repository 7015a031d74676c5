/*
 * Stand-in for the host platform's API (com.valdador.pwfl.support.hibernate.criterion), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.support.hibernate.criterion;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;

public final class Restrictions {

    private Restrictions() {
    }

    public static Criterion eq(String property, Object value) {
        return org.hibernate.criterion.Restrictions.eq(property, value);
    }

    public static Criterion ne(String property, Object value) {
        return org.hibernate.criterion.Restrictions.ne(property, value);
    }

    public static Criterion isNull(String property) {
        return org.hibernate.criterion.Restrictions.isNull(property);
    }

    public static Criterion isNotNull(String property) {
        return org.hibernate.criterion.Restrictions.isNotNull(property);
    }

    public static Criterion in(String property, Object[] values) {
        return org.hibernate.criterion.Restrictions.in(property, values);
    }

    /** OR of the criteria added to it. */
    public static Junction disjunction() {
        return org.hibernate.criterion.Restrictions.disjunction();
    }
}
