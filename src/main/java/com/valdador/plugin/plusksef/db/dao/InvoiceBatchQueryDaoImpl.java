/*
 * Hibernate implementation of InvoiceBatchQueryDao. As a @Repository it becomes the Spring bean
 * that InvoiceBatchQueryServiceImpl receives through setDao.
 */
package com.valdador.plugin.plusksef.db.dao;

import com.valdador.plugin.plusksef.db.entity.InvoiceBatchQueryEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class InvoiceBatchQueryDaoImpl extends HibernateEditableDao<InvoiceBatchQueryEntity, Long>
        implements InvoiceBatchQueryDao {
}
