/*
 * Extends the return-remote inward interceptor to arrays: an array class counts as remote when its
 * component type is registered, and an Object array result is turned into a long array of ids.
 */
package com.zalrizo.protocol.fast.service.sync.returnremote;

import com.zalrizo.protocol.fast.service.FastServiceExporter;
import com.zalrizo.protocol.fast.service.sync.returnremote.methodinfo.IReturnRemoteInwardMethodInfo;

public class ReturnRemoteArrayInwardInterceptor<MI extends IReturnRemoteInwardMethodInfo> extends ReturnRemoteInwardInterceptor<MI>
{

	public ReturnRemoteArrayInwardInterceptor(FastServiceExporter exporter)
	{
		super(exporter);
	}

	@Override public boolean isRemoteClass(Class<?> c)
	{
		if(c.isArray()) c=c.getComponentType();
		return super.isRemoteClass(c);
	}

	@Override
	protected Object getServiceId(Object object)
	{
		if(object instanceof Object[]) {
			Object os[]=(Object[])object;
			long[] ids=new long[os.length];
			// Each element goes through the single-object lookup, so an object that appears twice
			// in the array gets the same id in both slots.
			for(int i=0; i<os.length; ++i)
				ids[i]=(Long)super.getServiceId(os[i]);
			return ids;
		} else
		return super.getServiceId(object);
	}
	
	
}
