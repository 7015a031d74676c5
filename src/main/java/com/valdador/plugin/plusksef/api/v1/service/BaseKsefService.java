package com.valdador.plugin.plusksef.api.v1.service;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.valdador.plugin.plusksef.api.v1.model.ExceptionResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Base class for all KSeF API v1 services
 */
@Service
public abstract class BaseKsefService {
    private static final Logger log = LoggerFactory.getLogger(BaseKsefService.class);

    public static final String UNSUCCESSFUL_RESPONSE_MSG = "Unsuccessful response from KSeF";
    public static final String TOKEN_HEADER_NAME = "SessionToken";
    public static final String APPLICATION_JSON = "application/json";

    /**
     * Shared by every service instance so all calls reuse one connection pool; connect and read
     * each give up after 40 seconds.
     */
    protected static final OkHttpClient client;

    static {
        client = new OkHttpClient.Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .build();
    }

    protected static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    protected static final String POST = "POST";
    protected static final String GET = "GET";

    protected static final String PUT = "PUT";

    protected static final String ACCEPT = "accept";

    protected final Gson gson = new Gson();

    /**
     * Executes the request and deserializes the response body
     *
     * @param request         request to REST API
     * @param classOfResponse class of response such as {@link com.valdador.plugin.plusksef.api.v1.model.auth.InitSignedResponse}
     * @param <T>             generic type for deserialization
     * @return body of the response in class of param <T>
     * @throws ApiException if the response is not successful
     */
    protected <T> T executeRequest(Request request, Class<T> classOfResponse) throws ApiException, IOException {
        log.debug("Executing request: {}", request.url());
        // The response is closed when the block ends, so the body must be read into a string
        // inside it.
        try (Response response = client.newCall(request).execute()) {
            // A missing body is treated as an empty string, so the error and success paths always
            // have text to parse.
            String responseStr = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                log.warn(responseStr);
                // Only the first entry of the error detail list is used for the exception's code
                // and description; a body without one gives the HTTP code and reason phrase.
                ExceptionResponse exceptionResponse;
                try {
                    exceptionResponse = gson.fromJson(responseStr, ExceptionResponse.class);
                } catch (JsonParseException e) {
                    exceptionResponse = null;
                }
                List<ExceptionResponse.ExceptionDetailList> details = exceptionResponse == null || exceptionResponse.getException() == null
                        ? null : exceptionResponse.getException().getExceptionDetailList();
                if (details == null || details.isEmpty()) {
                    throw new ApiException(UNSUCCESSFUL_RESPONSE_MSG, response.code(), response.message());
                }
                throw new ApiException(UNSUCCESSFUL_RESPONSE_MSG,
                        details.get(0).getExceptionCode(),
                        details.get(0).getExceptionDescription());
            }

            log.debug("Response: {}", responseStr);
            // A successful but empty body makes Gson return null, so callers may receive null.
            return gson.fromJson(responseStr, classOfResponse);
        }
    }

    /**
     * Serialises any object with the shared Gson instance and sends it as application/json; OkHttp
     * adds charset=utf-8.
     */
    protected <T> RequestBody jsonRequestBody(T body) {
        return RequestBody.create(gson.toJson(body), MediaType.parse(APPLICATION_JSON));
    }

}
