/*
 * Stand-in for the host platform's API (com.valdador.upgrader.change), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.upgrader.change;

import java.sql.Connection;

/**
 * The database connection of the upgrade task that runs now.
 */
public final class ChangeContext {

    private static Connection connection;

    private ChangeContext() {
    }

    public static Connection connection() {
        return connection;
    }

    public static void setConnection(Connection connection) {
        ChangeContext.connection = connection;
    }
}
