/*
 * Describes one scenario step: its action id, whether it is negated (expected to fail), its
 * parameters and fields, and an optional error template taken out of the parameters. The caller
 * reports the outcome through onSuccess or onError, which invert a negated step's result: success
 * becomes a ScenarioNegationException, and failure is accepted if the error text fits the
 * template. The two-argument constructor lays a step over a set of defaults.
 */
package com.zalrizo.util.test.scenario.interpreter;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioExecutionContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ScenarioActionDefinition {

    private final String actionId;
    private final boolean negation;
    private final String errorTemplate;
    private final Map<String, Object> parameters;
    private final Map<String, String> fields;

    public ScenarioActionDefinition(ScenarioActionDefinition defaultValues,
                                    ScenarioActionDefinition definition) {
        // The action id comes from the defaults, negation and error template from the step; in
        // both maps the step's entries override default entries with the same key.
        this.actionId = defaultValues.actionId;
        this.negation = definition.negation;
        this.errorTemplate = definition.errorTemplate;

        this.parameters = new LinkedHashMap<>();
        parameters.putAll(defaultValues.parameters);
        parameters.putAll(definition.parameters);

        this.fields = new LinkedHashMap<>();
        fields.putAll(defaultValues.fields);
        fields.putAll(definition.fields);
    }

    public ScenarioActionDefinition(String actionId, boolean negation,
                                    Map<String, Object> parameters,
                                    Map<String, String> fields) {
        this.actionId = actionId;
        this.negation = negation;
        // errorTemplate is removed from the given map, which is then kept by reference, so it
        // never appears among the parameters.
        this.errorTemplate = (String) parameters.remove("errorTemplate");
        this.parameters = parameters;
        this.fields = fields;
    }

    public String getActionId() {
        return actionId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void onSuccess() throws ScenarioNegationException {
        if (negation) {
            throw new ScenarioNegationException(this);
        }
    }

    public void onError(ScenarioActionException e,
                        ScenarioExecutionContext contextProvider,
                        Function<ScenarioActionException, String> getError) throws ScenarioActionException, ScenarioArgumentCalculationException {
        // A non-negated step rethrows; a negated step without a template accepts any failure.
        if (!negation) {
            throw e;
        } else if (errorTemplate != null) {
            String error = getError.apply(e);
            List<String> messages = new ArrayList<>();
            // Any message means the template could not be calculated, which fails the step before
            // any comparison.
            String calculatedErrorTemplate = contextProvider.formatStringValue(errorTemplate, messages);
            if (!messages.isEmpty()) {
                throw new ScenarioArgumentCalculationException(messages, this);
            }
            if (!UtilityFunctions.isStringLike(error, calculatedErrorTemplate)) {
                throw new ScenarioActionException("Error text '"
                        + error + "' doesn't match template '"
                        + calculatedErrorTemplate + "'", e);
            }
        }
        GlobalSystem.getLogFacility().debug().write("Action '" + actionId  + "' failed but that's OK");
    }

    public String toLoggableString() {
        boolean hasParameters = !parameters.isEmpty();
        boolean hasFields = !fields.isEmpty();
        String paramsString = hasParameters ? "params:" + parameters : "";
        String fieldsString = hasFields ? "fields:" + fields : "";
        // Example: negated id copy with parameters {a=1} and fields {B=2} gives
        // !copy(params:{a=1}, fields:{B=2}); with only fields, copy(fields:{B=2}); with neither,
        // copy().
        return (negation ? "!" : "") + actionId + "(" + paramsString + (hasFields ? (hasParameters ? ", " : "") + fieldsString : "") + ")";
    }

    @Override
    public String toString() {
        return "ActionDefinition{" +
                "actionId_='" + actionId + '\'' +
                ", negation_=" + negation +
                ", parameters_=" + parameters +
                ", fields_=" + fields +
                '}';
    }
}
