/*
 * Implements IAuthenticator on the client side by calling a remote IRMIAuthenticator found through
 * an RMI lookup, reconnecting and retrying once when a call fails with RemoteException. The stub
 * reference is the connection state: connect sets it, disconnect and every RemoteException clear
 * it, and each method reconnects lazily when it is null. A successful login with a recovery
 * registry present registers an inner handler holding that login's arguments, and recoveryTicket
 * ties the handler to its ticket so logging that ticket out stops the re-login. Communication
 * failures are logged rather than thrown, except in login, which ends with the no-access
 * exception.
 */
package com.zalrizo.security.distribution.authenticator.adapters.rmi;

import com.zalrizo.recovery.IRecoveryNotificationHandler;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.SecurityLoginException;
import com.zalrizo.security.authenticator.SecurityLogoutException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.Version;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

public class RMIAuthenticatorOutwardAdapter extends RMIOutwardAdapterBase implements IAuthenticator {

    /**
     * @param configProvider
     */
    public RMIAuthenticatorOutwardAdapter(IOutwardAdapterConfigProvider configProvider) {
        // Wraps the generic outward configuration in the RMI-specific provider the base class
        // takes; no lookup happens until connect.
        super(new RMIOutwardAdapterConfigProvider(configProvider));
    }

    @Override
    public void connect() throws CannotConnectException {
        // If the lookup throws, the assignment is skipped and the field keeps its previous value,
        // which on every retry path is already null.
        remoteAuthenticator = (IRMIAuthenticator) RMIUtilityFunctions.lookup(this);
    }

    @Override
    public void disconnect() {
        // Only drops the stub reference; the next call through any method looks the service up
        // again.
        remoteAuthenticator = null;
    }

    public boolean isConnected() {
        // Checks only that a stub is held, not that the remote side still answers; a dead stub
        // shows up as the RemoteException of the next call.
        return null != remoteAuthenticator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.security.authenticator.IAuthenticator#login(String, String, String, String, String, String, Version, long)
     */
    @Override
    public UserTicket login(String username, String password,
            String host, String processType, String processName,
            String processHandle, Version version, long initStartTime)
            throws SecurityLoginException {
        try {
            // Retry counter, the same in every method here: starting connected, i is 0, a failed
            // call makes it 1 and logs a warning, the loop reconnects (i becomes 2) and calls
            // again, and a second failure makes it 3 and logs an error. Starting disconnected,
            // connecting makes i 1, so a single failed call already makes it 2 and ends the loop.
            int i = 0;
            while (i < 2) {
                if (!isConnected()) {
                    this.connect(); // throws CannotConnectException
                    i++;
                }
                try {
                    // A SecurityLoginException from the remote side is not caught here and reaches
                    // the caller directly, without a retry.
                    UserTicket ret = remoteAuthenticator.login(username, password, host, processType, processName, processHandle, version, initStartTime);
                    // A recovery handler is registered only for a non-null ticket and only when a
                    // registry exists. Each successful login replaces the handler under "Security"
                    // with one for its ticket, which logging out that ticket disables.
                    if (null != ret && null != RecoverySystem.getNotificationHandlerRegistry()) {
                        RecoverySystem.getNotificationHandlerRegistry().register("Security", new RecoveryHandler(username, password, host, processType, processName, processHandle, version, initStartTime));
                        recoveryTicket = ret;
                    }
                    // A null ticket is returned as it is, with no handler registered.
                    return ret;
                } catch (RemoteException e) {
                    // Clearing the stub makes the next loop pass, or the next call of any method,
                    // connect again.
                    remoteAuthenticator = null;
                    if (++i > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the Authenticator.");
                        GlobalSystem.getLogFacility().error().write(0, e);
                    } else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to Authenticator has dropped, attempting to reconnect: ", e.getMessage()});
                    }
                }
            }
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
            GlobalSystem.getLogFacility().error().write(0, e);
        }
        // Reached when the retries run out or connecting fails; the underlying failure is only in
        // the log.
        throw SecurityLoginException.createNoAccessToAuthenticatorService();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.security.authenticator.IAuthenticator#logout(UserTicket)
     */
    @Override
    public void logout(UserTicket ticket) throws SecurityLogoutException {
        try {
            int i = 0;
            while (i < 2) {
                if (!isConnected()) {
                    this.connect(); // throws CannotConnectException
                    i++;
                }
                try {
                    remoteAuthenticator.logout(ticket);
                    // The ticket is cleared only after the remote logout returned, so recovery
                    // stays active if the logout never reached the service.
                    if (null != recoveryTicket && recoveryTicket.equals(ticket)) recoveryTicket = null;
                    return;
                } catch (RemoteException e) {
                    remoteAuthenticator = null;
                    if (++i > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the Authenticator.");
                        GlobalSystem.getLogFacility().error().write(0, e);
                    } else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to Authenticator has dropped, attempting to reconnect: ", e.getMessage()});
                    }
                }
            }
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
            // A logout that cannot reach the service returns normally; the failure appears only in
            // the log.
            GlobalSystem.getLogFacility().error().write(0, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.security.authenticator.IAuthenticator#checkUser(java.lang.String,
     * java.lang.String)
     */
    @Override
    public String checkUser(String username, String password) {
        try {
            int i = 0;
            while (i < 2) {
                if (!isConnected()) {
                    this.connect(); // throws CannotConnectException
                    i++;
                }
                try {
                    // A null from the remote side passes through and looks the same as the null
                    // returned after a failure.
                    return remoteAuthenticator.checkUser(username, password);
                } catch (RemoteException e) {
                    remoteAuthenticator = null;
                    if (++i > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the Authenticator.");
                        GlobalSystem.getLogFacility().error().write(0, e);
                    } else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to Authenticator has dropped, attempting to reconnect: ", e.getMessage()});
                    }
                }
            }
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
            GlobalSystem.getLogFacility().error().write(0, e);
        }
        // Null on failure, as in the two query methods below.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.security.authenticator.IAuthenticator#getUsersAndHandlesForProcessType(java.lang.String)
     */
    @Override
    public Map<String, Set<String>> getUsersAndHandlesForProcessType(String processType) {
        try {
            int i = 0;
            while (i < 2) {
                if (!isConnected()) {
                    this.connect(); // throws CannotConnectException
                    i++;
                }
                try {
                    return remoteAuthenticator.getUsersAndHandlesForProcessType(processType);
                } catch (RemoteException e) {
                    remoteAuthenticator = null;
                    if (++i > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the Authenticator.");
                        GlobalSystem.getLogFacility().error().write(0, e);
                    } else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to Authenticator has dropped, attempting to reconnect: ", e.getMessage()});
                    }
                }
            }
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
            GlobalSystem.getLogFacility().error().write(0, e);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalrizo.security.authenticator.IAuthenticator#getLogonUserForProcessHandle(java.lang.String)
     */
    @Override
    public String getLogonUserForProcessHandle(String processHandle) {
        try {
            int i = 0;
            while (i < 2) {
                if (!isConnected()) {
                    this.connect(); // throws CannotConnectException
                    i++;
                }
                try {
                    return remoteAuthenticator.getLogonUserForProcessHandle(processHandle);
                } catch (RemoteException e) {
                    remoteAuthenticator = null;
                    if (++i > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the Authenticator.");
                        GlobalSystem.getLogFacility().error().write(0, e);
                    } else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to Authenticator has dropped, attempting to reconnect: ", e.getMessage()});
                    }
                }
            }
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
            GlobalSystem.getLogFacility().error().write(0, e);
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.zalrizo.security.authenticator.IAuthenticator#uninitialize()
     */
    @Override
    public void uninitialize() {
        try {
            int i = 0;
            while (i < 2) {
                if (!isConnected()) {
                    this.connect(); // throws CannotConnectException
                    i++;
                }
                try {
                    // A failed uninitialize is only logged, and the method returns normally.
                    remoteAuthenticator.uninitialize();
                    return;
                } catch (RemoteException e) {
                    remoteAuthenticator = null;
                    if (++i > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the Authenticator.");
                        GlobalSystem.getLogFacility().error().write(0, e);
                    } else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to Authenticator has dropped, attempting to reconnect: ", e.getMessage()});
                    }
                }
            }
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
            GlobalSystem.getLogFacility().error().write(0, e);
        }
    }
    
    @Override
    public String getStringReference() {
        // Converts the current stub, which is null after disconnect or after a failed call.
        return RMIUtilityFunctions.object_to_string(remoteAuthenticator);
    }

    /**
     * Null whenever not connected; written by connect, disconnect and every RemoteException
     * handler, including the recovery handler's.
     */
    private IRMIAuthenticator remoteAuthenticator;

    /** Ticket of the login the recovery handler logs in again; null once it is logged out. */
    private UserTicket recoveryTicket;
    
    /** Logs in again with the stored credentials once recovery is signalled, unless that login was logged out. */
    private class RecoveryHandler implements IRecoveryNotificationHandler {
        /**
         * Copies of the login arguments, password included, kept for as long as the handler object
         * is held.
         */
        private final String username;
        private final String password;
        private final String host;
        private final String processType;
        private final String processName;
        private final String processHandle;
        private final Version version;
        private final long initStartTime;
        
        private RecoveryHandler(String username, String password,
                                String host, String processType, String processName,
                                String processHandle, Version version, long initStartTime) {
            super();
            this.username = username;
            this.password=  password;
            this.host = host;
            this.processType = processType;
            this.processName = processName;
            this.processHandle = processHandle;
            this.version = version;
            this.initStartTime = initStartTime;
        }
        
        /* (non-Javadoc)
         * @see com.zalrizo.recovery.IRecoveryNotificationHandler#onRecovery()
         */
        @Override
        public void onRecovery() {
            // Checks the shared field, not a ticket of its own; since each login overwrites
            // recoveryTicket, only the latest registered login is tracked.
            if (null == recoveryTicket) return;
            try {
                int i = 0;
                // Same connect-and-retry counting as the outer methods, working on the enclosing
                // adapter's stub through the implicit outer reference.
                while (i < 2) {
                    if (!isConnected()) {
                        connect(); // throws CannotConnectException
                        i++;
                    }
                    try {
                        // The ticket from this re-login is only reported as present or absent;
                        // recoveryTicket keeps the ticket of the earlier login.
                        UserTicket ret = remoteAuthenticator.login(this.username, this.password, this.host, this.processType, this.processName, this.processHandle, this.version, this.initStartTime);
                        // The log line carries every login argument except the password.
                        GlobalSystem.getLogFacility().warning().write("Re-login " + (null != ret ? "successful" : "unsuccessful") + ", username=" + this.username + ", host=" + this.host + ", processType=" + this.processType + ", processName=" + this.processName + ", processHandle=" + this.processHandle + ", version=" + this.version + ", initStartTime=" + this.initStartTime);
                        return;
                    } catch (SecurityLoginException e) {
                        // A refused re-login is logged and ends recovery without a retry.
                        GlobalSystem.getLogFacility().warning().write("Re-login failed, username=" + this.username + ", host=" + this.host + ", processType=" + this.processType + ", processName=" + this.processName + ", processHandle=" + this.processHandle + ", version=" + this.version + ", initStartTime=" + this.initStartTime);
                        GlobalSystem.getLogFacility().error().write(e);
                        return;
                    } catch (RemoteException e) {
                        remoteAuthenticator = null;
                        if (++i > 1) {
                            GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the Authenticator.");
                            GlobalSystem.getLogFacility().error().write(0, e);
                        } else {
                            GlobalSystem.getLogFacility().warning().write(2, new Object[] {"Connection to Authenticator has dropped, attempting to reconnect: ", e.getMessage()});
                        }
                    }
                }
            } catch (CannotConnectException e) {
                GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
                GlobalSystem.getLogFacility().error().write(0, e);
            }
        }
    }
}
