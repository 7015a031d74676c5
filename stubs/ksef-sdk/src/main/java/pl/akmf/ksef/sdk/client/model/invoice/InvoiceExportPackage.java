/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.OffsetDateTime;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceExportPackage {
    private Integer invoiceCount;
    private List<InvoicePackagePart> parts;
    private Boolean isTruncated;
    private OffsetDateTime lastPermanentStorageDate;
    private OffsetDateTime permanentStorageHwmDate;
}
