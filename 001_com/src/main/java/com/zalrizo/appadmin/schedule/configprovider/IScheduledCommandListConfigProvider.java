/*
 * An indexed, iterable collection of scheduled-command config providers that are saved together.
 */
package com.zalrizo.appadmin.schedule.configprovider;

import java.util.Iterator;

public interface IScheduledCommandListConfigProvider {
	int addProvider(IScheduledCommandConfigProvider provider);
	void removeProvider(int index);
	void save();
	Iterator getIterator();
}
