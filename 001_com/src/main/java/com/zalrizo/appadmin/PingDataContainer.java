/*
 * Holds one ping termination interval and moves it between XML configuration, XML export and
 * serialized streams. Construction runs the initializeDefaults hook, which is empty here. When the
 * config is non-null, it then reads the pingTerminationInterval attribute, passing the current
 * value as the second argument. Export writes the attribute only for a positive interval. Java
 * serialization goes through writeObject and readObject to the same single-long layout used by
 * writeExternal and readExternal.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class PingDataContainer implements IExternalizable {
	private static final long serialVersionUID = 3271283896772706634L;
	public static final String	CFG_PING_DATA = "PingData";
	public static final String	CFG_PING_TERMINATION_INTERVAL = "pingTerminationInterval";
	
	/**
	 * Zero means unset. Because export skips values of zero or below, such values are lost on an
	 * XML round trip but kept by serialization.
	 */
	protected long	pingTerminationInterval_ = 0;
	
	/**
	 * Default Constructor
	 */
	public PingDataContainer() {
		initializeDefaults();
	}

	/**
	 * Construct from XML Data
	 */
	public PingDataContainer( XMLData config ) {
		initializeDefaults();
		initialize( config );
	}

	/**
	 * Initialize from XML Config Data
	 */
	public void initialize(XMLData config) {
		if ( null != config ) {
			setPingTermintationInterval(
				config.getAttributeLongValue( CFG_PING_TERMINATION_INTERVAL,
					getPingTermintationInterval() ) );
		}
	}
	
	/**
	 *  Debugging 
	 */
	public String toString() {
		return toXMLData().stringValue();
	}
	
	/**
	 * Export
	 */
	public XMLData toXMLData() {
		// Builds a new PingData root element on each call, so each export returns its own XMLData.
		return toXMLData( XMLData.valueOf( "<?xml version=\"1.0\"?>\n<"+CFG_PING_DATA+"/>" ) );
	}
	
	/** 
	 * Export
	 */
	public XMLData toXMLData( XMLData parent ) {
		// For example, an interval of 0 or -5 adds no attribute, while 30000 sets
		// pingTerminationInterval on the parent.
		if ( 0L < getPingTermintationInterval() ) {
			parent.setAttributeValue( CFG_PING_TERMINATION_INTERVAL, getPingTermintationInterval() );
		}
		
		return parent;
	}
	
	public int hashCode() {
		long interval = getPingTermintationInterval();
		// Folds the 64-bit interval into 32 bits by XORing its high and low halves, then XORs in
		// the class hash, so equal intervals in the same class hash alike.
		return getClass().hashCode() ^ (int) ( interval ^ ( interval >>> 32 ) );
	}
	
	public boolean equals( Object obj ) {
		boolean result = false;
		
		if ( obj == this ) {
			result = true;
		}
		else if ( obj instanceof PingDataContainer ) {
			PingDataContainer container = (PingDataContainer)obj;
			
			result = ( getPingTermintationInterval() == container.getPingTermintationInterval() );
		}
		
		return result;
	}
	
	// methods to implement IExternalizable
	public void writeExternal( ObjectOutput out ) throws IOException {
		out.writeLong( getPingTermintationInterval() );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		readExternal( in, new StringBuilder() );
	}
	
	/**
	 * The buffer argument is not used here. This reads exactly one long, matching what
	 * writeExternal writes.
	 */
	public void readExternal( ObjectInput in, StringBuilder buffer ) throws IOException, ClassNotFoundException {
		setPingTermintationInterval( in.readLong() );
	}
	
	// required for custom java serialization method( see Serializable Doc.)
	private void writeObject(ObjectOutputStream out) throws IOException {
	    // readObject must read back exactly what this writes, one long, in the same order.
	    writeExternal(out);
	}

	// required for custom java serialization method( see Serializable Doc.)
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    readExternal(in, new StringBuilder());
	}

	//============== accessor methods ==========

	public long getPingTermintationInterval() {
		return pingTerminationInterval_;
	}

	public void setPingTermintationInterval(long pingTerminationInterval) {
		pingTerminationInterval_ = pingTerminationInterval;
	}

	//==========	protected methods =============

	protected void initializeDefaults() {
	}
	
}
