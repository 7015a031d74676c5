package com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness;

import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceBuyerIdentifier;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadataBuyer;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadataSeller;

/**
 * Accumulates configuration-level state for the VerifyKSeFImportCompleteness scheduled task:
 * mail body lines, PWFL missing counts, and configuration failures.
 */
public final class KsefImportCompletenessReport {

    private static final String MESSAGE_KEY_PREFIX = "plusksef.scheduledTask.VerifyKSeFImportCompleteness.notification.";

    private static final String TEMPLATE_CLASSPATH_DIR = "templates/VerifyKSeFImportCompleteness";

    private static final String MAIL_BODY_TEMPLATE_NAME = "mail-body.ftl";

    private static final DateTimeFormatter PWFL_UTC_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneOffset.UTC);

    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    private static final String FALLBACK_DOCUMENT_LINK_HREF = "#";

    private final Locale locale;

    private final Template mailBodyTemplate;

    private final List<Map<String, Object>> sectionTemplateModels = new ArrayList<>();

    private final List<String> failureMessages = new ArrayList<>();

    private final Map<String, Integer> pwflMissingTotalsByConfigId = new LinkedHashMap<>();

    private final Map<String, String> pwflNipByConfigId = new LinkedHashMap<>();

    private final Map<String, VerifyKSeFImportCompletenessTimeRange> pwflRangeByConfigId = new LinkedHashMap<>();

    private final List<String> pwflFailureLines = new ArrayList<>();

    public KsefImportCompletenessReport(Locale locale) {
        // Falls back to Polish when no locale is given, so message lookups always have a locale.
        this.locale = locale != null ? locale : Locale.forLanguageTag("pl");
        // The template is loaded once per report; a missing classpath resource fails construction
        // with UncheckedIOException rather than at render time.
        this.mailBodyTemplate = loadMailBodyTemplate();
    }

    private static Template loadMailBodyTemplate() {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);
        cfg.setDefaultEncoding(StandardCharsets.UTF_8.name());
        cfg.setClassLoaderForTemplateLoading(KsefImportCompletenessReport.class.getClassLoader(),
                TEMPLATE_CLASSPATH_DIR);
        // Root locale keeps FreeMarker's own number and date formatting locale-neutral; all
        // user-facing text arrives pre-translated in the model.
        cfg.setLocale(Locale.ROOT);
        try {
            return cfg.getTemplate(MAIL_BODY_TEMPLATE_NAME);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load FreeMarker template: " + MAIL_BODY_TEMPLATE_NAME, e);
        }
    }

    private String msg(String keySuffix) {
        return PlusKsefTranslator.getMessage(MESSAGE_KEY_PREFIX + keySuffix, locale);
    }

    /**
     * @param invoiceVerificationLinkResolver builds the invoice viewer URL for the mail link; may be {@code null}
     */
    public void appendMissingFinding(final String configId, final String nip, final String subjectTypeKey,
            final VerifyKSeFImportCompletenessTimeRange range, final int listedCount, final int missingCount,
            final List<InvoiceMetadata> missingInvoices, final String dateNotAvailableLabel,
            final Function<InvoiceMetadata, String> invoiceVerificationLinkResolver) {
        // Null bounds render as empty strings, so the intro still formats.
        String fromUtc = formatUtcDateTime(range.getFromInclusive());
        String toUtc = formatUtcDateTime(range.getToInclusive());
        // Counts are passed as strings so MessageFormat does not apply locale grouping, e.g. 1234
        // stays "1234" rather than "1,234".
        String sectionIntro = MessageFormat.format(msg("missingReportMeta"), configId, nip, subjectTypeKey, fromUtc,
                toUtc, Integer.toString(listedCount), Integer.toString(missingCount));
        List<MissingInvoiceMailRow> rows = new ArrayList<>(missingInvoices.size());
        String linkOpenText = msg("mailLinkOpen");
        for (InvoiceMetadata invoice : missingInvoices) {
            rows.add(toMailRow(invoice, dateNotAvailableLabel, linkOpenText, invoiceVerificationLinkResolver));
        }
        sectionTemplateModels.add(toSectionTemplateModel(sectionIntro, rows));
        // Only the first finding per configuration fixes the NIP and range shown in the banner;
        // later findings for the same configId with a different range only add to the total.
        pwflNipByConfigId.putIfAbsent(configId, nip);
        pwflRangeByConfigId.putIfAbsent(configId, range);
        // Totals sum across all findings for a configuration, e.g. two subject types missing 3 and
        // 4 give 7. LinkedHashMap keeps the banner in first-seen order.
        pwflMissingTotalsByConfigId.merge(configId, missingCount, Integer::sum);
    }

    public void appendConfigurationFailure(String configId, String errorDetail) {
        failureMessages.add(MessageFormat.format(msg("configFailureBody"), configId, errorDetail));
        // Each failure yields both a full mail message and a short banner line, so the two lists
        // grow together.
        pwflFailureLines.add(MessageFormat.format(msg("configFailurePwflLine"), configId));
    }

    public boolean isEmpty() {
        // Banner data is not consulted; it only grows alongside these two lists, so an empty
        // report also has an empty banner.
        return sectionTemplateModels.isEmpty() && failureMessages.isEmpty();
    }

    public String getBody() {
        if (isEmpty()) {
            // An empty report renders nothing instead of a template with no sections.
            return "";
        }
        Map<String, Object> model = new HashMap<>();
        model.put("sections", sectionTemplateModels);
        model.put("failures", buildFailureTemplateModels());
        model.put("labels", buildTemplateLabels());
        StringWriter result = new StringWriter();
        try {
            mailBodyTemplate.process(model, result);
        } catch (TemplateException | IOException e) {
            // Rendering errors surface as unchecked exceptions to the caller.
            throw new IllegalStateException("Failed to render completeness notification mail body", e);
        }
        return result.toString();
    }

    private static Map<String, Object> toSectionTemplateModel(String sectionIntro, List<MissingInvoiceMailRow> rows) {
        Map<String, Object> wrapper = new HashMap<>(2);
        wrapper.put("sectionIntro", sectionIntro);
        wrapper.put("rows", buildRowTemplateModels(rows));
        return wrapper;
    }

    private static List<Map<String, String>> buildRowTemplateModels(List<MissingInvoiceMailRow> rows) {
        List<Map<String, String>> result = new ArrayList<>(rows.size());
        for (MissingInvoiceMailRow row : rows) {
            Map<String, String> rowModel = new HashMap<>(8);
            // Every value is defaulted to an empty string so the template never receives null.
            rowModel.put("ksefNumber", StringUtils.defaultString(row.getKsefNumber()));
            rowModel.put("displayDate", StringUtils.defaultString(row.getDisplayDate()));
            rowModel.put("nipsLine", StringUtils.defaultString(row.getNipsLine()));
            rowModel.put("netAmountDisplay", StringUtils.defaultString(row.getNetAmountDisplay()));
            rowModel.put("documentLinkHref", StringUtils.defaultString(row.getDocumentLinkHref()));
            rowModel.put("documentLinkText", StringUtils.defaultString(row.getDocumentLinkText()));
            result.add(rowModel);
        }
        return result;
    }

    private List<Map<String, String>> buildFailureTemplateModels() {
        List<Map<String, String>> result = new ArrayList<>(failureMessages.size());
        for (String failureMessage : failureMessages) {
            Map<String, String> failureModel = new HashMap<>(2);
            failureModel.put("formattedMessage", StringUtils.defaultString(failureMessage));
            result.add(failureModel);
        }
        return result;
    }

    private Map<String, String> buildTemplateLabels() {
        Map<String, String> labels = new HashMap<>();
        labels.put("colKsefNumber", msg("mailColKsefNumber"));
        labels.put("colDate", msg("mailColDate"));
        labels.put("colNips", msg("mailColNips"));
        labels.put("colNetAmount", msg("mailColNetAmount"));
        labels.put("colLink", msg("mailColLink"));
        return labels;
    }

    /** Missing-invoice totals per configuration plus short failure lines, followed by a details hint. */
    public String getPwflBannerBody() {
        StringBuilder bannerBodyBuilder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : pwflMissingTotalsByConfigId.entrySet()) {
            String configId = entry.getKey();
            VerifyKSeFImportCompletenessTimeRange range = pwflRangeByConfigId.get(configId);
            // Range is normally present because it is stored together with the total; the guard
            // keeps the line formattable regardless.
            String fromUtc = range != null ? formatUtcDateTime(range.getFromInclusive()) : "";
            String toUtc = range != null ? formatUtcDateTime(range.getToInclusive()) : "";
            appendBannerSegment(bannerBodyBuilder,
                    MessageFormat.format(msg("missingReportPwflLine"), configId,
                            StringUtils.defaultString(pwflNipByConfigId.get(configId)),
                            Integer.toString(entry.getValue()), fromUtc, toUtc));
        }
        for (String failureLine : pwflFailureLines) {
            appendBannerSegment(bannerBodyBuilder, failureLine);
        }
        // The details hint is added only when at least one segment exists, so an empty banner
        // stays empty.
        if (bannerBodyBuilder.length() == 0) {
            return "";
        }
        return bannerBodyBuilder + " " + msg("pwflDetailsHint");
    }

    private static void appendBannerSegment(StringBuilder bannerBodyBuilder, String segment) {
        // Segments are joined with single spaces, with none before the first.
        if (bannerBodyBuilder.length() != 0) {
            bannerBodyBuilder.append(" ");
        }
        bannerBodyBuilder.append(segment);
    }

    private static MissingInvoiceMailRow toMailRow(
            final InvoiceMetadata invoiceMetadata,
            final String dateNotAvailableLabel,
            final String linkOpenText,
            final Function<InvoiceMetadata, String> invoiceVerificationLinkResolver) {
        String ksef = StringUtils.defaultString(invoiceMetadata.getKsefNumber());
        String datePart = resolveDisplayDate(invoiceMetadata, dateNotAvailableLabel);
        String nips = formatNipsLine(invoiceMetadata);
        String net = formatNetAmount(invoiceMetadata);
        // Without a resolver or with a blank resolved URL, the link points to "#" and shows the
        // date-not-available label as its text.
        String href = FALLBACK_DOCUMENT_LINK_HREF;
        String linkText = dateNotAvailableLabel;
        if (invoiceVerificationLinkResolver != null) {
            String built = invoiceVerificationLinkResolver.apply(invoiceMetadata);
            if (StringUtils.isNotBlank(built)) {
                href = built;
                linkText = linkOpenText;
            }
        }
        return new MissingInvoiceMailRow(ksef, datePart, nips, net, href, linkText);
    }

    /** Invoicing date, then permanent storage date (as UTC day), then issue date; otherwise the fallback label. */
    private static String resolveDisplayDate(InvoiceMetadata invoiceMetadata, String dateNotAvailableLabel) {
        // Instant-based dates are converted to UTC before taking the day, so the calendar date
        // does not depend on the server zone.
        if (invoiceMetadata.getInvoicingDate() != null) {
            return ISO_DATE.format(invoiceMetadata.getInvoicingDate().atZoneSameInstant(ZoneOffset.UTC).toLocalDate());
        }
        if (invoiceMetadata.getPermanentStorageDate() != null) {
            return ISO_DATE.format(invoiceMetadata.getPermanentStorageDate()
                    .atZoneSameInstant(ZoneOffset.UTC)
                    .toLocalDate());
        }
        if (invoiceMetadata.getIssueDate() != null) {
            // The issue date is printed by its own toString.
            return invoiceMetadata.getIssueDate().toString();
        }
        return dateNotAvailableLabel;
    }

    private static String formatNipsLine(InvoiceMetadata invoiceMetadata) {
        String sellerNip = "";
        InvoiceMetadataSeller seller = invoiceMetadata.getSeller();
        if (seller != null && StringUtils.isNotBlank(seller.getNip())) {
            sellerNip = seller.getNip().trim();
        }
        String buyerPart = "";
        InvoiceMetadataBuyer buyer = invoiceMetadata.getBuyer();
        if (buyer != null) {
            InvoiceBuyerIdentifier identifier = buyer.getIdentifier();
            if (identifier != null && StringUtils.isNotBlank(identifier.getValue())) {
                buyerPart = identifier.getValue().trim();
            }
        }
        // Seller and buyer identifiers are trimmed; with both present the line is "seller /
        // buyer", otherwise whichever exists, or empty.
        if (StringUtils.isBlank(sellerNip)) {
            return StringUtils.defaultString(buyerPart);
        }
        if (StringUtils.isBlank(buyerPart)) {
            return sellerNip;
        }
        return sellerNip + " / " + buyerPart;
    }

    private static String formatNetAmount(InvoiceMetadata invoiceMetadata) {
        Double net = invoiceMetadata.getNetAmount();
        if (net == null) {
            return "";
        }
        String currency = StringUtils.trimToEmpty(invoiceMetadata.getCurrency());
        if (StringUtils.isBlank(currency)) {
            // Net amount uses Double.toString, e.g. 1500.0 prints as "1500.0" and very large
            // values may use exponent notation.
            return net.toString();
        }
        return net + " " + currency;
    }

    private static String formatUtcDateTime(Date date) {
        if (date == null) {
            return "";
        }
        // Banner and section times are always shown in UTC, e.g. "2024-01-31 23:00", regardless of
        // server zone.
        return PWFL_UTC_DATE_TIME.format(date.toInstant());
    }

    @Getter
    @AllArgsConstructor
    private static class MissingInvoiceMailRow {
        String ksefNumber;
        String displayDate;
        String nipsLine;
        String netAmountDisplay;
        String documentLinkHref;
        String documentLinkText;
    }
}
