/*
 * Maps one row of the exported documents table. Each row holds the identifiers, reference numbers,
 * status, attempt counters, send method and error text for one export, plus the consumption-report
 * columns that the bulk DAO updates write.
 */
package com.valdador.plugin.plusksef.db.entity;

import com.valdador.plugin.plusksef.api.enums.InvoiceSendMethod;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder leaves the id null unless one is set, so the sequence generator assigns it on save.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = ExportedDocumentTableEntity.TABLE_NAME)
@SequenceGenerator(
        name = ExportedDocumentTableEntity.SEQUENCE_NAME,
        sequenceName = ExportedDocumentTableEntity.SEQUENCE_NAME)
public class ExportedDocumentTableEntity {

    public static final String TABLE_NAME = "plus_ksef_exported_documents";
    /**
     * Derived from the table name, giving plus_ksef_exported_documents_seq. The same string names
     * both the generator and the database sequence.
     */
    public static final String SEQUENCE_NAME = TABLE_NAME + "_seq";

    /**
     * With strategy AUTO and this generator name, the id is drawn from the sequence declared on
     * the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQUENCE_NAME)
    private Long id;
    @Column(name = "export_time")
    private Timestamp exportTime;
    /**
     * A primitive long, so an object built without setting it holds 0 rather than null.
     */
    @Column(name = "exported_file_id")
    private long fileId;
    @Column(name = "nip")
    private String nip;
    @Column(name = "pcm_config_id")
    private String configId;
    @Column(name = "ksef_system_type")
    private String systemType;
    @Column(name = "export_reference_number")
    private String exportReferenceNumber;
    @Column(name = "session_reference_number")
    private String sessionReferenceNumber;
    @Column(name = "status")
    private String status;
    @Column(name = "ksef_reference_number")
    private String ksefReferenceNumber;
    @Column(name = "activity_id")
    private String activityId;
    @Column(name = "process_id")
    private String processId;
    /**
     * The length attributes on this and other text columns only size the columns when the schema
     * is generated from the mapping. They do not shorten values in Java.
     */
    @Column(name = "session_token", length = 2048)
    private String sessionToken;
    @Column(name = "invoicing_hash")
    private String invoicingHash;
    @Column(name = "invoicing_date")
    private Timestamp invoicingDate;
    @Column(name = "upo_download_url", length = 1024)
    private String upoDownloadUrl;
    @Column(name = "invoicing_mode")
    private String invoicingMode;
    /**
     * The attempt counters are boxed Integers, so they can be null rather than 0 when never set.
     */
    @Column(name = "send_attempt_count")
    private Integer sendAttemptCount;
    @Column(name = "status_attempt_count")
    private Integer statusAttemptCount;
    /**
     * Stored as the constant's name, so renaming a constant of the enum leaves existing rows
     * unreadable for this field.
     */
    @Column(name = "send_method")
    @Enumerated(EnumType.STRING)
    private InvoiceSendMethod sendMethod;
    @Column(name = "batch_planned_send_date")
    private Timestamp batchPlannedSendDate;
    @Column(name = "error_message", length = 2048)
    private String errorMessage;
    @Column(name = "exported_file_name", length = 512)
    private String exportedFileName;
    /**
     * A boxed Boolean, so a row not yet reported may hold null as well as false.
     */
    @Column(name = "plus_proxy_consumption_reported")
    private Boolean plusProxyConsumptionReported;
    /**
     * The bulk success update writes this together with the flag in one statement, using the
     * timestamp the caller passes.
     */
    @Column(name = "plus_proxy_consumption_reported_at")
    private Timestamp plusProxyConsumptionReportedAt;
    /**
     * The bulk success update clears this to null, and each non-blank failure summary replaces it.
     */
    @Column(name = "plus_proxy_consumption_last_error", length = 512)
    private String plusProxyConsumptionLastError;
}
