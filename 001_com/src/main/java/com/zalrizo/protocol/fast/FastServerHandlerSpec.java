package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.DefaultConnectionHandlerSpec;
import com.zalrizo.util.xml.XMLData;

/**
 * Configures FAST server handler {@link com.zalrizo.protocol.fast.FastServerHandler}.
 *
 */
public class FastServerHandlerSpec extends DefaultConnectionHandlerSpec {
	

	private static final long serialVersionUID = 1L;

	/** Attribute name of the thread pool size */
	public static final String ATTR_THREAD_POOL_SIZE = "threadPool";
	
	/** Constructs an empty {@code FastServerHandlerSpec}. */
	public FastServerHandlerSpec(){
	}
	
	/**
	 * Constructs {@code FastServerHandlerSpec} based on {@code XMLData} data.
	 * 
	 * @param data {@code XMLData} data
	 */
	public FastServerHandlerSpec(XMLData data){
		super(data);
	}
	
	/**
	 * Sets the size of threads of FAST server handler {@link com.zalrizo.protocol.fast.FastServerHandler}.
	 * 
	 * @param v size of threads of FAST server handler {@link com.zalrizo.protocol.fast.FastServerHandler}
	 */
	public void setThreadPoolSize(int v){
		// The value is stored in the configuration data, so clones and serialized copies carry it.
		configData_.setAttributeValue(ATTR_THREAD_POOL_SIZE, v);				
	}
	
	/**
	 * Returns the size of threads of FAST server handler {@link com.zalrizo.protocol.fast.FastServerHandler}.
	 * 
	 * @return the size of threads of FAST server handler {@link com.zalrizo.protocol.fast.FastServerHandler}
	 */
	public int getThreadPoolSize(){
		// Returns -1 when the attribute is not set.
		return configData_.getAttributeIntValue(ATTR_THREAD_POOL_SIZE, -1);
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.DefaultConnectionHandlerSpec#clone()
	 */
	@Override
	public FastServerHandlerSpec clone(){
		// Narrows the superclass clone to this type so callers need no cast.
		return (FastServerHandlerSpec)super.clone();
	}	
}
