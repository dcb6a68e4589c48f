/*
 * Carries the names of an assistant and its manager, plus an error code that tells an already
 * registered assistant apart from one that cannot be unregistered. getValueProvider hands both
 * names out by key.
 */
package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.RPTException;
import com.zalrizo.util.IValueProvider;

/**
 * The exception that is thrown when an assistant cannot be registered in a domain report manager
 * or unregistered from it.
 */
public class RPTAssistantRegistrationException extends RPTException {
    private static final long serialVersionUID = 1L;

    protected static final String ASSISTANT_ALREADY_REGISTERED_ERROR_CODE = "AssistantAlreadyRegistered";
    protected static final String ASSISTANT_CANNOT_BE_UNREGISTERED_CODE = "AssistantCannotBeUnregistered";

    private String assistantName;
    private String managerName;

    /**
     * Leaves both names null, so the value provider answers null for them.
     */
    public RPTAssistantRegistrationException(Throwable cause) {
        super(cause);
    }

    /**
     * This two-name constructor means the assistant was already registered.
     */
    public RPTAssistantRegistrationException(String assistantName, String managerName) {
        super(ASSISTANT_ALREADY_REGISTERED_ERROR_CODE);
        this.assistantName = assistantName;
        this.managerName = managerName;
    }

    /**
     * Goes through the two-name constructor, which sets the already-registered code, then
     * overwrites that code, so the names stay and only the code changes.
     */
    public static RPTAssistantRegistrationException createCannotUnregisterAssistantException(
            String assistantName, String managerName) {
        RPTAssistantRegistrationException exc = new RPTAssistantRegistrationException(assistantName, managerName);
        exc.setErrorCode(ASSISTANT_CANNOT_BE_UNREGISTERED_CODE);
        return exc;
    }

    public String getManagerName() {
        return managerName;
    }

    /**
     * Exposes "assistant" and "manager" for message substitution.
     */
    public IValueProvider getValueProvider() {
        return new IValueProvider() {
            public Object getValue(Object key) {
                // Keys are compared with key.equals, so a null key throws NullPointerException;
                // any other key yields null.
                if (key.equals("assistant")) {
                    return RPTAssistantRegistrationException.this.assistantName;
                }
                if (key.equals("manager")) {
                    return RPTAssistantRegistrationException.this.managerName;
                }
                return null;
            }
        };
    }
}
