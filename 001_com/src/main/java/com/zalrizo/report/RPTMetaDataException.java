/*
 * Reports a field metadata problem, either a missing attribute or a failed field expression,
 * tagged with an error code. The field id and attribute are kept for message building, and
 * KeyValueProvider exposes them under the keys "field" and "attribute", along with "error".
 */
package com.zalrizo.report;

import com.zalrizo.util.IValueProvider;

/**
 * This class defines an exception signaling about the problem
 * with Field Meta Data.
 */


public class RPTMetaDataException extends RPTException
{
    private static final long serialVersionUID = 1L;

    protected static final String ATTRIBUTE_IS_MISSING   = "AttributeIsMissing";
    protected static final String ERROR_IN_FIELD_EXPRESSION  = "ErrorInFieldExpression";

    protected static final String FIELD = "field";
    protected static final String ATTR = "attribute";

    /**
     * Set only by the factories; attribute_ stays null for expression errors.
     */
    protected Object fieldId_;
    protected Object attribute_;

    /**
     * Default constructor.
     *
     */

    public RPTMetaDataException()
    {
        super();
    }

    public RPTMetaDataException(Throwable e)
    {
        super(e);
    }

    public static RPTMetaDataException createAttributeIsMissing(String attribute, Object fieldId)
    {
        RPTMetaDataException result = new RPTMetaDataException();
        result.setErrorCode(ATTRIBUTE_IS_MISSING);
        result.fieldId_ = fieldId;
        result.attribute_ = attribute;
        return result;
    }

    public static RPTMetaDataException createErrorInFieldExpression(Object fieldId, Throwable reason)
    {
        // The reason becomes the triggering exception, whose message the "error" key returns.
        RPTMetaDataException result = new RPTMetaDataException(reason);
        result.setErrorCode(ERROR_IN_FIELD_EXPRESSION);
        result.fieldId_ = fieldId;
        return result;
    }


    public Object getFieldId()
    {
        return fieldId_;
    }

    public IValueProvider getValueProvider()
    {
        return new KeyValueProvider();
    }

    /**
     * An inner, non-static class, so each instance reads the enclosing exception's fields at
     * lookup time.
     */
    public class KeyValueProvider implements IValueProvider
    {
        protected KeyValueProvider()
        {
        }

        public Object getValue(Object key)
        {
            if(key.equals(FIELD))
            {
                return getFieldId();
            }
            else if(key.equals(ATTR))
            {
                return attribute_;
            }
            else if(key.equals("error") && getTriggeringException() != null)
            {
                return getTriggeringException().getMessage();
            }
            return null;
        }
    }
}
