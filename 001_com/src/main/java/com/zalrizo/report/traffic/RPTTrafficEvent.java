/*
 * Carries one line of text from a traffic element to its listeners. For serialization, the
 * superclass writes its fields first and the text is appended after them, and readExternal reads
 * them back in the same order.
 */
package com.zalrizo.report.traffic;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The class is a basic event which is used for communication between
 * Traffic element and the Traffic panel.
 * 
 */

public class RPTTrafficEvent extends RPTEvent {
    
    static final long serialVersionUID = -5878507722529211067L;
    
    public RPTTrafficEvent(Object sourceId, String textMessage) {
        super(sourceId, false);
        this.textMessage = textMessage;
    }
    
    public String getTextMessage() {
        return textMessage;
    }
    
    /**
     * The no-argument constructor leaves the text null until readExternal fills it.
     */
    public RPTTrafficEvent() {
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        UtilityFunctions.writeString(out,textMessage);
    }
    
    public void readExternal(ObjectInput in,
        StringBuilder formatHolder) throws IOException, ClassNotFoundException {
        super.readExternal(in, formatHolder);
        textMessage = UtilityFunctions.readString(in, formatHolder);
    }
    
    private String textMessage;
}
