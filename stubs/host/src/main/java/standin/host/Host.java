/* Stand-in for the host platform: starts it and runs the plug-in's components as the host would. */
package standin.host;

import com.plusmpm.util.scheduledTasks.AbstractAdvancedTask;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.beforesave.BeforeSaveConfigModifierProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.component.DefinitionBuilder;
import com.valdador.pwfl.component.ParameterBuilder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.upgrader.change.ChangeContext;
import com.valdador.upgrader.change.task.Task;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The host with the plug-in loaded (state in the folder of the system property plusworkflow.home,
 * see {@link Store}). Arguments of tasks and applications are strings, converted to each
 * {@code @Param}'s Java type; a repeated value is one element of an array parameter; a missing one
 * takes the defined default value, else null (false/0 for primitives, empty for arrays).
 */
public final class Host implements AutoCloseable {

    private static final DefaultConversionService CONVERSION = new DefaultConversionService();

    private final AnnotationConfigApplicationContext context;
    private final Store store;
    private Map<String, Map.Entry<Object, Method>> functions;
    private Server server;

    private Host(AnnotationConfigApplicationContext context) {
        this.context = context;
        this.store = context.getBean(Store.class);
    }

    private record Component(Object instance, DefinitionBuilder<?> definition) {
    }

    public static Host start() throws Exception {
        Path home = Paths.get(Objects.requireNonNull(System.getProperty("plusworkflow.home"), "plusworkflow.home is not set"));
        linkNode(home.resolve("files/node/bin/node"));
        return new Host(new AnnotationConfigApplicationContext(HostConfig.class));
    }

    /** Links the host's node to the machine's node found on PATH. */
    private static void linkNode(Path link) throws Exception {
        if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            Path node = Paths.get(dir, "node").toAbsolutePath();
            if (Files.isExecutable(node)) {
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, node);
                return;
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (server != null) {
            server.stop();
        }
        context.close();
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Runs a scheduled task (class name, simple or full, or its defined id) and returns its summary. */
    public String runTask(String classOrId, Map<String, List<String>> args) throws Exception {
        Component task = component(ScheduledTask.class, classOrId, ScheduledTaskDefinitionBuilder::new);
        Logger log = Logger.getLogger(task.instance().getClass().getName());
        if (task.instance() instanceof AbstractAdvancedTask) {
            Field taskLog = AbstractAdvancedTask.class.getDeclaredField("taskLog");
            taskLog.setAccessible(true);
            taskLog.set(task.instance(), log);
        }
        return (String) execute(task, args, Map.of(Logger.class, log), null);
    }

    /**
     * Runs an application for a process's activity. A VARIABLE argument names a process variable,
     * a FUNCTION argument is an expression (see {@link Scope}); the variables set are saved when
     * execute returns normally.
     */
    public void runApplication(String classOrId, String processId, String activityId, Map<String, List<String>> args)
            throws Exception {
        Component application = component(Application.class, classOrId, ApplicationDefinitionBuilder::new);
        Scope scope = new Scope(this, store.process(processId));
        execute(application, args, Map.of(WorkflowContext.class, new WorkflowContext(processId, activityId)), scope);
        bean(ActivityService.class).setVariables(processId, activityId, scope.written);
    }

    /** Calls a plug-in function with the values of the given expressions. */
    public Object callFunction(String name, List<String> args) throws Exception {
        Scope scope = new Scope(this, null);
        List<Object> values = new ArrayList<>();
        args.forEach(a -> values.add(scope.eval(a).value()));
        return function(name, values);
    }

    Object function(String name, List<Object> args) throws Exception {
        if (functions == null) {
            functions = new HashMap<>();
            for (Class<?> type : annotated(Functions.class)) {
                Object bean = context.getAutowireCapableBeanFactory().createBean(type);
                for (Method method : type.getMethods()) {
                    if (method.isAnnotationPresent(Function.class)) {
                        functions.put(method.getAnnotation(Function.class).value(), Map.entry(bean, method));
                    }
                }
            }
        }
        Map.Entry<Object, Method> function = Objects.requireNonNull(functions.get(name), "No function " + name);
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = CONVERSION.convert(args.get(i), function.getValue().getParameterTypes()[i]);
        }
        return invoke(function.getValue(), function.getKey(), values);
    }

    /**
     * Starts a process with the given variables and one open activity; a variable's type is taken
     * from variableTypes (a Types name), else from its value. Returns the process id.
     */
    public String startProcess(String processDefId, String activityDefId, Map<String, Object> variables,
            Map<String, String> variableTypes) {
        Store.Proc process = new Store.Proc();
        process.id = "proc-" + store.next("process");
        process.processDefId = processDefId;
        Set<String> names = new LinkedHashSet<>(variableTypes.keySet());
        names.addAll(variables.keySet());
        for (String name : names) {
            Object value = variables.get(name);
            Type<?> type = variableTypes.containsKey(name) ? Types.valueOf(variableTypes.get(name)) : Scope.typeOf(value);
            Store.Var variable = new Store.Var();
            variable.type = type.getName();
            variable.value = type.convert(value);
            process.variables.put(name, variable);
        }
        Store.Act activity = new Store.Act();
        activity.id = "act-" + store.next("activity");
        activity.activityDefId = activityDefId;
        activity.state = Workflow.OPEN;
        process.activities.add(activity);
        store.save(process);
        return process.id;
    }

    public long addDocumentClass(String name, List<String> indexNames) {
        Store.DocClass docClass = new Store.DocClass();
        docClass.id = store.next("class");
        docClass.name = name;
        for (String indexName : indexNames) {
            Store.Index index = new Store.Index();
            index.id = store.next("index");
            index.name = indexName;
            docClass.indexes.add(index);
        }
        store.write("archive/classes/" + docClass.id + ".json", docClass);
        return docClass.id;
    }

    public long addFile(String documentClassName, String fileName, byte[] content, Map<String, Object> indexValuesByIndexName) {
        Store.DocClass docClass = Objects.requireNonNull(store.docClass(documentClassName), "No document class " + documentClassName);
        Map<Long, Object> indexes = new LinkedHashMap<>();
        indexValuesByIndexName.forEach((name, value) -> indexes.put(docClass.indexes.stream().filter(i -> i.name.equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No index " + name)).id, value));
        return bean(DocumentService.class).addDocument(docClass.id, fileName, content, indexes).getFile().getId();
    }

    /** A file's state (content: FileService.getFileContent). */
    public Store.FileRec file(long fileId) {
        return store.file(fileId);
    }

    /** A file's index values by index name. */
    public Map<String, Object> indexValues(long fileId) {
        Store.FileRec file = store.file(fileId);
        Map<String, Object> values = new LinkedHashMap<>();
        store.read("archive/classes/" + file.documentClassId + ".json", Store.DocClass.class).indexes
                .forEach(i -> values.put(i.name, file.indexes.get(i.id)));
        return values;
    }

    /** A process's state (typed variable values: ActivityService.getVariables). */
    public Store.Proc process(String processId) {
        return store.process(processId);
    }

    /** The e-mails sent, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> outbox() {
        return store.all("outbox", Map.class).stream().map(m -> (Map<String, Object>) m).collect(Collectors.toList());
    }

    /** The in-app notifications sent, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> notifications() {
        return store.all("notifications", Map.class).stream().map(m -> (Map<String, Object>) m).collect(Collectors.toList());
    }

    /** Saves a plug-in configuration file through the registered before-save providers. */
    public void saveConfiguration(String configId, byte[] json) throws Exception {
        InputStream content = new ByteArrayInputStream(json);
        for (BeforeSaveConfigModifierProvider provider : ServiceLoader.load(BeforeSaveConfigModifierProvider.class)) {
            content = provider.modifyConfig(content, configId, FileType.JSON);
        }
        Path file = bean(HostServices.class).configFile(bean(Plugin.class).getKey(), configId);
        Files.createDirectories(file.getParent());
        try (InputStream in = content) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs a registered upgrade task (simple or full class name) on a connection to the database. */
    public void runUpgrade(String className) throws Exception {
        Task task = ServiceLoader.load(Task.class).stream()
                .filter(p -> p.type().getName().equals(className) || p.type().getSimpleName().equals(className))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No upgrade task " + className)).get();
        try (Connection connection = bean(DataSource.class).getConnection()) {
            ChangeContext.setConnection(connection);
            task.run();
        } finally {
            ChangeContext.setConnection(null);
        }
    }

    /** Serves the plug-in's controllers on 127.0.0.1 (port 0: any free port); returns the port. */
    public int serve(int port) throws Exception {
        AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
        web.setParent(context);
        web.register(WebConfig.class);
        ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(web));
        dispatcher.setInitOrder(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(dispatcher, "/");
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static class WebConfig {

        @Bean
        RequestMappingHandlerMapping handlerMapping() {
            RequestMappingHandlerMapping mapping = new RequestMappingHandlerMapping();
            mapping.setDetectHandlerMethodsInAncestorContexts(true);
            return mapping;
        }

        @Bean
        RequestMappingHandlerAdapter handlerAdapter() {
            RequestMappingHandlerAdapter adapter = new RequestMappingHandlerAdapter();
            adapter.setMessageConverters(List.of(new MappingJackson2HttpMessageConverter()));
            return adapter;
        }
    }

    private List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        return scanner.findCandidateComponents(HostConfig.PLUGIN_PACKAGE).stream()
                .map(d -> ClassUtils.resolveClassName(d.getBeanClassName(), null)).collect(Collectors.toList());
    }

    /** The plug-in's component, created through the context, with what its @Define method declares. */
    private Component component(Class<? extends Annotation> kind, String classOrId, Supplier<DefinitionBuilder<?>> builder)
            throws Exception {
        for (Class<?> type : annotated(kind)) {
            DefinitionBuilder<?> definition = builder.get();
            Object plain = BeanUtils.instantiateClass(type);
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(Define.class)) {
                    invoke(method, plain, definition);
                }
            }
            if (type.getName().equals(classOrId) || type.getSimpleName().equals(classOrId) || classOrId.equals(definition.getId())) {
                return new Component(context.getAutowireCapableBeanFactory().createBean(type), definition);
            }
        }
        throw new IllegalArgumentException("No " + kind.getSimpleName() + " " + classOrId);
    }

    /** Calls the component's execute with its parameters bound (see the class comment). */
    private Object execute(Component component, Map<String, List<String>> args, Map<Class<?>, Object> injected, Scope scope)
            throws Exception {
        Method execute = ClassUtils.getMethodIfAvailable(component.instance().getClass(), "execute", (Class<?>[]) null);
        Parameter[] parameters = execute.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            Param param = parameters[i].getAnnotation(Param.class);
            if (param == null) {
                values[i] = injected.get(type);
                continue;
            }
            String name = param.value().isEmpty() ? parameters[i].getName() : param.value();
            List<String> given = args.get(name);
            if (given == null || given.isEmpty()) {
                given = null;
                for (ParameterBuilder<?> defined : component.definition().getParameters()) {
                    if (name.equals(defined.getId()) && defined.getDefaultValue() != null) {
                        given = List.of(defined.getDefaultValue().toString());
                    }
                }
            }
            if (given == null) {
                values[i] = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0)
                        : type.isArray() ? Array.newInstance(type.getComponentType(), 0) : null;
            } else if (type.isArray()) {
                values[i] = Array.newInstance(type.getComponentType(), given.size());
                for (int j = 0; j < given.size(); j++) {
                    Array.set(values[i], j, convert(given.get(j), type.getComponentType(), scope));
                }
            } else {
                values[i] = convert(given.get(0), type, scope);
            }
        }
        return invoke(execute, component.instance(), values);
    }

    private static Object convert(String value, Class<?> type, Scope scope) {
        return type == Variable.class ? scope.variable(value) : type == FunctionCall.class ? scope.function(value)
                : CONVERSION.convert(value, type);
    }

    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw (Error) e.getCause();
        }
    }
}
