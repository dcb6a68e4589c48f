/*
 * Converts event data to and from an external string form; createEvent calls setDataFromExternal.
 */
package com.zalrizo.eventsrvc.extern;

public interface IESExtExportableEvent {

	String getDataForExternal();
	void setDataFromExternal(String extData);
	
}
