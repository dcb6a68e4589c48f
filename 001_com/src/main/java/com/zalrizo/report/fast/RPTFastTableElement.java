/*
 * Connects a pass-through stateless table element to a FAST report server and turns the server's
 * callbacks into report events. Applying the spec starts a background thread that resolves the
 * client configuration and opens a client. That thread then polls every five seconds until the
 * named report exists, and subscribes as a table, or as a tree when a level id is set. State
 * records, records, updates and flushes from the subscription are re-fired as events whose source
 * is this element. An inner session listener reports connection changes as error events, and on
 * disconnect it flushes and starts a new connection thread.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.IConnectorListener;
import com.zalrizo.protocol.ITimeInterval;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.registry.FastClientConfigRegistry;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTErrorEvent;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.RPTPassThroughStatelessTableElement;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

public class RPTFastTableElement extends RPTPassThroughStatelessTableElement<RPTFastTableElementSpec>
        implements IRPTFastRecordListener {


    public RPTFastTableElement(RPTFastTableElementSpec spec) throws RPTElementStructureException {
        super(spec);
    }

    @Override
    protected void applySpec(RPTFastTableElementSpec spec) {
        super.applySpec(spec);
        // Each call to applySpec starts a separate connection thread and returns without waiting
        // for the connection or subscription.
        startConnection();
    }

    @Override
    protected void processRecordEvent(RPTRecordEvent event) {
        // Targeting events skip the superclass handling; the same event object goes straight back
        // out to this element's listeners.
        if (event instanceof RPTTargetingRecordEvent) {
            fireRPTEvent(event); // pass back
        } else {
            super.processRecordEvent(event);
        }
    }

    ////////////////////
    // IRPTFastRecordListener
    ///////////////////

    @Override
    public void processStateRecord(IRPTRecord record, long subId) {
        // subId is not used, and every state record is announced as an inserted record.
        fireRPTEvent(new RPTRecordEvent(this, getEventContext(),RPTRecordEvent.EVENT_RECORD_INSERTED,record,false));
    }

    @Override
    public void processRecord(IRPTRecord record, int updateid) {
        // updateid is passed where processStateRecord passes EVENT_RECORD_INSERTED, so the
        // caller's code becomes the event kind.
        fireRPTEvent(new RPTRecordEvent(this,getEventContext(), updateid,record,false));
    }

    @Override
    public void processRecordUpdate(IRPTRecordUpdate update) {
        fireRPTEvent(new RPTRecordEvent(this,getEventContext(), update,false));
    }

    /**
     * Records filtered out produce no event.
     */
    @Override
    public void onRecordFilteredOut(IRPTRecord record) {
    }

    @Override
    public void onReportFlushed(boolean willReinitiate) {
        // willReinitiate is ignored; every flush fires exactly one flush event.
        fireRPTEvent(new RPTFlushEvent(this));
    }

    private void startConnection() {
        Thread connectionThread = new Thread("Connection to FAST report '" + spec_.getReportName() + "'") {
            @Override
            public void run() {
                connectAndSubscribe();
            }
        };
        connectionThread.start();
    }

    /**
     * Any exception, including an interrupt during the five second wait, is caught at the end,
     * logged, and ends this attempt.
     */
    private void connectAndSubscribe() {
        try {
            XMLData clientConfig=null;
            // With a registered config id the client gets the registry entry as its config; an
            // unknown id ends the attempt through the catch below.
            if (spec_.getFastClientConfigId()!=null) {
                clientConfig = FastClientConfigRegistry.getInstance().getClientConfig(spec_.getFastClientConfigId());
                if (clientConfig==null) {
                    throw new IllegalArgumentException("Client "+spec_.getFastClientConfigId()+" is not registered");
                }
            } else {
                clientConfig = spec_.getFastClientConfig();
            }

            // One listener object is handed to both the client constructor and open.
            final FastSessionListener connectorListener=new FastSessionListener();
            final RPTFastClient client = new RPTFastClient(clientConfig, connectorListener);
            client.open(connectorListener);
            final String reportManagerName=spec_.getReportManagerName();
            final String reportName=spec_.getReportName();
            // poll until the report appears on the server
            while (true) {
                boolean waitForPresence=false;
                try {
                    // A FastException is treated like an absent report, so lookup errors keep the
                    // loop polling instead of ending the attempt.
                    waitForPresence=!client.isReportPresent(reportManagerName, reportName);
                } catch (FastException e) {
                    GlobalSystem.getLogFacility().warning().write("Report is not present",e);
                    waitForPresence=true;
                }
                if (waitForPresence) {
                    GlobalSystem.getLogFacility().debug().write("Report "+reportName+" is not present at the server. Waiting 5 seconds...");
                }
                if (waitForPresence) {
                    // Fixed 5000 ms between checks, with no limit on the number of attempts.
                    Thread.sleep(5000);
                } else {
                    break;
                }
            }
            String levelId=spec_.getLevelId();
            // A null level id picks a flat table subscription; any other value subscribes at that
            // level of a tree report. In both cases this element receives the records.
            if (levelId==null) {
                client.subscribeForTableReportData(reportManagerName, reportName, spec_.getFilter(),
                        spec_.getMetaDataIdentifier(),
                        spec_.getFieldsToSubscribe(), this, spec_.getSessionId(), spec_.getUserId());
            } else {
                client.subscribeForTreeReportData(reportManagerName, reportName, levelId, spec_.getFilter(),
                        spec_.getMetaDataIdentifier(),
                        spec_.getFieldsToSubscribe(), this, spec_.getSessionId(), spec_.getUserId());
            }
        } catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    /**
     * A new instance is created for each connection attempt; its callbacks fire events on behalf
     * of the enclosing element.
     */
    private class FastSessionListener extends RPTFastSessionListenerAdapter implements IConnectorListener {

        @Override
        public void onClientConnected() {
            // A successful connection fires an error event whose message and remaining arguments
            // are all null.
            fireRPTEvent(new RPTErrorEvent(RPTFastTableElement.this,null,null,null));
        }

        @Override
        public void onClientDisconnected() {
            // The flush is fired before the reconnection message, and then a fresh attempt starts
            // on a new thread with a new client and listener.
            fireRPTEvent(new RPTFlushEvent(RPTFastTableElement.this));
            fireRPTEvent(new RPTErrorEvent(RPTFastTableElement.this, spec_.getReconnectionStartedMessage(), null, null));
            startConnection(); // reinitialize the connection procedure
        }

        @Override
        public void onReconnectingStarted(ITimeInterval timeInterval) {
            fireRPTEvent(new RPTErrorEvent(RPTFastTableElement.this, spec_.getReconnectionStartedMessage(), null, null));
        }

        @Override
        public void onReconnectingPaused(ITimeInterval timeInterval) {
            // The paused message is null unless the spec sets one, so by default this fires the
            // same null-message event as a connect.
            fireRPTEvent(new RPTErrorEvent(RPTFastTableElement.this, spec_.getReconnectionPausedMessage(), null, null));
        }
    }

}
