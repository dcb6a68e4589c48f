/*
 * Exposes an in-process record facility through the proxy interface, passing most queries straight
 * to it while keeping its own registry of listeners. Subscribe, unsubscribe, resubscribe and
 * provider-command calls only post a command object to an event queue started in the constructor;
 * the queue's dispatcher later calls execute, which runs the matching Impl method. Records and
 * feed events arrive through dispatchEvent: a record goes to every direct listener and then to the
 * listeners registered under its name in listenersByName, while feed events go to admin listeners.
 * listenersByName is shared by the command path and the dispatch path, and changes to it that
 * start or stop listening on the facility are made while holding subscriptionLock.
 */
package com.zalrizo.recorddata;

import com.zalrizo.collections.list.CopyOnWriteArrayListExt;
import com.zalrizo.recorddata.event.RDFeedDisconnectedEvent;
import com.zalrizo.recorddata.event.RDFeedErrorEvent;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.recorddata.event.RDFeedReconnectedEvent;
import com.zalrizo.recorddata.event.RDSubscriptionEvent;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RDInprocessPassthroughProxy implements  IRDRecordFacilityProxy, ISubscribedNameChecker {
    private final RDProperties proxyProperties;
    private final RDRecordFacility facility;
    /**
     * Receives every record passed to dispatchRecord, whatever its name, before any per-name
     * listener.
     */
    private final CopyOnWriteArrayListExt<IRDRecordFacilityListener>             directListeners = new CopyOnWriteArrayListExt<IRDRecordFacilityListener>();
    /**
     * Notified by processFeedEvent of feed connection changes, errors and subscription name
     * changes.
     */
    private final CopyOnWriteArrayListExt<IRDRecordFacilityAdminListener>        adminListeners = new CopyOnWriteArrayListExt<IRDRecordFacilityAdminListener>();
    /**
     * Maps a record name to the listeners subscribed to it. An entry exists from the first
     * subscribeImpl for that name until the last listener leaves in unsubscribeImpl or
     * unsubscribeAllListenersImpl removes it.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayListExt<IRDRecordFacilityListener>>  listenersByName = new ConcurrentHashMap<String, CopyOnWriteArrayListExt<IRDRecordFacilityListener>>();
    private final IRDSubscriptionFilter subscriptionFilter;
    /**
     * Only stored and returned here; no code in this class reads it to decide anything.
     */
    private volatile boolean sendingUpdatesToSubscribers;
    /**
     * Held around map changes that are paired with starting or stopping listening on the facility,
     * so the map and the facility's subscriptions change together.
     */
    private final Object subscriptionLock = new Object();
    /**
     * Carries posted ICommand objects to the thread that executes them, so callers of subscribe
     * and the other posting methods return before the work is done.
     */
    private final EventQueue<ICommand> commandQueue;

    private interface ICommand {
        void execute();
    }

    @SuppressWarnings("deprecation") 
    public RDInprocessPassthroughProxy(RDConfigProvider configProvider, IRDRecordFacility localFacility, 
                                        RDMultiRecordContext context) {
        // A missing local facility is reported at construction with a message pointing at the
        // configuration, instead of failing on first use.
        if(localFacility == null) {
            throw new NullPointerException(this.getClass() + " requires the '" + configProvider.getName() + "' "
                + "facility to be initialized in the same process. Check config: either the 'InwardAdapterList' "
                + "section must be present" + "or the 'implementationClass' property must be set.");
        }
        // The cast requires the concrete RDRecordFacility; any other IRDRecordFacility
        // implementation throws ClassCastException here.
        this.facility = (RDRecordFacility)localFacility;
        // getName reads the facility's name, so the facility field must be assigned before this
        // line.
        this.proxyProperties = new RDProperties(getName());
        subscriptionFilter = configProvider.getSubscriptionFilter();
        commandQueue = new EventQueue<ICommand>(new IEventDispatcher<ICommand>() {

            @Override
            public void dispatchEvent(final ICommand event) {
                event.execute();
            }
            
        }, configProvider.getName() + " passthrough proxy control queue");
        // Dispatching starts now, so commands posted right after construction are handled without
        // a separate start call.
        commandQueue.startDispatching();
        
        GlobalSystem.getLogFacility().info().write("RDInprocessPassthroughProxy(" + getName() + ")",
            "coalescing is OFF");
    }

    public void addDirectListener(IRDRecordFacilityListener listener) {
        directListeners.add(listener);
    }

    public void removeDirectListener(IRDRecordFacilityListener listener) {
        directListeners.remove(listener);
    }

    public void addListener(IRDRecordFacilityAdminListener listener) {
        adminListeners.add(listener);
    }

    public void removeListener(IRDRecordFacilityAdminListener listener) {
        adminListeners.remove(listener);
    }

    public Set<String> getAllRecordNames() {
        return facility.getAllRecordNames();
    }

    @Override
    public Set<String> getAllRecordNamesOnFacility() {
        return getAllRecordNames();
    }    

    public IRDRecord getCachedRecord(String shortName) {
        throw new UnsupportedOperationException();
    }

    public IRDRecord[] getCachedRecords(String... recordNames) {
        throw new UnsupportedOperationException();
    }

    public IRDRecordFacility getFacility() {
        return facility;
    }

    public IRDRecordFacility.FacilityMode getFacilityMode() {
        return facility.getFacilityMode();
    }

    public String getName() {
        return facility.getName();
    }

    public Object getProviderFlags(String providerName) {
        return facility.getProviderFlags(providerName);
    }

    /**
     * With a null name array every provider the facility knows is queried; results line up with
     * the names, e.g. names {a, b} give {property of a, property of b}.
     */
    public Object[] getProviderProperty(String propName, String... providerNames) {
        if(providerNames == null)
        {
            try 
            {
                // A null array from the facility becomes an empty one, giving an empty result
                // rather than a NullPointerException.
                providerNames = wrapProviderNames(getProviderNames());
            } catch (RDProxyException e) 
            {
                GlobalSystem.getLogFacility().error().write(getName() + ": Could not get list of providers", e);
                // If the provider list cannot be fetched the error is logged and an empty array
                // returned instead of throwing.
                return EmptyArrays.OBJECT_ARRAY;
            }
        }
        Object[] result = new Object[providerNames.length];
        for(int i = 0; i < providerNames.length; i++)
        {
            result[i] = facility.getProviderProperty(propName, providerNames[i]);
        }//.for
        return result;
    }

    public RDProviderInfo getProviderInfo(String name) {
        return facility.getProviderInfo(name);
    }

    public String[] getProviderNames() throws RDProxyException {
        return facility.getProviderNames();
    }

    /**
     * Guards against a null provider name array: a null array is replaced
     * with an empty one, so callers never get null.
     */
    protected String[] wrapProviderNames(String[] names)
    {
        return names == null ? EmptyArrays.STRING_ARRAY : names;
    }
    
    public String getProviderStatus(String name) {
        return facility.getProviderStatus(name);
    }

    public String getProviderStatusEx(String name) {
        return facility.getProviderStatusEx(name);
    }

    public long getProviderType(String providerName) throws RDProxyException {
        return facility.getProviderType(providerName);
    }

    public IRDRecord getRecordAndSubscribe(IRDRecordFacilityListener listener, String recordName) {
        // Takes element 0 of the result for the single name passed.
        return getRecordsAndSubscribe(listener, recordName)[0];
    }

    public IRDRecordContext getRecordContext() {
        return facility.getContext();
    }

    public IRDRecordContext getRecordContext(String contextName) {
        return facility.getContext(contextName);
    }

    @Override
    public IRDRecordContext[] getAllRecordContexts() {
        return facility.getAllRecordContexts();
    }

    public void enableMonitor(int interval, boolean detailed) {
        facility.enableMonitor(interval, detailed);
    }

    public int getRecordCount() {
        return facility.getRecordCount();
    }

    /**
     * Fetches the records synchronously from the facility, then posts the subscription so the
     * listener is registered later on the command queue.
     */
    public IRDRecord[] getRecordsAndSubscribe(IRDRecordFacilityListener listener, String... recordNames) {
        try {
            
            Set<String> namesToFilterOut = new HashSet<String>();
            // The filter returns the names to subscribe and fills namesToFilterOut with those it
            // rejects; both are logged when anything is rejected.
            Collection<String> newNames = subscriptionFilter.getNamesForSubscription(recordNames, namesToFilterOut);
            if(namesToFilterOut.isEmpty() == false) {            
                GlobalSystem.getLogFacility().warning().write(this.getName(), 
                    "The following subscriptions will be filtered out on proxy side: " + 
                    namesToFilterOut + ". Subscriptions will be made for: " + newNames);
            }
            
            // Rejected names are replaced with null in the caller's own array, and that array is
            // what reaches the facility and subscribe.
            for(int i = 0; i < recordNames.length; i++) {
                if(namesToFilterOut.contains(recordNames[i])) {
                    recordNames[i] = null;
                }
            }//.for
            
            IRDRecord[] result = facility.getRecordsAndStartListening(recordNames).getRecords();
            subscribe(listener, recordNames);
    
            return result;
        } catch (RDException e) {
            // The checked RDException is rethrown unchecked so the method keeps the interface's
            // signature.
            throw new RuntimeException(e);
        }
    }

    public IRDRecord getRemoteRecord(String recordName) {
        return facility.getRecord(recordName);
    }

    public IRDRecord[] getRemoteRecords(String... recordNames) {
        return facility.getRecords(recordNames);
    }

    public IRDRecord[] getRemoteRecords(String[] recordNames, long l) {
        return facility.getRecords(recordNames, l);
    }

    public boolean isConnected() {
        // Always true: there is no remote link for this proxy to lose.
        return true;
    }

    public boolean isPropagateWholeRecord() {
        return true;
    }

    public boolean isSendingUpdatesToSubscribers() {
        return sendingUpdatesToSubscribers;
    }

    public void resubscribeProviders(String providerName) {
        // The single provider name is wrapped in an array and goes through the queue;
        // resubscribeImpl then hands it to facility.resubscribe.
        resubscribe(new String[]{providerName});
    }

    protected void resubscribeProvidersImpl(String providerName) {
        facility.resubscribe(providerName);
    }

    public void resubscribe(String[] recordNames) {
        commandQueue.postEvent(new ResubscriptionEvent(recordNames));
    }

    private final class ResubscriptionEvent implements ICommand {
        public final String[] names;
        public ResubscriptionEvent(final String[] recordNames) {
            // The caller's array is copied so later changes to it cannot alter what runs on the
            // queue; null is kept, meaning all names.
            names = recordNames == null ? null : Arrays.copyOf(recordNames, recordNames.length);
        }
        
        public void execute() {
            resubscribeImpl(names);
        }
    }

    protected void resubscribeImpl(final String[] recordNames) {
        
        Iterable<String> namesIter;
        // For null the current record names are copied into an array first, so the loop walks a
        // fixed snapshot.
        if (recordNames == null) {
            Set<String> records = getAllRecordNames();
            namesIter = Arrays.asList(records.toArray(new String[records.size()]));
        } else {
            namesIter = Arrays.asList(recordNames); 
        }
        
        for(String name: namesIter) 
        {
            resubscribeProvidersImpl(name);                
        }        
    }

    public String sendCommandToProviders(String[] providerNames, String commandName, Configurator commandParameters) {
        // Returns null at once, since the command runs later on the queue.
        commandQueue.postEvent(new ProviderCommandEvent(providerNames, commandName, commandParameters));
        return null;
    }

    
    private final class ProviderCommandEvent  implements ICommand {
        public final String[] providerNames;
        public final String command;
        public final Configurator commandProperties;
        
        public ProviderCommandEvent(String[] providerNames, String command, Configurator commandProperties) {
            this.providerNames = providerNames == null ? null : Arrays.copyOf(providerNames, providerNames.length);
            this.command = command;
            // The parameters are cloned in the caller's thread, so a null Configurator throws here
            // before anything is posted.
            this.commandProperties = (Configurator) commandProperties.clone();
        }

        @Override
        public void execute() {
            sendCommandToProvidersImpl(providerNames, command, commandProperties);
        }
        
    }
    
    protected void sendCommandToProvidersImpl(String[] providerNames, String commandName, Configurator commandParameters) {
        facility.sendCommandToProviders(providerNames, commandName, commandParameters);
    }

    public void setDiagnotiscsLevel(int level, String[] recordNames, String[] fieldNames) {
        facility.setDiagnotiscsLevel(level, recordNames, fieldNames);
    }

    public void setSendingUpdatesToSubscribers(boolean flag) {
        this.sendingUpdatesToSubscribers = flag;
    }

    public void subscribe(IRDRecordFacilityListener listener, String... names) {
        commandQueue.postEvent(new SubscriptionEvent(listener, names));
    }
    
    private final class SubscriptionEvent implements ICommand {
        public final IRDRecordFacilityListener listener;
        public final String[] names;
        
        public SubscriptionEvent(final IRDRecordFacilityListener listener, final String[] names) {
            this.listener = listener;
            // Copying a null names array throws NullPointerException in the caller's thread.
            this.names = Arrays.copyOf(names, names.length);
        }

        @Override
        public void execute() 
        {
            subscribeImpl(listener, names);
        }
    }

    
    @Override
    public boolean isNameSubscribed(final String shortName) {
        // True as soon as putIfAbsent has created the entry in subscribeImpl, even before the
        // listener is added to its list.
        return listenersByName.containsKey(shortName);
    }
    
    protected void subscribeImpl(IRDRecordFacilityListener listener, String... names) {
        Set<String> namesToFilterOut = new HashSet<String>();
        // The filter is applied again here because this path also serves callers of subscribe that
        // skipped getRecordsAndSubscribe; null names placed there by that method reach the filter
        // too.
        Collection<String> newNames = subscriptionFilter.getNamesForSubscription(names, namesToFilterOut);
        if(namesToFilterOut.isEmpty() == false) {            
            GlobalSystem.getLogFacility().warning().write(this.getName(), 
                "The following subscriptions will be filtered out on proxy side: " + 
                namesToFilterOut + ". Subscriptions will be made for: " + newNames);
        }            
        for(String name: newNames) {
            // A fresh list is built on every pass; it only becomes the stored list if putIfAbsent
            // finds no entry for the name.
            CopyOnWriteArrayListExt<IRDRecordFacilityListener> newLstenersList = new CopyOnWriteArrayListExt<IRDRecordFacilityListener>();
            synchronized(subscriptionLock) {
                // Locks are taken in the order subscriptionLock, facility, then the record's own
                // lock.
                synchronized(facility) {
                    // A null return means this call created the entry and is the first subscriber,
                    // so only then does the facility start listening for the name.
                    CopyOnWriteArrayListExt<IRDRecordFacilityListener> lst = listenersByName.putIfAbsent(name, newLstenersList);
                    IRDRecord record = getRemoteRecord(name);
                    synchronized(facility.getLockObjForRecord(record)) {
                        if(lst == null) {
                            try 
                            {
                                facility.startListening(name);
                            } catch (RDRecordFacilityException e) {
                                // The two-argument remove drops only the list this call inserted;
                                // the exception then ends the loop, so later names in the array
                                // are not subscribed.
                                listenersByName.remove(name, newLstenersList);
                                throw new RuntimeException(e);                    
                            }//.try-catch
                        }//.if                     
                        // The listener receives the current record under the record lock, before
                        // it is added to the list that dispatchRecord reads.
                        listener.onUpdate(record);
                        // listeners list is added to the map first... then we dispatch for fast subscriber - to allow
                        // updates go through
                        if(lst == null) {
                            newLstenersList.add(listener);
                        } else {
                            lst.add(listener);
                        }
                    }//.synchronized                    
                }
            }//.synchronized
        }//.for
    }//.subscribe

    public void unsubscribe(IRDRecordFacilityListener listener, String... names) {
        commandQueue.postEvent(new UnsubscriptionEvent(listener, names));
    }

    private final class UnsubscriptionEvent implements ICommand {
        public final IRDRecordFacilityListener listener;
        public final String[] names;
        
        public UnsubscriptionEvent(final IRDRecordFacilityListener listener, final String[] names) {
            this.listener = listener;
            this.names = Arrays.copyOf(names, names.length);
        }

        @Override
        public void execute() 
        {
            unsubscribeImpl(listener, names);
        }
    }

    public void unsubscribeImpl(IRDRecordFacilityListener listener, String... names) {
        // Names with no entry are skipped.
        for(String n: names) {
            CopyOnWriteArrayListExt<IRDRecordFacilityListener> ls = listenersByName.get(n);
            if(ls != null) {
                ls.remove(listener);
                // The size is checked outside the lock, and the entry is then removed under
                // subscriptionLock only if it still equals a new empty list.
                if(ls.size() == 0) {
                    synchronized(subscriptionLock) {
                        if(listenersByName.remove(n, new CopyOnWriteArrayListExt<IRDRecordFacilityListener>())) {
                            // The facility is unsubscribed only when that conditional removal
                            // succeeded.
                            facility.unsubscribeWithLock(n);
                        }
                    }
                }
            }            
        }
    }

    public void unsubscribeListener(IRDRecordFacilityListener listener) {
        // The names are collected now, in the caller's thread, while the removal itself runs later
        // on the queue.
        unsubscribe(listener, getAllNamesByListener(listener));
    }

    /**
     * Scans every map entry; the result holds each name whose list contains the listener at the
     * moment of the scan, and is empty if there is none.
     */
    String[] getAllNamesByListener(IRDRecordFacilityListener listener) {
        List<String> lst = new ArrayList<String>();
        for(Map.Entry<String, CopyOnWriteArrayListExt<IRDRecordFacilityListener>> e: listenersByName.entrySet()) {
            if(e.getValue().contains(listener)) {
                lst.add(e.getKey());
            }
        }
        return lst.toArray(new String[lst.size()]);
    }

    public void unsubscribeAllListeners(String... names) {
        commandQueue.postEvent(new ListenersUnsubscriptionEvent(names));
    }
    
    private final class ListenersUnsubscriptionEvent implements ICommand {
        public final String[] names;
        
        public ListenersUnsubscriptionEvent(final String[] names) {
            this.names = Arrays.copyOf(names, names.length);
        }

        @Override
        public void execute() 
        {
            unsubscribeAllListenersImpl(names);
        }
    }
        
    /**
     * Drops each name's whole listener list and unsubscribes it on the facility, even when the
     * name had no entry.
     */
    protected void unsubscribeAllListenersImpl(String... names) {
        synchronized(subscriptionLock) {
            for(String n: names) {
                listenersByName.remove(n);
                facility.unsubscribeWithLock(n);
            }//.for
        }//.synchronized
    }//.unsubscribeAllListeners

    public String[] getChildRecordNames(String recordName) {
        return facility.getChildRecordNames(recordName);
    }

    /**
     * Records and feed events are handled; RDStateEvent and any other type are ignored.
     */
    public void dispatchEvent(Object event) {
        if(event instanceof IRDRecord) {
            IRDRecord rec = (IRDRecord)event;
            // When the global flag is set, an RDRecord is stamped with the current time just
            // before it goes to listeners.
            if(RDRecord.SET_READY_FOR_LISTENERS_TIME) {
                if(rec instanceof RDRecord) {
                    ((RDRecord)rec).setReadyForListenersTime(System.currentTimeMillis());
                }//.if
            }//.if
            dispatchRecord(rec);
        } else if(event instanceof RDFeedEvent) {
            processFeedEvent((RDFeedEvent)event);
        } else if(event instanceof RDStateEvent) {
            // Do nothing
        }//.if
    }//.dispatchEvent

    private void dispatchRecord(IRDRecord record) {
        for(Object o: directListeners.getArray()) {
            ((IRDRecordFacilityListener)o).onUpdate(record);
        }//.for

        // Per-name listeners are found under the name that getL1RecordName derives from the
        // record's name, not necessarily the record's full name.
        CopyOnWriteArrayListExt<IRDRecordFacilityListener> lst = listenersByName.get(RDRecordFacilityProxyBase.getL1RecordName(record.getName()));
        // A record nobody subscribed to by name has already reached the direct listeners and stops
        // here.
        if(lst == null) {
            return;
        }//.if

        // getArray gives the list's array at this moment, so listeners added or removed during the
        // loop do not affect this dispatch.
        for(Object o: lst.getArray()) {
            ((IRDRecordFacilityListener)o).onUpdate(record);
        }//.for
    }//.dispatchRecord

    protected void processFeedEvent(RDFeedEvent event) {
        if(event instanceof RDFeedReconnectedEvent) {
            String providerName = ((RDFeedReconnectedEvent)event).getProviderName();
            for(Object o: adminListeners.getArray()) {
                IRDRecordFacilityAdminListener l = (IRDRecordFacilityAdminListener)o;
                l.onDataFeedConnected(providerName);
                // Each admin listener gets the connect callback and then a custom status of
                // "connected"; the disconnect branch below does the same with "disconnected".
                l.onDataFeedCustomStatusUpdate(providerName,"connected");
            }//.for
        } else if(event instanceof RDFeedDisconnectedEvent) {
            RDFeedDisconnectedEvent disconnEvent = (RDFeedDisconnectedEvent)event;
            for (Object o : adminListeners.getArray()) {
                IRDRecordFacilityAdminListener l = (IRDRecordFacilityAdminListener) o;
                l.onDataFeedDisconnected(disconnEvent.getProviderName(), disconnEvent.getErrorCode(),disconnEvent.getErrorInfo());
                l.onDataFeedCustomStatusUpdate(disconnEvent.getProviderName(), "disconnected");
            }            
        } else if(event instanceof RDFeedErrorEvent) {
            RDFeedErrorEvent errEvent = (RDFeedErrorEvent)event;
            for(Object o: adminListeners.getArray()) {
                IRDRecordFacilityAdminListener l = (IRDRecordFacilityAdminListener)o;
                l.onDataFeedError(errEvent.getProviderName(), errEvent.getErrorCode(), errEvent.getErrorInfo());
            }            
        } else if(event instanceof RDSubscriptionEvent){
            RDSubscriptionEvent se = (RDSubscriptionEvent)event;
            // action 0 adds a name, action 1 removes it
            if (se.getAction() == RDSubscriptionEvent.NAME_ADDED) {
                for(Object o: adminListeners.getArray()) {
                    IRDRecordFacilityAdminListener l = (IRDRecordFacilityAdminListener)o;
                    l.onNameAdded(se.getRecordName());
                }                
            } else if (se.getAction() == RDSubscriptionEvent.NAME_REMOVED) {
                for(Object o: adminListeners.getArray()) {
                    IRDRecordFacilityAdminListener l = (IRDRecordFacilityAdminListener)o;
                    l.onNameRemoved(se.getRecordName());
                }                
            }
            
        } else {
            // First check if there are status changes by status...
            String status = event.getFeedStatus();
            String providerName = event.getProviderName();
            if("connecting".equals(status)){ 
                // Connecting?.. notify admin listeners..
                for(Object o: adminListeners.getArray()) {
                    IRDRecordFacilityAdminListener l = (IRDRecordFacilityAdminListener)o;
                    l.onDataFeedConnecting(providerName);                                
                }                
            } else if("disconnecting".equals(status)){
                for(Object o: adminListeners.getArray()) {
                    IRDRecordFacilityAdminListener l = (IRDRecordFacilityAdminListener)o;
                    l.onDataFeedDisconnecting(providerName);
                }                
            }
        }//.if

    }//.processFeedEvent

    public Object getFacilityProperty(String propertyName) {
        return facility.getFacilityProperty(propertyName);
    }//.getFacilityProperty

    public void setFacilityProperty(String propertyName, Object propertyValue) {
        facility.setFacilityProperty(propertyName, propertyValue);
    }//.setFacilityProperty

    public Object getFacilityProxyProperty(String propertyName) {
        // Proxy properties live in this proxy's own RDProperties, separate from the facility
        // properties read and written above.
        return proxyProperties.get(propertyName);
    }

    public void setFacilityProxyProperty(String propertyName, Object value) {
        proxyProperties.set(propertyName, value);
    }

    public void addProxyPropertyListener(IRDPropertyListener listener) {
        proxyProperties.addListener(listener);
    }

    public void removeProxyPropertyListener(IRDPropertyListener listener) {
        proxyProperties.removeListener(listener);
    }    
}//.class
