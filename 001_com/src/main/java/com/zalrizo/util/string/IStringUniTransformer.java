package com.zalrizo.util.string;

/**
 * <p>
 * Interface for an entity that transforms a character sequence, appending the result to a builder.
 * </p>
 */
public interface IStringUniTransformer
{
	/**
	 * Appends to output; existing contents are kept.
	 */
	void transform(CharSequence input, StringBuilder output);
}
