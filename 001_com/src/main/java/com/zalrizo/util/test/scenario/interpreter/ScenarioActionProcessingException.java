/*
 * Base exception for a scenario step that could not be processed; it carries the step's definition
 * so subclasses can build messages from it, and by default its message is the step's loggable
 * form.
 */
package com.zalrizo.util.test.scenario.interpreter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScenarioActionProcessingException extends Exception {

    private static final long serialVersionUID = -2841129096372988050L;

    private final ScenarioActionDefinition actionDefinition;

    public ScenarioActionProcessingException(@Nonnull ScenarioActionDefinition actionDefinition, @Nullable Throwable cause) {
        super(cause);
        this.actionDefinition = actionDefinition;
    }

    public ScenarioActionProcessingException(@Nonnull ScenarioActionDefinition actionDefinition) {
        this(actionDefinition, null);
    }

    @Nonnull
    ScenarioActionDefinition getActionDefinition() {
        return actionDefinition;
    }

    @Override
    public String getMessage() {
        return actionDefinition.toLoggableString();
    }
}
