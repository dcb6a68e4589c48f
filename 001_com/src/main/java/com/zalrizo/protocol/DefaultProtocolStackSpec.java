package com.zalrizo.protocol;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

/**
 * Protocol specs are read once, in document order, from the Protocol child elements of the config
 * data.
 */
public class DefaultProtocolStackSpec implements IProtocolStackSpec
{
	private static final long serialVersionUID = 1L;
	/** Holds each protocol that will make up this stack. */
	protected final List<IProtocolSpec> protocolSpecs_ = new ArrayList<IProtocolSpec>();
	/**	Holds the configuration data used to create this instance. */
	protected XMLData configData_;
	/** Holds the index for quick retrieval later... */
	protected final int index_;
	
	/**
	 * Builds an empty stack spec from the default header, which has no index attribute, so the
	 * index is 0.
	 */
	public DefaultProtocolStackSpec()
	{
		this(XMLData.valueOf(DEFAULT_PROTOCOL_STACK_HEADER));
	}

	/**
	 * Construct this spec from configuration data.
	 * @param configData The config that triggers everything in this instance.
	 */
	public DefaultProtocolStackSpec(final XMLData configData)
	{
		// The index defaults to 0 when the attribute is absent.
		index_ = configData.getAttributeIntValue(ATTR_INDEX, 0);
		configData_ = configData;
		// Create and initialize given protocol.
		for (ISizedIterator iter = configData_.getDocumentPartsByTagName(IProtocolSpec.CFG_PROTOCOL);
				(null != iter) && iter.hasNext();)
		{
			// Retrieve a spec, get the implementation, create a protocol instance and initialize it.
			protocolSpecs_.add(ProtocolUtils.createProtocolSpec((XMLData)iter.next()));
		}
	} // ctor
	
	public String getImplementation()
	{
		return configData_.getAttributeStringValue(ISpec.ATTR_IMPLEMENTATION);
	}
	
	public XMLData getConfigData()
	{
		return configData_;
	}

	/**
	 * Add the given spec to this definition of the protocol stack. Calling this method will
	 * modify this instance's config data.
	 * @param spec  The protocol to add.
	 */
	public void addProtocolSpec(IProtocolSpec spec)
	{
		// The list and the config data are kept in step, so a spec rebuilt from getConfigData sees
		// the added protocol too.
		protocolSpecs_.add(spec);
		// Maintain the config files representation of the state of this object.
		configData_.addData(spec.getConfigData());
	}

	/**
	 * Returns a new array, so changes to it do not touch this spec.
	 */
	public IProtocolSpec[] getProtocolSpecs()
	{
		return protocolSpecs_.toArray(new IProtocolSpec[protocolSpecs_.size()]);
	}
	
	/**
	 * Copies the config data, but the clone shares protocolSpecs_ with this spec because the list
	 * field is final and is not rebuilt.
	 */
	public DefaultProtocolStackSpec clone()
	{
		try
		{
			DefaultProtocolStackSpec spec = (DefaultProtocolStackSpec)super.clone();
			spec.configData_ = configData_.clone();
			return spec;
		}
		catch (CloneNotSupportedException e)
		{
			// Shouldn't get this.
			e.printStackTrace();
		}
		
		// Reached only if the clone call fails.
		return null;
	}

	public int getIndex()
	{
		return index_;
	}
}
