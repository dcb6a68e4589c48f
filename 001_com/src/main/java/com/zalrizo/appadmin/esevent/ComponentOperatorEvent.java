package com.zalrizo.appadmin.esevent;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.eventsrvc.event.ESAdvancedEvent;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
 *  Defines the basic class that all events from a component operator to the application administrator will 
 *  inherit.
 */
public class ComponentOperatorEvent extends ESAdvancedEvent {
	
	private static final String startTimeProperty = "startTime";
	
	private int numericId;
	private String name;
	private String type;
	
	// Base added to the type offset of every event.
	private static int nextEventType = 2;
	
	/**
	 * Empty constructor for external read the object from.
	 */
	public ComponentOperatorEvent() {
		// Passes nextEventType as the offset, so the type becomes 2 + 2 = 4, not the 2 given by
		// the offset-0 constructors.
		this(ComponentOperatorEvent.nextEventType);
	}
	
	public ComponentOperatorEvent(String componentType, String componentName, int numericId, long startTime, int offset) {
		super(offset + ComponentOperatorEvent.nextEventType);
		// The start time is kept as a property, not a field, so it travels with the property map
		// and getInitializationStartTime reads it back from there.
		this.setProperty(ComponentOperatorEvent.startTimeProperty, Long.toString(startTime));
		this.type = componentType;
		this.name = componentName;
		this.numericId = numericId;
	}
	
	/**
	 *  Copy C'tor.
	 */
	public ComponentOperatorEvent(ComponentOperatorEvent event) {
		this(event.getType(), event.getName(), event.getNumericId(), event.getInitializationStartTime(), 0);
	}

	/**
	 *  Constructor to get the data from a ComponentOperatorData.
	 */
	public ComponentOperatorEvent(ComponentOperatorData data, int offset) {
		this(data.getType(), data.getName(), ComponentOperatorEvent.numericIdFor(data), data.getInitializationStartTime(), offset);
	}
	
	/**
	 *  C'tor allow inheritance event definition.
	 */
	protected ComponentOperatorEvent(int defaultType) {
		super(defaultType + ComponentOperatorEvent.nextEventType);
	}
	
	/*
	 * numericId data will be carried only when component's name should be unique
	 */
	private static int numericIdFor(ComponentOperatorData data) {
		// Returns 0 when no unique handle is wanted; getHandle then leaves the id out.
		if (data.shouldGenerateUniqueProcessHandle())
			return data.getNumericId();
		else
			return 0;
	}

	/**
	 * Return a string that describes the component uniquily, that can be used to identify the component
	 * to an administrator.
	 * 
	 * @return a string that uniquly describes this component.
	 */
	public final String getHandle(){
		// An id of 0 becomes an empty element that is dropped. For example, type "A", name "b" and
		// id 7 give "A::b::7", and id 0 gives "A::b".
		return UtilityFunctions.arrayToStringWithoutEmptyElements("::", type, name, (numericId != 0) ? String.valueOf(numericId) : "");
	}
	
	/**
	 * Return a string made of the component's type and name.
	 * 
	 * @return the type and name of this component.
	 */
	public final String getDescriptor(){
		return UtilityFunctions.arrayToStringWithoutEmptyElements("::", type, name);
	}

	/**
	 * @return the initializationStartTime
	 */
	public final long getInitializationStartTime() {
		return this.getProperties().getPropertyLongValue(ComponentOperatorEvent.startTimeProperty);
	}
	
	public int getNumericId() {
		return numericId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Read object from a stream.
	 * 
	 * @param in the stream to read the object from.
	 * @param sb buffer passed on to the string reader.
	 * @throws IOException in case of a read exception.
	 * @throws ClassNotFoundException in case of a class not found during read time.
	 */
	public void readExternal(ObjectInput in, StringBuilder sb)
									throws IOException, ClassNotFoundException {
		super.readExternal(in, sb);
		// Must read in the same order writeExternal writes: type, name, then the id as text.
		this.type = UtilityFunctions.readString(in, sb);
		this.name = UtilityFunctions.readString(in, sb);
		String idString = UtilityFunctions.readString(in, sb);
		// The id is written as a decimal string; text that does not parse throws
		// NumberFormatException.
		this.numericId = Integer.parseInt(idString);
	}
	
	/**
	 * Write object to a stream.
	 * 
	 * @param out the stream to write the object to.
	 * @throws IOException in case of a write exception.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		UtilityFunctions.writeString(out, this.type);
		UtilityFunctions.writeString(out, this.name);
		UtilityFunctions.writeString(out, String.valueOf(this.numericId));
	}
	
}
