/*
 * Keeps one continuation point per NIP, system type and subject type on top of
 * InvoiceBatchQueryDao. Both public methods go through find, which matches all three columns and
 * treats the row with the highest id as current. saveContinuationPoint updates that row when there
 * is one and otherwise saves a new row. Because the class is @Transactional, the lookup and the
 * update of one save run in the same transaction.
 */
package com.valdador.plugin.plusksef.db.service;

import com.valdador.plugin.plusksef.db.dao.InvoiceBatchQueryDao;
import com.valdador.plugin.plusksef.db.entity.InvoiceBatchQueryEntity;
import com.valdador.pwfl.support.hibernate.criterion.HibernateCriteria;
import com.valdador.pwfl.support.hibernate.criterion.Order;
import com.valdador.pwfl.support.hibernate.criterion.Restrictions;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The table has no unique constraint, so the row of a triple is found and updated here; should
 * several exist, the newest one is used.
 */
@Service
@Transactional
public class InvoiceBatchQueryServiceImpl extends EditableServiceImpl<InvoiceBatchQueryEntity, Long, InvoiceBatchQueryDao>
        implements InvoiceBatchQueryService {

    @Autowired
    @Override
    public void setDao(final InvoiceBatchQueryDao dao) {
        // Spring injects the DAO through this setter. Every query of this service goes through it.
        this.dao = dao;
    }

    @Override
    public Date getContinuationPoint(final String nip, final String systemType, final String subjectType) {
        // Null both when no row matches and when the matching row's point is itself null.
        return find(nip, systemType, subjectType).map(InvoiceBatchQueryEntity::getContinuationPoint).orElse(null);
    }

    @Override
    public void saveContinuationPoint(final String nip, final String systemType, final String subjectType,
                                      final Timestamp continuationPoint) {
        // The loaded row is managed, so the new value is written when the transaction commits.
        Optional<InvoiceBatchQueryEntity> row = find(nip, systemType, subjectType);
        if (row.isPresent()) {
            row.get().setContinuationPoint(continuationPoint);
        } else {
            // A row is inserted only when find returned nothing, so repeated saves for one triple
            // keep updating the same row.
            dao.save(InvoiceBatchQueryEntity.builder().nip(nip).systemType(systemType).subjectType(subjectType)
                    .continuationPoint(continuationPoint).build());
        }
    }

    private Optional<InvoiceBatchQueryEntity> find(final String nip, final String systemType, final String subjectType) {
        // Ordering by id descending makes findFirst return the most recently inserted row for the
        // triple.
        return dao.findByCriteria(HibernateCriteria.forClass(InvoiceBatchQueryEntity.class)
                .add(Restrictions.eq("nip", nip))
                .add(Restrictions.eq("systemType", systemType))
                .add(Restrictions.eq("subjectType", subjectType))
                .addOrder(Order.desc("id"))).stream().findFirst();
    }
}
