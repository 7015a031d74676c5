/*
 * JPA entity for one row of the invoice-query table, recording a query time and a last invoice
 * date for a nip, system type and subject type. Lombok provides the accessors, builder and
 * constructors, and ids come from the declared sequence.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = LastInvoiceQueryTimeTableEntity.TABLE_NAME)
@SequenceGenerator(name = LastInvoiceQueryTimeTableEntity.SEQUENCE_NAME, sequenceName = LastInvoiceQueryTimeTableEntity.SEQUENCE_NAME)
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LastInvoiceQueryTimeTableEntity {

    public static final String TABLE_NAME = "plus_ksef_invoice_query";
    public static final String SEQUENCE_NAME = "plus_ksef_invoice_query_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = LastInvoiceQueryTimeTableEntity.SEQUENCE_NAME)
    private Long id;

    @Column(name = "query_time")
    private Timestamp queryTime;

    /**
     * Unlike the snake-case names of the other columns, this column name is written in camel case
     * and must match the existing schema exactly.
     */
    @Column(name = "lastInvoiceDate")
    private Timestamp lastInvoiceDate;

    @Column(name = "system_type")
    private String systemType;

    /**
     * No unique constraint covers nip, system type and subject type, so lookups by these fields
     * may match more than one row.
     */
    @Column(name = "nip")
    private String nip;

    @Column(name = "subject_type")
    private String subjectType;
}
