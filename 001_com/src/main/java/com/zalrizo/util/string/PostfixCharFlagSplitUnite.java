/*
 * Encodes a boolean flag in the trailing separator characters of a string. unite doubles any
 * trailing separators and adds one more when the flag is set, so the tail length is odd exactly
 * when the flag is true.
 */
package com.zalrizo.util.string;

/**
 * Implementation of flag split and unite assuming the flag is represented by the number of separator in the postfix part.
 */
public class PostfixCharFlagSplitUnite implements IFlagSplitUnite
{

	private final char separator;

	public PostfixCharFlagSplitUnite(char separator)
	{
		this.separator = separator;
	}

	@Override
	public StringWithFlag split(String compound)
	{
		int tail = tailLength(compound);
		// With separator '#', "ab###" has a tail of 3, so the flag is true and (3+1)/2 = 2
		// characters are dropped, giving "ab#"; uniting "ab#" with true rebuilds "ab###".
		return new StringWithFlag(compound.substring(0, compound.length() - ((tail + 1) >>> 1)), (tail & 1) != 0);
	}

	@Override
	public String unite(StringWithFlag value)
	{
		String compound = value.value();
		boolean enable = value.flag();
		int tail = tailLength(compound);
		// A value with no trailing separator and a false flag is already its own encoding.
		if (tail == 0 && !enable)
			return compound;

		int length = compound.length();
		StringBuilder builder = new StringBuilder(length + tail + (enable ? 1 : 0));
		builder.append(compound).append(compound, length - tail, length);
		if (enable)
			builder.append(this.separator);
		return builder.toString();
	}

	int tailLength(String compound)
	{
		int size = compound.length();
		int tail;
		for (tail = 0; tail < size && compound.charAt(size - tail - 1) == this.separator; tail++)
		// NOOP
		;

		return tail;
	}

}
