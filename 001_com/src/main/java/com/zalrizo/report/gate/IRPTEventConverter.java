/*
 * Contract for a two-way converter between one event class and its string form, identified by a
 * type string.
 */
package com.zalrizo.report.gate;

import com.zalrizo.report.RPTEvent;

public interface IRPTEventConverter {

    public Class getEventClass();

    public String getEventTypeString();

    public String convertEventToString(RPTEvent evt) throws RPTEventConversionException;

    public RPTEvent convertStringToEvent(String evtStr) throws RPTEventConversionException;

}
