/*
 * Sets up what the import tests share. It starts the local KSeF server and metering proxy and
 * points the TEST environment's system properties at their ports. Then it starts a host and gives
 * it a document class with four indexes. Tests create configurations that map those indexes, put
 * invoices on the server with send, run tasks with runTask, and read the results back through
 * query, rows and archived. close shuts down the host first and then both servers.
 */
package com.valdador.plugin.plusksef.scheduledtask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.plusksef.HostFixture;
import com.valdador.plugin.plusksef.KsefServerFixture;
import com.valdador.pwfl.archive.FileService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.ksef.KsefServer;
import standin.ksef.KsefState;
import standin.plusproxy.PlusProxyServer;

/**
 * The KSeF and metering stand-ins on free ports with the TEST settings pointing at them, the host with a document
 * class "Faktury" (indexes KSeF, NIP, Net, Config), configurations mapping those indexes, and the imported rows.
 */
final class ImportFixture implements AutoCloseable {

    /**
     * The default seller NIP that the import tests send their invoices from.
     */
    static final String SELLER = "1111111111";

    final KsefServer ksef;
    final PlusProxyServer proxy;
    final Host host;
    final long docClassId;
    /**
     * The index ids in the class's own order; config maps them by position.
     */
    private final List<Long> indexIds = new ArrayList<>();

    ImportFixture(String name, KsefServer.Options options) throws Exception {
        ksef = KsefServerFixture.start(options);
        System.setProperty("plusksef.ksef.v1.url.TEST", "http://127.0.0.1:" + ksef.port() + "/api");
        // Port 0 lets the operating system choose a free port, which port() then reports.
        proxy = PlusProxyServer.start(0);
        System.setProperty("plusksef.plusProxy.baseUrl.test", "http://127.0.0.1:" + proxy.port());
        host = HostFixture.start(name);
        docClassId = host.addDocumentClass("Faktury", List.of("KSeF", "NIP", "Net", "Config"));
        // Reads the class definition JSON under plusworkflow.home to learn the ids the host gave
        // the four indexes.
        JsonNode docClass = new ObjectMapper().readTree(Paths.get(System.getProperty("plusworkflow.home"), "archive", "classes", docClassId + ".json").toFile());
        docClass.path("indexes").forEach(index -> indexIds.add(index.path("id").asLong()));
    }

    @Override
    public void close() throws Exception {
        host.close();
        proxy.close();
        ksef.close();
    }

    /** A TEST configuration of the API version (V1, V2) archiving into the class with its indexes mapped. */
    void config(String configId, String nip, String token, String apiVersion) throws Exception {
        // Same order as the index names: KSeF, NIP, Net and Config.
        String[] params = {"ksefReferenceNumber", "subjectByNip", "net", "configId"};
        StringBuilder mappings = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            // Builds entries such as {"docClassIndex":<id>,"ksefParam":"net"}, with a comma before
            // every entry but the first.
            mappings.append(i == 0 ? "" : ",").append("{\"docClassIndex\":").append(indexIds.get(i)).append(",\"ksefParam\":\"").append(params[i]).append("\"}");
        }
        host.saveConfiguration(configId, ("{\"nip\":\"" + nip + "\",\"ksefSystemType\":\"TEST\",\"apiVersion\":\"" + apiVersion + "\",\"tokenAuth\":\""
                + token + "\",\"documentClassId\":" + docClassId + ",\"mappings\":[" + mappings + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Stores an invoice the seller sent; returns its KSeF number. */
    String send(String seller, String buyer, String number, String thirdParty, boolean attachment) throws Exception {
        // The server's request threads share its state, so it is changed and read only under its
        // lock, here and in invoice.
        synchronized (ksef.state()) {
            return ksef.state().accept(seller, KsefServerFixture.invoice(seller, buyer, number, thirdParty, attachment), false).ksefNumber;
        }
    }

    KsefState.Invoice invoice(String ksefNumber) {
        synchronized (ksef.state()) {
            // An unknown KSeF number makes orElseThrow throw NoSuchElementException.
            return ksef.state().invoices.values().stream().filter(i -> i.ksefNumber.equals(ksefNumber)).findFirst().orElseThrow();
        }
    }

    /** The imported rows of the configuration, oldest first: ksef, file, subject, reported. */
    List<Map<String, Object>> rows(String configId) throws Exception {
        return query("select ksef_reference_number as ksef, file_id as file, subject_type as subject, plus_proxy_consumption_reported as reported"
                + " from plus_ksef_imported_documents where pcm_config_id = ? order by id", configId);
    }

    List<Map<String, Object>> query(String sql, Object... params) throws Exception {
        // Each call opens its own connection to plusksef.db.url and closes it along with the
        // statement.
        try (Connection connection = DriverManager.getConnection(System.getProperty("plusksef.db.url"), "postgres", "");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters count from 1, so parameter i fills placeholder i+1.
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // execute returns true only when there is a result set; updates and DDL give an empty
            // list.
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= result.getMetaData().getColumnCount(); c++) {
                        // Column labels are used, so "as" aliases become the keys, and
                        // LinkedHashMap keeps the select order.
                        row.put(result.getMetaData().getColumnLabel(c), result.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** The archived file: its name, class, index values by name and content. */
    Map<String, Object> archived(long fileId) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", host.file(fileId).name);
        file.put("class", host.file(fileId).documentClassId);
        file.put("indexes", host.indexValues(fileId));
        // The file content is read through the host's FileService and decoded as UTF-8.
        file.put("content", new String(host.bean(FileService.class).getFileContent(fileId), StandardCharsets.UTF_8));
        return file;
    }

    String runTask(String task, String... params) throws Exception {
        Map<String, List<String>> args = new LinkedHashMap<>();
        // params alternate name and value; each value goes in a one-element list, and a repeated
        // name replaces the earlier one.
        for (int i = 0; i < params.length; i += 2) {
            args.put(params[i], List.of(params[i + 1]));
        }
        return host.runTask(task, args);
    }
}
