/*
 * Converts between text and XMLData for Spring property binding. The value is held in its own
 * field rather than the base class value, so setAsText parses it with XMLData.valueOf and
 * getAsText prints it with toString.
 */
package com.zalrizo.util.spring;

import com.zalrizo.util.xml.XMLData;

import java.beans.PropertyEditorSupport;

/**
 * <p>XMLDataPropertyEditor class.</p>
 *
 * Converter from text value to XMLData.
 */
public class XMLDataPropertyEditor extends PropertyEditorSupport {
	private XMLData xmlData;
	
	/** {@inheritDoc} */
	@Override
	public void setValue(Object value) {
		this.xmlData = (XMLData) value;
	}

	/** {@inheritDoc} */
	@Override
	public String getAsText() {
		return xmlData.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		xmlData = XMLData.valueOf(text);
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue() {
		return xmlData;
	}
}
