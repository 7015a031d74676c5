/*
 * Stand-in for the host platform's API (com.valdador.pwfl.archive), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.valdador.pwfl.archive;

import java.util.List;

public interface FileService {

    /** null when unknown. */
    WfFile getFile(long fileId, String... hints);

    /** The bytes of the newest version. */
    byte[] getFileContent(long fileId);

    List<WfFile> getProcessFiles(String processId);
}
