package com.zalrizo.eltrader.message;

/**
 * Exception thrown when data for a particular field
 * is received from the wire but that data cannot be
 * parsed/mapped into a valid value.
 *
 */
public class ELTIllegalFieldDataException extends RuntimeException {
    private static final long serialVersionUID = 1L;
	
	/**
	 * Protected and mutable through setFieldTag, so the tag can be filled in after the exception
	 * is created.
	 */
	protected int fieldTag_;							// tag of bad field
	protected String wireData_;							// the bad field data
	protected String reason_;							// reason for failure
	
	/**
	 * @param fieldTag the tag of the field
	 * @param data the data received from the wire
	 * @param reason the reason why parsing/mapping that data failed
	 */
	public ELTIllegalFieldDataException(int fieldTag, String data,
										String reason) {
		fieldTag_ = fieldTag;
		wireData_ = data;
		reason_ = reason;
	}
	
	/**
	 * @param fieldTag the tag of the field
	 * @param data the data received from the wire
	 * @param cause the original exception cause of the error
	 */
	public ELTIllegalFieldDataException(int fieldTag, String data,
										Throwable cause) {
		// This constructor leaves reason_ null, so getMessage omits the Reason part and the cause
		// carries the detail.
		super(cause);
		fieldTag_ = fieldTag;
		wireData_ = data;
	}
	
	/**
	 * Set the tag of the field.
	 * 
	 * @param tag the tag of the field
	 */
	public void setFieldTag(int tag) {
		fieldTag_ = tag;
	}
	
	@Override
	public String getMessage() {
		// For example, tag 44 with data "x" and reason "bad" gives: Wrong data was received from
		// wire for field 44. Data: "x". Reason: bad
		StringBuffer sb = new StringBuffer( "Wrong data was received from wire for field ");
		sb.append( fieldTag_);
		sb.append( ". Data: \"");
		sb.append( wireData_);
		sb.append( "\".");
		if( reason_ != null) {
			sb.append( " Reason: ");
			sb.append( reason_);
		}
		
		return sb.toString();
	}
}
