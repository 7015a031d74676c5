/*
 * Imports invoices from KSeF API v2 into the archive for each listed configuration, one subject
 * type at a time. For each config it validates settings, flushes pending plus proxy consumption,
 * authenticates once, then runs an export loop per selected subject type: start an encrypted
 * export for a date window, download and decrypt the package, and archive each invoice XML found
 * by its KSeF number. The window start comes from the parameter, the stored continuation point or
 * one month back. Within a config, all subject types share a set of seen KSeF numbers for
 * deduplication and a list of new row ids reported after the loop. One summary object gathers
 * counters across all configs and is returned as text.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.api.v2.services.dto.PackageProcessingResult;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.plugin.plusksef.db.service.InvoiceBatchQueryService;
import com.valdador.plugin.plusksef.document.service.ArchiveDocumentService;
import com.valdador.plugin.plusksef.plusproxy.PlusProxyLimitConsumptionService;
import com.valdador.plugin.plusksef.scheduledtask.summary.ImportDocumentsFromKSeFBatchSummary;
import com.valdador.plugin.plusksef.scheduledtask.utils.ImportDocumentsFromKSeFUtils;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import pl.akmf.ksef.sdk.api.services.DefaultCryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportPackage;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;

/**
 * Incremental import scheduled task using continuation point tracking.
 * Keeps a continuation point per (NIP, KSeF system type, subject type)
 * and uses it as the start date of the next export.
 */
@Slf4j
@ScheduledTask
public class ImportDocumentsFromKSeFBatch extends AbstractAdvancedTask {

    /**
     * Serves as the task id and as the prefix of every message key, e.g. ID +
     * ".param.configIds.name".
     */
    private static final String ID = "plusksef.scheduledTask.ImportDocumentsFromKSeFBatch";
    /**
     * How far back the window starts when there is no explicit start date and no stored
     * continuation point.
     */
    private static final int DEFAULT_FIRST_RUN_MONTHS_AGO = 1;
    /**
     * A readFromDate starting with this prefix skips explicit parsing and falls through to the
     * stored continuation point.
     */
    private static final String LAST_CALL_DATE = "LAST_CALL_DATE";
    /**
     * Both formats are per-instance and made strict in the constructor, so a day value of 32 is
     * rejected instead of rolling into the next month.
     */
    private final SimpleDateFormat dateFormatDDMMYYYY = new SimpleDateFormat("dd-MM-yyyy");
    private final SimpleDateFormat dateFormatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");

    @Autowired
    private KSeFServiceApiV2 kSeFServiceApiV2;
    @Autowired
    private ConfigurationService configService;
    @Autowired
    private ArchiveDocumentService archiveDocumentService;
    @Autowired
    private ImportedDocumentTableService importedDocumentTableService;
    @Autowired
    private InvoiceBatchQueryService invoiceBatchQueryService;
    @Autowired
    private DocumentClassActionService documentClassActionService;
    @Autowired
    private PlusProxyLimitConsumptionService plusProxyLimitConsumptionService;

    /**
     * Turning leniency off here is what makes parseDate's fallback to the second format work on
     * malformed input.
     */
    public ImportDocumentsFromKSeFBatch() {
        dateFormatDDMMYYYY.setLenient(false);
        dateFormatYYYYMMDD.setLenient(false);
    }

    /**
     * Registers six parameters. readToDate defaults to the CURRENT_DATE token, and the subject
     * defaults of false, true and false match how execute treats null values.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id(ID)
                .name(ID.concat(".name"))
                .description(ID.concat(".desc"))
                .category(Categories.KSEF)
                .parameter()
                    .id("configIds")
                    .name(ID.concat(".param.configIds.name"))
                    .description(ID.concat(".param.configIds.desc"))
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("readFromDate")
                    .name(ID.concat(".param.readFromDate.name"))
                    .description(ID.concat(".param.readFromDate.desc"))
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("readToDate")
                    .name(ID.concat(".param.readToDate.name"))
                    .description(ID.concat(".param.readToDate.desc"))
                    .type(Types.STRING)
                    .defaultValue(ImportDocumentsFromKSeFUtils.CURRENT_DATE)
                    .create()
                .parameter()
                    .id("includeSubject1")
                    .name(ID.concat(".param.includeSubject1.name"))
                    .description(ID.concat(".param.includeSubject1.desc"))
                    .type(Types.BOOLEAN)
                    .defaultValue("false")
                    .create()
                .parameter()
                    .id("includeSubject2")
                    .name(ID.concat(".param.includeSubject2.name"))
                    .description(ID.concat(".param.includeSubject2.desc"))
                    .type(Types.BOOLEAN)
                    .defaultValue("true")
                    .create()
                .parameter()
                    .id("includeSubject3")
                    .name(ID.concat(".param.includeSubject3.name"))
                    .description(ID.concat(".param.includeSubject3.desc"))
                    .type(Types.BOOLEAN)
                    .defaultValue("false")
                    .create();
    }

    /**
     * configIds must not be null since it is split directly. Segments are not trimmed, so "12" and
     * " 12" count as different ids. For "a,,b,a" the empty segment is dropped and the duplicate
     * removed, so a then b are processed.
     */
    public String execute(@Param String configIds,
                          @Param String readFromDate,
                          @Param String readToDate,
                          @Param Boolean includeSubject1,
                          @Param Boolean includeSubject2,
                          @Param Boolean includeSubject3) {
        ImportDocumentsFromKSeFBatchSummary summary = new ImportDocumentsFromKSeFBatchSummary();

        // A null flag means the parameter was not given; subject 2 then defaults to included and
        // the other two to excluded.
        boolean includeSubject1Value = (includeSubject1 != null && includeSubject1);
        boolean includeSubject2Value = (includeSubject2 == null) || includeSubject2;
        boolean includeSubject3Value = (includeSubject3 != null && includeSubject3);

        // An exception from one config leaves forEach, so later configs are not processed and no
        // summary is returned.
        Arrays.stream(configIds.split(","))
                .filter(configId -> !configId.isEmpty())
                .distinct()
                .forEach(configId -> processConfig(configId, readFromDate, readToDate, includeSubject1Value, includeSubject2Value, includeSubject3Value, summary));

        return summary.buildSummary();
    }

    /**
     * SneakyThrows lets checked exceptions from authentication, export and archiving escape to
     * execute without being declared.
     */
    @SneakyThrows
    private void processConfig(String configId, String readFromDate, String readToDate,
                               boolean includeSubject1, boolean includeSubject2, boolean includeSubject3,
                               ImportDocumentsFromKSeFBatchSummary summary) {
        taskLog.debug("Processing config: " + configId);
        KsefImportConfig config = configService.readConfigurationFromPCM(configId);
        // Objects.toString lets a non-string class id pass; a null or blank value fails with
        // IllegalArgumentException before any KSeF call.
        Assert.isTrue(StringUtils.isNotBlank(Objects.toString(config.getDocumentClassId(), null)),
                "PCM configuration requires documentClassId for document import. Config: " + config.getConfigId());

        Assert.isTrue(config.getApiVersion() == KsefApiVersion.V2,
                "Incremental import supports only KSeF API v2. Config " + configId + " uses " + config.getApiVersion());
        // Validation above still runs first, so an invalid config fails even when no subject type
        // is selected.
        if (!includeSubject1 && !includeSubject2 && !includeSubject3) {
            taskLog.debug("No subject type selected for import; skipping batch import");
            return;
        }

        // Whether consumption is reported depends only on the config's KSeF system type.
        boolean plusProxyConsumptionReportingEnabled =
                plusProxyLimitConsumptionService.isConsumptionReportingEnabled(config.getKsefSystemType());

        if (plusProxyConsumptionReportingEnabled) {
            // Leftover consumption from earlier runs of this config is sent before new documents
            // are imported.
            plusProxyLimitConsumptionService.flushPendingImportConsumption(configId);
        }

        // Client, token and cryptography service are created once per config and reused by every
        // subject type and every export in their loops.
        KSeFClient ksefClient = kSeFServiceApiV2.initKsefClient(config.getKsefUrl(), config.getKsefSuffixUri(), config.getKsefQrUri());
        String accessToken = kSeFServiceApiV2.getAuthTokens(ksefClient, config).getAccessToken();
        CryptographyService cryptographyService = new DefaultCryptographyService(ksefClient);

        // Iterating the enum keeps the subject types in declaration order no matter how the flags
        // are given.
        List<InvoiceQuerySubjectType> subjectTypes = Arrays.stream(InvoiceQuerySubjectType.values())
                .filter(st ->
                        (includeSubject1 && st == InvoiceQuerySubjectType.SUBJECT1) ||
                                (includeSubject2 && st == InvoiceQuerySubjectType.SUBJECT2) ||
                                (includeSubject3 && st == InvoiceQuerySubjectType.SUBJECT3)
                )
                .collect(Collectors.toList());

        // Collects row ids of newly archived documents across all subject types; duplicates and
        // already-imported documents are never added.
        List<Long> newImportRowIdsForPlusProxy = new ArrayList<>();

        // Dedup within a single configId run across subject types (e.g. Subject1 + Subject2 export).
        Set<String> fetchedKsefNumbersInRun = new HashSet<>();

        // An exception here stops the remaining subject types and skips consumption reporting for
        // this config.
        for (InvoiceQuerySubjectType subjectType : subjectTypes) {
            processSubjectType(ksefClient, accessToken, cryptographyService, config, subjectType, readFromDate, readToDate,
                    summary, newImportRowIdsForPlusProxy, fetchedKsefNumbersInRun);
        }

        if (plusProxyConsumptionReportingEnabled) {
            plusProxyLimitConsumptionService.runImportConsumptionReporting(newImportRowIdsForPlusProxy);
        }
    }

    /**
     * Walks the date window in successive exports: each truncated package yields the start of the
     * next export, until a package is not truncated, has no continuation date, or moves past the
     * end date.
     */
    private void processSubjectType(KSeFClient ksefClient, String accessToken, CryptographyService cryptographyService,
                                    KsefImportConfig config, InvoiceQuerySubjectType subjectType,
                                    String readFromDate, String readToDate,
                                    ImportDocumentsFromKSeFBatchSummary summary,
                                    List<Long> newImportRowIdsForPlusProxy,
                                    Set<String> fetchedKsefNumbersInRun) throws Exception {
        // These three values together form the key under which the continuation point is read and
        // stored.
        String nip = config.getNip();
        String systemType = config.getKsefSystemType();
        String subjectTypeKey = subjectType.name();

        // The continuation point is stored only for open-ended runs up to now (blank means now); a
        // fixed end date would otherwise move the stored point to a past boundary.
        boolean saveContinuationPoint = StringUtils.isBlank(readToDate) || readToDate.trim().startsWith(ImportDocumentsFromKSeFUtils.CURRENT_DATE);

        // from is resolved before to, and only to depends on the current time.
        OffsetDateTime from = getEffectiveFrom(nip, systemType, subjectTypeKey, readFromDate);
        OffsetDateTime to = getEffectiveTo(readToDate);

        // Equal bounds are accepted; only a start strictly after the end fails.
        Assert.isTrue(!from.isAfter(to),
                "Incorrect date range. Date from occurs after date to");

        taskLog.debug("Incremental export for subjectType=" + subjectType
                + " from " + from + " to " + to);

        while (true) {
            // Fresh encryption data is generated for every export, because the package downloaded
            // later in the same iteration is decrypted with it.
            EncryptionData encryptionData = cryptographyService.getEncryptionData();
            String referenceNumber = kSeFServiceApiV2.initiateInvoiceExport(ksefClient, accessToken, from, to, subjectType, encryptionData.encryptionInfo());

            InvoiceExportStatus status = kSeFServiceApiV2.checkExportStatus(ksefClient, referenceNumber, accessToken);
            InvoiceExportPackage packageParts = status.getPackageParts();

            // An empty export still records the package's storage date as the continuation point,
            // so the next run starts there. A null package yields no date and stores nothing.
            if (packageParts == null || packageParts.getInvoiceCount() == 0) {
                if (saveContinuationPoint) {
                    updateContinuationPointIfNeeded(nip, systemType, subjectTypeKey, packageParts);
                }
                break;
            }

            // Counted before the parts check, so a package reporting invoices but listing no parts
            // is still counted.
            summary.increasePackagesProcessed();

            List<InvoicePackagePart> parts = packageParts.getParts();

            // Leaves the loop without saving a continuation point and without moving on to a later
            // window.
            if (parts == null || parts.isEmpty()) {
                break;
            }

            taskLog.debug("InvoiceExportPackage parts count: " + parts.size());

            // The result pairs unzipped file names with their XML text and the invoice metadata
            // parsed from the package.
            PackageProcessingResult packageResult = kSeFServiceApiV2.downloadAndProcessPackage(ksefClient, status, encryptionData, cryptographyService);
            Map<String, String> unzippedFiles = packageResult.getDownloadedFiles();
            List<InvoiceMetadata> metadataList = packageResult.getInvoiceMetadataList();

            // Strictly require _metadata.json for invoice metadata
            if (metadataList == null || metadataList.isEmpty()) {
                taskLog.warn("Package has no _metadata.json or empty invoices list, skipping for subjectType=" + subjectType);
                // A package without metadata is skipped entirely but the loop still advances, so
                // its invoices are not retried here and no continuation point is saved for it or
                // for later packages in this run.
                saveContinuationPoint = false;
                from = getContinuationPointFromPackage(packageParts);
                if (from == null || from.isAfter(to) || !Boolean.TRUE.equals(packageParts.getIsTruncated())) {
                    break;
                }
                taskLog.debug("Package truncated, continuing from " + from);
                continue;
            }

            // This count includes documents later skipped for a null number, a duplicate or
            // missing XML.
            summary.increaseProcessedDocuments(metadataList.size());

            int packageErrors = 0;
            for (InvoiceMetadata metadata : metadataList) {
                String ksefNumber = metadata.getKsefNumber();
                // Entries without a KSeF number are ignored and not counted as errors or skips.
                if (ksefNumber == null) {
                    continue;
                }

                // Set.add returns false for a number already seen, so an invoice returned for two
                // subject types is archived once per config. Such a duplicate is not counted as
                // skipped.
                if (!fetchedKsefNumbersInRun.add(ksefNumber)) {
                    taskLog.debug("SKIP document: " + ksefNumber + " (duplicate within config)");
                    continue;
                }

                // Errors are caught per document, so the rest of the package is still processed
                // and the failure only blocks saving the continuation point.
                try {
                    // Direct lookup by KSeF number, fallback to scanning XML entries starting with it
                    String xmlContent = unzippedFiles.get(metadata.getKsefNumber() + ImportDocumentsFromKSeFUtils.XML_EXTENSION);
                    // If several names match the prefix, the map's iteration order decides which
                    // one is used.
                    if (xmlContent == null) {
                        xmlContent = unzippedFiles.entrySet().stream()
                                .filter(entry -> entry.getKey().endsWith(ImportDocumentsFromKSeFUtils.XML_EXTENSION)
                                        && entry.getKey().startsWith(metadata.getKsefNumber()))
                                .map(Map.Entry::getValue)
                                .findFirst()
                                .orElse(null);
                    }

                    // A document with no matching XML entry is passed over without changing any
                    // counter.
                    if (xmlContent != null) {
                        // The XML text is encoded back to UTF-8 bytes for archiving.
                        loadDocumentFromPackage(config, metadata, xmlContent.getBytes(StandardCharsets.UTF_8), subjectTypeKey, summary, newImportRowIdsForPlusProxy);
                    }
                } catch (Exception e) {
                    taskLog.error("Error while processing document from package: " + ksefNumber, e);
                    summary.increaseErrors();
                    packageErrors++;
                }
            }

            // Save continuation point only while every package so far was processed without errors
            if (packageErrors > 0) {
                // Once cleared it stays cleared for the rest of this subject type, so later
                // packages cannot move the stored point past a document that failed.
                saveContinuationPoint = false;
            }
            // Saving after each clean package means a run that stops part way still resumes after
            // the last package saved.
            if (saveContinuationPoint) {
                updateContinuationPointIfNeeded(nip, systemType, subjectTypeKey, packageParts);
            }

            // The next window starts at this package's continuation date, using the same rule as
            // the stored point.
            from = getContinuationPointFromPackage(packageParts);

            // Example: a truncated package with last storage date T, still before the end date,
            // gives a next export over T to the end date. A package that is not truncated always
            // ends the loop.
            if (from == null || from.isAfter(to) || !Boolean.TRUE.equals(packageParts.getIsTruncated())) {
                break;
            }

            taskLog.debug("Package truncated, continuing from " + from);
        }
    }

    /**
     * A blank value means now in UTC, a CURRENT_DATE token is resolved by the utility, and
     * anything else is an explicit date taken to its end of day.
     */
    private OffsetDateTime getEffectiveTo(String readToDateParam) throws ParseException {
        if (StringUtils.isBlank(readToDateParam)) {
            return OffsetDateTime.now(ZoneOffset.UTC);
        }

        String trimmed = readToDateParam.trim();
        // The token may carry extra text after it. The utility resolves it and reports problems
        // through the task log's warn.
        if (trimmed.startsWith(ImportDocumentsFromKSeFUtils.CURRENT_DATE)) {
            Date toDate = ImportDocumentsFromKSeFUtils.resolveDateFromCurrentDateParameter(trimmed, taskLog::warn);
            return toDate.toInstant().atOffset(ZoneOffset.UTC);
        }

        // Moving an explicit end date to its last millisecond makes that whole day part of the
        // window.
        return parseToDateEndOfDay(trimmed);
    }

    /**
     * The end-of-day fields are set in the JVM default time zone and the instant is then shown in
     * UTC. In a UTC+2 zone, local 23:59:59.999 becomes 21:59:59.999Z.
     */
    private OffsetDateTime parseToDateEndOfDay(String dateString) throws ParseException {
        Date date = parseDate(dateString);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime().toInstant().atOffset(ZoneOffset.UTC);
    }

    /**
     * Priority is a CURRENT_DATE token, then an explicit date, then the stored continuation point
     * (blank or LAST_CALL_DATE), then one month before now.
     */
    private OffsetDateTime getEffectiveFrom(String nip, String systemType, String subjectTypeKey, String readFromDateParam) throws ParseException {
        if (StringUtils.isNotBlank(readFromDateParam)
                && readFromDateParam.trim().startsWith(ImportDocumentsFromKSeFUtils.CURRENT_DATE)) {
            Date from = ImportDocumentsFromKSeFUtils.resolveDateFromCurrentDateParameter(readFromDateParam.trim(), taskLog::warn);
            return from.toInstant().atOffset(ZoneOffset.UTC);
        }

        // Explicit date, unless LAST_CALL_DATE or empty
        if (StringUtils.isNotBlank(readFromDateParam)
                && !readFromDateParam.trim().startsWith(LAST_CALL_DATE)) {
            // An explicit start is parsed as the start of that day in the default time zone.
            return parseDate(readFromDateParam.trim()).toInstant().atOffset(ZoneOffset.UTC);
        }

        // Resolve from continuation point
        Date continuation = invoiceBatchQueryService.getContinuationPoint(nip, systemType, subjectTypeKey);
        if (continuation != null) {
            return continuation.toInstant().atOffset(ZoneOffset.UTC);
        }

        // First run fallback
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -DEFAULT_FIRST_RUN_MONTHS_AGO);
        return cal.getTime().toInstant().atOffset(ZoneOffset.UTC);
    }

    /**
     * The day-first format is tried first. A value with the four-digit year first fails it and
     * goes to the second format, whose ParseException propagates if that fails too.
     */
    private Date parseDate(String dateString) throws ParseException {
        try {
            return dateFormatDDMMYYYY.parse(dateString);
        } catch (ParseException e) {
            return dateFormatYYYYMMDD.parse(dateString);
        }
    }

    /**
     * Nothing is written when the package gives no date, so the stored point keeps its previous
     * value.
     */
    private void updateContinuationPointIfNeeded(String nip, String systemType, String subjectTypeKey, InvoiceExportPackage packageParts) {
        OffsetDateTime continuationDate = extractContinuationDate(packageParts);
        if (continuationDate != null) {
            invoiceBatchQueryService.saveContinuationPoint(nip, systemType, subjectTypeKey, Timestamp.from(continuationDate.toInstant()));
        }
    }

    private OffsetDateTime getContinuationPointFromPackage(InvoiceExportPackage packageParts) {
        return extractContinuationDate(packageParts);
    }

    /**
     * For a truncated package the last storage date marks where the returned data stops. Otherwise
     * the high-water-mark date is used, which may be null.
     */
    private OffsetDateTime extractContinuationDate(InvoiceExportPackage packageParts) {
        if (packageParts == null) {
            return null;
        }
        if (Boolean.TRUE.equals(packageParts.getIsTruncated()) && packageParts.getLastPermanentStorageDate() != null) {
            return packageParts.getLastPermanentStorageDate();
        }
        return packageParts.getPermanentStorageHwmDate();
    }

    /**
     * An empty Optional from the archive utility means the KSeF number was already imported and
     * counts as a skip. A present id is recorded for consumption reporting and counted as loaded.
     */
    private void loadDocumentFromPackage(KsefImportConfig config, InvoiceMetadata invoiceData, byte[] invoiceXml,
                                         String subjectTypeKey, ImportDocumentsFromKSeFBatchSummary summary,
                                         List<Long> newImportRowIdsForPlusProxy) throws Exception {
        Optional<Long> newRowId = ImportDocumentsFromKSeFUtils.loadDocumentToArchive(
                config, invoiceData, invoiceXml,
                importedDocumentTableService, archiveDocumentService,
                documentClassActionService, subjectTypeKey);

        if (!newRowId.isPresent()) {
            taskLog.debug("SKIP document: " + invoiceData.getKsefNumber() + " (already imported)");
            summary.increaseSkippedDocuments();
            return;
        }

        newImportRowIdsForPlusProxy.add(newRowId.get());
        taskLog.debug("Load document: " + invoiceData.getKsefNumber());
        summary.increaseLoadDocuments();
    }
}
