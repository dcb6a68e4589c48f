package com.zalrizo.report;

import com.zalrizo.util.IValueProvider;

/**
 * Exception indicating that a specification is wrong.
 * Use static methods to get correct instance.
 */
public class RPTSpecCorrectionException extends RPTException
{

	private static final long serialVersionUID = 1L;
	/** Indicates that a specification is completely wrong*/
	protected static final String ALL_ELEMENTS_ARE_WRONG = "AllElementsAreWrong";
	
	/**
	 * Keys accepted by the value provider; any other key yields null.
	 */
	private static final String elementTypeKey = "elementType";
	private static final String errorKey = "error";

	/** Type of spec that is wrong*/
	private String elementType;
	
	protected RPTSpecCorrectionException()
	{  }

	/**
	 * Sets no error code and leaves elementType null.
	 */
	public RPTSpecCorrectionException(Exception cause)
	{
		super(cause);
	}

	/**
     * Creates exception object with ALL_ELEMENTS_ARE_WRONG error code
	 * @param elementType_ - type of specification that is wrong
	 * @return created exception.
	 */
	public static RPTSpecCorrectionException createAllElementsIsWrong(String elementType_)
	{
		RPTSpecCorrectionException e = new RPTSpecCorrectionException();
		e.setErrorCode(ALL_ELEMENTS_ARE_WRONG);
		// elementType is only ever set through this factory.
		e.elementType = elementType_;
		return e;
	}


	/**
	 * Returns type of specification that is wrong
	 * @return specification type
	 */
	public String getElementType()
	{
		return elementType;
	}
	 

    @Override
    public IValueProvider getValueProvider()
    {
        return new IValueProvider()
        {

			public Object getValue(Object key)
            {
                // A null key throws NullPointerException here. The "error" key returns the
                // triggering exception's message.
                if (key.equals(elementTypeKey))
                    return getElementType();
                if (key.equals(errorKey))
                    return getTriggeringExceptionMessage();
                return null;
            }
        	
        };
    }

}
