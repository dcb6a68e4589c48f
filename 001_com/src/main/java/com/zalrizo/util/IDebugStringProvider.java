package com.zalrizo.util;

/**
 * Marks interface for classes that can provide formatted debugging toString()'s.
 *
 */
public interface IDebugStringProvider {
	public final int MIN_DETAILS_LEVEL = 0;
	public final int MEDIUM_DETAILS_LEVEL = 1;
	public final int MAX_DETAILS_LEVEL = 2;

	/**
	 * Returns formatted toString() for this object.
	 */
	public String toString(int detailsLevel);

	/**
	 * Named form of the numeric detail levels; valueOfIgnoreCase returns null for unknown names.
	 */
	public enum Level {
		MIN(MIN_DETAILS_LEVEL), MED(MEDIUM_DETAILS_LEVEL), MAX(MAX_DETAILS_LEVEL);
		private int level;

		Level(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * A null name throws NullPointerException rather than returning null.
		 */
		public static Level valueOfIgnoreCase(String name) {
			try {
				return valueOf(name.toUpperCase());
			}
			catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

}
