/*
 * Keeps an append-only history of queries on top of LastInvoiceQueryTimeDao. addInfo always
 * inserts and never updates. getLastInvoiceDate filters rows by the triple, orders them by id
 * descending and reads the first. A null subject type is matched with isNull rather than an
 * equality test.
 */
package com.valdador.plugin.plusksef.db.service;

import com.valdador.plugin.plusksef.db.dao.LastInvoiceQueryTimeDao;
import com.valdador.plugin.plusksef.db.entity.LastInvoiceQueryTimeTableEntity;
import com.valdador.pwfl.support.hibernate.criterion.HibernateCriteria;
import com.valdador.pwfl.support.hibernate.criterion.Order;
import com.valdador.pwfl.support.hibernate.criterion.Restrictions;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.sql.Timestamp;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LastInvoiceQueryTimeServiceImpl extends EditableServiceImpl<LastInvoiceQueryTimeTableEntity, Long, LastInvoiceQueryTimeDao>
        implements LastInvoiceQueryTimeService {

    @Autowired
    @Override
    public void setDao(final LastInvoiceQueryTimeDao dao) {
        // Spring injects the DAO through this setter, and both methods use it.
        this.dao = dao;
    }

    @Override
    public Date getLastInvoiceDate(final String nip, final String systemType, final String subjectType) {
        final HibernateCriteria<LastInvoiceQueryTimeTableEntity> criteria = HibernateCriteria.forClass(LastInvoiceQueryTimeTableEntity.class)
                .add(Restrictions.eq("nip", nip))
                .add(Restrictions.eq("systemType", systemType))
                .add(subjectType == null ? Restrictions.isNull("subjectType") : Restrictions.eq("subjectType", subjectType))
                .addOrder(Order.desc("id"));
        // API v2 rows without an invoice date (nothing found, or the first document failed) must not
        // move the point, so only rows with one count; v1 rows never have one and give their query time.
        if (subjectType != null) {
            criteria.add(Restrictions.isNotNull("lastInvoiceDate"));
        }
        // For example, with v2 rows id 5 carrying an invoice date and id 6 without one, the filter
        // leaves only row 5, which returns its date. A v1 row never has a date, so the newest v1
        // row returns its query time.
        return dao.findByCriteria(criteria).stream().findFirst()
                .map(row -> row.getLastInvoiceDate() != null ? row.getLastInvoiceDate() : row.getQueryTime())
                .orElse(null);
    }

    @Override
    public void addInfo(final String nip, final String systemType, final String subjectType, final Timestamp queryTime,
                        final Timestamp lastInvoiceDate) {
        // Every call inserts a new row, so the newest id always reflects the latest call for the
        // triple.
        dao.save(LastInvoiceQueryTimeTableEntity.builder().nip(nip).systemType(systemType).subjectType(subjectType)
                .queryTime(queryTime).lastInvoiceDate(lastInvoiceDate).build());
    }
}
