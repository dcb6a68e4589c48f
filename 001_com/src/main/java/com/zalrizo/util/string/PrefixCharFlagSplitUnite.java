/*
 * Encodes a boolean flag in the leading separator characters of a string. unite doubles any
 * leading separators and prepends one more when the flag is set, so an odd head length means the
 * flag is true.
 */
package com.zalrizo.util.string;

/**
 * Implementation of flag split and unite assuming the flag is represented by the number of separator in the prefix part.
 */
public class PrefixCharFlagSplitUnite implements IFlagSplitUnite
{
	private final char separator;

	public PrefixCharFlagSplitUnite(char separator)
	{
		this.separator = separator;
	}

	@Override
	public StringWithFlag split(String compound)
	{
		int head = headLength(compound);
		// With '#', "###ab" has a head of 3, so the flag is true and substring(2) yields "#ab";
		// "##ab" gives "#ab" with a false flag.
		return new StringWithFlag(compound.substring((head + 1) >>> 1), (head & 1) != 0);
	}

	@Override
	public String unite(StringWithFlag value)
	{
		String compound = value.value();
		boolean enable = value.flag();
		int head = headLength(compound);
		if (head == 0 && !enable)
			return compound;

		StringBuilder builder = new StringBuilder(compound.length() + head + (enable ? 1 : 0));
		if (enable)
			builder.append(this.separator);
		return builder.append(compound, 0, head).append(compound).toString();
	}

	int headLength(String compound)
	{
		int size = compound.length();
		int length;
		for (length = 0; length < size && compound.charAt(length) == this.separator; length++)
			;
		return length;
	}
}
