/*
 * Abstract base that redeclares each converter interface method as abstract. It gives the XML
 * converters a common superclass without adding behaviour.
 */
package com.zalrizo.report.gate.converters;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.gate.IRPTEventConverter;
import com.zalrizo.report.gate.RPTEventConversionException;

public abstract class RPTAbstractEventConverter implements IRPTEventConverter {

    public abstract Class getEventClass();

    public abstract String getEventTypeString();

    public abstract String convertEventToString(RPTEvent evt) throws RPTEventConversionException;

    public abstract RPTEvent convertStringToEvent(String evtStr) throws RPTEventConversionException;

}
