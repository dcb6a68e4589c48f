/*
 * Exception for errors reported by the native file DB library, carrying the native error code and
 * an optional native message. Both factory methods tag the exception with the generic
 * UNDERLYING_ERROR code and store those details. Its text comes from a fixed template whose two
 * $(...) placeholders use the same keys that the lazily created value provider answers. The code
 * therefore appears as given, and the message part comes from the code table, then the stored
 * message, then a fixed fallback.
 */
package com.zalrizo.eltrader.engine.filedb.jni;

import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.util.IStringResourceProvider;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.SimpleMessageProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents exceptions thrown by native file based DB JNI library
 */
public class JNIFdbException extends ELTFdbException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Boxed so it can be unset; both factory methods set it before returning.
	 */
	private Integer underlyingCode;
	private String underlyingMessage;
	
	private IValueProvider<String, Object> valueProvider = null;

	public static final String UNDERLYING_ERROR = "UnderlyingError";
	
	public static final String UNDERLYING_ERROR_CODE = "underlyingErrorCode";
	public static final String UNDERLYING_ERROR_MESSAGE = "underlyingErrorMessage";
	
	private static final String messageTemplate =
		"Underlying JNI file based DB failed with error code $(" + UNDERLYING_ERROR_CODE + "): " +
		"$(" + UNDERLYING_ERROR_MESSAGE + ")" + ".";
	
	private static final IStringResourceProvider messageProvider =
		new SimpleMessageProvider(messageTemplate);
	
	/**
	 * Per-code texts consulted before underlyingMessage; the map is created empty and
	 * unmodifiable, so no per-code text ever replaces the stored message.
	 */
	private static final Map<Integer, String> underlyingMessages = Collections.unmodifiableMap(
		new HashMap<Integer, String>());

	/**
	 * With only a code supplied, the message placeholder resolves to "Unknown error".
	 */
	public static JNIFdbException createUnderlyingError(int code) {
		JNIFdbException e = new JNIFdbException();
		e.setErrorCode(UNDERLYING_ERROR);
		e.setUnderlyingCode(code);
		return e;
	}
	
	public static JNIFdbException createUnderlyingError(int code, String message) {
		JNIFdbException e = new JNIFdbException();
		e.setErrorCode(UNDERLYING_ERROR);
		e.setUnderlyingCode(code);
		e.setUnderlyingMessage(message);
		return e;
	}
	
    /**
     * Returns object providing access to fdb engine's specific exceptions message
     */
	@Override
    public IStringResourceProvider getMessageProvider() {
		return messageProvider;
	}
	
	@Override
    public IValueProvider<String, Object> getValueProvider() {
		// Built on first request and reused on later calls.
		if (valueProvider == null) {
			valueProvider = createValueProvider();
		}
		return valueProvider;
	}
	
	private final IValueProvider<String, Object> createValueProvider() {
		
		return new IValueProvider<String, Object>() {

			// Any key other than the two placeholder names yields null.
			public Object getValue(String key) {
				
				Object value = null;
				
		        if (key.equals(UNDERLYING_ERROR_CODE)) {
		        	value = underlyingCode;
		        	
		        } else if (key.equals(UNDERLYING_ERROR_MESSAGE)) {
		        	// Lookup by the boxed code; a miss falls through to the stored native message.
		        	String message = underlyingMessages.get(underlyingCode);
		        	if (message != null) {
		        		value = message;
		        		
		        	} else {
		        		if (underlyingMessage != null) {
		        			value = underlyingMessage;
		        			
		        		} else {
		            		value = "Unknown error";
		        		}
		        	}
		        }
				
				return value;
			}
		};
	}
	
	/**
	 * Returns code of error published by native JNI fdb library
	 */
	public int getUnderlyingCode () {
		// Unboxes the stored Integer; instances made by either factory return the code they were
		// created with.
		return underlyingCode;
	}

	protected void setUnderlyingCode (int code) {
		this.underlyingCode = new Integer(code);
	}
	
	/**
	 * Returns message of error published by native JNI fdb library
	 */
	public String getUnderlyingMessage () {
		return underlyingMessage;
	}

	protected void setUnderlyingMessage (String underlyingMessage) {
		this.underlyingMessage = underlyingMessage;
	}
}
