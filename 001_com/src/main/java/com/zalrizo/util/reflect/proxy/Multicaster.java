/*
 * Builds a dynamic proxy that forwards each interface call to the items of a collection. Per call,
 * the policy's processor sets direction and method, receives each result or exception, can stop
 * early, and produces the return value through finish.
 */
package com.zalrizo.util.reflect.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;

public class Multicaster {
	@SuppressWarnings("unchecked")
	public static<T> T newInstance(final Class<T> targetInterface, final IMulticasterPolicy policy, final Collection<? extends T> items) {
		return targetInterface.cast(Proxy.newProxyInstance(targetInterface.getClassLoader(),
				new Class<?>[] { targetInterface },
				new InvocationHandler() {
			public Object invoke(Object proxy,
					Method method,
					Object[] args)
			throws Throwable
			{
				// Taking a snapshot means items added or removed during dispatch do not affect
				// this call.
				Object[] av = items.toArray();
				IMulticasterPolicy.IProcessor processor = policy.start(method, args);
				// With no items the loop is skipped and finish decides the result alone.
				int i = processor.forward() ? 0 : av.length - 1, e = av.length;
				itemLoop:
				while(i >= 0 && i < e) {
					Object item = av[i];
					while(true) {
						// Read again on each pass because a processor may switch methods after an
						// exception.
						method = processor.method();
						try {
							if(processor.normal(method.invoke(item, processor.args()))) {
								break;
							}
						} catch(InvocationTargetException inv) {
							if(processor.exception(inv.getTargetException())) {
								break;
							}
						} catch(IllegalAccessException badGuy) {
							// One retry after opening access; if that fails, the call ends with
							// IllegalAccessError.
							if(!method.isAccessible()) {
								try {
									method.setAccessible(true);
									continue;
								} catch(SecurityException ignore) {}
							}
							throw (Error)new IllegalAccessError().initCause(badGuy);
						}
						// Direction is read after each item, so a processor can turn back midway.
						i += processor.forward() ? 1 : -1;
						continue itemLoop;
					}
					// the processor asked to stop dispatching
					break;
				}
				return processor.finish();
			}
		}));
	}

	public static<T> T newInstance(Class<T> targetInterface, Collection<? extends T> items) {
		return newInstance(targetInterface, new DefaultMulticasterPolicy(targetInterface), items);
	}

	@SuppressWarnings("unchecked")
	public static<T> T newInstance(Class<T> targetInterface, T... items) {
		return newInstance(targetInterface, new DefaultMulticasterPolicy(targetInterface), Arrays.asList(items));
	}

	@SuppressWarnings("unchecked")
	public static<T> T newInstance(Class<T> targetInterface, IMulticasterPolicy policy, T... items) {
		return newInstance(targetInterface, policy, Arrays.asList(items));
	}
}
