package com.zalrizo.util.string;

/**
 * <p>
 * Interface for an entity that transforms a string in the forward direction and back in the reverse direction.
 * </p>
 */
public interface IStringTransformer
{
	/**
	 * Reverse is meant to turn the result of forward back into the original value.
	 */
	String forward(String value);

	String reverse(String value);
}
