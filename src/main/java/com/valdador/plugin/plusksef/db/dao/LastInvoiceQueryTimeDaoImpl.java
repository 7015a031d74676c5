/*
 * Hibernate implementation of LastInvoiceQueryTimeDao. As a @Repository it becomes the Spring bean
 * that LastInvoiceQueryTimeServiceImpl receives through setDao.
 */
package com.valdador.plugin.plusksef.db.dao;

import com.valdador.plugin.plusksef.db.entity.LastInvoiceQueryTimeTableEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class LastInvoiceQueryTimeDaoImpl extends HibernateEditableDao<LastInvoiceQueryTimeTableEntity, Long>
        implements LastInvoiceQueryTimeDao {
}
