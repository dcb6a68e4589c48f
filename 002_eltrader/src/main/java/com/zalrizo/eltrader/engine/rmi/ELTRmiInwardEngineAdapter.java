/*
 * Exposes an engine over RMI by passing each remote call to the ELTEngineProxy given at
 * construction. Most methods follow one path. They convert the RMI connection name, and any XML
 * strings, compressed holders or filter strings, into engine-side types, call the proxy, then
 * convert the result back. Message arrays and log data go back in a CompressedObjectHolder built
 * with the caller's threshold. Checked exceptions that a method declares are logged and rethrown
 * as the same object; anything else is logged and rethrown as a RemoteException with the original
 * as its cause. Construction runs the base class connect() and only then builds the asynchronous
 * channel.
 */
package com.zalrizo.eltrader.engine.rmi;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.engine.ELTSendMessagesException;
import com.zalrizo.eltrader.engine.IELTDispatcher;
import com.zalrizo.eltrader.engine.IELTEngine;
import com.zalrizo.eltrader.engine.IELTMessageLogIterator;
import com.zalrizo.eltrader.engine.jms.ELTInwardAsyncEngineChannel;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CompressedObjectHolder;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The base-class constructor receives a config provider built from the same XMLData, and
 * getComponentName later reads the adapter name back from that provider. Every remote method
 * except connectDirectly goes through the engineProxy field below.
 */
public class ELTRmiInwardEngineAdapter extends RMIInwardAdapterBase implements IELTRmiEngine {
  /**
   * Assigned only in the constructor in the code here and read by nearly every method;
   * connectDirectly is the one method that goes to ELTEngineProxy.getInstance() instead.
   */
  private ELTEngineProxy engineProxy;
  /**
   * Inward asynchronous channel built from the same proxy and XMLData that configure the RMI side,
   * so both entry points reach one engine.
   */
  private ELTInwardAsyncEngineChannel asyncEngineChannel;

  /**
   * Order matters here: the base adapter is built from the XML, the proxy is stored, connect()
   * runs, and the channel is created last. A CannotConnectException raised during construction
   * propagates to the caller and no adapter is returned.
   */
  public ELTRmiInwardEngineAdapter(ELTEngineProxy engineProxy, String adapterName, XMLData config) throws CannotConnectException {
    super(new RMIInwardAdapterConfigProvider(config));
    this.engineProxy = engineProxy;

    // Runs before the channel is created, so if it throws, the ELTInwardAsyncEngineChannel
    // constructor is never reached.
    connect();
    asyncEngineChannel = new ELTInwardAsyncEngineChannel(this.engineProxy, config);
  }

  /**
   * Reads the adapter name through a temporary RMIInwardAdapterConfigProvider over the same
   * XMLData and delegates to the main constructor. That constructor wraps the XML in a provider
   * again.
   */
  public ELTRmiInwardEngineAdapter(ELTEngineProxy engineProxy, XMLData config) throws CannotConnectException {
    this(engineProxy, new RMIInwardAdapterConfigProvider(config).getAdapterName(), config);
  }

  /**
   * @return the "Engine"
   */
  @Override
  public final String getComponentType() throws RemoteException {
    return "Engine";
  }

  /**
   * @return the name of the adapter
   */
  @Override
  public final String getComponentName() throws RemoteException {
    return getConfigProvider().getAdapterName();
  }

  /**
   * Parses the RMI string into XMLData before the proxy sees it; if parsing throws, the proxy is
   * never called. No engine-specific exception is declared, so a parse error and every proxy
   * failure reach the client as RemoteException.
   */
  @Override
  public final void setComponentProperties(UserTicket userTicket, String componentPropertiesXmlRmi)
          throws RemoteException {
    try {
      XMLData componentProperties = RMIUtilityFunctions
              .convertXMLDataToJava(componentPropertiesXmlRmi);
      engineProxy.setComponentProperties(userTicket, componentProperties);
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      // The client sees e.toString() as the message, and the original exception stays attached as
      // the cause for server-side diagnosis.
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Installs the caller's local configuration on the proxy just for this connect. The finally
   * block clears it whether the connect succeeds, is rejected as unknown or as an invalid logon,
   * or fails in any other way, so the configuration is not left in place for later calls.
   */
  @Override
  public final void connect(UserTicket userTicket, ELTRmiConnectionName connectionName,
          Configurator<String, String> localConfig) throws ELTConnectionUnknownException,
          ELTInvalidLogonException, RemoteException {
    try {
      // Must come before the connect call. Because it sits inside the try, the finally below still
      // runs clearLocalConfig even if this line itself throws.
      engineProxy.setLocalConfig(localConfig);
      engineProxy.connect(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      // Rethrown as the same object, not wrapped, so the remote client can catch the declared type
      // directly.
      throw ex;
    } catch (ELTInvalidLogonException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    } finally {
      engineProxy.clearLocalConfig();
    }
  }

  /**
   * Overload that passes opaque login data straight to the proxy in place of a local
   * configuration; nothing is set or cleared around the call. Unknown-connection and invalid-logon
   * failures reach the client as themselves, and anything else becomes RemoteException.
   */
  @Override
  public final void connect(UserTicket userTicket, ELTRmiConnectionName connectionName,
          Object loginData) throws ELTConnectionUnknownException, ELTInvalidLogonException,
          RemoteException {
    try {
      engineProxy.connect(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), loginData);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTInvalidLogonException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * The disconnect reason text is forwarded untouched. Only ELTConnectionUnknownException keeps
   * its own type; every other failure is wrapped.
   */
  @Override
  public final void disconnect(UserTicket userTicket, ELTRmiConnectionName connectionName,
          String disconnectReason) throws ELTConnectionUnknownException, RemoteException {
    try {
      engineProxy.disconnect(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), disconnectReason);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Same delegation and error contract as disconnect, but no reason argument is passed to the
   * proxy.
   */
  @Override
  public final void forceDisconnect(UserTicket userTicket, ELTRmiConnectionName connectionName)
          throws ELTConnectionUnknownException, RemoteException {
    try {
      engineProxy.forceDisconnect(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Also lets ELTNotConnectedException through unchanged, so a client can tell a reset of a
   * connection that is not connected from a reset of an unknown name.
   */
  @Override
  public final void resetConnection(UserTicket userTicket, ELTRmiConnectionName connectionName)
          throws ELTConnectionUnknownException, ELTNotConnectedException, RemoteException {
    try {
      engineProxy.resetConnection(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTNotConnectedException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Returns the proxy's ping result as is. timeoutInSeconds is forwarded with no range check here,
   * so zero or negative values mean whatever the proxy makes of them.
   */
  @Override
  public final boolean pingConnection(UserTicket userTicket, ELTRmiConnectionName connectionName,
          int timeoutInSeconds) throws ELTConnectionUnknownException, RemoteException {
    try {
      return engineProxy.pingConnection(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), timeoutInSeconds);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Returns the ELTConnectionState object from the proxy directly. The local variable adds no
   * logic; the result is the proxy's value, null included.
   */
  @Override
  public final ELTConnectionState getConnectionState(UserTicket userTicket,
          ELTRmiConnectionName connectionName) throws ELTConnectionUnknownException, RemoteException {
    try {
      ELTConnectionState state = null;
      state = engineProxy.getConnectionState(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));
      return state;
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Answers for the converted name from the proxy. An unknown name surfaces as
   * ELTConnectionUnknownException when the proxy raises it, not as a false result.
   */
  @Override
  public final boolean isConnected(UserTicket userTicket, ELTRmiConnectionName connectionName)
          throws ELTConnectionUnknownException, RemoteException {
    try {
      return engineProxy.isConnected(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Sends an administrative message and returns the proxy's int result. Four checked types pass
   * through unchanged, each logged first: unknown connection, not connected, invalid message and
   * persistent storage failure.
   */
  @Override
  public final int sendAdminMessage(UserTicket userTicket, ELTRmiConnectionName connectionName,
          ELTMessage message) throws ELTConnectionUnknownException, ELTNotConnectedException,
          ELTInvalidMessageException, PersistentStorageException, RemoteException {
    try {
      return engineProxy.sendAdminMessage(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), message);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTNotConnectedException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTInvalidMessageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Resends messages in a date range with an optional filter and returns the proxy's count or
   * result as an int.
   */
  @Override
  public final int resendMessages(UserTicket userTicket, ELTRmiConnectionName connectionName,
          Date fromDate, Date toDate, String filterExpr) throws ELTConnectionUnknownException,
          ELTNotConnectedException, PersistentStorageException, RemoteException {
    try {
      // An empty filter string means no filter: it becomes null and no ELTMessageBoolExpr is
      // built. A null filterExpr makes equals throw NullPointerException, which the generic catch
      // wraps in RemoteException, so remote callers pass "" to mean no filter.
      if (filterExpr.equals("")) {
        filterExpr = null;
      }

      // Example: filterExpr "" becomes null and the proxy receives null. Any other text is parsed
      // into an ELTMessageBoolExpr first, and a parse failure ends up as RemoteException before
      // the proxy is called.
      return engineProxy.resendMessages(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), fromDate, toDate,
              filterExpr == null ? null : new ELTMessageBoolExpr(filterExpr));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTNotConnectedException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Pipeline shared by the retrieval methods below. It converts the name, looks up the protocol
   * version for that name, normalizes the filter, fetches messages from the proxy, converts them
   * to the RMI form for that protocol, and wraps them in a holder. The protocol lookup runs before
   * the fetch, even when nothing matches.
   */
  @Override
  public final CompressedObjectHolder retrieveMessages(UserTicket userTicket,
          ELTRmiConnectionName connectionName, Date startDate, Date endDate, String filterExpr,
          boolean forApplication, int compressionThreshold)
          throws ELTConnectionUnknownException, PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      // The version is fed to convertMessageToRMI as its second argument when the fetched messages
      // are converted back.
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      if (filterExpr.equals("")) {
        filterExpr = null;
      }

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessages(userTicket, name, startDate, endDate,
              filterExpr == null ? null : new ELTMessageBoolExpr(filterExpr), forApplication), appProtocol);

      // The caller's compressionThreshold is handed to the holder unchanged, and the converted
      // array is what travels back to the client.
      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Same pipeline as the date-based retrieveMessages, with a direction argument placed before the
   * dates. Because of that extra int, a different proxy overload is chosen.
   */
  @Override
  public final CompressedObjectHolder retrieveMessagesByDateRange(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int direction, Date startDate, Date endDate,
          String filterExpr, boolean forApplication, int compressionThreshold)
          throws ELTConnectionUnknownException, PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      if (filterExpr.equals("")) {
        filterExpr = null;
      }

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessages(userTicket, name, direction, startDate, endDate,
              filterExpr == null ? null : new ELTMessageBoolExpr(filterExpr), forApplication), appProtocol);

      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Id-range form of the same pipeline. startId and endId go to the proxy untouched, with no check
   * here that startId is not greater than endId.
   */
  @Override
  public final CompressedObjectHolder retrieveMessagesByIdRange(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int direction, int startId, int endId,
          String filterExpr, boolean forApplication, int compressionThreshold)
          throws ELTConnectionUnknownException, PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      if (filterExpr.equals("")) {
        filterExpr = null;
      }

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessages(userTicket, name, direction, startId, endId,
              filterExpr == null ? null : new ELTMessageBoolExpr(filterExpr), forApplication), appProtocol);

      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Only the internal filter is normalized and parsed. dbFilterExpr is forwarded as a raw string,
   * so an empty db filter reaches the proxy as "", not null, and a null db filter passes this
   * method without error.
   */
  @Override
  public final CompressedObjectHolder retrieveMessagesByIdRangeWithDbFilter(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int direction, int startId, int endId,
          String dbFilterExpr, String internalFilterExpr, boolean forApplication,
          int compressionThreshold) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      // A null internalFilterExpr throws here, before the proxy call, and reaches the client as
      // RemoteException.
      if (internalFilterExpr.equals("")) {
        internalFilterExpr = null;
      }

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessages(userTicket, name, direction, startId, endId,
              dbFilterExpr, internalFilterExpr == null ? null : new ELTMessageBoolExpr(internalFilterExpr),
              forApplication), appProtocol);

      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Selects messages by an explicit id array that is handed to the proxy as received. Duplicate
   * ids or an empty array are left to the proxy; this method neither sorts nor de-duplicates them.
   */
  @Override
  public final CompressedObjectHolder retrieveMessagesByIdSet(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int direction, int[] messageIds,
          String filterExpr, boolean forApplication, int compressionThreshold)
          throws ELTConnectionUnknownException, PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      if (filterExpr.equals("")) {
        filterExpr = null;
      }

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessages(userTicket, name, direction, messageIds,
              filterExpr == null ? null : new ELTMessageBoolExpr(filterExpr), forApplication), appProtocol);

      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Both filters are normalized and both are parsed into ELTMessageBoolExpr, unlike
   * retrieveMessagesByIdRangeWithDbFilter, where the db filter stays a string. A null in either
   * one throws before the proxy is called, and dbFilterExpr is checked first.
   */
  @Override
  public final CompressedObjectHolder retrieveMessages(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int direction, String dbFilterExpr,
          String internalFilterExpr, boolean forApplication, int compressionThreshold)
          throws ELTConnectionUnknownException, PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      if (dbFilterExpr.equals("")) {
        dbFilterExpr = null;
      }
      if (internalFilterExpr.equals("")) {
        internalFilterExpr = null;
      }

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessages(userTicket, name, direction,
              dbFilterExpr == null ? null : new ELTMessageBoolExpr(dbFilterExpr),
              internalFilterExpr == null ? null : new ELTMessageBoolExpr(internalFilterExpr), forApplication), appProtocol);

      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * No filter normalization is done here. dbFilterExpr and the parallel fieldIds and values arrays
   * go to the proxy as received, so empty strings and nulls are passed on unchanged rather than
   * rewritten.
   */
  @Override
  public final CompressedObjectHolder retrieveMessageChain(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int[] fieldIds, String[] values,
          String dbFilterExpr, boolean forApplication, int compressionThreshold)
          throws ELTConnectionUnknownException, PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessageChain(userTicket, name, fieldIds, values,
              dbFilterExpr, forApplication), appProtocol);

      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Fetches messages for resend between two ids. The optional db filter is parsed into
   * ELTMessageBoolExpr, and, unlike the other retrieval paths, there is no forApplication flag.
   */
  @Override
  public final CompressedObjectHolder retrieveMessagesForResend(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int startId, int endId,
          String dbFilterExpr, int compressionThreshold) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
      String appProtocol = ELTEngineUtil.getProtocolVersion(name);

      if (dbFilterExpr.equals("")) {
        dbFilterExpr = null;
      }

      ELTMessage[] rmiMessages = ELTRmiEngineUtilityFunctions.convertMessageToRMI(engineProxy
              .retrieveMessagesForResend(userTicket, name, startId, endId,
              dbFilterExpr == null ? null : new ELTMessageBoolExpr(dbFilterExpr)), appProtocol);

      return new CompressedObjectHolder(rmiMessages, compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Unlike the message retrieval methods, the proxy's log data is wrapped in the holder exactly as
   * returned, with no protocol lookup and no RMI conversion. The select, where and order
   * expressions pass through as raw strings.
   */
  @Override
  public final CompressedObjectHolder retrieveMessageLogData(UserTicket userTicket,
          ELTRmiConnectionName connectionName, int direction, String selectExpr, String whereExpr,
          String orderExpr, int compressionThreshold) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      return new CompressedObjectHolder(engineProxy.retrieveMessageLogData(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), direction, selectExpr, whereExpr, orderExpr),
              compressionThreshold);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Not final, unlike most methods here. It drains the proxy's iterator into an ArrayList so the
   * whole result can be serialized in one holder, then calls finish() on the iterator before
   * wrapping.
   */
  @Override
  public CompressedObjectHolder<Collection<ELTMessage>> getMessages(IELTEngine.RetrievingSettings settings, 
      int compressionThreshold) throws ELTConnectionUnknownException, PersistentStorageException, RemoteException {
    try {
      IELTMessageLogIterator logIterator = engineProxy.getMessages(settings);
      Collection<ELTMessage> messages = new ArrayList<>();
      while (logIterator.hasNext()) {
        messages.add(logIterator.next());
      }
      // Called once the loop has consumed every element, before the size check and the holder
      // construction.
      logIterator.finish();
      // Diagnostic only: when RunningProfile.isCodeChecked() is true and more than 50 messages
      // were collected, a warning is logged. For example, 51 messages log a warning containing
      // (51), while 50 log nothing. The full collection is returned either way.
      if (RunningProfile.isCodeChecked() && messages.size() > 50) {
        GlobalSystem.getLogFacility().warning().write("Too much messages were retrieved in getMessages() " +
                "method (" + messages.size() + ")");
      }
      
      return new CompressedObjectHolder<>(messages, compressionThreshold);
    } catch (ELTConnectionUnknownException | PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }
  
  /**
   * Applies the raw set and where clauses through the proxy and returns its int result. Neither
   * clause is normalized or parsed here, so an empty string reaches the proxy as "".
   */
  @Override
  public final int updateMessageLogData(UserTicket userTicket, ELTRmiConnectionName connectionName,
          int direction, String setClause, String whereClause) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      return engineProxy.updateMessageLogData(userTicket, ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName),
              direction, setClause, whereClause);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * The holder must contain an ELTMessage[]. Any other payload fails the cast, and the client
   * receives a RemoteException. The array is converted to engine form before insertion, and the
   * proxy's int result is returned.
   */
  @Override
  public final int insertMessageLogData(UserTicket userTicket, ELTRmiConnectionName connectionName,
          CompressedObjectHolder holder) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      ELTMessage[] messages = (ELTMessage[]) holder.getObject();

      return engineProxy.insertMessageLogData(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), ELTRmiEngineUtilityFunctions
              .convertMessageToJava(messages));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * filterExpr goes to the proxy as a raw string, not as ELTMessageBoolExpr, and an empty string
   * is not turned into null here.
   */
  @Override
  public final int deleteMessageLogData(UserTicket userTicket, ELTRmiConnectionName connectionName,
          int direction, String filterExpr) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      return engineProxy.deleteMessageLogData(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), direction, filterExpr);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Looks up message ids for one sequence number, with the direction chosen by isOutgoing, and
   * returns the proxy's array unchanged.
   */
  @Override
  public final int[] getMessageIds(UserTicket userTicket, ELTRmiConnectionName connectionName,
          int msgSeqNum, boolean isOutgoing) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      return engineProxy.getMessageIds(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), msgSeqNum, isOutgoing);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Not final. messageIdBase is forwarded untouched and the proxy's id is returned as is.
   */
  @Override
  public int getLastRoutedMessageId(UserTicket userTicket, ELTRmiConnectionName connectionName, int messageIdBase) throws ELTConnectionUnknownException,
          PersistentStorageException, RemoteException {
    try {
      return engineProxy.getLastRoutedMessageId(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), messageIdBase);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * origConnName is a plain string and, unlike connectionName, is not converted before it reaches
   * the proxy.
   */
  @Override
  public int getLastSentAppMessageId(UserTicket userTicket, ELTRmiConnectionName connectionName,
          String origConnName) throws ELTConnectionUnknownException, PersistentStorageException,
          RemoteException {
    try {
      return engineProxy.getLastSentAppMessageId(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), origConnName);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Only RemoteException is declared, so every failure, including any from the proxy, is wrapped.
   * The XMLData result is serialized back to a string for the client.
   */
  @Override
  public final String getDefaultConnectionProperties(UserTicket userTicket, String protocolVersion)
          throws RemoteException {
    try {
      return RMIUtilityFunctions.convertXMLDataToRMI(engineProxy
              .getDefaultConnectionProperties(userTicket, protocolVersion));
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }

  }

  /**
   * Reverse of setConnectionProperties: the proxy's XMLData for the converted name is turned into
   * the RMI string form.
   */
  @Override
  public final String getConnectionProperties(UserTicket userTicket,
          ELTRmiConnectionName connectionName) throws RemoteException {
    try {
      return RMIUtilityFunctions.convertXMLDataToRMI(engineProxy
              .getConnectionProperties(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName)));
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Uses the array overloads of both helpers, so the whole batch of names goes to the proxy in a
   * single call and all results come back in one string array.
   */
  @Override
  public final String[] getMultipleConnectionProperties(UserTicket userTicket,
          ELTRmiConnectionName[] connectionNames) throws RemoteException {
    try {
      XMLData[] properties = engineProxy.getMultipleConnectionProperties(userTicket,
              ELTRmiEngineUtilityFunctions.convertConnectionNamesToJava(connectionNames));
      return RMIUtilityFunctions.convertXMLDataToRMI(properties);
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * The XML string is parsed before the name is converted or the proxy is touched, so if parsing
   * throws, the engine is never called.
   */
  @Override
  public final void setConnectionProperties(UserTicket userTicket,
          ELTRmiConnectionName connectionName, String connectionPropertiesRMI)
          throws RemoteException {
    try {
      XMLData connectionProperties = RMIUtilityFunctions
              .convertXMLDataToJava(connectionPropertiesRMI);
      engineProxy.setConnectionProperties(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), connectionProperties);
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Records out-of-process travel time, sends the message, and wraps that same message object in a
   * SendMessageReply. IllegalStateException, an unchecked type, is also rethrown as itself instead
   * of being wrapped.
   */
  @Override
  public final SendMessageReply sendMessage(UserTicket userTicket, ELTRmiConnectionName connectionName, ELTMessage message)
          throws ELTConnectionUnknownException, ELTNotConnectedException,
          ELTInvalidMessageException, PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);

      // Only a positive exit timestamp triggers a measurement; zero or negative skips it. Example:
      // an exit stamp of 1000 and a makeTimeStamp() of 1250 record a travel time of 250.
      if (message.getOutOfProcessExitTimestamp() > 0) {
        ELTConnectionStats connectionStats = 
                ELTConnectionStatsRegistry.getInstance().getConnectionStats(name);
        // Stats may be absent for this name. In that case no measurement is taken, but the send
        // still goes ahead.
        if (connectionStats != null) {
          connectionStats.getOutOfProcessTravelTimeRecord().processMeasurement(
                  connectionStats.getOutOfProcessTravelTimeRecord().makeTimeStamp() -
                  message.getOutOfProcessExitTimestamp());
        }

      }

      // Runs after the measurement, so the recorded travel time does not include the send itself.
      engineProxy.sendMessage(userTicket, name, message);

      return new SendMessageReply(message);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTNotConnectedException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTInvalidMessageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (IllegalStateException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * The holder must carry an ELTMessage[]. After the batch is sent, one reply is built per message
   * in array order, and an empty array yields an empty reply array. A failure in the batch arrives
   * as ELTSendMessagesException.
   */
  @Override
  public final SendMessageReply[] sendMultipleMessages(UserTicket userTicket,
          ELTRmiConnectionName connectionName, CompressedObjectHolder holder)
          throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException {
    try {
      ELTMessage[] messages = (ELTMessage[]) holder.getObject();
      engineProxy.sendMultipleMessages(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), messages);

      // Built only after the proxy call returns, so if sending throws, no replies are produced for
      // any message.
      SendMessageReply[] replys = new SendMessageReply[messages.length];
      for (int i = 0; i != messages.length; i++) {
        replys[i] = new SendMessageReply(messages[i]);
      }
      return replys;
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTSendMessagesException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Batch of engine requests instead of messages. The holder must contain an
   * ELTRmiEngineRequest[], which is converted to engine form, and the proxy's int array is
   * returned directly, with no per-message reply.
   */
  @Override
  public final int[] sendMultipleEngineRequests(UserTicket userTicket, CompressedObjectHolder holder)
          throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException {
    try {
      return engineProxy.sendMultipleMessages(userTicket, 
              ELTRmiEngineUtilityFunctions.convertEngineRequestToJava((ELTRmiEngineRequest[]) holder.getObject()));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTSendMessagesException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }    
  }

  /**
   * Posts internally instead of sending. There is no travel-time measurement, and
   * ELTNotConnectedException is not among the exceptions passed through.
   */
  @Override
  public final SendMessageReply postInternalMessage(UserTicket userTicket, ELTRmiConnectionName connectionName, ELTMessage message)
          throws ELTConnectionUnknownException, ELTInvalidMessageException,
          PersistentStorageException, RemoteException {
    try {
      ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);

      engineProxy.postInternalMessage(userTicket, name, message);

      return new SendMessageReply(message);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTInvalidMessageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (PersistentStorageException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }
  
  /**
   * Mirror of sendMultipleMessages for internal posting, with the same ELTMessage[] cast and one
   * reply per message in array order.
   */
  @Override
  public final SendMessageReply[] postMultipleInternalMessages(UserTicket userTicket,
          ELTRmiConnectionName connectionName, CompressedObjectHolder holder)
          throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException {
    try {
      ELTMessage[] messages = (ELTMessage[]) holder.getObject();
      engineProxy.postMultipleInternalMessages(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), messages);

      SendMessageReply[] replys = new SendMessageReply[messages.length];
      for (int i = 0; i != messages.length; i++) {
        replys[i] = new SendMessageReply(messages[i]);
      }
      return replys;
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTSendMessagesException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Mirror of sendMultipleEngineRequests that uses the proxy's internal posting overload. The same
   * ELTRmiEngineRequest[] payload is expected in the holder.
   */
  @Override
  public final int[] postMultipleInternalEngineRequests(UserTicket userTicket, CompressedObjectHolder holder)
          throws ELTConnectionUnknownException, ELTSendMessagesException, RemoteException {
    try {
      return engineProxy.postMultipleInternalMessages(userTicket, 
              ELTRmiEngineUtilityFunctions.convertEngineRequestToJava((ELTRmiEngineRequest[]) holder.getObject()));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTSendMessagesException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }    
  }  

  /**
   * The preprocessor is named by a class-name string and forwarded as is. Every failure, including
   * one raised for that class name, reaches the client as RemoteException.
   */
  @Override
  public final void setMessagePreprocessor(UserTicket userTicket,
          ELTRmiConnectionName connectionName, String preprocessClassName) throws RemoteException {
    try {
      engineProxy.setMessagePreprocessor(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), preprocessClassName);
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * The hold, standby, queue-size, maintenance and mute methods share one error contract. Unknown
   * connection, unavailable connection and com.zalrizo.security.SecurityException pass through;
   * the fully qualified name avoids a clash with java.lang.SecurityException.
   */
  @Override
  public void putOnHold(UserTicket userTicket, ELTRmiConnectionName connectionName, String holdReason)
          throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          com.zalrizo.security.SecurityException, RemoteException {
    try {
      engineProxy.putOnHold(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), holdReason);

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Returns the proxy's hold reason string as is.
   */
  @Override
  public String getHoldReason(UserTicket userTicket, ELTRmiConnectionName connectionName)
          throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.getHoldReason(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Counterpart of putOnHold for the converted name, with the same three exception types passed
   * through.
   */
  @Override
  public void removeFromHold(UserTicket userTicket, ELTRmiConnectionName connectionName)
          throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          com.zalrizo.security.SecurityException, RemoteException {
    try {
      engineProxy.removeFromHold(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Returns the proxy's boolean directly for the converted name.
   */
  @Override
  public boolean isOnHold(UserTicket userTicket, ELTRmiConnectionName connectionName)
          throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.isOnHold(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Forwards the requested standby flag and returns the proxy's boolean; what that result signals
   * is decided by the proxy.
   */
  @Override
  public boolean setStandbyMode(UserTicket userTicket, ELTRmiConnectionName connectionName, boolean standby)
          throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          com.zalrizo.security.SecurityException, RemoteException{
    try {
      return engineProxy.setStandbyMode(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), standby);

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }    
  }
  
  /**
   * Reads the standby flag back from the proxy for the converted name.
   */
  @Override
  public boolean getStandbyMode(UserTicket userTicket, ELTRmiConnectionName connectionName)
          throws ELTConnectionUnknownException, ELTConnectionUnavailableException,
          com.zalrizo.security.SecurityException, RemoteException{
    try {
      return engineProxy.getStandbyMode(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }    
  }

  /**
   * Returns the proxy's current queue size for the connection as an int, unchanged.
   */
  @Override
  public int getSendingQueueCurrentSize(UserTicket userTicket, ELTRmiConnectionName connectionName) 
      throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.getSendingQueueCurrentSize(userTicket, ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }        
  }

  /**
   * Forwards the flag together with the comments text and returns the proxy's boolean.
   */
  @Override
  public boolean setMaintenanceMode(UserTicket userTicket, ELTRmiConnectionName connectionName, boolean maintenanceMode, String comments) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.setMaintenanceMode(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), maintenanceMode, comments);

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Reads the maintenance flag from the proxy, with the same pass-through exceptions as
   * setMaintenanceMode.
   */
  @Override
  public boolean isMaintenanceMode(UserTicket userTicket, ELTRmiConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.isMaintenanceMode(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Returns the proxy's maintenance reason string unchanged.
   */
  @Override
  public String getMaintenanceReason(UserTicket userTicket, ELTRmiConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.getMaintenanceReason(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Bypasses both the engineProxy field and the error handling. It calls the ELTEngineProxy
   * singleton directly, ignores userTicket, and lets any unchecked failure propagate without
   * logging.
   */
  @Override
  public void connectDirectly(UserTicket userTicket, String host, int port) throws RemoteException {
    ELTEngineProxy.getInstance().addRemoteDirectSocket(host, port);
  }

  /**
   * Also has no try/catch or logging. The dispatcher for the converted name is looked up first,
   * and userTicket is not used.
   */
  @Override
  public void startFilteredPublishing(UserTicket userTicket, ELTRmiConnectionName connectionName, 
          IELTMessageFilter filter) throws ELTConnectionUnknownException, 
          ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    ELTConnectionName name = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(connectionName);
    IELTDispatcher dispatcher = engineProxy.getDispatcher(name);
    // With no dispatcher for the name, ELTConnectionUnknownException is thrown carrying the
    // engine-side name, and the filter is never applied.
    if (dispatcher == null) {
      throw new ELTConnectionUnknownException(name.getName());
    }
    dispatcher.startFilteredPublishing(filter);
  }

  /**
   * Forwards the mute reason with the converted name; the same three exception types pass through
   * as in the hold methods.
   */
  @Override
  public void mute(UserTicket userTicket, ELTRmiConnectionName connectionName, String reason)
          throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {    
    try {
      engineProxy.mute(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName), reason);
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Returns the proxy's mute reason string as is.
   */
  @Override
  public String getMuteReason(UserTicket userTicket, ELTRmiConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.getMuteReason(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Counterpart of mute; it takes no reason argument.
   */
  @Override
  public void unmute(UserTicket userTicket, ELTRmiConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    try {
      engineProxy.unmute(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));

    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }

  /**
   * Returns the proxy's muted flag for the converted name.
   */
  @Override
  public boolean isMuted(UserTicket userTicket, ELTRmiConnectionName connectionName) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, com.zalrizo.security.SecurityException, RemoteException {
    try {
      return engineProxy.isMuted(userTicket, ELTRmiEngineUtilityFunctions
              .convertConnectionNameToJava(connectionName));
    } catch (ELTConnectionUnknownException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (ELTConnectionUnavailableException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (com.zalrizo.security.SecurityException ex) {
      ELTSystem.getLogFacility().error().write(0, ex);
      throw ex;
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new RemoteException(e.toString(), e);
    }
  }
}
