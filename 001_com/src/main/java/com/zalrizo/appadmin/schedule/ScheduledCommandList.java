/*
 * Holds ScheduledCommand objects in insertion order in a raw ArrayList, with count, iterator and
 * positional access over it.
 */
package com.zalrizo.appadmin.schedule;

import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandListConfigProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ScheduledCommandList implements Serializable {
	private static final long serialVersionUID = 1L;

	public void addScheduledCommand(ScheduledCommand scheduledCommand) {
		scheduledCommands_.add(scheduledCommand);
	}
	
	public void save(IScheduledCommandListConfigProvider saveTo) {
	}

	public int getScheduledCommandCount() {return scheduledCommands_.size();}
	public Iterator getScheduledCommandIterator() {return scheduledCommands_.iterator();}
	/**
	 * Positions run from 0 to count minus one; an out-of-range pos makes the ArrayList throw
	 * IndexOutOfBoundsException, and the cast holds because only addScheduledCommand fills the
	 * list.
	 */
	public ScheduledCommand getScheduledCommandAt(int pos) {return (ScheduledCommand)scheduledCommands_.get(pos);}
	
	private List scheduledCommands_ = new ArrayList();
}
