/*
 * Maps objects to numeric ids for FAST sessions. On the sending side, ids are assigned once per
 * object identity across all sessions, counting up from the current time in milliseconds. Each
 * thread also records, per session, which objects it has already sent. On the receiving side, a
 * per-session map from id to object is kept, so later messages carrying only the id resolve to the
 * same object. onSessionClosed must be called for each session for checksAllSessionsAreRemoved to
 * pass.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.map.lazy.HashMapFactory;
import com.zalrizo.util.map.lazy.IFactory;
import com.zalrizo.util.map.lazy.LazyMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ObjectByIdStorage<V> {
	private final AtomicLong idSequence_ = new AtomicLong(System.currentTimeMillis());
	/**
	 * An IdentityHashMap, so two equal but distinct objects get different ids. The lazy factory
	 * assigns an id on first lookup.
	 */
	private Map<V, Long> identityIds_ = 
			Collections.synchronizedMap(LazyMap.decorate(new IdentityHashMap<V, Long>(), new IFactory<V, Long>() {
				@Override
				public Long create(V arg) {
					return idSequence_.getAndIncrement();
				}
			}));
	/**
	 * One session-to-sent-objects map per thread. Each map is also registered for enumeration, so
	 * that closing a session can clear it on every thread.
	 */
	private final EnumerableThreadLocal<Map<IFastSessionHandle, Map<V, Long>>> sessionIdsByThread_ = 
			new EnumerableThreadLocal<Map<IFastSessionHandle, Map<V, Long>>>() {
				@Override
				protected Map<IFastSessionHandle, Map<V, Long>> initialValueImpl() {
					return LazyMap.decorate(new HashMap<IFastSessionHandle, Map<V, Long>>(), 
							HashMapFactory.<IFastSessionHandle, V, Long>Instance()); 
				}
			};
	private final Map<IFastSessionHandle, Map<Long, V>> sessionObjects_ = 
			Collections.synchronizedMap(LazyMap.decorate(new HashMap<IFastSessionHandle, Map<Long, V>>(), 
					HashMapFactory.<IFastSessionHandle, Long, V>Instance()));
	
	public long serialize(IFastSessionHandle sessionHandle, IFastMessage message, 
			V value, IFastServiceParameterSerializer<V> valueSerializer) {
		Map<IFastSessionHandle, Map<V, Long>> sessionIds = sessionIdsByThread_.get();
		Map<V, Long> identities;
		// Locked because onSessionClosed may remove entries from this thread's map from another
		// thread.
		synchronized (sessionIds) {
			identities = sessionIds.get(sessionHandle);
		}
		Long id = identities.get(value);
		// Only the first send of an object to a session writes its fields. Later sends return only
		// the id.
		if (id == null) {
			id = idOf(value);
			identities.put(value, id);
			valueSerializer.serialize(message, value);
		}
		return id.longValue();
	}
	
	private long idOf(V value) {
		return identityIds_.get(value);
	}
	
	public V deserialize(IFastSessionHandle sessionHandle, long id, IFastServiceParameterSerializer<V> valueSerializer) {
		Map<Long, V> objects = sessionObjects_.get(sessionHandle);
		// The per-session lock stops two threads from both building and storing an object for the
		// same id.
		synchronized (objects) {
			V value = objects.get(id);
			if (value == null) {
				value = valueSerializer.deserialize();
				objects.put(id, value);
			}
			return value;
		}
	}
	
	public void onSessionClosed(IFastSessionHandle sessionHandle) {
		// The session may have been serialized on any thread, so every thread's map is cleared.
		for (Map<IFastSessionHandle, Map<V, Long>> sessionIds : sessionIdsByThread_.getAllValues()) {
			synchronized (sessionIds) {
				sessionIds.remove(sessionHandle);
			}
		}
		sessionObjects_.remove(sessionHandle);
	}
	
	public void checksAllSessionsAreRemoved() {
		for (Map<IFastSessionHandle, Map<V, Long>> sessionIds : sessionIdsByThread_.getAllValues()) {
			if (!sessionIds.isEmpty())
				throw new RuntimeException();
		}
		if (!sessionObjects_.isEmpty())
			throw new RuntimeException();
	}
	
	/**
	 * A ThreadLocal that records each thread's initial value, so every per-thread map can be
	 * reached from any thread. Values stay listed for the life of the storage.
	 */
	private abstract static class EnumerableThreadLocal<T> extends ThreadLocal<T> {
		private List<T> values_ = new CopyOnWriteArrayList<T>();
		
		@Override
		protected final T initialValue() {
			T value = initialValueImpl();
			values_.add(value);
			return value;
		}
		
		protected abstract T initialValueImpl();
		
		public List<T> getAllValues() {
			return values_;
		}
	}
}
