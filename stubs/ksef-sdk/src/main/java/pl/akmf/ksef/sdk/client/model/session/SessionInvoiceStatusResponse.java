/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.session;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import pl.akmf.ksef.sdk.client.model.StatusInfo;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicingMode;

import java.time.OffsetDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionInvoiceStatusResponse {
    private String referenceNumber;
    private String invoiceFileName;
    private String ksefNumber;
    private String invoiceHash;
    private OffsetDateTime invoicingDate;
    private String upoDownloadUrl;
    private InvoicingMode invoicingMode;
    private StatusInfo status;
}
