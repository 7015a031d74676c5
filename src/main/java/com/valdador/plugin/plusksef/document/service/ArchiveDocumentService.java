/*
 * Archives content either as a new document of a class or as a new version of an existing file.
 * Both public overloads funnel into store, which chooses between addNewVersion and addDocument.
 * The class-name overload resolves the class first, then may scan the process's files twice: once
 * to find a same-named file to version, and once to avoid linking a file the process already
 * holds. The id overload passes no process and no parent file.
 */
package com.valdador.plugin.plusksef.document.service;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Puts generated or downloaded files into the host's archive: as a new document of a document
 * class, or as a new version of an archived file.
 */
@Service
public class ArchiveDocumentService {

    @Autowired
    private DocumentService documentService;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private FileService fileService;

    /**
     * Archives the content in the class with the given index values (index id -> value). The host
     * has no lookup of a class's files, so without a process there is no same-named file to version
     * and newVersion always ends in a new document.
     */
    public WfDocument addNewDocumentToArchive(Long documentClassId, String fileName, byte[] content,
            Map<Long, Object> indexes, boolean newVersion) {
        // Checked here because store takes a primitive long, and unboxing a null would fail
        // without this message.
        Assert.notNull(documentClassId, "documentClassId is required");
        return store(documentClassId, fileName, content, indexes, newVersion, null, null);
    }

    /**
     * Archives the content in the class of that name. With newVersion it becomes a new version of
     * parentFile, else of the process's file with the same name, else a new document; with
     * addDocumentToProcess the file is linked to the process and activity.
     */
    public WfDocument addNewDocumentToArchive(String documentClassName, String fileName, byte[] content,
            Map<Long, Object> indexes, Boolean newVersion, Boolean addDocumentToProcess, String activityId,
            String processId, WfFile parentFile) {
        DocumentClass documentClass = documentClassService.getByName(documentClassName);
        // A name that resolves to no class stops the call with IllegalArgumentException before
        // anything is stored.
        Assert.notNull(documentClass, String.format("Document class \"%s\" does not exist", documentClassName));
        // A null newVersion counts as false.
        WfDocument document = store(documentClass.getId(), fileName, content, indexes, Boolean.TRUE.equals(newVersion),
                parentFile, processId);
        // A new version of a file already in the process is found by isLinked and not linked a
        // second time.
        if (Boolean.TRUE.equals(addDocumentToProcess) && StringUtils.isNotBlank(processId)
                && !isLinked(document.getFile().getId(), processId)) {
            documentService.addToProcess(document.getFile().getId(), processId, activityId);
        }
        return document;
    }

    private WfDocument store(long documentClassId, String fileName, byte[] content, Map<Long, Object> indexes,
            boolean newVersion, WfFile parentFile, String processId) {
        // Checked on both paths, so a blank name never reaches the archive.
        Assert.hasText(fileName, "fileName is required");
        // Without newVersion nothing is versioned. With it, an explicit parentFile takes
        // precedence over the search by name.
        WfFile versioned = !newVersion ? null : parentFile != null ? parentFile : sameNamedProcessFile(fileName, processId);
        // On the version path documentClassId and indexes go unused, because addNewVersion
        // receives only the file id, name and content.
        return versioned != null ? documentService.addNewVersion(versioned.getId(), fileName, content)
                : documentService.addDocument(documentClassId, fileName, content, indexes);
    }

    private WfFile sameNamedProcessFile(String fileName, String processId) {
        // A blank process id means there are no process files to search.
        if (StringUtils.isBlank(processId)) {
            return null;
        }
        // The match is by exact, case-sensitive name. When several process files share the name,
        // the first one listed is versioned.
        return fileService.getProcessFiles(processId).stream().filter(f -> fileName.equals(f.getFileName())).findFirst()
                .orElse(null);
    }

    private boolean isLinked(long fileId, String processId) {
        return fileService.getProcessFiles(processId).stream().anyMatch(f -> f.getId() == fileId);
    }
}
