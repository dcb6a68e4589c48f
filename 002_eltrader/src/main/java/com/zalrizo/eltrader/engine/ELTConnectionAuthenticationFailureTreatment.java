package com.zalrizo.eltrader.engine;

import com.zalrizo.util.enums.NamedEnum;

/**
 * An enumeration of actions that may/must be taken in case of failed authentication of client/server
 * connection during the log-on handshake on the server side.
 */
public class ELTConnectionAuthenticationFailureTreatment extends NamedEnum {

    /**
     * Indicates that the connection between the client and the server must be dropped
     * without notifying the client of the authentication failure.
     */
    public static final ELTConnectionAuthenticationFailureTreatment DISCONNECT_WITHOUT_LOGOUT =
        new ELTConnectionAuthenticationFailureTreatment("DISCONNECT_WITHOUT_LOGOUT");
    /**
     * Indicates that the connection between the client and the server must be dropped
     * and the Logout message must be sent to the client to notify it of the authentication failure.
     */
    public static final ELTConnectionAuthenticationFailureTreatment DISCONNECT_WITH_LOGOUT =
        new ELTConnectionAuthenticationFailureTreatment("DISCONNECT_WITH_LOGOUT");

    /**
     * Private, so no treatments can be added beyond the constants declared here.
     */
    private ELTConnectionAuthenticationFailureTreatment(String name) {
        super(name);
    }
}
