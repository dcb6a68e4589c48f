package com.zalrizo.util.map.bitranslator;

/**
 * Maps names between two canonical representations:
 * one called the <i>forward representation</i>, and 
 * the other called the <i>reverse representation</i>.
 */
public interface INameBitranslator {
	/**
	 * Gets translator that works in forward representation.
	 * 
	 * @return translator that works in forward representation
	 */
	INameTranslator forward();
	
	/**
	 * Gets translator that works in reverse representation.
	 * 
	 * @return translator that works in reverse representation
	 */
	INameTranslator reverse();
}
