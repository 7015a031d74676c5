/*
 * Gathers exported invoice rows that are waiting for batch submission, packs their XML documents
 * into one ZIP, encrypts it in parts and sends it to KSeF in one batch session per configuration.
 * execute splits the comma-separated configuration ids and runs processTask for each one. All
 * configurations share one list of open workflow activities, one summary object and one set of
 * handled activity ids. processTask narrows activities and invoice rows to the same process ids.
 * processBatch then loads the files, encrypts them, gets a token, and opens, uploads to and closes
 * the session. On success the rows get the session reference and their activities are updated or
 * accepted. On failure each row's send-attempt count rises until the limit is passed, and then its
 * activity receives the error text.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.activity.service.KsefActivityService;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.plugin.plusksef.db.service.ExportedDocumentTableService;
import com.valdador.plugin.plusksef.document.service.KsefDocumentService;
import com.valdador.plugin.plusksef.scheduledtask.parameters.SendInvoicesToKSeFBatchSessionTaskParams;
import com.valdador.plugin.plusksef.scheduledtask.summary.SendInvoicesToKSeFBatchSessionSummary;
import com.valdador.plugin.plusksef.scheduledtask.utils.ScheduledTaskUtils;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import pl.akmf.ksef.sdk.api.builders.batch.OpenBatchSessionRequestBuilder;
import pl.akmf.ksef.sdk.api.services.DefaultCryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.StatusInfo;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;
import pl.akmf.ksef.sdk.system.FilesUtil;

/**
 * Runs on the scheduler with the parameters declared in definition; each run starts from execute,
 * and only configurations set to KSeF API v2 are sent.
 */
@ScheduledTask
public class SendInvoicesToKSeFBatchSession extends AbstractAdvancedTask {
    private static final Logger log = LoggerFactory.getLogger(SendInvoicesToKSeFBatchSession.class);
    private static final String ID = "plusksef.scheduledTask.SendInvoicesToKSeFBatchSession";

    /**
     * Upper bound passed to the row query, so one configuration sends at most this many invoices
     * per run and rows beyond it are not read in this run. The bound is applied before the
     * process-id filter in processTask, so fewer rows may actually be sent.
     */
    private static final int MAX_INVOICES_PER_BATCH = 9000;
    /**
     * Target size of one ZIP part; only calculatePartsCount uses it, to decide how many pieces to
     * split into.
     */
    private static final long MAX_PART_SIZE_BYTES = 100_000_000L;

    /**
     * Cap on the part count; calculatePartsCount never returns more than this.
     */
    private static final int MAX_PART_COUNT = 50;
    /**
     * Closing is tried at most this many times, with the delay below between tries but not after
     * the last one.
     */
    private static final int MAX_CLOSE_BATCH_SESSION_ATTEMPTS = 3;
    private static final long CLOSE_BATCH_SESSION_RETRY_DELAY_MS = 5_000L;

    /**
     * Session status codes that isBatchSessionClosedSuccessfully accepts as proof that the session
     * was closed.
     */
    private static final int BATCH_SESSION_PROCESSING = 150;
    private static final int BATCH_SESSION_SUCCESS = 200;
    /**
     * Status text written to each row of a batch once its session has been opened, uploaded and
     * closed.
     */
    private static final String WAITING_FOR_BATCH_STATUS = "Waiting for batch status";

    /**
     * Spring injects these services; apart from them and the constants, the task keeps no state
     * between runs, and everything per run travels in the params object.
     */
    @Autowired
    private KSeFServiceApiV2 kSeFServiceApiV2;
    @Autowired
    private ConfigurationService configService;
    @Autowired
    private KsefActivityService activityService;
    @Autowired
    private ExportedDocumentTableService exportedDocumentTableService;
    @Autowired
    private KsefDocumentService ksefDocumentService;

    /**
     * Declares the task id, its translation keys and seven parameters. configIds, processDefId,
     * activityDefId and referenceNumberVariableId are strings not marked optional. actionId and
     * invoiceStatusVariableId are optional strings, and attemptCount is an integer defaulting to
     * 1.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id(ID)
                .name(ID + ".name")
                .description(ID + ".desc")
                .category(Categories.KSEF)
                .cancelable()
                .parameter()
                .id("configIds")
                .name(ID + ".param.configIds.name")
                .description(ID + ".param.configIds.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("processDefId")
                .name(ID + ".param.processDefId.name")
                .description(ID + ".param.processDefId.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("activityDefId")
                .name(ID + ".param.activityDefId.name")
                .description(ID + ".param.activityDefId.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("actionId")
                .name(ID + ".param.actionId.name")
                .description(ID + ".param.actionId.desc")
                .type(Types.STRING)
                .optional()
                .create()
                .parameter()
                .id("referenceNumberVariableId")
                .name(ID + ".param.referenceNumberVariableId.name")
                .description(ID + ".param.referenceNumberVariableId.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("invoiceStatusVariableId")
                .name(ID + ".param.invoiceStatusVariable.name")
                .description(ID + ".param.invoiceStatusVariable.desc")
                .type(Types.STRING)
                .optional()
                .create()
                .parameter()
                .id("attemptCount")
                .name(ID + ".param.attemptCount.name")
                .description(ID + ".param.attemptCount.desc")
                .type(Types.INTEGER)
                .defaultValue(1)
                .create();
    }

    /**
     * Called with the parameter values. It returns the summary text, or a short message when no
     * activity is open. Any exception that escapes is logged with the run's logger and rethrown to
     * the caller, although processTask already catches errors per configuration.
     */
    public String execute(@Param String configIds, @Param String processDefId, @Param String activityDefId,
                          @Param String actionId, @Param String referenceNumberVariableId,
                          @Param String invoiceStatusVariableId, @Param Integer attemptCount,
                          org.apache.log4j.Logger logger) throws Exception {
        try {
            // Open activities are read once and reused for every configuration id. The early
            // return skips all configurations, so no summary is built in that case.
            List<Activity> activities = activityService.findOpenActivities(processDefId, activityDefId);
            logger.debug("Found " + activities.size() + " open tasks.");
            if (activities.isEmpty()) {
                logger.warn("No open tasks found");
                return "No open tasks found";
            }

            // One summary, one set of handled activity ids and one list of configuration ids are
            // shared by all configurations of this run.
            SendInvoicesToKSeFBatchSessionSummary summary = new SendInvoicesToKSeFBatchSessionSummary();

            Set<String> processedActivityIds = new HashSet<>();
            List<String> configIdList = new ArrayList<>();

            // Example: " A, B,,A " yields A then B, because entries are trimmed, blanks are
            // dropped and repeats are removed before processing. A null configIds fails in split
            // and ends up in the catch below.
            Arrays.stream(configIds.split(","))
                    .map(String::trim)
                    .filter(configId -> !configId.isEmpty())
                    .distinct()
                    .forEach(singleConfigId -> {
                        configIdList.add(singleConfigId);
                        // A null attemptCount falls back to 1, the same as the declared default.
                        // The logger and the shared summary travel inside the params object to
                        // every helper.
                        SendInvoicesToKSeFBatchSessionTaskParams params = SendInvoicesToKSeFBatchSessionTaskParams.builder()
                                .configId(singleConfigId)
                                .processDefId(processDefId)
                                .activityDefId(activityDefId)
                                .actionId(actionId)
                                .referenceNumberVariableId(referenceNumberVariableId)
                                .invoiceStatusVariableId(invoiceStatusVariableId)
                                .attemptCount(attemptCount != null ? attemptCount : 1)
                                .logger(logger)
                                .summary(summary)
                                .build();

                        // Configurations run one after another; an error inside one is caught in
                        // processTask, so the next configuration still runs.
                        processTask(params, activities, processedActivityIds);
                    });

            // Passes all activities, the ids handled across every configuration and the
            // configuration list to the helper before the summary text is built.
            ScheduledTaskUtils.logUnlinkedActivities(activities, processedActivityIds, configIdList, logger);
            return summary.buildSummary();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Handles one configuration. It reads the configuration and rejects API versions other than
     * v2. It keeps only activities that have a ready row under this configuration, fetches up to
     * MAX_INVOICES_PER_BATCH ready rows and keeps those whose process id belongs to a kept
     * activity. Only when rows remain is the configuration counted and processBatch called. Any
     * exception counts one error and is logged, without affecting other configurations.
     */
    private void processTask(SendInvoicesToKSeFBatchSessionTaskParams params, List<Activity> allActivities,
                             Set<String> processedActivityIds) {
        try {
            params.getLogger().debug("Processing configuration: " + params.getConfigId());
            KsefImportConfig ksefImportConfig = configService.readConfigurationFromPCM(params.getConfigId());

            // A configuration that is not v2 only logs a warning; it is counted neither as
            // processed nor as an error.
            if (ksefImportConfig.getApiVersion() != KsefApiVersion.V2) {
                params.getLogger().warn("Batch session is only supported for KSeF API v2. Configuration: "
                        + params.getConfigId());
                return;
            }

            List<Activity> filteredActivities = filterActivitiesForBatchSubmission(allActivities, params.getConfigId(),
                    params.getLogger());
            params.getLogger().debug("Found " + filteredActivities.size()
                    + " activities ready for batch submission for configuration " + params.getConfigId());

            if (filteredActivities.isEmpty()) {
                params.getLogger().debug("No activities ready for batch submission for configuration: "
                        + params.getConfigId());
                return;
            }

            List<ExportedDocumentTableEntity> invoices = exportedDocumentTableService
                    .findInvoicesReadyForBatchSubmission(params.getConfigId(), MAX_INVOICES_PER_BATCH);

            // Null process ids are dropped here, so they never match a row in the filter below.
            Set<String> allowedProcessIds = filteredActivities.stream()
                    .map(Activity::getProcessId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // Example: with kept activities for processes P1 and P2 and rows for P1 and P3, only
            // the P1 row is sent; the P3 row is left untouched in this run.
            invoices = invoices.stream()
                    .filter(invoice -> allowedProcessIds.contains(invoice.getProcessId()))
                    .collect(Collectors.toList());

            params.getLogger().debug("Found " + invoices.size() + " invoices ready for batch submission");

            if (invoices.isEmpty()) {
                params.getLogger().debug("No invoices ready for batch submission for configuration: "
                        + params.getConfigId());
                return;
            }

            // Counted only once there is something to send, but before the batch runs, so a
            // failing batch still counts the configuration as processed.
            params.getSummary().increaseConfigsProcessed();
            processBatch(invoices, ksefImportConfig, params, processedActivityIds, filteredActivities);
        } catch (Exception e) {
            params.getLogger().error("Error processing configuration " + params.getConfigId() + ": "
                    + e.getMessage(), e);
            params.getSummary().increaseErrors(1);
        }
    }

    /**
     * Keeps an activity when the row service reports a row ready for batch submission for its
     * process id under this configuration. A lookup that throws is logged as a warning and drops
     * only that activity rather than failing the whole configuration.
     */
    private List<Activity> filterActivitiesForBatchSubmission(List<Activity> activities, String configId,
                                                              org.apache.log4j.Logger logger) {
        return activities.stream()
                .filter(activity -> {
                    try {
                        boolean found = exportedDocumentTableService
                                .getLatestReadyForBatchSubmissionByProcessId(activity.getProcessId(), configId)
                                .isPresent();

                        if (!found) {
                            logger.debug("No exported documents found for activity: " + activity.getActivityId());
                        }

                        return found;
                    } catch (Exception e) {
                        logger.warn("Error filtering activity " + activity.getActivityId() + ": " + e.getMessage());
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Runs the whole upload for one set of rows in order: load and zip the files, create the
     * client and encryption data, encrypt the parts, build the request, get a token, then open,
     * send and close, and finally record success. When a helper returns null, the method stops
     * early after raising the rows' attempt counts, without adding to the error count. Any
     * exception also raises attempt counts and adds one error per row. Handled activity ids reach
     * the shared set only on the success path.
     */
    private void processBatch(List<ExportedDocumentTableEntity> invoices, KsefImportConfig ksefImportConfig,
                              SendInvoicesToKSeFBatchSessionTaskParams params, Set<String> processedActivityIds,
                              List<Activity> activitiesToProcess) {
        try {
            params.getLogger().debug("Processing batch with " + invoices.size() + " invoices");

            Map<String, byte[]> invoiceFiles = loadInvoiceFiles(invoices, params);
            // The ZIP is built from the file map, so its entries carry the names assigned in
            // loadInvoiceFiles.
            byte[] zipBytes = FilesUtil.createZip(invoiceFiles);
            KSeFClient ksefClient = kSeFServiceApiV2.initKsefClient(ksefImportConfig.getKsefUrl(),
                    ksefImportConfig.getKsefSuffixUri(), ksefImportConfig.getKsefQrUri());
            DefaultCryptographyService cryptographyService = new DefaultCryptographyService(ksefClient);
            // Key material is fetched once per batch and reused to encrypt every part and to fill
            // the encryption section of the request.
            EncryptionData encryptionData = cryptographyService.getEncryptionData();

            List<BatchPartSendingInfo> encryptedParts = prepareEncryptedParts(zipBytes, cryptographyService,
                    encryptionData, params);

            if (encryptedParts == null) {
                incrementSendAttemptCountForInvoices(invoices, params, activitiesToProcess,
                        "Error preparing encrypted parts");
                return;
            }

            // Metadata of the unencrypted ZIP describes the whole batch file, while each part's
            // metadata was taken from its encrypted bytes.
            FileMetadata zipMetadata = cryptographyService.getMetaData(zipBytes);
            OpenBatchSessionRequest batchRequest = buildBatchSessionRequest(encryptedParts, zipMetadata, encryptionData);
            // The token is requested only after the parts are ready. It is used to close the
            // session and check its status, and it is stored on every row.
            String accessToken = getAccessToken(ksefClient, ksefImportConfig, params);

            if (accessToken == null) {
                incrementSendAttemptCountForInvoices(invoices, params, activitiesToProcess,
                        "Error getting access token");
                return;
            }

            // Throws on a failed open, upload or close, which sends control to the catch below;
            // rows are marked as sent only after this call returns.
            String sessionReferenceNumber = openAndSendBatchSession(batchRequest, encryptedParts, ksefClient,
                    accessToken, ksefImportConfig, params);
            Set<String> currentProcessedActivityIds = updateInvoicesOnSuccess(invoices, sessionReferenceNumber,
                    accessToken, params, activitiesToProcess);
            processedActivityIds.addAll(currentProcessedActivityIds);
        } catch (Exception e) {
            // Also reached when the session was opened and the parts uploaded but closing failed,
            // so those rows get their attempt count raised as well.
            params.getLogger().error("Error processing batch: " + e.getMessage(), e);
            incrementSendAttemptCountForInvoices(invoices, params, activitiesToProcess,
                    "Error processing batch: " + e.getMessage());
            params.getSummary().increaseErrors(invoices.size());
        }
    }

    /**
     * Reads each row's document bytes and names the file fileId_<fileId>.xml, writing that name
     * back to the row before the ZIP exists. Example: a row with file id 42 becomes fileId_42.xml.
     * Because the map is keyed by name, two rows sharing a file id end up as one ZIP entry. A read
     * failure throws out to processBatch.
     */
    private Map<String, byte[]> loadInvoiceFiles(List<ExportedDocumentTableEntity> invoices,
                                                 SendInvoicesToKSeFBatchSessionTaskParams params) throws IOException {
        Map<String, byte[]> invoiceFiles = new HashMap<>();

        for (ExportedDocumentTableEntity invoice : invoices) {
            byte[] invoiceContent = ksefDocumentService.getDocumentBytes(invoice.getFileId());
            String fileName = "fileId_" + invoice.getFileId() + ".xml";
            exportedDocumentTableService.updateExportedFileNameForEntity(invoice, fileName);
            invoiceFiles.put(fileName, invoiceContent);
        }

        params.getLogger().debug("Loaded " + invoices.size() + " invoice files");
        return invoiceFiles;
    }

    /**
     * Splits the plain ZIP into calculatePartsCount pieces and encrypts each piece separately with
     * AES-256, using the key and IV from encryptionData. Each part gets the metadata of its
     * encrypted bytes and an ordinal starting at 1, following the order of the split. Any
     * exception is logged and turned into null, which processBatch treats as a failed send
     * attempt.
     */
    private List<BatchPartSendingInfo> prepareEncryptedParts(byte[] zipBytes,
                                                             DefaultCryptographyService cryptographyService,
                                                             EncryptionData encryptionData,
                                                             SendInvoicesToKSeFBatchSessionTaskParams params) {
        try {
            int partsCount = calculatePartsCount(zipBytes.length);
            List<byte[]> zipParts = FilesUtil.splitZip(partsCount, zipBytes);
            params.getLogger().debug("Split ZIP into " + zipParts.size() + " parts");

            List<BatchPartSendingInfo> encryptedParts = new ArrayList<>();
            for (int i = 0; i < zipParts.size(); i++) {
                byte[] encryptedPart = cryptographyService.encryptBytesWithAES256(zipParts.get(i),
                        encryptionData.cipherKey(), encryptionData.cipherIv());
                FileMetadata partMetadata = cryptographyService.getMetaData(encryptedPart);
                encryptedParts.add(new BatchPartSendingInfo(encryptedPart, partMetadata, i + 1));
            }

            return encryptedParts;
        } catch (Exception e) {
            params.getLogger().error("Error preparing encrypted parts: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the open-session request for FA_3 invoices with schema VERSION_1_0E in online mode.
     * It describes the whole ZIP by size and SHA hash, then each encrypted part by ordinal, size
     * and hash in list order. The encryption section carries the encrypted symmetric key and IV
     * from the same encryptionData that encrypted the parts.
     */
    private OpenBatchSessionRequest buildBatchSessionRequest(List<BatchPartSendingInfo> encryptedParts,
                                                             FileMetadata zipMetadata, EncryptionData encryptionData) {
        var requestBuilder = OpenBatchSessionRequestBuilder.create()
                .withFormCode(SystemCode.FA_3, SchemaVersion.VERSION_1_0E, SessionValue.FA)
                .withOfflineMode(false)
                .withBatchFile(zipMetadata.getFileSize(), zipMetadata.getHashSHA());

        for (BatchPartSendingInfo part : encryptedParts) {
            requestBuilder = requestBuilder.addBatchFilePart(part.getOrdinalNumber(),
                    part.getMetadata().getFileSize(), part.getMetadata().getHashSHA());
        }

        return requestBuilder
                .endBatchFile()
                .withEncryption(encryptionData.encryptionInfo().getEncryptedSymmetricKey(),
                        encryptionData.encryptionInfo().getInitializationVector())
                .build();
    }

    /**
     * Opens the session, uploads the parts against the open response, closes the session and
     * returns its reference number for the rows. openBatchSession turns errors into null, so the
     * Assert converts that into an IllegalArgumentException and nothing is uploaded. Upload or
     * close failures propagate as exceptions.
     */
    private String openAndSendBatchSession(OpenBatchSessionRequest batchRequest,
                                          List<BatchPartSendingInfo> encryptedParts,
                                          KSeFClient ksefClient,
                                          String accessToken,
                                          KsefImportConfig ksefImportConfig,
                                          SendInvoicesToKSeFBatchSessionTaskParams params) throws Exception {
        OpenBatchSessionResponse batchResponse = openBatchSession(ksefClient,
                ksefImportConfig, batchRequest, params);
        Assert.notNull(batchResponse, "OpenBatchSessionResponse is NULL");

        String sessionReferenceNumber = batchResponse.getReferenceNumber();
        params.getLogger().debug("Opened batch session: " + sessionReferenceNumber);

        sendBatchParts(ksefClient, batchResponse, encryptedParts, params);
        closeBatchSessionWithRetry(ksefClient, sessionReferenceNumber, accessToken, params);

        return sessionReferenceNumber;
    }

    /**
     * Returns the access token from kSeFServiceApiV2.getAuthTokens for this configuration, or logs
     * and returns null when that call throws.
     */
    private String getAccessToken(KSeFClient ksefClient, KsefImportConfig ksefImportConfig,
                                  SendInvoicesToKSeFBatchSessionTaskParams params) {
        try {
            return kSeFServiceApiV2.getAuthTokens(ksefClient, ksefImportConfig).getAccessToken();
        } catch (Exception e) {
            params.getLogger().error("Error getting access token: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Both branches log and return null and differ only in their message; the caller's Assert then
     * stops the batch.
     */
    private OpenBatchSessionResponse openBatchSession(KSeFClient ksefClient, KsefImportConfig ksefImportConfig,
                                                     OpenBatchSessionRequest batchRequest,
                                                     SendInvoicesToKSeFBatchSessionTaskParams params) {
        try {
            return kSeFServiceApiV2.openBatchSession(ksefClient, ksefImportConfig, batchRequest);
        } catch (ApiException e) {
            params.getLogger().error("Error opening batch session: " + e.getMessage(), e);
            return null;
        } catch (Exception e) {
            params.getLogger().error("Unexpected error opening batch session: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Hands all parts and the open response to the service in one call; an ApiException
     * propagates, so the close step is skipped.
     */
    private void sendBatchParts(KSeFClient ksefClient, OpenBatchSessionResponse batchResponse,
                                List<BatchPartSendingInfo> encryptedParts,
                                SendInvoicesToKSeFBatchSessionTaskParams params) throws ApiException {
        kSeFServiceApiV2.sendBatchParts(ksefClient, batchResponse, encryptedParts);
        params.getLogger().debug("Successfully sent batch parts");
    }

    /**
     * Calls close up to three times and checks the session status after each failed call; a status
     * of 150 or 200 ends the method as if closing had worked. It sleeps 5 seconds between failed
     * tries but not after the third. One last status check follows, then the last close exception
     * is thrown. Worst case: three close calls, four status checks and 10 seconds of waiting. An
     * interrupt during the sleep propagates as InterruptedException.
     */
    private void closeBatchSessionWithRetry(KSeFClient ksefClient, String sessionReferenceNumber,
                                            String accessToken, SendInvoicesToKSeFBatchSessionTaskParams params)
            throws Exception {
        Exception lastException = null;

        for (int attempt = 1; attempt <= MAX_CLOSE_BATCH_SESSION_ATTEMPTS; attempt++) {
            try {
                kSeFServiceApiV2.closeBatchSession(ksefClient, sessionReferenceNumber, accessToken);
                params.getLogger().debug("Successfully closed batch session"
                        + (attempt > 1 ? " on attempt " + attempt : ""));
                return;
            } catch (Exception e) {
                lastException = e;
                params.getLogger().error("Error closing batch session (attempt " + attempt + "/"
                        + MAX_CLOSE_BATCH_SESSION_ATTEMPTS + "): " + e.getMessage(), e);

                // The close call may fail even though the session was already closed on the KSeF side
                if (isBatchSessionClosedSuccessfully(ksefClient, sessionReferenceNumber, accessToken, params)) {
                    return;
                }

                if (attempt < MAX_CLOSE_BATCH_SESSION_ATTEMPTS) {
                    Thread.sleep(CLOSE_BATCH_SESSION_RETRY_DELAY_MS);
                }
            }
        }

        if (isBatchSessionClosedSuccessfully(ksefClient, sessionReferenceNumber, accessToken, params)) {
            return;
        }

        // lastException is set here, since reaching this line requires every attempt to have
        // failed and recorded its exception.
        throw lastException;
    }

    /**
     * Reads the session status and answers true only for code 150 or 200. A missing response,
     * status or code, any other code, or an exception while reading all give false, so the caller
     * keeps treating the close as failed. Example: a status of 150 logs a warning and returns
     * true.
     */
    private boolean isBatchSessionClosedSuccessfully(KSeFClient ksefClient, String sessionReferenceNumber,
                                                     String accessToken,
                                                     SendInvoicesToKSeFBatchSessionTaskParams params) {
        try {
            SessionStatusResponse sessionStatus = ksefClient.getSessionStatus(sessionReferenceNumber, accessToken);
            StatusInfo statusInfo = sessionStatus != null ? sessionStatus.getStatus() : null;
            Integer statusCode = statusInfo != null ? statusInfo.getCode() : null;

            // The Integer code is unboxed in the comparison below, so this null check keeps that
            // step from throwing.
            if (statusCode == null) {
                return false;
            }

            // A session that is processing or already processed counts as closed
            if (statusCode == BATCH_SESSION_PROCESSING || statusCode == BATCH_SESSION_SUCCESS) {
                params.getLogger().warn("Close response failed but session " + sessionReferenceNumber
                        + " has status " + statusCode + " (" + statusInfo.getDescription()
                        + "). Treating batch session as closed.");
                return true;
            }

            params.getLogger().debug("Session " + sessionReferenceNumber + " status after close error: "
                    + statusCode + " (" + statusInfo.getDescription() + ")");
            return false;
        } catch (Exception e) {
            params.getLogger().warn("Could not verify batch session status for "
                    + sessionReferenceNumber + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * First writes the session reference, the token and the waiting status to every row. Then, for
     * each row's process, it updates the activity: it stores the reference number, sets the status
     * variable to OK when one is configured, and either accepts the activity with actionId or just
     * saves its context. A failure on one activity is logged and affects only that activity. The
     * batch and all its rows are counted even if some activity updates failed.
     */
    private Set<String> updateInvoicesOnSuccess(List<ExportedDocumentTableEntity> invoices,
                                                String sessionReferenceNumber, String accessToken,
                                                SendInvoicesToKSeFBatchSessionTaskParams params,
                                                List<Activity> activitiesToProcess) {
        Set<String> processedActivityIds = new HashSet<>();

        for (ExportedDocumentTableEntity invoice : invoices) {
            exportedDocumentTableService.updateBatchSessionInfoForEntity(invoice, sessionReferenceNumber,
                    accessToken, WAITING_FOR_BATCH_STATUS, null);
        }

        Map<String, Activity> activityMap = createActivityMap(activitiesToProcess);

        for (ExportedDocumentTableEntity invoice : invoices) {
            try {
                Activity activity = activityMap.get(invoice.getProcessId());
                if (activity != null) {
                    Map<String, Object> activityContext = activityService.getActivityContext(activity.getProcessId(),
                            activity.getActivityId());
                    activityContext.put(params.getReferenceNumberVariableId(), sessionReferenceNumber);

                    if (StringUtils.isNotBlank(params.getInvoiceStatusVariableId())) {
                        activityContext.put(params.getInvoiceStatusVariableId(), "OK");
                    }

                    // The id is recorded before the accept or save call, so an activity whose
                    // update then throws is still reported as handled.
                    processedActivityIds.add(activity.getActivityId());

                    if (StringUtils.isNotBlank(params.getActionId())) {
                        activityService.acceptActivity(activity.getProcessId(), activity.getActivityId(),
                                activityContext, params.getActionId());
                        params.getSummary().increaseInvoicesAccepted(1);
                    } else {
                        activityService.setActivityContext(activity.getProcessId(), activity.getActivityId(),
                                activityContext);
                    }
                }
            } catch (Exception e) {
                params.getLogger().error("Error updating activity for invoice: " + e.getMessage(), e);
            }
        }

        params.getSummary().increaseBatchesSent();
        params.getSummary().increaseInvoicesProcessed(invoices.size());

        return processedActivityIds;
    }

    /**
     * Raises the stored attempt count of every row, records the message on it and reads the count
     * back. Only when the count exceeds the configured attemptCount, and the activity has a status
     * variable configured, is the error text written there and the activity accepted with actionId
     * or its context saved. Example: with attemptCount 1, a row whose count becomes 2 is moved on,
     * while one at 1 is left for a retry.
     */
    private void incrementSendAttemptCountForInvoices(List<ExportedDocumentTableEntity> invoices,
                                                     SendInvoicesToKSeFBatchSessionTaskParams params,
                                                     List<Activity> activitiesToProcess,
                                                     String errorMessage) {
        Map<String, Activity> activityMap = createActivityMap(activitiesToProcess);

        for (ExportedDocumentTableEntity invoice : invoices) {
            exportedDocumentTableService.incrementSendAttemptCountForEntity(invoice, errorMessage);
            int currentAttemptCount = exportedDocumentTableService.getSendAttemptCountForEntity(invoice);

            if (currentAttemptCount > params.getAttemptCount()) {
                try {
                    Activity activity = activityMap.get(invoice.getProcessId());
                    if (activity != null && StringUtils.isNotBlank(params.getInvoiceStatusVariableId())) {
                        Map<String, Object> activityContext = activityService.getActivityContext(
                                activity.getProcessId(), activity.getActivityId());

                        activityContext.put(params.getInvoiceStatusVariableId(), errorMessage);

                        if (StringUtils.isNotBlank(params.getActionId())) {
                            activityService.acceptActivity(activity.getProcessId(), activity.getActivityId(),
                                    activityContext, params.getActionId());
                            params.getSummary().increaseInvoicesAccepted(1);
                        } else {
                            activityService.setActivityContext(activity.getProcessId(), activity.getActivityId(),
                                    activityContext);
                        }

                        params.getLogger().warn("Maximum number of send attempts exceeded for invoice with processId: "
                                + invoice.getProcessId() + ". Attempt count: " + currentAttemptCount
                                + ". Error: " + errorMessage);
                    }
                } catch (Exception e) {
                    params.getLogger().error("Error accepting activity after exceeding attempt limit for invoice: "
                            + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Ceiling of the size divided by 100,000,000 bytes, capped at 50. Example: 250,000,000 bytes
     * gives 2.5, rounded up to 3 parts, and exactly 100,000,000 gives 1. A ZIP over 5,000,000,000
     * bytes still yields 50 parts.
     */
    private int calculatePartsCount(long zipSize) {
        int partsCount = (int) Math.ceil((double) zipSize / MAX_PART_SIZE_BYTES);
        return Math.min(partsCount, MAX_PART_COUNT);
    }

    /**
     * Maps process id to activity. When two activities share a process id, the first in list order
     * is kept, so rows of that process never reach the other one.
     */
    private Map<String, Activity> createActivityMap(List<Activity> activities) {
        return activities.stream()
                .collect(Collectors.toMap(
                        Activity::getProcessId,
                        activity -> activity,
                        (existing, replacement) -> existing
                ));
    }
}
