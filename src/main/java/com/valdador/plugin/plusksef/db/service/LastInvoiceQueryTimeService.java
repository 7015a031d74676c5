package com.valdador.plugin.plusksef.db.service;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The point from which ImportDocumentsFromKSeF reads again with LAST_CALL_DATE, kept per NIP,
 * system type and subject type (null for API v1).
 */
public interface LastInvoiceQueryTimeService {

    /**
     * The newest stored invoice date of the triple; for API v1 (null subject type), which stores no
     * invoice date, the newest query time. Null when nothing is stored.
     */
    Date getLastInvoiceDate(String nip, String systemType, String subjectType);

    /** Appends a row; a null lastInvoiceDate leaves the previous invoice date in force. */
    void addInfo(String nip, String systemType, String subjectType, Timestamp queryTime, Timestamp lastInvoiceDate);
}
