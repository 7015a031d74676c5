/*
 * Runs the batch import task against the local KSeF server and metering proxy to check how
 * imported documents are reported as consumption. Each imported row carries a reported flag. While
 * the host's system id is not enabled on the proxy, nothing is posted and the flags stay false.
 * Once it is enabled, pending rows are posted first as backlog, grouped by month and subject type,
 * and then the new ones. The test is one ordered scenario, so each run's assertions depend on the
 * rows and posts left by the earlier runs.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import static com.valdador.plugin.plusksef.scheduledtask.ImportFixture.SELLER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.info.SystemInfoService;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ksef.KsefServer;
import standin.plusproxy.PlusProxyServer;

class ImportConsumptionMeteringTest {

    private static final String NIP = "8888888888";

    /**
     * Shared by the whole class: created once in start and closed in stop.
     */
    private static ImportFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new ImportFixture("metering", new KsefServer.Options().token(NIP, "metered-token"));
        f.config("metered", NIP, "metered-token", "V2");
    }

    @AfterAll
    static void stop() throws Exception {
        f.close();
    }

    private static String run() throws Exception {
        // Covers the last 24 hours for both SUBJECT1 and SUBJECT2, so the sale below and the
        // purchases are all imported.
        return f.runTask("ImportDocumentsFromKSeFBatch", "configIds", "metered", "readFromDate", "CURRENT_DATE-24h", "readToDate", "CURRENT_DATE",
                "includeSubject1", "true", "includeSubject2", "true");
    }

    /** Each post as "month subject value" plus " backlog" for a resent one. */
    @SuppressWarnings("unchecked")
    private static List<String> posts() throws Exception {
        // Turns each proxy record into one string, so a whole sequence of posts compares in a
        // single assertEquals.
        List<String> posts = new ArrayList<>();
        for (PlusProxyServer.Consumption consumption : f.proxy.records()) {
            Map<String, Object> payload = consumption.payload();
            // extras arrives as a JSON string inside the payload and is parsed on its own.
            Map<String, Object> extras = new ObjectMapper().readValue((String) payload.get("extras"), Map.class);
            // Every post must carry the same plugin id, metric name and configuration id.
            assertEquals("com.valdador.plugin-plus-ksef invoicesImportedFromKsef metered", payload.get("pluginId") + " " + payload.get("metricName") + " " + extras.get("pcmConfigId"));
            // The month comes from metricDate read in UTC; the backlog flag is added only when
            // is_backlog is exactly true.
            posts.add(YearMonth.from(Instant.parse((String) payload.get("metricDate")).atZone(ZoneOffset.UTC)) + " " + extras.get("subject_type") + " "
                    + payload.get("metricValue") + (Boolean.TRUE.equals(extras.get("is_backlog")) ? " backlog" : ""));
        }
        return posts;
    }

    private static List<Object> reported() throws Exception {
        return f.rows("metered").stream().map(r -> r.get("reported")).collect(Collectors.toList());
    }

    @Test
    void rowsAreReportedOnceByMonthAndSubjectTypeOnlyOnceTheSystemIdIsEnabledAndPendingOnesAreFlushedFirst() throws Exception {
        // NIP selling to another party gives one SUBJECT1 row; the three sent to NIP give SUBJECT2
        // rows. The number of the earliest one is kept so it can be backdated.
        f.send(NIP, "9999999999", "S/1", null, false);
        String earlier = f.send(SELLER, NIP, "M/1", null, false);
        f.send(SELLER, NIP, "M/2", null, false);
        f.send(SELLER, NIP, "M/3", null, false);

        // not enabled: reporting is skipped, the import succeeds and the rows stay pending
        assertEquals("KSeF packages: 2, documents found: 4, loaded: 4, skipped: 0, errors: 0.", run());
        assertEquals(List.of(), posts());
        assertEquals(List.of(false, false, false, false), reported());

        // Moving M/1's insert time 40 days back puts it into an earlier month, so the four pending
        // rows fall into three groups.
        f.query("update plus_ksef_imported_documents set insert_time = insert_time - interval '40 days' where ksef_reference_number = ?", earlier);
        f.proxy.enable(f.host.bean(SystemInfoService.class).getSystemId());
        f.send(SELLER, NIP, "M/4", null, false);
        // Only M/4 is new; the other four are skipped as already imported. Grouped pending rows:
        // M/1 alone in the earlier month, S/1 as SUBJECT1 value 1, M/2 and M/3 together as
        // SUBJECT2 value 2, then M/4 as an ordinary post of 1.
        assertEquals("KSeF packages: 2, documents found: 5, loaded: 1, skipped: 4, errors: 0.", run());
        String month = YearMonth.now(ZoneOffset.UTC).toString();
        // Both months are taken in UTC, the same way posts() reads metricDate.
        String monthBefore = YearMonth.from(Instant.now().minus(40, ChronoUnit.DAYS).atZone(ZoneOffset.UTC)).toString();
        List<String> expected = List.of(monthBefore + " SUBJECT2 1 backlog", month + " SUBJECT1 1 backlog", month + " SUBJECT2 2 backlog",
                month + " SUBJECT2 1");
        assertEquals(expected, posts());
        // All five rows, the backlog and the new one, are now flagged as reported.
        assertEquals(List.of(true, true, true, true, true), reported());

        // A third run finds nothing new and nothing pending, so the list of posts stays as it was.
        assertEquals("KSeF packages: 2, documents found: 5, loaded: 0, skipped: 5, errors: 0.", run());
        assertEquals(expected, posts());
    }
}
