package com.zalrizo.security.permissions;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.text.TextFormatter;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class permits login to applications.
 * 
 */
public class LoginPermission extends BasePermission {
    private static final long serialVersionUID = 6687648879764434303L;

    /** Format of the user ticket description written to the login log */
    private static String loginMessageFormat = System.getProperty(
            LoginPermission.class.getSimpleName() + ".LOGIN_MESSAGE_FORMAT",
            "UserTicket[userId=$(userId); groups=$(groups); hostId=$(hostId)]");

    /* Permission construction parameters ids **/
    /** Parameter name, contains whether permission allows some operation */
    private static final String permitParam = "permit";

    /**
     * It is the parameter name, containing comma separated list of allowed PC
     * names.
     */
    private static final String hostListParam = "hostList";

    /**
     * It is the parameter name, that containing user's ticket to check.
     */
    private static final String userTicketParam = "userTicket";

    /**
     * Creates a new instance of LoginPermission.
     * 
     * @param fromApplicationName
     *            application name of permission's creator
     * @param permissionId
     *            ignored, the permission id is always "login"
     * @param parameters IParameterContainer
     */
    public LoginPermission(String fromApplicationName, String permissionId,
            IParameterContainer parameters) {
        // Permission id is forced to "login" whatever the caller passes.
        super(fromApplicationName, "login", parameters);
    }

    /**
     * Create parameter container for shortly forming permission instance.
     * 
     * @param userTicket
     *            instance of {@link UserTicket} for which login permission is
     *            granted
     * @return parameter container
     */
    public static IParameterContainer createParameters(UserTicket userTicket) {
        ParameterContainer result = new ParameterContainer();
        result.setParameterValue(userTicketParam, userTicket);
        return result;
    }

    /**
     * Checks permitted operation. LoginPermission accepts any instance of {@link LoginPermission}.
     */
    @Override
    public boolean implies(Permission permToCheck) {
        boolean result = false;
        String resultDescription = "";
        // Anything other than a LoginPermission is refused and logged as invalid.
        if (super.implies(permToCheck)
                && permToCheck instanceof LoginPermission) {
            UserTicket actualTicket = getUserTicket((LoginPermission) permToCheck);
            if (isPermitted(actualTicket)) {
                result = true;
            }
            // Description is formatted even when login is refused, so both outcomes are logged
            // with the ticket details.
            resultDescription = TextFormatter.defaultFormat(
                    loginMessageFormat, new UserTicketValueProvider(
                            actualTicket));
        } else {
            resultDescription = "Invalid permission for check: "
                    + permToCheck;
        }
        logResult(result, resultDescription);
        return result;
    }

    @Override
    public void merging(BasePermission mergedPermission) {
        if (equalsByName(mergedPermission)) {
            // up-permit with logical OR
            Boolean value = (Boolean) mergedPermission.getParameters()
                    .getParameterValue(permitParam);
            boolean ownPermit = Boolean.TRUE.equals(parameters_.getParameterValue(permitParam));
            // Logical OR of permit flags: only a true value from the other permission is copied. A
            // missing value throws NullPointerException on unboxing.
            if (value) {
                parameters_.setParameterValue(permitParam, value);
            }

            // union of the allowed hosts of both permissions
            Set<String> hosts = new HashSet<String>();
            // Union of both host lists; order is not kept. An empty list on a side that permits
            // login means any host, so the merged list stays empty.
            String[] ownHosts = getHostList(this);
            String[] otherHosts = getHostList(mergedPermission);
            hosts.addAll(Arrays.asList(ownHosts));
            hosts.addAll(Arrays.asList(otherHosts));
            String hostList = ((ownPermit && ownHosts.length == 0) || (value && otherHosts.length == 0)) ? ""
                    : UtilityFunctions.objectArrayToString(hosts
                    .toArray(), ",", false, null);

            parameters_.setParameterValue(hostListParam, hostList);
        }
    }

    /**
     * Logs result.
     * 
     * @param result
     *            boolean indicating whther login is permitted
     * @param description
     *            description appended to the log message
     */
    private static void logResult(boolean result, String description) {
        ILogFacility logFacility = GlobalSystem.getLogFacility();
        (result ? logFacility.info() : logFacility.warning()).write("Login is " +
                (result ? "resolved" : "forbidden") + ". " + description);
    }

    /**
     * Checks whether user could be permitted according to the permit parameter
     * and the host of the user's ticket.
     * 
     * @param userTicket
     *            user ticket, describing current user and PC
     * 
     * @return true - permit login
     */
    public boolean isPermitted(UserTicket userTicket) {
        Boolean permit = (Boolean)getParameterValue2(this, permitParam);
        // Missing permit unboxes to NullPointerException. An empty host list admits any host;
        // otherwise the ticket's host must be listed exactly.
        if ( permit ) {
            String[] hosts = getHostList(this);
            if (hosts.length != 0) {
                permit = UtilityFunctions.indexOfInArray(userTicket.getHostId(),
                        hosts) != -1;
            }
        }
        return permit;
    }
    
    /**
     * Return list of allowed host names. If list is empty, then login is allowed
     * from any host.
     * 
     * @return host names array
     */
    private static String[] getHostList(BasePermission permission) {
        String value = (String) getParameterValue2(permission, hostListParam);
        // Hosts are split without trimming, so spaces around commas become part of the host name.
        return (value != null && value.trim().length() != 0) ? value
                .split(",") : EmptyArrays.STRING_ARRAY;
    }

    /**
     * Return user ticket defined for permission.
     * @return defined user ticket
     */
    private static UserTicket getUserTicket(BasePermission permission) {
        return (UserTicket)getParameterValue2(permission, userTicketParam);
    }
    
    private static Object getParameterValue2(BasePermission permission, String key) {
        return permission.getParameters().getParameterValue(key);
    }
}
