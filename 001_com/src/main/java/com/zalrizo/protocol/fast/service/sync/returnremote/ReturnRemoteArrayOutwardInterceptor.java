/*
 * Client-side counterpart of the array inward interceptor. Array types resolve to the method info
 * provider of their component type, and a long array of ids from the server becomes a typed array
 * with one proxy per id.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote;

import com.zalrizo.protocol.fast.service.sync.FastServiceSyncOutwardMethodInfo;
import com.zalrizo.protocol.fast.service.sync.FastServiceSyncProxyFactory;
import com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo.IReturnRemoteOutwardMethodInfo;

import java.lang.reflect.Array;

public class ReturnRemoteArrayOutwardInterceptor<MI extends IReturnRemoteOutwardMethodInfo,RMI extends FastServiceSyncOutwardMethodInfo> extends ReturnRemoteOutwardInterceptor<MI,RMI>
{

	public ReturnRemoteArrayOutwardInterceptor(FastServiceSyncProxyFactory<?,?> factory)
	{
		super(factory);
	}
	
	  @Override
	  public CallRemoteMethodInfoProvider getMethodInfoProvider(Class<?> type)
	  {
	    if(type.isArray()) type=type.getComponentType();
	    return super.getMethodInfoProvider(type);
	  }
	  
	  @Override
	  protected Object getProxy(Class type, CallRemoteMethodInfoProvider methodInfoProvider, Object serviceId) throws Exception
	  {
		  if(serviceId instanceof long[]) {
			  long[] ids=(long[])serviceId;
			  // Array.newInstance builds an array whose element class is type, one slot per id,
			  // instead of a plain Object[]; three ids give a three-element array.
			  Object[] os=(Object[]) Array.newInstance(type, ids.length);
			  for(int i=0; i<ids.length; ++i)
				  os[i]=super.getProxy(type, methodInfoProvider, ids[i]);
			  return os;
		  } else
		  return super.getProxy(type, methodInfoProvider, serviceId);
	  }
}
