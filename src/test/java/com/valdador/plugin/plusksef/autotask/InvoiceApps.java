/*
 * Helpers that turn compact strings into the host calls the tests need: starting a process with
 * typed variables, running an application with grouped arguments, and reading back variables and
 * stored XML. run and variables both work on the process's first activity, taking
 * activities.get(0), so the process has to have at least one.
 */
package com.valdador.plugin.plusksef.autotask;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.host.Host;

/**
 * Runs the invoice applications on the host stand-in: process variables given as {@code name:TYPE=value} (array
 * values separated by {@code |}), arguments as {@code name=value} (a repeated name gives an array).
 */
final class InvoiceApps {

    private InvoiceApps() {
    }

    static String process(Host host, List<String> variables) {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        for (String variable : variables) {
            // The split is at the first equals sign, so a value may itself contain one, and the
            // part before it must be name:TYPE or nameType[1] is missing. For example,
            // qty:FLOAT_ARRAY=2|1|5 gives the list of 2, 1 and 5, and an empty array value gives
            // an empty list rather than a list with one empty string.
            String[] nameType = variable.substring(0, variable.indexOf('=')).split(":");
            String value = variable.substring(variable.indexOf('=') + 1);
            types.put(nameType[0], nameType[1]);
            values.put(nameType[0], !Types.isArray(Types.valueOf(nameType[1])) ? value
                    : value.isEmpty() ? List.of() : List.of(value.split("\\|")));
        }
        return host.startProcess("invoice", "issue", values, types);
    }

    static String process(Host host, String... variables) {
        return process(host, List.of(variables));
    }

    static void run(Host host, String application, String processId, List<String> args) throws Exception {
        Map<String, List<String>> params = new LinkedHashMap<>();
        // Repeated names collect in argument order, so the nth ksefKey lines up with the nth
        // variable, and the LinkedHashMap keeps the names in first-seen order.
        for (String arg : args) {
            params.computeIfAbsent(arg.substring(0, arg.indexOf('=')), k -> new ArrayList<>()).add(arg.substring(arg.indexOf('=') + 1));
        }
        host.runApplication(application, processId, host.process(processId).activities.get(0).id, params);
    }

    static void run(Host host, String application, String processId, String... args) throws Exception {
        run(host, application, processId, List.of(args));
    }

    static Map<String, Object> variables(Host host, String processId) {
        return host.bean(ActivityService.class).getVariables(processId, host.process(processId).activities.get(0).id);
    }

    /** The newest version of the file, its creation time replaced by TIME. */
    static String xml(Host host, Object fileId) {
        // The pattern matches only a second-precision time ending in Z, and replaceFirst masks
        // only its first occurrence.
        return new String(host.bean(FileService.class).getFileContent(((Number) fileId).longValue()), StandardCharsets.UTF_8)
                .replaceFirst("<DataWytworzeniaFa>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ<", "<DataWytworzeniaFa>TIME<");
    }
}
