/*
 * Shared names for the state event XML: the root element name and the two boolean attribute names
 * for the first and last flags.
 */
package com.zalrizo.report.converter.xml.state;

public interface IRPTXmlStateEventConverterConstants {
	public static final String STATE_EVENT_ELEMENT = "StateEvent";
	public static final String IS_FIRST_TAG = "isFirst";
	public static final String IS_LAST_TAG = "isLast";
}
