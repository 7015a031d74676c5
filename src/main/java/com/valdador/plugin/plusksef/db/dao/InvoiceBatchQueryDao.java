/*
 * Data access contract for InvoiceBatchQueryEntity rows with Long ids, using the host's editable
 * DAO operations.
 */
package com.valdador.plugin.plusksef.db.dao;

import com.valdador.plugin.plusksef.db.entity.InvoiceBatchQueryEntity;
import com.valdador.pwfl.support.EditableDao;

public interface InvoiceBatchQueryDao extends EditableDao<InvoiceBatchQueryEntity, Long> {
}
