package com.zalrizo.util.template;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.InfraException;

/**
 * This exception is thrown by template consumer if passed template is inapplicable. 
 * @see com.zalrizo.util.template.ITemplateConsumer
 *
 */
public class CannotConsumeTemplateException extends InfraException { 
	/**
	 * Error code and value-provider keys used to fill in the message for this exception.
	 */
	private static final long serialVersionUID = 1L;

	protected static final String WRONG_TEMPLATE_TYPE = "WrongTemplateType";
	protected static final String OBTAINED_TEMPLATE_TYPE = "obtainedType";
	protected static final String REQUIRED_TEMPLATE_TYPE = "requiredType";
	
	private Object requiredTemplateType;
	private Object obtainedTemplateType;
	
	/**
	 * For subclasses that set the error code and fields themselves.
	 */
	protected CannotConsumeTemplateException() {
	}
	
	/**
	 * Constructs new exception.
	 * @param requiredTemplateType is required template type by the consumer.
	 * @param obtainedTemplateType is obtained template type.
	 */
	public CannotConsumeTemplateException(Object requiredTemplateType, Object obtainedTemplateType) {
		setErrorCode(WRONG_TEMPLATE_TYPE);
		this.requiredTemplateType = requiredTemplateType;
		this.obtainedTemplateType = obtainedTemplateType;
	}
	
	/**
	 * Gets obtained type of template.
	 * @return obtained type of template.
	 */
	public Object getObtainedTemplateType() {
		return obtainedTemplateType;
	}
	
	/**
	 * Returns required type of template.
	 * @return required type of template.
	 */
	public Object getRequiredTemplateType() {
		return requiredTemplateType;
	}

	/** 
	 * @see com.zalrizo.util.InfraException#getValueProvider()
	 */
	@Override
	public IValueProvider getValueProvider() {
		// Exposes the two template types under OBTAINED_TEMPLATE_TYPE and REQUIRED_TEMPLATE_TYPE;
		// any other key gives null, and a null key throws NullPointerException.
		return new IValueProvider() {
			@Override
			public Object getValue(Object key) {
				if (key.equals(OBTAINED_TEMPLATE_TYPE)) {
					return getObtainedTemplateType();
				} else {
					if (key.equals(REQUIRED_TEMPLATE_TYPE)) {
						return getRequiredTemplateType();
					} else {
						return null;
					}
				}
			}
		};
	}

}
