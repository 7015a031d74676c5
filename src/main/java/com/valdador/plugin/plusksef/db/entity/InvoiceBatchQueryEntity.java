/*
 * JPA entity for one row of the batch-query table, holding a nip, system type, subject type and a
 * continuation-point timestamp. Lombok supplies the accessors, builder and constructors, and ids
 * come from the class-level sequence. No unique constraint is declared, so several rows may share
 * the same nip, system type and subject type.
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
@Table(name = InvoiceBatchQueryEntity.TABLE_NAME)
@SequenceGenerator(name = InvoiceBatchQueryEntity.SEQUENCE_NAME, sequenceName = InvoiceBatchQueryEntity.SEQUENCE_NAME)
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class InvoiceBatchQueryEntity {

    public static final String TABLE_NAME = "plus_ksef_invoice_batch_query";
    public static final String SEQUENCE_NAME = "plus_ksef_invoice_batch_query_seq";

    /**
     * The id is drawn from the sequence named by SEQUENCE_NAME through the class-level generator.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = InvoiceBatchQueryEntity.SEQUENCE_NAME)
    private Long id;

    @Column(name = "nip")
    private String nip;

    @Column(name = "system_type")
    private String systemType;

    @Column(name = "subject_type")
    private String subjectType;

    /**
     * Declared as a Timestamp object, so it may be null when no point has been stored.
     */
    @Column(name = "continuation_point")
    private Timestamp continuationPoint;
}
