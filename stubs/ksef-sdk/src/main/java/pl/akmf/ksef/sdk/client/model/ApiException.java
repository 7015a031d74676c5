/* Stand-in for the KSeF client library (pl.akmf.ksef.sdk), written from the plug-in's callers. */
package pl.akmf.ksef.sdk.client.model;

import lombok.Getter;

/** An error answer from KSeF (code = HTTP status, 0 when no answer came) or a client-side failure. */
@Getter
public class ApiException extends Exception {
    private final int code;
    private final String responseBody;

    public ApiException(String message) {
        this(0, message, null);
    }

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }
}
