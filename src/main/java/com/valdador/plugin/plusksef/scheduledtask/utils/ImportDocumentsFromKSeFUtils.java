package com.valdador.plugin.plusksef.scheduledtask.utils;

import com.plusmpm.util.documents.DocumentEventTypes;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.enums.MappingsForIndexesApiV2Enum;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.plugin.plusksef.document.service.ArchiveDocumentService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.WfDocument;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;

public final class ImportDocumentsFromKSeFUtils {

    public static final String XML_EXTENSION = ".xml";

    public static final String CURRENT_DATE = "CURRENT_DATE";

    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Returns now shifted by the parsed hour offset; "CURRENT_DATE-24h" gives a moment 24 hours
     * earlier, and plain "CURRENT_DATE" gives now.
     */
    public static Date resolveDateFromCurrentDateParameter(String param, Consumer<String> warnLogger) {
        int hoursOffset = parseHoursOffsetForCurrentDateParameter(param, warnLogger);
        return Date.from(Instant.now().plus(hoursOffset, ChronoUnit.HOURS));
    }

    /**
     * Only negative offsets are honoured: a suffix not starting with "-" (such as "+5h") falls
     * back to 0, and so does anything that fails to parse.
     */
    private static int parseHoursOffsetForCurrentDateParameter(String param, Consumer<String> warnLogger) {
        int defaultOffset = 0;
        if (CURRENT_DATE.equals(param)) {
            return defaultOffset;
        }
        try {
            // A param shorter than "CURRENT_DATE" throws StringIndexOutOfBoundsException here and
            // ends in the default offset; a null param is not caught.
            String offsetPart = param.substring(CURRENT_DATE.length());
            if (!offsetPart.startsWith("-")) {
                return defaultOffset;
            }
            // Only a single trailing h or H is stripped, so "-12h" parses to -12 while "-12 h" or
            // "-12hours" fall back to 0.
            String hoursStr = offsetPart.replaceAll("[hH]$", "");
            return Integer.parseInt(hoursStr);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            // The logger is optional; with null the fallback to 0 happens silently.
            if (warnLogger != null) {
                warnLogger.accept(
                        "Failed to parse hours offset from parameter: " + param +
                                ". Using default offset: " + defaultOffset + "h"
                );
            }
            return defaultOffset;
        }
    }

    /**
     * Loads the specified document into the document archive.
     *
     * @param config                       KSeF configuration.
     * @param invoiceData                  The invoice header as returned by the API.
     * @param invoiceXml                   The XML content of the invoice.
     * @param importedDocumentTableService Service for managing imported document records.
     * @param archiveDocumentService       Service for managing documents in the archive.
     * @param documentClassActionService   Service for executing actions associated with the document class.
     * @param subjectType                  The subject type for the newly added document.
     * @return The unique ID of the document record in the imported document table,
     * or an empty result if the document has already been imported.
     * @throws Exception if document import into the archive has failed.
     */
    public static Optional<Long> loadDocumentToArchive(
            KsefImportConfig config,
            InvoiceMetadata invoiceData,
            byte[] invoiceXml,
            ImportedDocumentTableService importedDocumentTableService,
            ArchiveDocumentService archiveDocumentService,
            DocumentClassActionService documentClassActionService,
            String subjectType
    ) throws Exception {

        // The duplicate check keys on KSeF number plus subject type, so the same invoice may be
        // imported once per subject type.
        if (importedDocumentTableService.isDocumentImported(invoiceData.getKsefNumber(), subjectType)) {
            return Optional.empty();
        }

        Map<Long, Object> indexes = createIndexesMap(invoiceData, config);

        // The archived file is named after the KSeF number, e.g. "<ksefNumber>.xml".
        WfDocument wfDocument = archiveDocumentService.addNewDocumentToArchive(
                config.getDocumentClassId(), invoiceData.getKsefNumber() + XML_EXTENSION,
                invoiceXml, indexes, true
        );

        // Archive actions run before the import record is written; if addInfo then fails, the
        // document stays archived with no record, and the next run will archive it again.
        documentClassActionService.executeArchiveActions(wfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);

        Timestamp invoicingDate = invoiceData.getInvoicingDate() != null
                ? Timestamp.from(invoiceData.getInvoicingDate().toInstant())
                : null;

        // Without seller data the record falls back to the configured NIP.
        String nip = invoiceData.getSeller() != null
                ? invoiceData.getSeller().getNip()
                : config.getNip();

        String invoicingMode = invoiceData.getInvoicingMode() != null
                ? invoiceData.getInvoicingMode().name()
                : null;

        // The record stores the archive file id, so it can only be written after the document has
        // been added.
        Long importedRowId = importedDocumentTableService.addInfo(
                nip,
                config.getConfigId(),
                config.getKsefSystemType(),
                invoiceData.getKsefNumber(),
                wfDocument.getFile().getId(),
                invoiceData.getInvoiceHash(),
                invoicingDate,
                invoicingMode,
                subjectType
        );
        return Optional.of(importedRowId);
    }

    /**
     * Creates a map of indexes based on the provided invoice header and configuration.
     *
     * <p>
     * This method takes an {@link InvoiceMetadata} object that contains
     * information about an invoice and a {@link KsefImportConfig} object that
     * contains configuration information for KSeF.
     * Based on the data from these objects, a mapping is created between
     * document class indexes and their corresponding values.
     * </p>
     *
     * @param invoiceHeader the header of the invoice containing data used
     *                      for indexing.
     * @param config        the KSeF configuration object containing
     *                      additional information needed to
     *                      generate the indexes.
     * @return a {@link Map} where the key is the index number
     * and the value is the corresponding value.
     */
    private static Map<Long, Object> createIndexesMap(InvoiceMetadata invoiceHeader, KsefImportConfig config) {
        // With no mappings configured the map is empty and the document is archived without index
        // values.
        Map<Long, Object> indexes = new HashMap<>();
        if (config.getMappings() != null) {
            // If two mappings target the same document class index, the later one overwrites the
            // earlier.
            config.getMappings().forEach(mapping -> indexes.put(
                    mapping.getDocClassIndex(), getIndexValue(mapping.getKsefParam(), invoiceHeader, config)
            ));
        }
        // Null values are removed so that indexes with no data are left unset instead of being
        // passed as null.
        indexes.values().removeIf(Objects::isNull);
        return indexes;
    }

    /**
     * Retrieves the value of a specified index based on the provided key.
     *
     * <p>
     * This method takes a key representing a specific index and an invoice
     * header that contains data about the invoice. It uses the
     * {@link MappingsForIndexesApiV2Enum} to determine which value from the invoice header
     * corresponds to the provided key and returns it as an object.
     * If the key does not match any of the defined indexes,
     * {@link MappingsForIndexesApiV2Enum#enumByKey} throws IllegalArgumentException.
     * </p>
     *
     * @param key           the key representing the index whose value is to be retrieved.
     * @param invoiceHeader the header of the invoice containing the data
     *                      from which the index value is extracted.
     * @param config        KSeF configuration object.
     * @return the value of the index corresponding to the provided key,
     * or <code>null</code> if the invoice has no value for it.
     */
    private static Object getIndexValue(String key, InvoiceMetadata invoiceHeader, KsefImportConfig config) {
        MappingsForIndexesApiV2Enum mapping = MappingsForIndexesApiV2Enum.enumByKey(key);
        // Every nullable nested object is checked first, so a missing seller, buyer or date yields
        // null (later dropped) and no NullPointerException.
        Object value = switch (mapping) {
            case INVOICE_REFERENCE_NUMBER -> invoiceHeader.getInvoiceNumber();
            case KSEF_REFERENCE_NUMBER -> invoiceHeader.getKsefNumber();
            // Dates are reduced to yyyy-MM-dd in the server's zone; an instant near midnight UTC
            // can therefore land on a different day than in its original offset.
            case INVOICING_DATE -> invoiceHeader.getInvoicingDate() != null
                    ? formatOffsetDateInSystemZone(invoiceHeader.getInvoicingDate())
                    : null;
            case ACQUISITION_TIMESTAMP -> invoiceHeader.getAcquisitionDate() != null
                    ? formatOffsetDateInSystemZone(invoiceHeader.getAcquisitionDate())
                    : null;
            case SUBJECT_BY_NAME -> invoiceHeader.getSeller() != null
                    ? invoiceHeader.getSeller().getName()
                    : null;
            case SUBJECT_BY_NIP -> invoiceHeader.getSeller() != null
                    ? invoiceHeader.getSeller().getNip()
                    : null;
            case SUBJECT_TO_NAME -> invoiceHeader.getBuyer() != null
                    ? invoiceHeader.getBuyer().getName()
                    : null;
            case SUBJECT_TO_NIP -> invoiceHeader.getBuyer() != null && invoiceHeader.getBuyer().getIdentifier() != null
                    ? invoiceHeader.getBuyer().getIdentifier().getValue()
                    : null;
            case NET -> invoiceHeader.getNetAmount();
            case VAT -> invoiceHeader.getVatAmount();
            case GROSS -> invoiceHeader.getGrossAmount();
            case CONFIG_ID -> config.getConfigId();
            case CONFIG_NIP -> config.getNip();
            case CONFIG_SYSTEM_TYPE -> config.getKsefSystemType();
            case INVOICING_MODE -> invoiceHeader.getInvoicingMode() != null
                    ? invoiceHeader.getInvoicingMode().getValue()
                    : null;
            case CURRENCY -> invoiceHeader.getCurrency();
            case HAS_ATTACHMENT -> invoiceHeader.getHasAttachment();
            case INVOICE_TYPE -> invoiceHeader.getInvoiceType() != null
                    ? invoiceHeader.getInvoiceType().getValue()
                    : null;
            default -> null;
        };
        // Only String values are changed; numbers, booleans and other types pass through as they
        // are.
        return replaceSemicolonWithComma(value);
    }

    private static String formatOffsetDateInSystemZone(OffsetDateTime dateTime) {
        return dateTime
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DATE_FORMATTER);
    }

    /**
     * Semicolons inside text, e.g. "A;B", become "A,B".
     */
    private static Object replaceSemicolonWithComma(Object value) {
        return value instanceof String
                ? ((String) value).replace(';', ',')
                : value;
    }

    private ImportDocumentsFromKSeFUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
