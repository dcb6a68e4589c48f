package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.util.expr.bool.BoolExprEvaluatableProperties;

import java.util.HashMap;

import javax.jms.JMSException;

/**
 * An event whose data is held in named properties. The properties are the message properties of
 * the event, so they travel with its header and can be evaluated by boolean expressions.
 */
public class ESAdvancedEvent extends ESEventBase
{
	private static final long serialVersionUID = 1L;

	public ESAdvancedEvent()
	{
	}

	public ESAdvancedEvent(int propertyMapSize)
	{
		super(propertyMapSize);
	}

	public ESAdvancedEvent(String type, int propertyMapSize)
	{
		super(propertyMapSize);

		try
		{
			// setJMSType declares JMSException; it is wrapped unchecked so the constructor needs
			// no throws clause.
			setJMSType(type);
		}
		catch (JMSException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public ESAdvancedEvent(ESTopic topic)
	{
		super(topic);
	}

	public ESAdvancedEvent(ESTopic topic, int propertyMapSize)
	{
		super(topic, propertyMapSize);
	}

	public BoolExprEvaluatableProperties getProperties()
	{
		// The cast holds only while the map in use was made by createPropertiesContainer, or was
		// deserialized from one.
		return (BoolExprEvaluatableProperties)getPropertiesMap();
	}

	public void setProperty(String name, Object value)
	{
		getPropertiesMap().put(name, value);
	}

	/**
	 * Adds the properties written in the given text (the form of Configurator.toStringValue).
	 */
	public void loadProperties(String properties)
	{
		// Null or empty text adds nothing. Existing properties are kept either way.
		if (null != properties && 0 < properties.length())
			getProperties().loadFromString(properties);
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> createPropertiesContainer()
	{
		// The property map is always a BoolExprEvaluatableProperties, so boolean expressions can
		// evaluate the event.
		return new BoolExprEvaluatableProperties();
	}
}
