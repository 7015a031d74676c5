/*
 * Stand-in for the host platform's API (com.valdador.pwfl.archive), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.archive;

import java.util.Map;

public interface DocumentService {

    /** indexes: index id -> value. */
    WfDocument addDocument(long documentClassId, String fileName, byte[] content, Map<Long, Object> indexes);

    WfDocument addNewVersion(long fileId, String fileName, byte[] content);

    void addToProcess(long fileId, String processId, String activityId);
}
