/*
 * Tests the VerifyKSeFImportCompleteness task. The task lists a buyer configuration's invoices in
 * KSeF over a time range and compares them with the archive's imported rows, or with the numbers a
 * datasource returns. It reports the missing ones by mail, host notification or both to users in
 * the recipient groups. start writes the users file and the datasource definition, sends two
 * invoices, and records only one of them as imported. Because the fixture is shared, each test
 * compares outbox and notification counts with values it reads at its own start.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import static com.valdador.plugin.plusksef.scheduledtask.ImportFixture.SELLER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.plusksef.db.service.ImportedDocumentTableService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ksef.KsefServer;

class VerifyKSeFImportCompletenessTest {

    /**
     * The NIP that receives the invoices and that the configuration "verify" is built on.
     */
    private static final String BUYER = "7777777777";

    private static ImportFixture f;
    private static String archived;
    private static String missing;

    @BeforeAll
    static void start() throws Exception {
        f = new ImportFixture("verifycompleteness", new KsefServer.Options().token(BUYER, "buyer-token"));
        f.config("verify", BUYER, "buyer-token", "V2");
        String home = System.getProperty("plusworkflow.home");
        // One user is in both listed groups, yet every mail and notification check expects each
        // user only once.
        Files.writeString(Paths.get(home, "users.json"), "{\"groups\":[\"KSEF\",\"ACCOUNTING\"],\"users\":["
                + "{\"username\":\"alice\",\"email\":\"alice@example.test\",\"groups\":[\"KSEF\"]},"
                + "{\"username\":\"bob\",\"email\":\"bob@example.test\",\"groups\":[\"KSEF\",\"ACCOUNTING\"]}]}");
        Files.createDirectories(Paths.get(home, "datasources"));
        // The SQL turns a comma-separated :numbers parameter into one row per number in column
        // ksef, so {"numbers":"a,b"} returns rows a and b.
        Files.writeString(Paths.get(home, "datasources", "erp.json"),
                "{\"sql\":\"select unnest(string_to_array(cast(:numbers as text), ',')) as ksef\",\"outputParameters\":[\"ksef\"]}");
        archived = f.send(SELLER, BUYER, "V/1", null, true);
        missing = f.send(SELLER, BUYER, "V/2", null, false);
        // Only archived is recorded as imported, under subject SUBJECT2, so missing is the one
        // invoice the task should report.
        f.host.bean(ImportedDocumentTableService.class).addInfo(BUYER, "verify", "TEST", archived, 1L, "SUBJECT2");
    }

    @AfterAll
    static void stop() throws Exception {
        f.close();
    }

    private static String run(String... params) throws Exception {
        // Defaults for every run; a param with the same name replaces its default, because put on
        // the map overwrites the value.
        Map<String, String> args = new LinkedHashMap<>(Map.of("configIds", "verify", "timeRange", "1", "recipientGroupNames", "KSEF,ACCOUNTING"));
        for (int i = 0; i < params.length; i += 2) {
            args.put(params[i], params[i + 1]);
        }
        // Flattens the map into the alternating name/value list that runTask takes.
        return f.runTask("VerifyKSeFImportCompleteness", args.entrySet().stream().flatMap(e -> List.of(e.getKey(), e.getValue()).stream()).toArray(String[]::new));
    }

    private static String summary(int listed, int missingCount, int notifications, int errors) {
        return String.format("KSeF rows listed: %d, missing in PW: %d, notifications: %d, warnings: 0, errors: %d.", listed, missingCount, notifications, errors);
    }

    private static Map<String, Object> lastMail() {
        List<Map<String, Object>> outbox = f.host.outbox();
        return outbox.get(outbox.size() - 1);
    }

    @Test
    void theMissingInvoicesGoByMailToTheOutboxAndAsNotificationsToEachUserOnce() throws Exception {
        int mails = f.host.outbox().size();
        // Two rows listed and one missing; the notifications count is 2 with a single mail sent,
        // matching its two recipients.
        assertEquals(summary(2, 1, 2, 0), run("notificationChannel", "MAIL", "notificationLanguage", "EN"));
        assertEquals(mails + 1, f.host.outbox().size());
        Map<String, Object> mail = lastMail();
        assertEquals(List.of("alice@example.test", "bob@example.test"), mail.get("recipients"));
        assertEquals("KSeF: 1 invoice was not imported", mail.get("subject"));
        assertEquals(true, mail.get("html"));
        String content = (String) mail.get("content");
        assertTrue(content.contains("<p>Configuration verify (NIP " + BUYER + ", SUBJECT2), period "), content);
        assertTrue(content.contains("UTC: invoices in KSeF: 2, missing in the archive: 1.</p>"), content);
        assertTrue(content.contains("<tr><td>" + missing + "</td><td>"), content);
        // Each missing row shows seller / buyer, the amount and a verification link on the KSeF
        // server's port under /qr/invoice/.
        assertTrue(content.contains("<td>" + SELLER + " / " + BUYER + "</td><td>100.0 PLN</td><td><a href=\"http://127.0.0.1:" + f.ksef.port()
                + "/qr/invoice/" + SELLER + "/02-01-2025/"), content);
        assertTrue(content.contains("\">Verify in KSeF</a>"), content);
        assertFalse(content.contains(archived), content);

        // PWFL sends no new mail, only one notification per user.
        assertEquals(summary(2, 1, 2, 0), run("notificationChannel", "PWFL", "notificationLanguage", "EN"));
        assertEquals(mails + 1, f.host.outbox().size());
        List<Map<String, Object>> notifications = f.host.notifications();
        assertEquals(List.of("alice", "bob"), notifications.stream().map(n -> n.get("username")).collect(Collectors.toList()));
        for (Map<String, Object> notification : notifications) {
            assertEquals("KSeF invoice import completeness report", notification.get("title"));
            String body = (String) notification.get("body");
            assertTrue(body.startsWith("Configuration verify (NIP " + BUYER + "): 1 KSeF invoices missing in the archive ("), body);
            assertTrue(body.endsWith(" UTC). See the task log for details."), body);
        }

        // a configuration that fails is reported after the findings; BOTH sends the mail and the notifications
        assertEquals(summary(2, 1, 4, 1), run("configIds", "verify,nosuch", "notificationChannel", "BOTH", "notificationLanguage", "EN"));
        // Notifications reach 4: the two from the PWFL run plus two from BOTH. The unknown
        // configuration adds the one error.
        assertEquals(mails + 2, f.host.outbox().size());
        assertEquals(4, f.host.notifications().size());
        // Text in the mail is HTML-escaped, so quotes in the error appear as &quot;.
        assertTrue(((String) lastMail().get("content")).contains("<li>Checking configuration nosuch failed: IllegalArgumentException: Config &quot;nosuch&quot; does not exist</li>"),
                (String) lastMail().get("content"));
        assertTrue(((String) f.host.notifications().get(3).get("body")).contains(" Configuration nosuch: check failed. See the task log"));
    }

    @Test
    void inDatasourceModeTheDatasourceNumbersCountAndNothingIsSentWhenNothingIsMissing() throws Exception {
        int mails = f.host.outbox().size();
        // In DATASOURCE mode the datasource's numbers take the place of the archive rows;
        // returning only missing makes archived the one reported, and with no language given the
        // mail is in Polish.
        assertEquals(summary(2, 1, 2, 0), run("compareWith", "DATASOURCE", "datasourceId", "erp", "ksefNumberOutputFieldId", "ksef",
                "datasourceParameters", "{\"numbers\":\"" + missing + "\"}"));
        assertEquals("KSeF: 1 faktura nie została zaimportowana", lastMail().get("subject"));
        String content = (String) lastMail().get("content");
        assertTrue(content.contains("<tr><td>" + archived + "</td>") && !content.contains(missing), content);
        assertTrue(content.contains("<th>Numer KSeF</th>"), content);

        int notifications = f.host.notifications().size();
        // With both numbers returned nothing is missing, so neither a mail nor a notification is
        // sent, even with BOTH.
        assertEquals(summary(2, 0, 0, 0), run("compareWith", "DATASOURCE", "datasourceId", "erp", "ksefNumberOutputFieldId", "ksef",
                "datasourceParameters", "{\"numbers\":\"" + missing + "," + archived + "\"}", "notificationChannel", "BOTH"));
        assertEquals(mails + 1, f.host.outbox().size());
        assertEquals(notifications, f.host.notifications().size());
    }

    @Test
    void aBadChannelOrDateIsAlertedByMailAndABadLanguageFallsBackToPolish() throws Exception {
        // An unsupported channel fails the run before anything is listed, and a plain-text alert
        // in Polish is mailed to both users.
        assertEquals(summary(0, 0, 2, 1), run("notificationChannel", "FAX"));
        assertEquals(Map.of("recipients", List.of("alice@example.test", "bob@example.test"), "subject", "Błąd weryfikacji kompletności importu z KSeF",
                "content", "Weryfikacja kompletności importu faktur z KSeF nie powiodła się: IllegalArgumentException: "
                        + "Nieobsługiwany kanał powiadomień: \"FAX\". Dozwolone wartości: MAIL, PWFL, BOTH.", "html", false), lastMail());

        // Month 13 fails the date parse, and lowercase "en" still gives the English alert.
        assertEquals(summary(0, 0, 2, 1), run("verifyToDate", "2026-13-01 00:00:00", "notificationLanguage", "en"));
        assertEquals("The KSeF invoice import completeness check failed: IllegalArgumentException: Invalid verification end date: "
                + "\"2026-13-01 00:00:00\". Allowed: CURRENT_DATE, CURRENT_DATE-Nh or yyyy-MM-dd HH:mm:ss.", lastMail().get("content"));

        // An unsupported language falls back to Polish.
        assertEquals(summary(2, 1, 2, 0), run("notificationLanguage", "DE"));
        assertEquals("KSeF: 1 faktura nie została zaimportowana", lastMail().get("subject"));
    }

    @Test
    void missingNumbersAreFoundAcrossTheQuerySlicesWithLegacyRowsCountingForAllButSubject1() throws Exception {
        ImportedDocumentTableService service = f.host.bean(ImportedDocumentTableService.class);
        // 4500 numbers, so the lookup must cover several query slices.
        Set<String> numbers = IntStream.range(0, 4500).mapToObj(i -> "N-" + i).collect(Collectors.toCollection(LinkedHashSet::new));
        // Three SUBJECT2 rows spread across the range, one row with no subject and one SUBJECT1
        // row.
        for (String[] row : new String[][] {{"N-0", "SUBJECT2"}, {"N-2500", "SUBJECT2"}, {"N-4499", "SUBJECT2"}, {"N-3000", null}, {"N-10", "SUBJECT1"}}) {
            service.addInfo(BUYER, "slices", "TEST", row[0], 2L, row[1]);
        }
        Set<String> missingForSubject2 = service.findMissingKsefReferenceNumbersAmong(numbers, "SUBJECT2");
        // 4500 minus N-0, N-2500, N-4499 and the subject-less N-3000 gives 4496; N-10, recorded
        // only for SUBJECT1, is still missing.
        assertEquals(4496, missingForSubject2.size());
        assertTrue(missingForSubject2.contains("N-10") && !missingForSubject2.contains("N-3000") && !missingForSubject2.contains("N-4499"));
        // For SUBJECT1 only its own N-10 counts as present; the subject-less row does not.
        assertEquals(Set.copyOf(numbers.stream().filter(n -> !n.equals("N-10")).collect(Collectors.toSet())),
                service.findMissingKsefReferenceNumbersAmong(numbers, "SUBJECT1"));
        // The subject-less row also counts as present for a subject no row names.
        assertFalse(service.findMissingKsefReferenceNumbersAmong(numbers, "SUBJECT3").contains("N-3000"));
        // The lookups leave the input set unchanged.
        assertEquals(4500, numbers.size());
    }
}
