/*
 * Stand-in for the host platform's API (com.valdador.pwfl.workflow.form.exception), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.workflow.form.exception;

/**
 * Thrown by an application to reject its step.
 */
public class AcceptanceException extends Exception {

    public AcceptanceException(String message) {
        super(message);
    }

    public AcceptanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
