/*
 * Stand-in for the host platform's API (com.valdador.pwfl.administration.email), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.administration.email;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class EmailMessage {

    private final Set<String> recipients;
    private final String subject;
    private final String content;
    private final boolean isHtml;
}
