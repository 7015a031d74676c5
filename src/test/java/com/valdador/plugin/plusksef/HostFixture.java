/*
 * Test setup. database(name) recreates a per-test PostgreSQL database and publishes its URL as a
 * system property. start() then boots the Host on a new temporary home folder, so database has to
 * run first for the Host to pick it up.
 */
package com.valdador.plugin.plusksef;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import standin.host.Host;

/**
 * Starts the host stand-in with the plug-in on a fresh home folder and a fresh database of its own.
 */
public final class HostFixture {

    private HostFixture() {
    }

    /** Creates the database anew and points the plug-in at it; returns its JDBC URL. */
    public static String database(String name) throws Exception {
        // Lowercased because PostgreSQL folds unquoted names, so "KsefV1" gives
        // plusksef_test_ksefv1. The name enters the SQL unquoted, so it must be a plain
        // identifier.
        String database = "plusksef_test_" + name.toLowerCase();
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement statement = connection.createStatement()) {
            // WITH (FORCE) drops the database even while connections from an earlier run are still
            // open.
            statement.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            statement.execute("CREATE DATABASE " + database);
        }
        String url = "jdbc:postgresql://127.0.0.1:5432/" + database;
        System.setProperty("plusksef.db.url", url);
        return url;
    }

    public static Host start(String name) throws Exception {
        database(name);
        return start();
    }

    /** Starts on the database set last. */
    public static Host start() throws Exception {
        // Each start gets a new temporary home, so configuration files written by one Host never
        // reach the next.
        System.setProperty("plusworkflow.home", Files.createTempDirectory("plusksef-home").toString());
        return Host.start();
    }
}
