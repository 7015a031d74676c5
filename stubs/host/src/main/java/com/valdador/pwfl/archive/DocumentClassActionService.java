/*
 * Stand-in for the host platform's API (com.valdador.pwfl.archive), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.archive;

import com.plusmpm.util.documents.DocumentEventTypes;

/**
 * Runs the actions configured on a document's class for an event.
 */
public interface DocumentClassActionService {

    void executeProcessActions(WfDocument document, DocumentEventTypes event, String processId, String activityId);

    void executeArchiveActions(WfDocument document, DocumentEventTypes event);
}
