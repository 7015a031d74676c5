package com.valdador.plugin.plusksef.scheduledtask.verifyksefimportcompleteness;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the configured end-date text into an instant: CURRENT_DATE, CURRENT_DATE-Nh, or a strict
 * local date-time in the server zone.
 */
public final class VerificationEndDateResolver {

    public static final String CURRENT_DATE = "CURRENT_DATE";

    /**
     * Only whole-hour offsets with the letter h or H are accepted, e.g. "CURRENT_DATE-6h" gives
     * six hours before now.
     */
    private static final Pattern CURRENT_DATE_PATTERN = Pattern.compile("^CURRENT_DATE(?:-(\\d+)[hH])?$");

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);

    private VerificationEndDateResolver() {
    }

    public static Instant resolve(String raw, Instant currentInstant) {
        return resolve(raw, currentInstant, ZoneId.systemDefault());
    }

    public static Instant resolve(String raw, Instant currentInstant, ZoneId serverZoneId) {
        // Blank or null input means the current instant.
        String value = StringUtils.defaultIfBlank(raw, CURRENT_DATE).trim();
        Matcher matcher = CURRENT_DATE_PATTERN.matcher(value);
        if (matcher.matches()) {
            String hoursOffset = matcher.group(1);
            return hoursOffset == null
                    ? currentInstant
                    : currentInstant.minus(Long.parseLong(hoursOffset), ChronoUnit.HOURS);
        }
        // Anything else starting with CURRENT_DATE, such as "CURRENT_DATE+2h", is rejected rather
        // than parsed as a date.
        if (value.startsWith(CURRENT_DATE)) {
            throw new IllegalArgumentException("Invalid CURRENT_DATE offset: " + value);
        }
        try {
            // Strict resolving with uuuu rejects impossible dates such as 2023-02-30;
            // daylight-saving gaps shift to a valid local time.
            return LocalDateTime.parse(value, DATE_TIME_FORMATTER)
                    .atZone(serverZoneId)
                    .toInstant();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid verification end date: " + value, e);
        }
    }
}
