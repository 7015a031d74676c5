/*
 * Migrates invoicing_date in the imported and exported KSeF document tables to a native timestamp
 * type on PostgreSQL, SQL Server or Oracle. run takes the shared upgrader connection and calls
 * changeColumnType once per table. That method uses JDBC metadata to skip a missing table or
 * column, or a column already of a timestamp type. Otherwise it adds invoicing_date_new, decodes
 * each non-null old value into it, drops the old column and renames the new one. Each helper picks
 * its SQL dialect by matching the metadata product name.
 */
package com.valdador.plugin.plusksef.upgrader;

import com.valdador.upgrader.change.ChangeContext;
import com.valdador.upgrader.change.task.Task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

/**
 * rollback only logs a warning, so none of the schema changes made by run are undone by this task.
 */
public class ChangeInvoicingDateColumnType implements Task {

    private static final Logger log = LoggerFactory.getLogger(ChangeInvoicingDateColumnType.class);

    /**
     * Matched as lowercase substrings of the product name, checked in the order PostgreSQL, then
     * Microsoft/SQL Server, then Oracle.
     */
    private static final String POSTGRESQL = "postgresql";
    private static final String MICROSOFT = "microsoft";
    private static final String SQL_SERVER = "sql server";
    private static final String ORACLE = "oracle";

    private static final String IMPORTED_TABLE = "plus_ksef_imported_documents";
    private static final String EXPORTED_TABLE = "plus_ksef_exported_documents";
    private static final String COLUMN_NAME = "invoicing_date";

    @Override
    @SneakyThrows
    public void run() {
        // The connection comes from ChangeContext; this task neither closes it nor commits on it.
        Connection connection = ChangeContext.connection();
        final String databaseProductName = connection.getMetaData().getDatabaseProductName();

        log.info("Starting column type migration for database: {}", databaseProductName);

        // Tables are processed one after the other, so an exception on the imported table stops
        // the run before the exported table is touched.
        changeColumnType(connection, IMPORTED_TABLE, databaseProductName);
        changeColumnType(connection, EXPORTED_TABLE, databaseProductName);

        log.info("Successfully changed invoicing_date column type to timestamp");
    }

    private void changeColumnType(Connection connection, String tableName, String databaseProductName)
            throws SQLException {

        if (!tableExists(connection, tableName, databaseProductName)) {
            log.info("Table {} does not exist, skipping", tableName);
            return;
        }

        if (!columnExists(connection, tableName, databaseProductName)) {
            log.info("Column {}.{} does not exist, skipping", tableName, COLUMN_NAME);
            return;
        }

        // getColumnType returns null when the lookup fails, and isAlreadyTimestamp treats null as
        // "not a timestamp", so the migration still proceeds.
        final String currentType = getColumnType(connection, tableName, databaseProductName);
        log.info("Current type of {}.{} is: {}", tableName, COLUMN_NAME, currentType);

        // Sprawdź czy kolumna już jest typu timestamp
        if (isAlreadyTimestamp(currentType, databaseProductName)) {
            log.info("Column {}.{} is already timestamp type, no migration needed", tableName, COLUMN_NAME);
            return;
        }

        log.info("Migrating column {}.{} from {} to timestamp", tableName, COLUMN_NAME, currentType);

        String tempColumnName = COLUMN_NAME + "_new";

        // The order matters: the copy reads the old column, so it must finish before the drop, and
        // the rename comes last so the final column keeps the original name.
        createTempColumn(connection, tableName, tempColumnName, databaseProductName);

        convertBinaryDataToTimestamp(connection, tableName, tempColumnName);

        dropColumn(connection, tableName, databaseProductName);

        renameColumn(connection, tableName, tempColumnName, databaseProductName);

        log.info("Successfully migrated column {}.{} to timestamp", tableName, COLUMN_NAME);
    }

    /**
     * Substring matching means, for example, PostgreSQL "timestamptz", SQL Server "datetime2" and
     * Oracle "DATE" or "TIMESTAMP(6)" all count as done. An unrecognised product returns false,
     * and createTempColumn then throws.
     */
    private boolean isAlreadyTimestamp(String currentType, String databaseProductName) {
        if (currentType == null) {
            return false;
        }

        final String typeLower = currentType.toLowerCase(Locale.ROOT);
        final String dbLower = databaseProductName.toLowerCase(Locale.ROOT);

        if (dbLower.contains(POSTGRESQL)) {
            return typeLower.contains("timestamp");
        } else if (dbLower.contains(MICROSOFT) || dbLower.contains(SQL_SERVER)) {
            return typeLower.contains("datetime") || typeLower.contains("timestamp");
        } else if (dbLower.contains(ORACLE)) {
            return typeLower.contains("timestamp") || typeLower.contains("date");
        }

        return false;
    }

    private void createTempColumn(Connection connection, String tableName, String tempColumnName,
            String databaseProductName) throws SQLException {

        try (Statement stmt = connection.createStatement()) {
            String sql;
            final String dbLower = databaseProductName.toLowerCase(Locale.ROOT);

            if (dbLower.contains(POSTGRESQL)) {
                sql = String.format("ALTER TABLE %s ADD COLUMN %s timestamp without time zone",
                        tableName, tempColumnName);
            } else if (dbLower.contains(MICROSOFT) || dbLower.contains(SQL_SERVER)) {
                sql = String.format("ALTER TABLE %s ADD %s datetime2", tableName, tempColumnName);
            } else if (dbLower.contains(ORACLE)) {
                // Oracle identifiers are upper-cased so they match the upper-case form Oracle
                // stores for unquoted names.
                sql = String.format("ALTER TABLE %s ADD %s TIMESTAMP", tableName, tempColumnName.toUpperCase(Locale.ROOT));
            } else {
                throw new SQLException("Unsupported database: " + databaseProductName);
            }

            stmt.execute(sql);
            log.info("Created temporary column {}.{}", tableName, tempColumnName);
        }
    }

    private void dropColumn(Connection connection, String tableName, String databaseProductName) throws SQLException {

        try (Statement stmt = connection.createStatement()) {
            String sql;
            final String dbLower = databaseProductName.toLowerCase(Locale.ROOT);
            if (dbLower.contains(POSTGRESQL)) {
                sql = String.format("ALTER TABLE %s DROP COLUMN %s", tableName, COLUMN_NAME);
            } else if (dbLower.contains(MICROSOFT) || dbLower.contains(SQL_SERVER)) {
                sql = String.format("ALTER TABLE %s DROP COLUMN %s", tableName, COLUMN_NAME);
            } else if (dbLower.contains(ORACLE)) {
                // The old column is dropped only after convertBinaryDataToTimestamp, so any value
                // it could not decode is gone once this runs.
                sql = String.format("ALTER TABLE %s DROP COLUMN %s", tableName, COLUMN_NAME.toUpperCase(Locale.ROOT));
            } else {
                throw new SQLException("Unsupported database: " + databaseProductName);
            }

            stmt.execute(sql);
            log.info("Dropped column {}.{}", tableName, COLUMN_NAME);
        }
    }

    private void renameColumn(Connection connection, String tableName, String oldColumnName,
            String databaseProductName) throws SQLException {

        try (Statement stmt = connection.createStatement()) {
            String sql;
            final String dbLower = databaseProductName.toLowerCase(Locale.ROOT);
            if (dbLower.contains(POSTGRESQL)) {
                sql = String.format("ALTER TABLE %s RENAME COLUMN %s TO %s",
                        tableName, oldColumnName, COLUMN_NAME);
            } else if (dbLower.contains(MICROSOFT) || dbLower.contains(SQL_SERVER)) {
                // SQL Server renames columns through sp_rename, given 'table.column', the new name
                // and the object type 'COLUMN'.
                sql = String.format("EXEC sp_rename '%s.%s', '%s', 'COLUMN'",
                        tableName, oldColumnName, COLUMN_NAME);
            } else if (dbLower.contains(ORACLE)) {
                sql = String.format("ALTER TABLE %s RENAME COLUMN %s TO %s",
                        tableName, oldColumnName.toUpperCase(Locale.ROOT), COLUMN_NAME.toUpperCase(Locale.ROOT));
            } else {
                throw new SQLException("Unsupported database: " + databaseProductName);
            }

            stmt.execute(sql);
            log.info("Renamed column {}.{} to {}", tableName, oldColumnName, COLUMN_NAME);
        }
    }

    private void convertBinaryDataToTimestamp(Connection connection, String tableName,
            String targetColumnName) throws SQLException {

        // Rows whose old value is NULL are never read, so their new column stays NULL by default.
        // The tables must have an id column that identifies each row.
        String selectQuery = String.format("SELECT id, %s FROM %s WHERE %s IS NOT NULL",
                COLUMN_NAME, tableName, COLUMN_NAME);
        String updateQuery = String.format("UPDATE %s SET %s = ? WHERE id = ?",
                tableName, targetColumnName);

        int convertedCount = 0;
        int failedCount = 0;

        try (PreparedStatement selectStmt = connection.prepareStatement(selectQuery);
                ResultSet resultSet = selectStmt.executeQuery()) {

            while (resultSet.next()) {
                long id = resultSet.getLong("id");
                Timestamp convertedDate = readTimestampFromBinary(resultSet);

                if (convertedDate != null) {
                    // One UPDATE is prepared and executed for each converted row while the select
                    // cursor stays open.
                    try (PreparedStatement updateStmt = connection.prepareStatement(updateQuery)) {
                        updateStmt.setTimestamp(1, convertedDate);
                        updateStmt.setLong(2, id);
                        updateStmt.executeUpdate();
                        convertedCount++;
                    }
                } else {
                    // A value that cannot be decoded does not stop the migration; it is counted,
                    // logged and left NULL in the new column.
                    failedCount++;
                    log.warn(
                            "Could not convert binary data to timestamp for row id={} in {}. Leaving as NULL.",
                            id, tableName);
                }
            }
        }

        log.info("Converted {} rows, {} failed (left as NULL) in {}.{}",
                convertedCount, failedCount, tableName, targetColumnName);
    }

    /**
     * Tries the decoding strategies in order and returns the first non-null result. Null means the
     * value could not be decoded.
     */
    private Timestamp readTimestampFromBinary(ResultSet resultSet) {
        // Metoda 1: Sprawdź czy to już OffsetDateTime
        try {
            // If the driver already maps the column to OffsetDateTime, its instant is used
            // directly. Any other type, or an error, falls through to the next attempt.
            final Object obj = resultSet.getObject(COLUMN_NAME);
            if (obj instanceof OffsetDateTime) {
                return Timestamp.from(((OffsetDateTime) obj).toInstant());
            }
        } catch (SQLException | ClassCastException | AbstractMethodError e) {
            log.debug("Could not read value as OffsetDateTime");
        }

        // Metoda 2: Spróbuj jako timestamp
        try {
            // A driver that can convert the stored value natively returns it here; a binary column
            // usually throws, and that is caught.
            final Timestamp ts = resultSet.getTimestamp(COLUMN_NAME);
            if (ts != null) {
                return ts;
            }
        } catch (SQLException | ClassCastException | AbstractMethodError e) {
            log.debug("Could not read value as Timestamp");
        }

        // Metoda 3: Pobierz jako bytes
        byte[] data = null;

        try {
            // Próba 1: getBytes
            data = resultSet.getBytes(COLUMN_NAME);
        } catch (SQLException e) {
            // Metoda 4: Jako BLOB
            try {
                Blob blob = resultSet.getBlob(COLUMN_NAME);
                if (blob != null) {
                    // JDBC Blob positions start at 1. The length is cast to int, so the whole blob
                    // is read into one array.
                    data = blob.getBytes(1, (int) blob.length());
                }
            } catch (SQLException blobEx) {
                log.debug("Could not read as BLOB");
            }
        }

        // A null or empty byte array yields null.
        if (data != null && data.length > 0) {

            // Metoda 5: Deserializuj
            if (isSerializedObject(data)) {
                try {
                    final Object obj = deserializeObject(data);
                    if (obj instanceof OffsetDateTime) {
                        return Timestamp.from(((OffsetDateTime) obj).toInstant());
                    } else if (obj instanceof Timestamp) {
                        return (Timestamp) obj;
                    }
                    return null;
                } catch (Exception ex) {
                    log.debug("Could not deserialize object: {}", ex.getMessage());
                    return null;
                }
            }

            // Metoda 6: String ISO
            try {
                // The bytes are read as UTF-8 text and must carry an offset, e.g. a value ending
                // in "+02:00" is turned into the same instant in UTC. Text without an offset fails
                // to parse and gives null.
                String dateString = new String(data, StandardCharsets.UTF_8).trim();
                final OffsetDateTime odt = OffsetDateTime.parse(dateString,
                        DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                return Timestamp.from(odt.toInstant());
            } catch (Exception ex) {
                log.debug("Could not parse as ISO string: {}", ex.getMessage());
                return null;
            }
        }

        return null;
    }

    private boolean isSerializedObject(byte[] data) {
        // Checks for the two-byte magic number that starts every Java object serialization stream;
        // fewer than two bytes never match.
        return data.length > 1 && data[0] == (byte) 0xAC && data[1] == (byte) 0xED;
    }

    private Object deserializeObject(byte[] data) throws IOException, ClassNotFoundException {
        // Reads a single object; a class missing from the classpath throws ClassNotFoundException,
        // which the caller's catch turns into null.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return ois.readObject();
        }
    }

    /**
     * Null catalog and schema patterns search every schema. The name is a metadata pattern, so
     * underscores act as single-character wildcards. An SQLException reads as "absent", so the
     * table is skipped.
     */
    private boolean tableExists(Connection connection, String tableName, String databaseProductName) {
        try {
            final DatabaseMetaData metaData = connection.getMetaData();
            final String dbLower = databaseProductName.toLowerCase(Locale.ROOT);
            String searchTableName = tableName;
            if (dbLower.contains(ORACLE)) {
                searchTableName = tableName.toUpperCase(Locale.ROOT);
            }
            try (ResultSet rs = metaData.getTables(null, null, searchTableName, null)) {
                return rs.next();
            }
        } catch (SQLException e) {
            log.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Uses the same name rules as tableExists, including upper-casing for Oracle, and any metadata
     * error counts as "column absent".
     */
    private boolean columnExists(Connection connection, String tableName, String databaseProductName) {
        try {
            final DatabaseMetaData metaData = connection.getMetaData();
            final String dbLower = databaseProductName.toLowerCase(Locale.ROOT);
            String searchTableName = tableName;
            String searchColumnName = COLUMN_NAME;
            if (dbLower.contains(ORACLE)) {
                searchTableName = tableName.toUpperCase(Locale.ROOT);
                searchColumnName = COLUMN_NAME.toUpperCase(Locale.ROOT);
            }
            try (ResultSet rs = metaData.getColumns(null, null, searchTableName, searchColumnName)) {
                return rs.next();
            }
        } catch (SQLException e) {
            log.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the driver's TYPE_NAME for the first matching column, or null when there is no match
     * or the lookup fails.
     */
    private String getColumnType(Connection connection, String tableName, String databaseProductName) {
        try {
            final DatabaseMetaData metaData = connection.getMetaData();
            final String dbLower = databaseProductName.toLowerCase(Locale.ROOT);
            String searchTableName = tableName;
            String searchColumnName = COLUMN_NAME;
            if (dbLower.contains(ORACLE)) {
                searchTableName = tableName.toUpperCase(Locale.ROOT);
                searchColumnName = COLUMN_NAME.toUpperCase(Locale.ROOT);
            }
            try (ResultSet rs = metaData.getColumns(null, null, searchTableName, searchColumnName)) {
                if (rs.next()) {
                    return rs.getString("TYPE_NAME");
                }
            }
        } catch (SQLException e) {
            log.debug(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void rollback() {
        log.warn("Rollback is not supported for column type migration");
    }
}
