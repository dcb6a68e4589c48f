/*
 * Pairs a multicasting proxy with the collection it dispatches over. The proxy reads the
 * collection on each call, so listeners added or removed here affect later calls; by default it
 * uses the default policy and an ArrayList.
 */
package com.zalrizo.util.reflect.proxy;

import java.util.ArrayList;
import java.util.Collection;

public class MulticastHelper<T> {
	private final T                multicaster;
	private final Collection<T>    collection;

	MulticastHelper(T multicaster, Collection<T> collection) {
		this.multicaster = multicaster;
		this.collection = collection;
	}

	public static<T> MulticastHelper<T> newInstance(Class<T> targetInterface) {
		// An ArrayList accepts duplicates, and removeListener then drops one occurrence per call.
		return newInstance(targetInterface, new ArrayList<T>());
	}

	public static<T> MulticastHelper<T> newInstance(Class<T> targetInterface, Collection<T> collection) {
		return newInstance(targetInterface, new DefaultMulticasterPolicy(targetInterface), collection);
	}

	public static<T> MulticastHelper<T> newInstance(Class<T> targetInterface, IMulticasterPolicy policy, Collection<T> collection) {
		T multicaster = Multicaster.newInstance(targetInterface, policy, collection);
		return new MulticastHelper<T>(multicaster, collection);
	}

	public T getMulticaster() {
		return this.multicaster;
	}

	public void addListener(T l) {
		this.collection.add(l);
	}

	public void removeListener(T l) {
		this.collection.remove(l);
	}
}
