/*
 * Collects the ProtocolStack elements of a connection handler's config data into a map keyed by
 * each element's index and remembers which one is the default. createProtocolStackSpec looks an
 * element up by index and hands it to ProtocolUtils, and createDefaultProtocolStackSpec does so
 * for the default index.
 */
package com.zalrizo.protocol;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

public class DefaultConnectionHandlerSpec
implements IConnectionHandlerSpec
{
	private static final long serialVersionUID =  1L;

	
	protected final IntToObjectHashMap<XMLData> protocolStacksConfigData_;
	protected final int indexOfDefaultProtocolStackConfigData_;

	protected XMLData configData_;
	

	
	public DefaultConnectionHandlerSpec()
	{
		// An empty spec: the document has no ProtocolStack element, so no stack is configured.
		this.protocolStacksConfigData_ = new IntToObjectHashMap<XMLData>();
		this.indexOfDefaultProtocolStackConfigData_ = 0;
		this.configData_ = XMLData.valueOf( "<?xml version=\"1.0\"?>\n" +
				"<ConnectionHandler/>" );
	}
	
	public DefaultConnectionHandlerSpec( XMLData configData )
	{
		ISizedIterator iterator = configData.getDocumentPartsByTagName( "ProtocolStack" );
		if ( null == iterator || 0 == iterator.size() )
		{
			throw new IllegalStateException( "No ProtocolStack elements were configured." );
		}
		
		this.protocolStacksConfigData_ = new IntToObjectHashMap<XMLData>();
		int defaultFound = -1;
		for ( int i = 0; iterator.hasNext(); i++ )
		{
			XMLData protocolStackConfigData = (XMLData)iterator.next();
			// An element without an index attribute takes its position in document order, so three
			// unindexed elements get 0, 1 and 2; an explicit index that clashes with one of these,
			// such as index 0 on the second element after an unindexed first, is rejected as a
			// duplicate.
			int index = protocolStackConfigData.getAttributeIntValue( "index", i );
			if ( 0 > index ) 
			{
				throw new IllegalStateException( index + " is an invalid " +
					"index" + " value " + protocolStackConfigData );	
			}
			else if ( this.protocolStacksConfigData_.containsKey( index ) )
			{
				throw new IllegalStateException( 
						"ProtocolStack with duplicate index value of " +
						index + ", " + this.protocolStacksConfigData_.get( index ) + " <--> " + 
						protocolStackConfigData );
			}

			if ( protocolStackConfigData.getAttributeBooleanValue( "isDefault", false ) )
			{
				if ( 0 > defaultFound )
				{
					defaultFound = index;
				}
				else
				{
					throw new IllegalStateException( 
							"Only one ProtocolStack element can have isDefault set to true, " + 
							this.protocolStacksConfigData_.get( defaultFound ) + " <--> " + 
							protocolStackConfigData );
				}
			}

			// Writes the resolved index back into the element, so the caller's config data now
			// carries an explicit index on every ProtocolStack.
			protocolStackConfigData.setAttributeValue( "index" , index );
			this.protocolStacksConfigData_.put( index, protocolStackConfigData );
		}
		
		// With no isDefault element the default is index 0, whichever element holds it.
		this.indexOfDefaultProtocolStackConfigData_ = 0 > defaultFound ? 0 : defaultFound;
		
		this.configData_ = configData;
	}

	public String getImplementation()
	{
		return this.configData_.getAttributeStringValue( "implementation" );
	}

	public IProtocolStackSpec createDefaultProtocolStackSpec()
	{
		return this.createProtocolStackSpec( this.indexOfDefaultProtocolStackConfigData_ );
	}
	
	public IProtocolStackSpec createProtocolStackSpec( int index )
	{
		return ProtocolUtils.createProtocolStackSpec( 
				this.protocolStacksConfigData_.get( index ) );
	}
	
	public XMLData getConfigData()
	{
		return this.configData_;
	}
	
	public DefaultConnectionHandlerSpec clone()
	{
		try
		{
			DefaultConnectionHandlerSpec clone = 
				(DefaultConnectionHandlerSpec)super.clone();
			// Only the config data is cloned; the map of stack elements is shared with the
			// original, since super.clone copies the reference.
			clone.configData_ = this.configData_.clone();
			return clone;
		}
		catch ( CloneNotSupportedException exception )
		{
			exception.printStackTrace();
			return null;
		}
	}
}
