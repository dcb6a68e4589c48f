package com.zalrizo.util;

import java.util.EventObject;

/**
 * An event that can be given a weight.
 * 
 */
public abstract class WeightedEvent
	extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Subclasses define the weight through getWeight.
	 */
	public WeightedEvent(Object source)
	{
		super(source);
	}
	
	/**
	 * The weight of this event, defined by classes extending this one.
	 */
	public abstract int getWeight();
}
