/*
 * Signals that values for a step could not be calculated, carrying the collected messages; the
 * message joins them with a newline after each, and an empty list gives an empty message.
 */
package com.zalrizo.util.test.scenario.interpreter;

import java.util.List;

import javax.annotation.Nonnull;

public class ScenarioArgumentCalculationException extends ScenarioActionProcessingException {

    private static final long serialVersionUID = -1609707625386616193L;

    private final List<String> messages;

    public ScenarioArgumentCalculationException(@Nonnull List<String> messages, @Nonnull ScenarioActionDefinition actionDefinition) {
        super(actionDefinition);
        this.messages = messages;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (String message : messages) {
            sb.append(message).append("\n");
        }
        return sb.toString();
    }
}
