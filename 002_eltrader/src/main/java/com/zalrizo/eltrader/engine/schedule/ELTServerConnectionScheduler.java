/*
 * Server-mode scheduler: it keeps the inherited disconnect and reset actions, turns each scheduled
 * connect into a log entry, and makes no connect at startup.
 */
package com.zalrizo.eltrader.engine.schedule;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;

public class ELTServerConnectionScheduler extends ELTConnectionScheduler {

    ELTServerConnectionScheduler(ELTConnectionName connectionName) {
        setConnectionName(connectionName);
    }

    protected void connect() {
        // scheduled connects are ignored in server mode
        ELTSystem.getLogFacility().info().write(0,
                "Ignoring scheduled connect for '" + connectionName_ + "' because it is in server mode");
    }
}
