/*
 * Reports XML spec conversion failures, and the constructor used sets both the error code and the
 * detail fields. BAD_SUBELEMENTS keeps the bad data and the cause. ELEMENT_NOT_FOUND keeps the
 * element name. ATTR_NOT_FOUND_IN_ELEMENT keeps the attribute and its location. The cause-only and
 * no-argument constructors set no code here and leave every detail null. getValueProvider exposes
 * these details under fixed symbolic keys.
 */
package com.zalrizo.report.specconverters.xml;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.util.IValueProvider;

public class RPTXmlCannotConvertSpecException extends RPTCannotConvertSpecException {
	
	private static final long serialVersionUID = 1L;
	
	protected static final String BAD_SUBELEMENTS = "BadSubelements";
	protected static final String ELEMENT_NOT_FOUND = "ElementNotFound";
	protected static final String ATTR_NOT_FOUND_IN_ELEMENT = "AttrNotFoundInElement";
	
	/**
	 * Set only by the constructor taking bad data and a cause.
	 */
	protected String badData_;
	/** Set for the ELEMENT_NOT_FOUND and ATTR_NOT_FOUND_IN_ELEMENT error codes */
	protected Object notFoundObject_;
	/**
	 * Set only by the attribute-not-found constructor.
	 */
	protected Object notFoundObjectLocation_;
	
	protected RPTXmlCannotConvertSpecException() {
		super();
	}

	/**
	 * Sets no error code here, and all detail fields stay null.
	 */
	public RPTXmlCannotConvertSpecException(Throwable exception) {
		super(exception);
	}

	public RPTXmlCannotConvertSpecException(String badData, Throwable exception) {
		super(exception);
		setErrorCode(BAD_SUBELEMENTS);
		badData_ = badData;
	}
	
	public RPTXmlCannotConvertSpecException(String element) {
		super();
		setErrorCode(ELEMENT_NOT_FOUND);
		notFoundObject_ = element;
	}

	public RPTXmlCannotConvertSpecException(String attribute, String element) {
		super();
		setErrorCode(ATTR_NOT_FOUND_IN_ELEMENT);
		notFoundObject_ = attribute;
		notFoundObjectLocation_ = element;
	}

    public String getBadData() {
    	return badData_;
    }
    
    public Object getNotFoundObject() {
    	return notFoundObject_;
    }
    
    public Object getNotFoundObjectLocation() {
    	return notFoundObjectLocation_;
    }
    
	private final static String BAD_DATA_KEY = "badData";
	private final static String ERROR_KEY = "error";
	private final static String OBJECT_KEY = "object";
	private final static String LOCATION_KEY = "location";
    
	/**
	 * Each call returns a new provider that reads the current values through the getters.
	 */
	public IValueProvider getValueProvider() {
		return new IValueProvider(){
			public Object getValue(Object symbol) {
				// The symbol must be non-null, because equals is called on it. The "error" key
				// gives the triggering exception's message, and unknown keys give null.
				if (symbol.equals(BAD_DATA_KEY)){
					return getBadData();
				} else if (symbol.equals(ERROR_KEY)){
					return getTriggeringExceptionMessage();
				} else if (symbol.equals(OBJECT_KEY)){
					return getNotFoundObject();
				} else if (symbol.equals(LOCATION_KEY)){
					return getNotFoundObjectLocation();
				} else {
					return null;
				}
			}
		};
	}
	
	/**
	 * Initializes the directory system, then builds and prints three instances with different
	 * constructors; any failure is printed to standard error.
	 */
	public static void main(String[] args) {
		try {
			
			DirectorySystem.initializeDefault("C:\\Acme\\Releases\\Acme\\RPTInfra2.0\\release\\demo\\Directory");
			RPTXmlCannotConvertSpecException ex = new RPTXmlCannotConvertSpecException("attribute1", "item");
			System.out.println(ex);
			ex = new RPTXmlCannotConvertSpecException(new Exception());
			System.out.println(ex);
			ex = new RPTXmlCannotConvertSpecException("Bad sub elements", new Exception("Reason"));
			System.out.println(ex);
		} catch (Exception e) {
			System.err.println(e);
		}
	}
}
