package com.zalrizo.util.map.bitranslator;

import com.zalrizo.util.xml.XMLData;

import java.util.Collection;

/**
 * An identity bitranslator: both directions return every name unchanged.
 */
public class DummyNameBitranslator implements INameBitranslator, INameTranslator {
	/**
	 * Constructs a dummy bitranslator.
	 */
	public DummyNameBitranslator() {}
	
	/**
	 * Constructs a dummy bitranslator; the parameters are ignored.
	 * 
	 * @param params configuration parameters
	 */
	public DummyNameBitranslator(XMLData params) {
		
	}
	
	/**
	 * Both directions return this same object, so forward and reverse share one identity
	 * translator.
	 */
	private static final long serialVersionUID = -3584213018726919857L;
	
	/**
	 * {@inheritDoc}
	 */
	public INameTranslator forward() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public INameTranslator reverse() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public String translate(String name) {
		return name;
	}

	/**
	 * Adds nothing, since under identity there is no finite set of known keys.
	 */
	public <C extends Collection<? super String>> C getKnownKeys(C container) {
		return container;
	}

	public boolean isUnknownKeySupported() {
		return true;
	}
}
