/*
 * Resolves text keys to strings about one user ticket. Keys of the form "Permission.<name>"
 * describe the permission granted for the ticket's process type. Keys of the form
 * "Property.<name>" read a user property through the admin assistant. A fixed set of names return
 * ticket fields or the user's groups, and any other key gives "UNKNOWN".
 */
package com.zalrizo.security.permissions;

import com.zalrizo.security.SecurityService;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

public class UserTicketValueProvider implements IValueProvider<String, String>
{
    private static final String propertyPrefix = "Property.";
    private static final String permissionPrefix = "Permission.";

    /**
     * Set once in the constructor, and every lookup reads from it.
     */
    private UserTicket ticket;
    
    public UserTicketValueProvider(UserTicket ticket)
    {
        this.ticket = ticket;
    }

    public String getValue(String key)
    {
        // The prefixes are checked before the exact names, and a null key throws
        // NullPointerException. For example, "Permission.foo" looks up the permission named "foo".
        if (key.startsWith(permissionPrefix))
        {
            String permissionName = key.substring(permissionPrefix.length());
            BasePermission permission = SecurityService.getGrantedPermission(ticket, ticket.getProcessType(), permissionName);
            if (permission == null)
                return "UNKNOWN";
            if (permission instanceof NonGrantedPermission)
                return "NonGranted";
            // The type checks run in this order and the first match wins. A granted permission of
            // any other type gives "NOFORMAT".
            if (permission instanceof StringValuePermission)
                return ((StringValuePermission)permission).getValue();
            if (permission instanceof ActionPermission)
                return String.valueOf(((ActionPermission)permission).canExecute());
            if (permission instanceof LoginPermission)
                return String.valueOf(((LoginPermission)permission).isPermitted(ticket));
            // String.valueOf turns a null value into the text "null".
            if (permission instanceof SystemPropertiesPermission)
                return String.valueOf(((SystemPropertiesPermission)permission).getValue());
            return "NOFORMAT";
        }
        if (key.startsWith(propertyPrefix))
        {
            try
            {
                // A missing property gives the empty-string default. An assistant failure is
                // logged and gives "ERROR".
                return SecuritySystem.getInstance().getAdminAssistant().getUserProperties(null, ticket.getUserId()).getPropertyStringValue(key.substring(propertyPrefix.length()), "");
            }
            catch (SecurityAssistantException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                return "ERROR";
            }
        }
        if (key.equals("userId"))
            return ticket.getUserId();
        if (key.equals("sessionId"))
            return ticket.getSessionId();
        if (key.equals("hostId"))
            return ticket.getHostId();
        if (key.equals("processType"))
            return ticket.getProcessType();
        if (key.equals("processHandle"))
            return ticket.getProcessHandle();
        if (key.equals("groups"))
        {
            try
            {
                // The user's groups are joined with commas.
                return UtilityFunctions.arrayToString(SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(null, ticket.getUserId()), ",");
            }
            catch (SecurityAssistantException e)
            {
                GlobalSystem.getLogFacility().error().write(e);
                return "ERROR";
            }
        }
        return "UNKNOWN";
    }
}
