/*
 * Configuration error that carries one error code plus at most one detail: a missing attribute
 * name, a resource name, an attribute value or a list of attributes. Callers build instances
 * through the static create methods, each of which sets the code and the matching detail field.
 * getValueProvider then exposes those details under fixed string keys, for use in message text.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;

/**
 * Thrown due to incorrect data in the configuration. 
 */
public class RDConfigurationException extends RDException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Error codes passed to setErrorCode; one is chosen by each factory method.
	 */
	protected static final String
	UNKNOWN_ERROR = "UnknownError",
    FIELDS_METADATA_RESOURCE_NOT_SPECIFIED = "FieldsMetadataResourceNotSpecified",
    FIELDS_METADATA_RESOURCE_READING_ERROR = "FieldsMetadataResourceReadingError",
    FIELDS_METADATA_RESOURCE_PARSING_ERROR = "FieldsMetadataResourceParsingError",
    NAME_NOT_SPECIFIED_ERROR = "NameNotSpecified",
    DEFAULT_FIELDS_METADATA_NAME_NOT_SPECIFIED_ERROR = "DefaultFieldsMetadataNameNotSpecified",
    DEFAULT_FIELDS_METADATA_NOT_FOUND_ERROR = "DefaultFieldsMetadataNotFound",
    CONTEXT_ASSIGNER_INSTANTIATION_ERROR = "ContextAssignerInstantiationError", 
    RECORD_IMPLEMENTATION_INSTANTIATION_ERROR = "RecordImplementationInstantiationError",
    RECORD_CENSOR_INSTANTIATION_ERROR = "RecordCensorInstantiationError",
    ADJACENT_RECORD_FACILITY_NAME_NOT_SPECIFIED_ERROR = "AdjacentRecordFacilityNameNotSpecified",
    MUTUALLY_EXCLUSIVE_ATTRIBUTES_ERROR = "MutuallyExclusiveAttributes",
    INSTANTIATION_ERROR = "InstantiationError";
    	
	/**
	 * Lookup keys accepted by the provider that getValueProvider returns.
	 */
	private static final String
    ATTRIBUTE_KEY = "attribute",
    ERROR_KEY = "error",
    RESOURCE_NAME_KEY = "resourceName",
    ATTRIBUTE_VALUE_KEY = "attributeValue",
    ATTRIBUTES_LIST_KEY = "attributesList";
    
    
	/**
	 * Also holds the class name for INSTANTIATION_ERROR, so the attribute key returns that name.
	 */
	protected String notSpecifiedAttributeName_;
	protected String resourceName_;
	protected String attributeValue_;
	protected String [] attributesList_;
	
	/**
	 * Defaults the code to UNKNOWN_ERROR; each factory then replaces it.
	 */
	public RDConfigurationException()
	{
		setErrorCode(UNKNOWN_ERROR);
	}
	
	/**
	 * Sets no code itself; every factory using this constructor sets one right after.
	 */
	public RDConfigurationException(Throwable cause)
	{
		super(cause);
	}

    /**
     * The missing attribute is fixed as fieldsMetadataResource.
     */
    public static RDConfigurationException createFieldsMetaDataResourceNotSpecifiedException()
    {
    	RDConfigurationException result = new RDConfigurationException();

    	result.setErrorCode(FIELDS_METADATA_RESOURCE_NOT_SPECIFIED);
    	result.notSpecifiedAttributeName_ = "fieldsMetadataResource";    	

    	return result;
    }
    
    public static RDConfigurationException createNameNotSpecifiedException()
    {
    	RDConfigurationException result = new RDConfigurationException();
    	
    	result.setErrorCode(NAME_NOT_SPECIFIED_ERROR);
    	result.notSpecifiedAttributeName_ = "name";
    	
    	return result;
    }
    
    /**
     * Same code as the no-argument overload, but the caller names the missing attribute.
     */
    public static RDConfigurationException createNameNotSpecifiedException(String notSpecifiedAttributeName)
    {
    	RDConfigurationException result = new RDConfigurationException();
    	
    	result.setErrorCode(NAME_NOT_SPECIFIED_ERROR);
    	result.notSpecifiedAttributeName_ = notSpecifiedAttributeName;
    	
    	return result;

    }

    /**
     * Only the resource name is recorded; no cause is attached.
     */
    public static RDConfigurationException createFieldsMetaDataReadingException(String resourceName)
    {
    	RDConfigurationException result = new RDConfigurationException();

    	result.setErrorCode(FIELDS_METADATA_RESOURCE_READING_ERROR);
    	result.resourceName_ = resourceName;    	

    	return result;
    }
    
    /**
     * Keeps the parsing failure as the cause and records no detail field.
     */
    public static RDConfigurationException createFieldsMetaDataParsingException(Throwable cause)
    {
    	RDConfigurationException result = new RDConfigurationException(cause);

    	result.setErrorCode(FIELDS_METADATA_RESOURCE_PARSING_ERROR);

    	return result;
    }
    
    public static RDConfigurationException createDefaultFieldsMetaDataNameNotSpecifiedException()
    {
    	RDConfigurationException result = new RDConfigurationException();
    	
    	result.setErrorCode(DEFAULT_FIELDS_METADATA_NAME_NOT_SPECIFIED_ERROR);
    	result.notSpecifiedAttributeName_ = "defaultFieldsMetaDataName";
    	
    	return result;

    }
    
    /**
     * Records the value that named no known metadata, exposed under attributeValue.
     */
    public static RDConfigurationException createDefaultFieldsMetaDataNotFoundException(String attributeValue)
    {
    	RDConfigurationException result = new RDConfigurationException();
    	
    	result.setErrorCode(DEFAULT_FIELDS_METADATA_NOT_FOUND_ERROR);
    	result.attributeValue_ = attributeValue;
    	
    	return result;

    }

    public static RDConfigurationException createContextAssignerInstantiationException(Throwable cause)
    {
    	RDConfigurationException result = new RDConfigurationException(cause);

    	result.setErrorCode(CONTEXT_ASSIGNER_INSTANTIATION_ERROR);

    	return result;
    }
    
    /**
     * The array is stored as given and later joined with ", " for the attributesList key.
     */
    public static RDConfigurationException createMutuallyExclusiveAttributesException(String [] attributeList)
    {
    	RDConfigurationException result = new RDConfigurationException();
    	
    	result.setErrorCode(MUTUALLY_EXCLUSIVE_ATTRIBUTES_ERROR);
    	result.attributesList_ = attributeList;
    	
    	return result;    	
    }

    public static RDConfigurationException createRecordImplementationInstantiationException(Throwable cause)
    {
    	RDConfigurationException result = new RDConfigurationException(cause);

    	result.setErrorCode(RECORD_IMPLEMENTATION_INSTANTIATION_ERROR);

    	return result;
    }

    public static RDConfigurationException createRecordCensorInstantiationException(Throwable cause)
    {
    	RDConfigurationException result = new RDConfigurationException(cause);

    	result.setErrorCode(RECORD_CENSOR_INSTANTIATION_ERROR);

    	return result;
    }

    /**
     * Stores the class name in notSpecifiedAttributeName_, so the attribute key returns the class
     * that could not be instantiated.
     */
    public static RDConfigurationException createInstantiationException(String className, Throwable cause)
    {
    	RDConfigurationException result = new RDConfigurationException(cause);

    	result.setErrorCode(INSTANTIATION_ERROR);
    	result.notSpecifiedAttributeName_ = className;

    	return result;
    }

    
	/**
	 * Returns a new provider on each call that reads the fields at lookup time, so later changes
	 * to them show up. The key is tested with key.equals, so a null key throws
	 * NullPointerException; unknown keys give null.
	 */
	public IValueProvider getValueProvider()
	{
		return new IValueProvider()
		{
			
			public Object getValue(Object key)
			{
				if (key.equals(ATTRIBUTE_KEY)) {
					return getNotSpecifiedAttributeName();
				}

				// Delegates to getTriggeringExceptionMessage, which comes from the parent class.
				if (key.equals(ERROR_KEY)) {
					return getTriggeringExceptionMessage();
				}
				
				if (key.equals(RESOURCE_NAME_KEY)) {
					return getResourceName();
				}
				
				if (key.equals(ATTRIBUTE_VALUE_KEY)) {
					return getAttributeValue();
				}
				
				if (key.equals(ATTRIBUTES_LIST_KEY)) {
					return UtilityFunctions.arrayToString(attributesList_, ", ");
				}
				
				return null;
			}
		};
	}
    
	
	/**
	 * Returns the attribute name or, for instantiation errors, the class name.
	 */
	public String getNotSpecifiedAttributeName()
	{
		return notSpecifiedAttributeName_;
	}

	public String getResourceName()
	{
		return resourceName_;
	}
	
	public String getAttributeValue()
	{
		return attributeValue_;
	}
    
}
