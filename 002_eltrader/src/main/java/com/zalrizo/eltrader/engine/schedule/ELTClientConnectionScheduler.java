/*
 * Client-mode scheduler: on top of the inherited daily cycle, it can open the connection once when
 * the schedule starts. startScheduleImpl first runs the base version, which records startingTime_.
 * needToConnectAtStartup then checks that time against the connection's configured intervals. If
 * the connection is not on hold, connect runs on a daemon thread so startup does not wait for it.
 */
package com.zalrizo.eltrader.engine.schedule;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTThreadGroup;

public class ELTClientConnectionScheduler extends ELTConnectionScheduler {

    ELTClientConnectionScheduler(ELTConnectionName connectionName) {
        setConnectionName(connectionName);
    }

    protected void startScheduleImpl() {
        // Must run first: it sets startingTime_, which needToConnectAtStartup reads, and it does
        // so even when no timed tasks are configured.
        super.startScheduleImpl();

        if (needToConnectAtStartup()) {
            if (isConnectionOnHold()) {
                ELTSystem.getLogFacility().info().write(0,
                        "Cannot connect '" + connectionName_ + "' at startup because it is on hold");
            } else {
                ELTSystem.getLogFacility().info().write("Connecting connection '" + connectionName_ + "' at startup...");
                ELTThreadGroup.createThreadAsDaemon(new Runnable() {
                    public void run() {
                        connect();
                    }
                }, getConnectionName() + " startup connecting thread").start();
            }
        }
    }

    protected boolean needToConnectAtStartup() {
        if (!getConnectionProperties().getAttributeBooleanValue("connectAtStartup", false)) {
            return false;
        }         // else connectAtStartup property is true
        else {
            // With no intervals configured, the flag alone decides. Otherwise the start time must
            // fall strictly inside one interval; for example, a start at 08:00 with interval
            // 09:00-17:00 gives false.
            if (!ELTConnectionScheduleUtils.areConnectionIntervalsDefinedForConnection(connectionName_))   // no connectionIntervals defined, so connect at startup
            {
                return true;
            } else // intervals for connection are defined
            {
                return ELTConnectionScheduleUtils.isTimeWithinOneOfConnectionIntervalsForConnection(startingTime_, connectionName_);
            }
        }
    }
}
