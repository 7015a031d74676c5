/*
 * Runs the non-batch import task against the local KSeF server with V2 and V1 configurations. It
 * checks the archived file, its index values and the watermark that LastInvoiceQueryTimeService
 * keeps per NIP, environment and subject type. For V2 the watermark is the newest permanent
 * storage date imported. For V1 it is kept without a subject type and lies past the invoice's
 * acquisition date. A failed download keeps the V2 watermark before that document, so a later
 * LAST_CALL_DATE run picks it up.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import static com.valdador.plugin.plusksef.scheduledtask.ImportFixture.SELLER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.plusksef.db.service.LastInvoiceQueryTimeService;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ksef.KsefServer;
import standin.ksef.KsefState;

class ImportDocumentsFromKSeFTest {

    private static final String BUYER = "2222222222";
    private static final String V1_BUYER = "3333333333";
    private static final String FAILING_BUYER = "4444444444";

    private static ImportFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new ImportFixture("importdocuments", new KsefServer.Options().token(BUYER, "buyer-token").token(V1_BUYER, "v1-token")
                .token(FAILING_BUYER, "failing-token"));
        f.config("buyer", BUYER, "buyer-token", "V2");
        f.config("v1", V1_BUYER, "v1-token", "V1");
        f.config("failing", FAILING_BUYER, "failing-token", "V2");
    }

    @AfterAll
    static void stop() throws Exception {
        f.close();
    }

    private static String run(String configId, String readFromDate) throws Exception {
        // readFromDate takes the forms used below: CURRENT_DATE-24h, LAST_CALL_DATE with an
        // optional offset, or a dd-MM-yyyy date.
        return f.runTask("ImportDocumentsFromKSeF", "configIds", configId, "readFromDate", readFromDate);
    }

    private static String summary(int found, int loaded, int skipped, int errors) {
        return String.format("KSeF documents found: %d, loaded: %d, skipped: %d, errors: %d.", found, loaded, skipped, errors);
    }

    private static Instant watermark(String nip, String subjectType) {
        // V1 watermarks are read with a null subject type; a missing watermark becomes a null
        // Instant.
        Date date = f.host.bean(LastInvoiceQueryTimeService.class).getLastInvoiceDate(nip, "TEST", subjectType);
        return date == null ? null : date.toInstant();
    }

    private static Instant stored(String ksefNumber) {
        return f.invoice(ksefNumber).permanentStorageDate.toInstant();
    }

    private static List<String> imported(String configId) throws Exception {
        return f.rows(configId).stream().map(r -> r.get("ksef") + " " + r.get("subject")).collect(Collectors.toList());
    }

    @Test
    void v2ArchivesEachBoughtInvoiceOnceAndReadsOnFromThePerSubjectWatermark() throws Exception {
        // A/1 carries an attachment, yet its archived content must still equal the invoice XML.
        String first = f.send(SELLER, BUYER, "A/1", null, true);
        String second = f.send(SELLER, BUYER, "A/2", null, false);

        assertEquals(summary(2, 2, 0, 0), run("buyer", "CURRENT_DATE-24h"));
        assertEquals(List.of(first + " SUBJECT2", second + " SUBJECT2"), imported("buyer"));
        for (Map<String, Object> row : f.rows("buyer")) {
            String ksefNumber = (String) row.get("ksef");
            // In V2 the Net index holds the number 100.0, and Config holds the configuration id.
            assertEquals(Map.of("name", ksefNumber + ".xml", "class", f.docClassId,
                    "indexes", Map.of("KSeF", ksefNumber, "NIP", SELLER, "Net", 100.0, "Config", "buyer"),
                    "content", new String(f.invoice(ksefNumber).xml, StandardCharsets.UTF_8)), f.archived((Long) row.get("file")));
        }
        // The watermark equals A/2's storage date, the newest one imported.
        assertEquals(stored(second), watermark(BUYER, "SUBJECT2"));
        assertNull(watermark(BUYER, "SUBJECT1"));

        // LAST_CALL_DATE starts at the newest storage date seen (A/2 again, skipped), not a month back (A/1)
        String third = f.send(SELLER, BUYER, "A/3", null, false);
        // Starting from A/2's storage date finds A/2 again, skipped, and A/3, loaded.
        assertEquals(summary(2, 1, 1, 0), run("buyer", "LAST_CALL_DATE"));
        assertEquals(stored(third), watermark(BUYER, "SUBJECT2"));
        // Moving the start two hours earlier, or back to yesterday's date, finds all three and
        // skips them all, so no row is duplicated.
        assertEquals(summary(3, 0, 3, 0), run("buyer", "LAST_CALL_DATE-2h"));
        // 86,400,000 ms is one day, formatted in the dd-MM-yyyy form the task accepts.
        assertEquals(summary(3, 0, 3, 0), run("buyer", new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - 86_400_000L))));
        assertEquals(3, f.rows("buyer").size());
    }

    @Test
    void v1ArchivesThroughTheV1PathsAndKeepsItsQueryTimeAsTheWatermark() throws Exception {
        String ksefNumber = f.send(SELLER, V1_BUYER, "B/1", null, false);

        assertEquals(summary(1, 1, 0, 0), run("v1", "CURRENT_DATE-24h"));
        List<Map<String, Object>> rows = f.rows("v1");
        assertEquals(List.of(ksefNumber + " SUBJECT2"), imported("v1"));
        Map<String, Object> file = f.archived((Long) rows.get(0).get("file"));
        assertEquals(ksefNumber + ".xml", file.get("name"));
        // In V1 every index value is a string, Net included ("100.0").
        assertEquals(Map.of("KSeF", ksefNumber, "NIP", SELLER, "Net", "100.0", "Config", "v1"), file.get("indexes"));
        Instant watermark = watermark(V1_BUYER, null);
        // The V1 watermark lies after the invoice's acquisition date, not on it, so a plain
        // LAST_CALL_DATE run finds nothing.
        assertTrue(watermark.isAfter(f.invoice(ksefNumber).acquisitionDate.toInstant()), "v1 watermark " + watermark);

        assertEquals(summary(0, 0, 0, 0), run("v1", "LAST_CALL_DATE"));
        // Two hours earlier reaches B/1 again, which is skipped.
        assertEquals(summary(1, 0, 1, 0), run("v1", "LAST_CALL_DATE-2h"));
    }

    @Test
    void aFailedDocumentHoldsTheWatermarkBeforeItUntilALaterRunImportsIt() throws Exception {
        String first = f.send(SELLER, FAILING_BUYER, "F/1", null, false);
        String failing = f.send(SELLER, FAILING_BUYER, "F/2", null, false);
        String last = f.send(SELLER, FAILING_BUYER, "F/3", null, false);
        Map<String, KsefState.Invoice> invoices = f.ksef.state().invoices;
        // The server state is shared with its request threads, so the map is changed under its
        // lock.
        synchronized (f.ksef.state()) {
            invoices.put(failing + "-withheld", invoices.remove(failing)); // listed, but its download answers 404
        }

        // Three listed, F/2's download fails, and F/1 and F/3 load.
        assertEquals(summary(3, 2, 0, 1), run("failing", "CURRENT_DATE-24h"));
        assertEquals(List.of(first + " SUBJECT2", last + " SUBJECT2"), imported("failing"));
        // The watermark stays at F/1 even though F/3 was imported, because F/2 between them
        // failed.
        assertEquals(stored(first), watermark(FAILING_BUYER, "SUBJECT2"));

        synchronized (f.ksef.state()) {
            invoices.put(failing, invoices.remove(failing + "-withheld"));
        }
        // Starting from F/1's storage date finds all three: F/2 loads, and F/1 and F/3 are
        // skipped.
        assertEquals(summary(3, 1, 2, 0), run("failing", "LAST_CALL_DATE"));
        assertEquals(List.of(first + " SUBJECT2", last + " SUBJECT2", failing + " SUBJECT2"), imported("failing"));
        // With nothing left failed, the watermark moves to F/3's storage date.
        assertEquals(stored(last), watermark(FAILING_BUYER, "SUBJECT2"));
    }
}
