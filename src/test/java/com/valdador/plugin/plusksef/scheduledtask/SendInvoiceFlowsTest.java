/*
 * Tests the invoice send flows against a KSeF server fixture and a host fixture. Each test starts
 * processes, archives invoice XML and runs the SendInvoiceToKSeF application. It then runs the
 * batch send, status load and UPO import tasks, and checks process variables, the state and action
 * of the current activity, rows of plus_ksef_exported_documents and the server's state. One
 * fixture built in start serves every test, so each test uses its own process definition id and
 * the tasks, which select open tasks by that id, never see another test's processes. Every read or
 * change of the server state is made while holding a lock on that state object.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import static com.valdador.plugin.plusksef.scheduledtask.ImportFixture.SELLER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.plugin.plusksef.KsefServerFixture;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.info.SystemInfoService;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Store;
import standin.ksef.KsefServer;
import standin.ksef.KsefState;
import standin.plusproxy.PlusProxyServer;

/**
 * SendInvoiceToKSeF, then SendInvoicesToKSeFBatchSession, LoadInvoiceStatusFromKSeF and ImportUPOFromKSeF over the
 * same processes; between the jobs a test moves a process on to its next activity, as the workflow would.
 */
class SendInvoiceFlowsTest {

    /**
     * Each started process declares these variables, and the tasks below write their results into
     * them by name.
     */
    private static final Map<String, String> VARIABLES = Map.of("ref", "STRING", "status", "STRING", "ksef", "STRING",
            "json", "STRING", "mode", "STRING");
    /** The v1 client keeps its sessions per NIP for the whole JVM, so v1 uses a NIP of its own. */
    private static final String V1_SELLER = "7777777777";

    /**
     * The fixture is shared by all tests, so its database, outbox, proxy records and server state
     * build up across them.
     */
    private static ImportFixture f;
    /**
     * Id of the document class named "UPO"; assertUpoArchived requires every imported UPO file to
     * be filed under it.
     */
    private static long upoClassId;

    @BeforeAll
    static void start() throws Exception {
        // The server knows only these two tokens, so the "bad" configuration's token is refused,
        // and the batch test relies on that refusal for "Error getting access token".
        f = new ImportFixture("sendinvoice", new KsefServer.Options().token(SELLER, "seller-token").token(V1_SELLER, "v1-token"));
        f.config("v2", SELLER, "seller-token", "V2");
        f.config("v1", V1_SELLER, "v1-token", "V1");
        f.config("batch", SELLER, "seller-token", "V2");
        // The config arguments are the id, NIP, token and API version; "bad" reuses SELLER with a
        // token the server never issued.
        f.config("bad", SELLER, "wrong-token", "V2");
        upoClassId = f.host.addDocumentClass("UPO", List.of());
        // Turns on consumption reporting for this host's system id; reported() reads what the
        // proxy then receives.
        f.proxy.enable(f.host.bean(SystemInfoService.class).getSystemId());
    }

    @AfterAll
    static void stop() throws Exception {
        f.close();
    }

    /** Starts a process in the activity, archives the invoice and runs SendInvoiceToKSeF there. */
    private static String send(String processDefId, String activityDefId, String configId, String number, String... params) throws Exception {
        String processId = f.host.startProcess(processDefId, activityDefId, Map.of(), VARIABLES);
        // The file name swaps '/' for '_', so "V2/1" is stored as V2_1.xml, and invoices for the
        // "v1" configuration carry V1_SELLER so they match that configuration's NIP.
        long fileId = f.host.addFile("Faktury", number.replace('/', '_') + ".xml",
                KsefServerFixture.invoice("v1".equals(configId) ? V1_SELLER : SELLER, "2222222222", number, null, false), Map.of());
        Map<String, List<String>> args = new LinkedHashMap<>(Map.of("fileId", List.of(String.valueOf(fileId)), "configId", List.of(configId),
                "referenceNumberVariable", List.of("ref")));
        // Extra params are read as name/value pairs, for example "sendMethod", "BATCH_SESSION"
        // adds sendMethod=[BATCH_SESSION], and a name that is already present replaces its
        // default.
        for (int i = 0; i < params.length; i += 2) {
            args.put(params[i], List.of(params[i + 1]));
        }
        // Runs in the last activity, which here is the one startProcess just opened.
        f.host.runApplication("SendInvoiceToKSeF", processId, activity(processId).id, args);
        return processId;
    }

    private static Store.Act activity(String processId) {
        // Treats the last activity in the list as the current one; advance appends to this list,
        // so after advance this returns the new activity.
        List<Store.Act> activities = f.host.process(processId).activities;
        return activities.get(activities.size() - 1);
    }

    /** The state and action of the process's current activity. */
    private static String state(String processId) {
        // Gives, for example, "closed checked" for an activity closed with action "checked", or
        // just "open" when there is no action.
        return activity(processId).state + (activity(processId).action == null ? "" : " " + activity(processId).action);
    }

    private static Map<String, Object> vars(String processId) {
        return f.host.bean(ActivityService.class).getVariables(processId, null);
    }

    /** Opens the next activity of the process. */
    private static void advance(String processId, String activityDefId) throws Exception {
        // The process is kept as JSON under plusworkflow.home/processes, so adding an open
        // activity with id processId-activityDefId makes both activity() and the tasks treat it as
        // current.
        File file = Paths.get(System.getProperty("plusworkflow.home"), "processes", processId + ".json").toFile();
        ObjectMapper json = new ObjectMapper();
        ObjectNode process = (ObjectNode) json.readTree(file);
        ((ArrayNode) process.path("activities")).addObject().put("id", processId + "-" + activityDefId)
                .put("activityDefId", activityDefId).put("state", "open");
        json.writeValue(file, process);
    }

    private static Map<String, Object> row(String processId) throws Exception {
        // Every process in these tests has one exported row; get(0) throws if the process has
        // none.
        return f.query("select * from plus_ksef_exported_documents where process_id = ?", processId).get(0);
    }

    private static String ksefNumber(String invoiceNumber) {
        synchronized (f.ksef.state()) {
            // Finds the KSeF number the server gave the first invoice with this number;
            // orElseThrow fails the test if the server never took it in.
            return f.ksef.state().invoices.values().stream().filter(i -> i.invoiceNumber.equals(invoiceNumber)).findFirst().orElseThrow().ksefNumber;
        }
    }

    private static String loadStatus(String configId, String processDefId) throws Exception {
        // Checks open tasks in activity "status" and closes accepted ones with action "checked".
        // With attemptCount 2, a task that fails once stays open, and the second failure closes
        // it.
        return f.runTask("LoadInvoiceStatusFromKSeF", "configId", configId, "processDefId", processDefId, "activityDefId", "status",
                "referenceNumberVariableId", "ref", "actionId", "checked", "invoiceStatusVariableId", "status", "ksefReferenceNumberVariableId", "ksef",
                "ksefResponseJsonVariableId", "json", "invoicingModeVariableId", "mode", "attemptCount", "2");
    }

    private static String importUpo(String configId, String processDefId, boolean forceSessionClose) throws Exception {
        // Imports UPOs for tasks in activity "upo", closes them with action "upo" and files them
        // in the UPO class; forceSessionClose lets the task close the KSeF session so a UPO can be
        // issued.
        return f.runTask("ImportUPOFromKSeF", "configId", configId, "processDefId", processDefId, "activityDefId", "upo",
                "ksefReferenceNumberVariableId", "ksef", "actionId", "upo", "documentClassName", "UPO", "forceSessionClose", String.valueOf(forceSessionClose));
    }

    /** Asserts the process's UPO, named after the exported reference number, is archived with the KSeF number in it. */
    private static void assertUpoArchived(String processId) throws Exception {
        String name = row(processId).get("export_reference_number") + ".xml";
        WfFile upo = f.host.bean(FileService.class).getProcessFiles(processId).stream().filter(file -> file.getFileName().equals(name))
                .findFirst().orElseThrow();
        assertEquals(upoClassId, f.host.file(upo.getId()).documentClassId);
        String content = new String(f.host.bean(FileService.class).getFileContent(upo.getId()), StandardCharsets.UTF_8);
        // Compares against the "ksef" variable, which only the status check fills in, so
        // loadStatus must have accepted the process first.
        assertTrue(content.contains("<NumerKSeFDokumentu>" + vars(processId).get("ksef") + "</NumerKSeFDokumentu>"), content);
        assertEquals("closed upo", state(processId));
    }

    private static List<PlusProxyServer.Consumption> reported(String configId) {
        // Matches the configuration id inside the JSON text of the payload's extras, so reports
        // from other tests' configurations are not counted.
        return f.proxy.records().stream().filter(r -> r.payload().get("extras").toString().contains("\"pcmConfigId\":\"" + configId + "\""))
                .collect(Collectors.toList());
    }

    @Test
    void interactiveV2SendsNowThenLoadsStatusesReportsConsumptionOnceAndImportsTheUpo() throws Exception {
        // Sending the same invoice number twice gives a duplicate; V2/2 is later made "missing" by
        // emptying its session's invoice list.
        String ok = send("v2", "status", "v2", "V2/1");
        String duplicate = send("v2", "status", "v2", "V2/1");
        String missing = send("v2", "status", "v2", "V2/2");
        Map<String, Object> row = row(ok);
        assertEquals(List.of(vars(ok).get("ref"), "INTERACTIVE_SESSION", "Sent to KSeF.", "v2", SELLER, "TEST", activity(ok).id),
                List.of(row.get("export_reference_number"), row.get("send_method"), row.get("status"), row.get("pcm_config_id"),
                        row.get("nip"), row.get("ksef_system_type"), row.get("activity_id")));
        assertNotNull(row.get("session_token"));
        synchronized (f.ksef.state()) {
            KsefState.Session session = f.ksef.state().sessions.get(row.get("session_reference_number"));
            assertEquals(List.of(row.get("export_reference_number")), session.invoices.stream().map(i -> i.reference).collect(Collectors.toList()));
            // Per the assertion message, code 100 means the interactive session is still open
            // after the send.
            assertEquals(100, session.code, "the session stays open");
            // Emptying the missing process's session means the status check cannot find its
            // document there.
            f.ksef.state().sessions.get(row(missing).get("session_reference_number")).invoices.clear();
        }

        // The duplicate is closed as checked with KSeF's rejection text but counts as neither
        // accepted nor an error; the one error is the missing document.
        assertEquals("Open tasks found: 3, checked: 3, accepted: 1, errors: 1.", loadStatus("v2", "v2"));
        Map<String, Object> okVars = vars(ok);
        assertEquals(List.of("OK", ksefNumber("V2/1"), "Online", "closed checked"), List.of(okVars.get("status"), okVars.get("ksef"), okVars.get("mode"), state(ok)));
        assertTrue(okVars.get("json").toString().contains("\"ksefNumber\":\"" + ksefNumber("V2/1") + "\""), okVars.get("json").toString());
        assertEquals(List.of("Duplikat faktury", "", "closed checked"), List.of(vars(duplicate).get("status"), vars(duplicate).get("ksef"), state(duplicate)));
        // First failure: the attempt count is 1 of 2, so the task stays open, the status variable
        // stays empty and the error goes only to the row.
        assertEquals(List.of("", "open", 1, "Document not found in KSeF session"), List.of(vars(missing).get("status"), state(missing),
                row(missing).get("status_attempt_count"), row(missing).get("error_message")));
        // Only the accepted invoice is reported, as one invoicesSentToKsef record with value 1.
        assertEquals(1, reported("v2").size());
        assertEquals(List.of("invoicesSentToKsef", 1), List.of(reported("v2").get(0).payload().get("metricName"), reported("v2").get(0).payload().get("metricValue")));
        assertEquals(true, row(ok).get("plus_proxy_consumption_reported"));

        // The second failure reaches attemptCount 2, so the task closes with the error text as its
        // status; the count of reports proves the accepted row is not reported again.
        assertEquals("Open tasks found: 1, checked: 1, accepted: 0, errors: 1.", loadStatus("v2", "v2"));
        assertEquals(List.of("Document not found in KSeF session", "closed checked"), List.of(vars(missing).get("status"), state(missing)));
        assertEquals(1, reported("v2").size(), "reported once");

        // Only the accepted process moves on to the "upo" activity.
        advance(ok, "upo");
        assertEquals("Open tasks found: 1, processed: 1, UPO imported and accepted: 1, omitted: 0.", importUpo("v2", "v2", true));
        synchronized (f.ksef.state()) {
            // The session code changes from 100 to 200 only because forceSessionClose was true.
            assertEquals(200, f.ksef.state().sessions.get(row.get("session_reference_number")).code, "closed by forceSessionClose");
        }
        assertUpoArchived(ok);
    }

    @Test
    void aStatusCheckCancelledInItsPauseKeepsTheInterruptAndUsesNoAttempt() throws Exception {
        // Uses its own process definition "cancel", so this task is the only one in scope.
        String processId = send("cancel", "status", "v2", "C/1");
        Logger logger = Logger.getLogger(LoadInvoiceStatusFromKSeF.class.getName());
        // the host cancels the task once the session's documents are fetched
        AppenderSkeleton cancel = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getRenderedMessage().startsWith("Fetched ")) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Level level = logger.getLevel();
        // DEBUG keeps the logger's level from filtering out the "Fetched" message before it
        // reaches the appender.
        logger.setLevel(Level.DEBUG);
        logger.addAppender(cancel);
        try {
            loadStatus("v2", "cancel");
        } finally {
            // Removed in finally so that later tests on this logger are not interrupted.
            logger.removeAppender(cancel);
            logger.setLevel(level);
        }
        // Thread.interrupted both reads and clears the flag, so the interrupt does not carry over
        // into later tests on this thread.
        assertTrue(Thread.interrupted(), "the interrupt is kept");
        // The cancelled check used no attempt: the task is still open, with no status and no error
        // message.
        assertEquals(List.of("open", ""), List.of(state(processId), vars(processId).get("status")));
        assertNull(row(processId).get("error_message"));
    }

    @Test
    void interactiveV1AcceptsEveryStatusCodeAndGetsTheUpoOnceTheSessionIsClosed() throws Exception {
        String ok = send("v1", "status", "v1", "V1/1");
        String duplicate = send("v1", "status", "v1", "V1/1");
        Map<String, Object> row = row(ok);
        assertEquals(List.of(vars(ok).get("ref"), "INTERACTIVE_SESSION", "v1"),
                List.of(row.get("export_reference_number"), row.get("send_method"), row.get("pcm_config_id")));
        // The v1 client keeps one session per NIP, so both sends land in the same session.
        assertEquals(row.get("session_reference_number"), row(duplicate).get("session_reference_number"), "one v1 session");

        // In v1 both tasks count as accepted, including the duplicate, whose JSON has
        // processingCode 440, and the mode variable stays empty.
        assertEquals("Open tasks found: 2, checked: 2, accepted: 2, errors: 0.", loadStatus("v1", "v1"));
        assertEquals(List.of("OK", ksefNumber("V1/1"), "", "closed checked"),
                List.of(vars(ok).get("status"), vars(ok).get("ksef"), vars(ok).get("mode"), state(ok)));
        assertTrue(vars(ok).get("json").toString().contains("\"processingCode\":200"), vars(ok).get("json").toString());
        assertEquals(List.of("Duplikat faktury: Invoice number V1/1 already sent by " + V1_SELLER, "closed checked"),
                List.of(vars(duplicate).get("status"), state(duplicate)));
        assertTrue(vars(duplicate).get("json").toString().contains("\"processingCode\":440"), vars(duplicate).get("json").toString());

        advance(ok, "upo");
        // With the v1 session still open no UPO is available, so the task is omitted and stays
        // open; with forceSessionClose the session is closed and the UPO is imported.
        assertEquals("Open tasks found: 1, processed: 1, UPO imported and accepted: 0, omitted: 1.", importUpo("v1", "v1", false));
        assertEquals("open", state(ok));
        assertEquals("Open tasks found: 1, processed: 1, UPO imported and accepted: 1, omitted: 0.", importUpo("v1", "v1", true));
        assertUpoArchived(ok);
    }

    @Test
    void batchRowsWaitForTheirDateGoInOneSessionAndAFailingConfigurationCountsAttempts() throws Exception {
        // Four batch rows: one with no planned date, one due in the past, one due far in the
        // future, and one under the "bad" configuration.
        String first = send("batch", "batch", "batch", "B/1", "sendMethod", "BATCH_SESSION");
        String second = send("batch", "batch", "batch", "B/2", "sendMethod", "BATCH_SESSION", "plannedSendDate", "2000-01-01 00:00:00");
        String later = send("batch", "batch", "batch", "B/3", "sendMethod", "BATCH_SESSION", "plannedSendDate", "2999-01-01 00:00:00");
        String failing = send("batch", "batch", "bad", "B/4", "sendMethod", "BATCH_SESSION");
        Map<String, Object> row = row(first);
        // Batch sends are deferred: the ref variable is empty, there is no export reference yet,
        // and a planned send date is stored.
        assertEquals(List.of("", "BATCH_SESSION", "Pending KSeF Batch Submission.", "batch"),
                List.of(vars(first).get("ref"), row.get("send_method"), row.get("status"), row.get("pcm_config_id")));
        assertNull(row.get("export_reference_number"));
        assertNotNull(row.get("batch_planned_send_date"));

        StringWriter log = new StringWriter();
        // Captures the batch task's log so its messages about each task can be checked.
        Logger.getLogger(SendInvoicesToKSeFBatchSession.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), log));
        // Only the count of accepted tasks differs between the two runs with "bad".
        String failed = "Configurations processed: 1, batches sent: 0, invoices sent: 0, tasks accepted: %d, errors: 0.";
        assertEquals(String.format(failed, 0), sendBatch("bad"));
        // With attemptCount 1, the first token failure records attempt 1 and leaves the task open;
        // the next run closes it with action "sent" and the error as its status.
        assertEquals(List.of("open", 1, "Error getting access token"), List.of(state(failing), row(failing).get("send_attempt_count"), row(failing).get("error_message")));
        for (String other : List.of(first, second, later)) {
            assertEquals(List.of("open", "Pending KSeF Batch Submission."), List.of(state(other), row(other).get("status")));
            // The log names each open task that was passed over as processId/activityId.
            assertTrue(log.toString().contains(other + "/" + activity(other).id), log.toString());
        }
        assertTrue(log.toString().contains("WARN - 4 open task(s) not linked to any of the configurations [bad]"), log.toString());
        assertEquals(String.format(failed, 1), sendBatch("bad"));
        assertEquals(List.of("Error getting access token", "closed sent"), List.of(vars(failing).get("status"), state(failing)));

        // The "batch" configuration sends the undated row and the past-due row in one session; the
        // far-future row waits for its date.
        assertEquals("Configurations processed: 1, batches sent: 1, invoices sent: 2, tasks accepted: 2, errors: 0.", sendBatch("batch"));
        String session = (String) row(first).get("session_reference_number");
        for (String sent : List.of(first, second)) {
            // After a batch send the ref variable holds the session reference, and the exported
            // file name is built from the exported file id.
            assertEquals(List.of(session, "OK", "closed sent", "Waiting for batch status", "fileId_" + row(sent).get("exported_file_id") + ".xml"),
                    List.of(vars(sent).get("ref"), vars(sent).get("status"), state(sent), row(sent).get("status"), row(sent).get("exported_file_name")));
            // Moves each sent process to "status" so that loadStatus picks it up.
            advance(sent, "status");
        }
        assertEquals(List.of("open", "Pending KSeF Batch Submission."), List.of(state(later), row(later).get("status")));
        synchronized (f.ksef.state()) {
            assertEquals(List.of(true, 2), List.of(f.ksef.state().sessions.get(session).batch, f.ksef.state().sessions.get(session).accepted().size()));
            // KSeF may leave out the invoicing mode of an accepted invoice
            f.ksef.state().invoices.values().stream().filter(i -> i.invoiceNumber.equals("B/2")).findFirst().orElseThrow().invoicingMode = null;
        }

        assertEquals("Open tasks found: 2, checked: 2, accepted: 2, errors: 0.", loadStatus("batch", "batch"));
        assertEquals(List.of("OK", ksefNumber("B/1"), "closed checked"), List.of(vars(first).get("status"), vars(first).get("ksef"), state(first)));
        // The row keeps the server's status text "Sukces" while the variable gets "OK", even
        // though the invoicing mode was cleared above.
        assertEquals(List.of("OK", ksefNumber("B/2"), "Sukces"), List.of(vars(second).get("status"), vars(second).get("ksef"), row(second).get("status")));
        // The batch configuration reports one record whose value is the 2 accepted invoices.
        assertEquals(2, reported("batch").get(0).payload().get("metricValue"));
    }

    private static String sendBatch(String configId) throws Exception {
        // Closes sent tasks with action "sent"; attemptCount 1 lets a failing task close on the
        // run after its first failure.
        return f.runTask("SendInvoicesToKSeFBatchSession", "configIds", configId, "processDefId", "batch", "activityDefId", "batch",
                "actionId", "sent", "referenceNumberVariableId", "ref", "invoiceStatusVariableId", "status", "attemptCount", "1");
    }
}
