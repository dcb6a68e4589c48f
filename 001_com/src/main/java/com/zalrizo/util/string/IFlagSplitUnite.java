package com.zalrizo.util.string;

import java.util.Objects;

/**
 * Represents the contract to split or unite a string augmented with a single boolean flag.
 */
public interface IFlagSplitUnite
{
	/**
	 * Immutable pair of a text and a boolean. The field named flag holds the text; value() returns
	 * it, and flag() returns the boolean.
	 */
	class StringWithFlag
	{
		private final String flag;

		private final boolean enabled;

		public StringWithFlag(String flag, boolean enabled)
		{
			// Null text is rejected. The message names the accessor, value().
			Objects.requireNonNull(flag, "value");
			this.flag = flag;
			this.enabled = enabled;
		}

		public String value()
		{
			return this.flag;
		}

		public boolean flag()
		{
			return this.enabled;
		}

		@Override
		public int hashCode()
		{
			// Combines both fields that equals compares, so equal pairs hash alike.
			return this.flag.hashCode() ^ Boolean.valueOf(this.enabled).hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof StringWithFlag)
			{
				StringWithFlag r = (StringWithFlag) obj;
				return this.enabled == r.enabled && this.flag.equals(r.flag);
			}
			else
				return false;
		}

		@Override
		public String toString()
		{
			// For example "abc true".
			return this.flag + " " + this.enabled;
		}
	}

	/**
	 * Splits the compound string into both a flag and a string.
	 * 
	 * @param compound is a compound string.
	 * @return the string and its flag.
	 */
	StringWithFlag split(String compound);

	/**
	 * Unites a string and its flag into a single string that can be parsed later.
	 * 
	 * @param value is the string and its flag.
	 * @return the compound string.
	 */
	String unite(StringWithFlag value);
}
