/*
 * Loads the KSeF numbers held by a configured datasource. load finds the datasource by its trimmed
 * id, checks that the requested output field is declared, runs the datasource with parameters
 * parsed from a JSON object string, and collects the distinct trimmed non-blank values of that
 * field. Any problem is thrown rather than returned as an empty set.
 */
package com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceParameter;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.CountedResult;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CompletenessDatasourceNumbersLoader {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final DataSourceService dataSourceService;

    @Autowired
    public CompletenessDatasourceNumbersLoader(DataSourceService dataSourceService) {
        this.dataSourceService = dataSourceService;
    }

    /**
     * datasourceId and outputFieldId must be non-null, since both are trimmed before any check.
     */
    public Set<String> load(String datasourceId, String datasourceParameters, String outputFieldId, Logger logger) throws IOException {
        String normalizedDatasourceId = datasourceId.trim();
        String normalizedOutputFieldId = outputFieldId.trim();
        DataSourceInstance dataSource = dataSourceService.getDataSource(normalizedDatasourceId);
        if (dataSource == null) {
            throw new IllegalArgumentException("Datasource not found: " + normalizedDatasourceId);
        }

        // A null output parameter list counts as a missing field, so the datasource is never
        // executed in that case.
        boolean outputFieldExists = dataSource.getOutputParameters() != null
                && dataSource.getOutputParameters().stream()
                .map(DataSourceParameter::getId)
                .anyMatch(normalizedOutputFieldId::equals);
        if (!outputFieldExists) {
            throw new IllegalArgumentException("Datasource output field not found: " + normalizedOutputFieldId);
        }

        CountedResult<Map<String, Object>> result = dataSource.execute(parseParameters(datasourceParameters), null);
        if (result == null) {
            throw new IllegalStateException("Datasource returned no execution result: " + normalizedDatasourceId);
        }
        List<Map<String, Object>> rows = result.getData();
        // Rows and distinct numbers are logged separately, so 5 returned rows holding 3 distinct
        // numbers logs returnedRows=5, distinctKsefNumbers=3.
        int returnedRowCount = rows == null ? 0 : rows.size();
        Set<String> ksefNumbers = extractKsefNumbers(rows, normalizedOutputFieldId);
        logger.info("Datasource invoked: id=" + normalizedDatasourceId
                + ", returnedRows=" + returnedRowCount
                + ", distinctKsefNumbers=" + ksefNumbers.size());
        return ksefNumbers;
    }

    /**
     * A blank string yields an empty map, and any other input must be a JSON object with string
     * values, such as {"a":"1"}. Malformed JSON surfaces as the IOException from Jackson.
     */
    static Map<String, String> parseParameters(String datasourceParameters) throws IOException {
        if (StringUtils.isBlank(datasourceParameters)) {
            return Collections.emptyMap();
        }
        return OBJECT_MAPPER.readValue(datasourceParameters, new TypeReference<Map<String, String>>() {});
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, and a null rows list gives an
     * empty set.
     */
    static Set<String> extractKsefNumbers(List<Map<String, Object>> rows, String outputFieldId) {
        Set<String> ksefNumbers = new LinkedHashSet<>();
        if (rows == null) {
            return ksefNumbers;
        }
        for (Map<String, Object> row : rows) {
            // Every row must carry the key, even with a null value, so a single null row or a
            // missing key aborts the whole load.
            if (row == null || !row.containsKey(outputFieldId)) {
                throw new IllegalArgumentException("Datasource result row does not contain output field: " + outputFieldId);
            }
            Object rawValue = row.get(outputFieldId);
            String ksefNumber = rawValue == null ? null : rawValue.toString();
            // The value is trimmed only after the blank check, so " X " and "X" collapse into one
            // entry.
            if (StringUtils.isNotBlank(ksefNumber)) {
                ksefNumbers.add(ksefNumber.trim());
            }
        }
        return ksefNumbers;
    }
}
