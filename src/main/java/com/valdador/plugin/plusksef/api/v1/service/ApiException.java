/*
 * Checked exception for v1 calls, carrying an optional numeric code and description. The
 * message-only and cause-only constructors leave them at 0 and null, so a code of 0 means no code
 * was known.
 */
package com.valdador.plugin.plusksef.api.v1.service;

import lombok.Getter;

/**
 * Failure of a KSeF API v1 call; code and description come from the server's error body (first
 * exception detail) or the HTTP status, and are 0/null otherwise.
 */
@Getter
public class ApiException extends Exception {
    private final int code;
    private final String description;

    public ApiException(String message) {
        this(message, 0, null);
    }

    public ApiException(String message, int code, String description) {
        super(message);
        this.code = code;
        this.description = description;
    }

    /**
     * The message comes from the cause, as Exception(Throwable) builds it.
     */
    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
        this.description = null;
    }
}
