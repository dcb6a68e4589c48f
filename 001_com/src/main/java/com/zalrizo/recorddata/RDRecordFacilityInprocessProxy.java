/*
 * Bridges an in-process record facility to proxy listeners: facility calls to dispatchEvent hand
 * over record updates and feed events, which go onto two separate EventQueues and are delivered to
 * dispatchEventFromQueue and processFeedEvent. The constructor picks how record updates are queued
 * from the configuration: synchronous, plain, coalescing, delayed coalescing or a threshold bin.
 * Subscription methods register clone-cache entries, fetch and start listening to records through
 * facility_, and keep the cached copies in recordsName_, which each later update is merged into
 * before listeners are notified. Methods that take several of the shared maps lock them in the
 * order recordClonesName_, recordsName_, rootToChainMap_, nameToListenersMap_. Provider query
 * methods delegate to facility_ and turn each RDException into a feed error plus an
 * RDProxyException.
 */
package com.zalrizo.recorddata;

import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/*
 * Title: RDRecordFacilityInprocessProxy Description: in-process proxy for a
 * record facility
 */

public class RDRecordFacilityInprocessProxy extends RDRecordFacilityProxyBase
    implements ISubscribedNameChecker
{

    /**
     * Receives record updates from dispatchEvent; its dispatcher forwards each one to
     * dispatchEventFromQueue, and its queuing behaviour is fixed once in the constructor.
     */
    private EventQueue<IRDRecord>      recordEventQueue;
    /**
     * Carries feed events to processFeedEvent on a queue of their own, so feed events are never
     * coalesced or delayed along with record updates.
     */
    private EventQueue<RDFeedEvent>   feedEventQueue;

    /**
     * Calls super first so getName(), logPrefix_ and facility_ are usable, then builds and starts
     * the record queue, builds and starts the feed queue, and only at the end reports the feed as
     * reconnected.
     */
    public RDRecordFacilityInprocessProxy(RDConfigProvider config,
        IRDRecordFacility provider, RDMultiRecordContext mrc)
    {
        super(config, provider, mrc);

        // One dispatcher serves every record-queue variant built below, so all of them end in
        // dispatchEventFromQueue.
        IEventDispatcher<IRDRecord> recordDispatcher =
            new IEventDispatcher<IRDRecord>()
            {

                @Override
                public void dispatchEvent(IRDRecord event)
                {
                    dispatchEventFromQueue(event);
                }

            };

        // The proxy name is appended, so each proxy instance gets its own queue name, the prefix
        // followed by getName().
        final String recordQueueName = "InprocessRDProxyRecordQueue." + getName();
        // Collects a one-line description of the chosen dispatch mode, logged once after the queue
        // is built.
        StringBuilder sb = new StringBuilder();

        // Checked before coalescing, so when single-thread dispatching is on, every coalescing
        // setting is ignored.
        if (config.isSingleThreadDispatching())
        {
            sb.append("single thread dispatcing is on");

            // postEvent is overridden to call dispatchEvent directly, so each record is handled on
            // the thread that called dispatchEvent(Object) and nothing waits in a queue.
            recordEventQueue = new EventQueue<IRDRecord>(recordDispatcher,
                recordQueueName)
            {
                @Override
                public void postEvent(IRDRecord event)
                {
                    dispatchEvent(event);
                }

                // startDispatching is still called on this queue later in the constructor, so this
                // override must stay empty to keep the synchronous mode from starting the base
                // queue's dispatching.
                @Override
                public void startDispatching()
                {
                    // Do nothing - single-threaded proxy does not use internal
                    // thread.
                }

            };
        }
        else if (config.isCoalesceRecords())
        {
            // Read once and captured by the anonymous threshold bin below; a value of 0 or less
            // means updates are coalesced without delay.
            final long coalesceUpdateDelay =
                config.getCoalesceUpdateDelay();

            // A null threshold is reported as 0 in the log and, further down, selects the variants
            // without a threshold bin.
            if (config.getCoalesceStartThreshold() == null)
            {
                sb.append("coalescing is ON, threashold=0");
            }
            else
            {
                sb.append("coalescing is ON, threashold=");
                sb.append(config.getCoalesceStartThreshold());
            }

            if (coalesceUpdateDelay > 0)
            {
                sb.append(", coalescing delay is ");
                sb.append(coalesceUpdateDelay);
            }

            // Three coalescing shapes: null threshold with positive delay gives a delayed
            // coalescing queue, null threshold with delay of 0 or less gives a plain coalescing
            // queue, and a set threshold gives a threshold bin. For example, threshold null and
            // delay 250 yields the delayed queue with 250.
            if (config.getCoalesceStartThreshold() == null)
            {
                if (coalesceUpdateDelay > 0)
                {
                    // Built with a null lock object because the EventQueue that wraps it does not
                    // exist yet; the lock is supplied right after the wrapper is created.
                    RDCoalescingDelayedRecordEventQueue<IRDRecord> coalescingEventQueue =
                        new RDCoalescingDelayedRecordEventQueue<IRDRecord>(
                            null, coalesceUpdateDelay);

                    recordEventQueue =
                        new EventQueue<IRDRecord>(recordDispatcher,
                            recordQueueName, coalescingEventQueue);
                    // The wrapping EventQueue becomes the lock object; this has to happen before
                    // startDispatching is called below.
                    coalescingEventQueue.setLockObject(recordEventQueue);
                }
                else
                {
                    RDCoalescingRecordEventQueue<IRDRecord> coalescingEventQueue =
                        new RDCoalescingRecordEventQueue<IRDRecord>();

                    recordEventQueue =
                        new EventQueue<IRDRecord>(recordDispatcher,
                            recordQueueName, coalescingEventQueue);
                }
            }
            else
            {
                // The threshold comes from the configuration, and the bin builds its inner queues
                // through the overridden createQueue.
                RDCoalescingRecordEventThresholdBin<IRDRecord> coalescingEventQueue =
                    new RDCoalescingRecordEventThresholdBin<IRDRecord>(
                        config.getCoalesceStartThreshold(), false)
                    {
                        // Called by the bin to build each inner queue and passes the four flags
                        // through unchanged; the same delay test as the non-threshold branch picks
                        // a delayed queue with a null lock object or the bin's default queue.
                        @Override
                        protected RDCoalescingRecordEventQueue<IRDRecord> createQueue(
                            boolean isCloningEvents, boolean ignoreRDStateEvents,
                            boolean ignoreRDEvents,
                            boolean ignoreRDInitialEvents)
                        {
                            if (coalesceUpdateDelay > 0)
                            {
                                return new RDCoalescingDelayedRecordEventQueue<IRDRecord>(
                                    null, coalesceUpdateDelay,
                                    isCloningEvents, ignoreRDStateEvents,
                                    ignoreRDEvents, ignoreRDInitialEvents);
                            }
                            else
                            {
                                return super.createQueue(isCloningEvents,
                                    ignoreRDStateEvents, ignoreRDEvents,
                                    ignoreRDInitialEvents);
                            }
                        }
                    };
                recordEventQueue =
                    new EventQueue<IRDRecord>(recordDispatcher, recordQueueName,
                        coalescingEventQueue);
            }
        }
        else
        {
            // With neither mode configured the plain EventQueue is used, so every posted record is
            // dispatched individually.
            sb.append("coalescing is OFF");
            recordEventQueue =
                new EventQueue<IRDRecord>(recordDispatcher, recordQueueName);
        }

        // Logged at info level under logPrefix_, once per proxy, with the text built in sb.
        GlobalSystem.getLogFacility().info().write(logPrefix_, sb);

        // Started before the feed queue is built; in single-thread mode the overridden
        // startDispatching makes this call do nothing.
        recordEventQueue.startDispatching();
        // Feed events are handed to processFeedEvent, which is inherited from the base class.
        IEventDispatcher<RDFeedEvent> eventDispatcher =
            new IEventDispatcher<RDFeedEvent>()
            {

                @Override
                public void dispatchEvent(RDFeedEvent event)
                {
                    processFeedEvent(event);
                }

            };

        // The feed queue is always a plain EventQueue, whatever the configuration says about
        // records.
        feedEventQueue =
            new EventQueue<RDFeedEvent>(eventDispatcher,
                "InprocessRDProxyFeedQueue." + getName());
        feedEventQueue.startDispatching();

        // Fired last, once both queues exist and have been started, so the proxy reports itself
        // reconnected only after setup is complete.
        fireDataFeedReconnected(null);
    }

    /**
     * Facility errors here are only reported as a feed error and not rethrown, unlike the query
     * methods below.
     */
    @Override
    public void sendCommandToProvidersImpl(String[] providerNames,
        String command, Configurator data)
    {
        try
        {
            facility_.sendCommandToProviders(providerNames, command, data);
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
        }
    }
    
    /**
     * Sets the pattern the query methods below share: delegate to facility_, and on RDException
     * first fire a feed error with the message, then throw an RDProxyException wrapping it. Names
     * returned by the facility pass through wrapProviderNames before reaching the caller.
     */
    @Override
    public String[] getProviderNames() throws RDProxyException
    {
        String[] names;
        try
        {
            names = facility_.getProviderNames();
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
        return wrapProviderNames(names);
    }
    
    /**
     * Direct delegation with the shared error handling; the status string is returned unchanged.
     */
    @Override
    public String getProviderStatus(String providerName)
        throws RDProxyException
    {
        try
        {
            return facility_.getProviderStatus(providerName);
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
    }

    /**
     * Same as getProviderStatus but calls the facility's extended status method.
     */
    @Override
    public String getProviderStatusEx(String providerName)
        throws RDProxyException
    {
        try
        {
            return facility_.getProviderStatusEx(providerName);
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
    }

    /**
     * Returns the facility's RDProviderInfo as is, with the shared error handling.
     */
    @Override
    public RDProviderInfo getProviderInfo(String providerName)
        throws RDProxyException
    {
        try
        {
            return facility_.getProviderInfo(providerName);
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
    }

    /**
     * Passes the single provider name to facility_.resubscribe.
     */
    @Override
    public void resubscribeProviders(String providerName)
        throws RDProxyException
    {
        try
        {
            facility_.resubscribe(providerName);
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
    }

    /**
     * The flags object comes straight from the facility; its type is whatever the facility
     * returns.
     */
    @Override
    public Object getProviderFlags(String providerName)
        throws RDProxyException
    {
        try
        {
            return facility_.getProviderFlags(providerName);
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
    }
    
    /**
     * Returns one property value per provider, in the order of providerNames. The first
     * RDException aborts the whole call, and values already collected are discarded.
     */
    @Override
    public Object[] getProviderProperty(String propertyName,
        @Nullable String... providerNames)
        throws RDProxyException
    {
        // Only an explicit null selects all providers; a call with no varargs passes an empty
        // array and returns an empty result.
        if (providerNames == null)
        {
            providerNames = this.getProviderNames();
        }

        Object[] s = new Object[providerNames.length];
        try
        {
            for (int i = 0; i < providerNames.length; i++)
            {
                s[i] =
                    facility_.getProviderProperty(propertyName,
                        providerNames[i]);
            }
            return s;
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
    }
    
    /**
     * Delegates the type lookup with the shared error handling.
     */
    @Override
    public long getProviderType(String providerName) throws RDProxyException
    {
        try
        {
            return facility_.getProviderType(providerName);
        }
        catch (RDException re)
        {
            this.fireDataFeedError(null, "Record facility error",
                re.getMessage());
            throw new RDProxyException(re);
        }
    }

    /**
     * Prepares names without subscribing through the facility: each name gets a record in
     * recordsName_, created empty if absent, and each non-blank name that passes both checks gets
     * a clone entry pointing at that record. Names that fail a check are logged and removed from
     * pending.
     */
    @Override
    public void prepareNamesForUpdates(IRDRecordFacilityListener listener,
        String... names)
    {
        super.prepareNamesForUpdates(listener, names);
        
        // Locks recordClonesName_ before recordsName_, the same nesting the other methods use when
        // they hold both.
        synchronized (recordClonesName_)
        {
            synchronized (recordsName_)
            {
                for (String name : names)
                {
                    IRDRecord r = recordsName_.get(name);
                    if (r == null)
                    {
                        r = createRecordAndPutToMap(name);
                        printDiagnosticsMessage(
                            "Created cache entry with record: ", r);
                    }
                    CloneCacheEntry cwa = recordClonesName_.get(name);
                    // Null or blank names and names that already have a clone entry skip the
                    // checks, so they are neither logged nor removed from pending.
                    if (cwa == null && name != null && name.trim().length() > 0)
                    {
                        // Accessibility is checked first and logged as not valid, then
                        // correctness, logged as not correct; either failure removes the name from
                        // pending.
                        if (isRecordNameAccessible(name))
                        {
                            if (isRecordNameCorrect(name))
                            {
                                cwa = new CloneCacheEntry();
                                cwa.record = r;
                                recordClonesName_.put(name, cwa);
                            }
                            else
                            {
                                GlobalSystem
                                    .getLogFacility()
                                    .warning()
                                    .write(
                                        getName(),
                                        "Record name \""
                                            + name
                                            + "\" is not correct. Cannot subscribe for this instrument.");
                                removeFromPending(name);
                            }
                        }
                        else
                        {
                            GlobalSystem
                                .getLogFacility()
                                .warning()
                                .write(
                                    getName(),
                                    "Record name \""
                                        + name
                                        + "\" is not valid. Cannot subscribe for this instrument.");
                            removeFromPending(name);
                        }

                    }
                }
            }
        }
    }
    
    /**
     * Returns the existing clone entry for the name, or, for a non-blank name passing both checks,
     * registers a new entry and subscribes through facility_. Null is returned for blank or
     * rejected names.
     */
    @Override
    protected CloneCacheEntry createCacheEntryAndSubscribe(String name)
    {
        try
        {
            CloneCacheEntry cwa;
            synchronized (recordClonesName_)
            {
                cwa = recordClonesName_.get(name);
                if (cwa == null && name != null && name.trim().length() > 0)
                {
                    if (isRecordNameAccessible(name))
                    {
                        if (isRecordNameCorrect(name))
                        {
                            cwa = new CloneCacheEntry();
                            // The entry is registered before the facility call while
                            // recordClonesName_ is held, and it stays in the map even if the
                            // facility returns null or throws.
                            recordClonesName_.put(name, cwa);
                            synchronized (recordsName_)
                            {
                                try
                                {
                                    RDRecordContainer container =
                                        facility_.getRecordAndStartListening(name);

                                    // A null container means no record is cached; the name is
                                    // dropped from pending and the entry is returned without a
                                    // record.
                                    if (container == null)
                                    {
                                        removeFromPending(name);
                                    }
                                    else
                                    {
                                        // The cache keeps the result of clone() rather than the
                                        // container's record instance, and that copy is
                                        // initialized before it is stored.
                                        IRDRecord record =
                                            (IRDRecord)container.getRecord().clone();
                                        initializeRecord(record);
                                        // The cache key is the record's own name, which is also
                                        // what requestRecord and onHandshakeCompleted receive, in
                                        // that order.
                                        String recordName = record.getName();
                                        recordsName_.putValue(recordName, record);
                                        facility_.requestRecord(recordName);
                                        onHandshakeCompleted(recordName);
                                        printDiagnosticsMessage(
                                            "Created cache entry with record: ",
                                            record);
                                    }
                                }
                                catch (RDException re)
                                {
                                    this.fireDataFeedError(null,
                                        "Record facility error", re.getMessage());
                                    removeFromPending(name);
                                }
                            }
                        }
                        else
                        {
                            GlobalSystem
                                .getLogFacility()
                                .warning()
                                .write(
                                    getName(),
                                    "Record name \""
                                        + name
                                        + "\" is not correct. Cannot subscribe for this instrument.");
                            removeFromPending(name);
                        }
                    }
                    else
                    {
                        GlobalSystem
                            .getLogFacility()
                            .warning()
                            .write(
                                getName(),
                                "Record name \""
                                    + name
                                    + "\" is not valid. Cannot subscribe for this instrument.");
                        removeFromPending(name);
                    }
                }
            }
            // Runs for every name, including rejected and already cached ones;
            // performSubscriptionCleanup removes an unlistened name only when isTouchedTimeBefore
            // reports it older than its cutoff.
            touch(name);

            return cwa;
        }
        catch (Throwable t)
        {
            // clone() may throw a checked exception; rethrow it unchanged
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Batch form of createCacheEntryAndSubscribe. Under recordClonesName_ it first registers
     * entries for new valid names, then subscribes the available ones in a single facility call.
     * The returned array is parallel to names, with null at positions of blank or rejected names.
     */
    @Override
    protected CloneCacheEntry[] createCacheEntriesAndSubscribe(String[] names)
    {
        try
        {
            List<String> namesList = new ArrayList<String>();
            // Slot i belongs to names[i]; a repeated name finds the entry created for its first
            // occurrence, so it is subscribed only once and both slots share one entry.
            CloneCacheEntry[] cwa = new CloneCacheEntry[names.length];
            synchronized (recordClonesName_)
            {
                for (int i = 0; i < names.length; i++)
                {
                    String name = names[i];

                    cwa[i] = recordClonesName_.get(name);
                    if (cwa[i] == null && name != null && name.trim().length() > 0)
                    {
                        if (isRecordNameAccessible(name))
                        {
                            if (isRecordNameCorrect(name))
                            {
                                cwa[i] = new CloneCacheEntry();
                                recordClonesName_.put(name, cwa[i]);
                                namesList.add(name);
                            }
                            else
                            {
                                GlobalSystem
                                    .getLogFacility()
                                    .warning()
                                    .write(
                                        getName(),
                                        "Record name \""
                                            + name
                                            + "\" is not correct. Cannot subscribe for this instrument.");
                                removeFromPending(name);

                            }
                        }
                        else
                        {
                            GlobalSystem
                                .getLogFacility()
                                .warning()
                                .write(
                                    getName(),
                                    "Record name \""
                                        + name
                                        + "\" is not valid. Cannot subscribe for this instrument.");
                            removeFromPending(name);
                        }
                    }
                    // Touched inside the loop for every input name, whatever the outcome.
                    touch(name);
                }
                // names now holds only the newly registered names that getAvailableRecords
                // returns; when none remain, no facility call is made and the new entries stay
                // without records.
                names = getAvailableRecords(namesList.toArray(new String[namesList
                    .size()]));
                if (names.length > 0)
                {
                    synchronized (recordsName_)
                    {
                        dumpStackOnSubscription(null,
                            "proxy createCacheEntriesAndSubscribe", names);
                        RDRecordListContainer rlContainer;
                        try
                        {
                            rlContainer =
                                facility_.getRecordsAndStartListening(names);
                            // Starts with all newly registered names and drops each one a record
                            // comes back for. For example, namesList {A, B} with records [recA,
                            // null] leaves {B}, whose clone entry is removed so a later call
                            // creates it again, while the returned array still holds it.
                            HashSet<String> s =
                                new HashSet<String>(namesList.size());
                            s.addAll(namesList);
                            IRDRecord[] records = rlContainer.getRecords();
                            // Null elements in the returned array are skipped; each non-null
                            // record is cloned, initialized, cached under its own name, requested
                            // and handshaken.
                            for (int i = 0; i < records.length; i++)
                            {
                                if (records[i] != null)
                                {
                                    IRDRecord record =
                                        (IRDRecord)records[i].clone();
                                    initializeRecord(record);
                                    String recName = record.getName();
                                    recordsName_.putValue(recName, record);
                                    printDiagnosticsMessage(
                                        "Created new cache entry with record: ",
                                        record);
                                    facility_.requestRecord(recName);
                                    onHandshakeCompleted(recName);
                                    s.remove(recName);
                                }
                            }
                            Iterator<String> iter = s.iterator();
                            while (iter.hasNext())
                            {
                                String recName = iter.next();
                                printDiagnosticsMessage(
                                    "Could not create cache entry for '"
                                        + recName + "'", 1);
                                recordClonesName_.remove(recName);
                            }
                        }
                        catch (RDException re)
                        {
                            // On facility failure every newly registered name, not just the
                            // filtered ones, gets an empty record through createRecordAndPutToMap,
                            // and their clone entries are kept.
                            Iterator<String> iter = namesList.iterator();
                            while (iter.hasNext())
                            {
                                String recName = iter.next();
                                printDiagnosticsMessage(
                                    "Created empty cache entry with record: ",
                                    createRecordAndPutToMap(recName));
                            }
                        }
                    }
                }

            }
            return cwa;
        }
        catch (Throwable t)
        {
            // clone() may throw a checked exception; rethrow it unchanged
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches records without subscribing and returns an array parallel to names: inaccessible
     * names are logged and yield null. For example, names [A, X, B] with X inaccessible fetches
     * [A, B] and returns [rA, null, rB].
     */
    @Override
    protected IRDRecord[] getRemoteRecordsImpl(String[] names, long timeout)
    {

        // Pre-filled with every name mapped to null, so the final valueArray follows input order
        // even for names that are never fetched.
        OrderedMap<String, IRDRecord> m =
            new OrderedMap<String, IRDRecord>(names.length);
        List<String> namesList = new ArrayList<String>();
        for (String name : names)
        {
            if (isRecordNameAccessible(name))
            {
                namesList.add(name);
            }
            else
            {
                GlobalSystem
                    .getLogFacility()
                    .warning()
                    .write(
                        getName(),
                        "Record name \""
                            + name
                            + "\" is not valid. Cannot subscribe for this instrument.");
            }
            m.add(name, null);
        }

        IRDRecord[] records = new IRDRecord[namesList.size()];
        try
        {
            // A timeout below 1 uses the getRecords overload without a timeout, so 0 and negative values
            // behave the same.
            if (timeout < 1)
                records =
                    facility_.getRecords(namesList.toArray(new String[namesList
                        .size()]));
            else
                records =
                    facility_
                        .getRecords(namesList.toArray(new String[namesList
                            .size()]), timeout);

            // Facility records are initialized before use and, unlike in the subscription paths,
            // are returned without cloning.
            for (IRDRecord r : records)
                initializeRecord(r);
        }
        catch (RDException re)
        {
            // fall back to empty records.
            for (int i = 0; i < namesList.size(); i++)
            {
                try
                {
                    // If createRecord fails, the error is logged and the fallback leaves that slot
                    // unset.
                    records[i] = createRecord(namesList.get(i));
                }
                catch (RDProxyException e)
                {
                    GlobalSystem
                        .getLogFacility()
                        .error().write(getName(), e);
                }
            }
        }

        // records are indexed like the accessible names only
        for (int i = 0; i < namesList.size(); i++)
            m.put(namesList.get(i), records[i]);

        // valueArray returns the values in insertion order, which is the order of names.
        return m.valueArray(new IRDRecord[m.size()]);
    }

    /**
     * Removes cached records nobody listens to once they have not been touched within the
     * preservation timeout. The cutoff is now minus that timeout; with now at 100000 ms and a
     * 30000 ms timeout, an unlistened name last touched before 70000 is removed, while names with
     * listeners are kept however old they are.
     */
    @Override
    protected void performSubscriptionCleanup()
    {
        long timeout = System.currentTimeMillis() -
        configProvider_.getSubscriptionPreservationTimeout();
        List<String> recordsList = new ArrayList<String>();

        // All four maps are locked in the same order dispatchEventFromQueue nests its locks, so
        // the removals below stay consistent across them.
        synchronized(recordClonesName_)
        {
            synchronized(recordsName_)
            {
                synchronized(rootToChainMap_)
                {
                    // With no facility, nothing is removed.
                    if (facility_ != null)
                    {
                        recordsList.clear();

                        // The names are copied into an array first, so the removals inside the
                        // loop do not disturb iteration over the live collection.
                        String[] names =
                            getAllRecordNames().toArray(
                                new String[getRecordCount()]);
                        synchronized (nameToListenersMap_)
                        {
                            for (String name : names)
                            {
                                ListenerList list =
                                    nameToListenersMap_.get(name);
                                // A name counts as unlistened when it has no list or an empty one,
                                // the same test isNameSubscribed uses.
                                if (list == null || list.length() == 0)
                                {
                                    if(isTouchedTimeBefore(name, timeout))
                                    {
                                        recordsList.add(name);
                                        recordsName_.remove(name);
                                        recordClonesName_.remove(name);
                                        // The next step tells the facility the name is
                                        // unsubscribed, and it requires getFacility() to be an
                                        // RDRecordFacility, otherwise the cast throws
                                        // ClassCastException.
                                        rootToChainMap_.remove(name);
                                        ((RDRecordFacility)getFacility()).onInprocessEventDispatcherUnsubscrbed(name);
                                        removeFromPending(name);
                                    }
                                }                            
                            }
                        }
                        // At most one debug line per cleanup pass, listing the removed names, and
                        // only when something was removed.
                        if(recordsList.size() > 0)
                        {
                            GlobalSystem.getLogFacility().debug()
                                .write("Inproc-Proxy stop listening for " + 
                                recordsList + " on " + getName());
                        }
                    }                    
                }
            }
        }
    }
    
    /**
     * Entry point for events from the facility; record updates and feed events go to their own
     * queues, and any other type is ignored.
     */
    @Override
    public void dispatchEvent(Object event)
    {
        if (event instanceof IRDRecord)
        {
            /*
             * we only need to dispatch if there are listeners. Otherwise we
             * can safely drop update.
             */
            if (everHadListeners())
            {
                // In single-thread mode this call delivers the record synchronously on the calling
                // thread.
                recordEventQueue.postEvent((IRDRecord)event);
            }
        }
        else if (event instanceof RDFeedEvent)
        {
            // Feed events are queued whether or not any listener has ever been added.
            feedEventQueue.postEvent((RDFeedEvent)event);

        }
    }

    /**
     * The lock is held only for the lookup; the list's length is read after releasing it.
     */
    @Override
    public boolean isNameSubscribed(String name)
    {
        ListenerList list = null;

        synchronized (nameToListenersMap_)
        {
            list = nameToListenersMap_.get(name);
        }
        if (list != null && list.length() > 0)
            return true;
        return false;
    }

    /**
     * Applies one update to the cache. If a record with the same name is cached, the update's
     * fields are merged into it; otherwise, if the parent record is cached, the record is fetched
     * as a chain member and takes over the parent's listeners. Updates matching neither are
     * dropped, and listeners are notified only when checkExchangePermission allows it.
     */
    protected void dispatchEventFromQueue(Object o)
    {
        IRDRecord record = (IRDRecord)o;
        String parent = null;
        // The context index stored in the update selects the context from recordContext_, and the
        // same pair later initializes the cached record if its context is unset.
        int ci = record.getContextIndex();
        IRDRecordContext rc = recordContext_.getContext(ci);
        // attach the record to its context before it is applied
        record.setContext(ci, rc);

        IRDRecord r = null;
        String name = record.getName();

        synchronized (this.recordsName_)
        {
            r = this.recordsName_.get(name);
        }

        if (r == null)
        {
            parent = record.getParentRecordName();
            if (parent != null)
            {
                // Only records whose parent is already cached are adopted; any other unknown
                // record is dropped by the null check below.
                IRDRecord recordPending = this.recordsName_.get(parent);
                if (recordPending != null)
                {
                    synchronized(recordClonesName_)
                    {
                        CloneCacheEntry cwa = recordClonesName_.get(name);
                        // If a clone entry already exists for the name, nothing is fetched, r
                        // stays null and the update is dropped.
                        if (cwa == null)
                        {
                            cwa = new CloneCacheEntry();
                            recordClonesName_.put(name, cwa);
                            synchronized (recordsName_)
                            {
                                try
                                {
                                    // If getRecord throws, the error is reported but the chain map
                                    // and listener copying below still run, and r stays null so
                                    // this update is not delivered.
                                    r = this.facility_.getRecord(name);
                                    initializeRecord(r);
                                    recordsName_.putValue(r.getName(), r);
                                    printDiagnosticsMessage(
                                        "Created cache entry with record: ", r);
                                }
                                catch (RDException e)
                                {
                                    fireDataFeedError(null, "Record facility error",
                                        e.getMessage());
                                }
                                synchronized (rootToChainMap_)
                                {
                                    Map<String, IRDRecord> nameToChainRecordMap =
                                        rootToChainMap_.get(parent);
                                    if (nameToChainRecordMap == null)
                                    {
                                        nameToChainRecordMap =
                                            new HashMap<String, IRDRecord>();
                                        rootToChainMap_.put(parent,
                                            nameToChainRecordMap);
                                    }
                                    // The chain map goes from parent name to child name to the
                                    // parent's cached record.
                                    nameToChainRecordMap.put(name, recordPending);                            
                                    removeFromPending(parent);

                                    // Every listener of the parent is added for the child as well,
                                    // so later updates to the child reach the same listeners.
                                    ListenerList list = nameToListenersMap_.get(parent);

                                    if (list != null)
                                    {
                                        Iterator<IRDRecordFacilityListener> iterator =
                                            list.iterator();
                                        IRDRecordFacilityListener l;
                                        while (iterator.hasNext())
                                        {
                                            l = iterator.next();
                                            addFacilityListener(name, l);
                                        }

                                    }
                                }
                            }
                        }                             
                    }
                }
            }
            // Reached after the parent path; still having no record here means no listener is
            // notified.
            if (r == null)
            {
                return;
            }
        }
        else
        {
            // Locks the cached record's monitor, chosen by getLockObjForRecord, then the incoming
            // record's, and initializes the cached record's context on its first update.
            synchronized(getLockObjForRecord(r))
            {
                if (!r.isContextSet())
                {
                    r.initialize(ci, rc);
                }            
                synchronized(getLockObjForRecord(record))
                {
                    r.copyFieldsFromRecord(record, false, true);
                    
                    // When set, the whole cached state is copied back into the incoming record, so
                    // listeners get a complete record as the update argument too.
                    if (propagateWholeRecord_)
                    {
                        record.copyFieldsFromRecord(r);
                    }
                }
            }
            CloneCacheEntry cwa = null;
            synchronized (recordClonesName_)
            {
                cwa = recordClonesName_.get(name);
            }
            
            // Without a clone entry the cached record has still been updated, but no listener is
            // notified.
            if (cwa == null)
                return;
            synchronized(cwa)
            {
                // Set under the entry's own monitor after every merged update.
                cwa.deprecated = true;                
            }
        }

        // Does this exchange guy care to hear that we received this update?
        if (checkExchangePermission(r, record))
        {
            // Listeners receive the name, the cached record and the incoming update.
            fireRecordChanged(name, r, record);            
        }
    }

    /**
     * When the facility implements IRDRecordFacilityForProvider it chooses the monitor; otherwise
     * the record's own monitor is used.
     */
    protected Object getLockObjForRecord(IRDRecord record)
    {
        if (facility_ instanceof IRDRecordFacilityForProvider)
            return ((IRDRecordFacilityForProvider)facility_)
                .getLockObjForRecord(record);
        return record;
    }

    /**
     * Writes the record name and then three lines of two double field values each to standard
     * error.
     */
    static void print(IRDRecord r)
    {
        System.err.println(r.getName());
        for (int i = 0; i < 3; i++)
            System.err.println(r.getDoubleFieldValue(1027 + i) + "  "
                    + r.getDoubleFieldValue(1047 + i));
    }

    /**
     * Always true for this proxy, whatever state the facility is in.
     */
    @Override
    public boolean isConnected()
    {
        return true;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave without being declared;
     * the method never returns normally, and its RuntimeException return type lets callers write
     * throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        throw (T)thrown;
    }

}
