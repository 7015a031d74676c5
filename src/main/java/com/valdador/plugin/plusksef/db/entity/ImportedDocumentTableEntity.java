/*
 * JPA entity for one row of the imported-documents table, holding the file id, nip, reference
 * number, subject and system types, invoicing details and the consumption-reporting status. Lombok
 * generates getters, setters, a builder and both constructors. JPA uses the no-argument
 * constructor to load rows, and callers can build new rows with the builder. The id comes from the
 * sequence declared on the class.
 */
package com.valdador.plugin.plusksef.db.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The unique constraint lets a reference number appear once per subject type, so the database
 * rejects a second row with the same pair.
 */
@Entity
@Table(name = ImportedDocumentTableEntity.TABLE_NAME,
  uniqueConstraints = @UniqueConstraint(
    columnNames = {"ksef_reference_number", "subject_type"}
  ))
@SequenceGenerator(name = ImportedDocumentTableEntity.SEQUENCE_NAME, sequenceName = ImportedDocumentTableEntity.SEQUENCE_NAME)
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ImportedDocumentTableEntity {

    public static final String TABLE_NAME = "plus_ksef_imported_documents";
    public static final String SEQUENCE_NAME = "plus_ksef_imported_documents_seq";

    // The generator attribute refers to the class-level sequence by name, so renaming that
    // constant changes which sequence ids are drawn from.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = ImportedDocumentTableEntity.SEQUENCE_NAME)
    private Long id;

    @Column(name = "file_id")
    private Long fileId;

    @Column(name = "insert_time")
    private Timestamp insertTime;

    @Column(name = "nip")
    private String nip;

    @Column(name = "ksef_reference_number")
    private String ksefReferenceNumber;

    @Column(name = "subject_type")
    private String subjectType;

    // The field name differs from the column name, so queries written against the entity must use
    // configId.
    @Column(name = "pcm_config_id")
    private String configId;

    @Column(name = "ksef_system_type")
    private String systemType;

    @Column(name = "invoicing_hash")
    private String invoicingHash;

    @Column(name = "invoicing_date")
    private Timestamp invoicingDate;

    @Column(name = "invoicing_mode")
    private String invoicingMode;

    /**
     * Flaga zgłoszenia zużycia do PLUS Proxy KSeF.
     */
    @Column(name = "plus_proxy_consumption_reported")
    private Boolean plusProxyConsumptionReported;

    // The timestamp of a successful report, paired with the flag above.
    @Column(name = "plus_proxy_consumption_reported_at")
    private Timestamp plusProxyConsumptionReportedAt;

    // Declared length 512 sets the column size used when the schema is generated from this
    // mapping.
    @Column(name = "plus_proxy_consumption_last_error", length = 512)
    private String plusProxyConsumptionLastError;
}
