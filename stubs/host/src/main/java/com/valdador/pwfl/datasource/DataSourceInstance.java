/*
 * Stand-in for the host platform's API (com.valdador.pwfl.datasource), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

public interface DataSourceInstance {

    List<DataSourceParameter> getOutputParameters();

    /** Rows as maps keyed by output parameter id; the second argument is unused here. */
    CountedResult<Map<String, Object>> execute(Map<String, String> params, Object options);
}
