/*
 * Reads and overwrites the private message field of any Throwable through reflection, so a caught
 * exception's text can be changed in place instead of wrapping it. Each instance looks the field
 * up once and makes it accessible, and both accessors then reuse it; any reflective failure
 * becomes an AssertionError.
 */
package com.zalrizo.net.broker.link;

import java.lang.reflect.Field;

public class ThrowableMessageMagic
{
    private final Field detailMessageField;
    
    
    
    
    public ThrowableMessageMagic()
    {
        try
        {
            detailMessageField = Throwable.class.getDeclaredField( "detailMessage");
            detailMessageField.setAccessible( true);
        }
        catch ( NoSuchFieldException | SecurityException exc)
        {
            throw new AssertionError( "can't find field Throwable.detailMessage", exc);
        }
    }
    
    
    
    
    public String getMessage( Throwable throwable)
    {
        try
        {
            // This reads the raw field, bypassing any getMessage override, and yields null for a
            // throwable built without a message.
            return (String) detailMessageField.get( throwable);
        }
        catch ( IllegalArgumentException | IllegalAccessException exc)
        {
            throw new AssertionError( "can't get value from field Throwable.detailMessage (exc=" + throwable + ")", exc);
        }
    }
    
    public void setMessage( Throwable exc, String msg)
    {
        try
        {
            detailMessageField.set( exc, msg);
        }
        catch ( IllegalArgumentException | IllegalAccessException exc2)
        {
            throw new AssertionError( "can't set value from field Throwable.detailMessage (exc=" + exc + ", msg=" + msg + ")", exc2);
        }
    }
}
