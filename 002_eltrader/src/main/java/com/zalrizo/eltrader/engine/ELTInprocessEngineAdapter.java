/*
 * Builds one peer from the engine properties and routes every per-connection request to a
 * dispatcher that the peer holds. The connectionMode attribute selects a client, server or
 * loopback peer. getDispatcher is the hub: it returns a registered dispatcher, fails fast on a
 * connection marked unavailable, or else creates a dispatcher for the mode, registers it on the
 * peer and attaches a message log facility. Nearly every public method looks up the dispatcher,
 * throws ELTConnectionUnknownException when it is null, and delegates. Connection properties are
 * stored in the proxy's connection property manager, with sequence numbers copied to or from the
 * live dispatcher. activate creates dispatchers for the configured associated connections before
 * the peer itself is activated.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAuthenticationAdapter;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * In-process engine adapter that forwards connection requests to a local peer.
 *
 */
public class ELTInprocessEngineAdapter extends ELTEngineAdapterBase
{
    /**
     * Adapter kind reported by getAdapterKind for this in-process adapter.
     */
    public static final String KIND = "INPROCESS";

    /**
     * State reported for a connection whose dispatcher is unavailable.
     */
    private final ELTConnectionState unavailableState =
        new ELTConnectionState(ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE);

    /**
     * The peer associated with the engine.
     */
    private final ELTPeer peer;
    /**
     * Shared engine proxy that supplies the connection property manager, the default message log
     * facility and the engine manager used for logon authentication.
     */
    private final ELTEngineProxy engineProxy;
    /**
     * Taken from the "name" attribute of the engine properties and passed to whichever peer is
     * built.
     */
    private final String componentName;
    /**
     * One of "client", "server" or "loopback"; fixed at construction and checked again in
     * getDispatcher and createConnectionHandler to pick matching dispatcher and handler types.
     */
    private final String connectionMode;


    /**
     * Chooses and builds the peer once, so the peer type and the connectionMode field always agree
     * for the adapter's lifetime.
     */
    public ELTInprocessEngineAdapter(ELTEngineProxy engineProxy, XMLData engineProperties)
    {
        this.engineProxy = engineProxy;

        // No default is supplied here, so the stored name is whatever the attribute lookup returns
        // when the attribute is absent.
        this.componentName = engineProperties.getAttributeStringValue("name");

        // An absent connectionMode attribute means client mode.
        this.connectionMode = engineProperties.getAttributeStringValue("connectionMode", "client");
        // The comparison is exact and case-sensitive: "server" builds a server peer with an
        // authenticator that delegates to the engine manager, while a value such as "Server" falls
        // through to the IllegalArgumentException at the end.
        if(connectionMode.equals("client"))
        {
            // Create the new client peer.
            this.peer = new ELTClient(this.componentName, engineProperties,
              engineProxy.getConnectionPropertyManager(), engineProxy);
        }
        else if (connectionMode.equals("server"))
        {
            // Create the new server peer.
            this.peer = new ELTServer(this.componentName, engineProperties,
              engineProxy.getConnectionPropertyManager(), engineProxy);
            ((ELTServer)this.peer).setAuthenticator(new AuthenticationAdapter());
        }
        else if (connectionMode.equals("loopback"))
        {
            // Create the new loopback peer
            this.peer = new ELTLoopbackPeer(this.componentName, engineProperties,
              engineProxy.getConnectionPropertyManager(), engineProxy);
        }
        else
        {
            // Throw an exception.
            throw new IllegalArgumentException("Unknown engine connection mode: " + this.connectionMode);
        }
    }


    @Override
    public final String getComponentName()
    {
        return this.componentName;
    }


    /**
     * Component properties go to the engine proxy, not to the peer.
     */
    public final void setComponentProperties(UserTicket userTicket,
        XMLData componentProperties)
    {
        engineProxy.setComponentProperties(userTicket, componentProperties);
    }


    @Override
    public final String getAdapterKind()
    {
        return KIND;
    }

    /**
     * Lists only dispatchers already registered on the peer, so a connection appears only after
     * getDispatcher has created its dispatcher, for example during activate. The ticket does not
     * filter the result.
     */
    public final ELTConnectionName[] getConnectionNameList(UserTicket userTicket)
    {
        List connectionNames = new ArrayList();

        for (Iterator i = this.peer.getDispatchers().iterator(); i.hasNext();)
        {
            IELTDispatcher dispatcher = (IELTDispatcher)i.next();

            connectionNames.add(dispatcher.getConnectionName());
        }

        // The typed array is sized to the list, so toArray fills it in place; an empty peer yields
        // a zero-length array.
        return (ELTConnectionName[])connectionNames.toArray(new ELTConnectionName[connectionNames.size()]);
    }


    /**
     * Defaults come from the property manager for the requested mode, which may differ from this
     * adapter's own connectionMode.
     */
    @Override
    public final XMLData getDefaultConnectionProperties(UserTicket userTicket, String connectionMode)
    {
        return engineProxy.getConnectionPropertyManager().getDefaultConnectionProperties(userTicket, connectionMode);
    }

    /**
     * Maps the three outcomes of getDispatcher to results: a connection marked unavailable gives a
     * state instead of an exception, an unknown one throws, and a live one reports its own state.
     */
    @Override
    public ELTConnectionState getConnectionState(UserTicket userTicket,
        ELTConnectionName connectionName)
        throws ELTConnectionUnknownException
    {
        IELTDispatcher dispatcher;
        try
        {
            dispatcher = getDispatcher(userTicket, connectionName);
        }
        catch (ELTConnectionUnavailableException e)
        {
            // The same shared unavailable-state instance is returned on every call for every
            // unavailable connection.
            return unavailableState;
        }
        if (null == dispatcher)
        {
            throw new ELTConnectionUnknownException(connectionName.getName());
        }
        // Calling this for a connection not yet seen creates its dispatcher as a side effect of
        // getDispatcher.
        return dispatcher.getState();
    }

    /**
     * Returns the stored properties with the live incoming and outgoing sequence numbers written
     * into them. The dispatcher lookup can create the dispatcher, and getDispatcher calls this
     * method itself while setting up the log facility.
     */
    @Override
    public final XMLData getConnectionProperties(UserTicket userTicket,
                                                 ELTConnectionName connectionName)
    {
        XMLData properties = engineProxy.getConnectionPropertyManager()
            .getConnectionProperties(userTicket, connectionName);

        // A connection with no stored properties returns null at once, without touching or
        // creating a dispatcher.
        if (properties == null) {
            return properties;
        }

        try {
            IELTDispatcher dispatcher = getDispatcher(userTicket,
                                                      connectionName);
            if (dispatcher != null) {
                // The two attribute writes happen under the properties object's monitor so that
                // concurrent calls through here cannot interleave them on the same instance.
                synchronized (properties) {
                    properties.setAttributeValue("incomingSeqNumber",
                            dispatcher.getIncomingSeqNumber());
                    properties.setAttributeValue("outgoingSeqNumber",
                            dispatcher.getOutgoingSeqNumber());
                }
            } else {
                // With no dispatcher the stored properties are still returned, just without the
                // live sequence numbers.
                ELTSystem.getLogFacility().error().write(
                        0,
                        new Object[] {
                            "Could not get dispatcher: ",
                            connectionName
                        });
            }
        }
        catch (ELTConnectionUnavailableException err) {
            // A connection marked unavailable is only logged; the caller still gets the stored
            // properties.
            ELTSystem.getLogFacility().error().write(err);
        }
        return properties;
    }


    /**
     * Unlike the single-connection variant, the results carry no live sequence numbers from
     * dispatchers.
     */
    @Override
    public final XMLData[] getMultipleConnectionProperties(UserTicket userTicket,
        ELTConnectionName[] connectionNames)
    {
        return engineProxy.getConnectionPropertyManager().getMultipleConnectionProperties(userTicket, connectionNames);
    }


    /**
     * Stores the properties first, then pushes any sequence-number attributes into the dispatcher.
     * Because storage happens first, the properties are kept even when the dispatcher is
     * unavailable. The method is synchronized on the adapter, which also serialises it with
     * getDispatcher.
     */
    @Override
    public final synchronized void setConnectionProperties(UserTicket userTicket,
                                                           ELTConnectionName connectionName,
                                                           XMLData properties)
    {
        engineProxy.getConnectionPropertyManager().setConnectionProperties(userTicket, connectionName, properties);

        IELTDispatcher dispatcher = null;
        try {
            dispatcher = getDispatcher(userTicket, connectionName);
        }
        catch (ELTConnectionUnavailableException err) {
            ELTSystem.getLogFacility().error().write(err);
            // Returning here skips the sequence-number update, but the stored properties written
            // above stay in place.
            return;
        }
        if (null != dispatcher) {
            // Each sequence number is applied only if its attribute is present and is handled on
            // its own: incomingSeqNumber="abc" logs an error, yet a valid outgoingSeqNumber is
            // still applied.
            if (properties.isAttributeSet("incomingSeqNumber")) {
                try {
                    dispatcher.setIncomingSeqNumber(properties.getAttributeIntegerValue(
                            "incomingSeqNumber"));
                } catch (NumberFormatException err) {
                    ELTSystem.getLogFacility().error().write(
                        0,
                        new Object[] {
                            "Cannot set Incoming Msg Sequence Number for",
                                connectionName,
                            err
                        });
                }
            }
            if (properties.isAttributeSet("outgoingSeqNumber")) {
                try {
                    dispatcher.setOutgoingSeqNumber(properties.getAttributeIntegerValue(
                            "outgoingSeqNumber"));
                } catch (NumberFormatException err) {
                    ELTSystem.getLogFacility().error().write(
                        0,
                        new Object[] {
                            "Cannot set Outgoing Msg Sequence Number for",
                                connectionName,
                            err
                        });
                }
            }
        }
    }

    /**
     * Same as the three-argument form with null start data.
     */
    @Override
    public final void connect(UserTicket userTicket,
        ELTConnectionName connectionName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          ELTInvalidLogonException
    {
        this.connect(userTicket, connectionName, null);
    }

    /**
     * Starts the session on a client or loopback dispatcher, passing startData through. Server
     * dispatchers are refused because they do not initiate sessions here.
     */
    @Override
    public final void connect(UserTicket userTicket,
        ELTConnectionName connectionName, Object startData)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        ELTInvalidLogonException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        if (!(dispatcher instanceof ELTServerDispatcher))
            dispatcher.startRunning(startData);
        else
        {
            ELTSystem.getLogFacility().error().write(0,
                "Initiating session on server connection " + connectionName + " is not allowed.");
            // The refusal is reported as an unknown-connection exception carrying the "server"
            // mode, so callers cannot tell it from a missing connection by type alone.
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "server");
        }
    }


    /**
     * Stops the dispatcher with the given reason, which is passed to the dispatcher unchanged.
     */
    @Override
    public final void disconnect(UserTicket userTicket,
        ELTConnectionName connectionName, String reason)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        dispatcher.stopRunning(reason);
    }


    /**
     * Unlike disconnect there is no reason; the dispatcher is force-deactivated with true.
     */
    @Override
    public final void forceDisconnect(UserTicket userTicket,
        ELTConnectionName connectionName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        dispatcher.forceDeactivate(true);
    }


    /**
     * ELTNotConnectedException, if any, comes from the dispatcher's resetConnection.
     */
    @Override
    public final void resetConnection(UserTicket userTicket,
        ELTConnectionName connectionName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          ELTNotConnectedException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        dispatcher.resetConnection();
    }


    /**
     * The timeout is handed to the dispatcher as given; its unit and the meaning of the boolean
     * are defined by the dispatcher.
     */
    @Override
    public final boolean pingConnection(UserTicket userTicket,
        ELTConnectionName connectionName, int timeout)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.pingConnection(timeout);
    }


    /**
     * Reports the dispatcher's own view; a connection looked up for the first time gets a new
     * dispatcher before the answer.
     */
    @Override
    public final boolean isConnected(UserTicket userTicket,
        ELTConnectionName connectionName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.isConnected();
    }


    /**
     * Returns the dispatcher's integer result for the admin message; validation and the
     * not-connected check happen in the dispatcher.
     */
    @Override
    public final int sendAdminMessage(UserTicket userTicket,
        ELTConnectionName connectionName, Object adminMessage)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        ELTInvalidMessageException, ELTNotConnectedException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.sendAdminMessage(adminMessage);
    }


    /**
     * The date range and sub-expression go to the dispatcher, which returns the count it reports
     * for the resend.
     */
    @Override
    public final int resendMessages(UserTicket userTicket,
        ELTConnectionName connectionName, Date fromDate, Date toDate,
        ELTMessageBoolExpr subExpr)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        ELTNotConnectedException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.resendMessages(fromDate, toDate, subExpr);
    }


    /**
     * First of several retrieveMessages overloads that differ only in how messages are selected
     * (dates, direction, id ranges, id list, expressions); each resolves the dispatcher the same
     * way and forwards the arguments unchanged.
     */
    @Override
    public final ELTMessage[] retrieveMessages(UserTicket userTicket,
        ELTConnectionName connectionName, Date fromDate, Date toDate,
        ELTMessageBoolExpr subExpr, boolean forApplication)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessages(fromDate, toDate, subExpr, forApplication);
    }


    /**
     * Adds a direction to the date-range selection.
     */
    @Override
    public final ELTMessage[] retrieveMessages(UserTicket userTicket,
        ELTConnectionName connectionName, int direction, Date fromDate, Date toDate,
          ELTMessageBoolExpr subExpr, boolean forApplication)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessages(direction, fromDate, toDate, subExpr, forApplication);
    }


    /**
     * Selects by message id range instead of dates.
     */
    @Override
    public final ELTMessage[] retrieveMessages(UserTicket userTicket,
        ELTConnectionName connectionName, int direction, int fromId, int toId,
        ELTMessageBoolExpr subExpr, boolean forApplication)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessages(direction, fromId, toId, subExpr, forApplication);
    }


    /**
     * Adds a database query string to the id-range selection; the string is passed through
     * untouched.
     */
    @Override
    public final ELTMessage[] retrieveMessages(UserTicket userTicket,
        ELTConnectionName connectionName, int direction, int fromId, int toId,
        String dbQuery, ELTMessageBoolExpr subExpr, boolean forApplication)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessages(direction, fromId, toId, dbQuery, subExpr, forApplication);
    }

    /**
     * Selects an explicit list of message ids.
     */
    @Override
    public final ELTMessage[] retrieveMessages(UserTicket userTicket,
        ELTConnectionName connectionName, int direction,
        int[] messageIdList, ELTMessageBoolExpr subExpr, boolean forApplication)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessages(direction, messageIdList, subExpr, forApplication);
    }

    /**
     * Selects by two expressions, subExpr and topExpr, both forwarded as given.
     */
    @Override
    public final ELTMessage[] retrieveMessages(UserTicket userTicket,
        ELTConnectionName connectionName, int direction,
        ELTMessageBoolExpr subExpr, ELTMessageBoolExpr topExpr, boolean forApplication)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessages(direction, subExpr, topExpr, forApplication);
    }


    /**
     * Field ids, values and the query string are forwarded to the dispatcher, which builds the
     * chain.
     */
    @Override
    public final ELTMessage[] retrieveMessageChain(UserTicket userTicket,
    	ELTConnectionName connectionName, int[] fieldIds, String[] values, 
        String dbQuery, boolean forApplication)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);
        
        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessageChain(fieldIds,  values, dbQuery, forApplication);
    }    
    

    /**
     * The sequence-number range bounds the messages collected for a resend; this call only
     * retrieves them.
     */
    @Override
    public final ELTMessage[] retrieveMessagesForResend(UserTicket userTicket,
        ELTConnectionName connectionName, int beginSeqNumber, int endSeqNumber,
          ELTMessageBoolExpr subExpr)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessagesForResend(beginSeqNumber, endSeqNumber, subExpr);
    }


    /**
     * Raw log rows come back as a two-dimensional object array; the select, where and order
     * strings go to the dispatcher unchanged.
     */
    @Override
    public final Object[][] retrieveMessageLogData(UserTicket userTicket,
        ELTConnectionName connectionName, int direction, String selectExpr,
        String whereExpr, String orderExpr)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.retrieveMessageLogData(direction, selectExpr, whereExpr, orderExpr);
    }


    /**
     * Ticket and connection name are read from the settings object rather than passed separately.
     */
    @Override
    public IELTMessageLogIterator getMessages(IELTEngine.RetrievingSettings settings)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = getDispatcher(settings.getUserTicket(), settings.getConnectionName());

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(settings.getConnectionName().getName());

        return dispatcher.retrieveMessages(settings);
    }
    

    /**
     * Returns the dispatcher's count for the update built from the set and where clauses.
     */
    @Override
    public final int updateMessageLogData(UserTicket userTicket,
        ELTConnectionName connectionName, int direction, String setClause,
        String whereClause)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.updateMessageLogData(direction, setClause, whereClause);
    }


    /**
     * Inserts the given list into the dispatcher's message log and returns the count it reports.
     */
    @Override
    public final int insertMessageLogData(UserTicket userTicket,
        ELTConnectionName connectionName, Object[] messageList)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.insertMessageLogData(messageList);
    }


    /**
     * Deletes log rows matching the condition in the given direction.
     */
    @Override
    public final int deleteMessageLogData(UserTicket userTicket,
        ELTConnectionName connectionName, int direction, String condition)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        SecurityException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.deleteMessageLogData(direction, condition);
    }


    /**
     * Maps a message sequence number, incoming or outgoing, to the dispatcher's message ids.
     */
    @Override
    public final int[] getMessageIds(UserTicket userTicket,
        ELTConnectionName connectionName, int msgSeqNum, boolean isOutgoing)
        throws ELTConnectionUnknownException,
        ELTConnectionUnavailableException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.getMessageIds(msgSeqNum, isOutgoing);
    }


    /**
     * The messageIdBase argument is forwarded unchanged to the dispatcher.
     */
    @Override
    public final int getLastRoutedMessageId(UserTicket userTicket,
        ELTConnectionName connectionName, int messageIdBase)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket,
                                                       connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.getLastRoutedMessageId(messageIdBase);
    }


    /**
     * Looks up the last application message sent that originated from the named connection.
     */
    @Override
    public final int getLastSentAppMessageId(UserTicket userTicket,
        ELTConnectionName connectionName, String origConnName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.getLastSentAppMessageId(origConnName);
    }


    /**
     * The only per-connection operation here that never throws: an unavailable connection is
     * logged and a missing dispatcher is ignored.
     */
    @Override
    public final void setMessagePreprocessor(UserTicket userTicket,
        ELTConnectionName connectionName, String preprocService)
    {
        IELTDispatcher dispatcher = null;
		try {
			dispatcher = getDispatcher(userTicket, connectionName);
		} catch (ELTConnectionUnavailableException e) {
            ELTSystem.getLogFacility().error().write(e);
		}

		// Reached with null both for unknown connections and after the logged unavailable case.
		if (null == dispatcher)
            return;

        // The ticket and connection name are passed on to the dispatcher as well as the service
        // name.
        dispatcher.setMessagePreprocessor(userTicket, connectionName, preprocService);
    }


    /**
     * Returns the dispatcher's integer result for the sent message.
     */
    @Override
    public final int sendMessage(UserTicket userTicket,
        ELTConnectionName connectionName, Object message)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          ELTInvalidMessageException, ELTNotConnectedException,
          PersistentStorageException {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket,
                connectionName);

        if (null == dispatcher) {
            throw new ELTConnectionUnknownException(connectionName.getName());
        }

        return dispatcher.sendMessage(message);
    }

    /**
     * Sends every message even after failures, so one bad message does not block the rest.
     * Example: for three messages where the second fails, the array holds results for the first
     * and third and 0 for the second, and the exception carries both arrays.
     */
    @Override
    public final int[] sendMultipleMessages(UserTicket userTicket,
                                            ELTConnectionName connectionName,
                                            Object[] messages)
        throws ELTConnectionUnknownException,
               ELTConnectionUnavailableException,
               ELTSendMessagesException
    {
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (dispatcher == null) {
            throw new ELTConnectionUnknownException(connectionName.getName());
        }

        // Slots for messages that fail keep the value 0.
        int[] resultValues = new int[messages.length];
        Arrays.fill(resultValues, 0);
        List problems = null;
        Throwable[] resultErrors = null;
        for (int i = 0 ; i < messages.length ; i++) {
            try {
                resultValues[i] = dispatcher.sendMessage(messages[i]);
            }
            catch (Exception err) {
                // The error array and problem list are created only on the first failure, so a
                // null array after the loop means every send succeeded.
                if (resultErrors == null) {
                    resultErrors = new Throwable[messages.length];
                    problems = new ArrayList();
                }
                // Errors are stored at the failing message's index so they line up with
                // resultValues.
                resultErrors[i] = err;
                problems.add(new SendMessageProblem(messages[i], err));
            }
        }

        // On full success the results are returned directly and nothing is logged.
        if (resultErrors == null) {
            return resultValues;
        }
        else {
            // Problems are logged as one entry before the exception is thrown.
            reportSendProblems((SendMessageProblem[])
                problems.toArray(new SendMessageProblem[problems.size()]));
            throw new ELTSendMessagesException(resultValues, resultErrors);
        }
    }

    /**
     * Requests may target different connections. The last dispatcher is reused while consecutive
     * requests name the same connection, so A, A, B, A needs three lookups. An unknown connection
     * throws at once, after earlier requests in the list have already been sent.
     */
    @Override
    public final int[] sendMultipleMessages(UserTicket userTicket,
            List<ELTEngineRequest> pairs)
        throws ELTConnectionUnknownException,
               ELTConnectionUnavailableException,
               ELTSendMessagesException
    {
        final int len = pairs.size();
        int[] resultValues = new int[len];
        Arrays.fill(resultValues, 0);
        List problems = null;
        Throwable[] resultErrors = null;
        IELTDispatcher dispatcher = null;
        for (int i = 0 ; i < len ; i++) {
            ELTEngineRequest req = pairs.get(i);
            if (dispatcher == null ||
                ! req.getConnectionName().equals(dispatcher.getConnectionName())) {
                // ELTConnectionUnavailableException from this lookup leaves the method directly
                // instead of being recorded against the request.
                dispatcher = getDispatcher(userTicket, req.getConnectionName());
            }
            if (dispatcher == null) {
                throw new ELTConnectionUnknownException(
                    req.getConnectionName().getName());
            }

            try {
                // Per-request failures are collected exactly as in the array variant.
                resultValues[i] = dispatcher.sendMessage(req.getMessage());
            }
            catch (Exception err) {
                if (resultErrors == null) {
                    resultErrors = new Throwable[len];
                    problems = new ArrayList();
                }
                resultErrors[i] = err;
                problems.add(new SendMessageProblem(req.getMessage(), err));
            }
        }

        if (resultErrors == null) {
            return resultValues;
        }
        else {
            reportSendProblems((SendMessageProblem[])
                problems.toArray(new SendMessageProblem[problems.size()]));
            // resultValues and resultErrors are indexed by position in the request list.
            throw new ELTSendMessagesException(resultValues, resultErrors);
        }
    }


    /**
     * Posts the message internally through the dispatcher rather than sending it on the
     * connection.
     */
    @Override
    public final int postInternalMessage(UserTicket userTicket,
        ELTConnectionName connectionName, Object message)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        ELTInvalidMessageException, PersistentStorageException
    {
        IELTDispatcher dispatcher = this.getDispatcher(userTicket, connectionName);

        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());

        return dispatcher.postInternalMessage(message);
    }


    /**
     * Same collect-and-continue pattern as sendMultipleMessages, but failures are not logged here;
     * they reach the caller only through the exception.
     */
    @Override
    public final int[] postMultipleInternalMessages(UserTicket userTicket,
        ELTConnectionName connectionName, Object[] messages)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
        ELTSendMessagesException
    {
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (dispatcher == null) {
            throw new ELTConnectionUnknownException(connectionName.getName());
        }

        int[] resultValues = new int[messages.length];
        Arrays.fill(resultValues, 0);
        Throwable[] resultErrors = null;
        for (int i = 0 ; i < messages.length ; i++) {
            try {
                resultValues[i] = dispatcher.postInternalMessage(messages[i]);
            }
            catch (Exception err) {
                if (resultErrors == null) {
                    // Allocated on the first failure only; null after the loop means all posts
                    // succeeded.
                    resultErrors = new Throwable[messages.length];
                }
                resultErrors[i] = err;
            }
        }

        if (resultErrors == null) {
            return resultValues;
        }
        else {
            throw new ELTSendMessagesException(resultValues, resultErrors);
        }
    }


    /**
     * Per-request variant with the same dispatcher caching as the send version and no logging of
     * failures.
     */
    @Override
    public final int[] postMultipleInternalMessages(UserTicket userTicket,
            List<ELTEngineRequest> pairs)
        throws ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        ELTSendMessagesException
    {
        final int len = pairs.size();
        int[] resultValues = new int[len];
        Arrays.fill(resultValues, 0);
        Throwable[] resultErrors = null;
        IELTDispatcher dispatcher = null;
        for (int i = 0 ; i < len ; i++) {
            ELTEngineRequest req = pairs.get(i);
            if (dispatcher == null ||
                ! req.getConnectionName().equals(dispatcher.getConnectionName())) {
                // Looked up again only when the connection name changes from the previous request.
                dispatcher = getDispatcher(userTicket, req.getConnectionName());
            }
            if (dispatcher == null) {
                throw new ELTConnectionUnknownException(
                    req.getConnectionName().getName());
            }

            try {
                resultValues[i] = dispatcher.postInternalMessage(req.getMessage());
            }
            catch (Exception err) {
                if (resultErrors == null) {
                    resultErrors = new Throwable[len];
                }
                resultErrors[i] = err;
            }
        }

        if (resultErrors == null) {
            return resultValues;
        }
        else {
            throw new ELTSendMessagesException(resultValues, resultErrors);
        }
    }

    /**
     * Loopback connections do not support holding; the request is logged and rejected with an
     * incorrect-mode exception naming "loopback".
     */
    @Override
    public void putOnHold(
        UserTicket userTicket,
        ELTConnectionName connectionName,
        String reason)
          throws
        ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
          SecurityException
    {
		IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());
		
	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
			dispatcher.putOnHold(reason);
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'OnHold' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }

    /**
     * Returns the dispatcher's hold reason; loopback connections are rejected as in putOnHold.
     */
    @Override
    public String getHoldReason(UserTicket userTicket, ELTConnectionName connectionName)
        throws  ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());
				
	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
		    return dispatcher.getHoldReason();
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'OnHold' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }

    /**
     * Releases the hold through the dispatcher, with the same loopback rejection.
     */
    @Override
    public void removeFromHold(UserTicket userTicket, ELTConnectionName connectionName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException{
		IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());
				
	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
			dispatcher.removeFromHold();
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'OnHold' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }
    
    /**
     * Loopback connections throw instead of returning false.
     */
    @Override
    public boolean isOnHold (UserTicket userTicket, ELTConnectionName connectionName) 
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException{
		IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());
				
	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
	    	return dispatcher.isOnHold();
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'OnHold' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }

    /**
     * Returns the dispatcher's boolean result of the change; every dispatcher type accepts it.
     */
    @Override
    public boolean setStandbyMode(UserTicket userTicket, ELTConnectionName connectionName, boolean value)
		throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
    {
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());
        return dispatcher.setStandbyMode(value);
    }

    /**
     * Reads the standby flag directly from the dispatcher.
     */
    @Override
    public boolean getStandbyMode(UserTicket userTicket, ELTConnectionName connectionName) 
		throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());
        return dispatcher.getStandbyMode();
    }

    /**
     * Only ELTDispatcher instances expose a sending queue; any other dispatcher type reports a
     * size of 0.
     */
    @Override
    public int getSendingQueueCurrentSize(UserTicket userTicket, 
    		ELTConnectionName connectionName) 
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException 
    {
    	
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (dispatcher == null)
            throw new ELTConnectionUnknownException(connectionName.getName());

        if (dispatcher instanceof ELTDispatcher)
            return ((ELTDispatcher) dispatcher).getSendingQueueCurrentSize();
        else
            return 0;
    }

    /**
     * Value and reason are passed together to the dispatcher, which returns the boolean result.
     */
    @Override
    public boolean setMaintenanceMode(
            UserTicket userTicket,
            ELTConnectionName connectionName,
            boolean value,
            String reason)
            throws
            ELTConnectionUnknownException,
            ELTConnectionUnavailableException,
            SecurityException
    {
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());
        return dispatcher.setMaintenanceMode(value, reason);
    }

    /**
     * Reads the maintenance flag from the dispatcher.
     */
    @Override
    public boolean isMaintenanceMode(UserTicket userTicket, ELTConnectionName connectionName) 
		throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());
        return dispatcher.isMaintenanceMode();
    }

    /**
     * Returns whatever reason the dispatcher holds.
     */
    @Override
    public String getMaintenanceReason(UserTicket userTicket, ELTConnectionName connectionName) 
    	throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
        IELTDispatcher dispatcher = getDispatcher(userTicket, connectionName);
        if (null == dispatcher)
            throw new ELTConnectionUnknownException(connectionName.getName());
        return dispatcher.getMaintenanceReason();
    }
    
    
    /**
     * Must run before the peer is activated: each AssociatedConnection listed in the engine
     * properties gets its dispatcher and message log facility through getDispatcher, using the
     * system ticket.
     */
    public final void activate()
    {
        // First, create the dispatchers for the associated connections
        // listed in the engine properties.
        ISizedIterator assocConnIterator =
          this.peer.getEngineProperties().getDocumentPartsByTagName(
            "AssociatedConnection");

        while (assocConnIterator.hasNext())
        {
            XMLData assocConnProperties = (XMLData)assocConnIterator.next();

            // Only the "name" attribute of each associated connection is read here.
            ELTConnectionName assocConnName = new ELTConnectionName(
                assocConnProperties.getAttributeStringValue(
                         "name"));

			try {
				// The returned dispatcher is discarded; the call is made only for its creation
				// side effect. An unavailable connection is logged and the loop goes on to the
				// next one.
				this.getDispatcher(UserTicket.getSystemTicket(), assocConnName);
			} catch (ELTConnectionUnavailableException e) {
			    ELTSystem.getLogFacility().error().write(e);
			}
        }

        // Now activate the peer proper.
        this.peer.activate();
    }


    /**
     * Delegates to the peer; dispatchers stay registered on the peer.
     */
    public final void deactivate()
    {
        this.peer.deactivate();
    }

    /**
     * Package-private, so only code in this package can force the peer down.
     */
    void forceDeactivate()
    {
        this.peer.forceDeactivate();
    }

    /**
     * Active state is owned by the peer.
     */
    public final boolean isActive()
    {
        return this.peer.isActive();
    }

	/**
	 * Starts publishing through the given filter on the dispatcher; unlike hold and mute, loopback
	 * connections are not rejected here.
	 */
	@Override
	public void startFilteredPublishing(
		UserTicket userName,
		ELTConnectionName connectionName,
		IELTMessageFilter filter)
		throws
			ELTConnectionUnknownException,
			ELTConnectionUnavailableException,
			SecurityException 
		{
		IELTDispatcher dispatcher = getDispatcher(userName, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());        
		
		dispatcher.startFilteredPublishing(filter);
	}

	/**
     * Returns the dispatcher for the given connection, creating it and
     * assigning its message log facility if it does not exist yet.
     * Throws if the connection has been marked unavailable.
     */
    synchronized IELTDispatcher getDispatcher(UserTicket userTicket,
            ELTConnectionName connectionName)
        throws ELTConnectionUnavailableException
    {
        // Check if there already is a dispatcher for the given connection.
        IELTDispatcher dispatcher = peer.getDispatcher(connectionName);
        // A dummy dispatcher marks a connection whose log setup failed earlier, so each later
        // request fails fast with ELTConnectionUnavailableException and no retry is made.
        if (ELTDummyDispatcher.isDummyDispatcher(dispatcher)) {
            throw new ELTConnectionUnavailableException(
                connectionName.getName());
        }
        else if (dispatcher != null) {
            // Return the dispatcher.
            return dispatcher;
        }

        // Lock on the peer so that the dispatcher is created only once.
        synchronized (peer) {
            // See if dispatcher was created while waiting for the lock
            dispatcher = peer.getDispatcher(connectionName);
            // Looked up again after taking the peer lock, in case the dispatcher or a dummy was
            // registered while waiting.
            if (ELTDummyDispatcher.isDummyDispatcher(dispatcher)) {
                throw new ELTConnectionUnavailableException(
                    connectionName.getName());
            }
            else if (dispatcher != null) {
                // Return the dispatcher.
                return dispatcher;
            }
            
            // Client and server dispatchers get a connection handler built from their own
            // connection properties; loopback dispatchers get none.
            if (this.connectionMode.equals("client")){
	            // Create the connection dispatcher and connection handler.
	            dispatcher = new ELTClientDispatcher((ELTClient)this.peer, connectionName);
	            dispatcher.setConnectionHandler(createConnectionHandler(dispatcher,
	              ((ELTClientDispatcher)dispatcher).getConnectionProperties()));
            }
            else if (this.connectionMode.equals("server")){
	            // Create the connection dispatcher and connection handler.
	            dispatcher = new ELTServerDispatcher((ELTServer)this.peer, connectionName);
	            dispatcher.setConnectionHandler(createConnectionHandler(dispatcher,
	              ((ELTServerDispatcher)dispatcher).getConnectionProperties()));
            }else if (this.connectionMode.equals("loopback")){
                // Create loopback dispatcher
                dispatcher = new ELTLoopbackDispatcher((ELTLoopbackPeer)this.peer, connectionName);
            }

            // If the dispatcher could not be created, return null.
            if (dispatcher == null) {
                // Reached only when connectionMode matched none of the three branches; callers
                // then see null and throw ELTConnectionUnknownException.
                ELTSystem.getLogFacility().error().write(0,
                        new Object[] {"Failed to create a dispatcher: ", connectionName});
                return null;
            }

            // Add the dispatcher to the table of dispatchers.
            this.peer.addDispatcher(dispatcher);

            // Now create and assign a message log facility to the dispatcher and parent peer.
            try {
                // If a message log facility is configured in the connection
                // properties, use it for the dispatcher.
                XMLData facilityProperties = getConnectionProperties(
                    UserTicket.getSystemTicket(), connectionName).getDocumentPart(
                    new XMLDataPathElement("MessageLogFacility"));
                // The dispatcher is registered before facilityProperties is read because
                // getConnectionProperties calls back into getDispatcher, which now finds the
                // dispatcher and returns it instead of creating another. If the stored properties
                // are null, the getDocumentPart call throws NullPointerException and lands in the
                // RuntimeException handler below. With database logging disabled, a log substitute
                // is built from the connection's facility properties, which may be null.
                if (((ELTDispatcherBase) dispatcher).disableDBLogging()) {
                    ELTMessageLogSubstitute logSubstitute =
                        new ELTMessageLogSubstitute(facilityProperties);
                    dispatcher.setMessageLogFacility(logSubstitute);
                    ELTLogFacilityUtil.printMessageLoggingProperties(
                        connectionName,
                        facilityProperties, logSubstitute);
                }
                else {
                    // The facility is looked up by connection name and is used only if the
                    // connection or the peer configures one.
                    IELTMessageLogFacility dispatcherMsgLog =
                        ELTLogFacilityUtil.getMessageLogFacility(connectionName);

                    // If the facility is not set for the dispatcher
                    // but is for the engine connection peer, set it on both;
                    // otherwise use ELTEngineProxy's default log facility.
                    XMLData peerFacilityProperties = peer.getEngineProperties().
                        getDocumentPart(new XMLDataPathElement("MessageLogFacility"));
                    // Order of choice: the connection's own MessageLogFacility, then the
                    // peer-level one, then the proxy default. Example: with no connection-level
                    // element but a peer-level one, the named facility is set on both peer and
                    // dispatcher. In this first case the peer's facility is left as it is.
                    if (facilityProperties != null) {
                        dispatcher.setMessageLogFacility(dispatcherMsgLog);
                        ELTLogFacilityUtil.printMessageLoggingProperties(
                            connectionName,
                            facilityProperties, dispatcherMsgLog);
                    }
                    else if (peerFacilityProperties != null) {
                        // Setting the peer's facility as well keeps peer and dispatcher writing to
                        // the same log.
                        peer.setMessageLogFacility(dispatcherMsgLog);
                        dispatcher.setMessageLogFacility(dispatcherMsgLog);
                        ELTLogFacilityUtil.printMessageLoggingProperties(
                            connectionName,
                            peerFacilityProperties, dispatcherMsgLog);
                    }
                    else {
                        // Neither level configures a facility, so the proxy's default is shared by
                        // peer and dispatcher and is logged with null properties.
                        IELTMessageLogFacility dedicatedMsgLog =
                            engineProxy.getDefaultLogFacility();
                        peer.setMessageLogFacility(dedicatedMsgLog);
                        dispatcher.setMessageLogFacility(dedicatedMsgLog);
                        ELTLogFacilityUtil.printMessageLoggingProperties(
                            connectionName,
                            null, dedicatedMsgLog);
                    }
                }
                ((ELTDispatcherBase) dispatcher).initializeMessageId();
            } catch (RuntimeException err) {
			    // Any RuntimeException in the setup, including a failed cast or a null properties
			    // lookup, replaces the half-built dispatcher with a dummy so that later calls
			    // throw unavailable instead of using it.
			    peer.addDispatcher(ELTDummyDispatcher.createInstanceFor(connectionName));
                ELTSystem.getLogFacility().error().write(0,
                        new Object[] {"Failed to create message log facility for connection '",
                            connectionName, "': ", err});
                // The caller of this first attempt sees the same unavailable exception as every
                // later caller.
                throw new ELTConnectionUnavailableException(
                    connectionName.getName());
            }

            // Return the newly created dispatcher.
            return dispatcher;
        }
    }


    /**
     * Called only for client and server dispatchers, with the dispatcher's own connection
     * properties.
     */
    private IELTConnectionHandler createConnectionHandler(
      IELTDispatcher connectionDispatcher, XMLData connectionProperties)
    {
        // If the handler class attribute is not set, use the default handler;
        // otherwise no handler is created.
        ELTDefaultConnectionHandlerBase connectionHandler = null;
        // Passing null as the default means a missing attribute yields null, which selects the
        // default handler for the mode.
        String handlerClassName = connectionProperties.getAttributeStringValue(
                "connectionHandlerClass", null);
        if (handlerClassName == null) {
            if (this.connectionMode.equals("client")) {
                connectionHandler = new ELTDefaultClientConnectionHandler(
                    (ELTClientDispatcher) connectionDispatcher);
            } else if (this.connectionMode.equals("server")) {
                connectionHandler = new ELTDefaultServerConnectionHandler(
                    (ELTServerDispatcher) connectionDispatcher);
            }
        }

        // When connectionHandlerClass is set, null is returned and the dispatcher receives a null
        // handler.
        return connectionHandler;
    }

    /**
     * Exposes the peer to subclasses and code in this package; it is the same instance built in
     * the constructor.
     */
    protected ELTPeer getPeer()
    {
        return peer;
    }


    /**
     * Pairs a message with the error its send raised, for one combined log entry.
     */
    private static class SendMessageProblem
    {
        public Object message_;
        public Throwable error_;

        public SendMessageProblem(Object message, Throwable error)
        {
            message_ = message; error_ = error;
        }
    }


    /**
     * Flattens the problems into alternating message and error entries: two problems give four
     * arguments in the order message, error, message, error.
     */
    private void reportSendProblems(SendMessageProblem[] problems)
    {
        Object[] pargs = new Object[problems.length * 2];
        final int nproblems = problems.length;
        for (int i = 0 ; i < nproblems ; i++)
        {
            pargs[2*i] = problems[i].message_;
            pargs[2*i+1] = problems[i].error_;
        }
        // Writes a single error entry with this adapter as the source, rather than one entry per
        // failed message.
        ELTSystem.getLogFacility().error().write(this, 0, pargs);
    }

    /**
     * Mute works like hold: loopback connections are logged and rejected with an incorrect-mode
     * exception naming "loopback".
     */
    @Override
    public void mute(UserTicket userName,
        ELTConnectionName connectionName, String reason)
        throws ELTConnectionUnknownException,
        ELTConnectionUnavailableException,
        SecurityException
    {
		IELTDispatcher dispatcher = getDispatcher(userName, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());

	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
			dispatcher.mute(reason);
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'mute' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }

    /**
     * Returns the dispatcher's mute reason; loopback connections are rejected.
     */
    @Override
    public String getMuteReason(UserTicket userName, ELTConnectionName connectionName)
        throws  ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException {
		IELTDispatcher dispatcher = getDispatcher(userName, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());

	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
		    return dispatcher.getMuteReason();
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'mute' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }

    /**
     * Lifts the mute through the dispatcher, with the same loopback rejection.
     */
    @Override
    public void unmute(UserTicket userName, ELTConnectionName connectionName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException{
		IELTDispatcher dispatcher = getDispatcher(userName, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());

	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
			dispatcher.unmute();
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'mute' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }

    /**
     * Loopback connections throw instead of returning false.
     */
    @Override
    public boolean isMuted (UserTicket userName, ELTConnectionName connectionName)
        throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException{
		IELTDispatcher dispatcher = getDispatcher(userName, connectionName);

		if (null == dispatcher)
			throw new ELTConnectionUnknownException(connectionName.getName());

	    if(!(dispatcher instanceof ELTLoopbackDispatcher)){
	    	return dispatcher.isMuted();
	    } else {
	        ELTSystem.getLogFacility().error().write(0,
                    "'mute' mechanism is not supported for loopback-mode connections");
            throw ELTConnectionUnknownException.createIncorrectModeException(
                connectionName.getName(), "loopback");
	    }
    }

    /**
     * Installed only on server peers in the constructor.
     */
    private class AuthenticationAdapter extends ELTAuthenticationAdapter {
        @Override
        public final int authenticate(ELTAdminMessage logon)
        {
            // Authenticates every logon under the system ticket, not the ticket of whoever made
            // the request, and returns the engine manager's integer result unchanged.
            return engineProxy.getEngineManager().authenticate(
                UserTicket.getSystemTicket(), logon);
        }
    }
    
}
