package com.zalrizo.util.map.bitranslator;

import java.io.Serializable;
import java.util.Collection;

/**
 * A abstraction to translate a name from one predefined representation
 * to another predefined representation.
 * 
 * @see INameBitranslator
 */
public interface INameTranslator extends Serializable {
	/**
	 * Translates a name.
	 * 
	 * @param name a name to be translated
	 * @return translated name, or {@code null} if the translation was not possible
	 */
	String translate(String name);

	/**
	 * Checks if this mapper supports unknown keys.
	 * <p>
	 * If it returns false this mapper can translate
	 * only known keys, and will return {@code null}
	 * for the unknown keys.
	 * <p>
	 * In another hand, if it returns true, this mapper 
	 * is supposed to return a mapped key for ANY given 
	 * key, even if the given key is unknown.
	 */
	boolean isUnknownKeySupported();

	/**
	 * Gets all known keys.
	 * <p>
	 * If the mapper doesn't support unknown keys,
	 * all keys that have been stored in this 
	 * mapper will be passed to the specified container.
	 * <p>
	 * Otherwise, it will just return specified container
	 * with nothing modified.
	 * 
	 * @param container a container to which known keys should be added
	 * @return specified container
	 */
	<C extends Collection<? super String>> C getKnownKeys(C container);
}
