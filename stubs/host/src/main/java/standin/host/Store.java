/* Stand-in for the host platform: its state, kept as JSON files in the home folder. */
package standin.host;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import lombok.SneakyThrows;

/*
 * The host's state, in the folder named by the system property plusworkflow.home (Jackson JSON):
 *   counters.json                 last ids given: {"file":3,"class":1,"index":2,"process":1,"activity":1}
 *   archive/classes/<id>.json     document class: {"id":1,"name":"Invoices","indexes":[{"id":1,"name":"NIP"}]}
 *   archive/files/<id>.json       file: {"id":3,"name":"a.xml","documentClassId":1,"indexes":{"1":"123"},
 *                                   "versions":["a.xml"],"processes":[{"processId":"proc-1","activityId":"act-1"}],
 *                                   "events":[{"event":"NEW_DOCUMENT_IN_PROCESS","processId":"proc-1","activityId":"act-1"}]}
 *                                 (indexes: index id -> value; versions: file name of each version, oldest first;
 *                                 events: the document class action events recorded for the file)
 *   archive/files/<id>/<n>        bytes of the file's version n (1 = first)
 *   processes/<id>.json           process: {"id":"proc-1","processDefId":"p","variables":{"x":{"type":"STRING","value":"a"}},
 *                                   "activities":[{"id":"act-1","activityDefId":"a","state":"open","action":null}]}
 *                                 (type: a Types name; state open|closed; action: the accepting action)
 *   config/<pluginKey>/<fileId>.json   plug-in configuration files
 *   users.json                    {"groups":["G1"],"users":[{"username":"u","email":"u@x","groups":["G1"]}]}
 *   datasources/<id>.json         {"sql":"select ... where x = :param","outputParameters":["col"]}
 *   system.json                   {"systemId":"<random UUID>"}, written when missing
 *   outbox/<n>.json               sent e-mails {"recipients":[..],"subject":..,"content":..,"html":false}, n = 00001..
 *   notifications/<n>.json        in-app notifications {"username":..,"email":..,"title":..,"body":..}
 *   files/node/bin/node           link to the machine's node, made at host start
 */
@Component
public class Store {

    final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL).enable(SerializationFeature.INDENT_OUTPUT);
    final Path home = Paths.get(System.getProperty("plusworkflow.home"));

    public static class DocClass {
        public long id;
        public String name;
        public List<Index> indexes = new ArrayList<>();
    }

    public static class Index {
        public long id;
        public String name;
    }

    public static class FileRec {
        public long id;
        public String name;
        public long documentClassId;
        public Map<Long, Object> indexes = new LinkedHashMap<>();
        public List<String> versions = new ArrayList<>();
        public List<Link> processes = new ArrayList<>();
        public List<Link> events = new ArrayList<>();
    }

    public static class Link {
        public String event;
        public String processId;
        public String activityId;
    }

    public static class Proc {
        public String id;
        public String processDefId;
        public Map<String, Var> variables = new LinkedHashMap<>();
        public List<Act> activities = new ArrayList<>();
    }

    public static class Var {
        public String type;
        public Object value;
    }

    public static class Act {
        public String id;
        public String activityDefId;
        public String state;
        public String action;
    }

    Path path(String relative) {
        return home.resolve(relative);
    }

    @SneakyThrows
    <T> T read(String relative, Class<T> type) {
        Path file = path(relative);
        return Files.exists(file) ? mapper.readValue(file.toFile(), type) : null;
    }

    @SneakyThrows
    void write(String relative, Object value) {
        Path file = path(relative);
        Files.createDirectories(file.getParent());
        mapper.writeValue(file.toFile(), value);
    }

    @SneakyThrows
    <T> List<T> all(String dir, Class<T> type) {
        if (!Files.isDirectory(path(dir))) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(path(dir))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json")).sorted()
                    .map(n -> read(dir + "/" + n, type)).collect(Collectors.toList());
        }
    }

    /** Writes the value as the next numbered file of the folder. */
    synchronized void append(String dir, Object value) {
        write(String.format("%s/%05d.json", dir, all(dir, JsonNode.class).size() + 1), value);
    }

    synchronized long next(String counter) {
        ObjectNode counters = read("counters.json", ObjectNode.class);
        if (counters == null) {
            counters = mapper.createObjectNode();
        }
        long id = counters.path(counter).asLong() + 1;
        write("counters.json", counters.put(counter, id));
        return id;
    }

    FileRec file(long id) {
        return read("archive/files/" + id + ".json", FileRec.class);
    }

    void save(FileRec file) {
        write("archive/files/" + file.id + ".json", file);
    }

    Proc process(String id) {
        return read("processes/" + id + ".json", Proc.class);
    }

    void save(Proc process) {
        write("processes/" + process.id + ".json", process);
    }

    DocClass docClass(String name) {
        return all("archive/classes", DocClass.class).stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }

    @SneakyThrows
    String json(Object value) {
        return mapper.writeValueAsString(value);
    }
}
