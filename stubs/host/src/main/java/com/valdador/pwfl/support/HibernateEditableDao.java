/*
 * Stand-in for the host platform's API (com.valdador.pwfl.support), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.support;

import com.valdador.pwfl.support.hibernate.criterion.HibernateCriteria;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;

/**
 * A DAO over the current transaction's Hibernate session; the entity class is the subclass's first
 * type argument.
 */
public class HibernateEditableDao<T, ID> implements EditableDao<T, ID> {

    @SuppressWarnings("unchecked")
    private final Class<T> entityClass = (Class<T>) GenericTypeResolver.resolveTypeArguments(getClass(), HibernateEditableDao.class)[0];

    @Autowired
    private SessionFactory sessionFactory;

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public Serializable save(T entity) {
        return getSession().save(entity);
    }

    @Override
    public T get(ID id) {
        return getSession().get(entityClass, (Serializable) id);
    }

    @Override
    public List<T> findByCriteria(HibernateCriteria<T> criteria) {
        return criteria.list(getSession());
    }
}
