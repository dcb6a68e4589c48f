/*
 * Keeps insertion-ordered bindings from target names to servants and notifies everyone affected by
 * each change. Every mutating method runs under the registry's monitor and advances a change
 * counter. It calls onRegister/onUnregister on servants that are IRegisterAware and keeps the
 * observer set in step with the bound servants. Finally it hands the list of changes to the single
 * change listener. fillMap pairs a copy of the bindings with the counter, so a reader can match it
 * against later change numbers.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Registry {
	/**
	 * Insertion-ordered, so clear, cleanup and fillMap visit bindings in the order the names were
	 * inserted.
	 */
	private final Map<String, IServant> servants = new LinkedHashMap();

	/**
	 * Holds bound servants as well as observers added directly; observers() copies it to an array
	 * so callers can iterate without holding the lock.
	 */
	private final Set<ILinkObserver> observers = new LinkedHashSet();

	private final IRegistryChangeListener changeListener;

	/**
	 * Counts changes: the change numbered n moves the registry from version n to n+1, so after
	 * three changes the counter reads 3.
	 */
	private long changeCount;

	public Registry() {
		this(new LoggingRegistryChangeListener());
	}

	public Registry(IRegistryChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public IServant get(String target) {
		synchronized (this) {
			return this.servants.get(target);
		}
	}

	public boolean put(String target, IServant servant) {
		synchronized (this) {
			IServant old = this.servants.put(target, servant);
			// Identity check: rebinding the same instance is a no-op, with no counter bump and no
			// callbacks.
			boolean changed = old != servant;
			if (!changed) {
				return false;
			}

			// Post-increment, so the first change gets number 0 and is reported as going from 0 to
			// 1.
			long changeNumber = this.changeCount++;

			Collection updates = Collections.singletonList(new UpdateEntry(target, old, servant));

			this.observers.add(servant);
			// On replacement the old servant is told of its unbinding and dropped from the
			// observers before the new one is told of its binding.
			if (old != null) {
				fireUnregister(old, target);
				this.observers.remove(old);

				fireRegister(servant, target);
			} else {
				fireRegister(servant, target);
			}
			updateListeners(changeNumber, updates);

			return true;
		}
	}

	public boolean remove(String target, IServant servant) {
		synchronized (this) {
			IServant old = this.servants.remove(target);
			// Removes only when the name is bound to this exact instance; an unbound name simply
			// returns false.
			boolean changed = old == servant;
			if (!changed) {
				// the name is bound to another servant; restore that binding
				if (old != null) {
					this.servants.put(target, old);
				}
				return false;
			}
			long changeNumber = this.changeCount++;

			Collection updates = Collections.singletonList(new UpdateEntry(target, old, null));

			fireUnregister(old, target);

			this.observers.remove(servant);

			updateListeners(changeNumber, updates);

			return true;
		}
	}

	public void clear() {
		synchronized (this) {
			// Counts as a change even on an empty registry, which then reports an empty update
			// list.
			long changeNumber = this.changeCount++;

			List updates = new ArrayList(this.servants.size());

			for (Map.Entry e : this.servants.entrySet()) {
				String target = (String) e.getKey();
				IServant removed = (IServant) e.getValue();

				fireUnregister(removed, target);
				updates.add(new UpdateEntry(target, removed, null));
			}

			this.servants.clear();
			this.observers.clear();

			updateListeners(changeNumber, updates);
		}
	}

	public void cleanup(ICommunicationOutput link) {
		synchronized (this) {
			// The counter advances and the listener is called even when no servant is bound to the
			// link.
			long changeNumber = this.changeCount++;

			List updates = new ArrayList(this.servants.size());

			Iterator iter = this.servants.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();

				String target = (String) e.getKey();
				IServant servant = (IServant) e.getValue();
				// The unregister callback runs while the binding is still present; removing
				// through the iterator avoids a ConcurrentModificationException.
				if (servant.isBoundTo(link)) {
					fireUnregister(servant, target);

					iter.remove();
					this.observers.remove(servant);

					updates.add(new UpdateEntry(target, servant, null));
				}
			}

			updateListeners(changeNumber, updates);
		}
	}

	public long fillMap(Map<String, IServant> map) {
		synchronized (this) {
			for (Map.Entry<String, IServant> e : this.servants.entrySet()) {
				map.put(e.getKey(), e.getValue());
			}

			// Read under the same lock as the copy, so the count matches exactly the bindings just
			// copied.
			return this.changeCount;
		}
	}

	public synchronized ILinkObserver[] observers() {
		return this.observers.toArray(new ILinkObserver[this.observers.size()]);
	}

	public synchronized void addObserver(ILinkObserver observer) {
		this.observers.add(observer);
	}

	public synchronized void removeObserver(ILinkObserver observer) {
		this.observers.remove(observer);
	}

	void fireRegister(IServant servant, String target) {
		if ((servant instanceof IRegisterAware))
			((IRegisterAware) servant).onRegister(this, target);
	}

	void fireUnregister(IServant servant, String target) {
		if ((servant instanceof IRegisterAware))
			((IRegisterAware) servant).onUnregister(this, target);
	}

	void updateListeners(long changeNumber, Collection<Registry.UpdateEntry> updates) {
		// Runs while the caller still holds the registry's monitor, and always reports a single
		// step from changeNumber to changeNumber + 1.
		this.changeListener.bindingChanged(this, changeNumber, changeNumber + 1L, updates);
	}

	static class UpdateEntry implements IRegistryChangeListener.IUpdate {
		private final String name;

		private final IServant oldServant;

		private final IServant newServant;

		UpdateEntry(String n, IServant o, IServant ns) {
			this.name = n;
			this.oldServant = o;
			this.newServant = ns;
		}

		public String getName() {
			return this.name;
		}

		public IServant getOldServant() {
			return this.oldServant;
		}

		public IServant getNewServant() {
			return this.newServant;
		}
	}
}
