/*
 * Checks the KSeF processing status of exported invoices for open workflow activities, then
 * records each outcome in the process variables and the exported-document table. It also decides
 * whether each activity is accepted now or waits for a later run. execute splits a comma-separated
 * configuration list and runs processTask once per configuration. All those runs share one
 * activity list, one summary and one set of activity ids claimed by some configuration.
 * Interactive-session invoices use the v1 API or the v2 API. Batch-session invoices use only v2.
 * Both v2 paths group activities by session reference number, fetch each session's document list
 * once, and match every activity against that list. The status code then picks one of four
 * outcomes: wait, accept as OK, accept with the error at once, or retry until the stored attempt
 * count reaches the attemptCount parameter.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.activity.service.KsefActivityService;
import com.valdador.plugin.plusksef.api.enums.InvoiceSendMethod;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v1.model.invoice.InvoiceStatusResponse;
import com.valdador.plugin.plusksef.api.v1.service.KSeFServiceApiV1;
import com.valdador.plugin.plusksef.api.v1.service.dto.SessionInfo;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.plugin.plusksef.db.service.ExportedDocumentTableService;
import com.valdador.plugin.plusksef.plusproxy.PlusProxyLimitConsumptionService;
import com.valdador.plugin.plusksef.scheduledtask.parameters.LoadInvoiceStatusFromKSeFTaskParams;
import com.valdador.plugin.plusksef.scheduledtask.summary.LoadInvoiceStatusFromKSeFSummary;
import com.valdador.plugin.plusksef.scheduledtask.utils.ScheduledTaskUtils;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;

@Slf4j
@ScheduledTask
public class LoadInvoiceStatusFromKSeF extends AbstractAdvancedTask {
    // region Private Fields
    private static final String ID = "plusksef.scheduledTask.LoadInvoiceStatusFromKSeF";
    /**
     * Shared by every toJSON call. Java time values are written as ISO-8601 text rather than
     * numbers, so dates in the stored response JSON stay readable.
     */
    private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

    @Autowired
    private KSeFServiceApiV1 kSeFServiceApiV1;
    @Autowired
    private KSeFServiceApiV2 kSeFServiceApiV2;
    @Autowired
    private ConfigurationService configService;
    @Autowired
    private KsefActivityService activityService;
    @Autowired
    private ExportedDocumentTableService exportedDocumentTableService;
    /**
     * Used only when isConsumptionReportingEnabled is true for the configuration's KSeF system
     * type.
     */
    @Autowired
    private PlusProxyLimitConsumptionService plusProxyLimitConsumptionService;

    /**
     * JavaTimeModule lets Jackson serialize java.time fields at all. Disabling
     * WRITE_DATES_AS_TIMESTAMPS turns them into strings such as 2024-01-31T10:15:30Z instead of
     * epoch numbers.
     */
    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }

    /**
     * Codes from the v2 session status. updateActivityV2 sorts them into four groups. 100 and 150
     * mean wait. 200 means success. 404, 405, 429 and 500 to 599 mean technical error. Any other
     * code is a final rejection.
     */
    private static class InvoiceStatusCodes {
        static final int WAITING = 100;
        static final int PROCESSING = 150;
        static final int SUCCESS = 200;
        static final int SESSION_ERROR = 405;
        static final int NOT_FOUND = 404;
        static final int TOO_MANY_REQUESTS = 429;
        static final int SERVER_ERROR_MIN = 500;
        static final int SERVER_ERROR_MAX = 599;
    }
    // endregion

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Registers the task as cancelable under the KSeF category with ten parameters. Only
        // ksefResponseJsonVariableId and invoicingModeVariableId are optional, and attemptCount
        // defaults to 1. configId is a plain string that execute splits on commas.
        builder
                .id(ID)
                .name(ID + ".name")
                .description(ID + ".desc")
                .category(Categories.KSEF)
                .cancelable()
                .parameter()
                .id("configId")
                .name(ID + ".param.configId.name")
                .description(ID + ".param.configId.desc")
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
                .id("referenceNumberVariableId")
                .name(ID + ".param.referenceNumberVariableId.name")
                .description(ID + ".param.referenceNumberVariableId.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("actionId")
                .name(ID + ".param.actionId.name")
                .description(ID + ".param.actionId.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("invoiceStatusVariableId")
                .name(ID + ".param.invoiceStatusVariable.name")
                .description(ID + ".param.invoiceStatusVariable.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("ksefReferenceNumberVariableId")
                .name(ID + ".param.ksefReferenceNumberVariableId.name")
                .description(ID + ".param.ksefReferenceNumberVariableId.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("ksefResponseJsonVariableId")
                .name(ID + ".param.ksefResponseJsonVariableId.name")
                .description(ID + ".param.ksefResponseJsonVariableId.desc")
                .type(Types.STRING)
                .optional()
                .create()
                .parameter()
                .id("invoicingModeVariableId")
                .name(ID + ".param.invoicingModeVariableId.name")
                .description(ID + ".param.invoicingModeVariableId.desc")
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
     * Entry point called by the scheduler with the parameters declared in definition. Each
     * configuration is handled in sequence against the same activity list, and the shared summary
     * becomes the returned text.
     */
    public String execute(
            @Param String configId,
            @Param String processDefId,
            @Param String activityDefId,
            @Param("referenceNumberVariableId") String elementReferenceNumberVariableId,
            @Param String actionId,
            @Param String invoiceStatusVariableId,
            @Param String ksefReferenceNumberVariableId,
            @Param String ksefResponseJsonVariableId,
            @Param String invoicingModeVariableId,
            @Param Integer attemptCount,
            Logger logger
    ) throws Exception {
        try {
            // Loaded once and reused for every configuration. Each configuration later keeps only
            // the activities whose exported document carries its own config id.
            List<Activity> activities = activityService.findOpenActivities(processDefId, activityDefId);
            logger.debug("Found " + activities.size() + " tasks.");
            // Returns early so no configuration is read and no KSeF session is opened when there
            // is nothing to check.
            if (activities.isEmpty()) {
                logger.warn("No open tasks found");
                return "No open tasks found";
            }
            // One summary for the whole run. Counters from every configuration accumulate into it.
            LoadInvoiceStatusFromKSeFSummary loadInvoiceStatusFromKSeFSummary = new LoadInvoiceStatusFromKSeFSummary();
            loadInvoiceStatusFromKSeFSummary.setNumberOfDocumentsFound(activities.size());

            // Filled by processInteractiveSessionInvoices and processBatchSessionInvoices with the
            // ids of activities that matched a configuration and send method. Shared across all
            // configurations.
            Set<String> processedActivityIds = new HashSet<>();
            List<String> configIds = new ArrayList<>();
            // A value such as "A, B,,A" yields configurations A and B once each. Blank parts and
            // repeats are dropped. A null configId throws from split, and the catch below logs and
            // rethrows it.
            Arrays.stream(configId.split(","))
                    .map(String::trim)
                    .filter(configIdPart -> !configIdPart.isEmpty())
                    .distinct()
                    .forEach(singleConfigId -> {
                        configIds.add(singleConfigId);
                        // New for each configuration. It collects ids of exported documents
                        // accepted as successful, which processTask hands to consumption reporting
                        // for that configuration only.
                        List<Long> plusProxyExportSuccessDocumentIds = new ArrayList<>();
                        // A null attemptCount becomes 1. With 1, the first technical error already
                        // accepts the activity with an error.
                        LoadInvoiceStatusFromKSeFTaskParams params = LoadInvoiceStatusFromKSeFTaskParams.builder()
                                .configId(singleConfigId)
                                .processDefId(processDefId)
                                .activityDefId(activityDefId)
                                .elementReferenceNumberVariableId(elementReferenceNumberVariableId)
                                .actionId(actionId)
                                .invoiceStatusVariableId(invoiceStatusVariableId)
                                .ksefReferenceNumberVariableId(ksefReferenceNumberVariableId)
                                .ksefResponseJsonVariableId(ksefResponseJsonVariableId)
                                .invoicingModeVariableId(invoicingModeVariableId)
                                .attemptCount(attemptCount != null ? attemptCount : 1)
                                .logger(logger)
                                .activities(activities)
                                .summary(loadInvoiceStatusFromKSeFSummary)
                                .processedActivityIds(processedActivityIds)
                                .plusProxyExportSuccessDocumentIds(plusProxyExportSuccessDocumentIds)
                                .build();
                        // Exceptions thrown in processTask itself, such as a failed configuration
                        // read, leave the loop and skip the remaining configurations. The catch in
                        // execute then receives them.
                        processTask(params);
                    });
            // Runs only after every configuration. By then processedActivityIds holds every
            // activity that some configuration claimed.
            ScheduledTaskUtils.logUnlinkedActivities(activities, processedActivityIds, configIds, logger);
            return loadInvoiceStatusFromKSeFSummary.buildSummary();
        } catch (Exception e) {
            // Only the message is logged here before rethrowing, so the scheduler sees the
            // original exception.
            logger.error(e.getMessage());
            throw e;
        }
    }

    @SneakyThrows
    private void processTask(LoadInvoiceStatusFromKSeFTaskParams params) {
        params.getLogger().debug("Processing configuration: " + params.getConfigId());
        KsefImportConfig config = configService.readConfigurationFromPCM(params.getConfigId());
        // Checked once per configuration. Consumption is flushed before any status is read, and
        // reported after both send methods are done.
        boolean plusProxyConsumptionReportingEnabled = plusProxyLimitConsumptionService.isConsumptionReportingEnabled(config.getKsefSystemType());
        if (plusProxyConsumptionReportingEnabled) {
            plusProxyLimitConsumptionService.flushPendingExportConsumption(params.getConfigId());
        }
        // Interactive invoices are handled before batch invoices. Both methods catch their own
        // exceptions, so a failure in one does not stop the other.
        processInteractiveSessionInvoices(params);
        processBatchSessionInvoices(params);
        if (plusProxyConsumptionReportingEnabled) {
            // Receives only ids added by handleSuccessStatus, which adds an id after the activity
            // was accepted.
            plusProxyLimitConsumptionService.runExportConsumptionReportingAfterLoadInvoiceStatus(params.getPlusProxyExportSuccessDocumentIds());
        }
    }

    /**
     * Selects this configuration's interactive-session activities and routes them to the v1 or v2
     * flow by the configured API version. Every exception is logged here and not rethrown.
     */
    private void processInteractiveSessionInvoices(LoadInvoiceStatusFromKSeFTaskParams params) {
        try {
            List<Activity> interactiveSessionActivities =
                    filterActivitiesByConfigAndSendMethod(params, InvoiceSendMethod.INTERACTIVE_SESSION);
            params.getLogger().debug("Found " + interactiveSessionActivities.size() +
                    " interactive session activities for configuration " + params.getConfigId());
            if (interactiveSessionActivities.isEmpty()) {
                params.getLogger().debug("No interactive session activities found for configuration: "
                        + params.getConfigId());
                return;
            }
            // Activities are marked as claimed before any KSeF call. They count as linked even if
            // the status check then fails.
            interactiveSessionActivities.forEach(activity -> params.getProcessedActivityIds().add(activity.getActivityId()));
            // Read again here rather than passed in from processTask. The API version decides
            // between the v1 and v2 flows, and any value other than V2 uses v1.
            KsefImportConfig ksefImportConfig = configService.readConfigurationFromPCM(params.getConfigId());

            if (ksefImportConfig.getApiVersion() == KsefApiVersion.V2) {
                executeKSeFv2(ksefImportConfig, interactiveSessionActivities, params);
            } else {
                executeKSeFv1(ksefImportConfig, interactiveSessionActivities, params);
            }
        } catch (Exception e) {
            params.getLogger().error("Error processing interactive session invoices: " + e.getMessage(), e);
        }
    }

    /**
     * Batch sessions are checked only for v2 configurations. For other versions this returns
     * before filtering, so their batch activities are never marked as claimed.
     */
    private void processBatchSessionInvoices(LoadInvoiceStatusFromKSeFTaskParams params) {
        try {
            KsefImportConfig ksefImportConfig = configService.readConfigurationFromPCM(params.getConfigId());
            if (ksefImportConfig.getApiVersion() != KsefApiVersion.V2) {
                params.getLogger().warn("Batch session is only supported for KSeF API v2. Configuration: "
                        + params.getConfigId());
                return;
            }
            List<Activity> batchSessionActivities =
                    filterActivitiesByConfigAndSendMethod(params, InvoiceSendMethod.BATCH_SESSION);
            if (batchSessionActivities.isEmpty()) {
                params.getLogger().debug("No batch session activities found for configuration: "
                        + params.getConfigId());
                return;
            }
            params.getLogger().debug("Found " + batchSessionActivities.size() +
                    " batch session activities for configuration " + params.getConfigId());
            // As in the interactive path, activities are claimed before grouping. An activity that
            // then fails grouping is claimed but gets no status update in this run.
            batchSessionActivities.forEach(activity -> params.getProcessedActivityIds().add(activity.getActivityId()));
            // Here the element reference variable holds a session reference number.
            // getExportedDocument therefore looks the row up by that number and the process id.
            Map<String, List<Activity>> activitiesBySession = groupActivitiesBySessionReference(
                    batchSessionActivities,
                    params.getElementReferenceNumberVariableId(),
                    params.getLogger(),
                    InvoiceSendMethod.BATCH_SESSION
            );
            params.getLogger().debug("Grouped " + batchSessionActivities.size() +
                    " activities into " + activitiesBySession.size() + " batches by session reference number");
            processActivitiesWithSessionDocuments(
                    params,
                    ksefImportConfig,
                    activitiesBySession,
                    InvoiceSendMethod.BATCH_SESSION
            );
        } catch (Exception e) {
            params.getLogger().error("Error processing batch session invoices: " + e.getMessage(), e);
        }
    }

    /**
     * Shared v2 step. It loads each session's document list once, then updates every activity of
     * that session against the list. Sessions missing from the map get a null list, which
     * findInvoiceStatus treats as not found.
     */
    private void processActivitiesWithSessionDocuments(
            LoadInvoiceStatusFromKSeFTaskParams params,
            KsefImportConfig ksefImportConfig,
            Map<String, List<Activity>> activitiesBySession,
            InvoiceSendMethod sendMethod
    ) throws Exception {
        // May throw while authenticating or on interrupt. In that case no activity of this send
        // method is updated, and the caller's catch logs the error.
        Map<String, List<SessionInvoiceStatusResponse>> sessionDocumentsMap = fetchSessionDocumentsMap(
                ksefImportConfig,
                activitiesBySession.keySet(),
                params.getLogger()
        );
        for (Map.Entry<String, List<Activity>> sessionEntry : activitiesBySession.entrySet()) {
            String sessionReferenceNumber = sessionEntry.getKey();
            List<Activity> sessionActivities = sessionEntry.getValue();
            // An empty list here means the session fetch failed. Each activity of that session
            // then becomes a "Document not found in KSeF session" technical error.
            List<SessionInvoiceStatusResponse> sessionDocuments = sessionDocumentsMap.get(sessionReferenceNumber);
            for (Activity activity : sessionActivities) {
                updateActivityV2(params, activity, sessionDocuments, sendMethod);
            }
        }
    }

    /**
     * v1 flow: opens one session and reuses its token for one status call per activity. A failure
     * to open it propagates to processInteractiveSessionInvoices.
     */
    private void executeKSeFv1(KsefImportConfig ksefImportConfig, List<Activity> activities,
                               LoadInvoiceStatusFromKSeFTaskParams params) throws Exception {
        SessionInfo sessionInfo = kSeFServiceApiV1.getSession(ksefImportConfig);

        for (Activity activity : activities) {
            updateActivityV1(ksefImportConfig, sessionInfo.getSessionToken(), params, activity);
        }
    }

    private void executeKSeFv2(KsefImportConfig ksefImportConfig, List<Activity> activities,
                               LoadInvoiceStatusFromKSeFTaskParams params) throws Exception {
        Map<String, List<Activity>> activitiesBySession = groupActivitiesBySessionReference(
                activities,
                params.getElementReferenceNumberVariableId(),
                params.getLogger(),
                InvoiceSendMethod.INTERACTIVE_SESSION
        );
        processActivitiesWithSessionDocuments(
                params,
                ksefImportConfig,
                activitiesBySession,
                InvoiceSendMethod.INTERACTIVE_SESSION
        );
    }

    /**
     * v1 status check. Code 200 stores the KSeF reference number and sets the status variable to
     * "OK". Any other code stores the description as the status. In both cases the activity is
     * accepted in this same call, with no waiting or retry count.
     */
    private void updateActivityV1(KsefImportConfig ksefImportConfig,
                                  String sessionToken, LoadInvoiceStatusFromKSeFTaskParams params, Activity activity) {
        try {
            params.getLogger().debug(String.format("Check activityId: %s", activity.getActivityId()));
            // Counted before any lookup, so activities that then fail still appear as processed
            // and also as errors.
            params.getSummary().increaseProcessedDocuments();
            Map<String, Object> activityContext =
                    activityService.getActivityContext(activity.getProcessId(), activity.getActivityId());
            // Throws if the variable is missing. The catch below turns that into one error for
            // this activity only.
            String elementReferenceNumber =
                    activityContext.get(params.getElementReferenceNumberVariableId()).toString();
            // The row is read only to log its session reference number. The status call uses the
            // element reference number.
            String sessionReferenceNumber =
                    exportedDocumentTableService.getRowByExportReferenceNumber(elementReferenceNumber)
                            .getSessionReferenceNumber();
            params.getLogger().debug(String.format("Session reference number: %s. Element reference number: %s.",
                    sessionReferenceNumber, elementReferenceNumber));
            InvoiceStatusResponse invoiceStatusResponse =
                    kSeFServiceApiV1.loadInvoiceStatus(ksefImportConfig.getKsefUrl(), sessionToken,
                            elementReferenceNumber
                    );
            params.getLogger().debug(String.format("Processing code: %s. Processing description: %s",
                    invoiceStatusResponse.getProcessingCode(), invoiceStatusResponse.getProcessingDescription()));
            // For code 200 the KSeF reference number is written both to the table and to the
            // process variable.
            if (invoiceStatusResponse.getProcessingCode() == InvoiceStatusCodes.SUCCESS) {
                exportedDocumentTableService.updateRecord(
                        elementReferenceNumber,
                        invoiceStatusResponse.getProcessingDescription(),
                        invoiceStatusResponse.getInvoiceStatus().getKsefReferenceNumber()
                );
                activityContext.put(params.getInvoiceStatusVariableId(), "OK");
                activityContext.put(params.getKsefReferenceNumberVariableId(),
                        invoiceStatusResponse.getInvoiceStatus().getKsefReferenceNumber()
                );
            } else {
                exportedDocumentTableService.updateRecord(
                        elementReferenceNumber,
                        invoiceStatusResponse.getProcessingDescription()
                );
                activityContext.put(params.getInvoiceStatusVariableId(),
                        invoiceStatusResponse.getProcessingDescription()
                );
            }
            // The raw response is stored only when the optional variable id was configured. A
            // blank id skips it.
            if (StringUtils.isNotBlank(params.getKsefResponseJsonVariableId())) {
                activityContext.put(params.getKsefResponseJsonVariableId(), toJSON(invoiceStatusResponse));
            }
            // Accepting runs after the table update. If it fails, the table already holds the new
            // description.
            activityService.acceptActivity(activity.getProcessId(), activity.getActivityId(),activityContext,
                    params.getActionId());
            params.getSummary().increaseAcceptInvoiceProcess();

        } catch (Exception e) {
            // Every exception, including a failed accept, increments errors. The activity stays
            // open for the next run.
            params.getLogger().error(e.getMessage());
            params.getSummary().increaseErrors();
        }
    }

    /**
     * Matches one activity to its entry in the session document list and dispatches by status
     * code. Any exception from the handlers is turned into a technical error, so it consumes an
     * attempt instead of stopping the loop.
     */
    private void updateActivityV2(
            LoadInvoiceStatusFromKSeFTaskParams params,
            Activity activity,
            List<SessionInvoiceStatusResponse> sessionDocuments,
            InvoiceSendMethod sendMethod
    ) {
        params.getLogger().debug(String.format("Check activityId: %s", activity.getActivityId()));
        params.getSummary().increaseProcessedDocuments();
        Map<String, Object> activityContext = activityService.getActivityContext(
                activity.getProcessId(),
                activity.getActivityId()
        );
        // Activities reach here only after matchesActivityFilter found a non-blank String under
        // this variable. The context is read again, though, and this lookup runs outside the try.
        String referenceNumber = activityContext.get(params.getElementReferenceNumberVariableId()).toString();
        // For batch sessions this returns the row for this process within the session, and its
        // exported file name is what the document list is matched on.
        ExportedDocumentTableEntity exportedDocument = getExportedDocument(referenceNumber, sendMethod, activity.getProcessId());
        try {
            params.getLogger().debug(String.format("Processed exported document: %s", toJSON(exportedDocument)));
            SessionInvoiceStatusResponse invoiceStatusResponse = findInvoiceStatus(
                    sessionDocuments,
                    exportedDocument,
                    sendMethod,
                    referenceNumber
            );
            // A missing document is treated as a technical error, not a rejection. It consumes an
            // attempt, and the activity is accepted only once attemptCount is reached.
            if (invoiceStatusResponse == null) {
                params.getLogger().warn("No invoice status found for processId: " + activity.getProcessId());
                String status = "Document not found in KSeF session";
                handleTechnicalError(exportedDocument, status, activity, params, null, null);
                return;
            }
            params.getLogger().debug(String.format("Processing code: %s. Processing description: %s. ProcessId: %s",
                    invoiceStatusResponse.getStatus().getCode(),
                    invoiceStatusResponse.getStatus().getDescription(), activity.getProcessId()));
            int statusCode = invoiceStatusResponse.getStatus().getCode();
            // Waiting codes take precedence and never touch the attempt count. Example: 150
            // updates the description only, while 503 goes to the technical-error branch and 440
            // goes to the rejection branch.
            if (statusCode == InvoiceStatusCodes.WAITING || statusCode == InvoiceStatusCodes.PROCESSING) {
                handleWaitingStatus(exportedDocument, invoiceStatusResponse, activity, params);
            } else if (statusCode == InvoiceStatusCodes.SUCCESS) {
                handleSuccessStatus(exportedDocument, invoiceStatusResponse, activity, params, activityContext);
            } else if (isTechnicalError(statusCode)) {
                handleTechnicalErrorStatus(exportedDocument, invoiceStatusResponse, activity, params);
            } else {
                handleNonSuccessStatus(exportedDocument, invoiceStatusResponse, activity, params, activityContext);
            }
        } catch (Exception e) {
            // Covers runtime exceptions wrapped by the success and rejection handlers, for example
            // a failed accept. The nested catch keeps a failure while recording the error from
            // reaching the other activities.
            try {
                String errorMessage = "Technical error: " + e.getMessage();
                handleTechnicalError(exportedDocument, errorMessage, activity, params, null, null);
            } catch (Exception innerException) {
                params.getLogger().error("Error processing technical error: " + innerException.getMessage(), innerException);
                params.getSummary().increaseErrors();
            }
        }
    }

    /**
     * Adds the optional response JSON and invoicing mode to the context, then accepts. The context
     * was read in updateActivityV2 and may already hold the status variables set by the caller.
     */
    private void acceptActivityWithKsefResponse(
            LoadInvoiceStatusFromKSeFTaskParams params,
            Activity activity,
            Map<String, Object> activityContext,
            SessionInvoiceStatusResponse invoiceStatusResponse
    ) throws JsonProcessingException, ActivityIsSuspendedException, UserIsNotAssignedToActivityException,
            ActivityAlreadyCompletedException {
        
        if (StringUtils.isNotBlank(params.getKsefResponseJsonVariableId())) {
            activityContext.put(params.getKsefResponseJsonVariableId(), toJSON(invoiceStatusResponse));
        }
        
        // Written only when the variable id is configured and KSeF returned a mode. The variable
        // gets the mode's getValue() text.
        if (StringUtils.isNotBlank(params.getInvoicingModeVariableId()) && invoiceStatusResponse.getInvoicingMode() != null) {
            activityContext.put(params.getInvoicingModeVariableId(), invoiceStatusResponse.getInvoicingMode().getValue());
        }
        
        activityService.acceptActivity(activity.getProcessId(), activity.getActivityId(), activityContext, params.getActionId());
    }
    
    /**
     * Throws JsonProcessingException. Callers either wrap it, propagate it, or, in
     * handleTechnicalErrorStatus, log it and continue without JSON.
     */
    private static String toJSON(Object value) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(value);
    }

    /**
     * Builds a map from the exported row's session reference number to the activities in that
     * session, in HashMap order. An activity whose context or row lookup throws is logged and left
     * out of every group.
     */
    private Map<String, List<Activity>> groupActivitiesBySessionReference(
            List<Activity> activities,
            String sessionOrReferenceNumberVariableId,
            Logger logger,
            InvoiceSendMethod sendMethod
    ) {
        Map<String, List<Activity>> activitiesBySession = new HashMap<>();
        for (Activity activity : activities) {
            try {
                Map<String, Object> activityContext = activityService.getActivityContext(
                        activity.getProcessId(),
                        activity.getActivityId()
                );
                // The value read here is an export reference number for interactive sessions and a
                // session reference number for batch sessions. getExportedDocument picks the
                // lookup accordingly.
                String referenceNumber = activityContext.get(sessionOrReferenceNumberVariableId).toString();
                ExportedDocumentTableEntity exportedRow = getExportedDocument(
                        referenceNumber,
                        sendMethod,
                        activity.getProcessId()
                );
                String sessionReferenceNumber = exportedRow.getSessionReferenceNumber();
                // Grouping uses the session number stored on the row, not the variable value.
                // Activities whose rows share a session end up in one list and cost one fetch.
                activitiesBySession.computeIfAbsent(sessionReferenceNumber, k -> new ArrayList<>()).add(activity);
            } catch (Exception e) {
                logger.error("Error grouping activity by session reference: " + e.getMessage());
            }
        }
        return activitiesBySession;
    }

    /**
     * Authenticates once and reuses the access token for every session. A failure to build the
     * client or get the token throws before any session is fetched.
     */
    private Map<String, List<SessionInvoiceStatusResponse>> fetchSessionDocumentsMap(
            KsefImportConfig ksefImportConfig,
            Set<String> sessionReferenceNumbers,
            Logger logger
    ) throws Exception {
        KSeFClient ksefClient = kSeFServiceApiV2.initKsefClient(
                ksefImportConfig.getKsefUrl(),
                ksefImportConfig.getKsefSuffixUri(),
                ksefImportConfig.getKsefQrUri()
        );
        String accessToken = kSeFServiceApiV2.getAuthTokens(ksefClient, ksefImportConfig).getAccessToken();
        Map<String, List<SessionInvoiceStatusResponse>> sessionDocumentsMap = new HashMap<>();
        for (String sessionReferenceNumber : sessionReferenceNumbers) {
            try {
                List<SessionInvoiceStatusResponse> sessionDocuments = kSeFServiceApiV2.getOnlineSessionDocuments(
                        ksefClient,
                        sessionReferenceNumber,
                        accessToken
                );
                sessionDocumentsMap.put(sessionReferenceNumber, sessionDocuments);
                logger.debug("Fetched " + sessionDocuments.size() + " documents for session: " + sessionReferenceNumber);
                // Pauses three seconds after each successful session fetch, so N sessions add
                // up to 3*N seconds to a run. A failed fetch skips the pause.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // A cancelled task keeps its interrupt and stops before any activity is updated.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                // Other failures affect only this session. The empty list stops its activities
                // from being skipped, but each of them fails the lookup in findInvoiceStatus.
                logger.error("Error fetching session documents for session " + sessionReferenceNumber + ": " + e.getMessage());
                sessionDocumentsMap.put(sessionReferenceNumber, new ArrayList<>());
            }
        }
        return sessionDocumentsMap;
    }

    /**
     * Returns null for a null or empty list, or when nothing matches. Interactive documents match
     * on reference number and batch documents on exported file name.
     */
    private SessionInvoiceStatusResponse findInvoiceStatus(
            List<SessionInvoiceStatusResponse> sessionDocuments,
            ExportedDocumentTableEntity exportedDocument,
            InvoiceSendMethod sendMethod,
            String referenceNumber
    ) {
        if (sessionDocuments == null || sessionDocuments.isEmpty()) {
            return null;
        }
        if (sendMethod == InvoiceSendMethod.INTERACTIVE_SESSION) {
            return findInvoiceStatusByReferenceNumber(sessionDocuments, referenceNumber);
        } else {
            return findInvoiceStatusByExportedFileName(sessionDocuments, exportedDocument.getExportedFileName());
        }
    }

    /**
     * Returns the first document whose reference number equals the activity's export reference
     * number. Documents with a null reference number are skipped.
     */
    private SessionInvoiceStatusResponse findInvoiceStatusByReferenceNumber(
            List<SessionInvoiceStatusResponse> sessionDocuments,
            String exportReferenceNumber
    ) {
        for (SessionInvoiceStatusResponse sessionDocument : sessionDocuments) {
            if (sessionDocument.getReferenceNumber() != null &&
                    sessionDocument.getReferenceNumber().equals(exportReferenceNumber)) {
                return sessionDocument;
            }
        }
        return null;
    }

    /**
     * Returns the first document whose invoice file name equals the row's exported file name. A
     * null exported file name never matches, because equals(null) is false.
     */
    private SessionInvoiceStatusResponse findInvoiceStatusByExportedFileName(
            List<SessionInvoiceStatusResponse> sessionDocuments,
            String exportedFileName
    ) {
        for (SessionInvoiceStatusResponse sessionDocument : sessionDocuments) {
            if (sessionDocument.getInvoiceFileName() != null &&
                    sessionDocument.getInvoiceFileName().equals(exportedFileName)) {
                return sessionDocument;
            }
        }
        return null;
    }

    /**
     * Keeps the order of the shared activity list. Each activity is tested independently by
     * matchesActivityFilter.
     */
    private List<Activity> filterActivitiesByConfigAndSendMethod(
            LoadInvoiceStatusFromKSeFTaskParams params,
            InvoiceSendMethod sendMethod
    ) {
        return params.getActivities().stream()
                .filter(activity -> matchesActivityFilter(
                        activity,
                        params.getConfigId(),
                        params.getElementReferenceNumberVariableId(),
                        params.getLogger(),
                        sendMethod
                ))
                .collect(Collectors.toList());
    }

    /**
     * True only when the activity has a non-blank reference, its exported row exists, the row's
     * config id equals configId, and the row's send method equals sendMethod. Any exception is
     * logged as a warning and yields false.
     */
    private boolean matchesActivityFilter(
            Activity activity,
            String configId,
            String elementReferenceNumberVariableId,
            Logger logger,
            InvoiceSendMethod sendMethod
    ) {
        try {
            String referenceNumber = extractExportReferenceNumber(
                    activity,
                    elementReferenceNumberVariableId,
                    logger
            );
            if (referenceNumber == null) {
                return false;
            }
            ExportedDocumentTableEntity exportedDocument = getExportedDocument(
                    referenceNumber,
                    sendMethod,
                    activity.getProcessId()
            );
            if (exportedDocument == null) {
                logger.debug(String.format(
                        "Activity %s: exported document not found for ReferenceNumber: %s",
                        activity.getActivityId(),
                        referenceNumber
                ));
                return false;
            }
            // Because all configurations see the same activity list, this check lets each
            // configuration claim only the rows it exported.
            if (!configId.equals(exportedDocument.getConfigId())) {
                return false;
            }
            // Enum identity comparison. A row with a null send method matches neither method.
            if (sendMethod == exportedDocument.getSendMethod()) {
                return true;
            } else {
                logger.debug(String.format(
                        "Activity %s does not have invoice with %s send method, skipping",
                        activity.getActivityId(),
                        sendMethod.getValue()
                ));
                return false;
            }
        } catch (Exception e) {
            logger.warn(String.format(
                    "Error checking if activity %s was exported by config %s: %s",
                    activity.getActivityId(),
                    configId,
                    e.getMessage()
            ));
            return false;
        }
    }

    /**
     * Accepts only a non-blank String value. Values of other types or a missing variable return
     * null, and the activity is filtered out with a debug message.
     */
    private String extractExportReferenceNumber(
            Activity activity,
            String elementReferenceNumberVariableId,
            Logger logger
    ) {
        Map<String, Object> activityContext = activityService.getActivityContext(
                activity.getProcessId(),
                activity.getActivityId()
        );
        Object elementReferenceNumberValue = activityContext.get(elementReferenceNumberVariableId);
        if (elementReferenceNumberValue instanceof String && !StringUtils.isBlank((String) elementReferenceNumberValue)) {
            return (String) elementReferenceNumberValue;
        }
        logger.debug(String.format(
                "Activity %s does not have elementReferenceNumber variable %s",
                activity.getActivityId(),
                elementReferenceNumberVariableId
        ));
        return null;
    }

    /**
     * Shared by every retryable failure. It increments the row's stored attempt count, stores the
     * message, and accepts the activity with the error only once the count reaches the
     * attemptCount parameter. Otherwise the activity stays open for the next run.
     */
    private void handleTechnicalError(
            ExportedDocumentTableEntity exportedDocument,
            String errorMessage,
            Activity activity,
            LoadInvoiceStatusFromKSeFTaskParams params,
            String responseJson,
            String invoicingMode
    ) {
        // Returns the count after incrementing. Example with attemptCount 3: returned counts 1 and
        // 2 leave the activity open, and 3 accepts it with the error.
        int newAttemptCount = exportedDocumentTableService.incrementStatusAttemptCountForEntity(
                exportedDocument,
                errorMessage
        );
        params.getLogger().debug(String.format(
                "Technical error occurred. Attempt count incremented to: %d. Max retries: %d. ProcessId: %s",
                newAttemptCount,
                params.getAttemptCount(),
                activity.getProcessId()
        ));
        if (shouldAcceptActivityWithError(newAttemptCount, params.getAttemptCount())) {
            acceptActivityWithError(errorMessage, activity, params, responseJson, invoicingMode);
        } else {
            params.getLogger().debug(String.format(
                    "Attempt limit not exceeded. Task will be retried in next execution. ProcessId: %s",
                    activity.getProcessId()
            ));
        }
    }

    /**
     * Uses >=, so a limit of 0 or less accepts on the first technical error.
     */
    private boolean shouldAcceptActivityWithError(int attemptCount, int maxAttempts) {
        return attemptCount >= maxAttempts;
    }

    /**
     * Accepts the activity along the configured action with the error message as its status. It
     * counts as one error whether or not the accept succeeds.
     */
    private void acceptActivityWithError(String errorMessage, Activity activity,
                                         LoadInvoiceStatusFromKSeFTaskParams params, String responseJson, String invoicingMode) {
        params.getLogger().warn(String.format(
                "Attempt limit exceeded for processId: %s. Accepting task with error.",
                activity.getProcessId()
        ));
        // Reads a fresh context, so values put into the context held by updateActivityV2 are not
        // carried over here.
        Map<String, Object> activityContext = prepareErrorActivityContext(activity, params, errorMessage, responseJson, invoicingMode);
        try {
            activityService.acceptActivity(
                    activity.getProcessId(),
                    activity.getActivityId(),
                    activityContext,
                    params.getActionId()
            );
            params.getSummary().increaseErrors();
        } catch (Exception acceptException) {
            params.getLogger().error(String.format(
                    "Error accepting activity for processId: %s. Error: %s",
                    activity.getProcessId(),
                    acceptException.getMessage()
            ), acceptException);
            params.getSummary().increaseErrors();
        }
    }

    /**
     * Sets the status variable to the error text. Response JSON and invoicing mode are added only
     * when their variable ids are configured and a value was supplied. The not-found and exception
     * paths pass null for both.
     */
    private Map<String, Object> prepareErrorActivityContext(Activity activity,
                                                            LoadInvoiceStatusFromKSeFTaskParams params, String errorMessage, String responseJson, String invoicingMode) {
        Map<String, Object> activityContext =
                activityService.getActivityContext(activity.getProcessId(), activity.getActivityId());
        activityContext.put(params.getInvoiceStatusVariableId(), errorMessage);
        if (StringUtils.isNotBlank(params.getKsefResponseJsonVariableId()) && responseJson != null) {
            activityContext.put(params.getKsefResponseJsonVariableId(), responseJson);
        }
        if (StringUtils.isNotBlank(params.getInvoicingModeVariableId()) && invoicingMode != null) {
            activityContext.put(params.getInvoicingModeVariableId(), invoicingMode);
        }
        return activityContext;
    }
    
    /**
     * Range check first. Example: 503 is inside 500 to 599 and returns true, 429 returns true
     * through the list, and 450 returns false and is handled as a rejection.
     */
    private boolean isTechnicalError(int statusCode) {
        if (statusCode >= InvoiceStatusCodes.SERVER_ERROR_MIN && statusCode <= InvoiceStatusCodes.SERVER_ERROR_MAX) {
            return true;
        }
        return statusCode == InvoiceStatusCodes.NOT_FOUND || 
               statusCode == InvoiceStatusCodes.SESSION_ERROR || 
               statusCode == InvoiceStatusCodes.TOO_MANY_REQUESTS;
    }

    /**
     * Interactive rows are unique by export reference number. Batch rows are found by session
     * reference number plus process id, which picks this process's row among those of the same
     * session.
     */
    private ExportedDocumentTableEntity getExportedDocument(
            String referenceNumber,
            InvoiceSendMethod sendMethod,
            String processId
    ) {
        return sendMethod == InvoiceSendMethod.INTERACTIVE_SESSION
                ? exportedDocumentTableService.getRowByExportReferenceNumber(referenceNumber)
                : exportedDocumentTableService.getRowBySessionReferenceNumberAndProcessId(
                        referenceNumber,
                        processId
                );
    }

    /**
     * Stores only the latest description. The activity is neither accepted nor charged an attempt,
     * so it is checked again on every run while KSeF reports 100 or 150.
     */
    private void handleWaitingStatus(
            ExportedDocumentTableEntity exportedDocument,
            SessionInvoiceStatusResponse invoiceStatusResponse,
            Activity activity,
            LoadInvoiceStatusFromKSeFTaskParams params
    ) {
        exportedDocumentTableService.updateRecordForEntity(
                exportedDocument,
                invoiceStatusResponse.getStatus().getDescription()
        );
        params.getLogger().debug(String.format(
                "Status code %d (%s). Invoice is still being processed. Task will be retried in next execution without consuming attempt count. ProcessId: %s",
                invoiceStatusResponse.getStatus().getCode(),
                invoiceStatusResponse.getStatus().getDescription(),
                activity.getProcessId()
        ));
    }

    /**
     * Writes the full KSeF result to the row, sets the status to "OK" and stores the KSeF number,
     * then accepts the activity. Checked failures are wrapped so that updateActivityV2 records
     * them as technical errors.
     */
    private void handleSuccessStatus(
            ExportedDocumentTableEntity exportedDocument,
            SessionInvoiceStatusResponse invoiceStatusResponse,
            Activity activity,
            LoadInvoiceStatusFromKSeFTaskParams params,
            Map<String, Object> activityContext
    ) {
        try {
            // Null when KSeF sent no invoicing date. Otherwise it is converted through its
            // instant, so the stored timestamp is one absolute point in time.
            Timestamp invoicingDate = invoiceStatusResponse.getInvoicingDate() != null
                    ? Timestamp.from(invoiceStatusResponse.getInvoicingDate().toInstant())
                    : null;
            // A success also counts as an attempt. Example: a stored count of 2 is written as 3,
            // and a null count as 1.
            Integer existingStatusAttempts = exportedDocument.getStatusAttemptCount();
            int currentAttemptCount = existingStatusAttempts != null ? existingStatusAttempts : 0;
            // The row stores the invoicing mode's enum name, while acceptActivityWithKsefResponse
            // writes the mode's getValue() text to the process variable.
            exportedDocumentTableService.updateRecordForEntity(
                    exportedDocument,
                    invoiceStatusResponse.getStatus().getDescription(),
                    invoiceStatusResponse.getReferenceNumber(),
                    invoiceStatusResponse.getKsefNumber(),
                    invoiceStatusResponse.getInvoiceHash(),
                    invoicingDate,
                    invoiceStatusResponse.getUpoDownloadUrl(),
                    invoiceStatusResponse.getInvoicingMode() != null ? invoiceStatusResponse.getInvoicingMode().name() : null,
                    currentAttemptCount + 1
            );
            activityContext.put(params.getInvoiceStatusVariableId(), "OK");
            activityContext.put(
                    params.getKsefReferenceNumberVariableId(),
                    invoiceStatusResponse.getKsefNumber()
            );
            acceptActivityWithKsefResponse(params, activity, activityContext, invoiceStatusResponse);
            params.getSummary().increaseAcceptInvoiceProcess();
            params.getLogger().debug(String.format(
                    "Successfully processed invoice for processId: %s",
                    activity.getProcessId()
            ));
            // Reached only after the accept succeeded. A failed accept throws first, so that
            // document is not passed to consumption reporting.
            params.getPlusProxyExportSuccessDocumentIds().add(exportedDocument.getId());
        } catch (JsonProcessingException | ActivityIsSuspendedException | UserIsNotAssignedToActivityException |
                 ActivityAlreadyCompletedException e) {
            throw new RuntimeException("Error handling success status: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the optional JSON and invoicing mode, then delegates to handleTechnicalError with the
     * KSeF description as the message. This way they reach the context if the attempt limit is hit
     * in this run.
     */
    private void handleTechnicalErrorStatus(
            ExportedDocumentTableEntity exportedDocument,
            SessionInvoiceStatusResponse invoiceStatusResponse,
            Activity activity,
            LoadInvoiceStatusFromKSeFTaskParams params
    ) {
        String errorMessage = invoiceStatusResponse.getStatus().getDescription();
        String responseJson = null;
        try {
            // A serialization failure only logs a warning. The error path continues without the
            // JSON.
            responseJson = StringUtils.isNotBlank(params.getKsefResponseJsonVariableId())
                    ? toJSON(invoiceStatusResponse)
                    : null;
        } catch (JsonProcessingException e) {
            params.getLogger().warn("Failed to serialize invoice status response to JSON: " + e.getMessage());
        }
        String invoicingMode = StringUtils.isNotBlank(params.getInvoicingModeVariableId()) && invoiceStatusResponse.getInvoicingMode() != null
                ? invoiceStatusResponse.getInvoicingMode().getValue()
                : null;
        handleTechnicalError(exportedDocument, errorMessage, activity, params, responseJson, invoicingMode);
    }

    /**
     * Final rejection. It increments the attempt count and records the description, then accepts
     * the activity at once whatever the attempt limit, and counts it as an error.
     */
    private void handleNonSuccessStatus(
            ExportedDocumentTableEntity exportedDocument,
            SessionInvoiceStatusResponse invoiceStatusResponse,
            Activity activity,
            LoadInvoiceStatusFromKSeFTaskParams params,
            Map<String, Object> activityContext
    ) {
        try {
            // The returned count is not used here. Unlike handleTechnicalError, acceptance does
            // not depend on it.
            exportedDocumentTableService.incrementStatusAttemptCountForEntity(
                    exportedDocument,
                    invoiceStatusResponse.getStatus().getDescription()
            );
            activityContext.put(
                    params.getInvoiceStatusVariableId(),
                    invoiceStatusResponse.getStatus().getDescription()
            );
            acceptActivityWithKsefResponse(params, activity, activityContext, invoiceStatusResponse);
            params.getSummary().increaseErrors();
            params.getLogger().debug(String.format(
                    "Processed invoice with non-success status for processId: %s",
                    activity.getProcessId()
            ));
        } catch (JsonProcessingException | ActivityIsSuspendedException | UserIsNotAssignedToActivityException |
                 ActivityAlreadyCompletedException e) {
            // Wrapping sends the failure to the catch in updateActivityV2. There
            // handleTechnicalError increments the attempt count a second time and may accept the
            // activity with a technical error message.
            throw new RuntimeException("Error handling non-success status: " + e.getMessage(), e);
        }
    }
}
