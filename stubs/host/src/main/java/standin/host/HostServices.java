/* Stand-in for the host platform: users, e-mail, notifications, system id, node, configuration files and
 * datasources over the home folder (see Store). */
package standin.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.plugin.core.lib.service.NodeService;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.notification.NotificationService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceParameter;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.info.SystemInfoService;
import com.valdador.pwfl.search.CountedResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class HostServices implements UserFinder, UserGroupFinder, EmailService, NotificationService, SystemInfoService,
        NodeService, ConfigurationFileService, DataSourceService {

    private final Store store;
    private final NamedParameterJdbcTemplate jdbc;

    @Autowired
    public HostServices(Store store, DataSource dataSource) {
        this.store = store;
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
    }

    record Notification(String username, String email, String title, String body) {
    }

    @Override
    public List<User> findByGroups(List<String> groupNames) {
        return nodes(users().path("users"))
                .filter(u -> nodes(u.path("groups")).anyMatch(g -> groupNames.contains(g.asText())))
                .map(u -> new User(u.path("username").asText(), u.path("email").asText(null)))
                .collect(Collectors.toList());
    }

    @Override
    public UserGroup findByName(String name) {
        return nodes(users().path("groups")).anyMatch(g -> g.asText().equals(name)) ? new UserGroup(name) : null;
    }

    private JsonNode users() {
        JsonNode users = store.read("users.json", JsonNode.class);
        return users == null ? store.mapper.createObjectNode() : users;
    }

    private static Stream<JsonNode> nodes(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false);
    }

    @Override
    public void send(EmailMessage message) {
        store.append("outbox", message);
    }

    @Override
    public void send(User user, String title, String body) {
        store.append("notifications", new Notification(user.getUsername(), user.getEmail(), title, body));
    }

    @Override
    public synchronized String getSystemId() {
        JsonNode system = store.read("system.json", JsonNode.class);
        if (system == null) {
            system = store.mapper.createObjectNode().put("systemId", UUID.randomUUID().toString());
            store.write("system.json", system);
        }
        return system.path("systemId").asText();
    }

    @Override
    public String getWindowsHomeDestinationPath() {
        return "files/node/node.exe";
    }

    @Override
    public String getLinuxHomeDestinationPath() {
        return "files/node/bin/node";
    }

    @Override
    public InputStream readFile(String pluginKey, String fileId) throws IOException {
        return Files.newInputStream(configFile(pluginKey, fileId));
    }

    @Override
    public String[] getAllReadableFilesIds(String pluginKey) throws IOException {
        Path dir = store.path("config/" + pluginKey);
        if (!Files.isDirectory(dir)) {
            return new String[0];
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - 5)).sorted().toArray(String[]::new);
        }
    }

    @Override
    public boolean doesFileExist(String pluginKey, String fileId) {
        return Files.exists(configFile(pluginKey, fileId));
    }

    Path configFile(String pluginKey, String fileId) {
        return store.path("config/" + pluginKey + "/" + fileId + ".json");
    }

    /** Runs the definition's SQL with its :name placeholders bound to the given parameters. */
    @Override
    public DataSourceInstance getDataSource(String id) {
        JsonNode definition = store.read("datasources/" + id + ".json", JsonNode.class);
        if (definition == null) {
            return null;
        }
        List<DataSourceParameter> outputs = nodes(definition.path("outputParameters"))
                .map(p -> new DataSourceParameter(p.asText())).collect(Collectors.toList());
        return new DataSourceInstance() {
            @Override
            public List<DataSourceParameter> getOutputParameters() {
                return outputs;
            }

            @Override
            public CountedResult<Map<String, Object>> execute(Map<String, String> params, Object options) {
                MapSqlParameterSource source = new MapSqlParameterSource();
                // OTHER lets the database infer each parameter's type from the query
                params.forEach((name, value) -> source.addValue(name, value, java.sql.Types.OTHER));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : jdbc.queryForList(definition.path("sql").asText(), source)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    outputs.forEach(p -> values.put(p.getId(), row.get(p.getId())));
                    rows.add(values);
                }
                return new CountedResult<>(rows.size(), rows);
            }
        };
    }
}
