/*
 * Turns scenario script lines into ScenarioParsedLine objects, one call per input line. A line
 * ending in a backslash is held and prefixed to the next call's line, so one instance must see a
 * script's lines in order. Each complete line is split on spaces outside double quotes; the first
 * token is the action id, negated by a leading !, and the rest become parameters, fields or
 * unnamed values.
 */
package com.zalrizo.util.test.scenario.interpreter;

import groovy.json.JsonSlurper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class ScenarioActionParser {

    private static final String COMMENT_PREFIX = "#";
    private static final String ESCAPE_MARKER = "~";

    private final JsonSlurper jsonSlurper = new JsonSlurper();
    private String continuation = "";

    public ScenarioParsedLine parse(String line) {
        ScenarioParsedLine result = null;
        // Example: "copy a=1 " plus backslash, then " B=2", gives continuation "copy a=1 " and
        // then "copy a=1 B=2"; without that space the tokens would run together. Held, empty and
        // comment lines return null.
        line = continuation + line.trim();
        continuation = "";
        if (line.endsWith("\\")) {
            continuation = line.substring(0, line.length() - 1);
        } else if (!line.isEmpty() && !line.startsWith(COMMENT_PREFIX)) { // ignore empty lines and comments (lines starting with '#')
            // Escaped quotes become the marker so the split counts only real quotes; values turn
            // it back into a quote.
            String parsedLine = line.replace("\\\"", ESCAPE_MARKER);
            // A space splits only when an even number of quotes follows it.
            String[] strings = parsedLine.split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)"); // split except inside quotes
            result = createParsedLine(parsedLine, strings);
        }
        return result;
    }

    @Nonnull
    private ScenarioParsedLine createParsedLine(String line, @Nonnull String[] strings) {
        boolean negation = false;
        String actionId = strings[0];
        if (actionId.startsWith("!")) {
            actionId = actionId.substring(1);
            negation = true;
        }
        Map<String, Object> parameters = new LinkedHashMap<>();
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> values = new ArrayList<>();
        parseArguments(strings, parameters, fields, values);
        return new ScenarioParsedLine(line, actionId, negation, parameters, fields, values);
    }

    private void parseArguments(@Nonnull String[] strings, @Nonnull Map<String, Object> parameters, @Nonnull Map<String, String> fields, List<String> unnamedParams) {
        String[] nameValuePair;
        for (int i = 1; i < strings.length; i++) {
            if (!strings[i].isEmpty()) {
                if (strings[i].startsWith(COMMENT_PREFIX)) // ignore part of string from this point
                {
                    break;
                }
                nameValuePair = strings[i].split("=", 2);
                String parameterName = nameValuePair[0];
                if (nameValuePair.length > 1) {
                    String parameterValue = nameValuePair[1];
                    if (parameterValue.startsWith("\"") && parameterValue.endsWith("\"")) {
                        parameterValue = parameterValue.substring(1, parameterValue.length() - 1);
                    }
                    parameterValue = parameterValue.replace(ESCAPE_MARKER, "\"");
                    // A lowercase first letter makes a parameter, anything else a field; parameter
                    // values starting with { or [ become JSON maps or lists. Example: a="x y" B=2
                    // foo gives parameter a=x y, field B=2, unnamed foo.
                    if (Character.isLowerCase(parameterName.charAt(0))) {
                        if (parameterValue.startsWith("{") || parameterValue.startsWith("[")) {
                            parameters.put(parameterName, jsonSlurper.parseText(parameterValue));
                        } else {
                            parameters.put(parameterName, parameterValue);
                        }
                    } else {
                        fields.put(parameterName, parameterValue);
                    }
                } else {
                    unnamedParams.add(parameterName);
                }
            }
        }
    }

}
