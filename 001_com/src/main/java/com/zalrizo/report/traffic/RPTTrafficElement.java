/*
 * Implements a report element that turns each incoming event into a line of text, keeps the most
 * recent lines in a bounded history and publishes each line as an RPTTrafficEvent. The spec picks
 * a converter by its identifier in RPTEventToStringConverterRegistry and supplies the converter's
 * parameters; without a usable converter, the event's toString is used. The history list exists
 * only when the spec's maximum history length is positive. It is locked on itself for appends,
 * trims and snapshots, and its lines are replayed as state events when a complete state is
 * requested.
 */
package com.zalrizo.report.traffic;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * The class implements the behaviour of the Traffic ReportElement. It provides
 * a live stream of events (such as state, messages etc)
 * 
 */

public class RPTTrafficElement extends RPTAbstractElement
    implements IRPTElement
{
    // message keys:
    // message for the case when "there is no converter for this instance of
    // element"
    private static final String NO_CONVERTER_MESSAGE = 
        "There isn't converter for element"; 
    // message for the case when "the converter is not registered"
    private static final String CONVERTER_NOT_REGISTERED_MESSAGE = 
        "Converter with identifier \"{0}\" not registered."; 
    
    /**
     * @return Returns the default singleton element creator object.
     */
    public static IRPTElementCreator getDefaultElementCreator()
    {
        return DEFAULT_ELEMENT_CREATOR;
    }
    
    /**creates one and only one instance */
    private static IRPTElementCreator DEFAULT_ELEMENT_CREATOR = new RPTAbstractElementCreator() 
    {
        public Class getElementClass() {
            return RPTTrafficElement.class;
        }
        
        public Class getElementSpecClass() {
            return RPTTrafficElementSpec.class;
        }
        
        public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
            try {
                return new RPTTrafficElement((RPTTrafficElementSpec)spec);
            } catch(RPTElementStructureException e) {
                throw new RPTReportCreationException(e);
            }
        }
    };

	public RPTTrafficElement(RPTTrafficElementSpec spec)
        throws RPTElementStructureException
    {
        super(spec); 
    }

	protected void applySpec(IRPTElementSpec spec)
    {
        // A zero or negative maximum leaves history null, which turns off storage and replay
        // everywhere through canHaveHistory.
        int historyLength = getMaxHistoryLength();
        if(historyLength > 0){
            history = new ArrayList(historyLength);
        }
        
        // Converter problems only produce warnings here, because convertEvent falls back to
        // toString when no converter is found.
        checkConverter();
    }
    
    protected void clearState()
    {
        if(history != null){
            history.clear();
        }
    }
    
    protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery query)
    {
        RPTStateEvent[] retVal;
        if (canHaveHistory()) {
            // Holding the lock stops concurrent appends and trims from changing the size or
            // shifting indexes while the lines are copied in order, oldest first.
            synchronized(history) {
                final int max = getHistoryLength();
                ArrayList historyStateEvents = new ArrayList(max);
                for(int i = 0; i < max; i++){
                    String message = getHistoryMessageAt(i);
                    RPTTrafficEvent trafficEvent = createTrafficEvent(getTrafficSpec(), message);
                    if(trafficEvent != null){
                        historyStateEvents.add(trafficEvent);
                    }
                }
                retVal = RPTUtilityFunctions.convertEventsToStateEvents(this, query, historyStateEvents, false);
            }
        }
        else {
            // Without history, the reply is a single state event that carries only this element
            // and the query.
            retVal = new RPTStateEvent[]{ new RPTStateEvent(this, query) };
        }
       
        return retVal;
    }
    
    public void processSingleEvent(RPTEvent event)
    {
        String message = convertEvent(event);
        // When the converter returns null, the event is dropped: nothing is stored and nothing is
        // fired.
        if(message != null){
            addMessageToHistory(message);
            RPTTrafficEvent trafficEvent = createTrafficEvent(getTrafficSpec(), message);
            if(trafficEvent != null){
                fireRPTEvent(trafficEvent);
            }
        }
    }

    public boolean canHaveHistory()
    {
        return history != null;
    }
    
    public int getHistoryLength()
    {
        return canHaveHistory() ? history.size() : 0;
    }
    
    public int getMaxHistoryLength()
    {
        return getTrafficSpec().getMaxHistoryLength();
    }
    
    public void addMessageToHistory(String message)
    {
        if(canHaveHistory()){
            synchronized(history){
                history.add(message);
                // The oldest lines are removed from the front until the size fits. With a maximum
                // of 3 and lines A, B and C stored, adding D leaves B, C and D.
                while(getHistoryLength() > getMaxHistoryLength()){
                    history.remove(0);
                }
            }
        }
    }
    
    protected String getHistoryMessageAt(int index)
    {
        return canHaveHistory() ? (String)history.get(index) : null;
    }
    
    public RPTTrafficElementSpec getTrafficSpec()
    {
        return (RPTTrafficElementSpec)spec_;
    }
    
    protected String convertEvent(RPTEvent evt)
    {
        Object converterId = getTrafficSpec().getConverterIdentifier();
        // The registry must already be initialized whenever an identifier is set, because
        // getInstance is used here without a null check.
        if(converterId != null){
            IRPTEventToStringConverter converter = RPTEventToStringConverterRegistry.
                getInstance().getConverter(converterId);
            if(converter != null){
                return converter.convertEvent(evt, getTrafficSpec().getParameters());
            }
        }
        //default conversion is the event's toString()
        return evt.toString();
    }
    
    protected RPTTrafficEvent createTrafficEvent(RPTTrafficElementSpec spec, String message)
    {
        // Callers skip a null result, so an override can keep individual lines from being fired or
        // replayed.
        return new RPTTrafficEvent(this, message);
    }
    
    protected void checkConverter()
    {
        Object converterId = getTrafficSpec().getConverterIdentifier();
        if(converterId != null){
            IRPTEventToStringConverter converter = RPTEventToStringConverterRegistry.
                getInstance().getConverter(converterId); 
            // A spec whose identifier has no registered converter and a spec with no identifier
            // each log a different warning.
            if(converter == null){
                GlobalSystem.getLogFacility().warning().write(
            		MessageFormat.format(CONVERTER_NOT_REGISTERED_MESSAGE, converterId));
            }
        }
        else{
            GlobalSystem.getLogFacility().warning().write(NO_CONVERTER_MESSAGE);
        }
    }
    
    private ArrayList history = null;

    /* (non-Javadoc)
     * @see com.zalrizo.report.RPTAbstractElement#createEventContext()
     */
    protected IRPTEventContext createEventContext()
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
