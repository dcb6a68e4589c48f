package com.zalrizo.util.string;

/**
 * <p>
 * Interface for an entity that simultaneously transforms a string from one representation to another in the forward
 * direction and vice-versa in the reverse direction.
 * </p>
 */
public interface IStringBiTransformer
{
	/**
	 * Both directions as appending transformers. Reverse is meant to undo forward.
	 */
	IStringUniTransformer forward();

	IStringUniTransformer reverse();
}
