/*
 * Runs the incremental batch import task against the local KSeF server. That server cuts each
 * export package after two invoices, so the task must continue a truncated package in a further
 * request. Between runs the task keeps a continuation point per NIP, environment and subject type,
 * read back here through InvoiceBatchQueryService. The tests check that duplicates are skipped,
 * that a failed invoice holds the point behind it, and that a fixed end date stores no point. Each
 * configuration has its own buyer NIP, so tests sharing the fixture never see each other's
 * invoices.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import static com.valdador.plugin.plusksef.scheduledtask.ImportFixture.SELLER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.plusksef.db.service.InvoiceBatchQueryService;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ksef.KsefServer;

class ImportDocumentsFromKSeFBatchTest {

    private static final String BUYER = "5555555555";
    private static final String FIXED_RANGE_BUYER = "6666666666";
    private static final String RETRY_BUYER = "8888888888";

    private static ImportFixture f;

    @BeforeAll
    static void start() throws Exception {
        // two invoices per export package: a third truncates it
        f = new ImportFixture("importbatch", new KsefServer.Options().token(BUYER, "buyer-token").token(FIXED_RANGE_BUYER, "fixed-token")
                .token(RETRY_BUYER, "retry-token").exportLimit(2));
        f.config("batch", BUYER, "buyer-token", "V2");
        f.config("fixed", FIXED_RANGE_BUYER, "fixed-token", "V2");
        f.config("retry", RETRY_BUYER, "retry-token", "V2");
        // The V1 configuration reuses the batch buyer and token; it exists only so the batch task
        // can refuse it.
        f.config("v1", BUYER, "buyer-token", "V1");
    }

    @AfterAll
    static void stop() throws Exception {
        f.close();
    }

    private static String run(String configId, String readFromDate, String readToDate) throws Exception {
        // SUBJECT2 and SUBJECT3 are read but SUBJECT1 is not, so no SUBJECT1 point is ever stored
        // here.
        return f.runTask("ImportDocumentsFromKSeFBatch", "configIds", configId, "readFromDate", readFromDate, "readToDate", readToDate,
                "includeSubject2", "true", "includeSubject3", "true");
    }

    /**
     * Errors are fixed at zero; the test that expects an error spells its line out in full.
     */
    private static String summary(int packages, int found, int loaded, int skipped) {
        return String.format("KSeF packages: %d, documents found: %d, loaded: %d, skipped: %d, errors: 0.", packages, found, loaded, skipped);
    }

    private static Date point(String nip, String subjectType) {
        // Reads the stored point for the TEST environment; null means none was saved.
        return f.host.bean(InvoiceBatchQueryService.class).getContinuationPoint(nip, "TEST", subjectType);
    }

    private static List<String> imported(String configId) throws Exception {
        return f.rows(configId).stream().map(r -> r.get("ksef") + " " + r.get("subject")).collect(Collectors.toList());
    }

    @Test
    void exportsAreImportedOnceContinuingTruncatedPackagesAndEachSubjectTypeKeepsItsPoint() throws Exception {
        // Naming the buyer as third party as well puts E/1 under SUBJECT3 too.
        String first = f.send(SELLER, BUYER, "E/1", BUYER, false); // the buyer is its third party too (SUBJECT3)
        String second = f.send(SELLER, BUYER, "E/2", null, false);
        String third = f.send(SELLER, BUYER, "E/3", null, false);

        // SUBJECT2: E/1+E/2 (truncated), then E/2 again + E/3; SUBJECT3: E/1, already fetched in this run
        assertEquals(summary(3, 5, 3, 0), run("batch", "", "CURRENT_DATE"));
        // E/1 is stored once, under SUBJECT2, even though SUBJECT3 listed it too.
        assertEquals(List.of(first + " SUBJECT2", second + " SUBJECT2", third + " SUBJECT2"), imported("batch"));
        // The first row's archived file is named after its KSeF number plus ".xml".
        assertEquals(first + ".xml", f.archived((Long) f.rows("batch").get(0).get("file")).get("name"));
        Date subject2 = point(BUYER, "SUBJECT2");
        // The point must reach at least the storage date of the last invoice imported, so a later
        // run cannot pull E/3 again.
        assertFalse(subject2.toInstant().isBefore(f.invoice(third).permanentStorageDate.toInstant()), "point " + subject2.toInstant());
        assertFalse(point(BUYER, "SUBJECT3").toInstant().isBefore(f.invoice(first).permanentStorageDate.toInstant()));
        assertNull(point(BUYER, "SUBJECT1"));

        String fourth = f.send(SELLER, BUYER, "E/4", null, false);
        // LAST_CALL_DATE starts at the stored point, so one package holds only E/4.
        assertEquals(summary(1, 1, 1, 0), run("batch", "LAST_CALL_DATE", "CURRENT_DATE"));
        assertEquals(4, imported("batch").size());
        assertEquals(fourth + " SUBJECT2", imported("batch").get(3));
        // The point is updated in place: one row per NIP and subject type however many runs there
        // are.
        assertEquals(1, f.query("select id from plus_ksef_invoice_batch_query where nip = ? and subject_type = 'SUBJECT2'", BUYER).size());
    }

    @Test
    void aFailedInvoiceKeepsThePointBehindItUntilItIsImportedAndABlankEndStoresThePoint() throws Exception {
        // R/1 comes from 9999999999, the seller the trigger below refuses.
        String failing = f.send("9999999999", RETRY_BUYER, "R/1", null, false);
        f.send(SELLER, RETRY_BUYER, "R/2", null, false);
        f.send(SELLER, RETRY_BUYER, "R/3", null, false);
        // A PostgreSQL trigger that raises on insert for that seller makes only R/1's row fail,
        // while the other rows save normally.
        f.query("create function refuse_seller() returns trigger language plpgsql as $$ begin"
                + " if new.nip = '9999999999' then raise exception 'refused'; end if; return new; end $$");
        f.query("create trigger refuse_seller before insert on plus_ksef_imported_documents for each row execute function refuse_seller()");

        // R/1 fails in the first package, the second loads cleanly: no point may pass R/1
        assertEquals("KSeF packages: 2, documents found: 4, loaded: 2, skipped: 0, errors: 1.", run("retry", "LAST_CALL_DATE", "CURRENT_DATE"));
        // No point is stored at all, because any point would lie past R/1.
        assertNull(point(RETRY_BUYER, "SUBJECT2"));

        f.query("drop trigger refuse_seller on plus_ksef_imported_documents");
        // With the trigger gone and a blank end, R/1 loads and R/2 and R/3 are skipped; a point is
        // now stored.
        assertEquals(summary(2, 4, 1, 2), run("retry", "LAST_CALL_DATE", ""));
        assertTrue(imported("retry").contains(failing + " SUBJECT2"), imported("retry").toString());
        assertNotNull(point(RETRY_BUYER, "SUBJECT2"));
    }

    @Test
    void aFixedEndStoresNoPointAndAV1ConfigurationIsRefused() throws Exception {
        String ksefNumber = f.send(SELLER, FIXED_RANGE_BUYER, "G/1", null, false);
        // The range runs from yesterday to tomorrow as explicit dates, so the end is fixed.
        String from = LocalDate.now().minusDays(1).toString();
        String to = LocalDate.now().plusDays(1).toString();

        assertEquals(summary(1, 1, 1, 0), run("fixed", from, to));
        // With no point stored, the second run finds G/1 again and skips it rather than importing
        // it twice.
        assertEquals(summary(1, 1, 0, 1), run("fixed", from, to));
        assertEquals(List.of(ksefNumber + " SUBJECT2"), imported("fixed"));
        assertNull(point(FIXED_RANGE_BUYER, "SUBJECT2"));

        // The task throws before importing, and the message names the configuration and its API
        // version.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> run("v1", "", "CURRENT_DATE"));
        assertEquals("Incremental import supports only KSeF API v2. Config v1 uses V1", refused.getMessage());
    }
}
