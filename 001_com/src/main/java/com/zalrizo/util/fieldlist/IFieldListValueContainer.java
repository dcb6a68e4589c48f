package com.zalrizo.util.fieldlist;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.Calendar;
import java.util.Date;

public interface IFieldListValueContainer extends IExternalizable,IFieldListValueProvider,Cloneable{
	 /**
	  * Element name holding one attribute per field value in the container XML.
	  */
	 static final String CFG_FIELDS = "Fields";
	
    /**
     * Clears the value container to an empty one.
     * 
     * @see #initialize(XMLData) 
     */
    public void initialize();

    /**
     * Initializes the value container from the provided <code>XMLData</code> instance.
     * 
     * @param xmlData The XML data instance to initialize the field list from
     * @see #initialize()
     */
    public void initialize(XMLData xmlData);
    
   /**
    * Sets the value of the specified field from the given string, using Value.setValue(String).
    *
    * @param fieldId The identifier of the field that the value is for
    * @param strValue The String value of the field
    * @throws IllegalArgumentException if the specified fieldId is invalid.
    */
	public void setValue(Object fieldId,String strValue);
	
	/**
	 * Sets the value of the specified field from the given string and calendar,
	 * using Value.setValue(String, Calendar).
    *
    * @param fieldId The identifier of the field that the value is for
    * @param dateTimeString The String value of the field
    * @param calendar The calendar used for the value
    * @throws IllegalArgumentException if the specified fieldId is invalid.
    */
	public void setValue(Object fieldId,String dateTimeString,Calendar calendar);
    
    /**
     * Sets the value of the specified field using Value.setValue(boolean).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param booleanValue A boolean state instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, boolean booleanValue);
	
	 /**
     * Sets the value of the specified field using Value.setValue(char).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param charValue A char state instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, char charValue);
    
	/**
	 * Sets the value of the specified field using Value.setValue(int).
	 * 
	 * @param fieldId the identifier of the field that the value is for
	 * @param intValue A int state instance of the specified field
	 * @throws IllegalArgumentException if the specified fieldId is invalid.
	 */
	public void setValue(Object fieldId, int intValue);
	
	 /**
     * Sets the value of the specified field using Value.setValue(long).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param longValue A long state instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, long longValue);
	
	 /**
     * Sets the value of the specified field using Value.setValue(double).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param doubleValue A double state instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, double doubleValue);
	
	/**
     * Sets the value of the specified field using Value.setValue(Date).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param dateTimeValue A dateTime instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, Date dateTimeValue);
	
	/**
     * Sets the value of the specified field using Value.setValue(XMLData).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param xmlData A xmlData instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, XMLData xmlData);
	
	/**
     * Sets the value of the specified field using Value.setValue(Configurator).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param configurator A Configurator instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, Configurator configurator);
	
	/**
     * Sets the value of the specified field using Value.setValue(Object).
     * 
     * @param fieldId the identifier of the field that the value is for
     * @param objectValue A Object instance of the specified field
     * @throws IllegalArgumentException if the specified fieldId is invalid.
     */
	public void setValue(Object fieldId, Object objectValue);
	
	/**
	 * Create a <code>Value</code> holder of the type declared for the specified fieldId
	 * in the field list metadata.
	 * 
	 * @throws IllegalArgumentException if the <code>fieldId</code> does not identify a field that
	 * is declared in the field list metadata.
	 * @param fieldId The identifier of the field to that the <code>Value</code> holder is created for.
	 * @return The new <code>Value</code> holder.
	 */
	public Value createValueHolder(Object fieldId);

	
	/**
	 * Stores the given holder itself, not a copy.
	 */
	public void setFieldValue(Object fieldId, Value value);
	
	/**
	 * Copies non-null source values for the declared fields into this container.
	 */
	public void updateFieldValues(IFieldListValueProvider updates);
	
	/**
	 * Returns the string representation of the value container.
	 */
	public String toString();
	
	/**
	 * Writes out the value container as an XML node instance representation.
	 */
	public XMLData convertToXML();
	
	 /**
     * Returns true if the field values are valid.
     * 
     * @param errors Errors encountered during validation.
     * @return true, unless any field value is invalid.
     */
    public boolean isValid(StringBuilder errors);
    
    /**
     * Appends load warnings and returns false when any were recorded.
     */
    public boolean isConsistent(StringBuilder consistencyErrors);
    
   /**
    * Returns true if the given object is a value container with the same values.
    * 
    * @param object The object to compare equality with
    * @return true if the objects are equal.
    */
	public boolean equals(Object object);
	
	   /**
     * Clone the value container.
     * 
     * @return A new instance of the implemented class.
     */
    public Object clone();
}
