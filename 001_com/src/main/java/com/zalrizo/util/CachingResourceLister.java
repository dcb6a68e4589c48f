package com.zalrizo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the results of the underlying {@link IResourceLister} and effectively
 * allows only one lister for a given resource type to proceed at a time, then
 * its results are made available to all other threads wishing to list the
 * same resource type.
 */
public class CachingResourceLister implements IResourceLister {
	/**
	 * Wraps fetching all resources of a given type.
	 */
	class Promise {
		/**
		 * Written once under the Promise lock, so every caller that enters fulfil sees the same
		 * array.
		 */
		private String[] resources;
		private String name;
		private boolean fulfilled;

		Promise(String name) {
			this.name = name;
		}

		/**
		 * Lazily enumerates the resources and caches the result.  While other
		 * methods are concurrent, this one is synchronized <em>by design</em>
		 * to restrict all but one concurrent listing
		 */
		synchronized String[] fulfil() throws ResourceLoaderException {
			// An exception from the target leaves fulfilled false, so the next caller tries the
			// listing again.
			if (!fulfilled) {
				resources = target.listResourceNames(name);
				fulfilled = true;
			}

			return resources;
		}
	}

	private final IResourceLister target;
	private final Map<String, Promise> promises;

	public CachingResourceLister(IResourceLister target) {
		if (target == null) {
			throw new NullPointerException("target");
		}

		this.target = target;
		promises = new HashMap<String, Promise>();
	}

	@Override
	public String[] listResourceNames(String name) throws ResourceLoaderException {
		// The map lock is held only while finding the Promise; listing runs under that Promise's
		// own lock, so different names can be listed at the same time.
		return promise(name).fulfil();
	}

	/**
	 * Synchronized because HashMap is not thread safe; it ensures one Promise per name, including
	 * a null name.
	 */
	synchronized Promise promise(String name) {
		Promise promise = promises.get(name);

		if (promise == null) {
			promise = new Promise(name);
			promises.put(name, promise);
		}

		return promise;
	}
}
