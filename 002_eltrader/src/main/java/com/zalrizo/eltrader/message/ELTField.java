package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.FieldsMetaData;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

/**
 * ELTField is a message field: a value together with its tag meta data,
 * requirement flag and default value.
 *
 */
public class ELTField extends ELTValue
{
	/**
	 * One lock shared by all fields guards the protocol-wide meta data table, where unknown tags
	 * are registered lazily.
	 */
	private static final ReadWriteLock metaDataLock = new ReentrantReadWriteLock();

	public static final int optional=0; // Optional flag indicator
	public static final int required=1; // Required flag indicator
	public static final int conditional=2; // Conditional flag indicator
	
    /**
     * Shared zero-length array, so callers need not allocate a new one for an empty result.
     */
    public static final ELTField[] EMPTY_ARRAY = new ELTField[0];

	/**
	 * Default constructor.
	 */
	public ELTField() {}

	/**
	 * Constructs a ELTField of the specified tag.
	 *  @param tag ELT tag
	 */
	public ELTField(int tag) {
		this(tag, optional);
	}

	/**
	 * Constructs a ELTField as of the specified tag and the requirement flag.
	 * @param tag ELT tag
	 * @param reqFlag FIX requirement flag
	 */
	public ELTField(int tag, int reqFlag) {
		reqFlag_ = reqFlag;
		// Looking up an unknown tag also registers meta data for it, so this constructor never
		// leaves rep_ null.
		rep_ = getFieldMetaData(tag);
		this.setType(rep_.getType());
	}

	/**
	 * construct a ELTField from another field.
	 */
	public ELTField(ELTField field) {
		// Copies the value through ELTValue and shares the same meta data instance with the source
		// field.
		super(field);
		reqFlag_=field.reqFlag_;
		rep_=field.rep_;
		this.defaultValue_ = field.defaultValue_;
	}

	/**
	 * Returns the meta data of the specified field tag, creating and
	 * registering meta data for an unknown tag.
	 * @param tag field tag
	 * @return the meta data description object of this field
	 */
	public static final ELTFieldMetaData getFieldMetaData(int tag) {
		// Readers take the read lock first so concurrent lookups of known tags do not block each
		// other.
		FieldsMetaData obj = ELTSystem.protocol().getFieldsMetaData();
		ELTFieldMetaData fmd = null;
		// First be nice for the read threads and allow concurrent readers.
		metaDataLock.readLock().lock();
		try {
			fmd =  (com.zalrizo.eltrader.message.ELTFieldMetaData)((obj.getFieldMetaData(tag)));
			if (null == fmd) {
				// fall back to the default meta data of user-defined fields
				if (ELTSystem.protocol().isUserDefinedField(tag))
					fmd =
					   ELTSystem.protocol().getUserDefinedFieldMetaDataDefault(
						  tag);
			}
		} finally {
			metaDataLock.readLock().unlock();
		}
		// Null here means the tag is neither known nor user-defined, so meta data must be created
		// under the write lock.
		if (null == fmd) {
			// Check again under the write lock, another thread may have
			// registered the tag in the meantime.
			metaDataLock.writeLock().lock();
			try {
				// Looks the tag up again because another thread may have registered it after the
				// read lock was released; this keeps one entry per tag.
				fmd = (ELTFieldMetaData) obj.getFieldMetaData(tag);
				if (null == fmd) {
					// unknown tag: create and register its meta data
					fmd = ELTFieldMetaData.createUnknownFieldMetaData(tag);
					obj.addFieldMetaData(fmd);
				}
			} finally {
				metaDataLock.writeLock().unlock();
			}
		}
		return fmd;
	}


	/**
	 * Registers the field meta data with the protocol.
	 */
	public static final void setFieldMetaData(ELTFieldMetaData meta) {
		// Unlike getFieldMetaData, this takes no lock, so registration here is not guarded against
		// concurrent lookups.
		ELTSystem.protocol().getFieldsMetaData().addFieldMetaData(meta);
	}

	/**
	 * Sets field tag number.
	 */
	public final void setTag(int tag) {
		// Changing the tag also resets the value type to the one in the new tag's meta data.
		rep_ = getFieldMetaData(tag);
		this.setType(rep_.getType());
	}

	public final void setDefaultValue(String defaultValue) {
		defaultValue_ = defaultValue;
		// The current value is overwritten as well, so isDefaultValue is true right after this
		// call.
		this.setValue(defaultValue);
	}

	public final void setDefaultValue(char defaultValue) {
		defaultValue_ = String.valueOf(defaultValue);
		this.setValue(defaultValue);
	}

	public final void setDefaultValue(int defaultValue) {
		defaultValue_ = String.valueOf(defaultValue);
		this.setValue(defaultValue);
	}


	/**
	 * Sets the field requirement flag.
	 * @param reqFlag 0=optional, 1=required, 2=conditional
	 */
	public final void setReqFlag(int reqFlag) {
		reqFlag_ = reqFlag;
	}

	@Override
	public Object clone(){
		return new ELTField(this);
	}

	/**
	 * Test Field equality on the bases of tag number only.
	 ** @param o second object
	 ** @return true if o is an Integer or ELTField with the same tag
	 */
	public boolean equalsWithTag(Object o) {
		if(o instanceof Integer){
			// An Integer is compared as a raw tag number, so new Integer(35) matches any field
			// with tag 35.
			return ((Integer)o).intValue()==tag();
		}
		if(o instanceof ELTField){
			return ((ELTField)o).tag()==tag();
		}
		return false;
	}

	/**
	 * Test Field equality on the bases of tag number and value.
	 ** @param field second ELTField object
	 ** @return true if both objects have equal tags and values
	 */
	public boolean equalsWithValue(ELTField field){
	  // Needs both the tag and the inherited value comparison to match.
	  return (equalsWithTag(field) && super.equals(field));
	}

	/**
	 * Returns the field's tag
	 ** @return the field tag number
	 **
	 */

	public int tag(){
		return rep_.getTag();
	}

	/**
	 * Returns the field's tag String
	 **
	 */
	public String getStringTag(){
		return rep_.getStringTag();
	}

	/**
	 * Returns whether the field is required.
	 */
	public boolean isRequired(){
		// Exactly one of the three flag checks is true for the values 0, 1 and 2; any other value
		// makes all three false.
		return (required==reqFlag_);
	}

	/**
	 * Returns whether the field is optional.
	 */
	public boolean isOptional(){
		return (optional==reqFlag_);
	}

	/**
	 * Returns whether the field is conditoinally required.
	 */
	public boolean isConditional(){
		return(conditional==reqFlag_);
	}

	/**
	 * Return whether the field is required or not.
	 ** @return required 0=optional, 1=required, 2=conditional
	 **
	 */
	int reqFlag() {
		return (reqFlag_);
	}

	/**
	 ** Return the field value, which is this object itself.
	 ** @return The value kept in the object
	 **
	 */
	public @Nonnull ELTValue getValue() {
		return this;
	}

	/**
	 ** test whether a field has value or not
	 ** @return true if field has value, or
	 **         false if no value.
	 **
	 */
	public boolean isSet(){
		// A field counts as set whenever its value is not null, even when that value equals the
		// default.
		return !this.isNull();
	}

	/**
	 * Return the field name (from meta data).
	 ** @return the field name
	 **
	 */
	public String name(){
		return rep_.getName();
	}


	public boolean isValidValue(ELTFieldVersionSpecificMetaData obj){
		return isValid(obj.getValidationInfo(),obj.getValidationStyle());
	}

	/**
	 * Return true when the field value is the same as the field default value.
	 **
	 */
	public final boolean isDefaultValue() {
		// This compares the value with the default string; when no default was set, defaultValue_
		// is null.
		return super.equals(defaultValue_);
		
	}

	/**
	 * This method returns the ELTFieldMetaData object for this ELTField.
	 */
	public final ELTFieldMetaData getMetaData() {
		return rep_;
	}

	/**
	 * Returns a string with field info for debugging.
	 ** @return the field tag "=" field value
	 **
	 */
	public String toStringWithTag() {
		return(tag()+"="+stringValue());
	}

	/**
	 * Retrun if the field is allowed to pass through.
	 ** @return boolean
	 ** @see ELTFieldMetaData#isAllowedForPassThrough
	 **
	 */
	public final boolean isAllowedForPassThrough()
	{
		return (rep_.isAllowedForPassThrough());
	}

	/**
	 * Field meta data container
	 *
	 **
	 */
	ELTFieldMetaData rep_;
	/**
	 * Holds the default as text, so setDefaultValue with 5 stores "5".
	 */
	String defaultValue_;
	int reqFlag_;

}
