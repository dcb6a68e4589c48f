/*
 * Alert events that describe the connection state of an aliased database. Four package-private
 * factories build the readable description and details for a lost connection, for exhausted
 * reconnects to one URL, for exhausted servers for the whole alias, and for a successful
 * connection. Each event also stores the alias, the current process handle and a Kind, and its
 * getters expose these alongside the text.
 */
package com.zalrizo.util.data.failoverdb;

import com.zalrizo.util.AlertEvent;
import com.zalrizo.util.GlobalSystem;

public class SQLFailoverAlertEvent extends AlertEvent {
    private static final long serialVersionUID = 1L;
    private static final String informationSeverity = "Information";
    private static final String warningSeverity = "Warning";
    private static final String errorSeverity = "Error";
    private final String dbAlias;
    private final String processHandle;
    private final Kind problem;

    /**
     * Classifies the alert; CONNECT_SUCCESS is the only kind built with Information severity, and
     * the three failure kinds use Error.
     */
    public static enum Kind {
        CONNECT_FAILURE, DATABASE_FAILURE, ALIAS_FAILURE,
        CONNECT_SUCCESS;
        private Kind() { }
    }

    /**
     * The process handle is read once and used in both the description and the stored field, so
     * the two always match.
     */
    static AlertEvent createConnectFailureAlert(String dbAlias, String failedUrl) {
        String processHandle = GlobalSystem.getProcessHandle();
        String alertDescription = processHandle + " has disconnected from the database aliased as '" + dbAlias + "'." + " Trying to reconnect...";
        String alertDetails = "Connection to database with URL '" + failedUrl + "' has been lost.";
        return new SQLFailoverAlertEvent(dbAlias, processHandle, Kind.CONNECT_FAILURE, "Error", alertDescription, alertDetails);
    }

    static AlertEvent createDatabaseFailureAlert(String dbAlias, String failedUrl) {
        String processHandle = GlobalSystem.getProcessHandle();
        String alertDescription = processHandle + " has exhausted all reconnection attempts to the database aliased as '" + dbAlias + "'.";
        String alertDetails = "Connection to database with URL '" + failedUrl + "' has not been made.";
        return new SQLFailoverAlertEvent(dbAlias, processHandle, Kind.DATABASE_FAILURE, "Error", alertDescription, alertDetails);
    }

    /**
     * The details give the command that reloads the configuration and reconnects; no URL is
     * included, so the alias alone identifies the failure.
     */
    static AlertEvent createAliasFailureAlert(String dbAlias) {
        String processHandle = GlobalSystem.getProcessHandle();
        String alertDescription = processHandle + " has exhausted all connection attempts to the database aliased as '" + dbAlias + "'." + " Administrator assistance is required.";
        String alertDetails = "There is no more backup servers for the database aliased as '" + dbAlias + "'." + " To reload database configuration and attempt to reconnect run " + "db" + " " + "rcfr";
        return new SQLFailoverAlertEvent(dbAlias, processHandle, Kind.ALIAS_FAILURE, "Error", alertDescription, alertDetails);
    }

    static AlertEvent createConnectSuccessAlert(String dbAlias, String url) {
        String processHandle = GlobalSystem.getProcessHandle();
        String alertDescription = processHandle + " has connected to the database aliased as '" + dbAlias + "'.";
        String alertDetails = "Connection to database was made with URL '" + url + "'.";
        return new SQLFailoverAlertEvent(dbAlias, processHandle, Kind.CONNECT_SUCCESS, "Information", alertDescription, alertDetails);
    }

    /**
     * Private, so instances come only from the factories; severity, description and details are
     * passed up to AlertEvent.
     */
    private SQLFailoverAlertEvent(String dbAlias, String processHandle, Kind problem, String severity, String description, String details) {
        super(severity, description, details, true);
        this.dbAlias = dbAlias;
        this.problem = problem;
        this.processHandle = processHandle;
    }

    public String getDbAlias() {
        return dbAlias;
    }

    public Kind getProblem() {
        return problem;
    }

    public String getProcessHandle() {
        return processHandle;
    }
}
