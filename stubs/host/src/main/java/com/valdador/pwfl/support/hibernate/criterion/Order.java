/*
 * Stand-in for the host platform's API (com.valdador.pwfl.support.hibernate.criterion), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.support.hibernate.criterion;

public final class Order {

    final org.hibernate.criterion.Order order;

    private Order(org.hibernate.criterion.Order order) {
        this.order = order;
    }

    public static Order asc(String property) {
        return new Order(org.hibernate.criterion.Order.asc(property));
    }

    public static Order desc(String property) {
        return new Order(org.hibernate.criterion.Order.desc(property));
    }
}
