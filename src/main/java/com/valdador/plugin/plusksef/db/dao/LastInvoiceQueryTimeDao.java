/*
 * Data access contract for LastInvoiceQueryTimeTableEntity rows with Long ids, using the host's
 * editable DAO operations.
 */
package com.valdador.plugin.plusksef.db.dao;

import com.valdador.plugin.plusksef.db.entity.LastInvoiceQueryTimeTableEntity;
import com.valdador.pwfl.support.EditableDao;

public interface LastInvoiceQueryTimeDao extends EditableDao<LastInvoiceQueryTimeTableEntity, Long> {
}
