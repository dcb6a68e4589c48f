/*
 * Wraps another IAppAdmin and forwards every call to it, while keeping a local cache of
 * ComponentOperatorData keyed by operator handle. The cache is filled when operators are
 * registered or recovered through this proxy, or on the first lookup of a handle, and entries are
 * dropped on unregistration. When a default JMS topic session exists, the proxy also subscribes to
 * the app-admin topic at construction and refreshes or removes entries as registration and
 * unregistration events arrive. Only getComponentOperatorData reads the cache; the other queries
 * go straight to the delegate.
 */
package com.zalrizo.appadmin;

import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentRegisteredEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class AppAdminProxy implements IAppAdmin, MessageListener {
    /**
     * The delegate is assigned before subscribing because onMessage uses it and may run as soon as
     * the listener is set.
     */
    public AppAdminProxy(IAppAdmin delegate, String name) {
        this.delegate = delegate;
        initializeSubscriber();
    }

    private IAppAdmin delegate;
    public XMLData registerComponentOperator(IComponentOperator componentOperator, XMLData componentOperatorData) throws CannotConnectException {
        // The delegate is called first, so a CannotConnectException leaves the cache unchanged.
        XMLData data = delegate.registerComponentOperator(componentOperator, componentOperatorData);
        // The cached entry is built from the caller's data, not the returned XMLData; only the
        // numeric id comes from the result's numericid attribute, and the entry is stored under
        // the handle that ComponentOperatorData reports.
        ComponentOperatorData componentOperatorDataForMap = new ComponentOperatorData(componentOperatorData);
        componentOperatorDataForMap.setNumericId(data.getAttributeIntegerValue("numericid"));
        componentOperatorDataMap.put(componentOperatorDataForMap.getHandle(), componentOperatorDataForMap);
        return data;
    }

    public XMLData recoverComponentOperator(IComponentOperator componentOperator, XMLData componentOperatorData) throws CannotConnectException {
        // Cached the same way as in registration, so a recovered operator's data is served from
        // the cache afterwards.
        XMLData data = delegate.recoverComponentOperator(componentOperator, componentOperatorData);
        ComponentOperatorData componentOperatorDataForMap = new ComponentOperatorData(componentOperatorData);
        componentOperatorDataForMap.setNumericId(data.getAttributeIntegerValue("numericid"));
        componentOperatorDataMap.put(componentOperatorDataForMap.getHandle(), componentOperatorDataForMap);
        return data;
    }

    public void unregisterComponentOperator(String componentOperatorHandle) throws CannotConnectException {
        delegate.unregisterComponentOperator(componentOperatorHandle);
        // Removed only after the delegate succeeds; if the delegate throws, the cached entry
        // stays.
        componentOperatorDataMap.remove(componentOperatorHandle);
    }

    public IComponentOperator getComponentOperator(String componentOperatorHandle) throws CannotConnectException, OperatorNotFoundException {
        return delegate.getComponentOperator(componentOperatorHandle);
    }

    public String[] getComponentOperatorList() throws CannotConnectException {
        return delegate.getComponentOperatorList();
    }

    public ComponentOperatorData[] getComponentOperatorDataList() throws CannotConnectException {
        // Not cached: the list always comes from the delegate.
        return delegate.getComponentOperatorDataList();
    }

    public ComponentOperatorData getComponentOperatorData(String componentOperatorHandle) throws CannotConnectException, OperatorNotFoundException {
        ComponentOperatorData data = null;
        // On a cache hit the stored object is returned without contacting the delegate; on a miss
        // the delegate's answer is stored, and if the delegate throws nothing is cached.
        if (componentOperatorDataMap.containsKey(componentOperatorHandle)) {
            data = (ComponentOperatorData)componentOperatorDataMap.get(componentOperatorHandle);
        } else {
            data = delegate.getComponentOperatorData(componentOperatorHandle);
            componentOperatorDataMap.put(componentOperatorHandle, data);
        }
        return data;
    }

    public ComponentReadyState[] getComponentReadyStateList() throws CannotConnectException {
        return delegate.getComponentReadyStateList();
    }

    public String getComponentOperatorHandle(int id) throws CannotConnectException, OperatorNotFoundException {
        return delegate.getComponentOperatorHandle(id);
    }

    public long getServerTime() throws CannotConnectException {
        return delegate.getServerTime();
    }

    public void notifyComponentOperatorIsReady(String handle, XMLData xmlData) throws CannotConnectException {
        delegate.notifyComponentOperatorIsReady(handle, xmlData);
    }

    public void notifyComponentOperatorIsUnavailable(String handle) throws CannotConnectException {
        delegate.notifyComponentOperatorIsUnavailable(handle);
    }

    public int forcePingComponents() throws CannotConnectException {
        return delegate.forcePingComponents();
    }

    /**
     * Synchronized with itself only; the register and lookup methods touch the same map, which
     * is itself synchronized.
     */
    public synchronized void onMessage(Message message) {
        try {
            Object obj = null;
            // With the ES topic provider the message itself is the event; otherwise the event
            // travels as the ObjectMessage payload.
            if (GlobalSystem.isTopicProviderES()) {
                obj = message;
            } else {
                obj = ((ObjectMessage) message).getObject();
            }
            if (obj instanceof ComponentRegisteredEvent) {
                ComponentRegisteredEvent event = (ComponentRegisteredEvent)obj;
                try
                {
                    // The entry is refreshed from the delegate rather than built from the event,
                    // so it matches what the delegate reports.
                    ComponentOperatorData data = delegate.getComponentOperatorData(event.getHandle());
                    componentOperatorDataMap.put(event.getHandle(), data);
                }
                catch (Exception e) {
                    // If the refresh fails the entry is dropped, so the next
                    // getComponentOperatorData call asks the delegate again instead of returning
                    // old data.
                    componentOperatorDataMap.remove(event.getHandle());
                }
            } else if (obj instanceof ComponentUnregisteredEvent) {
                // An unregistration event only drops the cached entry; objects of any other type
                // fall through and are ignored.
                ComponentUnregisteredEvent event = (ComponentUnregisteredEvent)obj;
                try {
                    componentOperatorDataMap.remove(event.getHandle());
                } catch (Exception e) {
                }
            }
        } catch (JMSException exc) {
            // JMS errors, such as failing to read the payload, are logged and the message is
            // otherwise ignored.
            GlobalSystem.getLogFacility().error().write(exc);
            // do nothing
        }
    }

    protected void initializeSubscriber() {
        // Subscribes at most once; when no default topic session exists, the cache is updated only
        // by calls made through this proxy.
        if (null == subscriber) {
            TopicSession topicSession = GlobalSystem.getDefaultTopicSession();
            if (null != topicSession) {
                try {
                    Topic topic = topicSession.createTopic(AppAdminJMSUtil.getAppAdminDestination());
                    // A JMSException here is logged and does not reach the constructor, so the
                    // proxy still works without event updates.
                    subscriber = topicSession.createSubscriber(topic);
                    subscriber.setMessageListener(this);
                } catch (JMSException exc) {
                    GlobalSystem.getLogFacility().error().write(exc);
                    // do nothing
                }
            }

        }
    }

    /**
     * Keyed by operator handle and shared between callers of the proxy and the JMS listener.
     */
    private Map componentOperatorDataMap = Collections.synchronizedMap(new HashMap());
    private TopicSubscriber subscriber;
    private String name;

}
