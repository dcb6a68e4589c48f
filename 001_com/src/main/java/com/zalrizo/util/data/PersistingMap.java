package com.zalrizo.util.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Pair;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Map that is capable of saving its state in a different data store.
 *
 * @param <K> Key of the map.
 * @param <V> Value of the map.
 */
public class PersistingMap<K, V>
extends HashMap<K, V>
{
	private static final long serialVersionUID = -3581969267581293708L;

	
	/**
	 * Task that does no persistence operations.
	 * It is used when no changes since last persistence operation are detected in the map.
	 */
	private static final Runnable NO_OP_TASK = new Runnable()
	{
		@Override
		public void run() {
			// Do nothing.
		}
	};
	
	
	/**
	 * Table that stores the data.
	 */
	private transient SQLPersistingTable<K, V> table;
	
	/**
	 * Objects sequences to be inserted (additions).
	 */
	HashMap<K, V> add_;
	
	/**
	 * Objects sequences to be updated.
	 */
	HashMap<K, V> update_;
	
	/**
	 * Objects to be deleted (removals).
	 */
	HashSet<K> delete_;

	/**
	 * Counter of the key events.
	 */
	private int eventCount;
	
	/**
	 * Counter of the events.
	 */
	private int changeCount;


	/**
	 * Creates persisting map with a given table and resets the map.
	 * @param table Table that stores the data.
	 */
	public PersistingMap(SQLPersistingTable<K, V> table) {
		this.table = table;
		reset();
	}

	/**
	 * {@inheritDoc}
	 * The given {@code key} is used to identify the entry for persistence operations.
	 * For that reason the method {@link Object#equals(Object)} and {@link Object#hashCode()} should be
	 * properly implemented.
	 * Value of the map may not be {@code null}.
	 */
	@Override
	public synchronized V put(K key, V value) {
		V oldValue;
		
		if (value == null) {
			throw new NullPointerException("Null values are not supported yet");
		}
		
		// Null values are rejected first, so a null return from HashMap.put means the key was
		// absent and never that it held null.
		oldValue = super.put(key, value);
		
		changeCount++;
		if (oldValue == null) {
			// A key removed and put again since the last reset is still a row in the table, so it
			// becomes an update and not an insert; eventCount is not raised because the pending
			// delete already counted it.
			if (delete_.remove(key)) {
				update_.put(key, value);
			} else {
				add_.put(key, value);
				eventCount++;
			}
		} else if (!oldValue.equals(value)) {
			// A key still pending insert just gets the newer value, so one INSERT carries the
			// latest state and eventCount stays the same.
			if (add_.get(key) != null) {
				add_.put(key, value);
			} else {
				// Repeated updates of one key count as a single event; only the first update since
				// reset raises eventCount.
				if (update_.put(key, value) == null) {
					eventCount++;
				}
			}
		}

		return oldValue;
	}

	/**
	 * Copies all of the mappings from the specified map to this map.
	 * The effect of this call is equivalent to that of calling {@link #put(K, V)}
	 * on this map once for each mapping from key {@code k} to value {@code v}
	 * in the specified map.  
	 * In terms of persistence notifications there will be corresponding notification
	 * for each notification in the other map.
	 * @param m Mappings to be stored in this map.
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		m.forEach((key, value) -> put(key, value));
	}
	
	@Override
	public synchronized V remove(Object key_) {
		V value;
		// Unchecked cast; a key of another type does no harm because super.remove then finds
		// nothing.
		K key = (K) key_;
		
		value = super.remove(key);
		
		changeCount++;
		if (value != null) {
			// Dropping a pending update and adding a delete leaves the event count unchanged
			// overall (-1 then +1).
			if (update_.remove(key) != null) {
				eventCount--;
			}
			// A key inserted and removed before any persist never reached the table, so both
			// records cancel out and no delete is queued.
			if (add_.remove(key) != null) {
				eventCount--;
			} else {
				delete_.add(key);
				eventCount++;
			}
		}
		
		return value;
	}

	/*
	 * The other ways to change the map go through put and remove, so their changes are queued too.
	 */
	@Override
	public synchronized void clear() {
		new ArrayList<K>(super.keySet()).forEach(key -> remove(key));
	}

	@Override
	public synchronized V putIfAbsent(K key, V value) {
		return containsKey(key) ? get(key) : put(key, value);
	}

	@Override
	public synchronized boolean remove(Object key, Object value) {
		if (!containsKey(key) || !get(key).equals(value)) {
			return false;
		}
		remove(key);
		return true;
	}

	@Override
	public synchronized boolean replace(K key, V oldValue, V newValue) {
		if (!containsKey(key) || !get(key).equals(oldValue)) {
			return false;
		}
		put(key, newValue);
		return true;
	}

	@Override
	public synchronized V replace(K key, V value) {
		return containsKey(key) ? put(key, value) : null;
	}

	@Override
	public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
		return containsKey(key) ? get(key) : compute(key, (k, oldValue) -> mappingFunction.apply(k));
	}

	@Override
	public synchronized V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		return containsKey(key) ? compute(key, remappingFunction) : null;
	}

	@Override
	public synchronized V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		V oldValue = get(key);
		V value = remappingFunction.apply(key, oldValue);
		if (value != null) {
			put(key, value);
		} else if (oldValue != null) {
			remove(key);
		}
		return value;
	}

	@Override
	public synchronized V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		return compute(key, (k, oldValue) -> (oldValue == null) ? value : remappingFunction.apply(oldValue, value));
	}

	@Override
	public synchronized void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
		new ArrayList<K>(super.keySet()).forEach(key -> put(key, function.apply(key, get(key))));
	}

	@Override
	public Set<K> keySet() {
		return new View<K>(Entry::getKey);
	}

	@Override
	public Collection<V> values() {
		return new AbstractCollection<V>() {
			@Override
			public Iterator<V> iterator() {
				return new View<V>(Entry::getValue).iterator();
			}

			@Override
			public int size() {
				return PersistingMap.this.size();
			}
		};
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new View<Entry<K, V>>(entry -> new SimpleEntry<K, V>(entry) {
			private static final long serialVersionUID = 1L;

			@Override
			public V setValue(V value) {
				V oldValue = put(getKey(), value);
				super.setValue(value);
				return oldValue;
			}
		});
	}
	
	/**
	 * Initializes map state by loading information from the {@link #table} if it exists.
	 * @throws SQLException If an error occurs.
	 */
	public synchronized void recover() throws SQLException {
		if (table.exists()) {
			table.load(new RecoveryRecordDataSet());
		}
	}
	
	/**
	 * Creates task for persisting the map state.
	 * If there are no changes to be persisted then {@link #NO_OP_TASK} is returned.
	 * Otherwise returns an object of {@link PersistTask}.
	 * After the task creation the map tracking state is {@link #reset()}ed.
	 * @return The task for persisting the map state.
	 */
	public synchronized Runnable createPersistTask() {
		Runnable persistTask;
		
		if (getEventsNumber() > 0) {
			// The task keeps the current collections, and reset() gives the map new ones, so later
			// changes never alter a task already handed out.
			persistTask = new PersistTask(add_, update_, delete_);
			reset();
		} else {
			persistTask = NO_OP_TASK;
		}

		return persistTask;
	}

	/**
	 * Gets the connection that is used to persist this map.
	 * @return The connection that is used to persist this map.
	 */
	public Connection getConnection() {
		return table.connection_;
	}

	/**
	 * Returns events number that happened in map.
	 * Event is being counted once an the map entry was changed.
	 * For example executing put() method once or making twice many put() operations for a same key,
	 * the events number will increase anyway only by 1.
	 * @return
	 */
	public int getEventsNumber()
	{
		return eventCount;
	}

	/**
	 * Returns changes number that happened in map.
	 * Change is being counted once an operation was executed on the map.
	 * For example executing put() method in map making twice many put() operations for a same key,
	 * the changes number will increase anyway by each execution.
	 * @return
	 */
	public int getChangesNumber() {
		return changeCount;
	}

	/**
	 * Resets transient map state to be persisted.
	 */
	private void reset() {
		add_ = new HashMap<K, V>();
		update_ = new HashMap<K, V>();
		delete_ = new HashSet<K>();
		
		eventCount = 0;
		changeCount = 0;
	}
	
	/**
	 * Stores (put) the key and the value directly in the map without useless replication on key events.
	 * @param key Key to put in the map.
	 * @param value Value to put in the map.
	 */
	private void putDirect(K key, V value) {
		// Bypasses put() so that rows loaded during recovery are not queued to be written back to
		// the table.
		super.put(key, value);
	}
	
	/**
	 * View of the keys, values or entries. Its iterator runs over a copy of the entries and removes
	 * through {@link PersistingMap#remove(Object)}.
	 */
	private class View<E>
	extends AbstractSet<E>
	{
		private final Function<Entry<K, V>, E> element;

		public View(Function<Entry<K, V>, E> element) {
			this.element = element;
		}

		@Override
		public Iterator<E> iterator() {
			Iterator<Entry<K, V>> entries = new ArrayList<Entry<K, V>>(PersistingMap.super.entrySet()).iterator();
			return new Iterator<E>() {
				private Entry<K, V> last;

				@Override
				public boolean hasNext() {
					return entries.hasNext();
				}

				@Override
				public E next() {
					last = entries.next();
					return element.apply(last);
				}

				@Override
				public void remove() {
					PersistingMap.this.remove(last.getKey());
				}
			};
		}

		@Override
		public int size() {
			return PersistingMap.this.size();
		}
	}

	/**
	 * Dataset implementation to restore the map content from a table.
	 */
	private class RecoveryRecordDataSet
	implements IRecordDataSet<Pair<K, V>>
	{
		@Override
		public String name() {
			return "PersistingMap dataset loader";
		}
	
		@Override
		public void addElement(Pair<K, V> element) {
			PersistingMap.this.putDirect(element.getFirst(), element.getSecond());
		}
	
		@Override
		public Enumeration<Pair<K, V>> elements() {
			// Recovery only receives rows from the table; this dataset is never read back.
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Writes the collected map changes to the table.
	 */
	private class PersistTask
	implements Runnable
	{
		private Map<K, V> toInsert;
		private Map<K, V> toUpdate;
		private Set<K> toDelete;
		
		
		public PersistTask(Map<K, V> toInsert, Map<K, V> toUpdate, Set<K> toDelete) {
			this.toInsert = toInsert;
			this.toUpdate = toUpdate;
			this.toDelete = toDelete;
		}

		@Override
		public void run()
		{
			try {
				// Inserting items to add.
				for (Entry<K, V> entry : toInsert.entrySet()) {
					table.insert(entry.getKey(), entry.getValue());
				}
				
				// Updating items.
				for (Entry<K, V> entry : toUpdate.entrySet()) {
					// A count other than 1 is only logged; the batch goes on, and the commit or
					// rollback is decided by the caller.
					if (table.update(entry.getKey(), entry.getValue()) != 1) {			
						GlobalSystem.getLogFacility().error().write("Exactly one row should be updated");
					}
				}
	
				// Deleting removed items.
				for (K key : toDelete) {
					if (table.delete(key) != 1) {			
						GlobalSystem.getLogFacility().error().write("Exactly one row should be deleted");
					}
				}
			} catch (SQLException e) {
				// Wrapped so that Runnable.run can throw it; PersistingTimer catches
				// RuntimeException and rolls back all connections.
				throw new RuntimeException(e);
			}
		}
	}
}
