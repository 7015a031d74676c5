/*
 * Tests the ChangeInvoicingDateColumnType upgrade, which turns the bytea invoicing_date column of
 * the imported and exported document tables into timestamp. The test builds both tables directly
 * over JDBC and fills them with Java-serialized OffsetDateTime and Timestamp values, ISO text and
 * text that does not parse. It then runs the upgrade twice in a started host and requires the
 * second run to change neither the column type nor any value.
 */
package com.valdador.plugin.plusksef.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.plugin.plusksef.HostFixture;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class ChangeInvoicingDateColumnTypeTest {

    /**
     * Produces the Java serialization bytes of a value, the form the upgrade has to read back for
     * the serialized rows.
     */
    private static byte[] serialized(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    private static void insert(Connection connection, String table, long id, byte[] value) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " (id, invoicing_date) VALUES (?, ?)")) {
            statement.setLong(1, id);
            statement.setBytes(2, value);
            statement.executeUpdate();
        }
    }

    private static Map<Long, Timestamp> read(Connection connection, String table) throws Exception {
        Map<Long, Timestamp> values = new HashMap<>();
        // Collects the values by id, so a row whose date could not be converted shows as a null
        // value.
        try (ResultSet rows = connection.createStatement().executeQuery("SELECT id, invoicing_date FROM " + table)) {
            while (rows.next()) {
                values.put(rows.getLong(1), rows.getTimestamp(2));
            }
        }
        return values;
    }

    private static String type(Connection connection, String table) throws Exception {
        // Reads TYPE_NAME as the driver reports it for the column, for example timestamp once the
        // upgrade has run.
        try (ResultSet column = connection.getMetaData().getColumns(null, null, table, "invoicing_date")) {
            column.next();
            return column.getString("TYPE_NAME");
        }
    }

    @Test
    void binaryInvoicingDatesBecomeTimestampsAndASecondRunChangesNothing() throws Exception {
        String url = HostFixture.database("upgrade");
        try (Connection connection = DriverManager.getConnection(url, "postgres", "")) {
            for (String table : new String[] { "plus_ksef_imported_documents", "plus_ksef_exported_documents" }) {
                // Only id and the bytea column exist, so the upgrade depends on no other columns.
                connection.createStatement().execute("CREATE TABLE " + table + " (id bigint PRIMARY KEY, invoicing_date bytea)");
            }
            // A +01:00 offset is stored as the instant one hour earlier in UTC, so 10:15:30
            // becomes 09:15:30Z.
            insert(connection, "plus_ksef_imported_documents", 1, serialized(OffsetDateTime.parse("2024-01-31T10:15:30+01:00")));
            insert(connection, "plus_ksef_imported_documents", 2, serialized(Timestamp.from(Instant.parse("2024-03-01T08:00:00Z"))));
            // Plain ISO text with a +02:00 offset becomes 21:00 UTC.
            insert(connection, "plus_ksef_imported_documents", 3, "2024-02-29T23:00:00+02:00".getBytes(StandardCharsets.UTF_8));
            // Text that cannot be parsed is expected to become null rather than stop the upgrade.
            insert(connection, "plus_ksef_imported_documents", 4, "not a date".getBytes(StandardCharsets.UTF_8));
            insert(connection, "plus_ksef_exported_documents", 1, serialized(OffsetDateTime.parse("2025-06-30T12:00:00Z")));
        }

        try (Host host = HostFixture.start()) {
            host.runUpgrade("ChangeInvoicingDateColumnType");
            try (Connection connection = DriverManager.getConnection(url, "postgres", "")) {
                assertEquals("timestamp", type(connection, "plus_ksef_imported_documents"));
                assertEquals("timestamp", type(connection, "plus_ksef_exported_documents"));
                Map<Long, Timestamp> imported = read(connection, "plus_ksef_imported_documents");
                assertEquals(Timestamp.from(Instant.parse("2024-01-31T09:15:30Z")), imported.get(1L));
                assertEquals(Timestamp.from(Instant.parse("2024-03-01T08:00:00Z")), imported.get(2L));
                assertEquals(Timestamp.from(Instant.parse("2024-02-29T21:00:00Z")), imported.get(3L));
                assertNull(imported.get(4L));
                assertEquals(Timestamp.from(Instant.parse("2025-06-30T12:00:00Z")),
                        read(connection, "plus_ksef_exported_documents").get(1L));

                // Runs again on columns that are already timestamp; the check that follows
                // requires the type and every value to stay as they are.
                host.runUpgrade("ChangeInvoicingDateColumnType");
                assertEquals("timestamp", type(connection, "plus_ksef_imported_documents"));
                assertEquals(imported, read(connection, "plus_ksef_imported_documents"));
            }
        }
    }
}
