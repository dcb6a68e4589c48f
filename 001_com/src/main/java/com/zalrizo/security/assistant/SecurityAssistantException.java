package com.zalrizo.security.assistant;

import com.zalrizo.util.IValueProvider;

/**
 * Thrown by the admin assistant: a caller that is not an administrator, a permanent user or group
 * that cannot be deleted, or an error described by a message. Only critical ones are logged as
 * errors; a rejected new password, for example, is not critical.
 */
public class SecurityAssistantException extends com.zalrizo.security.SecurityException {
    private static final long serialVersionUID = 1L;

    protected static final String NOT_ADMINISTRATOR = "NotAdministrator";
    protected static final String CANNOT_DELETE_PERMANENT_USER = "CannotDeletePermanentUser";
    protected static final String CANNOT_DELETE_PERMANENT_GROUP = "CannotDeletePermanentGroup";

    protected String userName_;
    protected String groupName_;
    /**
     * Defaults to critical; only the three-argument message constructor can clear it.
     */
    protected boolean critical_ = true;

    protected SecurityAssistantException(String errorCode, String userName, String groupName) {
        super(errorCode);
        userName_ = userName;
        groupName_ = groupName;
    }

    /**
     * The user is not allowed to administer security: he is not a member of the administrators.
     */
    public SecurityAssistantException(String userName) {
        this(NOT_ADMINISTRATOR, userName, null);
    }

    /**
     * @param userName the user the error concerns
     * @param errorMessage the text of the error
     * @param critical whether the error is to be logged as an error
     */
    public SecurityAssistantException(String userName, String errorMessage, boolean critical) {
        // The text goes into the inherited errorMessage_, which the value provider returns under
        // "message".
        this(ERROR_MESSAGE, userName, null);
        errorMessage_ = errorMessage;
        critical_ = critical;
    }

    public static SecurityAssistantException createErrorMessage(String errorMessage) {
        // Carries no user name and is always critical.
        return new SecurityAssistantException(null, errorMessage, true);
    }

    public static SecurityAssistantException createCannotDeletePermanentUserException(String userName) {
        return new SecurityAssistantException(CANNOT_DELETE_PERMANENT_USER, userName, null);
    }

    public static SecurityAssistantException createCannotDeletePermanentGroupException(String groupName) {
        return new SecurityAssistantException(CANNOT_DELETE_PERMANENT_GROUP, null, groupName);
    }

    public boolean isCritical() {
        return critical_;
    }

    public String getUserName() {
        return userName_;
    }

    public String getGroupName() {
        return groupName_;
    }

    @Override
    public IValueProvider getValueProvider() {
        // The provider reads the fields when asked, not when it is built, so later changes to them
        // show through.
        return new IValueProvider() {
            public Object getValue(Object key) {
                // Only "userName", "groupName" and "message" are known keys; any other yields
                // null, and a null key throws NullPointerException.
                if (key.equals("userName")) {
                    return userName_;
                }
                if (key.equals("groupName")) {
                    return groupName_;
                }
                if (key.equals("message")) {
                    return errorMessage_;
                }
                return null;
            }
        };
    }
}
