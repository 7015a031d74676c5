/*
 * Makes two HTTP calls to the proxy through one static OkHttp client: a GET asking whether a
 * system id is allowed, and a POST sending a limit-consumption payload as JSON. Both build the URL
 * by trimming the base URL, stripping trailing slashes and appending a fixed path. The GET turns a
 * non-success status or a blank body into false. The POST reads the system id from the
 * configuration service for its header on each call and returns the raw status code, leaving the
 * success decision to the caller.
 */
package com.valdador.plugin.plusksef.plusproxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valdador.plugin.plusksef.plusproxy.dto.LimitConsumptionPayload;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlusProxyLimitHttpClient {

    private static final Logger log = LoggerFactory.getLogger(PlusProxyLimitHttpClient.class);
    public static final String APPLICATION_JSON = "application/json";

    /**
     * Shared by all instances; both timeouts are HTTP_REQUEST_TIMEOUT_SECONDS.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(PlusProxyLimitConfigurationService.HTTP_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(PlusProxyLimitConfigurationService.HTTP_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final ObjectMapper OBJECT_MAPPER = createMapper();

    @Autowired
    private PlusProxyLimitConfigurationService plusProxyLimitConfigurationService;

    /**
     * JavaTimeModule lets the Instant metric date serialize at all, and disabling
     * WRITE_DATES_AS_TIMESTAMPS writes it as an ISO-8601 string rather than a number.
     */
    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }

    public boolean isSystemIdAllowed(String baseUrl, String systemId) throws IOException {
        // Encoding keeps characters such as '&' or spaces from breaking the query string; the
        // consumption service checks for a blank id before calling.
        String encodedSystemId = URLEncoder.encode(systemId, StandardCharsets.UTF_8.name());
        String url = StringUtils.stripEnd(StringUtils.trimToEmpty(baseUrl), "/")
                + PlusProxyLimitConfigurationService.SYSTEM_ID_IS_ALLOWED_API_PATH
                + "?systemId=" + encodedSystemId;
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", APPLICATION_JSON)
                .get()
                .build();
        log.debug("Executing request: {}", request.url());
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that it can appear in the rejection log.
            String responseStr = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                log.warn("Plus Proxy systemIdIsAllowed rejected: status={} body={}", response.code(), responseStr);
                return false;
            }
            if (StringUtils.isBlank(responseStr)) {
                return false;
            }
            // Parses the body as a JSON boolean; a body that is not a boolean throws, and the
            // consumption service turns that into false.
            return OBJECT_MAPPER.readValue(responseStr, Boolean.class);
        }
    }

    public int postLimitConsumption(String baseUrl, LimitConsumptionPayload payload) throws Exception {
        String url = StringUtils.stripEnd(StringUtils.trimToEmpty(baseUrl), "/")
                + PlusProxyLimitConfigurationService.LIMIT_CONSUMPTION_API_PATH;
        // Serialized with the Jackson mapper above, so the metric date goes out as an ISO-8601
        // string.
        String json = OBJECT_MAPPER.writeValueAsString(payload);

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", APPLICATION_JSON)
                .header("system-id", plusProxyLimitConfigurationService.getSystemIdForHttpHeader())
                .post(jsonRequestBody(json))
                .build();
        return executeRequest(request);
    }

    private RequestBody jsonRequestBody(String json) {
        return RequestBody.create(json, JSON);
    }

    /**
     * Any status other than 201 is logged with its body but still returned as-is;
     * try-with-resources closes the response on every path.
     */
    private int executeRequest(Request request) throws IOException {
        log.debug("Executing request: {}", request.url());
        try (Response response = client.newCall(request).execute()) {
            String responseStr = response.body() != null ? response.body().string() : "";
            int statusCode = response.code();
            if (statusCode != 201) {
                log.warn("Plus Proxy limit consumption rejected: status={} body={}", statusCode, responseStr);
            }
            return statusCode;
        }
    }
}
