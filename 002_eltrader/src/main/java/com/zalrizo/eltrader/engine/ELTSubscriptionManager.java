package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionInfoEvent;
import com.zalrizo.eltrader.engine.esevent.ELTFilteredMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps direct subscriptions per connection and dispatches updates to the subscribers.
 */
class ELTSubscriptionManager
{
    /**
     *<code>SubscriptionKind</code> is an enumeration that defines subscription types.
     */
    private enum SubscriptionKind
    {
        /**
         * Ordinals index the array returned by getSubscribersCount, so reordering these changes
         * its meaning.
         */
        ADMIN_MSGS,
        APP_MSGS,
        CONN_INFOS
    }

    /**
     * Visitor of all registered subscriptions.
     */
    public static abstract class SubscriptionVisitor
    {
        public abstract void visit(IEventListener subscriber, String connectionName, boolean adminMsgs,
                                   boolean appMsgs, boolean connInfos);
    }

    /**
     * <code>SubscriptionKey</code> is a subscription key that is used to store and obtain subscribers with filters
     * (since the same subscribers with different filters are different keys).
     */
    private static final class SubscriptionKey
    {
        private final IEventListener listener;
        private final IELTMessageFilter filter;

        SubscriptionKey(IEventListener listener, IELTMessageFilter filter)
        {
            this.listener = listener;
            this.filter = filter;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof SubscriptionKey))
            {
                return false;
            }
            SubscriptionKey other = (SubscriptionKey) obj;
            // The same listener with a different filter is a separate subscription and gets each
            // event separately.
            return listener.equals(other.listener) &&
                   (filter == null ? other.filter == null : filter.equals(other.filter));
        }

        @Override
        public int hashCode()
        {
            int result = listener.hashCode();
            if (filter != null)
            {
                result = result ^ filter.hashCode();
            }
            return result;
        }

        @Override
        public String toString()
        {
            return "[subscriber=" + listener + "; filter=" + filter + "]";
        }
    }

    /**
     * The listener must be non-null; subscribe rejects a null one, so equals and hashCode can rely
     * on it.
     */
    ;

    /**
     * <code>SubscriptionsMap</code> key is a {@link SubscriptionKey}.
     * <code>SubscriptionsMap</code> value is a set of {@link SubscriptionKind}s
     * that this subscriber is subscribed to.
     */
    private static class SubscriptionsMap extends HashMap<SubscriptionKey, EnumSet<SubscriptionKind>>
    {

        private static final long serialVersionUID = 1L;
    }

    ;

    /**
     * Defines mapping connection name => subscription info.
     */
    private Map<String, SubscriptionsMap> subscriptions = new HashMap<String, SubscriptionsMap>();

    /**
     * Subscribes specified listener to specified messages.
     *
     * @param subscriber    listener to be subscribed.
     * @param connectionName    name of connection to which the subscription will be done.
     * @param adminMsgs if true, the subscription for admin messages will be done.
     * @param appMsgs   if true, the subscription for application messages will be done.
     * @param connInfos if true, the subscription for connect info messages will be done.
     * @throws  IllegalArgumentException if {@code subscriber} or {@code connectionName} is null.
     */
    void subscribe(IEventListener subscriber, String connectionName, IELTMessageFilter filter, boolean adminMsgs, boolean appMsgs, boolean connInfos)
    {
        // perform simple checks of validity of input parameters
        if (subscriber == null || connectionName == null)
        {
            throw new IllegalArgumentException("Listener or connection name is null.");
        }
        // A request with no kinds does nothing and creates no map entry.
        if (!adminMsgs && !appMsgs && !connInfos)
        {
            return;
        }

        // perform real subscription
        synchronized (subscriptions)
        {
            SubscriptionsMap connectionSubscribers = subscriptions.get(connectionName);
            if (connectionSubscribers == null)
            {
                connectionSubscribers = new SubscriptionsMap();
            }
            else
            {
                // A clone is edited so readers already holding the old map do not see the
                // structural change.
                connectionSubscribers = (SubscriptionsMap) connectionSubscribers.clone();
            }
            SubscriptionKey key = new SubscriptionKey(subscriber, filter);
            EnumSet<SubscriptionKind> kinds = connectionSubscribers.get(key);
            if (kinds == null)
            {
                kinds = EnumSet.noneOf(SubscriptionKind.class);
                connectionSubscribers.put(key, kinds);
            }
            if (adminMsgs)
            {
                kinds.add(SubscriptionKind.ADMIN_MSGS);
            }
            if (appMsgs)
            {
                kinds.add(SubscriptionKind.APP_MSGS);
            }
            if (connInfos)
            {
                kinds.add(SubscriptionKind.CONN_INFOS);
            }
            // The new map is published only after it is fully built.
            subscriptions.put(connectionName, connectionSubscribers);
        }
    }

    /**
     * Unsubscribes specified subscriber from updates on specified connection.
     *
     * @param subscriber    subscriber specified subscriber to be unsubscribed.
     * @param connectionName    name of connection from which subscriber will be unsubscribed.
     * @param adminMsgs if true, the unsubscription from admin messages will be done.
     * @param appMsgs   if true, the unsubscription from application messages will be done.
     * @param connInfos if true, the unsubscription from connect info messages will be done.
     */
    void unsubscribe(IEventListener subscriber, String connectionName, IELTMessageFilter filter, boolean adminMsgs, boolean appMsgs, boolean connInfos)
    {
        // perform simple checks of validity of input parameters
        if (subscriber == null || connectionName == null)
        {
            // Unlike subscribe, null arguments are silently ignored here.
            return;
        }

        // perform real unsubscription
        synchronized (subscriptions)
        {
            SubscriptionsMap connectionSubscribers = subscriptions.get(connectionName);
            if (connectionSubscribers == null)
            {
                return;
            }
            SubscriptionKey key = new SubscriptionKey(subscriber, filter);
            EnumSet<SubscriptionKind> kinds = connectionSubscribers.get(key);
            if (kinds == null)
            {
                return;
            }
            if (adminMsgs)
            {
                kinds.remove(SubscriptionKind.ADMIN_MSGS);
            }
            if (appMsgs)
            {
                kinds.remove(SubscriptionKind.APP_MSGS);
            }
            if (connInfos)
            {
                kinds.remove(SubscriptionKind.CONN_INFOS);
            }
            // The key is dropped only when no kinds remain; a partial unsubscribe keeps it.
            if (kinds.isEmpty())
            {
                // The map is cloned before removal for the same reason as in subscribe.
                connectionSubscribers = (SubscriptionsMap) connectionSubscribers.clone();
                connectionSubscribers.remove(key);
                subscriptions.put(connectionName, connectionSubscribers);
            }
        }
    }

    /**
     * Gets the count of admin messages subscribers, application messages subscribers and
     * connection infos subscribers subscribed to specified connection.
     *
     * @param connectionName    name of connection to get subscribers count of.
     * @return the count of admin messages subscribers, application messages subscribers and
     * connection infos subscribers subscribed to specified connection. Indexes in the returned array are
     * mapped to the ordinals of {@link SubscriptionKind} enum values.
     */
    int[] getSubscribersCount(String connectionName)
    {
        // Counts kind memberships, not listeners: a listener with two kinds adds one to each of
        // two slots.
        int[] subscribers = new int[SubscriptionKind.values().length];
        SubscriptionsMap subscrMap = null;
        synchronized (subscriptions)
        {
            // Only the lookup is locked; counting runs on the snapshot that was fetched.
            subscrMap = subscriptions.get(connectionName);
        }
        if (subscrMap != null)
        {
            for (Iterator<EnumSet<SubscriptionKind>> it = subscrMap.values().iterator(); it.hasNext();)
            {
                EnumSet<SubscriptionKind> subscrKinds = it.next();
                for (Iterator<SubscriptionKind> it1 = subscrKinds.iterator(); it1.hasNext();)
                {
                    subscribers[it1.next().ordinal()]++;
                }
            }
        }
        return subscribers;
    }

    int getSubscribedConnectionsCount()
    {
        synchronized (subscriptions)
        {
            return subscriptions.size();
        }
    }

    /**
     * Sends message through appropriate method to all subscribers.
     */
    void updateSubscribers(ELTMessage msg)
    {
        if (msg == null)
        {
            return;
        }
        if (msg.isAdminType())
        {
            dispatch(msg.connectionName(), new ELTAdminMessageEvent((ELTAdminMessage) msg),
                     SubscriptionKind.ADMIN_MSGS);
        }
        else
        {
            dispatch(msg.connectionName(), new ELTAppMessageEvent((ELTAppMessage) msg),
                     SubscriptionKind.APP_MSGS);
        }
    }

    /**
     * Sends connect info to all subscribers.
     */
    void updateSubscribers(ELTConnectionInfoEvent info)
    {
        if (info == null)
        {
            return;
        }
        dispatch(info.getConnectionName().getName(), info, SubscriptionKind.CONN_INFOS);
    }

    /**
     * Sends specified {@code eventIn} to all subscribers.
     *
     * @param connectionName    name of the connection to whose subscribers will send specified event.
     * @param eventIn   event to be dispatched to all subscribers.
     * @param kindIn    kind of event.
     */
    private void dispatch(String connectionName, ESEventBase eventIn, SubscriptionKind kindIn)
    {
        SubscriptionsMap connectionSubscribers = null;
        synchronized (subscriptions)
        {
            // The snapshot is taken under the lock, and listeners are called without it, so a slow
            // listener does not block subscribe or unsubscribe.
            connectionSubscribers = subscriptions.get(connectionName);
        }
        if (connectionSubscribers != null)
        {
            for (Iterator<Map.Entry<SubscriptionKey, EnumSet<SubscriptionKind>>> it =
                    connectionSubscribers.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<SubscriptionKey, EnumSet<SubscriptionKind>> entry = it.next();
                SubscriptionKey key = entry.getKey();
                EnumSet<SubscriptionKind> kinds = entry.getValue();
                if (kinds.contains(kindIn))
                {
                    try
                    {
                        if (key.filter == null || !(eventIn instanceof ELTMessageEvent))
                        {
                            key.listener.onEvent(eventIn);
                        }
                        else
                        {
                            // A filter applies only to message events; other events, such as
                            // connection info events, are delivered unfiltered above.
                            ELTMessageEvent event = (ELTMessageEvent) eventIn;
                            ELTMessage msg = event.getBaseMessage();
                            if (key.filter.accept(msg))
                            {
                                key.listener.onEvent(eventIn);
                            }
                            else
                            {
                                // A rejected message still notifies the listener, but only with
                                // the connection name and message id.
                                key.listener.onEvent(new ELTFilteredMessageEvent(msg.connectionName(),
                                                                                 msg.connectionMsgId()));
                            }
                        }
                    }
                    catch (Throwable ex)
                    {
                        // Throwable is caught so that one failing listener does not stop delivery
                        // to the rest.
                        GlobalSystem.getLogFacility().error().write("Exception happened in direct subscriber", ex);
                    }
                }
            }
        }
    }

    /**
     * The visitor runs while the subscriptions lock is held, so it must not subscribe or
     * unsubscribe from another thread and wait for that call.
     */
    synchronized void visitSubscriptions(SubscriptionVisitor visitor)
    {
        synchronized (subscriptions)
        {
            for (Iterator<Map.Entry<String, SubscriptionsMap>> it = subscriptions.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<String, SubscriptionsMap> entry = it.next();
                String connectionName = entry.getKey();
                SubscriptionsMap connectionSubscribers = entry.getValue();
                for (Iterator<Map.Entry<SubscriptionKey, EnumSet<SubscriptionKind>>> it2 =
                        connectionSubscribers.entrySet().iterator(); it2.hasNext();)
                {
                    Map.Entry<SubscriptionKey, EnumSet<SubscriptionKind>> entry2 = it2.next();
                    SubscriptionKey key = entry2.getKey();
                    EnumSet<SubscriptionKind> kinds = entry2.getValue();
                    visitor.visit(key.listener, connectionName, kinds.contains(SubscriptionKind.ADMIN_MSGS),
                                  kinds.contains(SubscriptionKind.APP_MSGS), kinds.contains(SubscriptionKind.CONN_INFOS));
                }
            }
        }
    }
}
