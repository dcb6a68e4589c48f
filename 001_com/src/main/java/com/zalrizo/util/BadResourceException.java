/*
 * Exception that records a resource name and type next to an error code kept by InfraException,
 * and exposes them by key through getValueProvider. The factory methods build the two coded cases
 * through the protected no-argument constructor and fill the fields directly, while the public
 * constructors wrap a cause.
 */
package com.zalrizo.util;

public class BadResourceException extends InfraException {

	private static final long serialVersionUID = 1L;
	
	protected static final String THIS_IS_NOT_REQUIRED_RESOURCE = "ThisIsNotRequiredResource";
	protected static final String WRONG_RESOURCE_TYPE = "WrongResourceType";
	protected static final String RESOURCE_ERROR = "ResourceError";
	
	private static final String ERROR_KEY = "error";
	private static final String RESOURCE_NAME_KEY = "resourceName";
	private static final String RESOURCE_TYPE_KEY = "resourceType";

	protected String resourceName_;
	protected String resourceType_;

	protected BadResourceException() {	}
	
	public BadResourceException(Throwable exception) {
		super(exception);
		// Only a ResourceLoaderException cause supplies a resource name, and this constructor sets
		// no error code.
		if (exception instanceof ResourceLoaderException) {
			this.resourceName_ = ((ResourceLoaderException)exception).getResourcePath();
		}
	}
	
	public BadResourceException(String resourceName, Throwable cause) {
		super(cause);
		setErrorCode(RESOURCE_ERROR);
		resourceName_ = resourceName;
	}

	public static BadResourceException createThisIsNotRequiredResource(String resourceName, String resourceType) {
		BadResourceException result = new BadResourceException();
		result.setErrorCode(THIS_IS_NOT_REQUIRED_RESOURCE);
		result.resourceName_ = resourceName;
		result.resourceType_ = resourceType;
		return result;
	}
	
	
	public static BadResourceException createWrongResourceType() {
		BadResourceException result = new BadResourceException();
		result.setErrorCode(WRONG_RESOURCE_TYPE);
		return result;
	}
	
	/**
	 * True for the wrong-type code or whenever a resource type was recorded, which
	 * createThisIsNotRequiredResource does, so that case also counts as a wrong type.
	 */
	public boolean isResourceTypeWrong() {
		return WRONG_RESOURCE_TYPE.equals(getErrorCode()) || resourceType_ != null;
	}

	public String getResourceName() {
		return resourceName_;
	}

	public String getResourceType() {
		return resourceType_;
	}	
	
	
	@Override
	public IValueProvider getValueProvider() {
		return new IValueProvider() {
			@Override
			public Object getValue(final Object key) {
				Object result = null;
				if (key.equals(ERROR_KEY)) {
					result = getTriggeringExceptionMessage();
				} else if (key.equals(RESOURCE_NAME_KEY)) {
					result = resourceName_;
				} else if (key.equals((RESOURCE_TYPE_KEY))) {
					result = resourceType_;
				}
				return result;
			}};
	}	
}
