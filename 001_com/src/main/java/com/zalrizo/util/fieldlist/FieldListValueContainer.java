package com.zalrizo.util.fieldlist;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps field values keyed by identifier and checks every stored key against the metadata. The
 * metadata is only set through a constructor, setMetaData or readExternal, and most methods
 * dereference it, so an instance from the no-argument constructor needs setMetaData before use.
 */
public class FieldListValueContainer implements IFieldListValueContainer{
	protected transient IFieldListMetaData metaData_;
	
	/**
	 * Scratch date reused by convertToXML to format time values, so two threads converting the
	 * same container at once would share it; clone gives each copy its own.
	 */
	protected transient Date dateTimeHolder_ = new Date(0);

	//field values keyed by field identifier
	protected HashMap<Object,Value> valueMap_;	
	
	/**
	 * this holds any persistent errors or warnings that occurred.
	 */
	protected StringBuilder warningsHolder_;
	
	public FieldListValueContainer(){};
	
	/**
	 * The value map stays null until initialize or readExternal runs, so get and set calls before
	 * then throw.
	 */
	public FieldListValueContainer(IFieldListMetaData metaData) {
		setMetaData(metaData);
	}
	
	public void initialize(){
		initialize(null);
	}
	
	/**
	 * Always replaces the value map, so any earlier values are dropped. A null xmlData leaves the
	 * container empty.
	 */
	public void initialize(XMLData xmlData){
		valueMap_ = new HashMap<Object,Value>();
		
		if(null == xmlData){
			return;
		}
		
		XMLData fields = xmlData.getDocumentPart(CFG_FIELDS,false);
		

		if(null != fields){
			List<XMLData.XMLAttrNameValuePair> fieldsList = fields.getAttributeList();
			
			if(null != fieldsList && !fieldsList.isEmpty()){
				IFieldListFieldMetaData fieldMetaData;
				XMLData.XMLAttrNameValuePair attributeNVPair;
				String key;
				Value value;
				
				// Walks the attributes from last to first; each attribute sets a different key, so
				// the order only changes the order of the logged warnings.
				for(int i = fieldsList.size() - 1; 0 <= i; i--){
					attributeNVPair = fieldsList.get(i);
					key = attributeNVPair.getKey().toString();
					fieldMetaData = metaData_.getFieldMetaData(key);
					
					// Unknown attributes are skipped, not fatal: each one is logged and recorded,
					// and isConsistent later reports them.
					if(null == fieldMetaData){
						StringBuilder sb = new StringBuilder();
						sb.append(key).append(" is not a valid ").append(getType()).append(" spec attribute.");
						String msg = sb.toString();
						getLogFacility().warning().write(msg);
						
						// A newline goes before every warning except the first, so two warnings
						// give "a\nb" with no trailing newline.
						if(null == warningsHolder_){
							warningsHolder_ = new StringBuilder();
						}else{
							warningsHolder_.append('\n');
						}
						warningsHolder_.append(msg);
						continue;
					}
					
					// Time and time-only fields are parsed with the field's own formatter and
					// stored as epoch milliseconds, matching the format convertToXML writes.
					if(Value.isTypeRepresentedAsTimeOnly(fieldMetaData.getType()) ||
							Value.isTypeRepresentedAsTime(fieldMetaData.getType())){
						try {
							value = new Value(fieldMetaData.getType());
							Date date = fieldMetaData.getTimeValueDateFormatter().parse(attributeNVPair.getValue().toString());
							value.setValue(date.getTime());
							valueMap_.put(key, value);
						} catch (ParseException e) {
							getLogFacility().error().write(e);
						}
					}else{
						value = new Value(attributeNVPair.getValue().toString(),fieldMetaData.getType());
						valueMap_.put(key, value);
					}				
				}
			}
		}
	}
	
	//interface IFieldListValueProvider(I)
	public Object[] getFieldIds(){
		return valueMap_.keySet().toArray();
	}
	
	
	//interface IFieldListValueProvider(I)
	public IFieldListFieldMetaData[] getAllFieldMetaDatas(){
		return metaData_.getAllFieldMetaDatas();
	}
	
	
	//interface IFieldListValueProvider(I)
	
	//obtain the FieldMetaData by the fieldId
	public IFieldListFieldMetaData getFieldMetadata(Object fieldId){
		return metaData_.getFieldMetaData(fieldId);
	}
	
	/**
	 * Returns the <code>Value</code> of the field, the same as <code>getFieldValue</code>.
	 */
	public Object getValue(Object fieldId){
		return getFieldValue(fieldId);
	}
	
	//interface IFieldListValueProvider(I)
	public Value getFieldValue(Object fieldId){
		// A missing value falls back to a clone of the metadata default, and a non-null default is
		// stored, so reading a field can add an entry to the map. That changes getFieldIds,
		// convertToXML and the size that equals compares.
		Value value = valueMap_.get(fieldId);  
		
		// An unknown fieldId fails in getDefaultFieldValue on a null field metadata, not with
		// IllegalArgumentException.
		if(null == value){
			value = getDefaultFieldValue(fieldId);
			
			if(null != value && !value.isNull()){
				setFieldValue(fieldId, value);
			}
		}
		return value;
	}
	
	//interface IFieldListValueProvider(I)
	/**
	 * Returns true if the field identified by the fieldId has a value that is not null.
	 */
	public boolean isValueSet(Object fieldId){
		Value value = getFieldValue(fieldId);
		return null != value && !value.isNull();
	}
	
	//interface IFieldListValueContainer(II)
	public void setValue(Object fieldId, String string){
		// Every setValue overload reuses the stored holder when one exists, so a Value obtained
		// earlier from getFieldValue sees the change too.
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(string);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer
	public void setValue(Object fieldId, String string, Calendar calendar){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(string,calendar);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer(II)
	public void setValue(Object fieldId, boolean booleanValue){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(booleanValue);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer
	public void setValue(Object fieldId, char charValue){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(charValue);
		setFieldValue(fieldId,fvalue);
	}
	
	public void setValue(Object fieldId, int intValue){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(intValue);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer
	public void setValue(Object fieldId, long longValue){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(longValue);
		setFieldValue(fieldId,fvalue);
	}
	
	public void setValue(Object fieldId, double doubleValue){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(doubleValue);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer
	public void setValue(Object fieldId, Date dateTimeValue){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(dateTimeValue);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer
	public void setValue(Object fieldId, XMLData xmlData){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(xmlData);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer
	public void setValue(Object fieldId, Configurator configurator){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(configurator);
		setFieldValue(fieldId,fvalue);
	}
	
	//interface IFieldListValueContainer
	public void setValue(Object fieldId, Object objectValue){
		Value fvalue = getOtherwiseCreateValueHolder(fieldId);
		fvalue.setValue(objectValue);
		setFieldValue(fieldId,fvalue);
	}
	
	//returns the stored value holder, or a new one if the field has none yet
	protected Value getOtherwiseCreateValueHolder(Object fieldId){
		Value value = valueMap_.get(fieldId);
		return null == value ? createValueHolder(fieldId) : value;
	}	
	
	/**
	 * interface IFieldListValueContainer(II)
	 * 
	 * Create a <code>Value</code> holder of the type declared for the specified fieldId
	 * in the <code>metaData_</code> of this class.
	 * 
	 * @throws IllegalArgumentException if the <code>fieldId</code> does not identify a field that
	 * is declared in the field list's <code>metaData_</code>.
	 * @param fieldId The identifier of the field to that the <code>Value</code> holder is created for.
	 * @return The new <code>Value</code> holder.
	 */
	public Value createValueHolder(Object fieldId) {
		// The holder takes the declared field type; the setValue overloads then convert their
		// argument into that type.
		IFieldListFieldMetaData fieldMetaData = metaData_.getFieldMetaData(fieldId);
		
		if(null == fieldMetaData) {
			throw new IllegalArgumentException(fieldId + " is not a recognized field because it is not declared in the field list metadata.");
		}
		
		return new Value(fieldMetaData.getType());
	}
	
	//interface IFieldListValueContainer(II)
	public void setFieldValue(Object fieldId, Value value){
		// Only declared fields may be stored. A null value is accepted and stored as an entry.
		IFieldListFieldMetaData fieldMetaData = metaData_.getFieldMetaData(fieldId);
		
		if(null == fieldMetaData) {
			throw new IllegalArgumentException(fieldId + " is not a recognized field because it is not declared in the field list metadata.");
		}
		
		valueMap_.put(fieldId, value);
	}
	
	
	//interface IFieldListValueContainer(II)
	/**
	 * This updates the values in this container with those contained in the
	 * specified source provider, for every field declared in the metadata of
	 * this container. Source values that are null are skipped. A field without
	 * a value gets a new <code>Value</code> of the source type; otherwise numeric
	 * values are copied as doubles, non-numeric fields take the source's string
	 * value, and a numeric field with a non-numeric source is logged as a type mismatch.
	 * 
	 * @param source
	 *   The source provider that contains the updated values.
	 */
	public void updateFieldValues(IFieldListValueProvider source){
		IFieldListFieldMetaData[] allfields = metaData_.getAllFieldMetaDatas();
		Value fieldValue;
		Value sourceValue;
		
		// Only fields declared in this container's metadata are taken from the source; other
		// source fields are ignored.
		for(int i = allfields.length - 1; 0 <= i; i--){
			fieldValue = valueMap_.get(allfields[i].getIdentifier());
			sourceValue = source.getFieldValue(allfields[i].getIdentifier());
			
			if(null != sourceValue && !sourceValue.isNull()){
				if(null == fieldValue){
					// A new entry takes the source type through its string form, not this field's
					// declared type.
					valueMap_.put(allfields[i].getIdentifier(), new Value(sourceValue.stringValue(),sourceValue.type()));
				}
				else{
					if(Value.canHaveNumericRepresentation(fieldValue.type()) &&
					   Value.canHaveNumericRepresentation(sourceValue.type()))
					{
						fieldValue.setValue(sourceValue.doubleValue());//both values are numeric, so the double value is copied
					}
					else if(!Value.canHaveNumericRepresentation(fieldValue.type())){
						fieldValue.setValue(sourceValue.stringValue());
					}
					else{
						StringBuilder sb = new StringBuilder();
						sb.append("Unable to set field ");
						sb.append(allfields[i].getIdentifier());
						sb.append(" due to a type mismatch, current field type =");
						sb.append(Value.convertTypeToString(fieldValue.type()));
						sb.append(", source field type = ");
						sb.append(Value.convertTypeToString(sourceValue.type()));
						getLogFacility().warning().write(sb.toString());
					}
				}
			}
		}
	}
	
	
	//interface IFieldListValueProvider(I)
	public Value getDefaultFieldValue(Object fieldId){
		// Throws NullPointerException for an undeclared fieldId. Returns a clone so that changes
		// to a container value never alter the shared metadata default.
		Value retValue = metaData_.getFieldMetaData(fieldId).getDefaultValue();
		return null != retValue ? (Value)retValue.clone() : null;
	}
	
	public String getType(){
		return getMetaData().getType();
	}
	
	public IFieldListMetaData getMetaData(){
		return metaData_;
	}
	
	public String toString(){
		return convertToXML().toString();		
	}

	//interface IFieldListValueContainer(II)
	/**
	 * Writes the container as XML: a root element named by the metadata's value container
	 * root element name with a <code>type</code> attribute, and a <code>Fields</code> element
	 * holding one attribute per non-null field value.
	 */
	public XMLData convertToXML(){
		XMLData xmlData = new XMLData();
		// The root element name comes from the metadata, and the type attribute lets readers find
		// the metadata again.
		xmlData.setDocumentRoot(xmlData.createNewElement(getMetaData().getValueContainerXMLRootElementName()));
		xmlData.setAttributeValue(IFieldListMetaData.CFG_TYPE, getType());
		
		//Now we write all of the fields.
		if(!valueMap_.isEmpty()){
			XMLData fieldElement = new XMLData();
			fieldElement.setDocumentRoot(fieldElement.createNewElement(CFG_FIELDS));
			
			for(Map.Entry<Object,Value> e : valueMap_.entrySet()){
				Value v = e.getValue();
				
				// Null values are left out, so an empty Fields element can still be written when
				// every value is null.
				if(v.isNull()){
					continue;
				}
		
				if(Value.isTypeRepresentedAsTimeOnly(v.type()) ||
				   Value.isTypeRepresentedAsTime(v.type()) )
				{
					IFieldListFieldMetaData fieldMetaData = metaData_.getFieldMetaData(e.getKey());
					// Time values are written through the field's formatter so that
					// initialize(XMLData) can parse them back.
					dateTimeHolder_.setTime(v.timeValue());
					fieldElement.setAttributeValue(e.getKey().toString(), fieldMetaData.getTimeValueDateFormatter().format(dateTimeHolder_));
				}else{
					fieldElement.setAttributeValue(e.getKey().toString(), v.stringValue());//attributeName = key; attributeValue = v				
				}
			}
			xmlData.addData(fieldElement);
		}
		return xmlData;
	}

	//interface IFieldListValueContainer(II)
	/**
	 * Returns <code>true</code> if the other object is a <code>FieldListValueContainer</code>
	 * holding the same number of values, and the other container's value for every field
	 * set in this container equals this container's value.
	 */
	public boolean equals(Object otherValueContainer) {
		if(otherValueContainer == this) {
			return true;
		}
		
		if(otherValueContainer instanceof FieldListValueContainer) {
			FieldListValueContainer vc = (FieldListValueContainer)otherValueContainer;
			// Also true when both maps are null.
			if(valueMap_ == vc.valueMap_) {
				return true;
			}
			if((null != valueMap_) && (null != vc.valueMap_) &&
				 (valueMap_.size() == vc.valueMap_.size())) 
			{
				for(Map.Entry<Object,Value> e : valueMap_.entrySet()) {
					// Reads through getFieldValue, so the other container may store a default
					// value for a key it is missing, and then the sizes differ on the next call.
					if(!vc.valueMap_.containsKey(e.getKey()) && null == vc.getFieldMetadata(e.getKey())) {
						return false;
					}
					Value value = vc.getFieldValue(e.getKey());
					if(value == e.getValue() || (null != value && value.equals(e.getValue()))) {
						continue;
					}
					return false;
				}
				return true;
			}
		}
		
		return false;
	}
	
	//interface IFieldListValueContainer(II)
	/**
	 * Validates this container using the validator of its metadata.
	 * 
	 * @param errors String builder to which errors, if any, are appended
	 * @return true if the container is valid
	 */
	public boolean isValid(StringBuilder errors){
		return metaData_.getValidator().isValid(errors, this);
	}
	
	//interface IFieldListValueContainer(II)
	/**
	 * Returns true if no warnings were encountered when this class was loading the values of its fields from an XML source.
	 * Otherwise the recorded warnings are appended to the provided StringBuilder and false is returned.
	 */
	public boolean isConsistent(StringBuilder warnings){
		// Only warnings from initialize(XMLData) are recorded; clone copies them and deserializing
		// does not restore them.
		if(null != warningsHolder_){
			warnings.append(warningsHolder_);
		}
		return null == warningsHolder_;
	}
	
	protected void setMetaData(IFieldListMetaData metaData){
		this.metaData_ = metaData;
	}
	
	public Object clone(){
		FieldListValueContainer instance = null;
		
		try{
			instance = (FieldListValueContainer)super.clone();
			// Each copy needs its own scratch date because convertToXML changes it.
			instance.dateTimeHolder_ = new Date(0);
			instance.metaData_ = this.metaData_;//the metadata reference is shared
			// Shallow map copy: the copy and the original share the same Value instances, so
			// setValue on one container changes the other.
			instance.valueMap_ = toHashMap(valueMap_.clone());
			
			if(null != warningsHolder_){
				instance.warningsHolder_ = new StringBuilder(warningsHolder_);
			}
		}catch(CloneNotSupportedException e){
			// On failure this logs and returns null.
			getLogFacility().error().write(e);
		}
		return instance;
	}
	
	//interface IExternalizable
	/**
     * Saves the objects state into the provided ObjectOutput instance, so that the
     * state can be restored later.
     * 
     * @param out the ObjectOutput into which the instance is to written
     * @throws IOException a standard Java exception encountered while 
     * writing the instance
     */
	public void writeExternal(ObjectOutput out) throws IOException{
		// Only the type name is written; reading back looks the metadata up by that name, so the
		// type must be registered in FieldListMetaDataFactory on the reading side. Warnings are
		// not written.
		out.writeUTF(getMetaData().getType());
		out.writeObject(valueMap_);
	}
	
	/**
	 * Java serialization uses the same format as externalization, so both paths stay compatible.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		writeExternal(out);
	}
	
	/**
     * Reads the objects state from the provided ObjectInput instance, using the
     * data that the <code>writeExternal</code> instance method would have saved.
     * 
     * @param in the ObjectInput from which the objects state is being read
     * @throws IOException a standard Java exception encountered while 
     * reading the instance
     * @throws ClassNotFoundException a standard Java exception encountered while 
     * reading the instance
     */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		readExternal(in,new StringBuilder());
	}
	
	//interface IExternalizable
	/**
     * Reads the objects state from the provided ObjectInput instance, using the
     * data that the <code>writeExternal</code> instance method would have saved.
     * 
     * @param in the ObjectInput from which the instance is to be read
     * @throws IOException a standard Java exception encountered while 
     * reading the instance
     * @throws ClassNotFoundException a standard Java exception encountered while 
     * reading the instance
     * @throws IllegalStateException if the stored type is not a known metadata type
     */
	public void readExternal(ObjectInput in, StringBuilder warnings) throws IOException, ClassNotFoundException{
		// The warnings argument is not used by this implementation.
		String type = in.readUTF();
		IFieldListMetaData aType = FieldListMetaDataFactory.getMetaData(type);//obtain the metadata for the type.
		
		if(null == aType){
			throw new IllegalStateException("\'" + type + "\' is an unknown IFieldListMetaData type.");
		}
		
		setMetaData(aType);
		// Unchecked cast: a stream holding something other than a HashMap fails here with
		// ClassCastException.
		valueMap_ = toHashMap(in.readObject());
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		 readExternal(in,new StringBuilder());
	}
	
	protected ILogFacility getLogFacility(){
		return GlobalSystem.getLogFacility();
	}
	
	@SuppressWarnings("unchecked")
	 static <K, V> HashMap<K, V> toHashMap(Object obj) {
      // Unchecked cast; the element types are not checked.
      return (HashMap<K, V>)obj;
	 }
}
