package com.valdador.plugin.plusksef.db.service;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The point from which ImportDocumentsFromKSeFBatch exports again, one per NIP, system type and
 * subject type.
 */
public interface InvoiceBatchQueryService {

    /** Null when none is stored. */
    Date getContinuationPoint(String nip, String systemType, String subjectType);

    /** Updates the stored point of the triple, or stores the first one. */
    void saveContinuationPoint(String nip, String systemType, String subjectType, Timestamp continuationPoint);
}
