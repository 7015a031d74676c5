/*
 * Stand-in for the host platform's API (com.valdador.upgrader.change.task), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.upgrader.change.task;

public interface Task {

    void run();

    void rollback();
}
