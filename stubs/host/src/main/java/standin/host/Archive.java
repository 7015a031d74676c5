/* Stand-in for the host platform: the document archive over the JSON state (see Store). */
package standin.host;

import com.plusmpm.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import lombok.SneakyThrows;

@Component
public class Archive implements FileService, DocumentService, DocumentClassService, DocumentClassActionService {

    @Autowired
    private Store store;

    @Override
    public WfFile getFile(long fileId, String... hints) {
        Store.FileRec file = store.file(fileId);
        return file == null ? null : wfFile(file);
    }

    @Override
    @SneakyThrows
    public byte[] getFileContent(long fileId) {
        return Files.readAllBytes(store.path("archive/files/" + fileId + "/" + store.file(fileId).versions.size()));
    }

    @Override
    public List<WfFile> getProcessFiles(String processId) {
        return store.all("archive/files", Store.FileRec.class).stream()
                .filter(f -> f.processes.stream().anyMatch(l -> processId.equals(l.processId)))
                .map(this::wfFile).collect(Collectors.toList());
    }

    @Override
    public WfDocument addDocument(long documentClassId, String fileName, byte[] content, Map<Long, Object> indexes) {
        Store.FileRec file = new Store.FileRec();
        file.id = store.next("file");
        file.documentClassId = documentClassId;
        if (indexes != null) {
            file.indexes.putAll(indexes);
        }
        return addVersion(file, fileName, content);
    }

    @Override
    public WfDocument addNewVersion(long fileId, String fileName, byte[] content) {
        return addVersion(store.file(fileId), fileName, content);
    }

    @SneakyThrows
    private WfDocument addVersion(Store.FileRec file, String fileName, byte[] content) {
        file.name = fileName;
        file.versions.add(fileName);
        store.save(file);
        Path version = store.path("archive/files/" + file.id + "/" + file.versions.size());
        Files.createDirectories(version.getParent());
        Files.write(version, content);
        return new WfDocument(wfFile(file));
    }

    @Override
    public void addToProcess(long fileId, String processId, String activityId) {
        record(fileId, null, processId, activityId);
    }

    @Override
    public List<DocumentClass> getAll() {
        return store.all("archive/classes", Store.DocClass.class).stream()
                .map(c -> new DocumentClass(c.id, c.name)).collect(Collectors.toList());
    }

    @Override
    public DocumentClass getByName(String name) {
        Store.DocClass docClass = store.docClass(name);
        return docClass == null ? null : new DocumentClass(docClass.id, docClass.name);
    }

    /** The stand-in has no configured actions: it records the event on the file. */
    @Override
    public void executeProcessActions(WfDocument document, DocumentEventTypes event, String processId, String activityId) {
        record(document.getFile().getId(), event, processId, activityId);
    }

    @Override
    public void executeArchiveActions(WfDocument document, DocumentEventTypes event) {
        record(document.getFile().getId(), event, null, null);
    }

    /** Adds a process link (no event) or an event to the file. */
    private void record(long fileId, DocumentEventTypes event, String processId, String activityId) {
        Store.FileRec file = store.file(fileId);
        Store.Link link = new Store.Link();
        link.event = event == null ? null : event.name();
        link.processId = processId;
        link.activityId = activityId;
        (event == null ? file.processes : file.events).add(link);
        store.save(file);
    }

    private WfFile wfFile(Store.FileRec file) {
        return new WfFile(file.id, file.name);
    }
}
