package com.zalrizo.protocol;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

/**
 * Base spec that keeps its XML config data; the name and implementation are read from attributes
 * of that data.
 */
public abstract class ProtocolSpecBase implements IProtocolSpec
{
	private static final long serialVersionUID = 1L;
	/**	Holds the configuration data used to create this instance. */
	protected XMLData configData_;
	
	protected ProtocolSpecBase()
	{
		this(XMLData.valueOf(DEFAULT_PROTOCOL_HEADER));
	}

	/**
	 * Construct this spec from configuration data.
	 * @param configData The config that triggers everything in this instance.
	 */
	protected ProtocolSpecBase(final XMLData configData)
	{
		configData_ = configData;
	} // ctor
	
	public XMLData getConfigData()
	{
		return configData_;
	}
	
	public String getName()
	{
		// Without a name attribute, every instance of the same spec class gets the same name, so
		// such protocols replace one another in the stack's name map.
		return configData_.getAttributeStringValue(IProtocolSpec.ATTR_NAME, getClass().getName());
	}
	
	public String getImplementation()
	{
		return configData_.getAttributeStringValue(IProtocolSpec.ATTR_IMPLEMENTATION);
	}
	
	public ProtocolSpecBase clone()
	{
		try
		{
			ProtocolSpecBase spec = (ProtocolSpecBase)super.clone();
			// Deep-copies the config data so changes to the clone do not affect this spec.
			spec.configData_ = configData_.clone();
			return spec;
		}
		catch (CloneNotSupportedException e)
		{
			// Shouldn't get this.
			GlobalSystem.getLogFacility().error().write(e);
		}
		
		// Reached only when cloning fails, after the error has been logged.
		return null;		
	}
}
