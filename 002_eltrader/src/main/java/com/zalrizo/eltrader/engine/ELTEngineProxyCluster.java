/*
 * Presents a group of engine adapters as one adapter by forwarding each call to a single primary
 * member. The primary is chosen by name through setActiveProxy, or automatically from a default
 * name as members are added with addAdapter. It is held in activeIndex, an index into the adapters
 * list, where -1 means none chosen yet and -2 means closed. getActiveProxyAdapter reads that index
 * under this object's monitor and, while none is chosen, waits up to reasonableClusterFailoverTime
 * milliseconds for setActiveProxy or close to call notifyAll. Most forwarding methods fetch the
 * primary, call it, and on ELTConnectionUnavailableException try again only if another member has
 * become primary meanwhile. With no primary they log an error naming the owning proxy and the
 * cluster, then throw, return null or just return, depending on the method.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTInvalidLogonException;
import com.zalrizo.eltrader.message.ELTInvalidMessageException;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class ELTEngineProxyCluster
  extends ELTEngineAdapterBase {
  /**
   * Marks that no primary has been chosen yet. getActiveProxyAdapter waits while activeIndex holds
   * this value, and addAdapter applies defaultActiveProxy only in this state.
   */
  private static final int unsetActiveIndex = -1;
  /**
   * Set by close. It ends any wait in getActiveProxyAdapter, which then returns null because the
   * value is negative, so forwarding calls made while it is set go to their no-member fallback.
   */
  private static final int closedIndex = -2;

  /**
   * Read from the 'name' attribute. It is returned by getComponentName and getClusterName and
   * appears in log text, while log lines are attributed to the owning proxy's component name.
   */
  private String clusterName;
  /**
   * Name of the member to make primary automatically. It stays null until setDefaultActiveProxy is
   * called and is consulted only inside addAdapter.
   */
  private String defaultActiveProxy;
  /**
   * Milliseconds getActiveProxyAdapter waits for a primary. 0 means no limit and a negative value
   * means no wait; for example, 3000 gives callers up to three seconds before they see null.
   */
  private long reasonableFailoverTime;
  /**
   * Members in the order added. activeIndex points into this list, and this class only appends to
   * it, so an index once chosen keeps naming the same member.
   */
  private List adapters;
  /**
   * Index of the primary in adapters, or unsetActiveIndex or closedIndex. getActiveProxyAdapter,
   * setActiveProxy and close read and write it under this object's monitor, which their wait and
   * notifyAll calls depend on.
   */
  private int activeIndex;
  /**
   * Owning proxy; in this class it is used only for its component name in log messages.
   */
  private ELTEngineProxy engineProxy;

  ELTEngineProxyCluster(final ELTEngineProxy proxy,
                        final XMLData props) {
    // Starts with no primary and an empty member list. Members and the primary are supplied
    // afterwards through addAdapter, setDefaultActiveProxy and setActiveProxy.
    engineProxy = proxy;
    activeIndex = unsetActiveIndex;
    clusterName = props.getAttributeStringValue("name");
    // A missing attribute gives 0, so by default callers block in getActiveProxyAdapter until a
    // primary is chosen or the cluster is closed.
    reasonableFailoverTime = props.getAttributeLongValue("reasonableClusterFailoverTime",
                                                         0L);
    // The argument is only the initial capacity; the list grows as addAdapter appends.
    adapters = new ArrayList(10);
  }

  /**
   * Synchronized because notifyAll must be called while holding the monitor that waiters in
   * getActiveProxyAdapter wait on, and so the marker write is seen by them when they wake.
   */
  synchronized final void close() {
    for (IELTEngineAdapter adapter : (List<IELTEngineAdapter>) adapters) {
    }
    // Setting the closed marker and notifying releases each thread waiting in
    // getActiveProxyAdapter. They then receive null and end up in the no-member fallback of the
    // method they came from.
    activeIndex = closedIndex;
    this.notifyAll();
  }

  @Override
  public String getAdapterKind() {
    // May block in getActiveProxyAdapter until a primary is chosen. Null comes back when the
    // cluster is closed or the wait ran out.
    final IELTEngineAdapter engine = getActiveProxyAdapter();
    return null == engine ? null : engine.getAdapterKind();
  }

  @Override
  public final void connect(final UserTicket user,
                            final ELTConnectionName name) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTInvalidLogonException {
    // Retry pattern shared by the forwarding methods. ELTConnectionUnavailableException from the
    // current primary is rethrown unless a primary changed meanwhile, which then gets the next
    // attempt. The loop ends on success, on any other exception (which propagates), on that
    // rethrow, or when getActiveProxyAdapter returns null.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      // The member is called outside this object's monitor, because getActiveProxyAdapter has
      // already returned. A slow member therefore does not block setActiveProxy or close while
      // this call runs.
      try {
        engine.connect(user, name);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    // Reached only when getActiveProxyAdapter returned null. Unlike the other connect overload and
    // most forwarding methods, this one reports the connection as unknown rather than unavailable.
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});

    throw new ELTConnectionUnknownException(name.getName());
  }

  @Override
  public final void connect(final UserTicket user,
                            final ELTConnectionName name,
                            final Object action) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTInvalidLogonException {
    // Same failover loop as connect without an action. The action object is passed unchanged to
    // each primary that is tried.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.connect(user, name, action);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    // The fallback here reports the connection as unavailable, where the two-argument connect
    // reports it as unknown.
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final void disconnect(final UserTicket user,
                               final ELTConnectionName name,
                               final String text) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Example trace: member A is primary and throws unavailable. If setActiveProxy has already
    // moved the primary to B, throwUnlessFailedOver returns and the loop calls disconnect on B
    // with the same text. If A is still primary, A's exception reaches the caller.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.disconnect(user, name, text);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final void forceDisconnect(final UserTicket user,
                                    final ELTConnectionName name) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Exceptions other than unavailable, such as ELTConnectionUnknownException or
    // SecurityException, are not caught, so they reach the caller from the first member that
    // raises them.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.forceDisconnect(user, name);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final void resetConnection(final UserTicket user,
                                    final ELTConnectionName name) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      ELTNotConnectedException, com.zalrizo.security.SecurityException {
    // ELTNotConnectedException from the primary is not caught and propagates at once. Only the
    // unavailable exception can lead to a further attempt on another member.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.resetConnection(user, name);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final boolean pingConnection(final UserTicket user,
                                      final ELTConnectionName name,
                                      final int timeout) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The timeout is passed only to the member. Time spent in getActiveProxyAdapter waiting for a
    // primary comes on top of it and is not deducted.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.pingConnection(user, name, timeout);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final boolean isConnected(final UserTicket user,
                                   final ELTConnectionName name) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The answer comes from whichever member was primary at the successful attempt, so after a
    // failover it reflects the new primary.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.isConnected(user, name);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int sendAdminMessage(final UserTicket user,
                                    final ELTConnectionName name,
                                    final Object msg) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTNotConnectedException,
      ELTInvalidMessageException, PersistentStorageException {
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        // Another attempt goes only to a primary that replaced the one that just failed.
        return engine.sendAdminMessage(user, name, msg);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    // ELTInvalidMessageException, ELTNotConnectedException and PersistentStorageException
    // propagate from the first member that raises them; they never lead to another attempt.
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int resendMessages(final UserTicket user,
                                  final ELTConnectionName name,
                                  final Date from,
                                  final Date to,
                                  final ELTMessageBoolExpr filter) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTNotConnectedException,
      PersistentStorageException {
    // from, to and filter are passed unchanged to each primary tried. Nothing here checks their
    // order or whether they are null.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.resendMessages(user, name, from, to, filter);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessages(final UserTicket user,
                                             final ELTConnectionName name,
                                             final Date from,
                                             final Date to,
                                             final ELTMessageBoolExpr filter,
                                             final boolean forApplication) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, PersistentStorageException {
    // First of six retrieveMessages overloads. Each uses the same loop and differs only in which
    // selection arguments it forwards; this one selects by time range.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessages(user, name, from, to,
                                       filter, forApplication);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessages(final UserTicket user,
                                             final ELTConnectionName name,
                                             final int direction,
                                             final Date from,
                                             final Date to,
                                             final ELTMessageBoolExpr filter,
                                             final boolean forApplication) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, PersistentStorageException {
    // Adds a direction to the time-range selection. The int is not checked here and reaches the
    // member as given.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessages(user, name, direction, from,
                                       to, filter, forApplication);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessages(final UserTicket user,
                                             final ELTConnectionName name,
                                             final int direction,
                                             final int startId,
                                             final int endId,
                                             final ELTMessageBoolExpr filter,
                                             final boolean forApplication) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, PersistentStorageException {
    // Selects by id range. startId and endId are forwarded as given, so any checking of the range
    // is left to the member.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessages(user, name, direction,
                                       startId, endId, filter,
                                       forApplication);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessages(final UserTicket user,
                                             final ELTConnectionName name,
                                             final int direction,
                                             final int startId,
                                             final int endId,
                                             final String dbQuery,
                                             final ELTMessageBoolExpr filter,
                                             final boolean forApplication) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, PersistentStorageException {
    // Like the id-range overload, but the dbQuery string is also forwarded as is; the cluster only
    // decides which member answers.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessages(user, name, direction,
                                       startId, endId, dbQuery,
                                       filter, forApplication);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessages(final UserTicket user,
                                             final ELTConnectionName name,
                                             final int direction,
                                             final int[] startIds,
                                             final ELTMessageBoolExpr filter,
                                             final boolean forApplication) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // The startIds array reference is passed on, so a retry after failover hands the same array to
    // the new primary.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessages(user, name, direction, startIds,
                                       filter, forApplication);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessages(final UserTicket user,
                                             final ELTConnectionName name,
                                             final int direction,
                                             final ELTMessageBoolExpr filter,
                                             final ELTMessageBoolExpr secondFilter,
                                             final boolean forApplication) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // Forwards the two filter expressions in the order received, so swapping them at a call site
    // changes what the member receives.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessages(user, name, direction, filter,
                                       secondFilter, forApplication);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessageChain(final UserTicket user,
                                                 final ELTConnectionName name,
                                                 final int[] fieldIds,
                                                 final String[] values,
                                                 final String dbQuery,
                                                 final boolean forApplication) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // fieldIds and values are forwarded as two separate arrays; this code does not check that
    // their lengths match.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessageChain(user, name, fieldIds, values, dbQuery,
                                           forApplication);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTMessage[] retrieveMessagesForResend(final UserTicket user,
      final ELTConnectionName name,
      final int startId,
      final int endId,
      final ELTMessageBoolExpr inMemoryMessageFilter) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // The id range and the in-memory filter go to the member unchanged; any filtering happens
    // there.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessagesForResend(user, name, startId, endId,
                                                inMemoryMessageFilter);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final Object[][] retrieveMessageLogData(final UserTicket user,
                                                 final ELTConnectionName name,
                                                 final int direction,
                                                 final String selectExpr,
                                                 final String whereExpr,
                                                 final String orderExpr) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // selectExpr, whereExpr and orderExpr reach the member as given. The cluster only picks which
    // member answers.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.retrieveMessageLogData(user, name, direction, selectExpr, whereExpr,
                                             orderExpr);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public IELTMessageLogIterator getMessages(IELTEngine.RetrievingSettings settings) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // All query details travel inside settings, so the cluster reads settings only on the fallback
    // path, to name the connection in the log and the exception.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getMessages(settings);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ",
        settings.getConnectionName(),
        " because there are no active members for cluster ", clusterName});
    // settings.getConnectionName() must be non-null here, because its name is taken for the
    // exception.
    throw new ELTConnectionUnavailableException(settings.getConnectionName().
                                                getName(), null);
  }

  @Override
  public final int updateMessageLogData(final UserTicket user,
                                        final ELTConnectionName name,
                                        final int direction,
                                        final String setClause,
                                        final String whereClause) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // Returns whatever int the member returns. A retry after failover applies the update on the
    // new primary only.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.updateMessageLogData(user, name, direction, setClause, whereClause);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int insertMessageLogData(final UserTicket user,
                                        final ELTConnectionName name,
                                        final Object[] messageLogData) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // The messageLogData array is forwarded unchanged to whichever primary handles the call.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.insertMessageLogData(user, name, messageLogData);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int deleteMessageLogData(final UserTicket user,
                                        final ELTConnectionName name,
                                        final int direction,
                                        final String whereClause) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // A delete that fails with unavailable while its member is still primary is rethrown and not
    // tried on any other member.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.deleteMessageLogData(user, name, direction, whereClause);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final ELTConnectionState getConnectionState(final UserTicket user,
      final ELTConnectionName name) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The state reported is the current primary's. After a failover between attempts, it comes
    // from the new member.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getConnectionState(user, name);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int[] getMessageIds(final UserTicket user,
                                   final ELTConnectionName name,
                                   final int msgSeqNum,
                                   final boolean isOutgoing) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // msgSeqNum and isOutgoing are forwarded unchanged, and the member's array is returned as is.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getMessageIds(user, name, msgSeqNum, isOutgoing);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int getLastRoutedMessageId(final UserTicket user,
                                          final ELTConnectionName name,
                                          final int messageIdBase) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // messageIdBase goes to the primary unchanged. The result is that member's answer, not a value
    // combined across members.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getLastRoutedMessageId(user, name, messageIdBase);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int getLastSentAppMessageId(final UserTicket user,
                                           final ELTConnectionName name,
                                           final String origConnName) throws
      ELTConnectionUnknownException,
      ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException,
      PersistentStorageException {
    // origConnName is forwarded unchanged, and the id returned is whatever the current primary
    // reports.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getLastSentAppMessageId(user, name, origConnName);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final void setMessagePreprocessor(final UserTicket user,
                                           final ELTConnectionName name,
                                           final String text) {
    // No failover loop here: a single attempt goes to the current primary. Without a primary, the
    // call only logs and returns.
    final IELTEngineAdapter engine = getActiveProxyAdapter();
    if (null != engine) {
      engine.setMessagePreprocessor(user, name, text);
    }
    else {
      ELTSystem.getLogFacility().error().write(
          0, new Object[]{engineProxy.
          getComponentName(), " is unable to access connectionName ", name,
          " because there are no active members for cluster ", clusterName});
    }
  }

  @Override
  public final String getComponentName() {
    // Reports the cluster's configured name, not the name of any member.
    return clusterName;
  }

  public final void setComponentProperties(final UserTicket user,
                                           final XMLData props) {
  }

  @Override
  public final XMLData getDefaultConnectionProperties(final UserTicket user,
      final String name) {
    return null;
  }

  @Override
  public final XMLData getConnectionProperties(final UserTicket user,
                                               final ELTConnectionName name) {
    // Single attempt, as in setMessagePreprocessor. With no primary it logs and returns null.
    final IELTEngineAdapter engine = getActiveProxyAdapter();
    if (null != engine) {
      return engine.getConnectionProperties(user, name);
    }
    else {
      ELTSystem.getLogFacility().error().write(
          0, new Object[]{engineProxy.
          getComponentName(), " is unable to access connectionName ", name,
          " because there are no active members for cluster ", clusterName});
    }
    return null;
  }

  @Override
  public final XMLData[] getMultipleConnectionProperties(final UserTicket user,
      final ELTConnectionName[] names) {
    // One call on the primary covers all the names. The error text names the operation instead of
    // a connection, since several names may be involved.
    final IELTEngineAdapter engine = getActiveProxyAdapter();
    if (null != engine) {
      return engine.getMultipleConnectionProperties(user, names);
    }
    else {
      ELTSystem.getLogFacility().error().write(
          0, new Object[]{engineProxy.
          getComponentName(),
          " is unable to execute getMultipleConnectionProperties() because there are no active members for cluster ",
          clusterName});
    }
    return null;
  }

  @Override
  public final void setConnectionProperties(final UserTicket user,
                                            final ELTConnectionName name,
                                            final XMLData props) {
    // props are applied on the current primary only. This method makes no call to the other
    // members.
    final IELTEngineAdapter engine = getActiveProxyAdapter();
    if (null != engine) {
      engine.setConnectionProperties(user, name, props);
    }
    else {
      ELTSystem.getLogFacility().error().write(
          0, new Object[]{engineProxy.
          getComponentName(), " is unable to access connectionName ", name,
          " because there are no active members for cluster ", clusterName});
    }
  }

  @Override
  public final int sendMessage(final UserTicket user,
                               final ELTConnectionName name,
                               final Object msg) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTNotConnectedException,
      ELTInvalidMessageException, PersistentStorageException {
    // On failover the same msg object is handed to the new primary. The old primary's attempt
    // ended in the unavailable exception, so no send result from it reaches the caller.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.sendMessage(user, name, msg);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int[] sendMultipleMessages(final UserTicket user,
                                          final ELTConnectionName name,
                                          final Object[] msgs) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTSendMessagesException {
    // The whole batch goes to one member. ELTSendMessagesException from that member propagates
    // without a failover attempt.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.sendMultipleMessages(user, name, msgs);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int[] sendMultipleMessages(final UserTicket user,
                                          final List<ELTEngineRequest> msgs) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTSendMessagesException {
    // List-based batch sending is refused outright. Callers must use the overload that takes a
    // connection name and an array.
    throw new IllegalStateException(
        "THIS METHOD SHOULD NEVER BE CALLED ON THIS OBJECT");
  }

  @Override
  public final int postInternalMessage(final UserTicket user,
                                       final ELTConnectionName name,
                                       final Object msg) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTInvalidMessageException,
      PersistentStorageException {
    // Same loop as sendMessage. ELTInvalidMessageException and PersistentStorageException pass
    // straight through.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.postInternalMessage(user, name, msg);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int[] postMultipleInternalMessages(final UserTicket user,
      final ELTConnectionName name,
      final Object[] msgs) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTSendMessagesException {
    // The array batch goes whole to one primary, and a retry after failover resends the whole
    // array to the new one.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.postMultipleInternalMessages(user, name, msgs);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(), " is unable to access connectionName ", name,
        " because there are no active members for cluster ", clusterName});
    throw new ELTConnectionUnavailableException(name.getName(), null);
  }

  @Override
  public final int[] postMultipleInternalMessages(final UserTicket user,
      final List<ELTEngineRequest> msgs) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException, ELTSendMessagesException {
    // Unlike the list-based sendMultipleMessages, this list form is forwarded with the usual
    // failover loop.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.postMultipleInternalMessages(user, msgs);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the postMultipleInternalMessages because there are no active members for cluster ",
        clusterName});
    // This fallback returns null rather than throwing, so callers of this overload must check for
    // a null result.
    return null;
  }

  @Override
  public void putOnHold(final UserTicket ticket,
                        final ELTConnectionName connection,
                        final String reason) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // With no primary this logs and returns without throwing, unlike getHoldReason and isOnHold.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.putOnHold(ticket, connection, reason);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the putOnHold because there are no active members for cluster ",
        clusterName});
  }

  @Override
  public String getHoldReason(final UserTicket ticket,
                              final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Returns the member's reason string. The fallback throws unavailable built from
    // connection.getName(), so connection must be non-null there.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getHoldReason(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the getHoldReason because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  @Override
  public void removeFromHold(final UserTicket ticket,
                             final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Same log-only fallback as putOnHold: with no primary the call returns normally.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.removeFromHold(ticket, connection);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the removeFromHold because there are no active members for cluster ",
        clusterName});
  }

  @Override
  public boolean isOnHold(final UserTicket ticket,
                          final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The boolean comes from the current primary; with none, the call throws rather than answering
    // false.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.isOnHold(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the isOnHold because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  /**
   * sets stand-by mode for specified connection
   * @param ticket UserTicket
   * @param connection ELTConnectionName
   * @param isStandby boolean
   * @return boolean
   * @throws ELTConnectionUnknownException
   * @throws ELTConnectionUnavailableException
   * @throws com.zalrizo.security.SecurityException
   */
  @Override
  public boolean setStandbyMode(final UserTicket ticket,
                                final ELTConnectionName connection,
                                final boolean isStandby) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The boolean is passed straight back from the member. A failover attempt sets the mode on the
    // new primary only.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.setStandbyMode(ticket, connection, isStandby);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the setStandbyMode because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  /**
   * gets stand-by mode of specified connection
   * @param ticket UserTicket
   * @param connection ELTConnectionName
   * @return boolean
   * @throws ELTConnectionUnknownException
   * @throws ELTConnectionUnavailableException
   * @throws com.zalrizo.security.SecurityException
   */
  @Override
  public boolean getStandbyMode(final UserTicket ticket,
                                final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Reads the mode from the current primary, so after a failover between attempts it reflects
    // the new member.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getStandbyMode(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the getStandbyMode because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  @Override
  public boolean setMaintenanceMode(final UserTicket ticket,
                                    final ELTConnectionName connection,
                                    final boolean state,
                                    final String reason) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // state and reason are forwarded together. With no primary this throws, unlike putOnHold and
    // mute, which only log.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.setMaintenanceMode(ticket, connection, state, reason);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the setMaintenanceMode because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  @Override
  public boolean isMaintenanceMode(final UserTicket ticket,
                                   final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Answer comes from the current primary; with none, the call throws unavailable instead of
    // returning false.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.isMaintenanceMode(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the getMaintenanceMode because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  @Override
  public String getMaintenanceReason(final UserTicket ticket,
                                     final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The reason string is the current primary's; with no primary the fallback throws unavailable.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getMaintenanceReason(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the getMaintenanceReason because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  @Override
  public void startFilteredPublishing(final UserTicket ticket,
                                      final ELTConnectionName connection,
                                      final IELTMessageFilter filter) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Although void, this method throws in its fallback, unlike putOnHold, removeFromHold, mute
    // and unmute.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.startFilteredPublishing(ticket, connection, filter);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the startFilteredPublishing because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  @Override
  public int getSendingQueueCurrentSize(final UserTicket ticket,
                                        final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The size is the one the primary member reports. Other members' queues are not consulted or
    // summed.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getSendingQueueCurrentSize(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the isOnHold because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  final String getClusterName() {
    // Same value as getComponentName.
    return clusterName;
  }

  final void addAdapter(final IELTEngineAdapter adapter) {
    // Example with default 'B': adding A calls setActiveProxy("B"), which finds no match, logs a
    // warning and leaves the primary unset. Adding B makes index 1 primary and wakes waiters.
    // Adding C skips the default, since a primary already exists.
    ELTSystem.getLogFacility().info().write(2,
        new Object[]{"FaultToleranceCluster", " '", clusterName,
        "' includes an adapter to ", "EngineProxy", " '",
        adapter.getComponentName(), "'."});
    adapters.add(adapter);
    // The check is for -1 only. After close (-2) adding members does not re-select the default,
    // and with no default set nothing is chosen here.
    if ( (-1 == activeIndex) && (null != defaultActiveProxy)) {
      setActiveProxy(defaultActiveProxy);
    }
  }

  final IELTEngineAdapter getAdapterWithName(final String name) {
    // Searches from the end, so with duplicate names the most recently added member is returned;
    // null when none matches.
    for (int i = adapters.size() - 1; i >= 0; i--) {
      final IELTEngineAdapter adapter = (IELTEngineAdapter) adapters.get(i);
      if (adapter.getComponentName().equals(name)) {
        return adapter;
      }
    }
    return null;
  }

  final synchronized void setDefaultActiveProxy(final String name) {
    // Takes effect only on later addAdapter calls. Setting it after every member has been added
    // chooses no primary by itself.
    defaultActiveProxy = name;
  }

  final synchronized boolean setActiveProxy(final String name) {
    // Captures the current primary's name before the search, so the log can tell apart a first
    // choice, a repeat of the same name and a replacement.
    String active = -1 == activeIndex ? null :
        ( (IELTEngineAdapter) adapters.get(activeIndex)).getComponentName();
    // Backward search, as in getAdapterWithName: with duplicate names the last-added member
    // becomes primary.
    for (int i = adapters.size() - 1; i >= 0; i--) {
      final IELTEngineAdapter adapter = (IELTEngineAdapter) adapters.get(i);
      if (adapter.getComponentName().equals(name)) {
        activeIndex = i;
        if (null == active) {
          ELTSystem.getLogFacility().info().write(
              2, new Object[]{"EngineProxy",
              " '", engineProxy.getComponentName(), "' will set '", name,
              "' as the primary for ", "FaultToleranceCluster", " '",
              clusterName, "'."});
        }
        else if (active.equals(name)) {
          ELTSystem.getLogFacility().info().write(
              2,
              new Object[]{"EngineProxy", " '", engineProxy.getComponentName(),
              "' will continue to have '", name, "' as the primary for ",
              "FaultToleranceCluster", " '", clusterName, "'."});
        }
        else {
          ELTSystem.getLogFacility().info().write(
              2,
              new Object[]{"EngineProxy", " '", engineProxy.getComponentName(),
              "' will replace '", active, "' with '", name,
              "' as the primary for ", "FaultToleranceCluster", " '",
              clusterName, "'."});
        }
        // Wakes threads blocked in getActiveProxyAdapter so they pick up the primary. This also
        // happens when the name was already primary.
        this.notifyAll();
        return true;
      }
    }
    // An unknown name leaves activeIndex unchanged, so any previous primary stays in place, and no
    // waiter is notified.
    ELTSystem.getLogFacility().warning().write(
        2,
        new Object[]{"EngineProxy", " '", engineProxy.getComponentName(),
        "' is unable set '", name, "' as the primary for ",
        "FaultToleranceCluster", " '", clusterName,
        "' because it does not have an adapter by that name."});
    return false;
  }

  /**
   * Called when engine reported the connection unavailable: rethrows exc if engine is still the
   * primary, so a failed primary is not tried again at once; a new primary gets the next attempt.
   */
  private void throwUnlessFailedOver(final IELTEngineAdapter engine,
                                     final ELTConnectionUnavailableException exc) throws
      ELTConnectionUnavailableException {
    // Compares by reference against the current primary. After close, getActiveProxyAdapter
    // returns null, which differs from the non-null engine, so the exception is dropped and the
    // caller's loop ends in its fallback.
    if (engine == getActiveProxyAdapter()) {
      throw exc;
    }
  }

  /**
   * Waits until a primary adapter is chosen or the cluster is closed; a
   * failover time of zero waits without limit, a negative one does not wait.
   */
  final synchronized IELTEngineAdapter getActiveProxyAdapter() {
    // The outer test skips the timing setup when a primary already exists or waiting is turned off
    // by a negative time.
    if ( (unsetActiveIndex == activeIndex) &&
        (closedIndex != activeIndex) &&
        (0 <= reasonableFailoverTime)) {
      final long start = System.currentTimeMillis();
      long elapsed = 0;
      // Re-checks after each wake-up, so a spurious wake-up or an interrupt only leads to another
      // wait. It exits once a primary is set, the cluster is closed, or a positive limit is used
      // up.
      while ( (unsetActiveIndex == activeIndex) &&
             (closedIndex != activeIndex) &&
             (0 == reasonableFailoverTime || elapsed < reasonableFailoverTime)) {
        try {
          // wait releases the monitor, so setActiveProxy and close can run meanwhile. With a limit
          // of 0 this is wait(0), which waits until notified.
          this.wait(reasonableFailoverTime - elapsed);
        }
        catch (final InterruptedException ignore) {}
        // elapsed stays 0 when the limit is 0, so each pass again waits without limit. Example:
        // limit 5000, woken at 1200 ms with still no primary, elapsed becomes 1200 and the next
        // wait is 3800 ms.
        elapsed = 0 < reasonableFailoverTime ?
            (System.currentTimeMillis() - start) :
            0L;
      }
    }
    // Both -1 and -2 map to null, so callers cannot tell a timed-out wait from a closed cluster.
    return 0 > activeIndex ? null :
        (IELTEngineAdapter) adapters.get(activeIndex);
  }


  @Override
  public void mute(final UserTicket ticket,
                                    final ELTConnectionName connection,
                                    final String reason) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Same log-only fallback as putOnHold: with no primary the call returns normally and the
    // caller gets no exception.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.mute(ticket, connection, reason);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the mute because there are no active members for cluster ",
        clusterName});
  }

  @Override
  public String getMuteReason(final UserTicket ticket,
                                     final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Returns the primary's mute reason; with no primary the fallback throws unavailable rather
    // than returning null.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.getMuteReason(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the getMuteReason because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

  @Override
  public void unmute(final UserTicket ticket,
                                    final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // Like mute, the fallback only logs, so an unmute with no primary returns normally.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        engine.unmute(ticket, connection);
        return;
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the unmute because there are no active members for cluster ",
        clusterName});
  }

  @Override
  public boolean isMuted(final UserTicket ticket,
                                   final ELTConnectionName connection) throws
      ELTConnectionUnknownException, ELTConnectionUnavailableException,
      com.zalrizo.security.SecurityException {
    // The answer comes from the current primary. The fallback throws unavailable, as isOnHold
    // does.
    for (IELTEngineAdapter engine = getActiveProxyAdapter(); null != engine;
                 engine = getActiveProxyAdapter()) {
      try {
        return engine.isMuted(ticket, connection);
      }
      catch (final ELTConnectionUnavailableException exc) { throwUnlessFailedOver(engine, exc); }
    }
    ELTSystem.getLogFacility().error().write(
        0, new Object[]{engineProxy.
        getComponentName(),
        " is unable to execute the isMuted because there are no active members for cluster ",
        clusterName});
    throw new ELTConnectionUnavailableException(connection.getName(), null);
  }

}
