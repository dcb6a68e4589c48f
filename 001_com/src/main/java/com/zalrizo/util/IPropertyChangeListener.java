package com.zalrizo.util;

/**
 * Told when the properties of a holder change.
 */
public interface IPropertyChangeListener
{
	/**
	 * Receives the event that describes the holder's property change.
	 */
	public void propertyChanged(PropertyChangeEvent propertyChangeEvent);
}
