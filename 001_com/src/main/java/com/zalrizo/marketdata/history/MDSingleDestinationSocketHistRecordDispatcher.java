/*
 * Streams report records to one server socket described by an XML "Server" element, as
 * Java-serialized objects. dispatchEvent only posts each record to an EventQueue, and the queue's
 * thread calls dispatchEventFromQueue, which sends the record's context once per connection and
 * then the record itself. send, connect and the reconnect command share the socket and stream
 * fields and take this object's monitor. A failed send triggers one reconnect and one resend. If
 * that also fails, the socket is set to null and records are dropped until an operator reconnect
 * succeeds.
 */
package com.zalrizo.marketdata.history;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class MDSingleDestinationSocketHistRecordDispatcher implements IEventDispatcher<RPTDefaultRecord> {

    /**
     * Kept because every connect, including reconnects, builds its socket from this same element.
     */
    private XMLData serverConfig;

    /**
     * Last context sent, so that connect can replay it to a fresh connection before any further
     * record goes out.
     */
    private IRPTRecordContext recordContext;
    /**
     * Whether the current connection has already received the context; connect clears it first, so
     * each new stream gets the context again.
     */
    private boolean recordContextSent;

    private EventQueue<RPTDefaultRecord> queue;

    private Socket socket;

    private ObjectOutputStream objectOutput;

    private String name;

    /**
     * Shared by all instances and created at most once; its list lets one operator command reach
     * every dispatcher built in this process.
     */
    private static ReconnectCmdHandler reconnectHandler;

    public MDSingleDestinationSocketHistRecordDispatcher(XMLData socketData) throws XMLException {
        serverConfig = socketData.getDocumentPart("Server");
        if (serverConfig == null) {
            throw XMLException.createElementNotFoundInElement("Server", socketData.getName());
        }

        // A failed first connect is only logged, so construction still succeeds with socket null,
        // and send skips every record until a reconnect works.
        try {
            connect();
        } catch (IOException ex) {
            // can't connect now, but may be later
            GlobalSystem.getLogFacility().error().write("Cannot connect to server " + serverConfig, ex);
        }

        // Built from the configured remote address and port, for example "host:5000"; used in the
        // queue's thread name and matched by the reconnect command's filter.
        name = serverConfig.getAttributeStringValue("clientRemoteAddress") + ":" +
                serverConfig.getAttributeIntValueSubst("clientRemotePort");

        // dispatchEvent() only posts the record to the queue, so it doesn't block on the socket;
        // records are sent from the queue's thread
        queue = new EventQueue<RPTDefaultRecord>(createQueueDispatcher(), "SocketHistRecordDispatcher[" + name +
                "]");
        queue.startDispatching();

        // The class lock guards both the lazy creation of the shared handler and the adds to its
        // list. If no "recordDataFacility" group exists yet, nothing is registered and a later
        // constructor tries again.
        synchronized (MDSingleDestinationSocketHistRecordDispatcher.class) {
            if (reconnectHandler == null) {
                CmdGroupHandler group = (CmdGroupHandler)GlobalSystem.getCmdInterpreter().getCmdHandler(
                        "recordDataFacility");
                if (group != null) {
                    reconnectHandler = new ReconnectCmdHandler();
                    group.registerCmdHandler("reconnectHistDataDispatcher", reconnectHandler,
                            "Reconnects hist data sender", new String[] { "rhd" });
                }
            }
            if (reconnectHandler != null) {
                reconnectHandler.dispatchers.add(this);
            }
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public void dispatchEvent(RPTDefaultRecord record) {
        queue.postEvent(record);
    }

    /**
     * The socket field is assigned only after the stream is built and any known context is
     * written. If either step throws, the field keeps its old value.
     */
    private synchronized void connect() throws IOException {
        recordContextSent = false;

        Socket socket = SocketFactoryManager.createClientSocket(serverConfig);
        objectOutput = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));

        if (recordContext != null) {
            objectOutput.writeObject(recordContext);
            recordContextSent = true;
        }

        this.socket = socket;
    }

    private IEventDispatcher<RPTDefaultRecord> createQueueDispatcher() {
        return new IEventDispatcher<RPTDefaultRecord>() {
            @Override
            public void dispatchEvent(RPTDefaultRecord record) {
                dispatchEventFromQueue(record);
            }
        };
    }

    /**
     * Runs on the queue's thread. The first record after a connect takes its own context, sends it
     * ahead of itself and keeps it for later reconnects.
     */
    protected void dispatchEventFromQueue(RPTDefaultRecord record) {
        if (!recordContextSent) {
            send(record.getRecordContext());
            recordContext = record.getRecordContext();
            recordContextSent = true;
        }

        send(record);
    }

    protected synchronized void send(Object object) {
        if (socket != null) {
            try {
                // Clears the stream's table of already-written objects, so each object is written
                // in full rather than as a back-reference, and the table does not grow.
                objectOutput.reset();

                if (object instanceof RPTDefaultRecord) {
                    ((RPTDefaultRecord)object).writeExternal(objectOutput);
                } else {
                    objectOutput.writeObject(object);
                }
                objectOutput.flush();
            } catch (IOException e) {
                GlobalSystem.getLogFacility().error().write("Error during sending " +
                        object.getClass().getSimpleName() + " to " + socket, e);

                GlobalSystem.getLogFacility().error().write("Trying to reconnect...");

                // Only one reconnect and one resend are tried per failed object; the object is not
                // queued again.
                try {
                    connect();
                    if (object instanceof RPTDefaultRecord) {
                        ((RPTDefaultRecord)object).writeExternal(objectOutput);
                    } else {
                        objectOutput.writeObject(object);
                    }
                    objectOutput.flush();
                } catch (IOException ex) {
                    GlobalSystem.getLogFacility().error().write("Cannot reconnect", ex);
                    // With socket null, send becomes a no-op, and only reconnectImpl can bring the
                    // dispatcher back.
                    socket = null;
                }
            }
        }
    }

    static class ReconnectCmdHandler implements ICmdHandler {
        private List<MDSingleDestinationSocketHistRecordDispatcher> dispatchers =
                new ArrayList<MDSingleDestinationSocketHistRecordDispatcher>();

        @Override
        public int commandEntered(Writer writer, String command, String[] cmdParameters)
                throws IllegalArgumentException {
            // The optional first parameter limits the command to dispatchers whose name
            // isStringLike matches. With no parameter, every registered dispatcher is reconnected.
            String paramAddress = cmdParameters.length > 0 ? cmdParameters[0] : null;

            for (MDSingleDestinationSocketHistRecordDispatcher client : dispatchers) {

                if (paramAddress != null && !UtilityFunctions.isStringLike(client.name, paramAddress)) {
                    continue;
                }

                UtilityFunctions.writeln(writer, "Reconnecting MDSingleDestinationSocketHistRecordDispatcher (" +
                        client.name + ")");

                reconnectImpl(client, writer);
            }

            return 0;
        }

        /**
         * Closes the old socket outside the lock. It then nulls the field and connects under the
         * client's monitor, the same lock send and connect hold. After a failed connect the socket
         * stays null.
         */
        void reconnectImpl(MDSingleDestinationSocketHistRecordDispatcher client, Writer writer) {
            Socket socket = client.socket;
            if (socket != null) {
                UtilityFunctions.writeln(writer, "disconnecting...");

                try {
                    socket.close();
                } catch (IOException e) {
                    UtilityFunctions.writeln(writer, UtilityFunctions.exceptionToString(e));
                }

                UtilityFunctions.writeln(writer, "disconnected");
            }

            synchronized (client) {
                client.socket = null;

                UtilityFunctions.writeln(writer, "connecting...");
                try {
                    client.connect();
                    UtilityFunctions.writeln(writer, "connected");
                } catch (IOException e) {
                    UtilityFunctions.writeln(writer, "Unable to connection to server\n" +
                            UtilityFunctions.exceptionToString(e));
                }
            }
        }
    }
}
