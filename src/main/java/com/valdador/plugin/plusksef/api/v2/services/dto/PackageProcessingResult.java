/*
 * Carries what processing a downloaded package yields: the text of each entry keyed by its name,
 * and the invoice metadata read from the package's metadata entry. Both are set once through the
 * constructor and only read afterwards through getters.
 */
package com.valdador.plugin.plusksef.api.v2.services.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;

@Getter
@AllArgsConstructor
public class PackageProcessingResult {
    /**
     * Entry name (e.g. "<ksefNumber>.xml") to its UTF-8 text, for every entry but _metadata.json.
     */
    private Map<String, String> downloadedFiles;
    /**
     * The invoices listed in _metadata.json; empty when the package has none.
     */
    private List<InvoiceMetadata> invoiceMetadataList;
}
