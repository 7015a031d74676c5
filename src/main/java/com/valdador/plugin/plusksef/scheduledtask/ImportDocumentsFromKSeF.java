/*
 * Imports invoices from KSeF into the document archive for each configuration id passed to the
 * scheduled task, gathering counts in one shared summary whose text is the task result. execute
 * splits and deduplicates the ids, then processTask loads each configuration, checks that it has a
 * document class, fixes the end of the reading window and branches on API version. The v1 path
 * pages through invoice headers with one session token. The v2 path authenticates one client and,
 * for each selected subject type, pages invoice metadata twice: once with attachments and once
 * without. After each query run the code stores the query time through
 * LastInvoiceQueryTimeService, and for v2 also the latest permanent storage date, which later
 * LAST_CALL_DATE runs read back as their start date.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.plusmpm.util.documents.DocumentEventTypes;
import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v1.model.query.InvoiceQueryResponse;
import com.valdador.plugin.plusksef.api.v1.model.query.InvoiceQueryResponse.InvoiceHeader;
import com.valdador.plugin.plusksef.api.v1.service.KSeFServiceApiV1;
import com.valdador.plugin.plusksef.api.v1.service.dto.SessionInfo;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.enums.MappingsForIndexesApiV1Enum;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.plugin.plusksef.db.service.LastInvoiceQueryTimeService;
import com.valdador.plugin.plusksef.document.service.ArchiveDocumentService;
import com.valdador.plugin.plusksef.plusproxy.PlusProxyLimitConsumptionService;
import com.valdador.plugin.plusksef.scheduledtask.summary.ImportDocumentsFromKSeFSummary;
import com.valdador.plugin.plusksef.scheduledtask.utils.ImportDocumentsFromKSeFUtils;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;

/**
 * Besides the injected services, its only instance fields are the three date formats set up in the
 * constructor.
 */
@Deprecated
@ScheduledTask
public class ImportDocumentsFromKSeF extends AbstractAdvancedTask {

  private static final Logger log = LoggerFactory.getLogger(ImportDocumentsFromKSeF.class);
  /**
   * Page size for both API versions; in v1 it is also the offset step and the threshold that
   * decides whether another page is fetched.
   */
  private static final int QUERY_INVOICE_PAGE_SIZE = 250;
  /**
   * Pause between v2 metadata pages, taken only when the response reports more pages.
   */
  private static final long SLEEP_BETWEEN_QUERY_PAGES_MS = 5_000L;
  /**
   * Pause after each v2 invoice that was actually added to the archive; skipped duplicates and
   * failures do not wait.
   */
  private static final long SLEEP_BETWEEN_DOWNLOAD_INVOICE_BY_KSEF_NO = 3_000L;
  /**
   * Prefix of readFromDate that resumes from the stored last query time; it may be followed by a
   * negative hour offset such as "-2" or "-2h", which moves the start two hours earlier.
   */
  private static final String LAST_CALL_DATE = "LAST_CALL_DATE";
  /**
   * Task id, also used as the prefix of every message key built in definition.
   */
  private static final String ID = "plusksef.scheduledTask.ImportDocumentsFromKSeF";
  private static final String XML_EXTENSION = ".xml";
  /**
   * The two parse formats are tried in order by parseDate.
   */
  private final SimpleDateFormat dateFormatDDMMYYYY = new SimpleDateFormat("dd-MM-yyyy");
  private final SimpleDateFormat dateFormatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Used only to print the reading window in debug logs.
   */
  private final SimpleDateFormat dateFormatForLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  @Autowired
  private KSeFServiceApiV1 kSeFServiceApiV1;
  @Autowired
  private KSeFServiceApiV2 kSeFServiceApiV2;
  @Autowired
  private ConfigurationService configService;
  @Autowired
  private ArchiveDocumentService archiveDocumentService;
  @Autowired
  private ImportedDocumentTableService importedDocumentTableService;
  @Autowired
  private LastInvoiceQueryTimeService lastInvoiceQueryTimeService;
  @Autowired
  private DocumentClassActionService documentClassActionService;
  @Autowired
  private PlusProxyLimitConsumptionService plusProxyLimitConsumptionService;

  /**
   * Non-lenient parsing makes out-of-range day or month values fail with ParseException instead of
   * rolling into the next month or year.
   */
  public ImportDocumentsFromKSeF() {
    this.dateFormatDDMMYYYY.setLenient(false);
    this.dateFormatYYYYMMDD.setLenient(false);
    this.dateFormatForLog.setLenient(false);
  }

  @Define
  public void definition(ScheduledTaskDefinitionBuilder builder) {
    builder.id(ID)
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
   * Null subject flags fall back to false, false and true respectively. Ids are split on commas
   * with no trimming, so "a, a" yields the two distinct ids "a" and " a"; empty segments such as
   * the one from a trailing comma are dropped.
   */
  public String execute(@Param String configIds, @Param String readFromDate, @Param Boolean includeSubject1, @Param Boolean includeSubject2, @Param Boolean includeSubject3) {
    ImportDocumentsFromKSeFSummary importDocumentsFromKSeFSummaryInfo = new ImportDocumentsFromKSeFSummary();
    boolean includeSubject1Value = includeSubject1 != null && includeSubject1;
    boolean includeSubject2Value = includeSubject2 == null || includeSubject2;
    boolean includeSubject3Value = includeSubject3 != null && includeSubject3;
    // Processing is sequential, and an exception from processTask for one id ends the stream, so
    // later ids are not processed and no summary is returned.
    Arrays.stream(configIds.split(","))
        .filter(configId -> !configId.isEmpty())
        .distinct()
        .forEach(configId -> processTask(configId, readFromDate, includeSubject1Value, includeSubject2Value, includeSubject3Value, importDocumentsFromKSeFSummaryInfo));
    return importDocumentsFromKSeFSummaryInfo.buildSummary();
  }

  @SneakyThrows
  public void processTask(String configId, String readInvoiceFromStringParam, boolean includeSubject1, boolean includeSubject2, boolean includeSubject3, ImportDocumentsFromKSeFSummary summary) {
    taskLog.debug("Processing config: " + configId);
    KsefImportConfig config = configService.readConfigurationFromPCM(configId);
    // Objects.toString with a null default keeps a missing id as null, so isNotBlank rejects both
    // a missing and a blank id; Assert.isTrue throws IllegalArgumentException.
    Assert.isTrue(StringUtils.isNotBlank(Objects.toString(config.getDocumentClassId(), null)),
        "PCM configuration requires documentClassId for document import. Config: " + config.getConfigId());
    Date readInvoiceTo = getReadingDateTo();
    if (config.getApiVersion() == KsefApiVersion.V2) {
      executeKSeFv2(config, readInvoiceFromStringParam, readInvoiceTo, includeSubject1, includeSubject2, includeSubject3, summary);
    } else {
      Date readInvoiceFrom = getReadingDateFrom(readInvoiceFromStringParam, config, null);
      taskLog.debug(String.format("Read invoice from %s to %s", dateFormatForLog.format(readInvoiceFrom), dateFormatForLog.format(readInvoiceTo)));
      // Equal start and end dates pass this check.
      Assert.isTrue(!readInvoiceFrom.after(readInvoiceTo), "Incorrect date. Date from occurs after Date to");
      executeKSeFv1(config, readInvoiceFrom, readInvoiceTo, summary);
    }
  }

  /**
   * @param subjectType Optional subject type (e.g., SUBJECT2) for per-subject LAST_CALL_DATE within {@code readInvoiceFromStringParam}. Pass {@code null} for execute-level branching.
   */
  private Date getReadingDateFrom(String readInvoiceFromStringParam, KsefImportConfig config, String subjectType) throws ParseException {
    if (readInvoiceFromStringParam.startsWith(ImportDocumentsFromKSeFUtils.CURRENT_DATE)) {
      return ImportDocumentsFromKSeFUtils.resolveDateFromCurrentDateParameter(readInvoiceFromStringParam, taskLog::warn);
    } else if (readInvoiceFromStringParam.startsWith(LAST_CALL_DATE)) {
      Date lastCallDate = lastInvoiceQueryTimeService.getLastInvoiceDate(config.getNip(), config.getKsefSystemType(), subjectType);
      if (lastCallDate == null) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        lastCallDate = cal.getTime();
      }
      int hoursOffset = parseHoursOffset(readInvoiceFromStringParam);
      return addHoursToDate(lastCallDate, hoursOffset);
    }
    // If neither date format matches, the ParseException from parseDate propagates to the caller
    // instead of reaching the one-month fallback below.
    Date readInvoiceFrom = parseDate(readInvoiceFromStringParam);
    if (readInvoiceFrom == null) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MONTH, -1);
      readInvoiceFrom = cal.getTime();
    }
    return readInvoiceFrom;
  }

  /**
   * Only negative offsets count: "LAST_CALL_DATE-2h" leaves "-2h", the trailing h is removed and
   * the result is -2. Text that does not start with "-" after the prefix, such as "+2", yields 0
   * with no warning, while "-x" fails to parse and yields 0 with a warning.
   */
  private int parseHoursOffset(String param) {
    int defaultOffset = 0;
    if (param.equals(LAST_CALL_DATE)) {
      return defaultOffset;
    }
    try {
      String offsetPart = param.substring(LAST_CALL_DATE.length());
      if (!offsetPart.startsWith("-")) {
        return defaultOffset;
      }
      // Removes one trailing h or H only, so "-2hh" becomes "-2h", fails Integer.parseInt and
      // falls back to 0.
      String hoursStr = offsetPart.replaceAll("[hH]$", "");
      return Integer.parseInt(hoursStr);
    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
      taskLog.warn("Failed to parse hours offset from parameter: " + param + ". Using default offset: " + defaultOffset + "h");
      return defaultOffset;
    }
  }

  /**
   * Tries day-month-year first, then year-month-day; if the second format also fails, its
   * exception is thrown.
   */
  private Date parseDate(String dateString) throws ParseException {
    try {
      return dateFormatDDMMYYYY.parse(dateString);
    } catch (ParseException e) {
      return dateFormatYYYYMMDD.parse(dateString);
    }
  }

  /**
   * The window ends one hour after the current time.
   */
  private Date getReadingDateTo() {
    return addHoursToDate(new Date(), 1);
  }

  /**
   * Calendar.add carries into days, months and years as needed, and a negative count moves the
   * date back.
   */
  private Date addHoursToDate(Date date, int hours) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.HOUR_OF_DAY, hours);
    return calendar.getTime();
  }

  @SneakyThrows
  private void executeKSeFv1(KsefImportConfig config, Date readInvoiceFrom, Date readInvoiceTo, ImportDocumentsFromKSeFSummary summary) {
    SessionInfo sessionInfo = kSeFServiceApiV1.getSession(config);
    int offset = 0;
    Timestamp invoiceQueryTime;
    InvoiceQueryResponse invoiceQueryResponse;
    do {
      invoiceQueryTime = Timestamp.from(Instant.now());
      invoiceQueryResponse = kSeFServiceApiV1.invoiceQuery(config.getKsefUrl(), sessionInfo.getSessionToken(), readInvoiceFrom, readInvoiceTo,
          QUERY_INVOICE_PAGE_SIZE, offset);
      taskLog.debug("Found " + invoiceQueryResponse.getInvoiceHeaderList().size() + " documents");
      summary.increaseProcessedDocuments(invoiceQueryResponse.getInvoiceHeaderList().size());
      for (InvoiceHeader invoiceHeader : invoiceQueryResponse.getInvoiceHeaderList()) {
        loadDocumentV1(invoiceHeader, sessionInfo.getSessionToken(), config, summary);
      }
      offset += QUERY_INVOICE_PAGE_SIZE;
    } while (invoiceQueryResponse.getInvoiceHeaderList().size() >= QUERY_INVOICE_PAGE_SIZE);
    lastInvoiceQueryTimeService.addInfo(config.getNip(), config.getKsefSystemType(), null, invoiceQueryTime, null);
  }

  @SneakyThrows
  private void executeKSeFv2(KsefImportConfig config, String readInvoiceFromStringParam, Date readInvoiceTo, boolean includeSubject1, boolean includeSubject2, boolean includeSubject3, ImportDocumentsFromKSeFSummary summary) {
    if (!includeSubject1 && !includeSubject2 && !includeSubject3) {
      taskLog.debug("No subject type selected for import; skipping KSeF v2 query");
      return;
    }
    boolean plusProxyConsumptionReportingEnabled = plusProxyLimitConsumptionService.isConsumptionReportingEnabled(config.getKsefSystemType());
    if (plusProxyConsumptionReportingEnabled) {
      plusProxyLimitConsumptionService.flushPendingImportConsumption(config.getConfigId());
    }
    List<Long> newImportRowIdsForPlusProxy = new ArrayList<>();

    KSeFClient ksefClient = kSeFServiceApiV2.initKsefClient(config.getKsefUrl(), config.getKsefSuffixUri(), config.getKsefQrUri());
    String accessToken = kSeFServiceApiV2.getAuthTokens(ksefClient, config).getAccessToken();
    Timestamp queryTime = Timestamp.from(Instant.now());
    boolean useLastCallDatePerSubject = readInvoiceFromStringParam.startsWith(LAST_CALL_DATE);
    // A non-LAST_CALL_DATE start such as an explicit date is resolved once and shared by all
    // subjects; with LAST_CALL_DATE each subject reads its own stored date.
    Date readInvoiceFromShared = useLastCallDatePerSubject ? null : getReadingDateFrom(readInvoiceFromStringParam, config, null);
    if (includeSubject1) {
      Date subject1From = useLastCallDatePerSubject
          ? getReadingDateFrom(readInvoiceFromStringParam, config, InvoiceQuerySubjectType.SUBJECT1.name())
          : readInvoiceFromShared;
      taskLog.debug(String.format("Read invoice SUBJECT1 from %s to %s", dateFormatForLog.format(subject1From), dateFormatForLog.format(readInvoiceTo)));
      // A failed check throws, which skips the remaining subjects, their stored times and the
      // consumption reporting.
      Assert.isTrue(!subject1From.after(readInvoiceTo), "Incorrect date. Date from occurs after Date to (SUBJECT1)");
      Timestamp subject1Time = processSubjectTypeQuery(ksefClient, accessToken, subject1From, readInvoiceTo, InvoiceQuerySubjectType.SUBJECT1, config, summary,
          newImportRowIdsForPlusProxy);
      // The stored date is null when neither query saw a permanent storage date, or when the first
      // processed document failed.
      lastInvoiceQueryTimeService.addInfo(config.getNip(), config.getKsefSystemType(), InvoiceQuerySubjectType.SUBJECT1.name(), queryTime, subject1Time);
    }
    if (includeSubject2) {
      Date subject2From = useLastCallDatePerSubject
          ? getReadingDateFrom(readInvoiceFromStringParam, config, InvoiceQuerySubjectType.SUBJECT2.name())
          : readInvoiceFromShared;
      taskLog.debug(String.format("Read invoice SUBJECT2 from %s to %s", dateFormatForLog.format(subject2From), dateFormatForLog.format(readInvoiceTo)));
      Assert.isTrue(!subject2From.after(readInvoiceTo), "Incorrect date. Date from occurs after Date to (SUBJECT2)");
      Timestamp subject2Time = processSubjectTypeQuery(ksefClient, accessToken, subject2From, readInvoiceTo, InvoiceQuerySubjectType.SUBJECT2, config, summary,
          newImportRowIdsForPlusProxy);
      // Stored only after both SUBJECT2 queries finish, so a later LAST_CALL_DATE run for SUBJECT2
      // reads this entry.
      lastInvoiceQueryTimeService.addInfo(config.getNip(), config.getKsefSystemType(), InvoiceQuerySubjectType.SUBJECT2.name(), queryTime, subject2Time);
    }
    if (includeSubject3) {
      Date subject3From = useLastCallDatePerSubject
          ? getReadingDateFrom(readInvoiceFromStringParam, config, InvoiceQuerySubjectType.SUBJECT3.name())
          : readInvoiceFromShared;
      taskLog.debug(String.format("Read invoice SUBJECT3 from %s to %s", dateFormatForLog.format(subject3From), dateFormatForLog.format(readInvoiceTo)));
      Assert.isTrue(!subject3From.after(readInvoiceTo), "Incorrect date. Date from occurs after Date to (SUBJECT3)");
      Timestamp subject3Time = processSubjectTypeQuery(ksefClient, accessToken, subject3From, readInvoiceTo, InvoiceQuerySubjectType.SUBJECT3, config, summary,
          newImportRowIdsForPlusProxy);
      lastInvoiceQueryTimeService.addInfo(config.getNip(), config.getKsefSystemType(), InvoiceQuerySubjectType.SUBJECT3.name(), queryTime, subject3Time);
    }
    // Only row ids collected during this run are reported.
    if (plusProxyConsumptionReportingEnabled) {
      plusProxyLimitConsumptionService.runImportConsumptionReporting(newImportRowIdsForPlusProxy);
    }
  }

  /**
   * Returns the later permanent storage date seen across the queries with and without attachments
   * for this subject type.
   */
  private Timestamp processSubjectTypeQuery(KSeFClient ksefClient, String accessToken, Date readInvoiceFrom, Date readInvoiceTo, InvoiceQuerySubjectType subjectType,
      KsefImportConfig config, ImportDocumentsFromKSeFSummary summary,
      List<Long> newImportRowIdsForPlusProxy) {
    // The attachment query runs first; both queries feed the same summary and row id list, and
    // each pages on its own from offset 0.
    Timestamp lastInvoiceDateWithAttachment = processInvoiceMetadataPages(ksefClient, accessToken, readInvoiceFrom, readInvoiceTo, subjectType, config, summary, true,
        newImportRowIdsForPlusProxy);
    Timestamp lastInvoiceDateWithoutAttachment = processInvoiceMetadataPages(ksefClient, accessToken, readInvoiceFrom, readInvoiceTo, subjectType, config, summary, false,
        newImportRowIdsForPlusProxy);
    // Null counts as "nothing seen", so one null side yields the other side's date.
    return later(lastInvoiceDateWithAttachment, lastInvoiceDateWithoutAttachment);
  }

  private Timestamp processInvoiceMetadataPages(KSeFClient ksefClient, String accessToken, Date readInvoiceFrom, Date readInvoiceTo,
      InvoiceQuerySubjectType subjectType, KsefImportConfig config,
      ImportDocumentsFromKSeFSummary summary, boolean withAttachment, List<Long> newImportRowIdsForPlusProxy) {
    // Unlike v1, pageOffset is a page index that grows by 1 per page rather than by the page size.
    int pageOffset = 0;
    Timestamp lastInvoiceDate = null;
    Timestamp lastInvoiceDateBeforeError = null;
    boolean documentProcessingErrorOccurred = false;
    // Failures of the metadata query or of a sleep are caught by the outer handler: they are
    // counted once, paging stops and the dates gathered so far are returned without the error
    // snapshot.
    try {
      while (true) {
        QueryInvoiceMetadataResponse invoiceMetadata = kSeFServiceApiV2.getInvoiceMetadata(ksefClient, accessToken, readInvoiceFrom, readInvoiceTo,
            QUERY_INVOICE_PAGE_SIZE, pageOffset,
            subjectType, withAttachment);
        taskLog.debug("Found " + invoiceMetadata.getInvoices().size() + " documents for " + subjectType + " (" + (withAttachment ? "with attachments" : "without attachments")
                      + ")");
        summary.increaseProcessedDocuments(invoiceMetadata.getInvoices().size());
        for (InvoiceMetadata invoiceData : invoiceMetadata.getInvoices()) {
          // A failing document is logged and counted, and the loop moves on to the next one.
          try {
            // An exception from loadDocumentV2 jumps to the catch before this document's storage
            // date is considered, so a failed document never raises the latest date.
            boolean documentLoaded = loadDocumentV2(ksefClient, invoiceData, accessToken, config, subjectType, summary, newImportRowIdsForPlusProxy);
            if (invoiceData.getPermanentStorageDate() != null) {
              Timestamp invoicePermanentStorageDate = Timestamp.from(invoiceData.getPermanentStorageDate().toInstant());
              if (lastInvoiceDate == null || invoicePermanentStorageDate.after(lastInvoiceDate)) {
                lastInvoiceDate = invoicePermanentStorageDate;
              }
            }
            if (documentLoaded) {
              Thread.sleep(SLEEP_BETWEEN_DOWNLOAD_INVOICE_BY_KSEF_NO);
            }
          } catch (Exception e) {
            // Only the first failure takes the snapshot. With documents dated 10:00 (loaded),
            // 11:00 (failed) and 12:00 (loaded) in that order, the method returns 10:00, not
            // 12:00; if the first document fails, it returns null.
            if (!documentProcessingErrorOccurred) {
              lastInvoiceDateBeforeError = lastInvoiceDate;
              documentProcessingErrorOccurred = true;
            }
            taskLog.error("Error while processing document " + invoiceData.getKsefNumber(), e);
            summary.increaseErrors();
          }
        }
        pageOffset++;
        // getHasMore is unboxed here, so paging continues only while the response reports more
        // pages.
        if (!invoiceMetadata.getHasMore()) {
          break;
        }
        Thread.sleep(SLEEP_BETWEEN_QUERY_PAGES_MS);
      }
    } catch (Exception e) {
      taskLog.error(e.getMessage(), e);
      summary.increaseErrors();
    }
    // The snapshot is the latest date among documents processed before the first failure, in query
    // order, not in date order.
    return documentProcessingErrorOccurred ? lastInvoiceDateBeforeError : lastInvoiceDate;
  }

  /**
   * Returns the later of two timestamps, treating null as absent; with both null it returns null.
   */
  private static Timestamp later(Timestamp first, Timestamp second) {
    if (first == null) {
      return second;
    }
    if (second == null) {
      return first;
    }
    return first.after(second) ? first : second;
  }

  @SneakyThrows
  private void loadDocumentV1(InvoiceHeader invoiceHeader, String sessionToken, KsefImportConfig config, ImportDocumentsFromKSeFSummary summary) {
    if (importedDocumentTableService.isDocumentImported(invoiceHeader.getKsefReferenceNumber(), InvoiceQuerySubjectType.SUBJECT2.name())) {
      taskLog.debug(String.format("SKIP document: %s (already imported)", invoiceHeader.getKsefReferenceNumber()));
      summary.increaseSkippedDocuments();
      return;
    }
    byte[] invoice = kSeFServiceApiV1.getInvoice(config.getKsefUrl(), invoiceHeader.getKsefReferenceNumber(), sessionToken);
    taskLog.debug("Load document: " + invoiceHeader.getKsefReferenceNumber());
    Map<Long, Object> indexes = createIndexesMapV1(invoiceHeader, config);
    // The archive file name is the KSeF reference number plus ".xml".
    WfDocument wfDocument = archiveDocumentService.addNewDocumentToArchive(config.getDocumentClassId(), invoiceHeader.getKsefReferenceNumber() + XML_EXTENSION, invoice, indexes, true);
    documentClassActionService.executeArchiveActions(wfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
    // The import row is written only after the archive actions return, and it stores the archived
    // file's id.
    importedDocumentTableService.addInfo(config.getNip(), config.getConfigId(),
        config.getKsefSystemType(), invoiceHeader.getKsefReferenceNumber(), wfDocument.getFile().getId(), InvoiceQuerySubjectType.SUBJECT2.name());
    summary.increaseLoadDocuments();
  }

  /**
   * Loaded from KSeF 2.0
   *
   * @return {@code true} if a new document was loaded into the archive.
   */
  @SneakyThrows
  private boolean loadDocumentV2(KSeFClient ksefClient, InvoiceMetadata invoiceData, String accessToken, KsefImportConfig config,
      InvoiceQuerySubjectType subjectType, ImportDocumentsFromKSeFSummary summary, List<Long> newImportRowIdsForPlusProxy) {
    byte[] invoice = kSeFServiceApiV2.getInvoice(ksefClient, invoiceData.getKsefNumber(), accessToken);
    // Passes null as the subject key when no subject type is given.
    String subjectTypeKey = subjectType != null ? subjectType.name() : null;
    Optional<Long> newRowId = ImportDocumentsFromKSeFUtils.loadDocumentToArchive(config, invoiceData, invoice, importedDocumentTableService, archiveDocumentService,
        documentClassActionService, subjectTypeKey);
    if (!newRowId.isPresent()) {
      taskLog.debug(String.format("SKIP document: %s (already imported)", invoiceData.getKsefNumber()));
      summary.increaseSkippedDocuments();
      return false;
    }
    newImportRowIdsForPlusProxy.add(newRowId.get());
    taskLog.debug("Load document: " + invoiceData.getKsefNumber());
    summary.increaseLoadDocuments();
    return true;
  }

  /**
   * Each mapping writes its KSeF value under its document class index, so two mappings to the same
   * index leave the later one's value. Null values are removed afterwards, so an index with no
   * value is left out of the map.
   */
  private Map<Long, Object> createIndexesMapV1(InvoiceHeader invoiceHeader, KsefImportConfig config) {
    Map<Long, Object> indexes = new HashMap<>();
    if (config.getMappings() != null) {
      config.getMappings().forEach(mapping -> indexes.put(mapping.getDocClassIndex(), getIndexValueV1(mapping.getKsefParam(), invoiceHeader, config)));
    }
    indexes.values().removeIf(Objects::isNull);
    return indexes;
  }

  /**
   * Enum constants resolve fixed header or configuration fields; a missing issuer or recipient
   * name or identifier gives null, which createIndexesMapV1 then drops.
   */
  private Object getIndexValueV1(String key, InvoiceHeader invoiceHeader, KsefImportConfig config) {
    switch (MappingsForIndexesApiV1Enum.enumByKey(key)) {
      case SUBJECT_BY_NAME:
        return invoiceHeader.getSubjectBy().getIssuedByName() != null ? invoiceHeader.getSubjectBy().getIssuedByName().getFullName() : null;
      case SUBJECT_BY_NIP:
        return invoiceHeader.getSubjectBy().getIssuedByIdentifier() != null ? invoiceHeader.getSubjectBy().getIssuedByIdentifier().getIdentifier() : null;
      case SUBJECT_TO_NAME:
        return invoiceHeader.getSubjectTo().getIssuedToName() != null ? invoiceHeader.getSubjectTo().getIssuedToName().getFullName() : null;
      case SUBJECT_TO_NIP:
        return invoiceHeader.getSubjectTo().getIssuedToIdentifier() != null ? invoiceHeader.getSubjectTo().getIssuedToIdentifier().getIdentifier() : null;
      case CONFIG_ID:
        return config.getConfigId();
      case CONFIG_NIP:
        return config.getNip();
      case CONFIG_SYSTEM_TYPE:
        return config.getKsefSystemType();
      default:
        // Any other key is read from a Jackson Map view of the whole header, so it matches a
        // top-level property name as Jackson serializes it; nested values come back as maps or
        // lists. A new ObjectMapper is built on each call.
        return new ObjectMapper()
            .convertValue(invoiceHeader, Map.class)
            .get(key);
    }
  }

}
