/*
 * Stand-in for the host platform's API (com.valdador.pwfl.support.hibernate.criterion), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.support.hibernate.criterion;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;

/**
 * A query over one entity class: successive criteria are ANDed, orders apply in sequence.
 */
public class HibernateCriteria<T> {

    private final DetachedCriteria criteria;

    private HibernateCriteria(Class<T> entityClass) {
        criteria = DetachedCriteria.forClass(entityClass);
    }

    public static <T> HibernateCriteria<T> forClass(Class<T> entityClass) {
        return new HibernateCriteria<>(entityClass);
    }

    public HibernateCriteria<T> add(Criterion criterion) {
        criteria.add(criterion);
        return this;
    }

    public HibernateCriteria<T> addOrder(Order order) {
        criteria.addOrder(order.order);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> list(Session session) {
        return criteria.getExecutableCriteria(session).list();
    }
}
