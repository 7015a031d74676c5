/*
 * Stand-in for the host platform's API (com.valdador.pwfl.support), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.support;

import com.valdador.pwfl.support.hibernate.criterion.HibernateCriteria;

import java.io.Serializable;
import java.util.List;

public interface EditableDao<T, ID> {

    /** Returns the generated id. */
    Serializable save(T entity);

    /** null when absent. */
    T get(ID id);

    List<T> findByCriteria(HibernateCriteria<T> criteria);
}
