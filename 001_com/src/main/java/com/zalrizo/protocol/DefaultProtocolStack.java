package com.zalrizo.protocol;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds protocols from the spec in list order, linking each to its neighbour, so index 0 is the
 * bottom of the stack and the last entry is the top.
 */
public class DefaultProtocolStack implements IProtocolStack
{	
	/** Holds the spec that describes this stack. */
	protected final DefaultProtocolStackSpec spec_;
	/** Stores the constructed, initialized protocol. */
	protected final Map<String, IProtocol> protocolMap_;
	/** Stores the constructed, initialized protocol but in order. */
	protected final List<IProtocol> protocolList_;	
	/** Listener interested in interacting with this stack. */
	protected volatile IProtocolStackListener listener_;
	/** The connection that the initialize method sets. */
	protected volatile IConnection connection_;

	/**
	 * Construct a default implementation of this stack from the given 
	 * configuration data.
	 * @param data The config that describes this stack.
	 */
	public DefaultProtocolStack(XMLData data)
	{
		this(new DefaultProtocolStackSpec(data));
	}

	/**
	 * Use the passed configuration data to configure this implementation.
	 * @param spec  The {@link IProtocolStackSpec} that describes this stack.
	 */
	public DefaultProtocolStack(IProtocolStackSpec spec)
	{
		// Either think of a better way than to hard cast or change the param type?
		spec_ = (DefaultProtocolStackSpec)spec;
		// List order is the stack order that open, close and isOpen walk; the map only serves
		// lookups by name.
		protocolList_ = new ArrayList<IProtocol>();
		protocolMap_ = new HashMap<String, IProtocol>();
		
		// Create and initialize given protocol.
		IProtocol previous = null;
		// After the loop this holds the last protocol created, which becomes the top of the stack.
		IProtocol newProtocol = null;
		for (IProtocolSpec s : spec.getProtocolSpecs())
		{
			// Retrieve a spec, get the implementation, create a protocol instance and initialize it.
			newProtocol = ProtocolUtils.createProtocol(s);

			// Then set the protocols above and below of each object... 
			if (null != previous)
			{
				// The first protocol never gets a protocol below, and the last never gets one
				// above; ProtocolBase treats those nulls as the stack ends.
				newProtocol.setProtocolBelow(previous);
				previous.setProtocolAbove(newProtocol);
			}
	
			// Now add the new protocol to the list of protocols on this stack.
			protocolList_.add(newProtocol);
			// A repeated name replaces the earlier map entry, but both protocols stay in the list.
			protocolMap_.put(s.getName(), newProtocol);
			previous = newProtocol;
		} // end for protocol
	} // ctor

	/**
	 * Stores the connection and registers this stack on it before any protocol is initialized, so
	 * protocols can reach the connection during their own initialize.
	 */
	public void initialize(IConnection connection) throws Exception
	{
		connection_ = connection;
		connection_.setProtocolStack(this);
		
		// Initialize all the protocols and log exceptions instead of letting it halt build-up.
		for (IProtocol p : protocolList_)
		{
			// A failing protocol is logged and skipped, so the remaining protocols still
			// initialize.
			try
			{
				p.initialize(this);
			}
			catch (Exception e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	public final IProtocolStackListener getListener()
	{
		return listener_;
	}

	public void setListener(IProtocolStackListener listener)
	{
		listener_ = listener;
	}
	
	/**
	 * This method gets the last protocol from list and calls the 
	 * sendDown on it. After dealing with the data locally to that protocol 
	 * the data is then passed down to the next protocol.
	 * @param data The data that the protocol will apply to.
	 */
	public void sendDownFromAbove(Object data) throws Exception
	{
		// Send stack from last to first down the protocol stack.
		getLast().sendDownFromAbove(data); 
	} 

	/**
	 * Zero for a spec with no protocols, in which case getFirst, getLast and sendDownFromAbove
	 * throw IndexOutOfBoundsException.
	 */
	public int getProtocolCount()
	{ 
		return protocolList_.size();
	}

	public IProtocol getProtocol(int index)
	{
		return protocolList_.get(index);
	}

	public IProtocol getFirst()
	{
		return protocolList_.get(0);
	}

	public IProtocol getLast()
	{
		return protocolList_.get(protocolList_.size() - 1);
	}

	public IProtocol getProtocol(String name)
	{
		return protocolMap_.get(name);
	}

	public final int getIndex()
	{
		return spec_.getIndex();
	}

	public final IConnection getConnection()
	{
		return connection_;
	}

	/**
	 * Opens bottom to top, then notifies top to bottom, so every protocol is open before any of
	 * them hears the stack has opened. An exception from either loop stops the remaining calls.
	 */
	public void open() throws Exception
	{
		// Populate the open call down the list 
		for (IProtocol p : protocolList_)
		{
			p.open();
		} 
		
		// Now let the protocols know that the stack has completely opened
		for (int i = (protocolList_.size() - 1); (0 <= i); i--)
		{
			protocolList_.get(i).notifyStackHasOpened();
		}
	}

	/**
	 * Closes top to bottom, logging each failure so one bad protocol does not keep the others or
	 * the connection open. The connection must have been set by initialize first.
	 */
	public void close() throws Exception
	{
		// Close the protocols from last to first.
		for (int i = (protocolList_.size() - 1); (0 <= i); i--)
		{
			try
			{
				protocolList_.get(i).close();
			}
			catch (Exception e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		} 

		// Now close the associated connection.
		connection_.close();
	}

	/**
	 * A stack with no protocols is open exactly when its connection is.
	 */
	public boolean isOpen()
	{
		// Check to see if each protocol in the list is open
		for (int i = (protocolList_.size() - 1); (0 <= i); i--)
		{
			if (!protocolList_.get(i).isOpen())
			{
				return false;
			}
		} 
		
		// False before initialize has set a connection.
		return (null != connection_) && connection_.isOpen();
	}
}
