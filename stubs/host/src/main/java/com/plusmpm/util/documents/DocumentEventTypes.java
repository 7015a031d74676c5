/*
 * Stand-in for the host platform's API (com.plusmpm.util.documents), written from the plug-in's
 * callers; the real host is not available here.
 */
package com.plusmpm.util.documents;

public enum DocumentEventTypes {
    NEW_DOCUMENT_IN_PROCESS, NEW_DOCUMENT_IN_ARCHIVE
}
