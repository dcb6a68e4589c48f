package com.zalrizo.eltrader.engine;

import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.methodinvoke.JMSInvokeTimeoutException;
import com.zalrizo.jms.methodinvoke.JMSObjectReference;
import com.zalrizo.jms.methodinvoke.topic.JMSTopicMethodInvocationSender;
import com.zalrizo.util.GlobalSystem;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Controls engine proxies by invoking their methods through JMS topics, either on a
 * single proxy or broadcast to all of them.
 */
public class ELTEngineProxyController {
  /**
   * Constructs this object bound to the system topic connection.
   *
   * @throws JMSException if a JMS error occurs.
   */
  public ELTEngineProxyController() throws JMSException {
    // Every controller built this way gets its own session on the shared system connection, and
    // close() releases that session together with its sender and publisher.
    this(ELTSystem.getTopicConnection());
  }

  /**
   * Constructs this object bound to provided connection.
   *
   * @param connection a {@link javax.jms.TopicConnection TopicConnection} to create
   *                   session on.
   * @throws JMSException if a JMS error occurs.
   */
  public ELTEngineProxyController(TopicConnection connection) throws JMSException {
    // The session is created before delegating because a constructor call to this(...) must come
    // first; createSession also initializes event service sessions.
    this(createSession(connection));
    ownsSession = true;
  }

  /**
   * Constructs this object with provided session.
   *
   * @param session a {@link javax.jms.TopicSession TopicSession} to use.
   * @throws JMSException if a JMS error occurs.
   */
  public ELTEngineProxyController(TopicSession session) throws JMSException {

    // The sender is bound to this session, so all invocations from this object share it and must
    // respect its threading rules.
    sender = ELTSystem.getTopicMethodInvocationRouter().createMethodInvocationSender(session);
    this.session = session;

    // The broadcast topic name is built from the "engineProxyController" builder with no
    // arguments, so every controller resolves the same topic.
    Topic broadcastTopic = session.createTopic(JMSSystem.getDestinationNameBuilderManager().getDestinationNameBuilder(
      "engineProxyController").buildDestinationName((Object[]) null));

    // event service sessions get a publisher on the broadcast topic
    if (session instanceof ESSession) {
      // Only event service sessions get a publisher; for other sessions publisher stays null and
      // close() skips it.
      publisher = session.createPublisher(broadcastTopic);
    }

    // Broadcast calls target this topic reference rather than a single proxy, so every proxy
    // listening on it receives them.
    broadcastReference = new JMSObjectReference(broadcastTopic);
  }

  /**
   * Closes all JMS resources held by this object.
   */
  public void close() {
    // If closing the publisher throws, sender.close() is skipped; the exception is logged and not
    // rethrown.
    try {
      if (null != publisher) {
        publisher.close();
      }
      sender.close();
      if (ownsSession) {
        session.close();
      }
    } catch (JMSException exception) {
      ELTSystem.getLogFacility().error().write(exception);
    }
  }

  /**
   * Broadcasts a reinitialize request to all engines asynchronously.
   */
  public void broadcastReinitialize() {
    try {
      // Fire and forget: no reply is awaited, so failures on remote engines are never seen here,
      // only local JMS errors.
      sender.invokeAsynchronousMethod(broadcastReference, "reinitialize", reinitializeParamTypes, new Serializable[0]);
    } catch (JMSException e) {
      ELTSystem.getLogFacility().error().write(e);
    }
  }

  /**
   * Broadcasts metadata reload request to all engines asynchronously.
   */
  public void broadcastReloadMetadata() {
    try {
      sender.invokeAsynchronousMethod(broadcastReference, "reloadMetadata", reloadMetadataParamTypes, new Serializable[0]);
    } catch (JMSException exception) {
      ELTSystem.getLogFacility().error().write(exception);
    }
  }

  /**
   * Activates the remote proxy described by the given configuration, retrying after each
   * timed-out attempt until the reasonable proxy activation time has elapsed.
   *
   * @param proxyConfig the specification of the proxy to activate.
   * @param reason      the argument passed to the remote activation.
   */
  public void activate(ELTEngineProxyConfig proxyConfig, String reason)
    throws JMSInvokeTimeoutException, Throwable {
    // A negative numeric id means no process existence check is done before each attempt; this
    // only warns and still proceeds.
    if (proxyConfig.getProcessNumericId() < 0) {
      ELTSystem.getLogFacility().warning().write("Process numeric ID is not used for " + proxyConfig.getProcessHandle());
    }

    try {
      // The overall deadline is measured from here, so time spent in the process check counts
      // toward it.
      long startTime = System.currentTimeMillis();
      for (; ;) {
        // if proxy works with the help of numeric id
        // check that process with such id exists
        if (proxyConfig.getProcessNumericId() >= 0) {
          try {
            // Checked again on every retry so that activation stops as soon as the target process
            // disappears.
            GlobalSystem.getAppAdmin().getComponentOperatorHandle(proxyConfig.getProcessNumericId());
          } catch (OperatorNotFoundException e) {
            throw new IllegalStateException("Unable to activate proxy " + proxyConfig.getProxyName() +
              " because of process with id " + proxyConfig.getProcessNumericId() + " and handle " + proxyConfig.getProcessHandle() + " is not found.");
          }
        }
        // try to activate remote proxy
        try {
          // Each attempt waits at most the per-attempt wait; a timeout falls through to the
          // deadline check and loops again.
          sender.invokeSynchronousMethod(proxyConfig.getRemoteReference(), "activate", activateParamTypes, new Serializable[]{reason},
            proxyConfig.getReasonableWaitPerProxyActivateAttempt());
          return;
        } catch (JMSInvokeTimeoutException e) {
          ELTSystem.getLogFacility().debug().write("Retrying to activate proxy " + proxyConfig.getProxyName());
          long currentTime = System.currentTimeMillis();
          // Deadline check runs only after a timed-out attempt. For example, with a 30000 ms total
          // and 10000 ms attempts, roughly three attempts run before giving up, and the last may
          // end past the total.
          if (proxyConfig.getReasonableProxyActivateTime() <= currentTime - startTime) {
            throw new IllegalStateException("Unable to activate proxy " + proxyConfig.getProxyName() +
              " in the allotted time of " + proxyConfig.getReasonableProxyActivateTime());
          }

        }
      }
    }  catch (JMSException exception) {
      // JMS errors are logged and rethrown; timeouts are handled by the loop, and the
      // IllegalStateException and any remote Throwable reach the caller.
      ELTSystem.getLogFacility().error().write(exception);
      throw exception;
    }
  }

  /**
   * Asynchronously requests deactivation of the remote proxy referenced by given proxy
   * configuration.
   *
   * @param proxyConfig the configuration of the proxy to deactivate.
   */
  public void deactivateAsynchronously(ELTEngineProxyConfig proxyConfig) {
    try {
      // Passing null types and arguments invokes the no-argument remote deactivate without waiting
      // for a reply.
      sender.invokeAsynchronousMethod(proxyConfig.getRemoteReference(), "deactivate", null, null);
    } catch (JMSException exception) {
      ELTSystem.getLogFacility().error().write(exception);
    }
  }

  /**
   * Deactivates remote proxy referenced by given proxy configuration, waiting at most
   * the reasonable proxy deactivation time.
   *
   * @param proxyConfig the configuration of the proxy to deactivate.
   */
  public void deactivate(ELTEngineProxyConfig proxyConfig) throws JMSInvokeTimeoutException, Throwable {
    try {
      // Waits at most the reasonable deactivation time; a timeout or remote failure propagates,
      // and JMS errors are logged and rethrown.
      sender.invokeSynchronousMethod(
              proxyConfig.getRemoteReference(),
              "deactivate",
              null,
              null,
              proxyConfig.getReasonableProxyDeactivateTime());
    } catch (JMSException exception) {
      ELTSystem.getLogFacility().error().write(exception);
      throw exception;
    }
  }

  /**
   * Broadcasts a proxy failover notification to all proxies asynchronously.
   *
   * @param failoverPoint the argument passed with the failover notification.
   */
  public void broadcastProxyFailover(String failoverPoint) {
    try {
      sender.invokeAsynchronousMethod(
              broadcastReference,
              "onProxyFailover",
              onProxyFailoverParamTypes,
              new Serializable[]{failoverPoint});
    } catch (JMSException exception) {
      ELTSystem.getLogFacility().error().write(exception);
    }
  }

  /**
   * Asks the proxy synchronously whether it is connected. Any failure is logged and
   * reported as <code>false</code>.
   *
   * @param proxyConfig the configuration of the proxy to ask.
   * @param methodName  the argument passed to the remote connection check.
   * @return the value returned by proxy, or <code>false</code> on failure.
   */
  public boolean isConnectionInUse(ELTEngineProxyConfig proxyConfig, String methodName) {
    // Any Throwable, including a timeout or a null reply failing to unbox, is logged and reported
    // as false.
    boolean result = false;
    try {
      result = (Boolean) sender.invokeSynchronousMethod(proxyConfig.getRemoteReference(),
        "isConnected", isConnectedParamTypes, new Serializable[]{methodName});
    } catch (Throwable t) {
      ELTSystem.getLogFacility().error().write(t);
    }

    return result;
  }

  private static final TopicSession createSession(TopicConnection connection) throws JMSException {
    // Non-transacted with automatic acknowledgement, so each invocation is sent immediately
    // without a commit.
    TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
    if (session instanceof ESSession) {
      ((ESSession) session).initialize("EngineProxyController session");
    }
    return session;
  }

  private static final Class[] reinitializeParamTypes = new Class[0];
  private static final Class[] reloadMetadataParamTypes = new Class[0];
  private static final Class[] activateParamTypes = {String.class};
  private static final Class[] onProxyFailoverParamTypes = {String.class};
  private static final Class[] isConnectedParamTypes = {String.class};
  private JMSTopicMethodInvocationSender sender;
  private JMSObjectReference broadcastReference;
  private TopicPublisher publisher;
  private TopicSession session;
  private boolean ownsSession;
}
