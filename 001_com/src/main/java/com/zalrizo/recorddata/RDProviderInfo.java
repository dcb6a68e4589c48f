/*
 * Holds a provider's name, alias and connection time intervals, and answers whether the provider
 * should be connected at the current moment.
 */
package com.zalrizo.recorddata;

import java.io.Serializable;

/** RDProviderInfo stores information about a provider (its name, alias and connection intervals) */
public class RDProviderInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String providerName;
	private String providerAlias;
	private AliveWatcherTimeInterval[] connectionIntervals;
	
	/**
	 * A null argument is rejected with a NullPointerException named after its field; the interval
	 * array is stored as given.
	 */
	public RDProviderInfo(String name, String alias, AliveWatcherTimeInterval[] connectionIntervals) {
		if (name == null) throw new NullPointerException("providerName");
		if (alias == null) throw new NullPointerException("providerAlias");
		if (connectionIntervals == null) throw new NullPointerException("connectionIntervals");
		providerName = name;
		providerAlias = alias;
		this.connectionIntervals = connectionIntervals;
	}
	
	public String getProviderAlias() {
		return providerAlias;
	}
	
	public String getProviderName() {
		return providerName;
	}
	
	/**
	 * An empty interval array means always connected. Otherwise the current time must fall within
	 * at least one interval; the intervals are checked in order and the loop stops at the first
	 * match.
	 */
	public boolean shouldBeConnected() {
		long gmtTime = System.currentTimeMillis();
		boolean shouldBeConnected = connectionIntervals.length == 0;	// no intervals means always connected
		for (AliveWatcherTimeInterval ti : connectionIntervals) {
			if (ti.isTimeInInterval(gmtTime)) {
				shouldBeConnected = true;
				break;
			}
		}
		return shouldBeConnected;
	}
	
	/**
	 * Appends each interval's toString, each one preceded by a space.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("Name: " + providerName + "; ");
		sb.append("alias: " + providerAlias + "; ");
		sb.append("connectionIntervals:");
		for (AliveWatcherTimeInterval ti : connectionIntervals) {
			sb.append(" ").append(ti);
		}
		return sb.toString();
	}
}
