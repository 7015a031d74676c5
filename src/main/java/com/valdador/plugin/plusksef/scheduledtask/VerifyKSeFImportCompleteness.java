/*
 * Checks, for each configured KSeF connection, that every invoice KSeF lists for a UTC window and
 * the chosen subject roles has been imported, then sends a report of the gaps by e-mail, in-app
 * notification or both. execute validates the parameters and resolves the window. In datasource
 * mode it also loads the set of known numbers, once for all configurations. It then runs
 * processConfig for each distinct config id, which authenticates, pages through KSeF metadata per
 * subject type and compares the listed numbers with the import tables or that set. Findings and
 * per-config failures collect in one shared report and summary, and the report is sent once, after
 * every config has run. Any failure outside the per-config loop ends the run with a plain-text
 * e-mail alert instead.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.plusksef.Categories;
import com.valdador.plugin.plusksef.api.v2.services.KSeFServiceApiV2;
import com.valdador.plugin.plusksef.configuration.dto.KsefImportConfig;
import com.valdador.plugin.plusksef.configuration.service.ConfigurationService;
import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;
import com.valdador.plugin.plusksef.document.service.KSeFQrURLGenerator;
import com.valdador.plugin.plusksef.i18n.PlusKsefTranslator;
import com.valdador.plugin.plusksef.scheduledtask.summary.VerifyKSeFImportCompletenessSummary;
import com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness.CompareWith;
import com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness.CompletenessDatasourceNumbersLoader;
import com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness.DatasourceSubjectSelectionValidator;
import com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness.KsefImportCompletenessReport;
import com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness.NotificationChannel;
import com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness.VerificationEndDateResolver;
import com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness.VerifyKSeFImportCompletenessTimeRange;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.notification.NotificationService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;

import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;

/**
 * Scheduled task: lists invoices in the KSeF API v2 for a calendar window and subject role,
 * then checks each invoice's KSeF reference number against either internal import tables
 * or values returned by a datasource.
 * <p>
 * The window runs from {@code (verification end UTC date − timeRange)} at 00:00 UTC through
 * {@code verification end + 1 hour} (UTC), where the verification end is resolved from {@code verifyToDate}.
 * <ul>
 *   <li>{@code compareWith = INTERNAL_TABLES} — compare against the internal import tables.</li>
 *   <li>{@code compareWith = DATASOURCE} — compare against the column identified by
 *       {@code ksefNumberOutputFieldId} of the selected datasource.</li>
 * </ul>
 * Multiple configurations are supported via comma-separated {@code configIds}.
 */
@ScheduledTask
@ScheduledTaskScript("dist/plusksef/scheduledtasks/VerifyKSeFImportCompleteness/dynamic-form.js")
public class VerifyKSeFImportCompleteness extends AbstractAdvancedTask {

	private static final Logger log = LoggerFactory.getLogger(VerifyKSeFImportCompleteness.class);

	private static final String ID = "plusksef.scheduledTask.VerifyKSeFImportCompleteness";
	/**
	 * Rows requested per metadata page; the page index, not a row offset, advances between
	 * requests.
	 */
	private static final int QUERY_INVOICE_PAGE_SIZE = 250;
	/**
	 * Pause before fetching each further page, applied only while KSeF reports more pages; three
	 * pages cost two pauses, ten seconds in all.
	 */
	private static final long SLEEP_BETWEEN_QUERY_PAGES_MS = 5000L;

	/**
	 * Message key prefixes; each lookup appends a suffix such as "combinedReportTitle" and
	 * resolves it in the notification locale.
	 */
	private static final String NOTIFICATION_MESSAGE_KEY_PREFIX = ID + ".notification.";
	private static final String TIME_RANGE_MESSAGE_KEY_PREFIX = ID + ".timeRange.";
	private static final String VALIDATION_MESSAGE_KEY_PREFIX = ID + ".validation.";

	/**
	 * Also used to split configIds, not only the recipient group names.
	 */
	private static final String GROUPS_NAME_SEPARATOR = ",";

	private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

	/**
	 * The zone is required because the formatter is applied to Instants, which carry no calendar
	 * fields of their own.
	 */
	private static final DateTimeFormatter UTC_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneOffset.UTC);

	@Autowired
	private KSeFServiceApiV2 kSeFServiceApiV2;

	@Autowired
	private ConfigurationService configService;

	@Autowired
	private ImportedDocumentTableService importedDocumentTableService;

	@Autowired
	private UserGroupFinder userGroupFinder;

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private EmailService emailService;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private KSeFQrURLGenerator kSeFQrURLGenerator;

	@Autowired
	private CompletenessDatasourceNumbersLoader completenessDatasourceNumbersLoader;

	/**
	 * Declares the task's parameters with these defaults: a 30-day range, the current date as the
	 * end, internal tables as the comparison, SUBJECT2 as the only subject, e-mail as the channel
	 * and PL as the language. configIds and recipientGroupNames have no default and are not marked
	 * optional, while the datasource parameters are optional because only datasource mode reads
	 * them.
	 */
	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder
				.id(ID)
				.name(ID + ".name")
				.description(ID + ".desc")
				.category(Categories.KSEF)
				.parameter()
				.id("configIds")
				.name(ID + ".param.configIds.name")
				.description(ID + ".param.configIds.desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("timeRange")
				.name(ID + ".param.timeRange.name")
				.description(ID + ".param.timeRange.desc")
				.type(Types.INTEGER)
				.defaultValue(30)
				.create()
				.parameter()
				.id("verifyToDate")
				.name(ID + ".param.verifyToDate.name")
				.description(ID + ".param.verifyToDate.desc")
				.type(Types.STRING)
				.defaultValue(VerificationEndDateResolver.CURRENT_DATE)
				.create()
				.parameter()
				.id("compareWith")
				.name(ID + ".param.compareWith.name")
				.description(ID + ".param.compareWith.desc")
				.type(Types.STRING)
				.defaultValue(CompareWith.INTERNAL_TABLES.name())
				.create()
				.parameter()
				.id("datasourceId")
				.name(ID + ".param.datasourceId.name")
				.description(ID + ".param.datasourceId.desc")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("datasourceParameters")
				.name(ID + ".param.datasourceParameters.name")
				.description(ID + ".param.datasourceParameters.desc")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("ksefNumberOutputFieldId")
				.name(ID + ".param.ksefNumberOutputFieldId.name")
				.description(ID + ".param.ksefNumberOutputFieldId.desc")
				.type(Types.STRING)
				.optional()
				.create()
				.parameter()
				.id("includeSubject1")
				.name(ID + ".param.includeSubject1.name")
				.description(ID + ".param.includeSubject1.desc")
				.type(Types.BOOLEAN)
				.defaultValue("false")
				.create()
				.parameter()
				.id("includeSubject2")
				.name(ID + ".param.includeSubject2.name")
				.description(ID + ".param.includeSubject2.desc")
				.type(Types.BOOLEAN)
				.defaultValue("true")
				.create()
				.parameter()
				.id("includeSubject3")
				.name(ID + ".param.includeSubject3.name")
				.description(ID + ".param.includeSubject3.desc")
				.type(Types.BOOLEAN)
				.defaultValue("false")
				.create()
				.parameter()
				.id("recipientGroupNames")
				.name(ID + ".param.recipientGroupNames.name")
				.description(ID + ".param.recipientGroupNames.desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("notificationChannel")
				.name(ID + ".param.notificationChannel.name")
				.description(ID + ".param.notificationChannel.desc")
				.type(Types.STRING)
				.defaultValue(NotificationChannel.MAIL.name())
				.create()
				.parameter()
				.id("notificationLanguage")
				.name(ID + ".param.notificationLanguage.name")
				.description(ID + ".param.notificationLanguage.desc")
				.type(Types.STRING)
				.defaultValue("PL")
				.create();
	}

	/**
	 * Returns the built summary on every path, including global failure, so the run reports counts
	 * of listed and missing invoices, notifications, warnings and errors instead of throwing.
	 */
	public String execute(
			@Param String configIds,
			@Param int timeRange,
			@Param String verifyToDate,
			@Param String compareWith,
			@Param String datasourceId,
			@Param String datasourceParameters,
			@Param String ksefNumberOutputFieldId,
			@Param boolean includeSubject1,
			@Param boolean includeSubject2,
			@Param boolean includeSubject3,
			@Param String recipientGroupNames,
			@Param String notificationChannel,
			@Param String notificationLanguage,
			org.apache.log4j.Logger logger) {

		VerifyKSeFImportCompletenessSummary summary = new VerifyKSeFImportCompletenessSummary();

		// Resolved before the try so that the global alert in the catch can still use it; an
		// unknown language falls back to Polish rather than failing.
		Locale notificationLocale = resolveNotificationLocaleForMessages(notificationLanguage, logger);

		try {
			// Every parse and validation step up to the window assertion throws on bad input, and
			// the outer catch turns that into an error count plus a global alert.
			NotificationChannel channel = NotificationChannel.parse(notificationChannel, notificationLocale);
			CompareWith parsedCompareWith = CompareWith.parse(compareWith);
			validateDatasourceParameters(parsedCompareWith, datasourceId, ksefNumberOutputFieldId, notificationLocale);
			DatasourceSubjectSelectionValidator.validate(
					parsedCompareWith,
					includeSubject1,
					includeSubject2,
					includeSubject3,
					PlusKsefTranslator.getMessage(VALIDATION_MESSAGE_KEY_PREFIX + "exactlyOneSubjectRequired", notificationLocale));
			// Resolved against Instant.now(), so the default "current date" setting gives a window
			// that ends one hour after the moment the task runs.
			Instant verificationEndInstant = resolveVerificationEndInstant(verifyToDate, notificationLocale);
			VerifyKSeFImportCompletenessTimeRange parsedVerificationUtcTimeRange = buildVerificationUtcTimeRange(
					timeRange,
					verificationEndInstant,
					notificationLocale);
			for (String warningLine : parsedVerificationUtcTimeRange.getWarnings()) {
				logger.warn(warningLine);
				summary.increaseWarningsLogged();
				summary.appendNote(warningLine);
			}
			// Rejects a window whose start falls after its end.
			Assert.isTrue(
					!parsedVerificationUtcTimeRange.getFromInclusive().after(parsedVerificationUtcTimeRange.getToInclusive()),
					notificationMessage(notificationLocale, "assertDateRangeOrder"));

			logger.info(
					"Verification UTC time range: fromInclusive=" + UTC_DATE_TIME.format(parsedVerificationUtcTimeRange.getFromInclusive().toInstant())
							+ ", toInclusive=" + UTC_DATE_TIME.format(parsedVerificationUtcTimeRange.getToInclusive().toInstant()));

			// With no subject role selected the run ends here with an empty summary, before any
			// configuration is read or KSeF is contacted, and nothing is sent.
			if (!includeSubject1 && !includeSubject2 && !includeSubject3) {
				logger.debug("No subject type selected; skipping verification");
				return summary.buildSummary();
			}

			// The order of this list fixes the order in which subjects are queried and reported
			// for each configuration: SUBJECT1, then SUBJECT2, then SUBJECT3.
			List<InvoiceQuerySubjectType> subjectTypes = new ArrayList<>();
			if (includeSubject1) {
				subjectTypes.add(InvoiceQuerySubjectType.SUBJECT1);
			}
			if (includeSubject2) {
				subjectTypes.add(InvoiceQuerySubjectType.SUBJECT2);
			}
			if (includeSubject3) {
				subjectTypes.add(InvoiceQuerySubjectType.SUBJECT3);
			}

			// Trimmed, blank entries dropped and duplicates removed, so "a, b,,a" runs a and b
			// once each. A null configIds throws here and lands in the outer catch.
			List<String> configIdList = Arrays.stream(configIds.split(GROUPS_NAME_SEPARATOR))
					.map(String::trim)
					.filter(StringUtils::isNotBlank)
					.distinct()
					.collect(Collectors.toList());

			// The set stays empty in internal-tables mode, where findMissingReferenceNumbers never
			// reads it. In datasource mode it is loaded once and shared by every configuration and
			// subject.
			Set<String> datasourceNumbers = Collections.emptySet();
			if (parsedCompareWith == CompareWith.DATASOURCE) {
				datasourceNumbers = completenessDatasourceNumbersLoader.load(
						datasourceId,
						datasourceParameters,
						ksefNumberOutputFieldId,
						logger);
			}

			KsefImportCompletenessReport completenessReport = new KsefImportCompletenessReport(notificationLocale);

			for (String configId : configIdList) {
				// A failure here is isolated to one configuration: it is logged, counted and
				// recorded in the report, and the remaining configs still run.
				try {
					processConfig(
							configId,
							parsedVerificationUtcTimeRange,
							subjectTypes,
							parsedCompareWith,
							datasourceNumbers,
							completenessReport,
							notificationLocale,
							summary,
							logger);
				} catch (Exception e) {
					logger.error("Verification failed for config " + configId, e);
					summary.increaseErrors();
					completenessReport.appendConfigurationFailure(configId, buildSafeErrorDetail(e));
				}
			}

			// The report is sent when it holds missing-invoice findings or configuration failures;
			// a run with no gaps and no errors sends nothing.
			if (!completenessReport.isEmpty()) {
				String pwflTitle = notificationMessage(notificationLocale, "combinedReportTitle");
				// Uses the missing count summed over all configurations so far.
				String mailSubject = buildMailSubjectForCompletenessReport(summary, notificationLocale);
				sendRecipientNotifications(
						recipientGroupNames,
						channel,
						pwflTitle,
						mailSubject,
						completenessReport.getBody(),
						completenessReport.getPwflBannerBody(),
						true,
						summary,
						notificationLocale,
						logger);
			}

			return summary.buildSummary();
		} catch (Exception e) {
			logger.error("Global verification failure in VerifyKSeFImportCompleteness task", e);
			summary.increaseErrors();
			sendGlobalAlert(recipientGroupNames, buildSafeErrorDetail(e), summary, notificationLocale, logger);
			return summary.buildSummary();
		}
	}

	/**
	 * Maps the language parameter to a locale. A value other than blank, EN or PL is logged as a
	 * warning, written in Polish because no valid locale exists yet, and Polish is used.
	 */
	private Locale resolveNotificationLocaleForMessages(String notificationLanguage, org.apache.log4j.Logger logger) {
		Locale locale = resolveNotificationLocale(notificationLanguage);
		if (locale == null) {
			Locale polishLocale = Locale.forLanguageTag("pl");
			logger.warn(
					MessageFormat.format(
							PlusKsefTranslator.getMessage(NOTIFICATION_MESSAGE_KEY_PREFIX + "invalidNotificationLanguage", polishLocale),
							StringUtils.trimToEmpty(notificationLanguage))
							+ PlusKsefTranslator.getMessage(NOTIFICATION_MESSAGE_KEY_PREFIX + "languageFallbackHint", polishLocale));
			return polishLocale;
		}
		return locale;
	}

	private static String notificationMessage(Locale locale, String messageKeySuffix) {
		return PlusKsefTranslator.getMessage(NOTIFICATION_MESSAGE_KEY_PREFIX + messageKeySuffix, locale);
	}

	/**
	 * Only datasource mode needs these parameters: a blank datasource id or output field id stops
	 * the run before any KSeF call, with a localized message.
	 */
	private static void validateDatasourceParameters(
			CompareWith compareWith,
			String datasourceId,
			String outputFieldId,
			Locale locale) {

		if (compareWith != CompareWith.DATASOURCE) {
			return;
		}
		if (StringUtils.isBlank(datasourceId)) {
			throw new IllegalArgumentException(
					PlusKsefTranslator.getMessage(VALIDATION_MESSAGE_KEY_PREFIX + "datasourceIdRequired", locale));
		}
		if (StringUtils.isBlank(outputFieldId)) {
			throw new IllegalArgumentException(
					PlusKsefTranslator.getMessage(VALIDATION_MESSAGE_KEY_PREFIX + "ksefNumberOutputFieldIdRequired", locale));
		}
	}

	/**
	 * Any RuntimeException from the resolver is rewrapped with a localized message that quotes the
	 * trimmed input and keeps the cause, so the global alert shows which value was rejected.
	 */
	private static Instant resolveVerificationEndInstant(String verifyToDate, Locale locale) {
		try {
			return VerificationEndDateResolver.resolve(verifyToDate, Instant.now());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(
					MessageFormat.format(
							PlusKsefTranslator.getMessage(TIME_RANGE_MESSAGE_KEY_PREFIX + "invalidVerifyToDate", locale),
							StringUtils.trimToEmpty(verifyToDate)),
					e);
		}
	}

	/**
	 * From {@code (reference UTC calendar date minus daysBack)} at start of that day inclusive through
	 * {@code reference instant + 1 hour} UTC.
	 */
	private static VerifyKSeFImportCompletenessTimeRange buildVerificationUtcTimeRange(
			int daysBack,
			Instant referenceInstant,
			Locale locale) {

		// A range below one day is rejected, so the window always starts at least one whole UTC
		// day before the end date.
		if (daysBack < 1) {
			throw new IllegalArgumentException(
					PlusKsefTranslator.getMessage(TIME_RANGE_MESSAGE_KEY_PREFIX + "countLessThanOne", locale));
		}
		// The start is truncated to midnight but the end is not. An end at 14:20 UTC on day D with
		// daysBack 30 gives D−30 00:00 UTC through D 15:20 UTC.
		ZonedDateTime referenceDateTime = ZonedDateTime.ofInstant(referenceInstant, ZoneOffset.UTC);
		LocalDate referenceLocalDate = referenceDateTime.toLocalDate();

		LocalDate fromLocalDate = referenceLocalDate.minusDays(daysBack);
		ZonedDateTime fromZonedDateTime = fromLocalDate.atStartOfDay(ZoneOffset.UTC);

		ZonedDateTime toZonedDateTime = referenceDateTime.plus(1, ChronoUnit.HOURS);
		Date fromInclusive = Date.from(fromZonedDateTime.toInstant());
		Date toInclusive = Date.from(toZonedDateTime.toInstant());

		// Built with an empty warning list, so execute's warning loop logs nothing for windows
		// built here.
		return new VerifyKSeFImportCompletenessTimeRange(fromInclusive, toInclusive, Collections.emptyList());
	}

	/**
	 * Returns null only for a non-blank value other than EN or PL (any case); blank means Polish.
	 * The caller uses the null to log the fallback warning.
	 */
	private static Locale resolveNotificationLocale(String raw) {
		if (StringUtils.isBlank(raw)) {
			return Locale.forLanguageTag("pl");
		}
		String token = raw.trim();
		if ("EN".equalsIgnoreCase(token)) {
			return Locale.ENGLISH;
		}
		if ("PL".equalsIgnoreCase(token)) {
			return Locale.forLanguageTag("pl");
		}
		return null;
	}

	/**
	 * Runs one configuration. It reads the config, builds a client, gets one access token and
	 * reuses it for every subject type. Any exception propagates so that execute records the
	 * failure for this config id.
	 */
	private void processConfig(
			String configId,
			VerifyKSeFImportCompletenessTimeRange parsedVerificationUtcTimeRange,
			List<InvoiceQuerySubjectType> subjectTypes,
			CompareWith compareWith,
			Set<String> datasourceNumbers,
			KsefImportCompletenessReport completenessReport,
			Locale notificationLocale,
			VerifyKSeFImportCompletenessSummary summary,
			org.apache.log4j.Logger logger) throws Exception {

		logger.debug("Verifying import completeness for config: " + configId);

		KsefImportConfig config = configService.readConfigurationFromPCM(configId);
		KSeFClient ksefClient = kSeFServiceApiV2.initKsefClient(
				config.getKsefUrl(),
				config.getKsefSuffixUri(),
				config.getKsefQrUri());

		String accessToken = kSeFServiceApiV2.getAuthTokens(ksefClient, config).getAccessToken();

		for (InvoiceQuerySubjectType subjectType : subjectTypes) {
			Map<String, InvoiceMetadata> listedInvoices = collectMetadataFromKsef(
					ksefClient,
					accessToken,
					parsedVerificationUtcTimeRange.getFromInclusive(),
					parsedVerificationUtcTimeRange.getToInclusive(),
					subjectType);
			// Counts every listed invoice, whether or not it turns out to be missing.
			summary.increaseKsefInvoicesListed(listedInvoices.size());

			String subjectTypeKey = subjectType.name();
			// Yields the subset of listed numbers not found in the chosen source; the next loop
			// maps them back to their metadata.
			Set<String> missingReferenceNumbers = findMissingReferenceNumbers(
					listedInvoices.keySet(),
					subjectTypeKey,
					compareWith,
					datasourceNumbers);

			List<InvoiceMetadata> missing = new ArrayList<>();
			// Iterates the listed map rather than the returned set, so only numbers KSeF actually
			// listed can be reported.
			for (Map.Entry<String, InvoiceMetadata> listedEntry : listedInvoices.entrySet()) {
				if (missingReferenceNumbers.contains(listedEntry.getKey())) {
					missing.add(listedEntry.getValue());
				}
			}
			// Sorted by KSeF number so the log and the report list invoices in a stable order,
			// whatever order the two metadata passes returned them in.
			missing.sort(Comparator.comparing(InvoiceMetadata::getKsefNumber,
					Comparator.nullsLast(String::compareTo)));
			// A subject with nothing missing adds nothing to the report and sends no notification
			// for itself.
			if (missing.isEmpty()) {
				logger.debug(String.format(
						"No missing invoices for configId=%s, subject=%s (listed=%d).",
						configId,
						subjectTypeKey,
						listedInvoices.size()));
				continue;
			}

			summary.increaseMissingInvoices(missing.size());

			String detailBlock = buildMissingLines(missing, notificationMessage(notificationLocale, "dateNotAvailable"));
			logger.warn(String.format(
					"Missing %d KSeF invoice(s) for configId=%s, NIP=%s, subject=%s, compareWith=%s. Details:%n%s",
					missing.size(),
					configId,
					config.getNip(),
					subjectTypeKey,
					compareWith,
					detailBlock));

			// Gives the report a way to turn each missing invoice into a verification URL or null,
			// using this config's QR base URI.
			Function<InvoiceMetadata, String> verificationLinkResolver = meta ->
					tryBuildInvoiceVerificationLinkForCompletenessMail(config.getKsefQrUri(), meta, logger);

			completenessReport.appendMissingFinding(
					configId,
					config.getNip(),
					subjectTypeKey,
					parsedVerificationUtcTimeRange,
					listedInvoices.size(),
					missing.size(),
					missing,
					notificationMessage(notificationLocale, "dateNotAvailable"),
					verificationLinkResolver);
		}
	}

	/**
	 * The set is copied because removeAll on the map's key set view would also delete entries from
	 * listedInvoices. For example, listed {A,B,C} against datasource numbers {B} returns {A,C}.
	 */
	private Set<String> findMissingReferenceNumbers(
			Set<String> listedReferenceNumbers,
			String subjectType,
			CompareWith compareWith,
			Set<String> datasourceNumbers) {

		Set<String> listedNumbers = new HashSet<>(listedReferenceNumbers);
		// In internal-tables mode the import service decides what is missing, per subject type
		// name, and the datasource set is ignored.
		if (compareWith == CompareWith.INTERNAL_TABLES) {
			return importedDocumentTableService.findMissingKsefReferenceNumbersAmong(listedNumbers, subjectType);
		}

		listedNumbers.removeAll(datasourceNumbers);
		return listedNumbers;
	}

	/**
	 * Queries each subject twice, first with withAttachment true and then false, merging both into
	 * one map keyed by KSeF number. An invoice seen in both passes is kept once, in its first
	 * position, holding the row from the second pass.
	 */
	private Map<String, InvoiceMetadata> collectMetadataFromKsef(
			KSeFClient ksefClient,
			String accessToken,
			Date from,
			Date to,
			InvoiceQuerySubjectType subjectType) throws Exception {

		Map<String, InvoiceMetadata> byNumber = new LinkedHashMap<>();
		collectMetadataPages(ksefClient, accessToken, from, to, subjectType, true, byNumber);
		collectMetadataPages(ksefClient, accessToken, from, to, subjectType, false, byNumber);
		return byNumber;
	}

	private void collectMetadataPages(
			KSeFClient ksefClient,
			String accessToken,
			Date from,
			Date to,
			InvoiceQuerySubjectType subjectType,
			boolean withAttachment,
			Map<String, InvoiceMetadata> sink) throws Exception {

		// Counts pages from zero and stops on the first response whose hasMore is false.
		int pageOffset = 0;
		while (true) {
			QueryInvoiceMetadataResponse response = kSeFServiceApiV2.getInvoiceMetadata(
					ksefClient,
					accessToken,
					from,
					to,
					QUERY_INVOICE_PAGE_SIZE,
					pageOffset,
					subjectType,
					withAttachment);
			for (InvoiceMetadata row : response.getInvoices()) {
				// Rows without a KSeF number are dropped, since they could not be keyed or
				// compared.
				if (StringUtils.isNotBlank(row.getKsefNumber())) {
					sink.put(row.getKsefNumber(), row);
				}
			}
			pageOffset++;
			if (!response.getHasMore()) {
				break;
			}
			try {
				Thread.sleep(SLEEP_BETWEEN_QUERY_PAGES_MS);
			} catch (InterruptedException ie) {
				// Restores the interrupt flag before rethrowing, so the interruption aborts this
				// config and remains visible to the caller's thread.
				Thread.currentThread().interrupt();
				throw ie;
			}
		}
	}

	/**
	 * One line per missing invoice, each ending in a newline, for the warning log.
	 */
	private static String buildMissingLines(List<InvoiceMetadata> missing, String dateNotAvailableLabel) {
		StringBuilder sb = new StringBuilder();
		for (InvoiceMetadata m : missing) {
			sb.append(formatKsefLine(m, dateNotAvailableLabel)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Formats an entry as "number (yyyy-MM-dd)". It uses the invoicing date, else the permanent
	 * storage date, each converted to a UTC calendar date, else the localized "date not available"
	 * label; a null number becomes empty.
	 */
	private static String formatKsefLine(InvoiceMetadata invoiceMetadata, String dateNotAvailableLabel) {
		String ksefNumber = invoiceMetadata.getKsefNumber() != null ? invoiceMetadata.getKsefNumber() : "";
		String datePart;
		if (invoiceMetadata.getInvoicingDate() != null) {
			datePart = invoiceMetadata.getInvoicingDate().toInstant().atZone(ZoneOffset.UTC).toLocalDate().format(ISO_DATE);
		} else if (invoiceMetadata.getPermanentStorageDate() != null) {
			datePart = invoiceMetadata.getPermanentStorageDate().toInstant().atZone(ZoneOffset.UTC).toLocalDate().format(ISO_DATE);
		} else {
			datePart = dateNotAvailableLabel;
		}
		return ksefNumber + " (" + datePart + ")";
	}

	/**
	 * Picks a subject from the run-wide missing count: zero, as when only configuration failures
	 * were reported, gives the plain report title; one gives the singular form; more gives a
	 * formatted plural that includes the count.
	 */
	private static String buildMailSubjectForCompletenessReport(VerifyKSeFImportCompletenessSummary summary,
			Locale notificationLocale) {
		int missing = summary.getMissingInvoices();
		if (missing <= 0) {
			return PlusKsefTranslator.getMessage(NOTIFICATION_MESSAGE_KEY_PREFIX + "combinedReportTitle", notificationLocale);
		}
		if (missing == 1) {
			return PlusKsefTranslator.getMessage(NOTIFICATION_MESSAGE_KEY_PREFIX + "mailSubjectOneMissingInvoice", notificationLocale);
		}
		return MessageFormat.format(
				PlusKsefTranslator.getMessage(NOTIFICATION_MESSAGE_KEY_PREFIX + "mailSubjectMissingInvoices", notificationLocale),
				missing);
	}

	private void sendRecipientNotifications(
			String recipientGroupNames,
			NotificationChannel channel,
			String pwflTitle,
			String mailSubject,
			String mailBody,
			String pwflBannerBody,
			boolean mailBodyIsHtml,
			VerifyKSeFImportCompletenessSummary summary,
			Locale notificationLocale,
			org.apache.log4j.Logger logger) {

		// Groups are resolved only to check that at least one named group exists; with none,
		// nothing is sent and the run counts an error.
		List<UserGroup> groups = resolveUserGroups(recipientGroupNames);
		if (groups.isEmpty()) {
			logger.warn(notificationMessage(notificationLocale, "recipientGroupsEmptyLog"));
			summary.increaseErrors();
			return;
		}

		boolean wantMail = channel == NotificationChannel.MAIL || channel == NotificationChannel.BOTH;
		if (wantMail) {
			// E-mails are addressed by the parsed group names, not by the resolved group objects,
			// so a name that did not resolve is still passed to the user lookup.
			List<String> groupNameTokens = parseGroupNames(recipientGroupNames);
			try {
				// Counts one notification per distinct address, not per message, so one mail to
				// five people adds five.
				int mailsSent = sendMailToGroups(mailSubject, mailBody, groupNameTokens, mailBodyIsHtml, notificationLocale);
				for (int m = 0; m < mailsSent; m++) {
					summary.increaseNotificationsSent();
				}
			} catch (MessagingException e) {
				logger.error(notificationMessage(notificationLocale, "mailSendFailedLog"), e);
				summary.increaseErrors();
			}
		}
		if (channel == NotificationChannel.PWFL || channel == NotificationChannel.BOTH) {
			// Each user once, though they may be in several of the groups; counted like the e-mails.
			Set<String> notifiedUsernames = new HashSet<>();
			for (User user : userFinder.findByGroups(parseGroupNames(recipientGroupNames))) {
				if (notifiedUsernames.add(user.getUsername())) {
					notificationService.send(user, pwflTitle, pwflBannerBody);
					summary.increaseNotificationsSent();
				}
			}
		}

	}

	/**
	 * Collects trimmed, non-blank addresses in user order, removing duplicates, and sends them all
	 * a single message. It throws MessagingException when no address is left.
	 */
	private int sendMailToGroups(String subject, String body, List<String> groupNames, boolean isHtml,
			Locale notificationLocale) throws MessagingException {
		List<User> users = userFinder.findByGroups(groupNames);
		Set<String> emails = new LinkedHashSet<>();
		for (User user : users) {
			String mail = user.getEmail();
			if (StringUtils.isNotBlank(mail)) {
				emails.add(mail.trim());
			}
		}
		if (emails.isEmpty()) {
			throw new MessagingException(notificationMessage(notificationLocale, "mailNoRecipientsResolved"));
		}
		EmailMessage emailMessage = EmailMessage.builder()
				.recipients(emails)
				.subject(subject)
				.content(body)
				.isHtml(isHtml)
				.build();
		emailService.send(emailMessage);
		return emails.size();
	}

	/**
	 * Sends a plain-text e-mail; the error title serves as both subject and in-app title, and the
	 * body embeds the truncated error detail.
	 */
	private void sendGlobalAlert(
			String recipientGroupNames,
			String errorDetail,
			VerifyKSeFImportCompletenessSummary summary,
			Locale notificationLocale,
			org.apache.log4j.Logger logger) {

		String body = MessageFormat.format(notificationMessage(notificationLocale, "globalFailureBody"), errorDetail);
		String errorTitle = notificationMessage(notificationLocale, "errorTitle");
		// Global / failure alerts should not depend on the verification report's channel configuration.
		// If a failure happens (and a recipient group is configured), always attempt to notify by e-mail.
		sendRecipientNotifications(
				recipientGroupNames,
				NotificationChannel.MAIL,
				errorTitle,
				errorTitle,
				body,
				body,
				false,
				summary,
				notificationLocale,
				logger);
	}

	/**
	 * Names with no matching group are skipped silently, so a list of only unknown names yields an
	 * empty result.
	 */
	private List<UserGroup> resolveUserGroups(String recipientGroupNames) {
		List<UserGroup> groups = new ArrayList<>();
		for (String name : parseGroupNames(recipientGroupNames)) {
			UserGroup userGroup = userGroupFinder.findByName(name);
			if (userGroup != null) {
				groups.add(userGroup);
			}
		}
		return groups;
	}

	/**
	 * Returns an empty list for null or blank input, so callers can always iterate the result.
	 */
	private static List<String> parseGroupNames(String recipientGroupNames) {
		if (StringUtils.isBlank(recipientGroupNames)) {
			return Collections.emptyList();
		}
		return Arrays.stream(recipientGroupNames.split(GROUPS_NAME_SEPARATOR))
				.map(String::trim)
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.toList());
	}

	/**
	 * Returns null instead of throwing whenever a link cannot be made: blank QR base URI, missing
	 * metadata or hash, no usable date, or no seller NIP. Generator failures are logged,
	 * IllegalArgumentException by message only and other runtime errors with their stack trace.
	 */
	private String tryBuildInvoiceVerificationLinkForCompletenessMail(
			String ksefQrUri,
			InvoiceMetadata meta,
			org.apache.log4j.Logger logger) {

		if (StringUtils.isBlank(ksefQrUri) || meta == null || StringUtils.isBlank(meta.getInvoiceHash())) {
			return null;
		}
		LocalDate verificationDate = resolveInvoiceVerificationLocalDate(meta);
		if (verificationDate == null) {
			return null;
		}
		String issuerNip = issuerNipFromInvoiceMetadata(meta);
		if (StringUtils.isBlank(issuerNip)) {
			logger.debug("Skipping verification link: no seller (issuer) NIP in KSeF metadata for ksefNumber="
					+ meta.getKsefNumber());
			return null;
		}
		try {
			return kSeFQrURLGenerator.buildInvoiceVerificationUrlForApiV2(
					ksefQrUri.trim(),
					issuerNip.trim(),
					verificationDate,
					meta.getInvoiceHash().trim());
		} catch (IllegalArgumentException ex) {
			logger.warn("Could not build KSeF verification link for invoice number=" + meta.getKsefNumber() + ": " + ex.getMessage());
			return null;
		} catch (RuntimeException ex) {
			logger.warn("Could not build KSeF verification link for invoice number=" + meta.getKsefNumber(), ex);
			return null;
		}
	}

	/**
	 * Prefers the issue date, then the invoicing date, then the permanent storage date; this order
	 * differs from formatKsefLine, which never looks at the issue date.
	 */
	private static LocalDate resolveInvoiceVerificationLocalDate(InvoiceMetadata meta) {
		if (meta.getIssueDate() != null) {
			return meta.getIssueDate();
		}
		if (meta.getInvoicingDate() != null) {
			return meta.getInvoicingDate().toLocalDate();
		}
		if (meta.getPermanentStorageDate() != null) {
			return meta.getPermanentStorageDate().toLocalDate();
		}
		return null;
	}

	/**
	 * Only the seller's NIP is used, because the link is built for the invoice's issuer.
	 */
	private static String issuerNipFromInvoiceMetadata(InvoiceMetadata meta) {
		if (meta.getSeller() != null && !StringUtils.isBlank(meta.getSeller().getNip())) {
			return meta.getSeller().getNip().trim();
		}
		return null;
	}

	/**
	 * Detail is the exception's simple class name plus its message, such as
	 * "IllegalStateException: timeout", cut to its first 500 characters; a null message leaves
	 * only "Name: ".
	 */
	private static String buildSafeErrorDetail(Throwable e) {
		String type = e.getClass().getSimpleName();
		String msg = e.getMessage() != null ? e.getMessage() : "";
		String combined = type + ": " + msg;
		if (combined.length() > 500) {
			return combined.substring(0, 500);
		}
		return combined;
	}
}
