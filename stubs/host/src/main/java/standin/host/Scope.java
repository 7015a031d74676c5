/* Stand-in for the host platform: process variables and function expressions as an application gets them. */
package standin.host;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * Binds VARIABLE parameters to a process's variables (the values set are kept in {@link #written}
 * until the application succeeds) and evaluates function expressions: {@code 'text'}, numbers,
 * {@code true}/{@code false}, arrays {@code [a, b]} (Boolean[], Double[] or String[]),
 * {@code $variable} and calls {@code Name(args)} of the plug-in's {@code @Function} methods.
 */
@RequiredArgsConstructor
final class Scope {

    private final Host host;
    private final Store.Proc process;
    final Map<String, Object> written = new LinkedHashMap<>();

    record Val(Object value, Type<?> type) {
    }

    Variable variable(String name) {
        Store.Var v = process.variables.get(name);
        if (v == null) {
            throw new IllegalArgumentException("No variable " + name + " in process " + process.id);
        }
        Type<?> type = Types.valueOf(v.type);
        return new Variable() {
            @Override
            public Object getValue() {
                return written.containsKey(name) ? written.get(name) : Workflow.value(v);
            }

            @Override
            public Type<?> getType() {
                return type;
            }

            @Override
            public void setValue(Object value) {
                written.put(name, type.convert(value));
            }
        };
    }

    FunctionCall function(String expression) {
        return new FunctionCall() {
            @Override
            public Object call() {
                return eval(expression).value();
            }

            @Override
            public Type<?> getReturnType() {
                return eval(expression).type();
            }
        };
    }

    Val eval(String expression) {
        Parser parser = new Parser(expression);
        Val val = parser.value();
        if (parser.skip() < expression.length()) {
            throw new IllegalArgumentException("Unexpected text in " + expression);
        }
        return val;
    }

    static Type<?> typeOf(Object value) {
        return value instanceof Boolean ? Types.BOOLEAN : value instanceof Integer || value instanceof Long ? Types.INTEGER
                : value instanceof Number ? Types.FLOAT : value instanceof Boolean[] ? Types.BOOLEAN_ARRAY
                : value instanceof Double[] ? Types.FLOAT_ARRAY : value instanceof Object[] ? Types.STRING_ARRAY : Types.STRING;
    }

    @RequiredArgsConstructor
    private final class Parser {

        private final String s;
        private int i;

        @SneakyThrows
        Val value() {
            char c = s.charAt(skip());
            if (c == '\'') {
                int end = s.indexOf('\'', i + 1);
                String text = s.substring(i + 1, end);
                i = end + 1;
                return new Val(text, Types.STRING);
            }
            if (c == '[') {
                i++;
                List<Object> items = new ArrayList<>();
                list(']').forEach(v -> items.add(v.value()));
                Object array = items.isEmpty() ? new String[0]
                        : items.stream().allMatch(Boolean.class::isInstance) ? items.toArray(new Boolean[0])
                        : items.stream().allMatch(Number.class::isInstance) ? items.stream().map(n -> ((Number) n).doubleValue()).toArray(Double[]::new)
                        : items.stream().map(String::valueOf).toArray(String[]::new);
                return new Val(array, typeOf(array));
            }
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.$-".indexOf(s.charAt(i)) >= 0)) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.startsWith("$")) {
                Variable variable = variable(word.substring(1));
                return new Val(variable.getValue(), variable.getType());
            }
            if (word.equals("true") || word.equals("false")) {
                return new Val(Boolean.valueOf(word), Types.BOOLEAN);
            }
            if (word.matches("-?\\d+")) {
                return new Val(Integer.valueOf(word), Types.INTEGER);
            }
            if (word.matches("-?\\d*\\.\\d+")) {
                return new Val(Double.valueOf(word), Types.FLOAT);
            }
            if (skip() == s.length() || s.charAt(i++) != '(') {
                throw new IllegalArgumentException("Expected a value or a call at " + start + " in " + s);
            }
            List<Object> args = new ArrayList<>();
            list(')').forEach(v -> args.add(v.value()));
            Object result = host.function(word, args);
            return new Val(result, typeOf(result));
        }

        /** The values up to the closing character, separated by commas. */
        private List<Val> list(char close) {
            List<Val> values = new ArrayList<>();
            if (s.charAt(skip()) == close) {
                i++;
                return values;
            }
            while (true) {
                values.add(value());
                char c = s.charAt(skip());
                i++;
                if (c == close) {
                    return values;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("Expected , or " + close + " at " + (i - 1) + " in " + s);
                }
            }
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }
    }
}
