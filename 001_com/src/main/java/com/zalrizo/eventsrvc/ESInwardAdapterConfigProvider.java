package com.zalrizo.eventsrvc;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * This implementation of an inward adapter configuration provider computes 
 * configuration properties based on the object middleware configuration
 * of the underlying global system.
 */
public class ESInwardAdapterConfigProvider 
	extends InwardAdapterConfigProvider
{
	protected int subscriptionTimeout_;
	
	public ESInwardAdapterConfigProvider()
	{
		// Initialize core attributes using the object middleware properties of
		// the global system
		XMLData globalConfig = GlobalSystem.getObjectMiddleware("EVENTSERVICE");

		// Init subscriptionTimeout
		subscriptionTimeout_ = (globalConfig != null)
			? globalConfig.getAttributeIntValue("subscriptionTimeout", 5)
			: 5;
	}

	public ESInwardAdapterConfigProvider(XMLData xmlData)
	{
		this();
		// storage_ must be set before setDefaults, which reads its subscription timeout from this
		// element.
		storage_ = xmlData;
		
		// Initialize core attributes using the configuration provided as
		// parameter
		setDefaults(this);
	}

	public ESInwardAdapterConfigProvider(IInwardAdapterConfigProvider source)
	{
		this();
		// Initialize core attributes using the configuration provided as
		// parameter
		setDefaults(source);
	}
	
	public void setDefaults(IInwardAdapterConfigProvider source)
	{
		super.setDefaults(source);
		XMLData elem = null;
		
		// Compute the properties from the first InwardAdapter subelement, 
		// else simply consider the current element as root
		if (storage_ != null)
		{
			// The first InwardAdapter child takes precedence; otherwise this element itself holds
			// the attributes.
			elem = storage_.getDocumentPart("InwardAdapter", false);
			if (elem == null)
			{
				elem = storage_;
			}
		}
		
		// Cast the source provider to avoid too many checks along the way
		ESInwardAdapterConfigProvider context = 
			(source instanceof ESInwardAdapterConfigProvider)
			? (ESInwardAdapterConfigProvider)source
			: null;
		
		// Compute the subscription timeout
		if (elem != null)
		{
			// An explicit attribute wins; otherwise the source's value is used, or 5 when the
			// source is not this type.
			subscriptionTimeout_ = elem.getAttributeIntValue(
				"subscriptionTimeout", 
				(context != null) ? context.getSubscriptionTimeout() : 5);
		}
		// Or use the providing configuration provider context
		else if (context != null)
		{
			subscriptionTimeout_ = context.getSubscriptionTimeout();
		}
	}
	
	public void setSubscriptionTimeout(int value)
	{ subscriptionTimeout_ = value; }

	public int getSubscriptionTimeout()
	{ return subscriptionTimeout_; }

	public String toString()
	{
		StringBuilder buffer = new StringBuilder(super.toString());
		buffer.append(" subscriptionTimeout_: ").append(subscriptionTimeout_);
		return buffer.toString();
	}
}
