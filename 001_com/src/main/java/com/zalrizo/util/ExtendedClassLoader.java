/*
 * Extends the shared class loader so that adding a path skips URLs already on its class path or
 * repeated within the same call.
 */
package com.zalrizo.util;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes sure that previous URL when adding new URL to class path
 * is not lost
 */
public class ExtendedClassLoader extends ExternalClassLoader {

    @Override
	public void addToClassPath(String name) {
        if (null != name && name.length() > 0) {
            URL[] urls = ClassLoaderUtil.pathToURLs(name);
            if (null != urls && urls.length > 0) {
            	// The set is only per-call scratch, filled from getURLs() and emptied in finally;
            	// locking it keeps concurrent calls from mixing their entries.
            	synchronized (urlSet_) {
					try {
						URL[] currUrls = this.getURLs();
						for (int i = currUrls.length - 1; 0 <= i; --i) {
							urlSet_.add(currUrls[i]);
						}

						for (URL url : urls) {
							if (!urlSet_.contains(url)) {
								urlSet_.add(url);
								this.addURL(url);
							}
						}
					} finally {
						urlSet_.clear();
					}
				}
            }
        }
    }

    protected Set<URL> urlSet_ = new HashSet<URL>();
}
