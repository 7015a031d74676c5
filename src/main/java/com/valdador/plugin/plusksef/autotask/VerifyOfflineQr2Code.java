/*
 * Defines a workflow application that checks an offline invoice QR2 link by fetching the
 * verification page the link points to, then writes the outcome into workflow variables.
 * definition registers three parameters: qr2Url, status, and an optional errorDescription. execute
 * takes parameters with the same names. execute rejects blank input first. It then answers
 * locally, with no network call, when the URL does not start with a known certificate verification
 * prefix. Otherwise it downloads the page with Jsoup and reads the result from the page's HTML
 * markup.
 */
package com.valdador.plugin.plusksef.autotask;

import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.api.v2.enums.KsefV2SystemType;
import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Application
public class VerifyOfflineQr2Code {

    private static final Logger log = LoggerFactory.getLogger(VerifyOfflineQr2Code.class);
    private static final String ID = "plusksef.autotask.VerifyOfflineQr2Code";
    private static final String STATUS_VALID = "Weryfikacja prawid\u0142owa";
    private static final String STATUS_INVALID = "Weryfikacja nieprawid\u0142owa";
    /**
     * 30000 ms, so each page fetch waits at most 30 seconds for the connection and the read.
     */
    private static final int REQUEST_TIMEOUT_MS = 30000;
    /**
     * The cap includes the trailing "..." marker added when text is cut.
     */
    private static final int MAX_ERROR_DESCRIPTION_LENGTH = 4000;
    private static final String VALIDATION_NOT_QR2_URL_KEY =
        "plusksef.autotask.VerifyOfflineQr2Code.validation.notQr2CertificateUrl";

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
       // status is required while errorDescription is marked optional, so execute tolerates a null
       // errorDescription and checks for it before each write.
       builder.id(ID)
              .name(ID.concat(".name"))
              .description(ID.concat(".desc"))
              .category(Categories.KSEF)
              .icon(DivanteIcon.LINK)
              .parameter()
                  .id("qr2Url")
                  .name(ID.concat(".param.qr2Url.name"))
                  .description(ID.concat(".param.qr2Url.desc"))
                  .type(Types.STRING)
                  .create()
              .parameter()
                  .id("status")
                  .name(ID.concat(".param.status.name"))
                  .description(ID.concat(".param.status.desc"))
                  .type(Types.VARIABLE)
                  .create()
              .parameter()
                  .id("errorDescription")
                  .name(ID.concat(".param.errorDescription.name"))
                  .description(ID.concat(".param.errorDescription.desc"))
                  .type(Types.VARIABLE)
                  .optional()
                  .create();
    }

    public void execute(
        @Param String qr2Url,
        @Param Variable status,
        @Param Variable errorDescription
    ) throws AcceptanceException {

        // Null becomes an empty string, so the single hasText check rejects null, empty and
        // whitespace-only input with AcceptanceException.
        String urlTrimmed = qr2Url != null ? qr2Url.trim() : "";
        if (!StringUtils.hasText(urlTrimmed)) {
            throw new AcceptanceException("QR2 URL is required");
        }

        // A wrong prefix is a verification result, not an error. status gets the invalid text, and
        // the message lists every accepted prefix joined by ", ". Each prefix is a system type's
        // QR URI followed by "/certificate".
        if (!isValidQr2CertificateUrl(urlTrimmed)) {
            String allowedPrefixes = KsefV2SystemType.stream()
                .map(systemType -> systemType.getQrUri() + "/certificate")
                .collect(Collectors.joining(", "));
            String errorDesc = MessageFormat.format(
                PlusKsefTranslator.getMessage(VALIDATION_NOT_QR2_URL_KEY),
                allowedPrefixes);
            // Values go through the variable's own type conversion, so the string is adapted to
            // whatever type the bound variable holds.
            status.setValue(status.getType().convert(STATUS_INVALID));
            if (errorDescription != null) {
                errorDescription.setValue(errorDescription.getType().convert(errorDesc));
            }
            log.info("QR2 URL validation failed: URL is not a certificate verification address");
            return;
        }

        try {
            log.debug("Verifying QR2 URL: {}", urlTrimmed);
            // Redirects are followed. Network failures, timeouts and, by jsoup's default, HTTP
            // error statuses throw and reach the catch below.
            Document document = Jsoup.connect(urlTrimmed)
                                   .timeout(REQUEST_TIMEOUT_MS)
                                   .followRedirects(true)
                                   .userAgent("PlusKSeF-Plugin")
                                   .get();

            boolean valid = isVerificationValid(document);
            String statusValue = valid ? STATUS_VALID : STATUS_INVALID;
            // A valid page gets an empty description. An invalid page gets the collected error
            // texts, which can also be empty when no error item matches.
            String errorDesc = valid ? "" : extractErrorDescription(document);

            status.setValue(status.getType().convert(statusValue));
            if (errorDescription != null) {
                // Example: a 4500-character text keeps its first 3997 characters plus "...",
                // giving exactly 4000.
                if (errorDesc.length() > MAX_ERROR_DESCRIPTION_LENGTH) {
                    errorDesc = errorDesc.substring(0, MAX_ERROR_DESCRIPTION_LENGTH - 3) + "...";
                }
                errorDescription.setValue(errorDescription.getType().convert(errorDesc));
            }

            log.info("QR2 verification completed: status={}, errorDescription={}",
                statusValue, valid ? "(empty)" : errorDesc);

        } catch (Exception e) {
            // Any exception here is rethrown as AcceptanceException with the cause kept. A failed
            // fetch therefore sets no variable, unlike the wrong-prefix path above.
            log.warn("Failed to fetch QR2 verification page: {}", e.getMessage());
            throw new AcceptanceException("Could not fetch verification page: " + e.getMessage(), e);
        }
    }

    /**
     * A plain case-sensitive prefix comparison against each system type; the URL is not parsed.
     */
    private boolean isValidQr2CertificateUrl(String url) {
        return KsefV2SystemType.stream()
            .anyMatch(systemType -> url.startsWith(systemType.getQrUri() + "/certificate"));
    }

    /**
     * The page counts as valid if it contains at least one div with class akmf-alert--success;
     * nothing else on the page is inspected.
     */
    private boolean isVerificationValid(Document document) {
        Elements successAlert = document.select("div.akmf-alert--success");
        return !successAlert.isEmpty();
    }

    private String extractErrorDescription(Document document) {
        // Collects the texts of validation items marked with an error icon
        Elements errorItems = document.select("div.validation-item:has(span.icon-error) span.text");

        // Each text is trimmed and blank ones are dropped. Two items "A" and "B" give "A; B", and
        // no items give "".
        List<String> messages = errorItems.stream()
            .map(error -> error.text().trim())
            .filter(StringUtils::hasText)
            .collect(Collectors.toList());

        return String.join("; ", messages);
    }
}
