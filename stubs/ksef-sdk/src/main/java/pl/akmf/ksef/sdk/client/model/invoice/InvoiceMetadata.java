/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDate;
import java.time.OffsetDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceMetadata {
    private String ksefNumber;
    private String invoiceNumber;
    private LocalDate issueDate;
    private OffsetDateTime invoicingDate;
    private OffsetDateTime acquisitionDate;
    private OffsetDateTime permanentStorageDate;
    private InvoiceMetadataSeller seller;
    private InvoiceMetadataBuyer buyer;
    private Double netAmount;
    private Double vatAmount;
    private Double grossAmount;
    private String currency;
    private InvoicingMode invoicingMode;
    private InvoiceType invoiceType;
    private Boolean hasAttachment;
    private String invoiceHash;
}
