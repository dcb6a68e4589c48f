/*
 * A serializable alert payload holding a subsystem name, a message and a kind; SystemAlertServer
 * sends it inside a JMS object message and SystemAlertClient reads it back.
 */
package com.zalrizo.util.sysalert;

import java.io.Serializable;

public class SystemEvent implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static int EVENT_KIND_ERROR   = 0;
    public static int EVENT_KIND_WARNING = 1;

    private String subSystem;
    private String message;
    private int kind;
    
    protected SystemEvent(String subSystem, String message, int kind)
    {
        // Only the two kind constants pass; any other int throws before a field is set, so a
        // constructed event holds one of them.
        if(kind != EVENT_KIND_ERROR && kind != EVENT_KIND_WARNING)
        {
            throw new IllegalArgumentException(kind + " is wrong value of kind");
        }
        this.kind = kind;
        this.subSystem = subSystem;
        this.message = message;
    }

    public String getSubSystem()
    {
        return subSystem;
    }

    public String getMessage()
    {
        return message;
    }
    
    public int getKind()
    {
        return kind;
    }
    
    @Override
    public String toString()
    {
        // Kind is left out, so an error and a warning with the same subsystem and text print
        // alike.
        return subSystem + ": " + message;
    }
}
