/*
 * Ranks trace verbosity from OFF to MAX, each with a numeric level from 0 to 3 and a readable
 * description.
 */
package com.zalrizo.protocol.fast.diagnose;

public enum FastTraceLevel {
	/**
	 * Deactivated.
	 */
	OFF(0, "Deactivated"),
	/**
	 * Minimum trace.
	 */
	MIN(1, "Minimum"),
	/**
	 * Medium trace.
	 */
	MED(2, "Medium"),
	/**
	 * Maximum trace.
	 */
	MAX(3, "Maximum");

	private final int level;
	private final String description;

	private FastTraceLevel(int level, String description) {
		this.level = level;
		this.description = description;
	}

	/**
	 * The level grows with verbosity, so two trace levels can be compared by number.
	 */
	public final int getLevel() {
		return level;
	}

	public final String getDescription() {
		return description;
	}
}
