/*
 * A named logging switch. The name is stored as bytes for the log record header, and there is an
 * enabled flag. Given a variable name, the component registers itself with GlobalVariableRegistry,
 * so its flag follows that variable. enable() then sets the variable and relies on the callback.
 */
package com.zalrizo.util.log.garbagefree.util;

import com.zalrizo.util.GlobalVariableRegistry;

/**
 *
 * A logging component that can be enabled or disabled directly or through a variable of the GlobalVariableRegistry.
 * 
 */
public class LoggingComponent implements GlobalVariableRegistry.IGlobalVariableListener {

    private final String variableName;
    private final byte[] nameBytes;
    private boolean enabled;

	public LoggingComponent(String name, String varName) {
		// Converts using the platform default charset.
		nameBytes = name.getBytes();
        variableName = varName;
        if (this.variableName != null) {
            System.out.printf("Logging component '%s' is registered for '%s' global variable%n", name, variableName);
            GlobalVariableRegistry.getInstance().addListener(variableName, this);
        }
	}

    public LoggingComponent enable() {
        if (variableName != null) {
            GlobalVariableRegistry.getInstance().setVariable(variableName, "true");
        } else {
            enabled = true;
        }
        return this;
    }

	public final byte[] getName() {
		return nameBytes;
	}

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEvent(GlobalVariableRegistry.GlobalVariableEvent gEvent) {
        // Any value other than "true" (case ignored), including null, turns the component off.
        enabled = Boolean.parseBoolean(gEvent.getValue());
    }
}
