/*
 * Raised when a negated step succeeded; its message is a fixed explanation followed by the step's
 * loggable form.
 */
package com.zalrizo.util.test.scenario.interpreter;

import javax.annotation.Nonnull;

public class ScenarioNegationException extends ScenarioActionProcessingException {

    private static final long serialVersionUID = -5819897468680834973L;

    public ScenarioNegationException(@Nonnull ScenarioActionDefinition actionDefinition) {
        super(actionDefinition);
    }

    @Override
    public String getMessage() {
        return "Action was successful when negative result expected. " + getActionDefinition().toLoggableString();
    }
}
