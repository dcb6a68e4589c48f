/*
 * Exception for a composite field whose value cannot be unpacked. It carries the field identifier
 * and the underlying cause.
 */
package com.zalrizo.report.fields;

import com.zalrizo.report.util.fields.RPTFieldException;

public class RPTCompositeFieldException extends RPTFieldException
{
    private static final long serialVersionUID = 1L;

    protected static final String CANNOT_UNPACK_FIELD = "CannotUnpackCompositeField";

    public RPTCompositeFieldException( Object fieldId, Throwable cause )
    {
        super( CANNOT_UNPACK_FIELD, cause, fieldId );
    }
}
