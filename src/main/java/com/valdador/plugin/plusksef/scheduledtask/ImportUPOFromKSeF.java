/*
 * Imports UPO documents from KSeF for open workflow activities and accepts those activities.
 * execute loads the open activities at the given process and activity definition once, splits the
 * comma-separated configId, and calls processTask for each configuration. processTask keeps the
 * activities whose exported invoice belongs to that configuration and fetches each UPO through API
 * v1 or v2. Both paths end in addUPOAndAcceptActivity, which archives the UPO as an XML document
 * and accepts the activity. One summary and one set of processed activity IDs are shared by all
 * configurations, so activities that no configuration claimed can be logged at the end.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.plusmpm.util.documents.DocumentEventTypes;
import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.activity.service.KsefActivityService;
import com.valdador.plugin.plusksef.api.enums.KsefApiVersion;
import com.valdador.plugin.plusksef.api.v1.service.KSeFServiceApiV1;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.plugin.plusksef.db.service.ExportedDocumentTableService;
import com.valdador.plugin.plusksef.document.service.ArchiveDocumentService;
import com.valdador.plugin.plusksef.scheduledtask.parameters.ImportUPOFromKSeFTaskParams;
import com.valdador.plugin.plusksef.scheduledtask.summary.ImportUPOFromKSeFSummary;
import com.valdador.plugin.plusksef.scheduledtask.utils.ScheduledTaskUtils;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.awaitility.Awaitility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;

/**
 * Registered as a scheduled task with a dynamic form script; definition declares the parameters
 * and execute receives them by the same ids.
 */
@ScheduledTask
@ScheduledTaskScript("dist/plusksef/scheduledtasks/ImportUPOFromKSeF/dynamic-form.js")
public class ImportUPOFromKSeF extends AbstractAdvancedTask {

  private static final Logger log = LoggerFactory.getLogger(ImportUPOFromKSeF.class);

  /**
   * Prefix for every message key of the task name, description and parameters built in definition.
   */
  private static final String ID = "plusksef.scheduledTask.ImportUPOFromKSeF";
  /**
   * Pause after every activity, whether or not it succeeded, so a configuration with 10 matching
   * activities spends at least 10 seconds sleeping.
   */
  public static final long DELAY_BETWEEN_UPO_REQUESTS_MS = 1000;

  @Autowired
  private KSeFServiceApiV1 kSeFServiceApiV1;

  @Autowired
  private KSeFServiceApiV2 kSeFServiceApiV2;

  @Autowired
  private ConfigurationService configService;

  @Autowired
  private ArchiveDocumentService archiveDocumentService;

  @Autowired
  private KsefActivityService activityService;

  @Autowired
  private DocumentClassActionService documentClassActionService;

  @Autowired
  private ExportedDocumentTableService exportedDocumentTableService;

  /**
   * Every parameter except forceSessionClose is required; configId may hold several ids separated
   * by commas, which execute splits.
   */
  @Define
  public void definition(final ScheduledTaskDefinitionBuilder builder) {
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
        .id("ksefReferenceNumberVariableId")
        .name(ID + ".param.ksefReferenceNumberVariableId.name")
        .description(ID + ".param.ksefReferenceNumberVariableId.desc")
        .type(Types.STRING)
        .create()
        .parameter()
        .id("actionId")
        .name(ID + ".param.actionId.name")
        .description(ID + ".param.actionId.desc")
        .type(Types.STRING)
        .create()
        .parameter()
        .id("documentClassName")
        .name(ID + ".param.documentClassName.name")
        .description(ID + ".param.documentClassName.desc")
        .type(Types.STRING)
        .create()
        .parameter()
        .id("forceSessionClose")
        .name(ID + ".param.forceSessionClose.name")
        .description(ID + ".param.forceSessionClose.desc")
        .type(Types.BOOLEAN)
        .optional()
        .defaultValue(false)
        .create();
  }

  public String execute(
      @Param String configId,
      @Param String processDefId,
      @Param String activityDefId,
      @Param String ksefReferenceNumberVariableId,
      @Param String actionId,
      @Param String documentClassName,
      @Param Boolean forceSessionClose,
      org.apache.log4j.Logger logger
  ) throws Exception {
    try {
      // The activity list is read once and handed to every configuration; each configuration
      // filters it again.
      List<Activity> activities = activityService.findOpenActivities(processDefId, activityDefId);
      logger.debug("Found " + activities.size() + " tasks.");
      // With no open activities the task returns this message instead of a summary.
      if (activities.isEmpty()) {
        logger.warn("No open tasks found");
        return "No open tasks found";
      }
      ImportUPOFromKSeFSummary importUPOFromKSeFSummary = new ImportUPOFromKSeFSummary();
      // The found count is the total across all configurations, not per configuration.
      importUPOFromKSeFSummary.setNumberOfDocumentsFound(activities.size());
      
      // Shared across configurations so logUnlinkedActivities can report activities that no
      // configuration matched.
      Set<String> processedActivityIds = new HashSet<>();
      List<String> configIds = new ArrayList<>();
      // Example: " A, B,,A " yields A then B, each handled once in input order; blank and repeated
      // ids are dropped.
      Arrays.stream(configId.split(","))
          .map(String::trim)
          .filter(configIdPart -> !configIdPart.isEmpty())
          .distinct()
          .forEach(singleConfigId -> {
            configIds.add(singleConfigId);
            ImportUPOFromKSeFTaskParams params = ImportUPOFromKSeFTaskParams.builder()
                .configId(singleConfigId)
                .processDefId(processDefId)
                .activityDefId(activityDefId)
                .ksefReferenceNumberVariableId(ksefReferenceNumberVariableId)
                .actionId(actionId)
                .documentClassName(documentClassName)
                .forceSessionClose(Boolean.TRUE.equals(forceSessionClose))
                .logger(logger)
                .activities(activities)
                .summary(importUPOFromKSeFSummary)
                .processedActivityIds(processedActivityIds)
                .build();
            // processTask logs and swallows ordinary failures; only an interruption escapes, as
            // IllegalStateException, which ends the forEach and reaches the catch below.
            processTask(params);
          });
      
      ScheduledTaskUtils.logUnlinkedActivities(activities, processedActivityIds, configIds, logger);
      
      return importUPOFromKSeFSummary.buildSummary();
    } catch (Exception e) {
      // Only the message is logged here; the exception is rethrown so the scheduler sees the run
      // as failed.
      logger.error(e.getMessage());
      throw e;
    }
  }

  /**
   * Handles one configuration. Any exception but an interruption, including a failure to read the
   * configuration, is logged and swallowed so the remaining configurations still run.
   */
  private void processTask(ImportUPOFromKSeFTaskParams params) {
    try {
      params.getLogger().debug("Processing configuration: " + params.getConfigId()); 
      // A failure to read the configuration goes to the outer catch and skips only this
      // configuration.
      KsefImportConfig ksefConfig = configService.readConfigurationFromPCM(params.getConfigId());  
    
      List<Activity> filteredActivities = filterActivitiesByConfig(
          params.getActivities(), 
          params.getConfigId(), 
          params.getKsefReferenceNumberVariableId(), 
          params.getLogger()
      );
      params.getLogger().debug("Found " + filteredActivities.size() + " activities for configuration " + params.getConfigId());
      
      if (filteredActivities.isEmpty()) {
        params.getLogger().debug("No activities found for configuration: " + params.getConfigId());
        return;
      }
      
      // Activities are marked as processed before any UPO is fetched, so an activity whose import
      // fails is still not reported as unlinked.
      filteredActivities.forEach(filteredActivity -> params.getProcessedActivityIds().add(filteredActivity.getActivityId()));
      
      // Cache of downloaded UPOs keyed by export reference number, used only by the v1 path so
      // several invoices from one export share one download.
      Map<String, byte[]> importedUPO = new LinkedHashMap<>();
      // The v2 client and token are created lazily on the first activity and reused for the rest;
      // if creation throws, the token stays null and the next activity retries.
      String accessToken = null;
      KSeFClient ksefClient = null;

      for (Activity activity : filteredActivities) {
        try {
          // The API version is chosen per configuration, so one run can mix v1 and v2
          // configurations.
          if (ksefConfig.getApiVersion() == KsefApiVersion.V2) {
            if (accessToken == null) {
              ksefClient = kSeFServiceApiV2.initKsefClient(ksefConfig.getKsefUrl(), ksefConfig.getKsefSuffixUri(), ksefConfig.getKsefQrUri());
              accessToken = kSeFServiceApiV2.getAuthTokens(ksefClient, ksefConfig).getAccessToken();
            }
            loadUPOAndUpdateActivityV2(
                ksefClient, accessToken, params, importedUPO, activity
            );
          } else {
            loadUPOAndUpdateActivityV1(
                ksefConfig, params, importedUPO, activity
            );
          }      
        } catch (Exception e) {
          // A failed activity counts as omitted and the loop continues with the next one.
          params.getSummary().increaseOmitted();
          params.getLogger().error(e.getMessage(), e);
        }
        // Thread.sleep sits outside the inner try, so an InterruptedException skips the
        // per-activity catch and reaches the interruption handler.
        Thread.sleep(DELAY_BETWEEN_UPO_REQUESTS_MS);
      }
    } catch (InterruptedException e) {
      // A cancelled task keeps its interrupt and stops the remaining configurations.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while importing UPO for configuration " + params.getConfigId(), e);
    } catch (Exception e) {
      params.getLogger().error("Error processing configuration " + params.getConfigId() + ": " + e.getMessage(), e);
    }
  }

  private void loadUPOAndUpdateActivityV1(KsefImportConfig ksefImportConfig, ImportUPOFromKSeFTaskParams params,
      Map<String, byte[]> importedUPO, Activity activity) throws Exception {
    params.getLogger().debug(String.format("Check activityId: %s", activity.getActivityId()));
    // Counted before any lookup, so an activity that later fails is counted both as processed and
    // as omitted.
    params.getSummary().increaseProcessedDocuments();

    Map<String, Object> activityContext = activityService.getActivityContext(
        activity.getProcessId(), activity.getActivityId());
    // filterActivitiesByConfig already excluded activities without this variable, so the value is
    // non-null here unless the context changed in between.
    String ksefReferenceNumber = activityContext.get(params.getKsefReferenceNumberVariableId()).toString();
    ExportedDocumentTableEntity exportedDocument = exportedDocumentTableService.getRowByKsefReferenceNumber(ksefReferenceNumber);
    // v1 fetches the UPO by the export reference number, which can be shared by several invoices.
    String referenceNumber = exportedDocument.getExportReferenceNumber();

    // Closing the session first lets KSeF generate the UPO; closeSessionV1 swallows its own
    // errors, so the fetch is still attempted.
    if (params.isForceSessionClose()) {
      closeSessionV1(params.getLogger(), ksefImportConfig.getKsefUrl(), exportedDocument.getSessionToken(), referenceNumber);
    }
    params.getLogger().debug(String.format("Load UPO for referenceNumber: %s", referenceNumber));
    if (!importedUPO.containsKey(referenceNumber)) {
      Optional<byte[]> upo = kSeFServiceApiV1.getUPO(ksefImportConfig.getKsefUrl(), referenceNumber);
      // With no UPO yet, the activity stays open and is retried on the next run.
      if (!upo.isPresent()) {
        params.getLogger().warn(String.format("No UPO for: %s", referenceNumber));
        params.getSummary().increaseOmitted();
        return;
      }
      importedUPO.put(referenceNumber, upo.get());
    }

    // The archived file is named after the export reference number.
    addUPOAndAcceptActivity(params.getLogger(), params.getActionId(), activity, activityContext, params.getDocumentClassName(), importedUPO.get(referenceNumber),
        exportedDocument.getExportReferenceNumber());
    params.getSummary().increaseAcceptInvoiceProcess();
  }

  private void loadUPOAndUpdateActivityV2(KSeFClient ksefClient, String accessToken,
      ImportUPOFromKSeFTaskParams params, Map<String, byte[]> importedUPO ,Activity activity) throws Exception {
    params.getLogger().debug(String.format("Check activityId: %s", activity.getActivityId()));
    params.getSummary().increaseProcessedDocuments();

    Map<String, Object> activityContext = activityService.getActivityContext(
        activity.getProcessId(), activity.getActivityId());
    String ksefReferenceNumber = activityContext.get(params.getKsefReferenceNumberVariableId()).toString();
    ExportedDocumentTableEntity exportedDocument = exportedDocumentTableService.getRowByKsefReferenceNumber(ksefReferenceNumber);
    
    // v2 identifies the UPO by the session reference number together with the invoice's KSeF
    // reference number, so nothing is cached.
    String sessionReferenceNumber = exportedDocument.getSessionReferenceNumber();

    if (params.isForceSessionClose()) {
      closeSessionAndWaitingForUPOV2(params.getLogger(), ksefClient, sessionReferenceNumber, accessToken);
    }
    params.getLogger().debug(String.format("Load UPO for session referenceNumber: %s", sessionReferenceNumber));

    // Any failure here propagates to processTask, which counts the activity as omitted.
    byte[] upo = kSeFServiceApiV2.getUPO(ksefClient, sessionReferenceNumber, ksefReferenceNumber, accessToken);
    addUPOAndAcceptActivity(params.getLogger(), params.getActionId(), activity, activityContext, params.getDocumentClassName(),
        upo, exportedDocument.getExportReferenceNumber());
    params.getSummary().increaseAcceptInvoiceProcess();
  }

  private void addUPOAndAcceptActivity(org.apache.log4j.Logger logger, String actionId, Activity activity, Map<String, Object> activityContext,
      String documentClassName, byte[] upo, String referenceNumber) throws Exception {
    logger.debug(String.format("UPO found. Accept activity: %s", activity.getActivityId()));
    // The UPO is stored as "<reference number>.xml" and linked to this activity and its process.
    WfDocument wfDocument = archiveDocumentService.addNewDocumentToArchive(
        documentClassName,
        referenceNumber + ".xml",
        upo, null,
        true, true,
        activity.getActivityId(),
        activity.getProcessId(),
        null);
    // Archive actions run before acceptance, so if acceptance throws, the document is already
    // archived and the activity stays open.
    documentClassActionService.executeArchiveActions(wfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
    // Acceptance passes the context read earlier together with the configured action id.
    activityService.acceptActivity(activity.getProcessId(), activity.getActivityId(), activityContext, actionId);
  }

  private void closeSessionV1(org.apache.log4j.Logger logger, String ksefUrl, String sessionToken, String referenceNumber) {
    try {
      // Terminates the session, then waits for the UPO before the caller fetches it.
      kSeFServiceApiV1.terminateSession(ksefUrl, sessionToken);
      kSeFServiceApiV1.waitingForUPOGenerated(ksefUrl, referenceNumber, 30);
    } catch (Exception e) {
      // Errors are logged and swallowed so the UPO fetch is still attempted.
      logger.error(e.getMessage(), e);
    }
  }

  private void closeSessionAndWaitingForUPOV2(org.apache.log4j.Logger logger, KSeFClient ksefClient, String sessionReferenceNumber, String accessToken) {
    try {
      kSeFServiceApiV2.terminateSession(ksefClient, sessionReferenceNumber, accessToken);
      // Polls every 5 seconds for at most 30 seconds; a timeout throws and is caught below, where
      // only its message is logged.
      Awaitility.await().atMost(30, TimeUnit.SECONDS)
          .pollInterval(5, TimeUnit.SECONDS)
          .until(() -> kSeFServiceApiV2.isUpoGenerated(ksefClient, sessionReferenceNumber, accessToken));
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  private List<Activity> filterActivitiesByConfig(
      List<Activity> activities,
      String configId,
      String ksefReferenceNumberVariableId,
      org.apache.log4j.Logger logger) {
    
    // Reads each activity's context once per configuration, and again later when its UPO is
    // loaded.
    return activities.stream()
        .filter(activity -> {
            try {
                Map<String, Object> activityContext = activityService.getActivityContext(
                    activity.getProcessId(), activity.getActivityId());
                
                Object ksefReferenceNumberObj = activityContext.get(ksefReferenceNumberVariableId);
                // Activities without the variable cannot be matched to any export and are left
                // out.
                if (ksefReferenceNumberObj == null) {
                    logger.debug(String.format("Activity %s does not have ksefReferenceNumber variable %s", 
                        activity.getActivityId(), ksefReferenceNumberVariableId));
                    return false;
                }
                
                String ksefReferenceNumber = ksefReferenceNumberObj.toString();
                // Keeps the activity only if the export table records this KSeF number as exported
                // by this configuration.
                return exportedDocumentTableService.isDocumentExportedByConfigByKsefNumber(ksefReferenceNumber, configId);                
            } catch (Exception e) {
                // A lookup failure excludes just this activity instead of aborting the whole
                // configuration.
                logger.warn(String.format("Error checking if activity %s was exported by config %s: %s",
                    activity.getActivityId(), configId, e.getMessage()));
                return false;
            }
        })
        .collect(Collectors.toList());
  }

}
