/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.email), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.email;

import javax.mail.MessagingException;

public interface EmailService {

    /** Sends one message to all its recipients. */
    void send(EmailMessage message) throws MessagingException;
}
