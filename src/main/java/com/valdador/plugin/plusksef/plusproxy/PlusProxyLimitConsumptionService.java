/*
 * Reports to the proxy how many invoices were imported from KSeF or sent to it, then marks the
 * local document rows as reported or failed. Callers pass either ids of freshly processed
 * documents or a config id whose pending backlog is loaded. Both routes split the entities into
 * groups (imports by UTC month, subject type and config; exports by UTC month and config). Each
 * group gets one POST whose metric value is the group size and whose metric date is the group's
 * latest timestamp, and every id in the group is then marked according to the HTTP status. The
 * four run and flush entry points catch every exception and only log it.
 * isConsumptionReportingEnabled is a separate gate that the reporting methods do not call
 * themselves.
 */
package com.valdador.plugin.plusksef.plusproxy;

import com.google.gson.Gson;
import com.valdador.plugin.plusksef.db.entity.ExportedDocumentTableEntity;
import com.valdador.plugin.plusksef.db.entity.ImportedDocumentTableEntity;
import com.valdador.plugin.plusksef.db.service.ExportedDocumentTableService;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.plugin.plusksef.plusproxy.dto.LimitConsumptionPayload;
import com.valdador.plugin.plusksef.plusproxy.dto.PlusProxyLimitSettings;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;

/**
 * Raportuje zużycie limitów (import i eksport) do Plus Proxy.
 */
@Service
public class PlusProxyLimitConsumptionService {

    private static final Logger log = LoggerFactory.getLogger(PlusProxyLimitConsumptionService.class);
    private static final int ERROR_SUMMARY_MAX_LEN = 512;

    /**
     * Used only for the extras JSON string; the payload as a whole is serialized later by Jackson
     * in the HTTP client.
     */
    private final Gson gson = new Gson();

    @Autowired
    private PlusProxyLimitConfigurationService plusProxyLimitConfigurationService;

    @Autowired
    private PlusProxyLimitHttpClient plusProxyLimitHttpClient;

    @Autowired
    private ImportedDocumentTableService importedDocumentTableService;

    @Autowired
    private ExportedDocumentTableService exportedDocumentTableService;

    /**
     * An unknown or blank environment gives a blank base URL, so the answer is false without any
     * HTTP call.
     */
    public boolean isConsumptionReportingEnabled(String ksefSystemType) {
        PlusProxyLimitSettings settings = plusProxyLimitConfigurationService.readPlusProxyLimitSettings(ksefSystemType);
        return isSystemIdAllowedForBaseUrl(settings.getBaseUrl());
    }

    /**
     * Returns true only when the remote check answers true. A blank URL, a blank system id, a
     * negative answer or any exception from the check all give false.
     */
    public boolean isSystemIdAllowedForBaseUrl(String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            log.debug("Plus Proxy consumption reporting skipped: baseUrl is blank");
            return false;
        }
        String systemId = plusProxyLimitConfigurationService.getSystemIdForHttpHeader();
        if (StringUtils.isBlank(systemId)) {
            log.debug("Plus Proxy consumption reporting skipped: systemId is blank");
            return false;
        }
        try {
            boolean allowed = plusProxyLimitHttpClient.isSystemIdAllowed(baseUrl, systemId);
            if (!allowed) {
                log.info("Plus Proxy consumption reporting disabled for baseUrl={}: systemId not allowed", baseUrl);
            }
            return allowed;
        } catch (Exception exception) {
            log.warn("Plus Proxy systemIdIsAllowed check failed for baseUrl={}: {}", baseUrl, exception.getMessage());
            return false;
        }
    }

    /**
     * Drops null and duplicate ids before loading, so each document is counted once. The extras
     * carry no backlog flag.
     */
    public void runImportConsumptionReporting(List<Long> newlyImportedDocumentIds) {
        try {
            List<Long> newIds = distinctNonNullIds(newlyImportedDocumentIds);
            if (newIds.isEmpty()) {
                return;
            }
            List<ImportedDocumentTableEntity> entities = importedDocumentTableService.findEntitiesByIds(newIds);
            reportPlusProxyImportConsumptionForEntities(entities, false);
        } catch (Exception e) {
            log.error("Plus Proxy import consumption reporting failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Rows returned as pending for this config are resent with is_backlog set in the extras; an
     * empty or null list sends nothing.
     */
    public void flushPendingImportConsumption(String configId) {
        try {
            List<ImportedDocumentTableEntity> pending = importedDocumentTableService.findPendingPlusProxyConsumption(configId);
            reportPlusProxyImportConsumptionForEntities(pending, true);
        } catch (Exception e) {
            log.error("Plus Proxy import backlog consumption failed: {}", e.getMessage(), e);
        }
    }

    public void flushPendingExportConsumption(String configId) {
        try {
            List<ExportedDocumentTableEntity> pending = exportedDocumentTableService.findPendingPlusProxyExportConsumption(configId);
            reportPlusProxyExportConsumptionForEntities(pending, true);
        } catch (Exception e) {
            log.error("Plus Proxy export backlog consumption failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Export counterpart of runImportConsumptionReporting, fed with ids of documents whose invoice
     * status load succeeded.
     */
    public void runExportConsumptionReportingAfterLoadInvoiceStatus(List<Long> exportSuccessDocumentIds) {
        try {
            List<Long> distinctIds = distinctNonNullIds(exportSuccessDocumentIds);
            if (distinctIds.isEmpty()) {
                return;
            }
            List<ExportedDocumentTableEntity> entities = exportedDocumentTableService
                    .findEntitiesByIds(distinctIds);
            reportPlusProxyExportConsumptionForEntities(entities, false);
        } catch (Exception e) {
            log.error("Plus Proxy export consumption reporting after invoice status load failed: {}", e.getMessage(), e);
        }
    }

    /**
     * The LinkedHashMap keeps groups in the order their first entity appears. An exception from
     * one group's send stops the remaining groups, while groups already sent stay marked.
     */
    private void reportPlusProxyImportConsumptionForEntities(List<ImportedDocumentTableEntity> entities, boolean backlogExtras) throws Exception {
        if (entities == null || entities.isEmpty()) return;
        Map<String, List<ImportedDocumentTableEntity>> byConfigMonthAndSubject = entities.stream()
                .collect(Collectors.groupingBy(this::buildImportBacklogGroupKey, LinkedHashMap::new, Collectors.toList()));
        for (List<ImportedDocumentTableEntity> group : byConfigMonthAndSubject.values()) {
            // System type is not part of the group key, so the first entity's stored type chooses
            // the base URL for the whole group.
            ImportedDocumentTableEntity sample = group.get(0);
            String storedType = sample.getSystemType();
            PlusProxyLimitSettings settings = plusProxyLimitConfigurationService.readPlusProxyLimitSettings(storedType);
            List<Long> ids = group.stream().map(ImportedDocumentTableEntity::getId).collect(Collectors.toList());
            String extras = buildImportGroupedExtrasJson(group, backlogExtras);

            // Wyliczamy najnowszą datę z grupy
            Instant metricDate = latestTimeAsInstant(group, ImportedDocumentTableEntity::getInsertTime);
            
            // Przekazujemy metricDate do wysyłki
            sendImportConsumptionAndMark(settings, ids, extras, metricDate);
        }
    }

    /**
     * Example: [3, null, 3, 5] gives [3, 5]; a null or empty input gives an empty immutable list.
     */
    private static List<Long> distinctNonNullIds(List<Long> ids) {
        return (ids == null || ids.isEmpty()) ? Collections.emptyList()
                : ids.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    private void reportPlusProxyExportConsumptionForEntities(List<ExportedDocumentTableEntity> entities, boolean backlogExtras) throws Exception {
        if (entities == null || entities.isEmpty()) return;
        Map<String, List<ExportedDocumentTableEntity>> byMonthAndConfig = entities.stream()
                .collect(Collectors.groupingBy(this::buildExportBacklogGroupKey, LinkedHashMap::new, Collectors.toList()));
        for (List<ExportedDocumentTableEntity> group : byMonthAndConfig.values()) {
            ExportedDocumentTableEntity sample = group.get(0);
            String storedType = sample.getSystemType();
            PlusProxyLimitSettings settings = plusProxyLimitConfigurationService.readPlusProxyLimitSettings(storedType);
            List<Long> ids = group.stream().map(ExportedDocumentTableEntity::getId).collect(Collectors.toList());
            // Unlike imports, the export extras carry no subject_type.
            String extras = gson.toJson(consumptionExtrasMap(backlogExtras, sample.getConfigId(), sample.getNip()));

            // Wyliczanie daty na podstawie getExportTime()
            Instant metricDate = latestTimeAsInstant(group, ExportedDocumentTableEntity::getExportTime);

            // Przekazanie daty metricDate
            sendExportConsumptionAndMark(settings, ids.size(), ids, extras, metricDate);
        }
    }

    /**
     * Only status 201 counts as success; any other status records "HTTP <status>" as the failure
     * reason for all ids. An exception from the POST skips both marks and reaches the caller.
     */
    private void sendImportConsumptionAndMark(PlusProxyLimitSettings settings, List<Long> entityIds, String extrasJson, Instant metricDate) throws Exception {
        if (entityIds.isEmpty()) return;
        LimitConsumptionPayload payload = LimitConsumptionPayload.builder()
                .pluginId(settings.getPluginId()).metricName(PlusProxyLimitConfigurationService.COUNTER_INVOICES_IMPORTED_FROM_KSEF)
                .metricValue(entityIds.size()).metricDate(metricDate).extras(extrasJson).build();
                
        int status = postLimitConsumption(settings, payload);
        if (status == 201) {
            importedDocumentTableService.markPlusProxyConsumptionReportedSuccess(entityIds);
        } else {
            importedDocumentTableService.recordPlusProxyConsumptionFailure(entityIds, "HTTP " + status);
        }
    }

    /**
     * Has no empty-list guard; the groups it receives come from groupingBy, so each one has at
     * least one id.
     */
    private void sendExportConsumptionAndMark(PlusProxyLimitSettings settings, int counterValue, List<Long> entityIds, String extrasJson, Instant metricDate) throws Exception {
        LimitConsumptionPayload payload = LimitConsumptionPayload.builder()
                .pluginId(settings.getPluginId()).metricName(PlusProxyLimitConfigurationService.COUNTER_INVOICES_SENT_TO_KSEF)
                .metricValue(counterValue).metricDate(metricDate).extras(extrasJson).build();
                
        int status = postLimitConsumption(settings, payload);
        if (status == 201) {
            exportedDocumentTableService.markPlusProxyConsumptionReportedSuccess(entityIds);
        } else {
            exportedDocumentTableService.recordPlusProxyConsumptionFailure(entityIds, "HTTP " + status);
        }
    }

    private int postLimitConsumption(PlusProxyLimitSettings settings, LimitConsumptionPayload payload) throws Exception {
        return plusProxyLimitHttpClient.postLimitConsumption(settings.getBaseUrl(), payload);
    }

    /**
     * Subject type comes from the first entity. A blank value is sent as "unknown", while the
     * group key files blank values under the SUBJECT2 name. Blank and SUBJECT2 rows of the same
     * month and config therefore share a group, and the extras follow whichever of them came
     * first.
     */
    private String buildImportGroupedExtrasJson(List<ImportedDocumentTableEntity> entities, boolean backlogExtras) {
        ImportedDocumentTableEntity sample = entities.get(0);
        Map<String, Object> map = consumptionExtrasMap(backlogExtras, sample.getConfigId(), sample.getNip());
        map.put("subject_type", StringUtils.defaultIfBlank(sample.getSubjectType(), "unknown"));
        return gson.toJson(map);
    }

    /**
     * Keys keep insertion order and blank values are left out. Example: (true, "c1", blank nip)
     * gives {"is_backlog":true,"pcmConfigId":"c1"}.
     */
    private static Map<String, Object> consumptionExtrasMap(boolean isBacklog, String pcmConfigId, String nip) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (isBacklog) map.put("is_backlog", Boolean.TRUE);
        putIfPresent(map, "pcmConfigId", pcmConfigId);
        putIfPresent(map, "nip", nip);
        return map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, String value) {
        if (StringUtils.isNotBlank(value)) map.put(key, value);
    }

    /**
     * Trims first, then keeps at most 512 characters; null stays null.
     */
    public static String truncateError(String message) {
        if (message == null) return null;
        String result = message.trim();
        return result.length() <= ERROR_SUMMARY_MAX_LEN ? result : result.substring(0, ERROR_SUMMARY_MAX_LEN);
    }

    public static Timestamp now() {
        return Timestamp.from(Instant.now());
    }

    /**
     * Wyciąga największy (najnowszy) timestamp z listy i konwertuje w locie na java.time.Instant.
     */
    private static <T> Instant latestTimeAsInstant(List<T> entities, Function<T, Timestamp> timestampExtractor) {
        // Takes the newest non-null timestamp. If every timestamp in the group is null, the
        // current time is used, which is always the case for the unknown-month group.
        return entities.stream()
                .map(timestampExtractor)
                .filter(Objects::nonNull)
                .map(Timestamp::toInstant)
                .max(Comparator.naturalOrder())
                .orElseGet(Instant::now);
    }

    /**
     * Key format is yearMonth|subjectType|configId. The month is taken in UTC, not the server
     * zone, so a row near midnight at a month's end can land in a different month than local time
     * suggests.
     */
    private String buildImportBacklogGroupKey(ImportedDocumentTableEntity entity) {
        String subjectType = StringUtils.defaultIfBlank(entity.getSubjectType(), InvoiceQuerySubjectType.SUBJECT2.name());
        String configId = StringUtils.defaultIfBlank(entity.getConfigId(), "unknown-config");
        if (entity.getInsertTime() == null) {
            return "unknown-month|" + subjectType + "|" + configId;
        }
        YearMonth yearMonth = YearMonth.from(entity.getInsertTime().toInstant().atZone(ZoneOffset.UTC));
        return yearMonth + "|" + subjectType + "|" + configId;
    }

    /**
     * Same scheme as the import key but without subject type, giving yearMonth|configId or
     * unknown-month|configId.
     */
    private String buildExportBacklogGroupKey(ExportedDocumentTableEntity entity) {
        String configId = StringUtils.defaultIfBlank(entity.getConfigId(), "unknown-config");
        if (entity.getExportTime() == null) {
            return "unknown-month|" + configId;
        }
        YearMonth yearMonth = YearMonth.from(entity.getExportTime().toInstant().atZone(ZoneOffset.UTC));
        return yearMonth + "|" + configId;
    }
}
