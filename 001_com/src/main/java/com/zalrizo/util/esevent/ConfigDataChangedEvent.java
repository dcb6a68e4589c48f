package com.zalrizo.util.esevent;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The event encapsulates config changed data, data should be XML format.
 *
 */
public class ConfigDataChangedEvent extends ESEventBase {
    
    /**
     * The class data field. 
     */
    protected XMLData configData_ = null;
    
    /**
     * The object constructor. 
     */
    public ConfigDataChangedEvent() { }
    
    /**
     * The object constructor with the config data.
     * @param data XMLData
     */
    public ConfigDataChangedEvent(XMLData data) {
        configData_ = data;
    }
    
    /**
     * Get the XML data associate with the event.
     * @return XMLData
     */
    public final XMLData getConfigData() {   
        return configData_;
    }
    
    /**
     * Writes the config data as a string; an empty string if there is no data.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
    	
    	// Null data is written as an empty string, so the reader can tell "no data" without a
    	// separate flag.
    	String text = "";
    	if (configData_ != null) {
    		text = configData_.stringValue();
    	}
    	
        UtilityFunctions.writeString(out, text);
    }

    /**
     * Reads the config data string; an empty string leaves the data unset.
     */
    public final void readExternal(ObjectInput in, StringBuilder tmpString)
        throws IOException, ClassNotFoundException {
  
    	String text = UtilityFunctions.readString(in, tmpString);
    	
    	// Empty text means no data. The field stays at whatever value it held, null for a new
    	// instance, so empty XML text cannot be told apart from missing data.
    	if (!text.isEmpty()) {
    		configData_ = XMLData.valueOf(text);
    	}
    }
}
