package com.zalrizo.util;

import java.util.EventObject;

/**
 * Event sent to IPropertyChangeListener when the object's properties have been modified.
 */
public class PropertyChangeEvent extends EventObject
{
	/**
	 * Event class serial version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the event.
	 * @param source the holder whose properties changed.
	 */
	public PropertyChangeEvent(IPropertiesHolder source)
	{
		// The holder is the event source, so it cannot be null.
		super(source);
	}
}
