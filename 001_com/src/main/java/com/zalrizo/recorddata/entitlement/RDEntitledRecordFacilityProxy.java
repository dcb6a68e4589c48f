/*
 * Puts an entitlement filter in front of a wrapped record facility proxy, using a bulk checker for
 * the current user and this proxy's name. Each request is split by a per-name bit set into
 * entitled names, which go to the wrapped proxy, and non-entitled names, which go to a
 * non-entitled names handler; the two result arrays are then merged back into request order.
 * Subscriptions are tracked in a name/listener relation, and the names found entitled are kept in
 * a set. Both are guarded by this object's monitor. Subscribe and unsubscribe work is queued on
 * one executor so it applies in call order. When the checker reports a change, every subscribed
 * name is rechecked and each changed name is moved to the other side.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityListener;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.recorddata.IRDRecordFactory;
import com.zalrizo.recorddata.RDConfigProvider;
import com.zalrizo.recorddata.RDMultiRecordContext;
import com.zalrizo.recorddata.RDProxyException;
import com.zalrizo.recorddata.RDRecordFacilityProxyBase;
import com.zalrizo.recorddata.RDRecordFacilityProxyWrapper;
import com.zalrizo.recorddata.RDRecordFactory;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.complset.ComplementableSet;
import com.zalrizo.util.map.ManyToMany;
import com.zalrizo.util.map.cache.Cache;
import com.zalrizo.util.map.cache.HashMapFactory;
import com.zalrizo.util.map.cache.IDataProvider;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RDEntitledRecordFacilityProxy extends RDRecordFacilityProxyWrapper implements
		IRDEntitlementCheckerChangeListener {
	/**
	 * Read once when the class loads. Boolean.getBoolean is true only when the system property
	 * equals "true", so by default work goes to a single-thread executor.
	 */
	private static final boolean async = !Boolean.getBoolean("RDEntitledRecordFacilityProxy.SYNC");

	/**
	 * Subscribed names that were entitled at the last check. dispatchEvent reads it to choose
	 * between normal dispatch and direct delivery. Guarded by this.
	 */
	private final Set<String> entitledNames = set();
	private final RDEntitlementSubsystem subsystem;
	private final IRDEntitlementBulkChecker entitlementChecker;
	private final IRDRecordFactory recordFactory;
	private final ExecutorService executor;

    private final IRDNonEntitledNamesHandler nonEntitledNamesHandler;

    /**
     * Holds both directions of the relation: ab() is keyed by record name and ba() by listener. It
     * records every subscribed name, entitled or not. Guarded by this.
     */
    private final ManyToMany<String, IRDRecordFacilityListener> subscriptions = ManyToMany.newInstance();

    /**
     * Names queued by subscribe for one bulk check. The field is replaced, not cleared, under
     * prefetchLock.
     */
    private Collection<String> prefetchNames;
    private final Object prefetchLock = new Object();

	/**
	 * Holds one template record per name, built on first request by createEmptyRecord.
	 */
	private final Cache<String, IRDRecord> emptyRecordCache;

	protected RDEntitledRecordFacilityProxy(final IRDRecordFacilityProxy proxy,
		RDEntitlementSubsystem subsystem,
		RDConfigProvider provider,
		RDMultiRecordContext context) {

		super(proxy);
		prefetchNames = createNameCollection(16);
		this.subsystem = subsystem;
		this.entitlementChecker = subsystem.getEntitlementChecker();
		this.recordFactory = new RDRecordFactory(provider, context);
		this.emptyRecordCache = Cache.newInstance(new HashMapFactory(), new IDataProvider<String, IRDRecord>() {
			@Override
			public IRDRecord get(String name) {
				return createEmptyRecord(name);
			}
		});

		// Created after the other fields are set, because the handler receives this instance
		// through setProxy.
		nonEntitledNamesHandler = newNonEntitledNamesHandler(provider, this);

        executor = async ? Executors.newSingleThreadExecutor() : new SerialExecutorService();
	}

	/**
	 * Builds the configured handler class through a constructor taking one String config argument.
	 * Any failure is logged and the default handler is used instead, so the result is never null.
	 * setProxy is called on whichever handler is chosen.
	 */
	static IRDNonEntitledNamesHandler newNonEntitledNamesHandler(RDConfigProvider provider,
		RDEntitledRecordFacilityProxy proxy) {
		IRDNonEntitledNamesHandler nonEntitledNamesHandler = null;
		Class handlerClass = provider.getNonEntitledNamesHandlerClass();
		if (handlerClass != null) {
			try {
				nonEntitledNamesHandler = (IRDNonEntitledNamesHandler)UtilityFunctions.createInstance(handlerClass,
					new Class[] { String.class },
					new Object[] { provider.getNonEntitledNamesHandlerConfig() });
			} catch (Exception e) {
				GlobalSystem.getLogFacility().error().write(proxy.getName(), e);
			}
		}
		if (nonEntitledNamesHandler == null) {
			nonEntitledNamesHandler = new RDDefaultNonEntitledNamesHandler();
		}
		nonEntitledNamesHandler.setProxy(proxy);
		return nonEntitledNamesHandler;
	}

	/**
	 * Registers as a change listener only after the constructor has returned, so callbacks never
	 * reach a half-built instance.
	 */
	public static RDEntitledRecordFacilityProxy newRegisteredInstance(
		IRDRecordFacilityProxy proxy,
		RDEntitlementSubsystem subsystem,
		RDConfigProvider provider,
		RDMultiRecordContext context) {

		RDEntitledRecordFacilityProxy entitledRecordFacilityProxy = new RDEntitledRecordFacilityProxy(proxy, subsystem, provider, context);
		entitledRecordFacilityProxy.register();
		return entitledRecordFacilityProxy;
	}

	public void register() {
		entitlementChecker.addChangeListener(this);
	}

	public void unregister() {
		entitlementChecker.removeChangeListener(this);
	}

	/**
	 * Stops change callbacks first, then shutdownNow, which drops any subscribe and unsubscribe
	 * tasks that have not yet run.
	 */
	public void close() {
		unregister();
		executor.shutdownNow();
	}

	@Override
	public synchronized Set<String> getAllRecordNames() {
		// The handler's names are added to the set returned by the wrapped proxy, so that set must
		// be modifiable.
		Set<String> allRecordNames = super.getAllRecordNames();
		allRecordNames.addAll(nonEntitledNamesHandler.getAllRecordNames());
		return allRecordNames;
	}

	@Override
	public synchronized int getRecordCount() {
		// Counts the distinct names subscribed through this proxy, keys of the name-to-listener
		// view, whichever side serves them.
		return subscriptions.ab().size();
	}

	/**
	 * For a level-2 name, the parent is set to its level-1 name, and the Instrument field, if the
	 * record context has one, gets that parent name. For a level-1 name, the field gets the name
	 * itself.
	 */
	IRDRecord createEmptyRecord(String recordName) {
		IRDRecord record = recordFactory.createRecord(recordName);
		IRPTRecordContext recordContext = record.getRecordContext();
		String parentName = recordName;
		if (RDRecordFacilityProxyBase.isL2Name(recordName)) {
			parentName = RDRecordFacilityProxyBase.getL1RecordName(recordName);
			record.setParentRecordName(parentName);
		}
		int instrument = recordContext.getFieldIndex("Instrument");
		if (instrument >= 0) {
			record.setStringFieldValueAt(instrument, parentName);
		}
		return record;
	}

	public IRDRecord getEmptyRecord(String recordName) {
		return emptyRecordCache.get(recordName);
	}

	/**
	 * Uses only prepared entitlement answers, so it does not wait on a full check. Names with no
	 * prepared answer are returned at once as empty clones. A queued task then checks them fully
	 * and calls the matching cached-record lookup on each side; its results are discarded.
	 */
	@Override
	public IRDRecord[] getCachedRecords(String... recordNames) {
		final List<String> entitled = list(recordNames.length);
		final List<String> unknown = list(recordNames.length);
		// A set bit sends name i to entitled. For example, names [A,B,C] with bits {0,2} give
		// entitled=[A,C] and unknown=[B]; the outer combineRecords then rebuilds the order A,B,C.
		BitSet complexMask = distributePrepared(recordNames, entitled, unknown);
		if (!unknown.isEmpty()) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					List<String> e = list(unknown.size());
					List<String> n = list(unknown.size());
					distributeEntitled(unknown, e, n);
					// Inside the anonymous Runnable, super would refer to Runnable's superclass,
					// so the wrapped proxy is reached through this helper.
					super_getCachedRecords(array(e));
					nonEntitledNamesHandler.getCachedRecords(array(n));
				}
			});
		}
		List<String> ne = list(entitled.size());
		List<String> nne = list(entitled.size());
		// The inner merge restores the order of the prepared names across the two sides. The outer
		// merge then slots in the empty records for unknown names.
		return combineRecords(complexMask,
			combineRecords(distributeEntitled(entitled, ne, nne),
				super.getCachedRecords(array(ne)),
				nonEntitledNamesHandler.getCachedRecords(array(nne))),
			prepareEmptyCachedRecords(unknown));
	}

	IRDRecord[] super_getCachedRecords(String... recordNames) {
		return super.getCachedRecords(recordNames);
	}

	/**
	 * Clones the template so callers can change the returned records without altering the cached
	 * one.
	 */
	IRDRecord[] prepareEmptyCachedRecords(Collection<String> unknown) {
		IRDRecord[] result = new IRDRecord[unknown.size()];
		int i = 0;
		for (String recordName : unknown) {
			result[i++] = (IRDRecord)getEmptyRecord(recordName).clone();
		}
		return result;
	}

	@Override
	public IRDRecord[] getRemoteRecords(String[] names, long timeoutMillis) {
		List<String> ne = list(names.length);
		List<String> nne = list(names.length);
		return combineRecords(distributeEntitled(names, ne, nne),
			super.getRemoteRecords(array(ne), timeoutMillis),
			nonEntitledNamesHandler.getRemoteRecords(timeoutMillis, array(nne)));
	}

	private Collection<String> createNameCollection(int size) {
		return new ArrayList<String>(size);
	}

	/**
	 * Runs one bulk entitlement check over all queued names and discards the result. When nothing
	 * is queued, it does nothing.
	 */
	void prefetchEntitlements() {
		String userId = currentUser();
		String entitledOn = getName();
		RDEntitledObjectType<String> entitledObjectType = RDEntitledObjectType.INSTRUMENT;
		Collection<String> prefetchNames0 = getPrefetchEntitlementNames();
		if(prefetchNames0!=null){
			subsystem.getEntitlementChecker().checkEntitled(userId, entitledOn, entitledObjectType, prefetchNames0);
		}
	}

	/**
	 * Swaps in a fresh collection, sized like the old one, and returns the old one, so the caller
	 * owns it outside the lock. Returns null when nothing is queued.
	 */
	Collection<String> getPrefetchEntitlementNames(){
		synchronized(prefetchLock){
			final int prefetchNamesSize = prefetchNames.size();
			if(prefetchNamesSize==0) return null;
			Collection<String> prefetchNames0 = prefetchNames;
			prefetchNames=createNameCollection(prefetchNamesSize);
			return prefetchNames0;
		}
	}

	void addNamesForEntitlementPrefetch(String... names){
		synchronized(prefetchLock){
			Collections.addAll(prefetchNames, names);
		}
	}

	<T> T force(Future<T> submit){
		// Waits until the task finishes and never gives up on interrupt. An interrupt is
		// remembered and the thread's flag is set again in finally. An unchecked cause is rethrown
		// as is; a checked cause is wrapped in UndeclaredThrowableException.
		boolean ntr = false;
		try{
			while(true){
				try{
					return submit.get();
				} catch(InterruptedException e){
					ntr = true;
					continue;
				} catch(ExecutionException e){
					Throwable t = e.getCause();
					if(t instanceof RuntimeException) throw (RuntimeException) t;
					if(t instanceof Error) throw (Error) t;
					throw new UndeclaredThrowableException(t);
				}
			}
		}finally{
			if(ntr) Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs on the same executor as subscribe and unsubscribe and blocks for the result, so it sees
	 * their earlier queued effects.
	 */
	@Override
	public IRDRecord[] getRecordsAndSubscribe(
		final IRDRecordFacilityListener listener, 
		final String... names) {

		return force(executor.submit(new Callable<IRDRecord[]>() {
			@Override
			public IRDRecord[] call() {
				return getRecordsAndSubscribePlain(listener, names);
			}
		}));
	}

	/**
	 * With a null listener, records are fetched but nothing is tracked. Otherwise every name, on
	 * either side, is stored in subscriptions, but only entitled ones are added to entitledNames.
	 */
	IRDRecord[] getRecordsAndSubscribePlain(
		IRDRecordFacilityListener listener,
		String... names) {

		List<String> ne = list(names.length);
		List<String> nne = list(names.length);
		BitSet ms = distributeEntitled(names, ne, nne);
		if (listener != null) {
			synchronized (this) {
				internalSubscribe(listener, names);
				entitledNames.addAll(ne);
			}
		}
		return combineRecords(ms,
			super.getRecordsAndSubscribe(listener, array(ne)),
			nonEntitledNamesHandler.getRecordsAndSubscribe(listener, array(nne)));
	}

	@Override
	public void subscribe(
		final IRDRecordFacilityListener listener,
		final String... names) {

		// Names are queued before the task is submitted. The first task to run checks every name
		// queued so far in one batch, and later tasks find the queue empty and skip the check.
		addNamesForEntitlementPrefetch(names);
        executor.execute(new Runnable() {
                @Override
                public void run() {
                    try{
						prefetchEntitlements();
						subscribePlain(listener, names);
                    }catch(Throwable t){
                    	GlobalSystem.getLogFacility().error().write(getName(),t);
                    }
                }
            });
	}

	void subscribePlain(
		IRDRecordFacilityListener listener,
		String... names) {

		List<String> ne = list(names.length);
		List<String> nne = list(names.length);
		// Only the lists matter here. The bit set is not needed because no results are merged.
		distributeEntitled(names, ne, nne);
		if (listener != null) {
			synchronized (this) {
				internalSubscribe(listener, names);
				entitledNames.addAll(ne);
			}
		}
		super.subscribe(listener, array(ne));
		nonEntitledNamesHandler.subscribe(listener, array(nne));
	}

	@Override
	public void unsubscribe(
		final IRDRecordFacilityListener listener, 
		final String... names) {

        executor.execute(new Runnable() {
                @Override
                public void run() {
                    try{
						unsubscribePlain(listener, names);
                    }catch(Throwable t){
                        GlobalSystem.getLogFacility().error().write(getName(),t);
                    }
                }
            });
	}

	void unsubscribePlain(IRDRecordFacilityListener listener, String... names) {
		synchronized (this) {
			internalUnsubscribe(listener, names);
		}
		// names are removed from both sides, whichever currently holds them
		super.unsubscribe(listener, names);
		nonEntitledNamesHandler.unsubscribe(listener, names);
	}

	@Override
	public void unsubscribeListener(final IRDRecordFacilityListener listener) {
        executor.execute(new Runnable() {
                @Override
                public void run() {
                    try{
						unsubscribeListenerPlain(listener);
                    }catch(Throwable t){
                        GlobalSystem.getLogFacility().error().write(getName(),t);
                    }
                }
            });
	}

	void unsubscribeListenerPlain(IRDRecordFacilityListener listener) {
		synchronized (this) {
			internalUnsubscribeListener(listener);
		}
		super.unsubscribeListener(listener);
		nonEntitledNamesHandler.unsubscribeListener(listener);
	}

	@Override
	public void unsubscribeAllListeners(final String... names) {
        executor.execute(new Runnable() {
                @Override
                public void run() {
                    try{
						unsubscribeAllListenersPlain(names);
                    }catch(Throwable t){
                        GlobalSystem.getLogFacility().error().write(getName(),t);
                    }
                }
            });
	}

	void unsubscribeAllListenersPlain(String... names) {
		synchronized (this) {
			internalUnsubscribeAllListeners(names);
		}
		// names are removed from both sides, whichever currently holds them
		super.unsubscribeAllListeners(names);
		nonEntitledNamesHandler.unsubscribeAllListeners(names);
	}

	/**
	 * subscriptions is not thread-safe on its own, so callers hold this object's monitor.
	 */
	void internalSubscribe(IRDRecordFacilityListener listener, String[] names) {
		subscriptions.addB(listener, names);
	}

	void internalUnsubscribe(IRDRecordFacilityListener listener, String[] names) {
		subscriptions.removeB(listener, names);
	}

	void internalUnsubscribeAllListeners(String[] names) {
		subscriptions.removeAllA(names);
	}

	void internalUnsubscribeListener(IRDRecordFacilityListener listener) {
		subscriptions.removeAllB(new IRDRecordFacilityListener[] { listener });
	}

	@Override
	public IRDRecord getCachedRecord(String recordName) {
		// Relies on a one-name request giving a one-element array; an empty array would throw
		// ArrayIndexOutOfBoundsException.
		return first(getCachedRecords(recordName));
	}

	@Override
	public IRDRecord getRecordAndSubscribe(IRDRecordFacilityListener listener,	String recordName) {
		return first(getRecordsAndSubscribe(listener, recordName));
	}

	@Override
	public IRDRecord getRemoteRecord(String recordName) {
		return first(getRemoteRecords(recordName));
	}

	@Override
	public IRDRecord[] getRemoteRecords(String... recordNames) {
		return getRemoteRecords(recordNames, -1);
	}

	@Override
	public void resubscribeProviders(String recordName) throws RDProxyException {
		// A non-entitled name is skipped without any error.
		if(isEntitled(recordName)) super.resubscribeProviders(recordName);
	}

	@Override
	public void resubscribe(String[] recordNames) {
		super.resubscribe(filterEntitled(recordNames));
	}

	/**
	 * Keeps only the names entitled now, in their original order. A null array is returned
	 * unchanged.
	 */
	String[] filterEntitled(String[] recordNames) {
		if(recordNames!=null){
			ArrayList<String> ne = new ArrayList<String>(recordNames.length);
			distributeEntitled(recordNames, ne, null);
			recordNames = ne.toArray(new String[ne.size()]);
		}
		return recordNames;
	}

	@Override
	public void dispatchEvent(Object updateEvent) {
		// An update is routed by the level-1 name of its record. If that name is entitled, the
		// wrapped proxy dispatches it; otherwise it goes straight to the listeners subscribed here
		// under that name. The listener array is copied under the lock and the callbacks run
		// outside it.
		if (updateEvent instanceof IRDRecord) {
			// record update events
			IRDRecord updRecord = (IRDRecord) updateEvent;
			String recordName = updRecord.getName();
			String instrument = RDRecordFacilityProxyBase.getL1RecordName(recordName);
			boolean entitled;
			synchronized (this) {
				entitled = entitledNames.contains(instrument);
			}
			if (entitled) {
				super.dispatchEvent(updateEvent);
			} else {
				IRDRecordFacilityListener[] listeners = null;
				synchronized(this){
					Set<IRDRecordFacilityListener> listeners0 = subscriptions.ab().get(instrument);
					if(listeners0!=null){
						listeners = listeners0.toArray(new IRDRecordFacilityListener[listeners0.size()]);
					}
				}
				if(listeners!=null){
					for (IRDRecordFacilityListener listener : listeners) {
						listener.onUpdate(updRecord);
					}
				}
			}
		} else {
			super.dispatchEvent(updateEvent);
		}
	}

	BitSet checkEntitled(String[] recordNames) {
		return checkEntitled(Arrays.asList(recordNames));
	}

	BitSet checkEntitled(Collection<String> recordNames) {
		return entitlementChecker.checkEntitled(currentUser(), getName(), 
				RDEntitledObjectType.INSTRUMENT, recordNames);
	}

	BitSet distributeEntitled(String[] recordNames,
		Collection<String> entitled,
		Collection<String> nonEntitled) {

		return distributeEntitled(Arrays.asList(recordNames), entitled, nonEntitled);
	}

	/**
	 * Bit i of the result belongs to the i-th name in the collection's iteration order, and the
	 * distribution relies on that alignment.
	 */
	BitSet distributeEntitled(Collection<String> recordNames,
		Collection<String> entitled,
		Collection<String> nonEntitled) {

		BitSet entitlementBitSet = checkEntitled(recordNames);
		RDEntitlementBulkCheckerUtil.distributeEntitled(entitlementBitSet, recordNames, entitled, nonEntitled);
		return entitlementBitSet;
	}

	/**
	 * A name whose bit is clear here is treated by getCachedRecords as not yet known and is
	 * checked in full later.
	 */
	BitSet checkPrepared(Collection<String> recordNames) {
		return entitlementChecker.checkPrepared(currentUser(), getName(), 
				RDEntitledObjectType.INSTRUMENT, recordNames);
	}

	BitSet distributePrepared(Collection<String> recordNames,
		Collection<String> entitled,
		Collection<String> nonEntitled) {

		final BitSet entitlementBitSet = checkPrepared(recordNames);
		RDEntitlementBulkCheckerUtil.distributeEntitled(entitlementBitSet, recordNames, entitled, nonEntitled);
		return entitlementBitSet;
	}

	BitSet distributePrepared(String[] recordNames,
		Collection<String> entitled,
		Collection<String> nonEntitled) {

		return distributePrepared(Arrays.asList(recordNames), entitled, nonEntitled);
	}

	boolean isEntitled(String recordName) {
		return entitlementChecker.isEntitled(currentUser(), getName(), recordName, RDEntitledObjectType.INSTRUMENT);
	}

	String currentUser() {
		return GlobalSystem.getUserTicket().getUserId();
	}

	static String[] array(Collection<String> coll) {
		return coll.toArray(new String[coll.size()]);
	}

	static <E> List<E> list(int size) {
		return new ArrayList<E>(size);
	}

	static <T> T first(T[] t) {
		return t[0];
	}

	/**
	 * Takes from recs0 where the bit is set and from recs1 where it is clear. For example, bits
	 * {1} with recs0=[X] and recs1=[P,Q] give [P,X,Q]. The number of set bits below the total size
	 * must equal recs0.length.
	 */
	IRDRecord[] combineRecords(BitSet bs, IRDRecord[] recs0, IRDRecord[] recs1) {
		int size = recs0.length + recs1.length;
		IRDRecord[] result = new IRDRecord[size];
		int i0 = 0, i1 = 0;
		for (int i = 0; i < size; i++) {
			result[i] = bs.get(i) ? recs0[i0++] : recs1[i1++];
		}
		assert i0 == recs0.length;
		assert i1 == recs1.length;
		return result;
	}

	/**
	 * Ignores the details of the change and rechecks every subscribed name.
	 */
	@Override
	public void onEntitlementChanged(long prevImprint, long newImprint, ComplementableSet<String> entitledUserIds,
		ComplementableSet<String> entitledInstruments) {

		resubscribeOnRefresh();
	}

	/**
	 * Names mapped to false fill the array from the front and names mapped to true fill it from
	 * the back. For example, {A:true,B:false,C:true} gives e=[B,C,A] with i=1, so the result is
	 * [[B],[C,A]]. The true names come out in reverse order.
	 */
	String[][] separate(Map<String, Boolean> map) {
		int i = 0;
		int n = map.size();
		int j = n;
		String[] e = new String[n];
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
			if (entry.getValue())
				e[--j] = entry.getKey();
			else
				e[i++] = entry.getKey();
		}
		assert i == j : "i=" + i + ";j=" + j + ";n=" + n + ";";
		return new String[][] { Arrays.copyOf(e, i), Arrays.copyOfRange(e, i, n) };
	}

	protected void resubscribeOnRefresh() {
		// The changed names and the records to send are computed together under the lock. Listener
		// calls and proxy calls then run outside it.
		final Map<IRDRecordFacilityListener, Map<String, Boolean>> allEvents = map();
		final Map<String, Map<String, IRDRecord>> updateEvents;
		synchronized (this) {
			final Map<String, Boolean> entChanges = map();
			recheckAndDistributeNames(entChanges);
			fillSubscriptionMap(allEvents, entChanges);
			updateEvents = getRecordsToClean(entChanges);
		}

		for (Map.Entry<IRDRecordFacilityListener, Map<String, Boolean>> entry : allEvents.entrySet()) {
			GlobalSystem.getLogFacility().debug().write(getName(), "resubscribe\t" + entry);
			IRDRecordFacilityListener listener = entry.getKey();
			Map<String, Boolean> map = entry.getValue();
			String[][] ent = separate(map);

			GlobalSystem.getLogFacility().debug().write(getName(),
				"become noent:ent\t" + Arrays.toString(ent[0]) + ":"
					+ Arrays.toString(ent[1]));

			// ent[0] holds names that became non-entitled and ent[1] holds names that became
			// entitled. Each name is unsubscribed from its old side, cleaning updates are sent,
			// and only then is it subscribed on its new side.
			super.unsubscribe(listener, ent[0]);
			nonEntitledNamesHandler.unsubscribe(listener, ent[1]);

			cleanRecords(listener, map.keySet(), updateEvents);

			nonEntitledNamesHandler.subscribe(listener, ent[0]);
			super.subscribe(listener, ent[1]);
		}
	}

	/**
	 * Sends every prepared record for each of the listener's changed names. A null entry is
	 * replaced by the cached empty template for that record name.
	 */
	void cleanRecords(IRDRecordFacilityListener listener,
		Set<String> names,
		Map<String, Map<String, IRDRecord>> recs0) {

		for (String name : names) {
			Map<String, IRDRecord> recs1 = recs0.get(name);
			if (recs1 != null) {
				for (Map.Entry<String, IRDRecord> entry : recs1.entrySet()) {
					IRDRecord record = entry.getValue();
					if (record == null)
						record = getEmptyRecord(entry.getKey());
					listener.onUpdate(record);
					GlobalSystem.getLogFacility().debug().write(getName(), "clean\t" + record.getName());
				}
			}
		}
	}

	/**
	 * For each changed name, fills an insertion-ordered map keyed by record name. It first puts
	 * empty copies of the old side's child records, then the new side's instrument record under
	 * the name itself, then the new side's child records. A child present on both sides keeps its
	 * first position but ends with the new side's record.
	 */
	Map<String, Map<String, IRDRecord>> getRecordsToClean(Map<String, Boolean> entChanges) {
		Map<String, Map<String, IRDRecord>> result = map();
		for (Map.Entry<String, Boolean> entry : entChanges.entrySet()) {
			String recordName = entry.getKey();
			boolean isEntitled = entry.getValue();
			Map<String, IRDRecord> map = map();
			result.put(recordName, map);

			IRDRecord[] childRecords = getChildPrototypes(recordName, !isEntitled);
			for (IRDRecord record : childRecords) {
				record = getEmptyChildRecord(record);
				map.put(record.getName(), record);
			}

			IRDRecord[] instRecords = getPrototypes(recordName, isEntitled);
			for (IRDRecord record : instRecords) {
				map.put(recordName, record);
			}

			childRecords = getChildPrototypes(recordName, isEntitled);
			for (IRDRecord record : childRecords) {
				map.put(record.getName(), record);
			}
		}
		return result;
	}

	static <K, V> Map<K, V> map() {
		return new LinkedHashMap<K, V>();
	}

	static <T> Set<T> set() {
		return new LinkedHashSet<T>();
	}

	/**
	 * isEntitled picks the side whose cache is read: the wrapped proxy when true, the handler when
	 * false.
	 */
	IRDRecord[] getPrototypes(String recordName, boolean isEntitled) {
		return isEntitled ? super.getCachedRecords(recordName) : nonEntitledNamesHandler
			.getCachedRecords(recordName);
	}

	IRDRecord[] getChildPrototypes(String recordName, boolean isEntitled) {
		return isEntitled //
		? super.getCachedRecords(super.getChildRecordNames(recordName))
			: nonEntitledNamesHandler.getCachedRecords(nonEntitledNamesHandler
				.getChildRecordNames(recordName));
	}

	/**
	 * The new record starts from the empty template and takes only the field at index 1025 from
	 * the old record.
	 */
	IRDRecord getEmptyChildRecord(IRDRecord record0) {
		IRDRecord record1 = (IRDRecord)getEmptyRecord(record0.getName()).clone();
		record1.copyFieldFromRecord(1025, record0);
		return record1;
	}

	/**
	 * The caller must hold this object's monitor. Entitled names that are no longer subscribed are
	 * dropped first. The same key set is then checked and walked, so bit i matches the i-th name.
	 * For example, names [A,B] with entitledNames={A} and bits {1} give entChanges {A:false,
	 * B:true}. Names whose state did not change are left out.
	 */
	void recheckAndDistributeNames(Map<String, Boolean> entChanges) {
		final Set<String> names = subscriptions.ab().keySet();
		entitledNames.retainAll(names);
		GlobalSystem.getLogFacility().debug().write(getName(), "entitled0\t=" + entitledNames);
		BitSet bs = checkEntitled(names);
		int i = 0;
		for (String name : names) {
            if(bs.get(i++)){
                if(entitledNames.add(name))
                    entChanges.put(name, true);
            }else{
                if(entitledNames.remove(name))
                    entChanges.put(name, false);
            }
        }
		GlobalSystem.getLogFacility().debug().write(getName(), " changed \t=" + entChanges);
		GlobalSystem.getLogFacility().debug().write(getName(), "entitled1\t=" + entitledNames);
	}

	/**
	 * For each listener, keeps only the subscribed names whose entitlement changed, with their new
	 * state. Listeners with no changed names are left out.
	 */
	void fillSubscriptionMap(Map<IRDRecordFacilityListener, Map<String, Boolean>> notEnt,
		Map<String, Boolean> entChanges) {

		for (Map.Entry<IRDRecordFacilityListener, Set<String>> entry : subscriptions.ba().entrySet()) {
			Map<String, Boolean> map = map();
			for (String name : entry.getValue()) {
				Boolean b = entChanges.get(name);
				if (b != null)
					map.put(name, b);
			}
			if(!map.isEmpty())notEnt.put(entry.getKey(), map);
		}
	}

}
