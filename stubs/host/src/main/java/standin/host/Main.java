/* Stand-in for the host platform: its command line. */
package standin.host;

import com.valdador.pwfl.core.type.Types;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Commands (results on stdout; an error goes to stderr with exit code 1):
 * <pre>
 * task &lt;ClassOrId&gt; [p=v ...]                          run a scheduled task, print its summary
 * app &lt;ClassOrId&gt; &lt;processId&gt; &lt;activityId&gt; [p=v ...]   run an application, print the process variables
 * function &lt;Name&gt; [expr ...]                         call a plug-in function
 * process &lt;processDefId&gt; &lt;activityDefId&gt; [name:TYPE=value ...]   start a process, print its and its activity's id
 * docclass &lt;name&gt; [indexName ...]                    add a document class, print its id
 * archive &lt;documentClassName&gt; &lt;path&gt; [indexName=value ...]   archive a file, print its id
 * config &lt;configId&gt; &lt;path.json&gt;                      save a plug-in configuration
 * upgrade &lt;Class&gt;                                     run an upgrade task
 * serve &lt;port&gt;                                        serve the plug-in's controllers until killed
 * show process &lt;id&gt; | show file &lt;id&gt;                 print the state
 * </pre>
 * A repeated p=v gives an array parameter one element per value.
 */
public final class Main {

    public static void main(String[] args) {
        try (Host host = Host.start()) {
            Object result = run(host, args);
            if (result != null) {
                System.out.println(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static Object run(Host host, String[] a) throws Exception {
        Store store = host.bean(Store.class);
        List<String> rest = Arrays.asList(a).subList(Math.min(a.length, 2), a.length);
        switch (a.length == 0 ? "" : a[0]) {
            case "task":
                return host.runTask(a[1], params(rest, 0));
            case "app":
                host.runApplication(a[1], a[2], a[3], params(rest, 2));
                return store.json(host.process(a[2]).variables);
            case "function":
                return store.json(host.callFunction(a[1], rest));
            case "process":
                Map<String, Object> values = new LinkedHashMap<>();
                Map<String, String> types = new LinkedHashMap<>();
                params(rest, 1).forEach((key, given) -> {
                    String[] nameType = key.split(":", 2);
                    types.put(nameType[0], nameType[1]);
                    values.put(nameType[0], Types.isArray(Types.valueOf(nameType[1])) ? given : given.get(0));
                });
                String processId = host.startProcess(a[1], a[2], values, types);
                return processId + " " + host.process(processId).activities.get(0).id;
            case "docclass":
                return host.addDocumentClass(a[1], rest);
            case "archive":
                Path path = Paths.get(a[2]);
                Map<String, Object> indexes = new LinkedHashMap<>();
                params(rest, 1).forEach((name, given) -> indexes.put(name, given.get(0)));
                return host.addFile(a[1], path.getFileName().toString(), Files.readAllBytes(path), indexes);
            case "config":
                host.saveConfiguration(a[1], Files.readAllBytes(Paths.get(a[2])));
                return null;
            case "upgrade":
                host.runUpgrade(a[1]);
                return null;
            case "serve":
                System.out.println(host.serve(Integer.parseInt(a[1])));
                Thread.currentThread().join();
                return null;
            case "show":
                return store.json("process".equals(a[1]) ? host.process(a[2]) : host.file(Long.parseLong(a[2])));
            default:
                throw new IllegalArgumentException("Usage: task|app|function|process|docclass|archive|config|upgrade|serve|show ... (see standin.host.Main)");
        }
    }

    /** name=value arguments after the first skip ones of the list. */
    private static Map<String, List<String>> params(List<String> args, int skip) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String arg : args.subList(skip, args.size())) {
            String[] nameValue = arg.split("=", 2);
            params.computeIfAbsent(nameValue[0], k -> new ArrayList<>()).add(nameValue[1]);
        }
        return params;
    }
}
