/*
 * Parses XML text received over RMI into XMLData; the array form parses each element, and a null
 * array gives an empty result.
 */
package com.zalrizo.eventsrvc.rmi;

import com.zalrizo.util.xml.XMLData;

class ESRmiAdapterUtil {

	public static XMLData convertXMLDataToJava(String xmlData) {
		return XMLData.valueOf(xmlData);
	}

	public static XMLData[] convertXMLDataToJava(String [] xmlDataArray) {
		XMLData [] rv = new XMLData[null == xmlDataArray ? 0 : xmlDataArray.length];
		for(int i = 0; i < rv.length; ++i) {
			rv[i] = XMLData.valueOf(xmlDataArray[i]);
		}
		return rv;
	}

}
