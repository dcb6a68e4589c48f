package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.rules.conditions.ICustomDefaulterRuleCondition;

import java.util.Map;

/**
 * This condition returns true if provided connection is up and running. It uses providede field in contatenation with
 * "!" string as a connection to check for. So it supports the following formats:
 * <ul>
 * <li>In +$(connectionName) context makes sure the connection is running and accepts all messages (either Admin or application)
 * <li>In +$(connectionName)! context makes sure the connection is running and accepts application messages (FIXMessages are not aware of
 * 
 * transport-level or FIX session-level disconnections, so it's recommended to use "!" suffix)
 * </ul>
 * Note that for the latter case (!) the method {@link ELTEngineProxy#isConnected(UserTicket, ELTConnectionName)} is used to check if the connection is
 * up. It's important to note that if such a connection is not "up", but gateway itself is running - you will receive a false response from this Method. This condition explicitly checks that gateway itself is up by the moment of
 * expression evaluation and using this method we don't do such a check. So usage of this condition is potentially dangerous in
 * scenario "if gateway is down, perform action A if connection is up, perform action B; otherwise do nothing". In this case
 * you may invoke action A by mistake if connection is down and gateway is not running.
 * 
 */
public class ELTIsConnectionUpDefaulterCondition implements ICustomDefaulterRuleCondition {

    /**
     * A trailing "!" chooses the isConnected check instead of the accepting-messages check.
     */
    private static final String CONNECTED_SUFFIX = "!";

    public boolean evaluate(IDefaulterDataProvider dataProvider, Object fieldToCheck) throws DefaulterException {
        boolean connectionIsUp = false;
        // Any object is accepted and its toString() is used as the name. null is logged as an
        // error and yields false.
        String connectionName = fieldToCheck != null ? fieldToCheck.toString() : null;
        if(connectionName != null) {
            // Only one "!" is stripped. For example, "CONN!" checks connection "CONN", while
            // "CONN!!" checks "CONN!" through isConnected.
            boolean checkConnected = connectionName.endsWith(CONNECTED_SUFFIX);
            if(checkConnected) {
                connectionName = connectionName.substring(0, connectionName.length() - CONNECTED_SUFFIX.length());
            }
            ELTConnectionName name = new ELTConnectionName(connectionName);
            try {
                // Only the check selected by the suffix is run, because the || short-circuits on
                // checkConnected.
                if((checkConnected && ELTEngineProxy.getInstance().isConnected(UserTicket.getSystemTicket(), name)) ||
                        (!checkConnected && ELTEngineProxy.getInstance().isConnectionAcceptingMessages(name))) {
                    connectionIsUp = true;
                }
            } catch (Exception e) {
                connectionIsUp = false;
                if(!(e instanceof ELTConnectionUnavailableException)){
                    ELTSystem.getLogFacility().warning().write("Illegal connection name: " + connectionName);
                }
            }
        } else {
            ELTSystem.getLogFacility().error().write("Connection name is not specified for " + this.getClass().getName());
        }
        return connectionIsUp;
    }

    public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider) {
        // This condition exposes no fields or values, so null is always returned.
        return null;
    }

}
