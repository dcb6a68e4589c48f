/*
 * Chooses the scheduler subclass for a connection from its connectionMode property, using client
 * when the property is absent.
 */
package com.zalrizo.eltrader.engine.schedule;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

public class ELTConnectionSchedulerFactory {

    private ELTConnectionSchedulerFactory() {
    }

    public static ELTConnectionScheduler createConnectionScheduler(ELTConnectionName connectionName) {

        XMLData connectionProperties = ELTSystem.getEngineManager().getConnectionProperties(UserTicket.getSystemTicket(), connectionName);
        // A missing property set is treated as an unknown connection name.
        if (connectionProperties == null) {
            throw new IllegalArgumentException("Invalid connection name: " + connectionName);
        }
        
        // Any mode other than client or server yields null, so callers must check the result.
        String mode = connectionProperties.getAttributeStringValue("connectionMode", "client");
        if (mode.equals("client")) {
            return new ELTClientConnectionScheduler(connectionName);
        } else if (mode.equals("server")) {
            return new ELTServerConnectionScheduler(connectionName);
        } else {
            return null;
        }
    }
}
