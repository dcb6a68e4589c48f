/*
 * Helpers for building collections of registry change listeners and turning such a collection into
 * one IRegistryChangeListener through Multicaster.
 */
package com.zalrizo.net.broker;

import com.zalrizo.util.reflect.proxy.Multicaster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RegistryChangeListenerUtil {
	public static <C extends Collection<? super IRegistryChangeListener>> C newRegistryChangeListeners(
			C collection, IRegistryChangeListener... listeners) {
		// Returns the same collection it filled, so callers keep its concrete type.
		Collections.addAll(collection, listeners);
		return collection;
	}

	public static Collection<IRegistryChangeListener> newRegistryChangeListeners(
			IRegistryChangeListener... listeners) {
		// Synchronized list sized for one more listener than given, so a single later add fits
		// without growing it.
		List<IRegistryChangeListener> list = Collections
				.synchronizedList(new ArrayList<IRegistryChangeListener>(1 + listeners.length));

		return newRegistryChangeListeners(list, listeners);
	}

	public static Collection<IRegistryChangeListener> newRegistryChangeListenersWithLogging() {
		return newRegistryChangeListeners(new LoggingRegistryChangeListener());
	}

	public static <L extends IRegistryChangeListener> L add(
			Collection<? super IRegistryChangeListener> list, L listener) {
		// Returns the listener itself so it can be added and assigned in one expression.
		list.add(listener);
		return listener;
	}

	public static IRegistryChangeListener multicaster(
			Collection<IRegistryChangeListener> list) {
		return Multicaster.newInstance(
				IRegistryChangeListener.class, list);
	}
}
