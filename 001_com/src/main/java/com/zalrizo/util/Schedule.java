/*
 * Holds an ordered, index-addressable list of DateSet entries, either copied from a scheduler
 * config provider's iterator or built up through add and remove calls.
 */
package com.zalrizo.util;

import com.zalrizo.util.configprovider.DateSet;
import com.zalrizo.util.configprovider.ISchedulerConfigProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Schedule {

	public Schedule() {}

	public Schedule(ISchedulerConfigProvider provider) {

		// The empty-bodied loop adds each item the provider yields. The list field below is
		// initialized before this body runs, even though it is declared last.
		for(Iterator iterator = provider.getDateSetIterator(); iterator.hasNext(); dateSets.add(iterator.next()));
	}

	public Iterator getDateSetIterator() {
		return dateSets.iterator();
	}

	public int getDateSetCount() {
		return dateSets.size();
	}

	public DateSet getDateSetAt(int index) {
		// Entries are cast to DateSet on read, and an out-of-range index throws
		// IndexOutOfBoundsException.
		return (DateSet)dateSets.get(index);
	}

	public void addDateSet(DateSet dateSet) {
		dateSets.add(dateSet);
	}

	public void removeDateSet(int index) {
		dateSets.remove(index);
	}

	public void save(ISchedulerConfigProvider provider) {}

	private List dateSets = new ArrayList();
}
