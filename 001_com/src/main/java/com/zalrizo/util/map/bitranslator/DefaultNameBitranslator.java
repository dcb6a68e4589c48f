package com.zalrizo.util.map.bitranslator;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bitranslator backed by explicit name mappings, read from
 * {@code Entry} elements of an XML configuration.
 * <p>
 * Each entry either names a {@code common} name that maps to itself,
 * or a {@code source} and a {@code target} name. The {@code dir}
 * attribute tells whether the entry goes into the forward mapping,
 * the reverse mapping, or both.
 */
public class DefaultNameBitranslator implements INameBitranslator {
	/**
	 * Constructs a bitranslator with no mappings.
	 */
	public DefaultNameBitranslator() {}
	
	/**
	 * Constructs a bitranslator with real mappings.
	 * 
	 * @param params configuration parameters
	 */
	public DefaultNameBitranslator(XMLData params) {
		this();
		
		// An empty params element yields a bitranslator with no mappings in either direction.
		for (XMLData paramsItem : params.getChildrenByTagName(ELEM_ENTRY)) {
			String item = null;
			// Passing null as the default makes a missing common attribute read as null, which
			// selects the source/target form below.
			String common = paramsItem.getAttributeStringValue(ATTR_COMMON, item);
			String key = common;
			String value = common;
			String sourceValue = null;
			String targetValue = null;
			// Without common, key and value come from source and target; either may stay null if
			// its attribute is absent.
			if (common == null) {
				sourceValue = paramsItem.getAttributeStringValue(ATTR_SOURCE);
				targetValue = paramsItem.getAttributeStringValue(ATTR_TARGET);
				key = sourceValue;
				value = targetValue;
			} 
			// A missing dir attribute means inout, so the entry goes into both the forward and the
			// reverse mapping.
			String dirValue = paramsItem.getAttributeStringValue(ATTR_DIRECTION, DIR_DEFAULT);
			boolean inDir = false;
			boolean outDir = false;
			if (DIR_INOUT.equals(dirValue)) {
				inDir = true;
				outDir = true;
			} else if (DIR_IN.equals(dirValue)) {
				inDir = true;
			} else if (DIR_OUT.equals(dirValue)) {
				outDir = true;
			} else {
				// An unrecognized dir leaves both flags false, so the entry is skipped in both
				// directions, not just logged.
				GlobalSystem.getLogFacility().warning().write(
					paramsItem + " is ignored; " +
					"can't recognize " + ATTR_DIRECTION + "=<" + dirValue + ">, " +
					"valid values are <" + DIR_IN + ">, <" + DIR_OUT + "> and <" + DIR_INOUT + ">, " +
					"where default value is <" + DIR_DEFAULT + ">"
				);
			}
			if (inDir) {
				addMapping(paramsItem, forwardTranslator, key, value, DIR_IN, ATTR_SOURCE, ATTR_TARGET);
			}
			if (outDir) {
				// The reverse mapping swaps the pair: a target name is looked up to yield the
				// source name.
				addMapping(paramsItem, reverseTranslator, value, key, DIR_OUT, ATTR_TARGET, ATTR_SOURCE);
			}
		}
	}
	
	/**
	 * The first entry for a key wins; a later duplicate is logged and dropped, and the existing
	 * mapping stays as it was.
	 */
	static void addMapping(XMLData paramsItem, NameTranslator translator, String key, String value, String dirValue, String keyAttr, String valueAttr) {
		String existingValue = translator.putIfAbsent(key, value);
		if (existingValue != null) {
			// The dir attribute is rewritten on the element before logging, so the warning shows
			// the one direction that was refused.
			paramsItem.setAttributeValue(ATTR_DIRECTION, dirValue);
			GlobalSystem.getLogFacility().warning().write(
				paramsItem + " is ignored; " + keyAttr + "=<" + key + "> is already bound with " + valueAttr + "=<" + existingValue + ">"
			);
		}
	}
	
	public static final String ELEM_ENTRY = "Entry";
	
	public static final String ATTR_COMMON = "common";
	public static final String ATTR_SOURCE = "source";
	public static final String ATTR_TARGET = "target";
	public static final String ATTR_DIRECTION = "dir";
	
	public static final String DIR_IN = "in";
	public static final String DIR_OUT = "out";
	public static final String DIR_INOUT = "inout";
	public static final String DIR_DEFAULT = DIR_INOUT;
	
	private final NameTranslator forwardTranslator = new NameTranslator();
	private final NameTranslator reverseTranslator = new NameTranslator();
	
	static class NameTranslator implements INameTranslator {
		private final Map<String, String> mappings = new LinkedHashMap<String, String>();
		
		private static final long serialVersionUID = -602832324424027691L;
		
		/**
		 * Translates a name.
		 * 
		 * @param name a name to be translated
		 * @return translated name, or {@code null} if the translation was not possible
		 */
		public String translate(String name) {
			return mappings.get(name);
		}
		
		/**
		 * Sets a name mapping if it doesn't exist yet.
		 * 
		 * @param sourceName a name to be translated from 
		 * @param targetName a name to be translated to
		 * @return {@code null} if the new mapping has become effective, 
		 *         or the existing target name if there was existing mapping
		 */
		String putIfAbsent(String sourceName, String targetName) {
			// Puts first and then restores the old value when one was displaced, so the earlier
			// mapping stays; a key mapped to null is not treated as present.
			String existingTargetName = mappings.put(sourceName, targetName);
			if (existingTargetName != null) {
				mappings.put(sourceName, existingTargetName);
			}
			return existingTargetName;
		}
		
		/**
		 * Gets all known keys.
		 * 
		 * @param container a container to which known keys should be added
		 * @return specified container
		 */
		public <C extends Collection<? super String>> C getKnownKeys(C container) {
			container.addAll(mappings.keySet());
			return container;
		}

		/**
		 * Only keys from the configuration translate; any other name returns null.
		 */
		public boolean isUnknownKeySupported() {
			return false;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public INameTranslator forward() {
		return forwardTranslator;
	}

	/**
	 * {@inheritDoc}
	 */
	public INameTranslator reverse() {
		return reverseTranslator;
	}

}
