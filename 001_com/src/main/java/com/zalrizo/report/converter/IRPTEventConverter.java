package com.zalrizo.report.converter;

import com.zalrizo.report.RPTEvent;

/**
 * This interface defines basic API that might be implemented by 
 * all IRPTEventConverter derivatives.
 * Any converter should be associated with specific RPT event class and
 * registered in RPTEventConverterRegistry with its unique identifier.
 */
public interface IRPTEventConverter {

    /**
     * Returns an Object that is a unique identifier of this converter
     * 
     * @return an Object that is a unique identifier of this converter
     */
    Object getIdentifier();

    /**
     * Converts the specified event
     * 
     * @param event an event to be converted
     * @return an converted event
     */
    RPTEvent convertEvent(RPTEvent event) throws RPTEventConversionException;

    /**
     * Returns a source event class of the converter
     * 
     * @return a source event class of the converter
     */
    Class getSourceEventClass();

    /**
     * Returns a result event class of the converter
     * 
     * @return a result event class of the converter
     */
    Class getResultEventClass();

}
