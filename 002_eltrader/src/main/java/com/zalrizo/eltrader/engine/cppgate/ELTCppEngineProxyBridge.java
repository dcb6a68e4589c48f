/*
 * Exposes the Java engine in two layers: static entry points that take connection names as
 * strings, times as epoch-millisecond longs and filters as expression strings, and an IELTEngine
 * singleton whose methods forward each call to the engine proxy returned by ELTSystem. The static
 * methods build ELTConnectionName, Date and ELTMessageBoolExpr objects from their arguments, act
 * under the system ticket, and turn retrieved ELTMessage arrays back into ELTFieldGroup arrays.
 * Shared static state holds the singleton, a connection-name cache, a listener map keyed by a long
 * id, and a flag saying whether this class started GlobalSystem. main, or initialize once the
 * engine proxy is active, must run before most static entry points, because they read the
 * singleton or the maps and would otherwise hit null.
 */
package com.zalrizo.eltrader.engine.cppgate;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineRequest;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.ELTNotConnectedException;
import com.zalrizo.eltrader.engine.ELTSendMessagesException;
import com.zalrizo.eltrader.engine.IELTEngine;
import com.zalrizo.eltrader.engine.IELTMessageLogIterator;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStats;
import com.zalrizo.eltrader.engine.stats.ELTConnectionStatsRegistry;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.security.SecurityException;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.map.LongToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bridge between C++ engine proxy and JAVA engine framework.
 * <p>
 * This bridge allows the C++ engine proxy to treat JAVA connection agents as native C++ agents.
 */
public class ELTCppEngineProxyBridge
  implements IELTEngine
{
  /**
   * Fetched once at class load. Static entry points pass this ticket, and getConnectionStats
   * fetches the system ticket itself, so the bridge applies no per-caller identity of its own.
   */
  private static final UserTicket systemTicket = UserTicket.getSystemTicket();
  /**
   * Sentinel for the timed sendMessage. A timeStamp equal to -1 skips both latency measurements,
   * and sendMessages passes it so that batched sends are never timed.
   */
  private static final long noTimestamp = -1L;
  /**
   * Created by initialize and read through getInstance. It stays null until then, so any static
   * entry point that calls getInstance() fails with a NullPointerException before initialization.
   */
  private static ELTCppEngineProxyBridge instance = null;
  /**
   * Maps a caller-chosen long id to the listener made for it. Access is guarded by synchronizing
   * on the map itself, and no method of this class removes entries.
   */
  private static LongToObjectHashMap<IEventListener> listenersById = null;
  /**
   * Lets repeated calls with the same string reuse one ELTConnectionName. It is read and written
   * only inside the class-synchronized getConnectionName, apart from its creation in initialize.
   */
  private static Map<String, ELTConnectionName> connectionNameCache = null;
  /**
   * Set by main when GlobalSystem was not yet initialized, so uninitialize tears down only a
   * GlobalSystem that this class started.
   */
  private static boolean ownsGlobalSystem = false;

  /**
   * Private so that the only instance is the one initialize creates.
   */
  private ELTCppEngineProxyBridge()
  {
  }

  /**
   * Like the other forwarding IELTEngine methods, this looks the engine proxy up from ELTSystem on
   * every call instead of holding a reference, so it always uses whatever proxy ELTSystem returns
   * at that moment. Checked exceptions pass through unchanged.
   */
  @Override
  public void connect(UserTicket ticket, ELTConnectionName name)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidLogonException
  {
    ELTSystem.getEngineProxy().connect(ticket, name);
    return;
  }

  /**
   * logonData is handed on untouched. The static connect(String, ELTFieldGroup) supplies an
   * ELTFieldGroup here without converting it to an ELTMessage.
   */
  @Override
  public void connect(UserTicket ticket, ELTConnectionName name, Object logonData)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidLogonException
  {
    ELTSystem.getEngineProxy().connect(ticket, name, logonData);
    return;
  }

  @Override
  public void disconnect(UserTicket ticket, ELTConnectionName name, String disconnectionReason)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    // The reason string is passed on as given, and the static disconnect forwards its caller's
    // string here.
    ELTSystem.getEngineProxy().disconnect(ticket, name, disconnectionReason);
    return;
  }

  @Override
  public void forceDisconnect(UserTicket ticket, ELTConnectionName name)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    ELTSystem.getEngineProxy().forceDisconnect(ticket, name);
    return;
  }

  @Override
  public void resetConnection(UserTicket ticket, ELTConnectionName name)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, ELTNotConnectedException, SecurityException
  {
    ELTSystem.getEngineProxy().resetConnection(ticket, name);
    return;
  }

  /**
   * Returns the proxy's answer as is. timeout is passed through with no unit conversion.
   */
  @Override
  public boolean pingConnection(UserTicket ticket, ELTConnectionName name, int timeout)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().pingConnection(ticket, name, timeout);
  }

  @Override
  public boolean isConnected(UserTicket ticket, ELTConnectionName name)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().isConnected(ticket, name);
  }

  /**
   * Not part of the interface. It turns the proxy's ELTConnectionName array into plain strings in
   * the same order, so an empty list yields an empty array. The static getConnectionNameList
   * relies on it.
   */
  public String[] getConnectionNameList(UserTicket ticket)
  {
    ELTConnectionName[] names = ELTSystem.getEngineProxy().getConnectionNameList(ticket);
    String[] nameList = new String[names.length];

    for (int i = 0; i < names.length; i++)
    {
      nameList[i] = names[i].getName();
    }

    return nameList;
  }

  /**
   * Registers the listener with the proxy as given. The static subscribe passes a listener from
   * getEventListener and XML built by createSubscribalProps.
   */
  @Override
  public void subscribe(UserTicket ticket, IEventListener listener, XMLData properties)
    throws ELTInvalidConfigPropertiesException, SecurityException
  {
    ELTSystem.getEngineProxy().subscribe(ticket, listener, properties);
    return;
  }

  @Override
  public void unsubscribe(UserTicket ticket, IEventListener listener, XMLData properties)
    throws ELTInvalidConfigPropertiesException, SecurityException
  {
    ELTSystem.getEngineProxy().unsubscribe(ticket, listener, properties);
    return;
  }

  /**
   * Reached from both static sendMessage variants when the converted message reports itself as an
   * admin type.
   */
  @Override
  public int sendAdminMessage(UserTicket ticket, ELTConnectionName name, Object message)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().sendAdminMessage(ticket, name, message);
  }

  @Override
  public int resendMessages(UserTicket ticket
    , ELTConnectionName name
    , Date lastProcessed
    , Date resendBefore
    , ELTMessageBoolExpr selectFilter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().resendMessages(ticket, name, lastProcessed, resendBefore, selectFilter);
  }

  /**
   * The retrieveMessages overloads differ only in how messages are selected: by time window, by
   * direction, by id range, by id list, or by select and ignore filters. Each forwards to the
   * matching proxy overload.
   */
  @Override
  public ELTMessage[] retrieveMessages(UserTicket ticket
    , ELTConnectionName name
    , Date processedAfter
    , Date processedBefore
    , ELTMessageBoolExpr selectFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessages(ticket, name, processedAfter, processedBefore, selectFilter, forApplication);
  }

  @Override
  public ELTMessage[] retrieveMessages(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , Date processedAfter
    , Date processedBefore
    , ELTMessageBoolExpr selectFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessages(ticket, name, direction, processedAfter, processedBefore, selectFilter, forApplication);
  }

  @Override
  public ELTMessage[] retrieveMessages(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , int startId
    , int endId
    , ELTMessageBoolExpr selectFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessages(ticket, name, direction, startId, endId, selectFilter, forApplication);
  }

  @Override
  public ELTMessage[] retrieveMessages(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , int startId
    , int endId
    , String dbQuery
    , ELTMessageBoolExpr selectFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessages(ticket, name, direction, startId, endId, dbQuery, selectFilter, forApplication);
  }

  @Override
  public ELTMessage[] retrieveMessages(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , int[] msgIds
    , ELTMessageBoolExpr selectFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessages(ticket, name, direction, msgIds, selectFilter, forApplication);
  }

  @Override
  public ELTMessage[] retrieveMessages(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , ELTMessageBoolExpr filter
    , ELTMessageBoolExpr ignoreFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessages(ticket, name, direction, filter, ignoreFilter, forApplication);
  }

  /**
   * fieldIds and values are handed on as two parallel arrays, and nothing here checks that their
   * lengths match.
   */
  @Override
  public ELTMessage[] retrieveMessageChain(UserTicket ticket
    , ELTConnectionName name
    , int[] fieldIds
    , String[] values
    , String referenceFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessageChain(ticket, name, fieldIds, values, referenceFilter, forApplication);
  }

  @Override
  public ELTMessage[] retrieveMessagesForResend(UserTicket ticket
    , ELTConnectionName name
    , int resendStartId
    , int resendEndId
    , ELTMessageBoolExpr selectFilter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessagesForResend(ticket, name, resendStartId, resendEndId, selectFilter);
  }

  @Override
  public Object[][] retrieveMessageLogData(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , String colNames
    , String filter
    , String sort)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().retrieveMessageLogData(ticket, name, direction, colNames, filter, sort);
  }

  /**
   * Forwards the settings object unchanged. No static entry point in this class reaches it.
   */
  @Override
  public IELTMessageLogIterator getMessages(RetrievingSettings settings)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().getMessages(settings);
  }

  @Override
  public int updateMessageLogData(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , String colValues
    , String filter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().updateMessageLogData(ticket, name, direction, colValues, filter);
  }

  @Override
  public int insertMessageLogData(UserTicket ticket
    , ELTConnectionName name
    , Object[] values)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().insertMessageLogData(ticket, name, values);
  }

  @Override
  public int deleteMessageLogData(UserTicket ticket
    , ELTConnectionName name
    , int direction
    , String filter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().deleteMessageLogData(ticket, name, direction, filter);
  }

  @Override
  public ELTConnectionState getConnectionState(UserTicket ticket, ELTConnectionName name)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().getConnectionState(ticket, name);
  }

  @Override
  public int[] getMessageIds(UserTicket ticket, ELTConnectionName name, int msgSeqNum, boolean isOutgoing)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().getMessageIds(ticket, name, msgSeqNum, isOutgoing);
  }

  @Override
  public int getLastRoutedMessageId(UserTicket ticket, ELTConnectionName name, int messageIdBase)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().getLastRoutedMessageId(ticket, name, messageIdBase);
  }

  @Override
  public int getLastSentAppMessageId(UserTicket ticket, ELTConnectionName name, String origConnName)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().getLastSentAppMessageId(ticket, name, origConnName);
  }

  @Override
  public void setMessagePreprocessor(UserTicket ticket, ELTConnectionName name, String clazz)
  {
    throw new UnsupportedOperationException("Method setMessagePreprocessor() not yet implemented.");
  }

  public String getComponentType()
  {
    throw new UnsupportedOperationException("Method getComponentType() not yet implemented.");
  }

  @Override
  public String getComponentName()
  {
    throw new UnsupportedOperationException("Method getComponentName() not yet implemented.");
  }

  public void setComponentProperties(UserTicket ticket, XMLData properties)
  {
    throw new UnsupportedOperationException("Method setComponentProperties() not yet implemented.");
  }

  @Override
  public XMLData getDefaultConnectionProperties(UserTicket ticket, String protocolVersion)
  {
    throw new UnsupportedOperationException("Method getDefaultConnectionProperties() not yet implemented.");
  }

  @Override
  public XMLData getConnectionProperties(UserTicket ticket, ELTConnectionName connectionNameObj)
  {
    throw new UnsupportedOperationException("Method getConnectionProperties() not yet implemented.");
  }

  @Override
  public XMLData[] getMultipleConnectionProperties(UserTicket ticket, ELTConnectionName[] connectionNameObjs)
  {
    throw new UnsupportedOperationException("Method getMultipleConnectionProperties() not yet implemented.");
  }

  @Override
  public void setConnectionProperties(UserTicket ticket, ELTConnectionName name, XMLData properties)
  {
    throw new UnsupportedOperationException("Method setConnectionProperties() not yet implemented.");
  }

  /**
   * Used by both static sendMessage variants for non-admin messages. Admin messages go to
   * sendAdminMessage instead.
   */
  @Override
  public int sendMessage(UserTicket ticket, ELTConnectionName name, Object messageObj)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().sendMessage(ticket, name, messageObj);
  }

  @Override
  public int[] sendMultipleMessages(UserTicket ticket, ELTConnectionName name, Object[] messageObjs)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException
  {
    throw new UnsupportedOperationException("Method sendMultipleMessages() not yet implemented.");
  }

  @Override
  public int[] sendMultipleMessages(UserTicket ticket, List<ELTEngineRequest> itemList)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException
  {
    throw new UnsupportedOperationException("Method sendMultipleMessages() not yet implemented.");
  }

  /**
   * The static postMessage passes a raw ELTFieldGroup as message, so the proxy receives the field
   * group itself rather than an ELTMessage.
   */
  @Override
  public int postInternalMessage(UserTicket ticket, ELTConnectionName name, Object message)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidMessageException, PersistentStorageException
  {
    return ELTSystem.getEngineProxy().postInternalMessage(ticket, name, message);
  }

  /**
   * The static postMessages hands its ELTFieldGroup array here as the Object array.
   */
  @Override
  public int[] postMultipleInternalMessages(UserTicket ticket, ELTConnectionName name, Object[] messageObjs)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException
  {
    return ELTSystem.getEngineProxy().postMultipleInternalMessages(ticket, name, messageObjs);
  }

  @Override
  public int[] postMultipleInternalMessages(UserTicket ticket, List<ELTEngineRequest> itemList)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException
  {
    throw new UnsupportedOperationException("Method postMultipleInternalMessages() not yet implemented.");
  }

  /**
   * Creates the singleton and both maps together, so they are either all null or all set. A second
   * call finds the instance and keeps the existing maps and their cached entries. main calls this
   * only after ELTSystem is initialized and the engine proxy has activated.
   */
  public static void initialize()
  {
    if (instance == null)
    {
      instance = new ELTCppEngineProxyBridge();
      listenersById = new LongToObjectHashMap<IEventListener>(1, 1.0f);
      connectionNameCache = new HashMap<String, ELTConnectionName>(5);
    }
  }

  /**
   * Tears down GlobalSystem only when main found it uninitialized and started it. The singleton
   * and the maps are left as they are.
   */
  public static void uninitialize()
  {
    try
    {
      if (ownsGlobalSystem)
      {
        GlobalSystem.uninitialize();
      }
    }

    catch (Throwable t)
    {
      // Any failure, Errors included, is printed to standard output and swallowed, so the caller's
      // shutdown sequence continues.
      System.out.println("ELTCppEngineProxyBridge: exception during uninitialize: " + t);
    }
  }

  /**
   * Returns null until initialize has run.
   */
  protected static ELTCppEngineProxyBridge getInstance()
  {
    return instance;
  }

  /**
   * Returns connection names, not statistics. It asks the engine manager, not the proxy, for every
   * connection, and keeps in order those for which the stats registry holds an ELTConnectionStats
   * object. If none have stats, the result is an empty array.
   */
  public static String[] getConnectionStats()
  {
    ELTConnectionName[] names = ELTSystem.getEngineManager().getConnectionNameList(UserTicket.getSystemTicket());
    List<String> nameList = new ArrayList<String>();

    for (int i = 0; i < names.length; i++)
    {
      if (ELTConnectionStatsRegistry.getInstance().getConnectionStats(names[i]) != null)
      {
        nameList.add(names[i].getName());
      }
    }

    return nameList.toArray(new String[nameList.size()]);
  }

  /**
   * Exposes System.nanoTime, a monotonic clock whose values are meaningful only as differences
   * within one JVM.
   */
  public static long getNanoTime()
  {
    return System.nanoTime();
  }

  /**
   * Wall-clock milliseconds since the epoch, the unit that new Date(long) expects for the
   * processedAfter and processedBefore arguments of the static retrieval methods.
   */
  public static long getMillisTime()
  {
    return System.currentTimeMillis();
  }

  /**
   * Timed send. It converts the field group into an ELTMessage for the connection's protocol
   * version, then routes admin messages to sendAdminMessage and all others to sendMessage. When
   * timeStamp is not -1 and the connection has stats, it records two figures measured from
   * timeStamp. The first, on the bridge record, covers the time until conversion finished. The
   * second, on the sending record, covers the time until the send returned.
   */
  public static int sendMessage(String connection, ELTFieldGroup message, long timeStamp)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
  {
    // The name is resolved first because the protocol version used for conversion is looked up
    // from this object.
    ELTConnectionName connName = getConnectionName(connection);
    ELTMessage msg = ELTEngineUtil.convertToMessage(message, ELTEngineUtil.getProtocolVersion(connName));
    ELTConnectionStats stats = ELTConnectionStatsRegistry.getInstance().getConnectionStats(connName);

    // Each measurement is a fresh timestamp from the record minus the caller's timeStamp, so
    // timeStamp has to come from the same clock as that record's makeTimeStamp. For example, a
    // record reading 5000 with a timeStamp of 4200 yields a measurement of 800.
    if ((timeStamp != noTimestamp) && (stats != null))
    {
      long zeroTime = stats.getCppToJavaBridgeTimeRecord().makeTimeStamp();
      stats.getCppToJavaBridgeTimeRecord().processMeasurement(zeroTime - timeStamp);
    }

    int msgId;

    // The admin check alone decides the path, and both paths return the proxy's message id.
    if (msg.isAdminType())
    {
      msgId = ELTCppEngineProxyBridge.getInstance().sendAdminMessage(systemTicket, connName, msg);
    }
    else
    {
      msgId = ELTCppEngineProxyBridge.getInstance().sendMessage(systemTicket, connName, msg);
    }

    // Measured only after a send that returned normally. If the send throws, neither the id nor
    // this figure is produced, although the first measurement has already been recorded.
    if ((timeStamp != noTimestamp) && (stats != null))
    {
      long zeroTime = stats.getCppSendingTime().makeTimeStamp();
      stats.getCppSendingTime().processMeasurement(zeroTime - timeStamp);
    }

    return msgId;
  }

  /**
   * Untimed variant. It does the same conversion and admin routing as the timed one but never
   * touches the stats registry.
   */
  public static int sendMessage(String connection, ELTFieldGroup message)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
  {
    ELTConnectionName connName = getConnectionName(connection);
    ELTMessage msg = ELTEngineUtil.convertToMessage(message, ELTEngineUtil.getProtocolVersion(connName));

    if (msg.isAdminType())
    {
      return ELTCppEngineProxyBridge.getInstance().sendAdminMessage(systemTicket, connName, msg);
    }

    return ELTCppEngineProxyBridge.getInstance().sendMessage(systemTicket, connName, msg);
  }

  /**
   * Sends one message at a time through the timed sendMessage with the -1 sentinel, so nothing is
   * measured and the returned ids are dropped. A failure stops the loop: earlier messages have
   * already been handed to the proxy and later ones are not sent. An empty array sends nothing.
   */
  public static void sendMessages(String connection, ELTFieldGroup[] messages)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, ELTInvalidMessageException, PersistentStorageException
  {
    for (int i = 0; i < messages.length; i++)
    {
      ELTCppEngineProxyBridge.sendMessage(connection, messages[i], noTimestamp);
    }
  }

  /**
   * Unlike sendMessage, this does no protocol conversion and no admin check. The field group goes
   * to postInternalMessage as is.
   */
  public static int postMessage(String connection, ELTFieldGroup message)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidMessageException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().postInternalMessage(systemTicket, getConnectionName(connection), message);
  }

  /**
   * The whole array goes to the proxy in one call rather than in a loop, and the ids it returns
   * are discarded.
   */
  public static void postMessages(String connection, ELTFieldGroup[] messages)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTSendMessagesException
  {
    ELTCppEngineProxyBridge.getInstance().postMultipleInternalMessages(systemTicket, getConnectionName(connection), messages);
  }

  /**
   * Static entry points like this one resolve the string through the name cache, act under the
   * system ticket, and add no checks of their own before forwarding.
   */
  public static void connect(String connection)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidLogonException
  {
    ELTCppEngineProxyBridge.getInstance().connect(systemTicket, getConnectionName(connection));
  }

  public static void connect(String connection, ELTFieldGroup logonMessage)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTInvalidLogonException
  {
    ELTCppEngineProxyBridge.getInstance().connect(systemTicket, getConnectionName(connection), logonMessage);
  }

  public static void disconnect(String connection, String disconnectionReason)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    ELTCppEngineProxyBridge.getInstance().disconnect(systemTicket, getConnectionName(connection), disconnectionReason);
  }

  public static boolean pingConnection(String connection, int timeout)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTCppEngineProxyBridge.getInstance().pingConnection(systemTicket, getConnectionName(connection), timeout);
  }

  public static void resetConnection(String connection)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, ELTNotConnectedException, SecurityException
  {
    ELTCppEngineProxyBridge.getInstance().resetConnection(systemTicket, getConnectionName(connection));
  }

  public static boolean isConnected(String connection)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTCppEngineProxyBridge.getInstance().isConnected(systemTicket, getConnectionName(connection));
  }

  /**
   * Goes through the instance method, which queries the engine proxy. getConnectionStats, by
   * contrast, asks the engine manager.
   */
  public static String[] getConnectionNameList()
  {
    return ELTCppEngineProxyBridge.getInstance().getConnectionNameList(systemTicket);
  }

  /**
   * Builds subscription XML from the connection string and the three flags, then registers the
   * listener for id, which is created and cached on first use. A repeated subscribe with the same
   * id reuses that listener object.
   */
  public static void subscribe(String connection, boolean subscribeForAppMessages, boolean subscribeForAdminMessages, boolean subscribeForConnectionStates, long id)
    throws ELTInvalidConfigPropertiesException, SecurityException
  {
    XMLData properties = ELTCppEngineProxyBridge.createSubscribalProps(connection, subscribeForAppMessages, subscribeForAdminMessages, subscribeForConnectionStates);
    ELTCppEngineProxyBridge.getInstance().subscribe(systemTicket, getEventListener(id), properties);
  }

  /**
   * Looks the listener up without creating one, so an id that never subscribed makes this a no-op.
   * The listener stays in listenersById after unsubscribing, so a later subscribe with the same id
   * gets the same object.
   */
  public static void unsubscribe(String connection, boolean subscribeForAppMessages, boolean subscribeForAdminMessages, boolean subscribeForConnectionStates, long id)
    throws ELTInvalidConfigPropertiesException, SecurityException
  {
    IEventListener listener;

    // The lock is held only for the lookup, and the proxy call runs outside it.
    synchronized (listenersById)
    {
      listener = listenersById.get(id);
    }

    if (listener != null)
    {
      XMLData properties = ELTCppEngineProxyBridge.createSubscribalProps(connection, subscribeForAppMessages, subscribeForAdminMessages, subscribeForConnectionStates);
      ELTCppEngineProxyBridge.getInstance().unsubscribe(systemTicket, listener, properties);
    }
  }

  /**
   * Times are epoch milliseconds turned into Date objects, and the filter string is parsed into an
   * ELTMessageBoolExpr, which can throw ExprException. Arguments are evaluated left to right, so
   * the connection name is already cached when a bad filter aborts the call, and the proxy is
   * never reached.
   */
  public static ELTFieldGroup[] retrieveMessages(String connection
    , long processedAfter
    , long processedBefore
    , String filter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException, ExprException
  {
    // toFieldGroups keeps the order the proxy returns.
    return ELTCppEngineProxyBridge.toFieldGroups(ELTCppEngineProxyBridge.getInstance().retrieveMessages(systemTicket
      , getConnectionName(connection)
      , new Date(processedAfter)
      , new Date(processedBefore)
      , new ELTMessageBoolExpr(filter)
      , forApplication));
  }

  /**
   * Same conversion as the time-window variant, plus a direction value that is passed through
   * unchanged.
   */
  public static ELTFieldGroup[] retrieveMessages(String connection
    , int direction
    , long processedAfter
    , long processedBefore
    , String filter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException, ExprException
  {
    return ELTCppEngineProxyBridge.toFieldGroups(ELTCppEngineProxyBridge.getInstance().retrieveMessages(systemTicket, getConnectionName(connection),
      direction, new Date(processedAfter), new Date(processedBefore), new ELTMessageBoolExpr(filter), forApplication));
  }

  /**
   * startId and endId are passed through as given, and nothing here checks their order.
   */
  public static ELTFieldGroup[] retrieveMessages(String connection
    , int direction
    , int startId
    , int endId
    , String filter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException, ExprException
  {
    return ELTCppEngineProxyBridge.toFieldGroups(ELTCppEngineProxyBridge.getInstance().retrieveMessages(systemTicket, getConnectionName(connection),
      direction, startId, endId, new ELTMessageBoolExpr(filter), forApplication));
  }

  /**
   * The id array is handed on as given, so checking its contents and length is left to the proxy.
   */
  public static ELTFieldGroup[] retrieveMessages(String connection
    , int direction
    , int[] messageIds
    , String filter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException, ExprException
  {
    return ELTCppEngineProxyBridge.toFieldGroups(ELTCppEngineProxyBridge.getInstance().retrieveMessages(systemTicket, getConnectionName(connection),
      direction, messageIds, new ELTMessageBoolExpr(filter), forApplication));
  }

  /**
   * Both filter strings are parsed before the proxy is called, and a failure in either one throws
   * ExprException.
   */
  public static ELTFieldGroup[] retrieveMessages(String connection
    , int direction
    , String selectFilter
    , String ignoreFilter
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException, ExprException
  {
    return ELTCppEngineProxyBridge.toFieldGroups(ELTCppEngineProxyBridge.getInstance().retrieveMessages(systemTicket, getConnectionName(connection),
      direction, new ELTMessageBoolExpr(selectFilter), new ELTMessageBoolExpr(ignoreFilter), forApplication));
  }

  /**
   * Nothing is parsed here, so unlike the other retrieval methods this one declares no
   * ExprException. It always sends null as the reference filter.
   */
  public static ELTFieldGroup[] retrieveMessageChain(String connection
    , int[] fieldIds
    , String[] values
    , boolean forApplication)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.toFieldGroups(ELTCppEngineProxyBridge.getInstance().retrieveMessageChain(systemTicket, getConnectionName(connection),
      fieldIds, values, null, forApplication));
  }

  /**
   * Parses the filter, then returns the proxy's messages as field groups in the proxy's order.
   */
  public static ELTFieldGroup[] retrieveMessagesForResend(String connection
    , int resendStartId
    , int resendEndId
    , String filter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException, ExprException
  {
    return ELTCppEngineProxyBridge.toFieldGroups(ELTCppEngineProxyBridge.getInstance().retrieveMessagesForResend(systemTicket, getConnectionName(connection),
      resendStartId, resendEndId, new ELTMessageBoolExpr(filter)));
  }

  /**
   * Table-style access. colNames, filter and sort go to the proxy as untouched strings, and the
   * rows come back as an Object matrix with no conversion.
   */
  public static Object[][] retrieveMessageLogData(String connection
    , int direction
    , String colNames
    , String filter
    , String sort)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().retrieveMessageLogData(systemTicket, getConnectionName(connection), direction, colNames, filter, sort);
  }

  /**
   * Returns the proxy's int result as is. colValues and filter are not parsed here, unlike the
   * expression filters of the retrieval methods.
   */
  public static int updateMessageLogData(String connection
    , int direction
    , String colValues
    , String filter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().updateMessageLogData(systemTicket, getConnectionName(connection), direction, colValues, filter);
  }

  public static int insertMessageLogData(String connection
    , Object[] values)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().insertMessageLogData(systemTicket, getConnectionName(connection), values);
  }

  public static int deleteMessageLogData(String connection
    , int direction
    , String filter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().deleteMessageLogData(systemTicket, getConnectionName(connection), direction, filter);
  }

  public static ELTConnectionState getConnectionState(String connection)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTCppEngineProxyBridge.getInstance().getConnectionState(systemTicket, getConnectionName(connection));
  }

  public static int[] getMessageIds(String connection
    , int msgSeqNum
    , boolean isOutgoing)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().getMessageIds(systemTicket, getConnectionName(connection), msgSeqNum, isOutgoing);
  }

  public static int getLastRoutedMessageId(String connection
    , int messageIdBase)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().getLastRoutedMessageId(systemTicket, getConnectionName(connection), messageIdBase);
  }

  public static int getLastSentAppMessageId(String connection
    , String origConnName)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, PersistentStorageException
  {
    return ELTCppEngineProxyBridge.getInstance().getLastSentAppMessageId(systemTicket, getConnectionName(connection), origConnName);
  }

  /**
   * Like the retrieval methods, this converts both epoch-millisecond bounds to Date and parses the
   * filter, which can throw ExprException. The int result is the proxy's.
   */
  public static int resendMessages(String connection
    , long processedAfter
    , long processedBefore
    , String filter)
    throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException, ELTNotConnectedException, PersistentStorageException, ExprException
  {
    return ELTCppEngineProxyBridge.getInstance().resendMessages(systemTicket, getConnectionName(connection), new Date(processedAfter), new Date(processedBefore), new ELTMessageBoolExpr(filter));
  }

  /**
   * The hold, mute, standby, queue-size and maintenance methods forward in the same way and have
   * no static counterparts in this class.
   */
  @Override
  public void putOnHold(UserTicket ticket, ELTConnectionName name, String holdReason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    ELTSystem.getEngineProxy().putOnHold(ticket, name, holdReason);
  }

  @Override
  public String getHoldReason(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().getHoldReason(ticket, name);
  }

  @Override
  public void removeFromHold(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    ELTSystem.getEngineProxy().removeFromHold(ticket, name);
  }

  @Override
  public boolean isOnHold(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().isOnHold(ticket, name);
  }

  @Override
  public void mute(UserTicket ticket, ELTConnectionName name, String muteReason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    ELTSystem.getEngineProxy().mute(ticket, name, muteReason);
  }

  @Override
  public String getMuteReason(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().getMuteReason(ticket, name);
  }

  @Override
  public void unmute(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    ELTSystem.getEngineProxy().unmute(ticket, name);
  }

  @Override
  public boolean isMuted(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().isMuted(ticket, name);
  }

  @Override
  public boolean setStandbyMode(UserTicket ticket, ELTConnectionName name, boolean isStandby) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().setStandbyMode(ticket, name, isStandby);
  }

  @Override
  public boolean getStandbyMode(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().getStandbyMode(ticket, name);
  }

  @Override
  public int getSendingQueueCurrentSize(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().getSendingQueueCurrentSize(ticket, name);
  }

  @Override
  public boolean setMaintenanceMode(UserTicket ticket, ELTConnectionName name, boolean isMaintenanceMode
    , String reason) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().setMaintenanceMode(ticket, name, isMaintenanceMode, reason);
  }

  @Override
  public boolean isMaintenanceMode(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().isMaintenanceMode(ticket, name);
  }

  @Override
  public String getMaintenanceReason(UserTicket ticket, ELTConnectionName name) throws ELTConnectionUnknownException, ELTConnectionUnavailableException, SecurityException
  {
    return ELTSystem.getEngineProxy().getMaintenanceReason(ticket, name);
  }

  /**
   * Builds the properties that subscribe and unsubscribe pass to the proxy. The connection string
   * goes into connectionNames unchanged, and each flag goes into its own boolean attribute. A
   * fresh XMLData is created on each call, so no properties object is shared between
   * subscriptions.
   */
  protected static XMLData createSubscribalProps(String connection
    , boolean subscribeForAppMessages
    , boolean subscribeForAdminMessages
    , boolean subscribeForConnectionStates)
  {
    XMLData properties = new XMLData();
    properties.setAttributeValue("connectionNames", connection);
    properties.setAttributeValue("subscribeForAppMsgs", subscribeForAppMessages);
    properties.setAttributeValue("subscribeForAdminMsgs", subscribeForAdminMessages);
    properties.setAttributeValue("subscribeForConnInfo", subscribeForConnectionStates);
    return properties;
  }

  /**
   * Synchronized on the class so that concurrent callers cannot create two objects for one string.
   * The first call for a name creates and stores it, and later calls return that same object.
   * Entries are never removed, so the cache grows by one per distinct string, and no validation
   * happens here. It requires initialize to have run first.
   */
  protected static synchronized ELTConnectionName getConnectionName(String name)
  {
    ELTConnectionName connName = connectionNameCache.get(name);

    if (connName == null)
    {
      connName = new ELTConnectionName(name);
      connectionNameCache.put(name, connName);
    }

    return connName;
  }

  /**
   * Returns the listener for id, creating an ELTCppEventListener bound to that id on the first
   * request. The check and the insert run under one lock, so two threads asking for a new id
   * receive the same object.
   */
  private static IEventListener getEventListener(long id)
  {
    IEventListener l;

    synchronized (listenersById)
    {
      l = listenersById.get(id);

      if (l == null)
      {
        l = new ELTCppEventListener(id);
        listenersById.put(id, l);
      }
    }

    return l;
  }

  /**
   * Takes each message's field group in order. A null array throws a NullPointerException, and an
   * empty array gives an empty result.
   */
  private static ELTFieldGroup[] toFieldGroups(ELTMessage[] messages)
  {
    ELTFieldGroup[] array = new ELTFieldGroup[messages.length];

    for (int i = 0; i < messages.length; i++)
    {
      array[i] = messages[i].getFields();
    }

    return array;
  }

  /**
   * Registers four option names with their metadata arrays and validates args against them, and
   * invalid input throws BadConfigFileException carrying the usage text. -h only prints that usage
   * and still returns the parser, so startup carries on.
   */
  protected static CmdArgParser createArgParser(String[] args)
    throws BadConfigFileException
  {
    CmdArgParser parser = new CmdArgParser(args);
    HashMap<String, int[]> validOptions = new HashMap<String, int[]>(5, 1.0f);
    validOptions.put("bootstrapDataFile", new int[]{1, 1});
    validOptions.put("type", new int[]{1, 1});
    validOptions.put("name", new int[]{1, 0});
    validOptions.put("h", new int[]{0, 0});
    parser.setValidOptionMetaData(validOptions);

    if (!parser.isValid())
    {
      throw new BadConfigFileException("Usage: java " + ELTCppEngineProxyBridge.class.getName() + CmdArgParser.generateValidSyntax(validOptions));
    }

    if (parser.isOptionSet("h"))
    {
      System.out.println("Usage: java " + ELTCppEngineProxyBridge.class.getName() + CmdArgParser.generateValidSyntax(validOptions));
    }

    return parser;
  }

  public static void main(String[] args)
    throws Throwable
  {
    try
    {
      System.out.println("Initializing...");
      // Records whether GlobalSystem was still uninitialized. Only in that case does main parse
      // arguments and initialize it, and only then will uninitialize tear it down.
      ownsGlobalSystem = !GlobalSystem.isInitialized();

      if (ownsGlobalSystem)
      {
        CmdArgParser argParser = createArgParser(args);

        if (argParser != null)
        {
          // bootstrapDataFile is read into XMLData, and type and name default to null when absent.
          GlobalSystem.initialize(new XMLData(argParser.getOptionValue("bootstrapDataFile"))
            , argParser.getOptionValue("type", null)
            , argParser.getOptionValue("name", null));
        }
      }

      // initialize comes last, after the engine proxy has activated, so getInstance stays null
      // until then.
      ELTSystem.initialize();
      ELTEngineProxy.waitForActivation();
      initialize();
      ELTSystem.getLogFacility().debug().write("...done initializing");
    }

    catch (Throwable e)
    {
      // The trace goes to standard output and the Throwable is rethrown unchanged, so the caller
      // still sees the failure.
      e.printStackTrace(System.out);
      throw e;
    }
  }
}
