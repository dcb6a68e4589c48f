/*
 * Holds the parts the parser extracted from one script line, keeping the given maps and list by
 * reference. The stored line still has escaped quotes replaced by the parser's marker. Unnamed
 * parameters are read by position, and an out-of-range index fails in the list's get.
 */
package com.zalrizo.util.test.scenario.interpreter;

import java.util.List;
import java.util.Map;

public class ScenarioParsedLine {

    private final String line;
    private final String actionId;
    private final boolean negation;
    private final Map<String, Object> parameters;
    private final Map<String, String> fields;
    private final List<String> unnamedParameters;

    public ScenarioParsedLine(String line, String actionId, boolean negation, Map<String, Object> parameters, Map<String, String> fields, List<String> unnamedParameters) {
        this.line = line;
        this.actionId = actionId;
        this.negation = negation;
        this.parameters = parameters;
        this.fields = fields;
        this.unnamedParameters = unnamedParameters;
    }

    public String getLine() {
        return line;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean isNegation() {
        return negation;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String getUnnamedParameter(int i) {
        return unnamedParameters.get(i);
    }
}
