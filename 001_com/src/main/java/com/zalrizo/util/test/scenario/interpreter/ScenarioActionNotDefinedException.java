/*
 * Reports that a step's action id has no registered action, keeping the Spring BeansException from
 * the failed lookup as the cause; the message names only the action id.
 */
package com.zalrizo.util.test.scenario.interpreter;

import javax.annotation.Nonnull;

import org.springframework.beans.BeansException;

public class ScenarioActionNotDefinedException extends ScenarioActionProcessingException {
    private static final long serialVersionUID = 2729795498935900291L;

    public ScenarioActionNotDefinedException(@Nonnull ScenarioActionDefinition actionDefinition, @Nonnull BeansException cause) {
        super(actionDefinition, cause);
    }

    @Override
    public String getMessage() {
        return "Action with name '" + getActionDefinition().getActionId() + "' is not registered.";
    }
}
